/*
 * Plays one URL on a surface through a MediaPlayer that is created on demand and released whenever
 * playback ends. start opens the player and prepares it asynchronously; onPrepared then seeks to
 * any saved mPosition, starts, and shows the controller. While no prepared player exists,
 * mPosition holds the position: stopPlayback saves into it, abortPlayback and setVideoPath reset
 * it to 0, and seekToPlay stores it for the next prepare. State changes call update so the
 * attached DFileMediaController redraws, and the surface callbacks attach or detach the display of
 * whichever player is live.
 */
package com.duowan.gamevision.media;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnSeekCompleteListener;
import android.media.MediaPlayer.OnVideoSizeChangedListener;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.duowan.logutil.Logger;

/**
 * A video surface with its own MediaPlayer. The URL is prepared when playback starts; stopping keeps the
 * position, which start() resumes and seekToPlay() replaces; abortPlayback() forgets it. Its
 * DFileMediaController shows the position and play state.
 */
public class DFileVideoView extends SurfaceView implements SurfaceHolder.Callback, OnPreparedListener, OnErrorListener,
		OnCompletionListener, OnSeekCompleteListener, OnVideoSizeChangedListener {
	private MediaPlayer mPlayer;
	/**
	 * True only between onPrepared and the next release. Calls that need a prepared player check
	 * it first.
	 */
	private boolean mPrepared;
	private String mUrl;
	/** Where playback resumes while no prepared player holds the position. */
	private int mPosition;
	/**
	 * Both are 0 until onPrepared or a size change reports the video's size, so isWidescreen is
	 * false before that.
	 */
	private int mVideoWidth, mVideoHeight;
	private SurfaceHolder mHolder;
	private DFileMediaController mController;
	private OnPreparedListener mOnPrepared;
	private OnErrorListener mOnError;
	private OnCompletionListener mOnCompletion;
	private OnSeekCompleteListener mOnSeekComplete;
	private OnVideoSizeChangedListener mOnSizeChanged;

	public DFileVideoView(Context context) {
		this(context, null);
	}

	public DFileVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		getHolder().addCallback(this);
	}

	public void setDMediaController(DFileMediaController controller) {
		mController = controller;
		controller.setVideoView(this);
	}

	/** A new video, from its beginning; nothing plays until start() or seekToPlay(). */
	public void setVideoPath(String url) {
		// abortPlayback releases any current player and zeroes the position, so the new URL plays
		// from its beginning.
		abortPlayback();
		mUrl = url;
	}

	public String getCurrPlayUrl() {
		return mUrl;
	}

	public void start() {
		// With no player, open creates one and prepares it, and onPrepared starts it. A player
		// that exists but is still preparing is left alone, because onPrepared will start it
		// anyway.
		if (mPlayer == null) {
			open();
		} else if (mPrepared) {
			mPlayer.start();
			update();
		}
	}

	/** Plays from the position (ms). */
	public void seekToPlay(int position) {
		// Before preparation the position is only stored and is applied in onPrepared. For
		// example, seekToPlay(30000) on a stopped view opens the player, which seeks to 30 s and
		// starts once prepared.
		if (mPrepared) {
			mPlayer.seekTo(position);
		} else {
			mPosition = position;
		}
		start();
	}

	public void pause() {
		if (mPrepared && mPlayer.isPlaying()) {
			mPlayer.pause();
		}
		update();
	}

	/** Ends playback and keeps the position. */
	public void stopPlayback() {
		if (mPrepared) {
			// Saved before release drops the player; otherwise getPlayProgress would fall back to
			// an older mPosition.
			mPosition = mPlayer.getCurrentPosition();
		}
		release();
	}

	/** Ends playback and forgets the position. */
	public void abortPlayback() {
		release();
		mPosition = 0;
	}

	public boolean isPlaying() {
		return mPrepared && mPlayer.isPlaying();
	}

	/** The position (ms). */
	public int getPlayProgress() {
		// Falls back to the saved position, so the controller and the full-screen hand-off still
		// see where a stopped video was.
		return mPrepared ? mPlayer.getCurrentPosition() : mPosition;
	}

	public int getDuration() {
		return mPrepared ? mPlayer.getDuration() : 0;
	}

	/** Wider than high (known once the video is prepared). */
	public boolean isWidescreen() {
		return mVideoWidth > mVideoHeight;
	}

	public void toggleControlsVisiblity() {
		if (mController != null) {
			mController.toggle();
		}
	}

	private void open() {
		// Without a URL nothing opens, and start does nothing.
		if (mUrl == null) {
			return;
		}
		mPlayer = new MediaPlayer();
		mPlayer.setOnPreparedListener(this);
		mPlayer.setOnErrorListener(this);
		mPlayer.setOnCompletionListener(this);
		mPlayer.setOnSeekCompleteListener(this);
		mPlayer.setOnVideoSizeChangedListener(this);
		try {
			// The surface may not exist yet; surfaceCreated attaches it to the player later if so.
			if (mHolder != null) {
				mPlayer.setDisplay(mHolder);
			}
			mPlayer.setDataSource(mUrl);
			mPlayer.prepareAsync();
		} catch (Exception e) {
			Logger.w("Can't play " + mUrl + ": " + e);
			// Setup failures take the same path as player errors: the player is released and the
			// listeners are told.
			onError(mPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		}
	}

	private void release() {
		if (mPlayer != null) {
			mPlayer.release();
			mPlayer = null;
		}
		// Reset even when there is no player, so after any release isPlaying, getDuration and
		// getPlayProgress use the not-prepared values.
		mPrepared = false;
		update();
	}

	private void update() {
		if (mController != null) {
			mController.update();
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		mPrepared = true;
		mVideoWidth = mp.getVideoWidth();
		mVideoHeight = mp.getVideoHeight();
		if (mOnPrepared != null) {
			mOnPrepared.onPrepared(mp);
		}
		// Only a positive saved position is sought; 0 plays from the start without a seek.
		if (mPosition > 0) {
			mp.seekTo(mPosition);
		}
		mp.start();
		if (mController != null) {
			mController.show();
		}
	}

	/** Handled here: the player is let go (start() opens it again); completion follows unless the listener handles it. */
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		release();
		// Completion is sent only if there is no error listener or it returns false. Returning
		// true keeps MediaPlayer from also calling onCompletion, so callers get a single end
		// signal.
		if ((mOnError == null || !mOnError.onError(mp, what, extra)) && mOnCompletion != null) {
			mOnCompletion.onCompletion(mp);
		}
		return true;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		update();
		if (mOnCompletion != null) {
			mOnCompletion.onCompletion(mp);
		}
	}

	@Override
	public void onSeekComplete(MediaPlayer mp) {
		update();
		if (mOnSeekComplete != null) {
			mOnSeekComplete.onSeekComplete(mp);
		}
	}

	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		mVideoWidth = width;
		mVideoHeight = height;
		if (mOnSizeChanged != null) {
			mOnSizeChanged.onVideoSizeChanged(mp, width, height);
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		mHolder = holder;
		// A player opened before the surface existed gets its display here.
		if (mPlayer != null) {
			mPlayer.setDisplay(holder);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		mHolder = null;
		if (mPlayer != null) {
			// Detaches the display from the destroyed surface but keeps the player and its state.
			mPlayer.setDisplay(null);
		}
	}

	public void setOnPreparedListener(OnPreparedListener l) {
		mOnPrepared = l;
	}

	public void setOnErrorListener(OnErrorListener l) {
		mOnError = l;
	}

	public void setOnCompletionListener(OnCompletionListener l) {
		mOnCompletion = l;
	}

	public void setOnSeekCompleteListener(OnSeekCompleteListener l) {
		mOnSeekComplete = l;
	}

	public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener l) {
		mOnSizeChanged = l;
	}
}
