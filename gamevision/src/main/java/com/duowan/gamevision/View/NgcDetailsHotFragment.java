/*
 * Shows one game's hot videos in a paged grid inside the details activity, using the game ID in
 * the activity's static iGameID. onActivityCreated wires up the pull-to-refresh view, the grid and
 * the shared overlays, then asks for page 1. A header pull reloads page 1 and replaces the list,
 * and a footer pull appends the page held in hotGVOPageIndex. The list owned by the fragment is
 * the adapter's backing data, so each change to it is followed by notifyDataSetChanged. The
 * loading and failure overlays appear only while the list is empty, and a click on the failure
 * overlay retries page 1.
 */
package com.duowan.gamevision.View;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.duowan.gamevision.R;
import com.duowan.gamevision.activitys.BasicFragment;
import com.duowan.gamevision.activitys.NgcDetailsActivity;
import com.duowan.gamevision.activitys.PlayMainActivity;
import com.duowan.gamevision.bean.GVO;
import com.duowan.gamevision.net.request.WithCondRequest;
import com.duowan.mobile.netroid.Listener;
import com.duowan.mobile.netroid.NetroidError;

import java.util.LinkedList;
import java.util.List;

/**
 * 高手视频详情页 的 热门视频页签
 *
 */
public class NgcDetailsHotFragment extends BasicFragment implements
		PullToRefreshView.OnHeaderRefreshListener, PullToRefreshView.OnFooterRefreshListener {

	/**
	 * Record button that is dimmed while the grid is dragged. It must be set through setRecordImg
	 * before the first scroll, because the scroll listener uses it without a null check.
	 */
	private ImageView recordImg;
	/**
	 * Loading and failure overlays from the activity's layout. Each UI helper hides at least one
	 * of them, so they never show together.
	 */
	private View mLotLoading;
	private View mLotLoadFailure;
	/**热门视频列表*/
	private GridView ngcDetailsHotGridView;
	private NgcDetailsActivity.NgcDetailsVideoAdapter ngcDetailsVideoAdapter;
	private WithCondRequest hotStrategyDataRequest;
	private List<GVO> mNgcDetailsGVOList;//热门视频列表数据
	/**
	 * Next page for load-more. It starts at 1 and is set to page+1 after every successful
	 * response.
	 */
	private int hotGVOPageIndex = 1;
	private final int FirstPage = 1;
	private final int PageSize = 10;

	private PullToRefreshView mPullToRefreshView;

	public NgcDetailsHotFragment() {
		// Created here, before onCreateView, so the adapter built there and this fragment share
		// one list.
		mNgcDetailsGVOList = new LinkedList<>();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		View mNgcDetailsHotGridLay = inflater.inflate(R.layout.ngc_details_hot_fragment_layout, container, false);
		ngcDetailsVideoAdapter = new NgcDetailsActivity.NgcDetailsVideoAdapter(getActivity(), mNgcDetailsGVOList);
		return mNgcDetailsHotGridLay;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Looked up through the activity rather than the fragment's own root view, so these IDs
		// resolve anywhere in the activity's view hierarchy.
		mLotLoading = getActivity().findViewById(R.id.loadingview);
		mLotLoadFailure = getActivity().findViewById(R.id.loadFailure);
		currLoadingUI();
		mPullToRefreshView = (PullToRefreshView) getActivity().findViewById(R.id.pull_refresh_hotview);
		mPullToRefreshView.setOnHeaderRefreshListener(this);
		mPullToRefreshView.setOnFooterRefreshListener(this);
		ngcDetailsHotGridView = (GridView) getActivity().findViewById(R.id.ngc_details_grid_hotvideos);
		ngcDetailsHotGridView.setAdapter(ngcDetailsVideoAdapter);
		ngcDetailsHotGridView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if(scrollState == SCROLL_STATE_TOUCH_SCROLL) {
					recordImg.setAlpha(0.2f);
				}
				if(scrollState == SCROLL_STATE_IDLE) {
					recordImg.setAlpha(1.0f);
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
								 int visibleItemCount, int totalItemCount) {
			}
		});
		ngcDetailsHotGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				// Grid positions map directly onto the shared list, because the adapter is backed
				// by that same list.
				GVO video = mNgcDetailsGVOList.get(position);
				if(video != null){
					Intent it = new Intent(getActivity(),PlayMainActivity.class);
					it.putExtra("videoRecId", video.getVideoRecId());
					startActivity(it);
				}

			}
		});
		// First load. The listener shows the loading overlay because the page is 1 and the list is
		// still empty.
		requestStrategyHotVideoData(FirstPage, false);
		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * 请求获取热门视频数据
	 *
	 * @param page
	 *            获取的页码
	 * @param refreshData
	 *            刷新数据(true:刷新的) or 加载更多（false:加载更多的）
	 */
	private void requestStrategyHotVideoData(final int page,
			final boolean refreshData) {
		String url = "http://shijie.example/video/searchHotNext.do?gameId="
				+ NgcDetailsActivity.iGameID + "&pageIndex=" + page
				+ "&pageSize=" + PageSize;
		hotStrategyDataRequest = new WithCondRequest(url,
				new Listener<List<GVO>>() {
					@Override
					public void onPreExecute() {
						// Only a first load onto an empty grid gets the loading overlay. Refreshes
						// and load-more keep the grid visible and rely on the pull view's own
						// indicator.
						if (page == FirstPage && mNgcDetailsGVOList.size() == 0) {
							currLoadingUI();
						}
						super.onPreExecute();
					}

					@Override
					public void onSuccess(List<GVO> response) {
						// A refresh clears the list only after the new page has arrived, so a
						// failed refresh leaves the old items in place.
						if (refreshData) {
							clearNgcDetailsVideoData();
						}
						mNgcDetailsGVOList.addAll(response);
						ngcDetailsVideoAdapter.notifyDataSetChanged();
						// The index advances only on success, so a failed load-more or refresh asks
						// for the same page again. For example, after pages 1 and 2 have loaded, the
						// next request is for page 3.
						hotGVOPageIndex = page + 1;
						currLoadingFinishUI();
					}

					@Override
					public void onCancel() {
						super.onCancel();
					}

					@Override
					public void onError(NetroidError error) {
						super.onError(error);
						// Items on screen stay; the failure view only stands in for an empty grid.
						if (mNgcDetailsGVOList.size() == 0) {
							currLoadingFailureUI();
						}
						resetNextLoadingUI();
					}

					@Override
					public void onFinish() {
						// hotGVOPageIndex stays 1 until a response succeeds. So this shows the
						// failure overlay only when no page has ever loaded and the list is empty.
						if (hotGVOPageIndex == FirstPage && mNgcDetailsGVOList.size() == 0) {
							currLoadingFailureUI();
						}
						// Ends both the header and footer animations, whichever pull started the
						// request.
						resetNextLoadingUI();
						super.onFinish();
					}
				});
		hotStrategyDataRequest.execute();
	}
	/**
	 * 清空高手视频详情页界面的数据
	 */
	private void clearNgcDetailsVideoData() {
		mNgcDetailsGVOList.clear();
		ngcDetailsVideoAdapter.notifyDataSetChanged();
	}

	/**
	 * 刷新更多
	 */
	private void refreshMore() {
		// Reloads page 1. On success the list is replaced and hotGVOPageIndex becomes 2.
		requestStrategyHotVideoData(FirstPage, true);
	}

	/**
	 * 加载更多的下一页数据
	 */
	private void addMoreNext() {
		requestStrategyHotVideoData(hotGVOPageIndex, false);
	}
	@Override
	public void onHiddenChanged(boolean hidden) {
		if(!hidden){
			// Same test as onFinish. When the tab is shown again and no page has ever loaded, the
			// failure overlay offers a retry.
			if (hotGVOPageIndex == FirstPage && mNgcDetailsGVOList.size() == 0) {
				currLoadingFailureUI();
			}
		}
		super.onHiddenChanged(hidden);
	}

	/**
	 * 加载数据中的UI
	 */
	private void currLoadingUI() {
		// Skips the update once the fragment is no longer attached, since network callbacks can
		// arrive after that point.
		if (isAdded()) {
			mLotLoading.setVisibility(View.VISIBLE);
			mLotLoadFailure.setVisibility(View.GONE);
			ImageView image = (ImageView) mLotLoading.findViewById(R.id.loading_image);
			AnimationDrawable animationDrawable = (AnimationDrawable) image.getDrawable();
			animationDrawable.start();
		}
	}

	/**
	 * 加载数据完成UI
	 */
	private void currLoadingFinishUI() {
		mLotLoading.setVisibility(View.GONE);
		mLotLoadFailure.setVisibility(View.GONE);
	}

	/**
	 * 加载数据失败UI
	 */
	private void currLoadingFailureUI() {
		if (isAdded()) {
			mLotLoading.setVisibility(View.GONE);
			mLotLoadFailure.setVisibility(View.VISIBLE);
			TextView textView = (TextView) mLotLoadFailure.findViewById(R.id.loading_failure_text);
			SpannableStringBuilder style = new SpannableStringBuilder(getString(R.string.loading_failure));
			// Colours the characters at indices 8 and 9 blue. The string must be at least 10
			// characters long, or setSpan throws.
			style.setSpan(new ForegroundColorSpan(Color.BLUE), 8, 10,Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
			textView.setText(style);
			// A click retries page 1 as a replacing load.
			mLotLoadFailure.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					requestStrategyHotVideoData(FirstPage, true);
				}
			});
		}
	}
	/**
	 * 初始状态下各种上拉刷新/下拉刷新的UI
	 */
	private void resetNextLoadingUI() {
		mPullToRefreshView.onHeaderRefreshComplete();
		mPullToRefreshView.onFooterRefreshComplete();
	}
	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		addMoreNext();
	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		refreshMore();
	}

	public void scrollToFirstPosition() {
		if(ngcDetailsHotGridView != null){
			// The grid stays null until onActivityCreated has run, hence the check.
			ngcDetailsHotGridView.smoothScrollToPosition(0);
		}
	}

	public void setRecordImg(ImageView img) {
		recordImg = img;

	}

}
