/*
 * Plays one video full screen from a path passed as the "url" intent extra and closes when
 * playback ends. onCreate hides the title and status bar, takes the path from saved state before
 * the intent, attaches a media controller and starts the VideoView. A prepared callback hides the
 * progress bar and a completion callback finishes the activity. A missing path logs an error and
 * finishes at once.
 */
package com.evvorix.stdlib;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.VideoView;

public class FullScreenVideoActivity extends BaseActivity {

    private static final String TAG = FullScreenVideoActivity.class.getSimpleName();
    private VideoView mVideoView;
    private String mUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A window feature must be requested before setContentView, so this comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.full_screen_video_activity);
        mVideoView = (VideoView)findViewById(R.id.videoView);

        // Saved state is checked first so that a recreated activity keeps the path it was showing.
        if(savedInstanceState != null && savedInstanceState.containsKey("url")){
            mUrl = savedInstanceState.getString("url");
        } else {
            mUrl = getIntent().getStringExtra("url");
        }

        MediaController mediaController = new android.widget.MediaController(this);
        mediaController.setMediaPlayer(mVideoView);
        mediaController.setAnchorView(mVideoView);

        if(mUrl != null){
            mVideoView.setVideoPath(mUrl);

            mVideoView.setMediaController(mediaController);
            mVideoView.start();

            mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    finish();
                }
            });

            mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    FullScreenVideoActivity.this.findViewById(R.id.progressBar).setVisibility(View.INVISIBLE);
                }
            });
        } else {
            Log.e(TAG, "invalid url: " + mUrl);
            finish();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only a non-null path is saved; when the key is absent, onCreate falls back to the intent
        // extra.
        if(mUrl != null) outState.putString("url", mUrl);
    }
}
