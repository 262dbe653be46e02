/*
 * Lists the videos of one game, given by the gameId and gameName extras, in a grid fetched page by
 * page. disSearchDetailPageIndex holds the next page to fetch. A header pull resets it to 1 and
 * replaces the list, while a footer pull, or scrolling to rest near the end, appends that page.
 * onSuccess drops any answer whose page no longer matches the index, and it advances the index
 * only when a page brings items. Overlays cover the grid while the first page loads, when a load
 * fails with nothing shown, and when the game has no videos. The inner adapter renders the shared
 * list and opens the player or a member's page on clicks.
 */
package com.duowan.gamevision.activitys;

import android.content.Context;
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
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.duowan.gamevision.R;
import com.duowan.gamevision.View.CircleImageView;
import com.duowan.gamevision.View.PullToRefreshView;
import com.duowan.gamevision.bean.GVO;
import com.duowan.gamevision.net.Netroid;
import com.duowan.gamevision.net.request.WithCondRequest;
import com.duowan.gamevision.utils.RecordHelp;
import com.duowan.mobile.netroid.Listener;
import com.duowan.mobile.netroid.NetroidError;
import com.duowan.mobile.netroid.image.NetworkImageView;

import java.util.LinkedList;
import java.util.List;

/**
 * 发现搜索详情页（单个游戏的视频列表）
 *
 */
