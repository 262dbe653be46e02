/*
 * Drives the play bar of a DFileVideoView: it reads position, duration and play state from the
 * player and sends pause, play and seeks back to it. update refreshes the seek bar, time text and
 * button, then reposts itself through run every second while the bar is visible and the video
 * plays. The loop therefore stops by itself on pause, hide or release. setVideoView, called by
 * DFileVideoView.setDMediaController, must come before the buttons are used.
 */
package com.duowan.gamevision.media;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.duowan.gamevision.R;

import java.util.Locale;

/**
 * The bar under a DFileVideoView: play/pause, position and seeking, and the full-screen button
 * (media_fullscreen_btn), whose click the screen sets. While shown and playing it follows the position
 * every second.
 */
public class DFileMediaController extends LinearLayout implements View.OnClickListener, SeekBar.OnSeekBarChangeListener,
		Runnable {
	private DFileVideoView mPlayer;
	private final ImageButton mPauseBtn;
	private final SeekBar mSeekBar;
	private final TextView mTimeText;

	public DFileMediaController(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.media_controller, this);
		mPauseBtn = (ImageButton) findViewById(R.id.media_pause_btn);
		mSeekBar = (SeekBar) findViewById(R.id.media_seekbar);
		mTimeText = (TextView) findViewById(R.id.media_time_text);
		mPauseBtn.setOnClickListener(this);
		mSeekBar.setOnSeekBarChangeListener(this);
	}

	void setVideoView(DFileVideoView player) {
		mPlayer = player;
	}

	public void show() {
		setVisibility(VISIBLE);
		update();
	}

	public void toggle() {
		if (getVisibility() == VISIBLE) {
			setVisibility(GONE);
		} else {
			show();
		}
	}

	/** Shows the position and play state. */
	public void update() {
		// Cancels any pending tick first, so repeated calls never leave more than one one-second
		// loop running.
		removeCallbacks(this);
		if (mPlayer == null) {
			return;
		}
		int position = mPlayer.getPlayProgress();
		int duration = mPlayer.getDuration();
		mSeekBar.setMax(duration);
		mSeekBar.setProgress(position);
		mTimeText.setText(time(position) + "/" + time(duration));
		mPauseBtn.setImageResource(mPlayer.isPlaying() ? R.drawable.media_pause : R.drawable.media_play);
		// The visibility check keeps a hidden bar from polling; toggle and show restart the loop
		// through update.
		if (getVisibility() == VISIBLE && mPlayer.isPlaying()) {
			postDelayed(this, 1000);
		}
	}

	private static String time(int ms) {
		// Minutes are not wrapped at 60: 3725000 ms gives 3725000/60000 = 62 and 3725 % 60 = 5,
		// shown as 62:05.
		return String.format(Locale.US, "%02d:%02d", ms / 60000, ms / 1000 % 60);
	}

	@Override
	public void run() {
		update();
	}

	@Override
	public void onClick(View v) {
		if (mPlayer.isPlaying()) {
			mPlayer.pause();
		} else {
			mPlayer.start();
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Only drags by the user seek. The setProgress calls in update arrive with fromUser false,
		// so the ticks do not trigger seeks.
		if (fromUser) {
			mPlayer.seekToPlay(progress);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
}
