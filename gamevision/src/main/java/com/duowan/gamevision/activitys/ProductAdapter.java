package com.duowan.gamevision.activitys;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.duowan.gamevision.R;
import com.duowan.gamevision.bean.GVO;
import com.duowan.gamevision.media.DFileMediaController;
import com.duowan.gamevision.media.DFileVideoView;
import com.duowan.gamevision.net.Netroid;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of a member's videos. A row's play button plays its video in place; the adapter keeps that
 * row's player (getPlayer), whose full-screen button opens FileFullActivity, and onFullExit resumes it
 * where full screen left off (only when this adapter opened full screen: every profile hears its exit). A long press on a row goes to the listener of setLongClk with the row's
 * index in the data.
 */
public class ProductAdapter extends BaseAdapter {
	private final Context mContext;
	private final List<GVO> mDatas = new ArrayList<GVO>();
	private OnItemLongClickListener mLongClk;
	private DFileVideoView mPlayer;
	private GVO mPlaying;
	private boolean mFullScreen;

	public ProductAdapter(Context context) {
		mContext = context;
	}

	public void setDatas(List<GVO> datas) {
		mDatas.clear();
		addDatas(datas);
	}

	public void addDatas(List<GVO> datas) {
		if (datas != null) {
			mDatas.addAll(datas);
		}
		notifyDataSetChanged();
	}

	public void remove(GVO gvo) {
		if (gvo == mPlaying) {
			stop();
		}
		mDatas.remove(gvo);
		notifyDataSetChanged();
	}

	public void setLongClk(OnItemLongClickListener longClk) {
		mLongClk = longClk;
	}

	/** The player of the row playing in place, or null. */
	public DFileVideoView getPlayer() {
		return mPlayer;
	}

	/** Back from full screen: the row's video plays on from the position (ms) reached there. */
	public void onFullExit(int playProgress) {
		if (mPlayer != null && mFullScreen) {
			mPlayer.seekToPlay(playProgress);
		}
		mFullScreen = false;
	}

	@Override
	public int getCount() {
		return mDatas.size();
	}

	@Override
	public Object getItem(int position) {
		return mDatas.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View view, final ViewGroup parent) {
		if (view == null) {
			view = LayoutInflater.from(mContext).inflate(R.layout.product_item, parent, false);
		}
		final GVO gvo = mDatas.get(position);
		final DFileVideoView player = (DFileVideoView) view.findViewById(R.id.product_item_player);
		final DFileMediaController controller = (DFileMediaController) view.findViewById(R.id.product_item_controller);
		if (player == mPlayer && gvo != mPlaying) {
			// the playing row now shows another video
			stop();
		}
		boolean playing = player == mPlayer;
		player.setVisibility(playing ? View.VISIBLE : View.GONE);
		controller.setVisibility(playing ? View.VISIBLE : View.GONE);
		view.findViewById(R.id.product_item_play).setVisibility(playing ? View.GONE : View.VISIBLE);
		Netroid.displayImage(gvo.getFirstFrame(), (ImageView) view.findViewById(R.id.product_item_cover));
		((TextView) view.findViewById(R.id.product_item_title)).setText(gvo.getTitle());
		((TextView) view.findViewById(R.id.product_item_game)).setText(gvo.getGameName());

		view.findViewById(R.id.product_item_play).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				stop();
				mPlayer = player;
				mPlaying = gvo;
				player.setDMediaController(controller);
				player.setVideoPath(gvo.getMp4());
				player.start();
				notifyDataSetChanged();
			}
		});
		controller.findViewById(R.id.media_fullscreen_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent it = new Intent(mContext, FileFullActivity.class);
				it.putExtra("playUrl", player.getCurrPlayUrl());
				it.putExtra("playProgress", player.getPlayProgress());
				if (player.isWidescreen()) {
					it.putExtra("orientation", ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				}
				mFullScreen = true;
				mContext.startActivity(it);
			}
		});
		view.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				return mLongClk != null && mLongClk.onItemLongClick((AdapterView<?>) parent, v, position, position);
			}
		});
		return view;
	}

	private void stop() {
		if (mPlayer != null) {
			mPlayer.abortPlayback();
			mPlayer = null;
			mPlaying = null;
		}
	}
}