public class DiscoverySearchDetailActivity extends BasicActivity implements
        PullToRefreshView.OnHeaderRefreshListener, PullToRefreshView.OnFooterRefreshListener {
    /**
     * 当前游戏分类名称
     */
    private String gameName;
    /**
     * Stays 0 when the extra is missing or is not a number.
     */
    private int gameId;
    private View btnStartRecordImg;
    private View mLotLoading;
    private View mLotLoadFailure;
    private View emptyView;
    /**
     * 游戏视频列表
     */
    private GridView disSearchDetailsAllGridView;
    private DisSearchDetailsVideoAdapter disSearchDetailsVideoAdapter;
    private List<GVO> mDisSearchDetailsGVOList = new LinkedList<>();//列表数据
    private final int FirstPage = 1;
    private final int PageSize = 10;
    private int disSearchDetailPageIndex = FirstPage;

    private PullToRefreshView mPullToRefreshView;
    /**
     * Set by onScroll when the grid reaches within one item of its end. It is read when scrolling
     * stops, to start load-more.
     */
    private boolean mLastItemVisible;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.discovery_search_detail_layout);

        Intent intent = getIntent();
        if (intent != null) {
            // Extras must be present whenever an intent is. The ID arrives as a string, so "123"
            // becomes 123 and "abc" falls back to 0 below.
            String gameIDStr = intent.getExtras().getString("gameId");
            gameName = intent.getExtras().getString("gameName");
            if (gameIDStr != null) {
                try {
                    gameId = Integer.valueOf(gameIDStr);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    gameId = 0;
                }
            }
        }
        // initUI must run first, because initListener and the first request use the views it
        // finds.
        initUI();
        initListener();
        // In this class loadMore=false means clear and replace the list, and true means append,
        // as the requestVideoData doc states.
        requestVideoData(disSearchDetailPageIndex, false);
    }

    private void initUI() {
        TextView titleText = (TextView) findViewById(R.id.dis_search_game_name_text);
        titleText.setText(gameName);
        disSearchDetailsAllGridView = (GridView) findViewById(R.id.dis_search_details_grid_allvideos);
        mPullToRefreshView = (PullToRefreshView) findViewById(R.id.pull_refresh_allview);
        btnStartRecordImg = findViewById(R.id.ngcStartRecordBtn);
        mLotLoading = findViewById(R.id.loadingview);
        mLotLoadFailure = findViewById(R.id.loadFailure);
        emptyView = findViewById(R.id.dis_search_details_empty_view);
        // Clicking the empty-state text starts a recording, just like the record button does.
        TextView text = (TextView) emptyView.findViewById(R.id.text);
        SpannableStringBuilder style = new SpannableStringBuilder(getString(R.string.no_product_update));
        // Colours the characters at indices 8 and 9 blue. The string must have at least 10
        // characters, or setSpan throws.
        style.setSpan(new ForegroundColorSpan(Color.BLUE), 8, 10,Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        text.setText(style);
        text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new RecordHelp(DiscoverySearchDetailActivity.this, false).startRecord();
            }
        });
    }

    /**
     * Public with a single View parameter, which is the signature a layout's android:onClick
     * handler needs.
     */
    public void onBack(View v) {
        finish();
    }

    private void initListener() {
        mPullToRefreshView.setOnHeaderRefreshListener(this);
        mPullToRefreshView.setOnFooterRefreshListener(this);

        btnStartRecordImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new RecordHelp(DiscoverySearchDetailActivity.this, false)
                        .startRecord();
            }
        });
        // The adapter holds the same list object, so changing mDisSearchDetailsGVOList and then
        // calling notifyDataSetChanged is all it takes to update the grid.
        disSearchDetailsVideoAdapter = new DisSearchDetailsVideoAdapter(
                this, mDisSearchDetailsGVOList);
        disSearchDetailsAllGridView.setAdapter(disSearchDetailsVideoAdapter);
        disSearchDetailsAllGridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Loads more only once a drag or fling has come to rest, so each scroll that ends
                // near the bottom sends one request from here.
                if (scrollState == SCROLL_STATE_IDLE) {
                    if (mLastItemVisible) {
                        addMoreNext();
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                // lastItem is one past the last visible index. Example: first 6, visible 4 and
                // total 11 give 10 >= 10, so the flag is set while item 10 is still off screen.
                int lastItem = firstVisibleItem + visibleItemCount;
                mLastItemVisible = (totalItemCount > 0)
                        && (lastItem >= totalItemCount - 1);
            }
        });
    }

    /**
     * 请求获取视频数据
     *
     * @param page        获取的页码
     * @param loadMore    刷新数据(false:刷新的) or 加载更多（true:加载更多的）
     */
    private void requestVideoData(final int page, final boolean loadMore) {
        String disSearchDetailUrl = "http://shijie.example"
                + "/video/seachByGameIdNext.do?gameId=" + gameId
                + "&pageIndex=" + page + "&pageSize=" + PageSize;

        new WithCondRequest(disSearchDetailUrl,
                new Listener<List<GVO>>() {
                    @Override
                    public void onPreExecute() {
                        super.onPreExecute();
                        // The overlay covers only a first load onto an empty grid. Later pages
                        // rely on the pull view's indicator.
                        if (page == FirstPage && mDisSearchDetailsGVOList.size() == 0) {
                            currLoadingUI();
                        }
                    }

                    @Override
                    public void onSuccess(List<GVO> response) {
                        // A page added already (asked twice before its answer came) is not added again.
                        if (page != disSearchDetailPageIndex) {
                            return;
                        }
                        // The list is cleared only after the answer arrives, so a failed refresh
                        // keeps the old items.
                        if (!loadMore) {
                            clearVideoData();
                        }
                        // The index moves on only when items came back. An empty later page leaves
                        // it unchanged, so the next load-more asks for the same page; for example,
                        // index 3 with an empty answer stays 3.
                        if (response.size() > 0) {
                            mDisSearchDetailsGVOList.addAll(response);
                            disSearchDetailsVideoAdapter.notifyDataSetChanged();
                            disSearchDetailPageIndex++;
                            showEmptyView(false);
                        } else {
                            // For page 1, the empty view shows exactly when the list ended up
                            // empty, as for a game with no videos.
                            if (page == FirstPage) {
                                if (mDisSearchDetailsGVOList.size() == 0) {
                                    showEmptyView(true);
                                } else {
                                    showEmptyView(false);
                                }
                            }
                        }
                        currLoadingFinishUI();
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                        // Ends both pull animations, whichever gesture started the request.
                        resetNextLoadingUI();
                    }

                    @Override
                    public void onError(NetroidError error) {
                        super.onError(error);
                        // Items on screen stay; the failure view only stands in for an empty grid.
                        if (mDisSearchDetailsGVOList.size() == 0) {
                            currLoadingFailureUI();
                        }
                        resetNextLoadingUI();
                    }
                }).execute();
    }

    /**
     * 清空本页面的视频数据
     */
    private void clearVideoData() {
        mDisSearchDetailsGVOList.clear();
        disSearchDetailsVideoAdapter.notifyDataSetChanged();
    }

    /**
     * 加载更多的下一页数据
     */
    private void addMoreNext() {
        requestVideoData(disSearchDetailPageIndex, true);
    }

    /**
     * 刷新数据
     */
    private void refreshData() {
        // Resetting the index before the request lets onSuccess accept the page-1 answer. It also
        // makes onSuccess drop a late answer for an older page, such as page 3.
        disSearchDetailPageIndex = FirstPage;
        requestVideoData(disSearchDetailPageIndex, false);
    }

    /**
     * 加载数据中的UI
     */
    private void currLoadingUI() {
        mLotLoading.setVisibility(View.VISIBLE);
        mLotLoadFailure.setVisibility(View.GONE);
        ImageView image = (ImageView) mLotLoading.findViewById(R.id.loading_image);
        AnimationDrawable animationDrawable = (AnimationDrawable) image.getDrawable();
        animationDrawable.start();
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
        mLotLoading.setVisibility(View.GONE);
        mLotLoadFailure.setVisibility(View.VISIBLE);
        TextView textView = (TextView) mLotLoadFailure.findViewById(R.id.loading_failure_text);
        SpannableStringBuilder style = new SpannableStringBuilder(getString(R.string.loading_failure));
        style.setSpan(new ForegroundColorSpan(Color.BLUE), 8, 10,Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        textView.setText(style);
        mLotLoadFailure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click retries from page 1 as a replacing load.
                disSearchDetailPageIndex = FirstPage;
                requestVideoData(disSearchDetailPageIndex, false);
            }
        });
    }

    /**
     * 初始状态下各种上拉刷新/下拉刷新的UI
     */
    private void resetNextLoadingUI() {
        mPullToRefreshView.onHeaderRefreshComplete();
        mPullToRefreshView.onFooterRefreshComplete();
    }

    /**
     * 无内容
     *
     * @param show
     */
    private void showEmptyView(boolean show) {
        if (show) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onFooterRefresh(PullToRefreshView view) {
        addMoreNext();
    }

    @Override
    public void onHeaderRefresh(PullToRefreshView view) {
        refreshData();
    }

    /**
     * 搜索详情页  --  视频列表Adapter
     *
     */
    private class DisSearchDetailsVideoAdapter extends BaseAdapter {
        private Context mContext;
        private List<GVO> mList;
        private LayoutInflater inflater;

        public DisSearchDetailsVideoAdapter(Context ctx, List<GVO> list) {
            mContext = ctx;
            mList = list;
            inflater = (LayoutInflater) ctx
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
            // IDs are plain positions, so a row's ID changes whenever the list is refreshed.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            VideoDetailsHolder vdHolder;
            final int pos = position;
            // Row views are recycled. A new row is inflated and its children cached in a holder
            // only when no view is passed in.
            if (convertView == null) {
                convertView = inflater.inflate(
                        R.layout.dis_search_detail_gridview_item, null);
                vdHolder = new VideoDetailsHolder();
                vdHolder.details_imvVideoCover = (NetworkImageView) convertView
                        .findViewById(R.id.frame_imageView);
                vdHolder.details_txvVideoTitle = (TextView) convertView
                        .findViewById(R.id.title_textView);
                // setTextSize(float) takes scaled pixels, so this sets 16sp.
                vdHolder.details_txvVideoTitle.setTextSize(16);
                vdHolder.details_imgAuchorHead = (CircleImageView) convertView
                        .findViewById(R.id.most_photo_image);
                convertView.setTag(vdHolder);
            } else {
                vdHolder = (VideoDetailsHolder) convertView.getTag();
            }
            GVO dvo = getItem(position);

            vdHolder.details_txvVideoTitle.setText(dvo.getTitle());

            // The listeners are set on every call, not only at inflation, because a recycled row
            // may now show a different position. pos ties each listener to this row's item.
            vdHolder.details_imgAuchorHead.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final GVO video = mList.get(pos);
                    //非空判断
                    if (video != null) {
                        Intent in = new Intent(mContext, ProductActivity.class);
                        // The member ID is sent as a string extra, made by appending an empty
                        // string to it.
                        in.putExtra("objMemberId", video.getMemberId() + "");
                        mContext.startActivity(in);
                    }
                }

            });
            vdHolder.details_imvVideoCover.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final GVO video = mList.get(pos);
                    if (video != null) {
                        Intent it = new Intent(mContext, PlayMainActivity.class);
                        it.putExtra("videoRecId", video.getVideoRecId());
                        mContext.startActivity(it);
                    }
                }
            });
            // Images are requested on every bind, so a recycled row's views get this item's
            // pictures.
            Netroid.displayImage(dvo.getPhoto(), vdHolder.details_imgAuchorHead,
                    R.drawable.personal_head, R.drawable.personal_head);

            Netroid.displayImage(dvo.getFirstFrame(),
                    vdHolder.details_imvVideoCover,
                    R.drawable.video_cover_loading,
                    R.drawable.video_cover_load_fail);

            return convertView;
        }

        /**
         * Caches a row's child views so that getView skips findViewById on recycled rows.
         */
        private class VideoDetailsHolder {
            public NetworkImageView details_imvVideoCover;
            public TextView details_txvVideoTitle;
            public CircleImageView details_imgAuchorHead;
        }
    }

}
