/*
 * Extends ListView with a pull-down header that starts a refresh and a pull-up footer that starts
 * loading more; both are inflated from one layout and hidden by negative padding. onTouchEvent
 * sends down, move and up events first to the footer handlers (when the footer is enabled) and
 * then to the header handlers. These share mStartY, mMoveY and mBack, turn drag distance into
 * padding, and move two state machines through normal, pull, release and loading. Releasing past
 * the threshold calls the registered OnRefreshAndLoadingMoreListener, and MyAsynTask steps the
 * padding back in 15px slices. Callers end each cycle with onRefreshComplete, onLoadMoreComplete,
 * onLoadNoMoreComplete or loadOrRefreshFailed, while the view listens to its own scrolling to
 * track visible positions and forwards to a listener set through setOnScrollListener2.
 */
package com.duowan.gamevision.View;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.duowan.gamevision.R;
import com.duowan.gamevision.application.GameVisionApp;
import com.duowan.gamevision.events.MyListViewScrollHandler;
import com.duowan.gamevision.report.ReportUtil;
import com.duowan.gamevision.utils.Tools;
import com.duowan.gamevision.utils.ViewHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 进行重用封装，将刷新与更多合并在一起
 **/

public class MultiListView extends ListView implements AbsListView.OnScrollListener, View.OnClickListener {

    /**
     * Modes for MyAsynTask. LIST_PULL_DOWN and LIST_PULL_UP collapse the header or footer after a
     * finger release. HEAD_DOWN and FOOT_UP hide it fully after work ends and then reset the
     * state; HEAD_DOWN also picks the header in loadOrRefreshFailed.
     */
    public static final int LIST_PULL_DOWN = 1;
    public static final int LIST_PULL_UP = 2;
    public static final int HEAD_DOWN = 3;
    public static final int FOOT_UP = 4;
    // 记录首次和尾次出现的位置
    private int mFirstItemIndex = -1;
    /**
     * One past the last visible position, set in onScroll; it equals getCount(), which counts the
     * header and footer rows, only when the last row is on screen.
     */
    private int mLastItemIndex = -1;
    /**
     * Start y of the current tracked drag and the latest y. Header and footer handlers both write
     * these, so a drag at either end measures from the same start point.
     */
    private int mStartY;
    private int mMoveY;
    /**
     * Mark that a header or footer drag has a start point; they are cleared only on ACTION_UP.
     */
    private boolean mIsRecord = false;
    private boolean mIsRecord_B = false;
    /**
     * Set when a drag is pushed back from release into pull, so switchViewState plays the reverse
     * arrow turn once and then clears it.
     */
    private boolean mBack = false;
    // 定义头部刷新状态常量
    private PullDownState mPullDownState = PullDownState.LV_NORMAL;
    // 定义尾部加载状态常量
    private PullUpState mPullUpState = PullUpState.LV_NORMAL;
    // Header View
    private ImageView mHeadProgressImage;
    private ImageView mFootProgressImage;
    private View mHeadView;
    private TextView mRefreshTextview;
    private ImageView mArrowImageView;
    private TextView mLastUpdateTextView;

    private Context context;
    private View mFootView;
    private TextView mFootRefreshTextview;
    private ImageView mFootArrowImageView;
    private TextView mFootLastUpdateTextView;

    /**
     * Measured before layout; each height is both the padding that hides the view and the pull
     * distance that separates the pull state from the release state.
     */
    private int mHeadViewWidth;
    private int mHeadViewHeight;
    private int mFootViewWidth;
    private int mFootViewHeight;

    // 箭头动画效果
    private Animation animation;
    private Animation reverseAnimation;
    private Animation footAnimation;
    private Animation footReverseAnimation;
    /**
     * for guaranteeing lv is scrollable when be hided
     */
    private boolean isScroller = true;
    /**
     * True once the last visible position is within one row of the total, computed in onScroll and
     * read in onScrollStateChanged.
     */
    private boolean mLastItemVisible;
    private OnRefreshAndLoadingMoreListener onRefreshAndLoadingMoreListener;
    private SimpleDateFormat sdf;
    // 手势位移与头/尾部偏移的比例
    private static final int RATIO = 2;

    /**
     * When false, the matching switchViewState overload leaves views and state untouched;
     * mFooterAble false also stops onTouchEvent from calling the footer handlers.
     */
    private boolean mHeaderAble = true;
    private boolean mFooterAble = true;
    /**
     * Receives each scroll callback this view gets, since the view's own scroll listener slot is
     * taken by itself.
     */
    private AbsListView.OnScrollListener userOnScrollListener;

