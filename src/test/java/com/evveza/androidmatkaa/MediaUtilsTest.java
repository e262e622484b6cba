package com.evveza.androidmatkaa;

import static android.media.MediaMetadataRetriever.METADATA_KEY_DURATION;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MediaUtilsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void audioGivesItsDurationAndNoThumbnail() {
        Uri audio = Uri.parse("content://picked/audio");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(context, audio), METADATA_KEY_DURATION, "65400");

        Map<String, Object> metadata = MediaUtils.extractMediaMetadata(context, audio, "audio/mpeg");

        assertEquals("1:05", metadata.get("duration"));
        assertFalse(metadata.containsKey("thumbnail"));
    }

    @Test
    public void videoGivesItsDurationAndAJpegThumbnailInTheCache() throws Exception {
        Uri video = Uri.parse("content://picked/video");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(context, video), METADATA_KEY_DURATION, "600000");
        ShadowMediaMetadataRetriever.addFrame(context, video, 0, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));

        Map<String, Object> metadata = MediaUtils.extractMediaMetadata(context, video, "video/mp4");

        assertEquals("10:00", metadata.get("duration"));
        File thumbnail = new File(((Uri) metadata.get("thumbnail")).getPath());
        assertEquals(context.getCacheDir(), thumbnail.getParentFile());
        byte[] jpeg = Files.readAllBytes(thumbnail.toPath());
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xD8}, Arrays.copyOf(jpeg, 2));
    }
}
