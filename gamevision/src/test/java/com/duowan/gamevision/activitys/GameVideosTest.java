/*
 * Tests DiscoverySearchDetailActivity's game video grid and NgcDetailsActivity's filtered and hot
 * grids against BackendServer, reset before each test. Paging runs either through the activities'
 * footer and header refresh callbacks or through touch drags on PullToRefreshView, with
 * pullAndWait waiting until the grid has the expected count and both bars show their idle texts
 * again. The tests also check the empty and failure views and their coloured link text, that the
 * record action loads the screen recorder once and starts it, and that a failed load keeps the
 * items and page already shown.
 */
package com.duowan.gamevision.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.duowan.gamevision.Idle;
import com.duowan.gamevision.R;
import com.duowan.gamevision.View.PullToRefreshView;
import com.duowan.gamevision.bean.GVO;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

import backend.BackendServer;

/** A game's videos and its expert videos against the backend stand-in; the record action. */
@RunWith(RobolectricTestRunner.class)
public class GameVideosTest {

	@Before
	public void backend() throws Exception {
		BackendServer.start();
		BackendServer.reset();
	}

	/** A finger dragged dy pixels over the view, as a pull down (dy > 0) or up. */
	private static void pull(View v, int dy) {
		long t = SystemClock.uptimeMillis();
		// One down, ten moves each a tenth of dy further, then up; for dy = -300 the finger goes
		// from y 200 to 170, 140 and on to -100.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 200, 0));
		for (int i = 1; i <= 10; i++) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 50, 200 + dy * i / 10, 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 50, 200 + dy, 0));
	}

	/** Scrolls to the end (dy < 0) or top, pulls, and waits until the list has the count and the bars are back. */
	private static void pullAndWait(final PullToRefreshView v, int dy, final GridView grid, final int count) throws Exception {
		// Moves the grid to its last or first row, the edge that a pull up or down needs.
		grid.setSelection(dy < 0 ? grid.getCount() - 1 : 0);
		shadowOf(Looper.getMainLooper()).idle();
		pull(v, dy);
		// Waiting for both bars' idle texts as well as the count makes sure the load has finished
		// and the bars have been reset, not just that items arrived.
		Idle.until(() -> grid.getCount() == count && "上拉加载更多".equals(bar(v, v.getChildCount() - 1))
				&& "下拉刷新".equals(bar(v, 0)));
	}

	private static String bar(ViewGroup v, int i) {
		return ((TextView) v.getChildAt(i)).getText().toString();
	}

	private static List<String> titles(GridView grid) {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < grid.getCount(); i++) {
			// Items are cast to GVO, so this works only on video grids, not on the filter menu's
			// grids of strings.
			titles.add(((GVO) grid.getItemAtPosition(i)).getTitle());
		}
		return titles;
	}

	private static <T extends Activity> T start(Class<T> type, String gameId) {
		// gameId is passed as a string; gameName fills the page's title.
		return Robolectric.buildActivity(type, new Intent().putExtra("gameId", gameId).putExtra("gameName", "星海战记"))
				.setup().get();
	}

	private static void assertLinkText(String text, View view) {
		CharSequence shown = ((TextView) view).getText();
		assertEquals(text, shown.toString());
		// Both texts are plain for their first 8 characters, up to and including the comma, and
		// the first colour span starts right after them.
		ForegroundColorSpan span = ((Spanned) shown).getSpans(0, shown.length(), ForegroundColorSpan.class)[0];
		assertEquals(8, ((Spanned) shown).getSpanStart(span));
	}

	@Test
	public void gameVideosPageAndOpenAVideoOrItsAuthor() throws Exception {
		DiscoverySearchDetailActivity a = start(DiscoverySearchDetailActivity.class, "1");
		final GridView grid = (GridView) a.findViewById(R.id.dis_search_details_grid_allvideos);
		PullToRefreshView pull = (PullToRefreshView) a.findViewById(R.id.pull_refresh_allview);
		Idle.until(() -> grid.getCount() == 10);
		assertEquals("星海战记", ((TextView) a.findViewById(R.id.dis_search_game_name_text)).getText().toString());
		assertEquals("我的第一局", titles(grid).get(0));

		// pulled up at the end, and stopped scrolling there, before page 2 (2 more) came: it comes once
		a.onFooterRefresh(pull);
		// Two footer calls before page 2 (2 videos) arrives; the count must end at 12, not 14.
		a.onFooterRefresh(pull);
		Idle.until(() -> grid.getCount() >= 12);
		// The sleep and idle let a duplicate page arrive if one was requested, before the count is
		// checked.
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(12, grid.getCount());
		assertEquals("战士单挑三人", titles(grid).get(11));
		// page 3 is empty, the list stays and page 3 is asked again
		pullAndWait(pull, -300, grid, 12);
		// pulled down at the top: page 1 replaces the list
		pullAndWait(pull, 300, grid, 10);

		// The cell's image opens the video (the second cell is video 11), while the author photo
		// opens that member's ProductActivity.
		grid.getChildAt(1).findViewById(R.id.frame_imageView).performClick();
		Intent play = shadowOf(a).getNextStartedActivity();
		assertEquals(PlayMainActivity.class.getName(), play.getComponent().getClassName());
		assertEquals(11, play.getIntExtra("videoRecId", 0));
		grid.getChildAt(0).findViewById(R.id.most_photo_image).performClick();
		Intent author = shadowOf(a).getNextStartedActivity();
		assertEquals(ProductActivity.class.getName(), author.getComponent().getClassName());
		assertEquals("1", author.getStringExtra("objMemberId"));
	}

	@Test
	public void emptyGameOffersRecordingAndFailedLoadRetries() throws Exception {
		final List<Intent> connections = new ArrayList<Intent>();
		Application app = RuntimeEnvironment.getApplication();
		// Collects every connection broadcast the recorder sends, to count how often it was
		// loaded.
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				connections.add(intent);
			}
		}, new IntentFilter("com.duowan.gamevision.action.SCREEN_RECORDER_CONNECTION"));
		// not a number: game 0, which has no videos
		DiscoverySearchDetailActivity a = start(DiscoverySearchDetailActivity.class, "x1");
		final View empty = a.findViewById(R.id.dis_search_details_empty_view);
		Idle.until(() -> empty.getVisibility() == View.VISIBLE);
		View text = empty.findViewById(R.id.text);
		assertLinkText("这里还没有视频，录制第一个吧", text);
		// the record action loads the recorder in this process, which announces its controller, and starts it
		text.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, connections.size());
		assertTrue(connections.get(0).getBooleanExtra("com.duowan.asc.INITIALIZING", false));
		// Loading registered the recorder's receiver for the app's request action.
		assertTrue(shadowOf(app).hasReceiverForIntent(new Intent("com.duowan.gamevision.action.SCREEN_RECORDER_REQUEST")));
		// The first log line of RecordHelp reports the start's result, 0 here.
		assertEquals("recorder started: 0", ShadowLog.getLogsForTag("RecordHelp").get(0).msg);
		a.findViewById(R.id.ngcStartRecordBtn).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// A second start does not load the recorder again, so no second connection broadcast
		// arrives.
		assertEquals("loaded once", 1, connections.size());
		// a video of the game came: refreshed, it replaces the empty view
		BackendServer.insert("videos", new JSONObject(BackendServer.table("videos").getJSONObject(0).toString()).put("gameId", 0));
		a.onHeaderRefresh((PullToRefreshView) a.findViewById(R.id.pull_refresh_allview));
		Idle.until(() -> empty.getVisibility() == View.GONE);
		assertEquals(1, ((GridView) a.findViewById(R.id.dis_search_details_grid_allvideos)).getCount());

		// the backend fails: the failure view, whose tap loads page 1 again
		BackendServer.db.remove("videos");
		a = start(DiscoverySearchDetailActivity.class, "1");
		final View failure = a.findViewById(R.id.loadFailure);
		Idle.until(() -> failure.getVisibility() == View.VISIBLE);
		assertLinkText("视频加载失败了，点击重试", failure.findViewById(R.id.loading_failure_text));
		// Restoring the data before the tap lets the retry succeed.
		BackendServer.reset();
		failure.performClick();
		final GridView grid = (GridView) a.findViewById(R.id.dis_search_details_grid_allvideos);
		Idle.until(() -> grid.getCount() == 10 && failure.getVisibility() == View.GONE);
	}

	@Test
	public void expertVideosFilterByLevelAndSwitchToHot() throws Exception {
		NgcDetailsActivity a = start(NgcDetailsActivity.class, "1");
		final GridView all = (GridView) a.findViewById(R.id.ngc_details_grid_allvideos);
		Idle.until(() -> all.getCount() == 10);

		View filter = a.findViewById(R.id.tab_filter_btn);
		// A touch down on the filter tab is enough to open the filter menu.
		filter.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(menu.isShowing());
		GridView first = (GridView) menu.getContentView().findViewById(R.id.ngc_details_filter_layer_first);
		GridView second = (GridView) menu.getContentView().findViewById(R.id.ngc_details_filter_layer_second);
		assertEquals("全部", first.getItemAtPosition(0));
		assertEquals("法师", first.getItemAtPosition(2));
		assertEquals("竞技场", second.getItemAtPosition(1));
		// The menu holds three levels of conditions; the third has 3 items.
		assertEquals(3, ((GridView) menu.getContentView().findViewById(R.id.ngc_details_filter_layer_third)).getCount());

		// Picking the item at position 2 on the first level narrows the grid to 5 videos, and item
		// 1 on the second level to 3.
		first.performItemClick(null, 2, 2);
		Idle.until(() -> all.getCount() == 5);
		second.performItemClick(null, 1, 1);
		Idle.until(() -> all.getCount() == 3);
		assertEquals("[高手对决, 法师连招教学, 竞技场翻盘]", titles(all).toString());
		TextView chosen = (TextView) a.findViewById(R.id.ngc_details_filter_text);
		// Both chosen conditions are shown joined by " | ".
		assertEquals("法师 | 竞技场", chosen.getText().toString());
		assertEquals(View.VISIBLE, chosen.getVisibility());
		all.performItemClick(null, 2, 2);
		// The grid's item at position 2 opens video 4.
		assertEquals(4, shadowOf(a).getNextStartedActivity().getIntExtra("videoRecId", 0));
		// the menu closed, more pages keep the chosen conditions (page 2 of these 3 is empty)
		menu.dismiss();
		// Page 2 of the 3 filtered videos is empty, and a refresh reloads page 1 under the same
		// conditions, so both pulls end at 3.
		pullAndWait((PullToRefreshView) a.findViewById(R.id.pull_refresh_allview), -300, all, 3);
		pullAndWait((PullToRefreshView) a.findViewById(R.id.pull_refresh_allview), 300, all, 3);

		a.findViewById(R.id.ngc_details_tab_hot).performClick();
		final GridView hot = (GridView) a.findViewById(R.id.ngc_details_grid_hotvideos);
		// The hot tab shows its own grid, hides the all-videos grid and loads 10 items.
		Idle.until(() -> hot.isShown() && !all.isShown() && hot.getCount() == 10);
		assertEquals("竞技场翻盘", titles(hot).get(0));
		// Page 2 of the hot grid adds 2, the last being the one checked below.
		pullAndWait((PullToRefreshView) a.findViewById(R.id.pull_refresh_hotview), -300, hot, 12);
		assertEquals("我的第一局", titles(hot).get(11));
	}

	@Test
	public void expertVideosKeepTheirItemsAndPageWhenALoadFails() throws Exception {
		NgcDetailsActivity a = start(NgcDetailsActivity.class, "1");
		final GridView all = (GridView) a.findViewById(R.id.ngc_details_grid_allvideos);
		PullToRefreshView pull = (PullToRefreshView) a.findViewById(R.id.pull_refresh_allview);
		Idle.until(() -> all.getCount() == 10);
		// With the table removed, a refresh fails: the grid keeps its 10 items and no failure view
		// appears.
		Object videos = BackendServer.db.remove("videos");
		pullAndWait(pull, 300, all, 10);
		assertEquals(View.GONE, a.findViewById(R.id.ngc_details_loadFailure).getVisibility());
		// the next page after the one shown, not page 1 again
		BackendServer.db.put("videos", videos);
		// The pull up after the failed refresh loads page 2 and appends, giving 12, instead of
		// starting over at page 1.
		pullAndWait(pull, -300, all, 12);

		a.findViewById(R.id.ngc_details_tab_hot).performClick();
		final GridView hot = (GridView) a.findViewById(R.id.ngc_details_grid_hotvideos);
		Idle.until(() -> hot.isShown() && hot.getCount() == 10);
		BackendServer.db.remove("videos");
		// A failed next page on the hot grid keeps its 10 items, and the page's failure view stays
		// hidden.
		pullAndWait((PullToRefreshView) a.findViewById(R.id.pull_refresh_hotview), -300, hot, 10);
		assertEquals(View.GONE, a.findViewById(R.id.loadFailure).getVisibility());
	}
}
