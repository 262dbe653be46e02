/*
 * Plays a video full screen and hands the position it reached back when it closes. onCreate reads
 * the URL, the start position and an optional landscape request from the intent. It wires the
 * controller's full-screen button to finish and a tap on the player view to toggle the controls,
 * then seeks and plays. onStop stops playback, and onDestroy broadcasts the final position before
 * aborting the player.
 */
package com.duowan.gamevision.activitys;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.duowan.gamevision.R;
import com.duowan.gamevision.media.DFileMediaController;
import com.duowan.gamevision.media.DFileVideoView;

/**
 * Full screen: plays "playUrl" from "playProgress" (landscape when "orientation" says so). When it closes it
 * sends "game.intent.action.full" with the position it reached as "playProgress", both locally (the video
 * page) and to the system (ProductActivity).
 */
public class FileFullActivity extends Activity {
	private DFileVideoView mPlayer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// With the default of -1, a missing extra leaves the orientation as declared for the
		// activity.
		if (getIntent().getIntExtra("orientation", -1) == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		// requestWindowFeature has to run before setContentView; Android throws if a feature is
		// requested after content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.file_full);

		DFileMediaController controller = (DFileMediaController) findViewById(R.id.media_controller);
		controller.findViewById(R.id.media_fullscreen_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Here the full-screen button closes the screen; the position is sent back from
				// onDestroy.
				finish();
			}
		});
		mPlayer = (DFileVideoView) findViewById(R.id.media_player);
		mPlayer.setDMediaController(controller);
		findViewById(R.id.media_playerview).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mPlayer.toggleControlsVisiblity();
			}
		});
		mPlayer.setVideoPath(getIntent().getStringExtra("playUrl"));
		// A missing playProgress starts playback from 0, the beginning.
		mPlayer.seekToPlay(getIntent().getIntExtra("playProgress", 0));
	}

	@Override
	protected void onStop() {
		super.onStop();
		mPlayer.stopPlayback();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Intent exit = new Intent("game.intent.action.full");
		exit.putExtra("playProgress", mPlayer.getPlayProgress());
		// The same intent goes out twice, once through LocalBroadcastManager and once as a system
		// broadcast. A receiver hears only the channel it registered on, so the two are needed to
		// reach both kinds of listener.
		LocalBroadcastManager.getInstance(this).sendBroadcast(exit);
		sendBroadcast(exit);
		mPlayer.abortPlayback();
	}
}