    // 列表滚动时的回调处理
    private MyListViewScrollHandler myScrollHandler;
    /**
     * 自定义做动画类
     **/
    private MyAsynTask myAsynTask;
    private float xDistance, yDistance, xLast, yLast;
    /**
     * Both constructors build the header and footer and register the view as its own scroll
     * listener; the two-argument form is the one used for XML inflation.
     */
    public MultiListView(Context context) {
        super(context, null);
        this.context = context;
        initDragListView(context);
    }

    public MultiListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initDragListView(context);
    }
    /**
     * 刷新监听接口
     */
    public void setOnRefreshListener(OnRefreshAndLoadingMoreListener onRefreshLoadingMoreListener) {
        // While null, onRefresh and onLoadMore skip their calls and the idle-scroll load does
        // nothing, yet a released pull still puts the header or footer into loading.
        onRefreshAndLoadingMoreListener = onRefreshLoadingMoreListener;
    }
    /**
     * The header must be built first: initHeadView calls initAnimation, which also creates the
     * footer's arrow animations.
     */
    public void initDragListView(Context context) {
        initHeadView(context);
        initFooterView(context);
        setOnScrollListener(this);
    }
    /**
     * 重新初始化headerview
     */
    public void reinitHeadView(Context context) {
        // Re-adds mHeadView after a placeholder header from ViewHelper, so the pull header comes
        // after it; its padding and state are kept.
        removeHeaderView(mHeadView);
        addHeaderView(ViewHelper.getPlaceHeader(context));
        addHeaderView(mHeadView, null, false);
    }
    /**
     * Use this instead of setOnScrollListener. Replacing the scroll listener would stop onScroll
     * from updating the visible indices that the pull handlers test.
     */
    public void setOnScrollListener2(AbsListView.OnScrollListener userListener) {
        userOnScrollListener = userListener;
    }
    /**
     * 初始化头部视图
     */
    public void initHeadView(Context context) {
        // 添加顶部布局
        mHeadView = LayoutInflater.from(context).inflate(R.layout.pull_to_refesh_head_layout, null);
        mArrowImageView = (ImageView) mHeadView.findViewById(R.id.head_arrowImageView);
        // 定义箭头的宽度尺寸
        mArrowImageView.setMinimumWidth(60);
        mHeadProgressImage = (ImageView) mHeadView.findViewById(R.id.head_load_progressBar);
        // The layout must give the progress image an AnimationDrawable or the cast fails; it is
        // started once here and later code only toggles the image's visibility.
        AnimationDrawable animationDrawable = (AnimationDrawable) mHeadProgressImage.getDrawable();
        animationDrawable.start();
        mRefreshTextview = (TextView) mHeadView.findViewById(R.id.head_tipsTextView);
        mLastUpdateTextView = (TextView) mHeadView.findViewById(R.id.head_lastUpdatedTextView);
        // 日期格式化
        sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
        // Measured before it is added so its height is known; a 120px header is then hidden with a
        // top padding of -120.
        measureView(mHeadView);
        mHeadViewWidth = mHeadView.getMeasuredWidth();
        mHeadViewHeight = mHeadView.getMeasuredHeight();
        // Added with isSelectable false so selection skips it; the hiding padding is applied after
        // adding.
        addHeaderView(mHeadView, null, false);
        mHeadView.setPadding(0, -1 * mHeadViewHeight, 0, 0);
        // 设置动画效果
        initAnimation();
    }

    /**
     * 初始化尾部视图
     */
    private void initFooterView(Context context) {
        // 添加底部布局
        mFootView = LayoutInflater.from(context).inflate(R.layout.pull_to_refesh_head_layout, null);
        mFootArrowImageView = (ImageView) mFootView.findViewById(R.id.head_arrowImageView);
        // 定义箭头的宽度尺寸
        mFootArrowImageView.setMinimumWidth(60);
        mFootProgressImage = (ImageView) mFootView.findViewById(R.id.head_load_progressBar);
        AnimationDrawable animationDrawable = (AnimationDrawable) mFootProgressImage.getDrawable();
        animationDrawable.start();
        mFootRefreshTextview = (TextView) mFootView.findViewById(R.id.head_tipsTextView);
        // The footer reuses the header layout, so its tip text is replaced with the pull-up
        // prompt.
        mFootRefreshTextview.setText("上拉可以加载更多");
        mFootLastUpdateTextView = (TextView) mFootView.findViewById(R.id.head_lastUpdatedTextView);
        // Hidden by a bottom padding of minus its measured height, mirroring the header; the
        // pull-up handlers raise that padding toward zero and beyond.
        measureView(mFootView);
        mFootViewWidth = mFootView.getMeasuredWidth();
        mFootViewHeight = mFootView.getMeasuredHeight();
        addFooterView(mFootView, null, false);
        // 初始隐藏footview
        mFootView.setPadding(0, 0, 0, -1 * mFootViewHeight);
    }

    /**
     * Turns the footer into a fixed loading row. Height 0 makes pull offsets and the FOOT_UP
     * collapse start from zero, padding 0 keeps it shown, and mFooterAble false disables footer
     * touch handling, footer state changes and onLoadMoreComplete.
     */
    public void reinitFooter() {
        mFootViewHeight = 0;
        mFootView.setPadding(0, 0, 0, 0);
        mFooterAble = false;
        mFootProgressImage.setVisibility(View.VISIBLE);
        mFootArrowImageView.clearAnimation();
        mFootArrowImageView.setVisibility(View.GONE);
        mFootRefreshTextview.setText("载入中...");
        mFootView.setVisibility(View.VISIBLE);
    }

    /**
     * 显示footer
     */
    public void showFooter() {
        // Only text and visibility change; padding and mPullUpState stay as they are.
        mFootRefreshTextview.setText("载入中...");
        mFootView.setVisibility(View.VISIBLE);
    }

    /**
     * 隐藏footer
     */
    public void hideOverFooter() {
        // The finished text is set now and the footer is hidden 300ms later, so the text shows for
        // that long first.
        mFootRefreshTextview.setText("加载完成");
        hideFooter();
    }

    public void hideFooter() {
        // Posted on the footer's own queue; GONE keeps the footer row in the list but gives it no
        // height.
        mFootView.postDelayed(new Runnable() {
            @Override
            public void run() {
                mFootView.setVisibility(GONE);
            }
        }, 300);
    }

    public void setHeaderAble(boolean able) {
        // The header view is removed whatever value is passed; with false,
        // switchViewState(PullDownState) also stops changing state.
        mHeaderAble = able;
        removeHeaderView(mHeadView);
    }

    public void setFooterAble(boolean able) {
        // The footer view is removed whatever value is passed; with false, footer touch handling
        // and footer state changes stop.
        mFooterAble = able;
        removeFooterView(mFootView);
    }

    public void setMyScrollHandler(MyListViewScrollHandler scrollHandler) {
        // Called from onScroll on every scroll callback.
        myScrollHandler = scrollHandler;
    }

    private void initAnimation() {
        // The header arrow turns from 0 to -180 degrees about its centre in 200ms when the release
        // threshold is passed, and reverseAnimation turns it back; fillAfter keeps the end angle.
        animation = new RotateAnimation(0, -180, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                0.5f);
        animation.setInterpolator(new LinearInterpolator());
        animation.setDuration(200);
        animation.setFillAfter(true);

        reverseAnimation = new RotateAnimation(-180, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                0.5f);
        reverseAnimation.setInterpolator(new LinearInterpolator());
        reverseAnimation.setDuration(200);
        reverseAnimation.setFillAfter(true);

        // The footer arrow turns the other way, 0 to 180 and back, for the same pull and release
        // transitions.
        footAnimation = new RotateAnimation(0, 180, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                0.5f);
        footAnimation.setInterpolator(new LinearInterpolator());
        footAnimation.setDuration(200);
        footAnimation.setFillAfter(true);

        footReverseAnimation = new RotateAnimation(180, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                0.5f);
        footReverseAnimation.setInterpolator(new LinearInterpolator());
        footReverseAnimation.setDuration(200);
        footReverseAnimation.setFillAfter(true);

    }

    /**
     * 计算View的宽、高值
     *
     * @param child 被计算的View
     */
    private void measureView(View child) {
        // A view inflated with a null parent has no layout params, so a default of match-parent
        // width and wrap-content height is used.
        ViewGroup.LayoutParams p = child.getLayoutParams();
        if (p == null) {
            p = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        // 宽度、高度
        int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0, p.width);
        // A positive fixed height is measured exactly; wrap or match falls back to UNSPECIFIED so
        // the view reports its natural content height.
        int lpHeight = p.height;
        int childHeightSpec;
        if (lpHeight > 0) {
            childHeightSpec = MeasureSpec.makeMeasureSpec(lpHeight, MeasureSpec.EXACTLY);
        } else {
            childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        }
        child.measure(childWidthSpec, childHeightSpec);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Footer handlers run first, then header handlers; both write mStartY. Only down, move and
        // up are handled, so a cancelled gesture leaves the record flags set until the next
        // ACTION_UP.
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (mFooterAble) {
                    doActionDown_B(ev);
                }
                doActionDown(ev);
                break;
            case MotionEvent.ACTION_UP:
                if (mFooterAble) {
                    doActionUp_B(ev);
                }
                doActionUp(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                if (mFooterAble) {
                    doActionMove_B(ev);
                }
                doActionMove(ev);
                break;
            default:
                break;
        }
        // isScroller is forced to true just before the test, so every event also reaches
        // ListView's own touch handling.
        isScroller = true;
        return isScroller ? super.onTouchEvent(ev) : true;
    }

    /**
     * 按下的处理
     *
     * @param event
     */
    void doActionDown(MotionEvent event) {
        // Records the start only when the first visible position is 0, i.e. the header row is at
        // the top.
        if (!mIsRecord && mFirstItemIndex == 0) {// 最顶部
            mStartY = (int) event.getY();
            mIsRecord = true;
        }
    }

    /**
     * 到达底部时的按下记录
     *
     * @param event
     */
    void doActionDown_B(MotionEvent event) {
        // getCount() counts header and footer, so this holds only when the footer row is the last
        // visible position.
        if (!mIsRecord_B && mLastItemIndex == getCount()) {// 最底部
            mStartY = (int) event.getY();
            mIsRecord_B = true;
        }
    }

    /**
     * 按下移动处理
     *
     * @param event
     */
    void doActionMove(MotionEvent event) {
        mMoveY = (int) event.getY();
        // A drag that began mid-list starts tracking on the first move that finds the list at the
        // top, so scrolling into the top and carrying on down still pulls the header.
        if (!mIsRecord && mFirstItemIndex == 0) {// 最顶部
            mStartY = (int) event.getY();
            mIsRecord = true;
        }

        if (mIsRecord && mPullDownState != PullDownState.LV_LOADING) {
            // Half the finger travel, truncated toward zero. Moving 250px down gives offset 125;
            // with a 120px header the top padding becomes 5, and since 125 > 120 the state reaches
            // release over the next moves.
            int offsetPX = (mMoveY - mStartY) / RATIO;
            switch (mPullDownState) {
                case LV_NORMAL:
                    // Any downward travel leaves the normal state; the padding of offset minus
                    // height keeps the header partly hidden until the offset reaches its height.
                    if (offsetPX > 0) {
                        mHeadView.setPadding(0, offsetPX - mHeadViewHeight, 0, 0);
                        switchViewState(PullDownState.LV_PULL_REFRESH);
                    }
                    break;
                case LV_PULL_REFRESH:
                    // Pins the list to its first row while the header padding follows the finger.
                    setSelection(0);
                    // 头部随下拉距离移动
                    mHeadView.setPadding(0, offsetPX - mHeadViewHeight, 0, 0);
                    if (offsetPX < 0) {
                        switchViewState(PullDownState.LV_NORMAL);
                    } else if (offsetPX > mHeadViewHeight) {
                        // 下拉超过头部高度，变为松开刷新状态
                        switchViewState(PullDownState.LV_RELEASE_REFRESH);
                    }
                    break;
                case LV_RELEASE_REFRESH:
                    setSelection(0);
                    // 下拉往上推
                    mHeadView.setPadding(0, offsetPX - mHeadViewHeight, 0, 0);
                    // Dropping back within one header height returns to pull with mBack set so the
                    // arrow turns back; moving above the start point returns to normal.
                    if (offsetPX >= 0 && offsetPX <= mHeadViewHeight) {
                        // 推到头部，变回下拉刷新状态
                        mBack = true;
                        switchViewState(PullDownState.LV_PULL_REFRESH);
                    } else if (offsetPX < 0) {
                        // 下拉往上推，前/后有空白
                        switchViewState(PullDownState.LV_NORMAL);
                    }
                    break;
            }
        }
    }

    void doActionMove_B(MotionEvent event) {
        mMoveY = (int) event.getY();
        if (!mIsRecord_B && mLastItemIndex == getCount()) {
            mStartY = (int) event.getY();
            mIsRecord_B = true;
        }
        if (mIsRecord_B && mPullUpState != PullUpState.LV_LOADING) {
            // Upward drags give a negative offset: 300px up gives -150 and a bottom padding of 150
            // minus the footer height. Past -mFootViewHeight the state becomes release.
            int offsetPX = (mMoveY - mStartY) / RATIO;
            switch (mPullUpState) {
                case LV_NORMAL:
                    if (offsetPX < 0) {
                        int disFootViewHeight = Math.abs(offsetPX);//去除偏移值
                        // 上拉
                        mFootView.setPadding(0, 0, 0, disFootViewHeight - mFootViewHeight);
                        switchViewState(PullUpState.LV_PULL_LOAD);
                    }
                    break;
                case LV_PULL_LOAD:
                    // 保持在列表底部
                    setSelection(getCount() - 1);
                    int disFootViewHeight = Math.abs(offsetPX);//去除偏移值
                    // 上拉
                    mFootView.setPadding(0, 0, 0, disFootViewHeight - mFootViewHeight);
                    // Moving below the start point returns to normal; passing the footer height
                    // upward moves to release.
                    if(offsetPX > 0) {
                        switchViewState(PullUpState.LV_NORMAL);
                    }else if (offsetPX < -mFootViewHeight) {
                        switchViewState(PullUpState.LV_RELEASE_LOAD);
                    }
                    break;
                case LV_RELEASE_LOAD:
                    setSelection(getCount() - 1);
                    int disFootViewHeight2 = Math.abs(offsetPX);//去除偏移值
                    mFootView.setPadding(0, 0, 0, disFootViewHeight2 - mFootViewHeight);
                    // Mirror of the header: within one footer height of the start it goes back to
                    // pull with mBack for the reverse arrow; below the start it goes to normal.
                    if (offsetPX <= 0 && offsetPX >= -mFootViewHeight) {
                        // 推回尾部，变回上拉加载状态
                        mBack = true;
                        switchViewState(PullUpState.LV_PULL_LOAD);
                    } else if (offsetPX > 0) {
                        switchViewState(PullUpState.LV_NORMAL);
                    }
                    break;
            }
        }
    }

    /**
     * 松手的处理
     *
     * @param event
     */
    public void doActionUp(MotionEvent event) {
        // Both record flags are cleared in both up handlers, so the next gesture must again find
        // an end of the list.
        mIsRecord = false;
        mIsRecord_B = false;
        mBack = false;
        // The collapse runs for every state but loading, judged before the switch. After a release
        // the state is already loading when the task reads it, so the header only shrinks to about
        // zero padding. A hidden header in the normal state gives distance 0 and no steps.
        if (mPullDownState != PullDownState.LV_LOADING) {
            switch (mPullDownState) {
                case LV_NORMAL:
                    break;
                case LV_PULL_REFRESH:
                    switchViewState(PullDownState.LV_NORMAL);
                    break;
                case LV_RELEASE_REFRESH:
                    // The refresh starts here; the header stays at about zero padding until a
                    // HEAD_DOWN collapse ends it.
                    isScroller = false;
                    switchViewState(PullDownState.LV_LOADING);
                    onRefresh();
                    break;
            }
            myAsynTask = new MyAsynTask();
            myAsynTask.execute(LIST_PULL_DOWN);
        }
    }

    private void doActionUp_B(MotionEvent event) {
        mIsRecord = false;
        mIsRecord_B = false;
        mBack = false;
        if (mPullUpState != PullUpState.LV_LOADING) {
            switch (mPullUpState) {
                case LV_NORMAL:
                    break;
                case LV_PULL_LOAD:
                    switchViewState(PullUpState.LV_NORMAL);
                    break;
                case LV_RELEASE_LOAD:
                    // Loading starts here; the footer stays at about zero padding until
                    // onLoadMoreComplete or loadOrRefreshFailed with FOOT_UP collapses it.
                    isScroller = false;
                    switchViewState(PullUpState.LV_LOADING);
                    onLoadMore();
                    break;
            }
            myAsynTask = new MyAsynTask();
            myAsynTask.execute(LIST_PULL_UP);
        }
    }

    /**
     * 作用:切换顶部显示状态 <br/>
     */
    private void switchViewState(PullDownState state) {
        // The state is stored only after a recognised case, and never while the header is
        // disabled, so later move and up handling keep seeing the previous state.
        if (mHeaderAble) {
            switch (state) {
                case LV_NORMAL:
                    // 正常刷新状态
                    mArrowImageView.clearAnimation();
                    mHeadProgressImage.clearAnimation();
                    break;
                case LV_PULL_REFRESH:
                    // 下拉可以刷新状态
                    mHeadProgressImage.setVisibility(GONE);
                    mArrowImageView.setVisibility(View.VISIBLE);
                    mRefreshTextview.setText("下拉可以刷新");
                    // The arrow is cleared on each entry into pull, so it snaps back to rest
                    // unless mBack asks for the animated reverse turn.
                    mArrowImageView.clearAnimation();
                    if (mBack) {
                        mBack = false;
                        mArrowImageView.clearAnimation();
                        mArrowImageView.startAnimation(reverseAnimation);
                    }
                    break;
                case LV_RELEASE_REFRESH:
                    // 松开即可刷新状态
                    mHeadProgressImage.setVisibility(GONE);
                    mArrowImageView.setVisibility(View.VISIBLE);
                    mRefreshTextview.setText("松开即可刷新");
                    mArrowImageView.clearAnimation();
                    mArrowImageView.startAnimation(animation);
                    break;
                case LV_LOADING:
                    // 正在刷新状态
                    mHeadProgressImage.setVisibility(View.VISIBLE);
                    mArrowImageView.clearAnimation();
                    mArrowImageView.setVisibility(View.GONE);
                    mRefreshTextview.setText("载入中...");
                    break;
                default:
                    return;
            }
            mPullDownState = state;
        }
    }

    private void switchViewState(PullUpState state) {
        // Same scheme for the footer, gated on mFooterAble, so after reinitFooter or setFooterAble
        // mPullUpState no longer changes.
        if (mFooterAble) {
            switch (state) {
                case LV_NORMAL:
                    // 正常加载状态
                    mFootArrowImageView.clearAnimation();
                    mFootProgressImage.clearAnimation();
                    break;
                case LV_PULL_LOAD:
                    // 上拉可以加载状态
                    mFootProgressImage.setVisibility(GONE);
                    mFootArrowImageView.setVisibility(View.VISIBLE);
                    mFootRefreshTextview.setText("上拉可以加载更多");
                    mFootArrowImageView.clearAnimation();
                    if (mBack) {
                        mBack = false;
                        mFootArrowImageView.clearAnimation();
                        mFootArrowImageView.startAnimation(footReverseAnimation);
                    }
                    break;
                case LV_RELEASE_LOAD:
                    // 松开即可加载状态
                    mFootProgressImage.setVisibility(GONE);
                    mFootArrowImageView.setVisibility(View.VISIBLE);
                    mFootRefreshTextview.setText("松开即可加载更多");
                    mFootArrowImageView.clearAnimation();
                    mFootArrowImageView.startAnimation(footAnimation);
                    break;
                case LV_LOADING:
                    // 正在加载状态
                    mFootProgressImage.setVisibility(View.VISIBLE);
                    mFootArrowImageView.clearAnimation();
                    mFootArrowImageView.setVisibility(View.GONE);
                    mFootRefreshTextview.setText("载入中...");
                    break;
                default:
                    return;
            }
            mPullUpState = state;
        }
    }

    @Override
    public void onClick(View view) {

    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Each stop with the end in view calls the listener's onLoadMore directly, without the
        // network notice and report of onLoadMore(). It does so even while a load runs; only the
        // footer update is skipped then.
        if (scrollState == OnScrollListener.SCROLL_STATE_IDLE && mLastItemVisible) {
            if (onRefreshAndLoadingMoreListener != null) {
                // 执行加载更多
                onRefreshAndLoadingMoreListener.onLoadMore();
                if (mPullUpState != PullUpState.LV_LOADING) {
                    showFooter();
                    switchViewState(PullUpState.LV_LOADING);
                }
            }
        }
        if (userOnScrollListener != null) {
            userOnScrollListener.onScrollStateChanged(view, scrollState);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (userOnScrollListener != null) {
            userOnScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
        // Forwarded to the outside listener before the indices are updated.
        mFirstItemIndex = firstVisibleItem;
        // First 12 with 7 visible gives mLastItemIndex 19. With 20 rows in total, 19 >= 19 also
        // makes mLastItemVisible true one row before the end; totals include the header and footer
        // rows.
        mLastItemIndex = firstVisibleItem + visibleItemCount;
        if (myScrollHandler != null)
            myScrollHandler.handleListViewScroll();
        // 根据listview滚动的情况,来判断是否滚动到底部
        mLastItemVisible = (totalItemCount > 0) && (firstVisibleItem + visibleItemCount >= totalItemCount - 1);
    }

    private void onRefresh() {
        // Network notice, then the listener, then a report event; without a listener none run,
        // though the header stays in loading.
        if (onRefreshAndLoadingMoreListener != null) {
            Tools.showNoNetwork(context, false);
            onRefreshAndLoadingMoreListener.onRefresh();
            ReportUtil.onEvent(GameVisionApp.getGameVisionApp().getApplicationContext(), "yPulldown", "下拉刷新");
        }
    }

    public void onRefreshComplete() {
        // After 600ms, if the header is not normal, it shows the done text and the update time,
        // then a HEAD_DOWN collapse hides it and resets the state; a header already normal is left
        // alone.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mPullDownState != PullDownState.LV_NORMAL) {
                    mHeadProgressImage.setVisibility(GONE);
                    mHeadProgressImage.clearAnimation();
                    mRefreshTextview.setText("刷新完成");
                    mLastUpdateTextView.setText("最后更新:" + sdf.format(new Date()));
                    myAsynTask = new MyAsynTask();
                    myAsynTask.execute(HEAD_DOWN);
                }
            }
        }, 600);
    }

    private void onLoadMore() {
        // Unlike onRefresh, the listener is called before the network notice.
        if (onRefreshAndLoadingMoreListener != null) {
            onRefreshAndLoadingMoreListener.onLoadMore();
            Tools.showNoNetwork(context, false);
            ReportUtil.onEvent(GameVisionApp.getGameVisionApp().getApplicationContext(), "yLoadmore", "上拉加载更多");
        }
    }

    public void onLoadMoreComplete() {
        // Ignored while the footer is disabled, so after reinitFooter the footer keeps its loading
        // text.
        if(mFooterAble){
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mPullUpState != PullUpState.LV_NORMAL) {
                        mFootProgressImage.setVisibility(GONE);
                        mFootProgressImage.clearAnimation();
                        mFootRefreshTextview.setText("加载完成");
                        mFootLastUpdateTextView.setText("最后加载:" + sdf.format(new Date()));
                        myAsynTask = new MyAsynTask();
                        myAsynTask.execute(FOOT_UP);
                    }
                }
            }, 600);
        }
    }

    public void onLoadNoMoreComplete() {
        // Ends a load without collapsing: the text changes but mPullUpState stays loading, so
        // footer drags are ignored while it remains so.
        isScroller = true;
        mFootProgressImage.setVisibility(GONE);
        mFootProgressImage.clearAnimation();
        mFootRefreshTextview.setText(R.string.nomore_hotgames);
    }
    /**
     * 加载或者刷新的失败处理
     */
    public void loadOrRefreshFailed(int flag) {
        // HEAD_DOWN selects the header; any other flag updates the footer text.
        if (flag == HEAD_DOWN) {
            mHeadProgressImage.clearAnimation();
            mRefreshTextview.setText("载入失败");
        } else {
            mFootProgressImage.clearAnimation();
            mFootRefreshTextview.setText("载入失败");
        }
        // The same flag drives the collapse: HEAD_DOWN or FOOT_UP hide the view and end in normal,
        // while LIST_PULL_DOWN or LIST_PULL_UP only step the padding.
        myAsynTask = new MyAsynTask();
        myAsynTask.execute(flag);
    }
    /**
     * 开始刷新
     */
    public void startRefresh() {
        // Programmatic refresh: scrolls to the top, shows the header at zero padding and enters
        // loading; onRefreshComplete must follow to hide it.
        setSelection(0);
        mHeadView.setPadding(0, 0, 0, 0);
        isScroller = false;
        switchViewState(PullDownState.LV_LOADING);
        onRefresh();
    }

    @Override
    public void setEmptyView(View emptyView) {
        // AdapterView toggles only its current empty view, so the old one is hidden before it is
        // replaced.
        if (getEmptyView() != null) {
            getEmptyView().setVisibility(GONE);
        }
        super.setEmptyView(emptyView);
    }
    /**
     * 处理出现水平滑动时的出错问题
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Total horizontal and vertical travel are summed since ACTION_DOWN. Once horizontal
        // exceeds vertical, e.g. 30px across against 10px down, the list declines to intercept and
        // the child keeps the gesture.
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                xDistance = yDistance = 0f;
                xLast = ev.getX();
                yLast = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                final float curX = ev.getX();
                final float curY = ev.getY();

                xDistance += Math.abs(curX - xLast);
                yDistance += Math.abs(curY - yLast);
                xLast = curX;
                yLast = curY;

                if (xDistance > yDistance) {
                    return false;
                }
        }
        return super.onInterceptTouchEvent(ev);
    }
    /**
     * 自定义接口
     */
    public interface OnRefreshAndLoadingMoreListener {
        /**
         * onRefresh follows a released pull-down or startRefresh; onLoadMore follows a released
         * pull-up or an idle stop near the end.
         */
        void onRefresh();
        void onLoadMore();
    }
    /**
     * The three drag states move back and forth during moves; loading is left only through
     * MyAsynTask's FOOT_UP step.
     */
    private enum PullUpState {
        LV_NORMAL, LV_PULL_LOAD, LV_RELEASE_LOAD, LV_LOADING
    }
    /**
     * Same for the header: loading returns to normal only through the HEAD_DOWN step.
     */
    private enum PullDownState {
        LV_NORMAL, LV_PULL_REFRESH, LV_RELEASE_REFRESH, LV_LOADING
    }
    /**
     * 自定义AsyncTask做列表的回弹效果
     */
    private class MyAsynTask extends AsyncTask<Integer, Integer, Void> {
        /**
         * Sleeps TIME ms per step, so a 120px collapse takes 8 steps, about 64ms plus scheduling.
         */
        private static final int TIME = 8;// 做每次停顿的时间
        private int distance;// header边界
        private static final int STEP = 15; // 步长
        private int number;// 次数
        private int disPadding;
        /**
         * Mode passed to execute; it picks which view onProgressUpdate moves.
         */
        private int upOrDown;

        @Override
        protected Void doInBackground(Integer... params) {
            try {
                // distance is how far the padding must fall. After a release into loading it falls
                // only to zero, otherwise to minus the height; HEAD_DOWN and FOOT_UP use the full
                // height.
                upOrDown = params[0];
                switch (upOrDown) {
                    case LIST_PULL_DOWN:
                        if (mPullDownState == PullDownState.LV_LOADING) {
                            distance = mHeadView.getPaddingTop();
                        } else {
                            distance = mHeadView.getPaddingTop() + Math.abs(mHeadViewHeight);
                        }
                        break;
                    case LIST_PULL_UP:
                        if (mPullUpState == PullUpState.LV_LOADING) {
                            distance = mFootView.getPaddingBottom();
                        } else {
                            distance = mFootView.getPaddingBottom() + Math.abs(mFootViewHeight);
                        }
                        break;
                    case HEAD_DOWN:
                        // 刷新速度是已经设定的速度
                        distance = Math.abs(mHeadViewHeight);
                        break;
                    case FOOT_UP:
                        distance = Math.abs(mFootViewHeight);
                        break;
                }
                // Rounded up: a padding of 5 on a 120px header gives distance 125 and 9 steps, the
                // last cut short by the floor in onProgressUpdate.
                if (distance % STEP == 0) {
                    number = distance / STEP;
                } else {
                    number = distance / STEP + 1;
                }
                // Views change only in onProgressUpdate on the UI thread; this loop only sleeps
                // and publishes STEP.
                for (int i = 0; i < number; i++) {
                    if (upOrDown == HEAD_DOWN || upOrDown == FOOT_UP) {
                        Thread.sleep(TIME);
                    } else {
                        Thread.sleep(TIME);
                    }
                    // 更新进度
                    publishProgress(STEP);
                }
                // A final HEAD_DOWN or FOOT_UP value, distinct from STEP, makes onProgressUpdate
                // reset the state; that update also moves the padding one more step.
                if (upOrDown == HEAD_DOWN) {
                    publishProgress(HEAD_DOWN);
                } else if (upOrDown == FOOT_UP) {
                    publishProgress(FOOT_UP);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // Each update lowers the chosen padding by STEP, not below minus mHeadViewHeight, for
            // the footer too; the footer is moved only while mFooterAble is true.
            switch (upOrDown) {
                case LIST_PULL_DOWN:
                    disPadding = Math.max(mHeadView.getPaddingTop() - STEP, (-1) * mHeadViewHeight);
                    mHeadView.setPadding(0, disPadding, 0, 0);
                    break;
                case LIST_PULL_UP:
                    if (mFooterAble) {
                        disPadding = Math.max(mFootView.getPaddingBottom() - STEP, (-1) * mHeadViewHeight);
                        mFootView.setPadding(0, 0, 0, disPadding);
                    }
                    break;
                case HEAD_DOWN:
                    disPadding = Math.max(mHeadView.getPaddingTop() - STEP, (-1) * mHeadViewHeight);
                    mHeadView.setPadding(0, disPadding, 0, 0);
                    break;
                case FOOT_UP:
                    if (mFooterAble) {
                        disPadding = Math.max(mFootView.getPaddingBottom() - STEP, (-1) * mHeadViewHeight);
                        mFootView.setPadding(0, 0, 0, disPadding);
                    }
                    break;
            }
            // 更新list状态
            switch (values[0]) {
                // Only the final marker restores isScroller and returns the state to normal; STEP
                // values match no case.
                case HEAD_DOWN:
                    // 放下重置数据
                    isScroller = true;
                    switchViewState(PullDownState.LV_NORMAL);
                    break;
                case FOOT_UP:
                    isScroller = true;
                    switchViewState(PullUpState.LV_NORMAL);
            }

        }
    }

}
