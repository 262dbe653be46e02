/*
 * Both bars are moved through one value, the header's top margin: at minus the bar height the
 * header is hidden above the view, at 0 it is fully shown, and lower values pull the whole column
 * up so the footer comes in from below. onInterceptTouchEvent decides when a drag becomes a pull
 * and sets mPulling; onTouchEvent then moves the margin and, on release, either starts a refresh
 * by setting mRefreshing or snaps back. While mRefreshing is set no new pull starts, so the
 * owner's complete call is what allows the next one.
 */
package com.duowan.gamevision.View;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.duowan.gamevision.R;

/**
 * A vertical layout around one list or grid. Pulled down while the list is at its top, it shows its
 * header and, let go once the header is fully out, asks the header listener to refresh; pulled up at the
 * list's end it does the same with its footer. The owner ends each with onHeaderRefreshComplete or
 * onFooterRefreshComplete.
 */
public class PullToRefreshView extends LinearLayout {
	/**
	 * Added first, in the constructor, so it sits above the inflated children.
	 */
	private final TextView mHeader;
	/**
	 * Created in onFinishInflate, after the children from XML are added, so it sits below the
	 * list.
	 */
	private TextView mFooter;
	/**
	 * Stays null when no child is an AdapterView; atTop and atEnd then both answer true.
	 */
	private AdapterView<?> mAdapterView;
	/**
	 * 48dp in pixels, e.g. 96 at density 2.0; it is also the unit of every margin limit.
	 */
	private final int mBarHeight;
	private final int mTouchSlop;
	/**
	 * mDownY is where the gesture began, used for the slop test; mLastY is the previous move, used
	 * for each step of the margin.
	 */
	private int mDownY, mLastY;
	/** 1 while the header is pulled, -1 while the footer is pulled, else 0. */
	private int mPulling;
	private boolean mRefreshing;
	private OnHeaderRefreshListener mOnHeaderRefreshListener;
	private OnFooterRefreshListener mOnFooterRefreshListener;

	public interface OnHeaderRefreshListener {
		void onHeaderRefresh(PullToRefreshView view);
	}

	public interface OnFooterRefreshListener {
		void onFooterRefresh(PullToRefreshView view);
	}

