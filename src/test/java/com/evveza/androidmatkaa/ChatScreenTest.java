/*
 * Runs ChatScreen against ChatServer. Setup stores a PNG, starts chat 1 between the admin and the
 * RAVI user, posts a text, an image, an audio and a video message from alternating senders, and
 * opens the screen as the admin. The tests check each row's visible view and side, sending text,
 * tapping an image, audio or video, and attaching files through the picker while Robolectric's
 * media shadows supply duration and frame.
 */
package com.evveza.androidmatkaa;

import static android.media.MediaMetadataRetriever.METADATA_KEY_DURATION;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import chatserver.ChatServer;

/**
 * A tall screen lets every row be laid out, since findViewHolderForAdapterPosition gives null for
 * rows that are not laid out.
 */
@Config(qualifiers = "h2000dp")
public class ChatScreenTest extends ChatHost {

    private ChatScreen screen;

    /**
     * A 4x4 bitmap encoded as PNG, used both as the stored image and as an upload.
     */
    private static byte[] png() {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        return png.toByteArray();
    }

    /**
     * Runs after ChatHost's setup, so the server is already up and the admin signed in.
     */
    @Before
    public void openAChatWithAMessageOfEachType() throws Exception {
        // Stored under the URL the image message uses, so the row can fetch it. The server numbers
        // later uploads from files.size() + 1, so the first upload goes under uploads/2.
        server.files.put("uploads/1/image.png", new ChatServer.Part("image.png", "image/png", png()));
        // No chats exist yet, so this one gets id "1".
        call("chat_start", ADMIN, "mobile", "9000000002");
        // Positions 0 to 3 alternate sender: user, admin, user, admin.
        call("send_message", RAVI, "chat_id", "1", "message", "Hello admin");
        call("send_message", ADMIN, "chat_id", "1", "attachment_url", "uploads/1/image.png", "attachment_type", "image");
        // Only the audio message is given a duration; the video message has no duration and no
        // thumbnail.
        call("send_message", RAVI, "chat_id", "1", "attachment_url", "uploads/2/audio.mpeg", "attachment_type", "audio", "duration", "0:05");
        call("send_message", ADMIN, "chat_id", "1", "attachment_url", "uploads/3/video.mp4", "attachment_type", "video");
        screen = open();
    }

    private ChatScreen open() throws InterruptedException {
        ChatScreen screen = Robolectric.buildActivity(ChatScreen.class, new Intent().putExtra("chat_id", "1")).setup().get();
        // All four messages come with the first chat_messages reply.
        waitFor(() -> screen.messages.size() == 4);
        return screen;
    }

