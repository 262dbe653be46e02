/*
 * Shows one game's expert videos in two tabs, all and hot. Both fragments are added to one
 * container at start with hot hidden, and tabs switch by hiding and showing, so each keeps its
 * state. The game id from the intent goes into the static iGameID. Clicks on the record button
 * start recording and the filter button routes to the all tab. A repeat tap on the selected tab
 * scrolls its list to the top, and a tap on the other tab switches. The nested adapter binds the
 * grid cells for both tabs.
 */
package com.duowan.gamevision.activitys;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.duowan.gamevision.R;
import com.duowan.gamevision.View.NgcDetailsAllFragment;
import com.duowan.gamevision.View.NgcDetailsHotFragment;
import com.duowan.gamevision.bean.GVO;
import com.duowan.gamevision.net.Netroid;
import com.duowan.gamevision.utils.RecordHelp;

import java.util.List;

/**
 * 高手视频页: the expert videos of one game (extras gameId, gameName) in two tabs, all (with its
 * filter menu) and hot, shown by hide/show.
 */
public class NgcDetailsActivity extends BasicFragmentActivity implements View.OnClickListener {
	/** The game both tabs load; 0 when the extra is missing or not a number. */
	public static int iGameID;
	private NgcDetailsAllFragment mAllFragment;
	private NgcDetailsHotFragment mHotFragment;
	private TextView mTabAll, mTabHot;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ngc_details_layout);
		try {
			// getStringExtra gives null for a missing extra, and parseInt(null) also throws
			// NumberFormatException, so a missing extra lands in the same catch as a non-number.
			iGameID = Integer.parseInt(getIntent().getStringExtra("gameId"));
		} catch (NumberFormatException e) {
			iGameID = 0;
		}
		((TextView) findViewById(R.id.ngc_details_title)).setText(getIntent().getStringExtra("gameName"));
		mTabAll = (TextView) findViewById(R.id.ngc_details_tab_all);
		mTabHot = (TextView) findViewById(R.id.ngc_details_tab_hot);
		mTabAll.setOnClickListener(this);
		mTabHot.setOnClickListener(this);
		findViewById(R.id.tab_filter_btn).setOnClickListener(this);
		ImageView record = (ImageView) findViewById(R.id.ngcStartRecordBtn);
		record.setOnClickListener(this);
		mAllFragment = new NgcDetailsAllFragment();
		mHotFragment = new NgcDetailsHotFragment();
		// Both fragments get the same record button view.
		mAllFragment.setRecordImg(record);
		mHotFragment.setRecordImg(record);
		getSupportFragmentManager().beginTransaction().add(R.id.ngc_details_content, mAllFragment)
				.add(R.id.ngc_details_content, mHotFragment).hide(mHotFragment).commit();
		// Each tab's selected state records which tab is current; onClick and showTab rely on it.
		mTabAll.setSelected(true);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.ngcStartRecordBtn) {
			new RecordHelp(this, false).startRecord();
		} else if (v.getId() == R.id.tab_filter_btn) {
			// the all tab opens its menu itself; from the hot tab it opens once the all tab shows
			if (mAllFragment.isHidden()) {
				mAllFragment.setShowFilterMenuFlag(true);
				showTab(mAllFragment, mHotFragment);
			}
		} else if (v.isSelected()) {
			if (v == mTabAll) {
				mAllFragment.scrollToFirstPosition();
			} else {
				mHotFragment.scrollToFirstPosition();
			}
		} else if (v == mTabAll) {
			showTab(mAllFragment, mHotFragment);
		} else {
			showTab(mHotFragment, mAllFragment);
		}
	}

	private void showTab(Fragment show, Fragment hide) {
		// The identity comparison leaves exactly one tab selected after each switch.
		mTabAll.setSelected(show == mAllFragment);
		mTabHot.setSelected(show == mHotFragment);
		// Hiding and showing happen in one commit, so the two fragments switch together.
		getSupportFragmentManager().beginTransaction().hide(hide).show(show).commit();
	}

	/**
	 * The video grid of both tabs: cover, title and author's head of each video; the grids open a video on
	 * an item click.
	 */
	public static class NgcDetailsVideoAdapter extends BaseAdapter {
		/**
		 * The list is held by reference, so changes the caller makes to it show up after
		 * notifyDataSetChanged.
		 */
		private final List<GVO> mList;
		private final LayoutInflater mInflater;

		public NgcDetailsVideoAdapter(Context context, List<GVO> list) {
			mList = list;
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public GVO getItem(int position) {
			return mList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// Cells are recycled; the title and both images are set again on every call.
				convertView = mInflater.inflate(R.layout.dis_search_detail_gridview_item, parent, false);
			}
			GVO video = getItem(position);
			((TextView) convertView.findViewById(R.id.title_textView)).setText(video.getTitle());
			// The author's head uses one image for both loading and failure, while the cover below
			// has separate loading and failure images.
			Netroid.displayImage(video.getPhoto(), (ImageView) convertView.findViewById(R.id.most_photo_image),
					R.drawable.personal_head, R.drawable.personal_head);
			Netroid.displayImage(video.getFirstFrame(), (ImageView) convertView.findViewById(R.id.frame_imageView),
					R.drawable.video_cover_loading, R.drawable.video_cover_load_fail);
			return convertView;
		}
	}
}