	public PullToRefreshView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		mBarHeight = (int) (48 * getResources().getDisplayMetrics().density);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mHeader = bar(R.string.pull_header_pull);
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, mBarHeight);
		// A negative margin of one bar height places the header just above the view's top, out of
		// sight.
		lp.topMargin = -mBarHeight;
		addView(mHeader, lp);
	}

	private TextView bar(int text) {
		TextView bar = new TextView(getContext());
		bar.setGravity(Gravity.CENTER);
		bar.setText(text);
		return bar;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// If several children are AdapterViews, the last one found is used.
		for (int i = 0; i < getChildCount(); i++) {
			if (getChildAt(i) instanceof AdapterView) {
				mAdapterView = (AdapterView<?>) getChildAt(i);
			}
		}
		mFooter = bar(R.string.pull_footer_pull);
		addView(mFooter, new LayoutParams(LayoutParams.MATCH_PARENT, mBarHeight));
	}

	public void setOnHeaderRefreshListener(OnHeaderRefreshListener listener) {
		mOnHeaderRefreshListener = listener;
	}

	public void setOnFooterRefreshListener(OnFooterRefreshListener listener) {
		mOnFooterRefreshListener = listener;
	}

	/**
	 * True when there is no list or no child, or the first item is at position 0 and its top is
	 * not above the padding.
	 */
	private boolean atTop() {
		View first = mAdapterView == null ? null : mAdapterView.getChildAt(0);
		return first == null || mAdapterView.getFirstVisiblePosition() == 0 && first.getTop() >= mAdapterView.getPaddingTop();
	}

	/**
	 * True when there is no list or no child, or the last item is shown and its bottom does not
	 * pass the padding.
	 */
	private boolean atEnd() {
		int n = mAdapterView == null ? 0 : mAdapterView.getChildCount();
		return n == 0 || mAdapterView.getLastVisiblePosition() == mAdapterView.getCount() - 1
				&& mAdapterView.getChildAt(n - 1).getBottom() <= mAdapterView.getHeight() - mAdapterView.getPaddingBottom();
	}

	/**
	 * Once mPulling is set this returns true, so the following events go to onTouchEvent and not
	 * to the list; e.g. with a slop of 16, a move 20 px below mDownY at the list's top starts a
	 * header pull.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent e) {
		int y = (int) e.getY();
		if (e.getAction() == MotionEvent.ACTION_DOWN) {
			mDownY = mLastY = y;
		} else if (e.getAction() == MotionEvent.ACTION_MOVE && !mRefreshing) {
			int dy = y - mDownY;
			// The header is tested first, so it wins when the list is both at top and at end, as
			// an empty list is.
			if (dy > mTouchSlop && mOnHeaderRefreshListener != null && atTop()) {
				mPulling = 1;
			} else if (dy < -mTouchSlop && mOnFooterRefreshListener != null && atEnd()) {
				mPulling = -1;
			}
			// Kept current so the first step in onTouchEvent is measured from this move.
			mLastY = y;
		}
		return mPulling != 0;
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		// No pull in progress: default handling.
		if (mPulling == 0) {
			return super.onTouchEvent(e);
		}
		int y = (int) e.getY();
		// Both pulls move the header's margin; the footer never moves on its own.
		int top = ((LayoutParams) mHeader.getLayoutParams()).topMargin;
		if (e.getAction() == MotionEvent.ACTION_MOVE) {
			// half the finger's way, the header between hidden and twice out, the footer up to twice out
			top += (y - mLastY) / 2;
			mLastY = y;
			// With a bar of 96, the header pull clamps to [-96, 96] and the footer pull to [-288,
			// -96]; a 100 px drag down from -96 gives -46.
			top = mPulling > 0 ? Math.min(Math.max(top, -mBarHeight), mBarHeight) : Math.min(Math.max(top, -3 * mBarHeight), -mBarHeight);
			setHeaderTop(top);
			if (mPulling > 0) {
				// The release text shows once the margin reaches 0, when the header is fully out.
				mHeader.setText(top >= 0 ? R.string.pull_header_release : R.string.pull_header_pull);
			} else {
				// At -2 bar heights the column has moved up one bar, so the footer is fully out.
				mFooter.setText(top <= -2 * mBarHeight ? R.string.pull_footer_release : R.string.pull_footer_pull);
			}
		} else if (e.getAction() == MotionEvent.ACTION_UP || e.getAction() == MotionEvent.ACTION_CANCEL) {
			// Copied before clearing so the branch below still knows which bar was pulled, while
			// later events get normal handling.
			int pulling = mPulling;
			mPulling = 0;
			if (pulling > 0 && top >= 0) {
				mRefreshing = true;
				// Holds the header fully shown while the refresh runs.
				setHeaderTop(0);
				mHeader.setText(R.string.pull_refreshing);
				mOnHeaderRefreshListener.onHeaderRefresh(this);
			} else if (pulling < 0 && top <= -2 * mBarHeight) {
				mRefreshing = true;
				// Holds the footer fully shown while the refresh runs.
				setHeaderTop(-2 * mBarHeight);
				mFooter.setText(R.string.pull_refreshing);
				mOnFooterRefreshListener.onFooterRefresh(this);
			} else {
				// Not pulled far enough: both bars go back out of sight.
				setHeaderTop(-mBarHeight);
			}
		}
		// Every event of a pull is consumed here.
		return true;
	}

	private void setHeaderTop(int top) {
		LayoutParams lp = (LayoutParams) mHeader.getLayoutParams();
		lp.topMargin = top;
		// Setting the params again makes the layout run with the new margin.
		mHeader.setLayoutParams(lp);
	}

	/**
	 * Must follow each onHeaderRefresh, otherwise mRefreshing stays set and no pull can start
	 * again.
	 */
	public void onHeaderRefreshComplete() {
		mRefreshing = false;
		setHeaderTop(-mBarHeight);
		mHeader.setText(R.string.pull_header_pull);
	}

	/**
	 * Footer counterpart; the margin goes back to minus one bar height, which hides the footer
	 * again too.
	 */
	public void onFooterRefreshComplete() {
		mRefreshing = false;
		setHeaderTop(-mBarHeight);
		mFooter.setText(R.string.pull_footer_pull);
	}
}
