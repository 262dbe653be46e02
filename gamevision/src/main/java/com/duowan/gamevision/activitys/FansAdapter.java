/*
 * Lists the members of a follow or fans list with avatar, nickname (or a default name) and a
 * followed marker. The marker shows when setMineProduct is on, or when the row's member id matches
 * an entry in the list given to setGameFriendList; that match is a linear scan run on every row
 * bind. The constructor registers a local-broadcast receiver for the add and cancel follow
 * actions, which simply redraws. setUnregisterReceiver must be called when the owner goes away, or
 * the receiver stays registered.
 */
package com.duowan.gamevision.activitys;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.duowan.gamevision.R;
import com.duowan.gamevision.bean.GameFriendInfo;
import com.duowan.gamevision.net.Netroid;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of a follow or fans list. A row whose member the signed-in user follows (the list given to
 * setGameFriendList) is marked; on the own follow list (setMineProduct) every row is. Follow changes
 * broadcast by the profile redraw the rows until setUnregisterReceiver.
 */
public class FansAdapter extends BaseAdapter {
	private final Context mContext;
	/**
	 * The rows shown; addData appends to this list and clearData empties it.
	 */
	private final List<GameFriendInfo> mDataList = new ArrayList<GameFriendInfo>();
	/**
	 * Because the list is held by reference, changes made to it elsewhere appear on the next
	 * redraw, such as the one a follow broadcast triggers.
	 */
	private List<GameFriendInfo> mGameFriendList = new ArrayList<GameFriendInfo>();
	private boolean mMineProduct;
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The intent's action and extras are not read; any follow change rebinds the visible
			// rows, so the markers are recomputed from mGameFriendList.
			notifyDataSetChanged();
		}
	};

	public FansAdapter(Context context) {
		mContext = context;
		IntentFilter filter = new IntentFilter("game.intent.action.add_listen");
		filter.addAction("game.intent.action.cancel_listen");
		// This registers with the constructor's context, and setUnregisterReceiver unregisters
		// with that same mContext.
		LocalBroadcastManager.getInstance(context).registerReceiver(mReceiver, filter);
	}

	/** The signed-in user's followed members (kept, not copied). */
	public void setGameFriendList(List<GameFriendInfo> list) {
		mGameFriendList = list;
	}

	public void setMineProduct(boolean mine) {
		mMineProduct = mine;
		notifyDataSetChanged();
	}

	public List<GameFriendInfo> getDataList() {
		return mDataList;
	}

	public void addData(List<GameFriendInfo> data) {
		mDataList.addAll(data);
		notifyDataSetChanged();
	}

	public void clearData() {
		mDataList.clear();
		notifyDataSetChanged();
	}

	public void setUnregisterReceiver() {
		LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mReceiver);
	}

	@Override
	public int getCount() {
		return mDataList.size();
	}

	@Override
	public Object getItem(int position) {
		return mDataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they do not stay attached to a member across clearData and
		// addData.
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		if (view == null) {
			view = LayoutInflater.from(mContext).inflate(R.layout.fans_item, parent, false);
		}
		GameFriendInfo info = mDataList.get(position);
		Netroid.displayImage(info.getPhoto(), (ImageView) view.findViewById(R.id.fans_head),
				R.drawable.aboutme_login_default_head, R.drawable.aboutme_login_default_head);
		TextView name = (TextView) view.findViewById(R.id.fans_name);
		if (TextUtils.isEmpty(info.getNickname())) {
			name.setText(R.string.default_member_nickname);
		} else {
			name.setText(info.getNickname());
		}
		view.findViewById(R.id.fans_listened).setVisibility(
				mMineProduct || isListened(info.getMemberId()) ? View.VISIBLE : View.GONE);
		return view;
	}

	private boolean isListened(String memberId) {
		// An empty followed list means no row is marked, unless mMineProduct is on.
		for (GameFriendInfo f : mGameFriendList) {
			if (f.getMemberId().equals(memberId)) {
				return true;
			}
		}
		return false;
	}
}
