/*
 * Plays a video full screen from the URI string passed in the intent extra "file", with standard
 * playback controls anchored to the VideoView. The fullscreen flag is set before the layout loads
 * and is set again whenever the system UI visibility changes. onNavigateUp, onStop and onDestroy
 * each stop playback, and each checks that the view exists first.
 */
package com.telredex.phonedrive;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.MediaController;
import android.widget.VideoView;

public class VideoPlayer extends Activity {

    private VideoView videoView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);

        setContentView(R.layout.video_player);
        videoView = findViewById(R.id.videoView);

        // Any change to system UI visibility sets the fullscreen flag again, so the status bar
        // stays hidden during playback.
        videoView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
            }
        });

        MediaController vidControl = new MediaController(VideoPlayer.this);
        vidControl.setAnchorView(videoView);
        vidControl.setMediaPlayer(videoView);
        Uri usableVideoSourceUri = null;
        try {
            // If reading or parsing the extra throws, the activity calls finish().
            usableVideoSourceUri = Uri.parse(getIntent().getStringExtra("file"));
        } catch (Exception e) {
            finish();
        }
        videoView.setMediaController(vidControl);
        videoView.setVideoURI(usableVideoSourceUri);
        videoView.requestFocus();
        videoView.start();
    }

    @Override
    public boolean onNavigateUp() {
        if (videoView != null)
            videoView.stopPlayback();
        // Stops playback before finishing, and returns true to report that the up navigation was
        // handled.
        finish();

        return true;
    }

    @Override
    protected void onStop() {
        if (videoView != null)
            videoView.stopPlayback();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if (videoView != null)
            videoView.stopPlayback();
        super.onDestroy();
    }
}
