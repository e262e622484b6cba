/*
 * Plays the video at the URL in the "video_url" extra, starting at once; a tap on a video row in
 * ChatScreen opens it.
 */
package com.evveza.androidmatkaa;

import android.app.Activity;
import android.os.Bundle;
import android.widget.VideoView;

public class PlayerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);

        VideoView player = findViewById(R.id.player);
        player.setVideoPath(getIntent().getStringExtra("video_url"));
        player.start();
    }
}
