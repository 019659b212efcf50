/*
 * Full-screen video player: builds a VideoView in code, attaches playback controls and starts
 * playing the address passed in the INTENT_EXTRA_URL extra.
 */
package com.Renrivo.android.slitte;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * Plays the video at INTENT_EXTRA_URL full screen.
 */
public class FullScreenVideoActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        VideoView videoView = new VideoView(this);
        setContentView(videoView);
        videoView.setMediaController(new MediaController(this));
        // The caller must supply INTENT_EXTRA_URL; there is no fallback address.
        videoView.setVideoURI(Uri.parse(getIntent().getStringExtra("INTENT_EXTRA_URL")));
        videoView.start();
    }
}