    private static View row(ChatScreen screen, int position, int id) {
        shadowOf(Looper.getMainLooper()).idle();
        return screen.list.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    @Test
    public void eachRowShowsItsOwnViewOnTheSideOfItsSender() throws Exception {
        // The views are listed in message order, so in each row only the view on the diagonal is
        // visible.
        int[] views = {R.id.msgView, R.id.imgView, R.id.audioView, R.id.videoView};
        for (int position = 0; position < 4; position++) {
            for (int view = 0; view < 4; view++) {
                assertEquals(position == view ? View.VISIBLE : View.GONE, row(screen, position, views[view]).getVisibility());
            }
        }
        assertEquals("Hello admin", ((TextView) row(screen, 0, R.id.messageTextView)).getText().toString());
        // The server formats times as hh:mm a in US English.
        assertTrue(((TextView) row(screen, 0, R.id.time_text)).getText().toString().matches("\\d\\d:\\d\\d [AP]M"));
        assertEquals("0:05", ((TextView) row(screen, 2, R.id.running_time)).getText().toString());

        // Opens a second screen on the same chat, this time as the user.
        signIn(RAVI);
        ChatScreen ravis = open();
        for (int position = 0; position < 4; position++) {
            boolean fromAdmin = position % 2 == 1;
            // Only the horizontal bits are compared; each message sits on opposite sides of the
            // two screens.
            assertEquals(fromAdmin ? Gravity.RIGHT : Gravity.LEFT, ((LinearLayout) row(screen, position, R.id.parentView)).getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
            assertEquals(fromAdmin ? Gravity.LEFT : Gravity.RIGHT, ((LinearLayout) row(ravis, position, R.id.parentView)).getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
        }
    }

    @Test
    public void sendPostsTheTypedTextAndReloadsButAnEmptyFieldSendsNothing() throws Exception {
        // Only spaces, so trimming leaves nothing and no request goes out.
        screen.message.setText("  ");
        screen.findViewById(R.id.send).performClick();
        screen.message.setText("On my way");
        screen.findViewById(R.id.send).performClick();

        // Four messages from setup plus the one text message.
        waitFor(() -> screen.messages.size() == 5);
        assertEquals("On my way", screen.messages.get(4).getContent());
    }

    @Test
    public void aTapOnAnImageOpensTheViewerOnThatImage() throws Exception {
        row(screen, 1, R.id.imgView).performClick();

        // The image viewer's dialog holds its ImageView as the only child of the content view.
        ViewGroup content = ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
        // The loader sets the image later, once it has been fetched.
        waitFor(() -> ((ImageView) content.getChildAt(0)).getDrawable() != null);
    }

    @Test
    public void aTapOnPlayPlaysTheAudioASecondTapPausesItAndLeavingReleasesIt() throws Exception {
        // The player is expected to load the attachment URL joined to the server root.
        String url = constant.project_root + "uploads/2/audio.mpeg";
        // Registers the source as 5000 ms long with no preparation delay, so the shadow player can
        // prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(5000, 0));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        ImageView playPause = (ImageView) row(screen, 2, R.id.ivPlayPause);

        playPause.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(DataSource.toDataSource(url), players.get(0).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        assertEquals(R.drawable.pauseico, shadowOf(playPause.getDrawable()).getCreatedFromResId());

        playPause.performClick();
        assertEquals(ShadowMediaPlayer.State.PAUSED, players.get(0).getState());
        assertEquals(R.drawable.playico, shadowOf(playPause.getDrawable()).getCreatedFromResId());

        long dispatchers = volleyDispatchers();
        // onDestroy is called directly, which stops the queue and releases the player.
        screen.onDestroy();
        // A released MediaPlayer is in the END state.
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
        waitFor(() -> volleyDispatchers() < dispatchers);
    }

    @Test
    public void aTapOnAVideoPlaysItsUrlInPlayerActivity() {
        row(screen, 3, R.id.videoView).performClick();

        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), started.getComponent().getClassName());
        // Video URLs, like audio URLs, are the server root plus the attachment URL.
        assertEquals(constant.project_root + "uploads/3/video.mp4", started.getStringExtra("video_url"));
        VideoView player = Robolectric.buildActivity(PlayerActivity.class, started).setup().get().findViewById(R.id.player);
        assertEquals(started.getStringExtra("video_url"), shadowOf(player).getVideoPath());
        // START shows that PlayerActivity called start on its view.
        assertEquals(ShadowVideoView.START, shadowOf(player).getCurrentVideoState());
    }

    // The user picks a file of 1:05 whose first frame is a 4x4 bitmap; a cancelled pick sends nothing.
    private Message attach(String fileName, String mimeType, byte[] bytes) throws Exception {
        File file = new File(screen.getCacheDir(), fileName);
        Files.write(file.toPath(), bytes);
        Uri uri = Uri.fromFile(file);
        // Maps the extension after the last dot, for example "3gp" for voice.3gp, to the given
        // type.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping(fileName.replaceAll(".*\\.", ""), mimeType);
        // 65000 ms is the value MediaUtils turns into "1:05".
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(screen, uri), METADATA_KEY_DURATION, "65000");
        ShadowMediaMetadataRetriever.addFrame(screen, uri, 0, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));

        screen.findViewById(R.id.attach).performClick();
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // onActivityResult drops the cancelled result before any upload.
        shadowOf(screen).receiveResult(pick, Activity.RESULT_CANCELED, null);
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        // The reload after sending brings in a fifth message.
        waitFor(() -> screen.messages.size() == 5);
        return screen.messages.get(4);
    }

    @Test
    public void anImageGoesUpAsPickedAndShowsAsAnImageRow() throws Exception {
        Message message = attach("photo.png", "image/png", png());

        // The server takes the type from the uploaded file name up to its first dot, so "image"
        // shows that the upload named the file image plus an extension.
        assertEquals("image", message.getAttachmentType());
        // The bytes the server stored must equal those of the picked file.
        assertArrayEquals(png(), server.files.get(message.getAttachmentUrl()).bytes());
        assertEquals(View.VISIBLE, row(screen, 4, R.id.imgView).getVisibility());
        waitFor(() -> ((ImageView) row(screen, 4, R.id.imageAttachmentImageView)).getDrawable() != null);
    }

    @Test
    public void aVideoGoesUpWithItsDurationAndAJpegThumbnail() throws Exception {
        // Three bytes are not a real video; the duration and the frame come from the retriever
        // shadow.
        Message message = attach("clip.mp4", "video/mp4", new byte[]{1, 2, 3});

        assertEquals("video", message.getAttachmentType());
        // 65000 ms is 65 s, which is 1 minute and 05 seconds.
        assertEquals("1:05", message.getDuration());
        ChatServer.Part thumbnail = server.files.get(message.getThumbnail());
        assertEquals("image/jpeg", thumbnail.type());
        // FF D8 is the JPEG start-of-image marker, so the frame was compressed as JPEG.
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xD8}, Arrays.copyOf(thumbnail.bytes(), 2));
        assertEquals(View.VISIBLE, row(screen, 4, R.id.videoView).getVisibility());
    }

    @Test
    public void a3gppVideoGoesUpAsAudioWithItsDurationAndNoThumbnail() throws Exception {
        Message message = attach("voice.3gp", "video/3gpp", new byte[]{4, 5, 6});

        // A video/3gpp file is sent as audio, not as video.
        assertEquals("audio", message.getAttachmentType());
        // The uploaded file is named audio.3gpp, which is where the "audio" type comes from.
        assertTrue(message.getAttachmentUrl().endsWith("/audio.3gpp"));
        // No thumbnail part was uploaded, so the server returns an empty thumbnail.
        assertEquals("", message.getThumbnail());
        // The duration still comes through and shows in the audio row.
        assertEquals("1:05", ((TextView) row(screen, 4, R.id.running_time)).getText().toString());
    }
}
