/*
 * Reads the duration of a picked media file and, for video types, saves its first frame as a JPEG
 * thumbnail in the cache directory.
 */
package com.evveza.androidmatkaa;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class MediaUtils {

    public static Map<String, Object> extractMediaMetadata(Context context, Uri uri, String mimeType) {
        Map<String, Object> metadata = new HashMap<>();
        try (MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
            retriever.setDataSource(context, uri);
            String millis = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // Milliseconds are cut down to whole seconds, and a missing duration counts as 0;
            // 65000 becomes 65 s, printed as "1:05". Minutes are not capped at 59.
            long seconds = millis == null ? 0 : Long.parseLong(millis) / 1000;
            metadata.put("duration", String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60));

            // When there is no frame, as with any non-video type, the map gets no thumbnail key.
            Bitmap frame = mimeType.startsWith("video/") ? retriever.getFrameAtTime(0) : null;
            if (frame != null) {
                File thumbnail = new File(context.getCacheDir(), "thumb_" + System.currentTimeMillis() + ".jpg");
                try (FileOutputStream out = new FileOutputStream(thumbnail)) {
                    frame.compress(Bitmap.CompressFormat.JPEG, 80, out);
                }
                // The value is a file Uri rather than a String, which is why the map holds
                // Objects.
                metadata.put("thumbnail", Uri.fromFile(thumbnail));
            }
        } catch (IOException e) {
            // I/O failures, including a failure while closing the retriever, come out as unchecked
            // exceptions.
            throw new RuntimeException(e);
        }
        return metadata;
    }
}
