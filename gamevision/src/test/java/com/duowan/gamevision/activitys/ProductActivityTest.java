/*
 * Exercises ProductActivity, the member profile screen, against BackendServer: the video list and
 * its paging, in-place and full-screen playback, deleting, following, the fans and follows tabs,
 * tip intents, and the signed-out flow with nickname editing. setUp resets the backend and
 * Netroid's static queue and records the follow and tip broadcasts. The login helper signs in
 * directly through Netroid without any screen. open builds the activity with objMemberId and
 * optional int extras. adapter, videos and row read the list. loadMore fakes a scroll to the end,
 * settle pumps the main looper, and press clicks a dialog button by its text.
 */
package com.duowan.gamevision.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.duowan.gamevision.Idle;
import com.duowan.gamevision.R;
import com.duowan.gamevision.View.MultiListView;
import com.duowan.gamevision.bean.GVO;
import com.duowan.gamevision.bean.GameFriendInfo;
import com.duowan.gamevision.media.DFileVideoView;
import com.duowan.gamevision.manager.UserManager;
import com.duowan.gamevision.net.Netroid;
import com.duowan.gamevision.pojo.Member;
import com.duowan.gamevision.utils.StrUtil;
import com.duowan.gamevision.utils.Tools;
import com.duowan.mobile.netroid.Listener;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class ProductActivityTest {
	/**
	 * Each entry is the action minus its first 19 characters plus the memberid extra, e.g.
	 * game.intent.action.add_listen with memberid 2 becomes "add_listen 2".
	 */
	private final List<String> broadcasts = new ArrayList<String>();

	@Before
	public void setUp() throws Exception {
		BackendServer.start();
		BackendServer.reset();
		// Set as a launched MainActivity leaves it, since these tests open ProductActivity
		// directly.
		MainActivity.LOAD = true;
		// as at a process start: no cached pages or cookies of earlier tests; and page 1 was just reloaded,
		// so no forced reload races the pages loaded below
		Field queue = Netroid.class.getDeclaredField("sQueue");
		queue.setAccessible(true);
		queue.set(null, null);
		Tools.saveLastCheck(RuntimeEnvironment.getApplication(), ProductActivity.class.toString());
		IntentFilter f = new IntentFilter("game.intent.action.add_listen");
		f.addAction("game.intent.action.cancel_listen");
		f.addAction("game.intent.action.newtipsclear");
		// JUnit makes a new instance for each test, so this list starts empty every time; only
		// local broadcasts of the three actions reach it.
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent.getAction().substring(19) + " " + intent.getStringExtra("memberid"));
			}
		}, f);
	}

	@Test
	public void ownVideosOverTwoPagesPlayDeleteAndFollowAFan() throws Exception {
		login("13800000001", "654321");
		// With no objMemberId the signed-in member's own profile opens.
		ActivityController<ProductActivity> own = open(null);
		ProductActivity a = own.get();
		// The first page holds 10 of the 11 videos the count text reports, and loadMore fetches
		// the 11th.
		Idle.until(() -> videos(a) != null && videos(a).getCount() == 10);
		assertEquals("阿飞解说", text(a, R.id.title_text));
		assertEquals("编辑", text(a, R.id.product_listen_text));
		assertEquals("11", text(a, R.id.product_video_count_text));
		// the counts come with their own request
		Idle.until(() -> "1".equals(text(a, R.id.product_listen_count_text)) && "2".equals(text(a, R.id.product_fans_count_text)));
		loadMore(a);
		Idle.until(() -> videos(a).getCount() == 11);

		// a row plays in place; back from full screen it plays on from where full screen was left
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		View row = row(a, 1);
		row.findViewById(R.id.product_item_play).performClick();
		DFileVideoView player = videos(a).getPlayer();
		assertEquals("http://video.example/video/10.mp4", player.getCurrPlayUrl());
		row.findViewById(R.id.media_fullscreen_btn).performClick();
		assertEquals(player.getCurrPlayUrl(), shadowOf(a).getNextStartedActivity().getStringExtra("playUrl"));
		// The activity is stopped, as when full screen covers it; the full broadcast hands back
		// progress 7000, and idling the looper delivers it to the player.
		own.pause().stop();
		a.sendBroadcast(new Intent("game.intent.action.full").putExtra("playProgress", 7000));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(7000, player.getPlayProgress());
		own.restart().resume();

		// long press on the newest video: the dialog's delete button removes it here and on the backend
		row(a, 0).performLongClick();
		press("删除");
		Idle.until(() -> BackendServer.find("videos", "videoRecId", 11) == null);
		assertEquals(10, videos(a).getCount());

		// the fans tab: a row opens that member's profile, where following changes both members' counts
		a.findViewById(R.id.product_fans_count_tab).performClick();
		Idle.until(() -> adapter(a).getCount() == 2);
		MultiListView lsw = (MultiListView) a.findViewById(R.id.product_lsw);
		// Position getHeaderViewsCount() is the first data row, below the header rows, which opens
		// member 3.
		lsw.performItemClick(null, lsw.getHeaderViewsCount(), 0);
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals("3", next.getStringExtra("objMemberId"));
		own.pause().stop();
		ActivityController<ProductActivity> other = Robolectric.buildActivity(ProductActivity.class, next).setup();
		ProductActivity b = other.get();
		Idle.until(() -> "关注".equals(text(b, R.id.product_listen_text)));
		assertEquals("0", text(b, R.id.product_fans_count_text));
		b.findViewById(R.id.product_listen_text_bg).performClick();
		Idle.until(() -> "已关注".equals(text(b, R.id.product_listen_text)));
		// Pausing and resuming reloads the counts and the relation, which now read one fan and
		// mutual.
		other.pause().resume();
		Idle.until(() -> "1".equals(text(b, R.id.product_fans_count_text)) && "相互关注".equals(text(b, R.id.product_listen_text)));
		other.pause().stop().destroy();
		own.restart().resume();
		// Back on the own profile, the follow count rises from 1 to 2 after the follow made on the
		// other profile.
		Idle.until(() -> "2".equals(text(a, R.id.product_listen_count_text)));
	}

	@Test
	public void emptyOwnProfileRecords() throws Exception {
		final List<Intent> connections = new ArrayList<Intent>();
		Application app = RuntimeEnvironment.getApplication();
		// Collects the recorder connection broadcasts sent on the application context.
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				connections.add(intent);
			}
		}, new IntentFilter("com.duowan.gamevision.action.SCREEN_RECORDER_CONNECTION"));
		login("13800000002", "abcdef");
		ProductActivity a = open(null).get();
		Idle.until(() -> videos(a) != null && videos(a).getCount() == 1);
		row(a, 0).performLongClick();
		// Cancel leaves the video in place, so the second long press still finds it.
		press("取消");
		row(a, 0).performLongClick();
		press("删除");
		// the last one gone: the empty row, whose tap loads the recorder in this process and starts it
		View row = adapter(a).getView(0, null, (ViewGroup) a.findViewById(R.id.product_lsw));
		assertEquals(a.getString(R.string.no_product_update), text(row, R.id.text));
		row.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, connections.size());
		// The connection broadcast carries INITIALIZING true, and the first RecordHelp log reports
		// the recorder started.
		assertTrue(connections.get(0).getBooleanExtra("com.duowan.asc.INITIALIZING", false));
		assertEquals("recorder started: 0", ShadowLog.getLogsForTag("RecordHelp").get(0).msg);
		// The backend delete may land after the row is gone from the list, so it is waited for
		// last.
		Idle.until(() -> BackendServer.rows("videos", "memberId", 3).isEmpty());
	}

	@Test
	public void othersProfileHidesVideosInTransferAndPagesOnFromItsRows() throws Exception {
		// Marking video 11 as in transfer hides it from other viewers: the count reads 10, but the
		// first page shows 9 rows.
		BackendServer.find("videos", "videoRecId", 11).put("verifyState", ProductActivity.transferState);
		ProductActivity a = open("2").get();
		Idle.until(() -> videos(a) != null);
		assertEquals("10", text(a, R.id.product_video_count_text));
		assertEquals(9, videos(a).getCount());
		// 9 rows: the partly shown first page counts whole, so page 2 comes next
		loadMore(a);
		Idle.until(() -> videos(a).getCount() == 10);
		// The last row after page 2 is videoRecId 1, the oldest.
		assertEquals(1, ((GVO) videos(a).getItem(9)).getVideoRecId());
		// A further page brings nothing, so settle lets that empty answer arrive and the count
		// stays 10.
		loadMore(a);
		settle();
		assertEquals(10, videos(a).getCount());

		// 13800000001 is member 2, so viewing profile 2 now shows the in-transfer video 11 as the
		// first row.
		login("13800000001", "654321");
		ProductActivity own = open("2").get();
		Idle.until(() -> videos(own) != null && videos(own).getCount() == 10);
		assertEquals(11, ((GVO) videos(own).getItem(0)).getVideoRecId());
	}

	@Test
	public void failedVideosRetryFromTheirFailureViewAndAnEmptyFollowListEndsItsRefresh() throws Exception {
		// With the videos table removed the request fails and the failure view shows; restoring
		// the table and tapping that view retries the load.
		Object all = BackendServer.db.remove("videos");
		ProductActivity a = open("3").get();
		View failure = a.findViewById(R.id.loadFailure);
		Idle.until(() -> failure.getVisibility() == View.VISIBLE);
		BackendServer.db.put("videos", all);
		failure.performClick();
		Idle.until(() -> videos(a) != null && videos(a).getCount() == 1 && failure.getVisibility() == View.GONE);

		// Removing every follow of member 3 empties the follows tab, so the pull refresh below
		// gets an empty answer and must still end with the done tip.
		for (JSONObject follow : BackendServer.rows("follows", "fan", 3)) {
			BackendServer.remove("follows", follow);
		}
		a.findViewById(R.id.product_listen_count_tab).performClick();
		MultiListView lsw = (MultiListView) a.findViewById(R.id.product_lsw);
		settle();
		lsw.startRefresh();
		settle();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("刷新完成", text(lsw, R.id.head_tipsTextView));
	}

	@Test
	public void unfollowConfirmedThenFollowAgain() throws Exception {
		login("13800000000", "123456");
		ProductActivity a = open("2").get();
		// the signed-in user's follows loaded (the member is one) and their relation (mutual), in either order
		Idle.until(() -> isLinked("2") && text(a, R.id.product_listen_text).matches("已关注|相互关注"));
		settle();
		// The first press opens the confirm dialog and is cancelled; the second press is confirmed
		// and unfollows.
		a.findViewById(R.id.product_listen_text_bg).performClick();
		press("取消");
		a.findViewById(R.id.product_listen_text_bg).performClick();
		press("确定");
		Idle.until(() -> "关注".equals(text(a, R.id.product_listen_text)));
		assertNull(BackendServer.find("follows", "fan", 1));
		assertFalse(isLinked("2"));
		a.findViewById(R.id.product_listen_text_bg).performClick();
		Idle.until(() -> "已关注".equals(text(a, R.id.product_listen_text)));
		// Following again recreates the backend row with star 2, and the local follow list holds
		// member 2 again.
		assertEquals(2, BackendServer.find("follows", "fan", 1).getInt("star"));
		assertTrue(isLinked("2"));
		// Exactly one cancel followed by one add was broadcast for member 2; the cancelled dialog
		// broadcast nothing.
		assertEquals(Arrays.asList("cancel_listen 2", "add_listen 2"), broadcasts);
	}

	@Test
	public void fanTipOpensFansTabThenTabsSwitch() throws Exception {
		login("13800000000", "123456");
		// The int extras newTipsType 3 and pushId 1 make the profile open on the fans tab.
		ProductActivity a = open(null, "newTipsType", 3, "pushId", 1).get();
		Idle.until(() -> adapter(a) instanceof FansAdapter && adapter(a).getCount() == 2);
		FansAdapter fans = (FansAdapter) adapter(a);
		assertEquals(View.VISIBLE, a.findViewById(R.id.product_fans_count_tab_line).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.product_float_video_count_tab_line).getVisibility());
		// Opening from the tip broadcasts the tips clear without a memberid, and the backend
		// counts a click on push 1.
		assertEquals(Arrays.asList("newtipsclear null"), broadcasts);
		Idle.until(() -> BackendServer.find("pushes", "pushId", 1).optInt("clicks") == 1);
		// newest fan first; the one the user follows is marked
		assertEquals("大熊", text(row(a, 0), R.id.fans_name));
		Idle.until(() -> row(a, 1).findViewById(R.id.fans_listened).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, row(a, 0).findViewById(R.id.fans_listened).getVisibility());

		a.findViewById(R.id.product_float_listen_count_tab).performClick();
		Idle.until(() -> adapter(a) != fans && adapter(a).getCount() == 1);
		assertEquals("阿飞解说", text(row(a, 0), R.id.fans_name));
		assertEquals(View.VISIBLE, a.findViewById(R.id.product_float_listen_count_tab_line).getVisibility());
		a.findViewById(R.id.product_video_count_tab).performClick();
		Idle.until(() -> videos(a) != null && videos(a).getCount() == 2);
		a.findViewById(R.id.product_fans_count_tab).performClick();
		// Returning to the fans tab reuses the same FansAdapter instance instead of making a new
		// one.
		assertEquals(fans, adapter(a));
	}

	@Test
	public void signedOutOwnProfileLogsInFirstAndEditsTheNickname() throws Exception {
		ActivityController<ProductActivity> c = open(null);
		ProductActivity a = c.get();
		// Signed out, the own profile first starts MemberAuthActivity for a result with request
		// code 981.
		ShadowActivity.IntentForResult login = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(MemberAuthActivity.class.getName(), login.intent.getComponent().getClassName());
		assertEquals(981, login.requestCode);
		login("13800000000", "123456");
		// The login is done directly, then result 214 is handed back as the login screen would
		// return it.
		shadowOf(a).receiveResult(login.intent, 214, null);
		Idle.until(() -> "小鱼".equals(text(a, R.id.title_text)) && videos(a) != null);

		// On the own profile this button edits the member, so it starts MemberInfoActivity.
		a.findViewById(R.id.product_listen_text_bg).performClick();
		Intent edit = shadowOf(a).getNextStartedActivity();
		MemberInfoActivity m = Robolectric.buildActivity(MemberInfoActivity.class, edit).setup().get();
		assertEquals("小鱼", text(m, R.id.member_info_nickname));
		((TextView) m.findViewById(R.id.member_info_nickname)).setText(" ");
		m.findViewById(R.id.member_info_save).performClick();
		Idle.until(() -> "昵称不能为空".equals(ShadowToast.getTextOfLatestToast()));
		((TextView) m.findViewById(R.id.member_info_nickname)).setText("小鱼儿");
		m.findViewById(R.id.member_info_save).performClick();
		Idle.until(m::isFinishing);
		assertEquals("小鱼儿", UserManager.get().getMember().getNickname());
		assertEquals("小鱼儿", BackendServer.find("members", "memberId", 1).getString("nickname"));

		// signed out again, the own profile closes when login is left
		UserManager.get().logout();
		ProductActivity b = open(null).get();
		// Cancelling the login result finishes the profile.
		shadowOf(b).receiveResult(shadowOf(b).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		assertTrue(b.isFinishing());
	}

	/**
	 * Signs in through Netroid with the MD5 of the password, sets the member on UserManager, and
	 * waits for onSuccess; the one-element array lets the listener hand the member back out.
	 */
	private static void login(String phone, String password) throws InterruptedException {
		final Member[] member = new Member[1];
		Netroid.loginByPhone(phone, StrUtil.toMD5(password), new Listener<Member>() {
			@Override
			public void onSuccess(Member m) {
				UserManager.get().setMember(m);
				member[0] = m;
			}
		});
		Idle.until(() -> member[0] != null);
	}

	/**
	 * Extras come in name and value pairs, e.g. ("newTipsType", 3, "pushId", 1) adds two int
	 * extras; a value that is not an Integer throws ClassCastException, and an odd count throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private static ActivityController<ProductActivity> open(String mid, Object... extras) {
		Intent it = new Intent(RuntimeEnvironment.getApplication(), ProductActivity.class).putExtra("objMemberId", mid);
		for (int i = 0; i < extras.length; i += 2) {
			it.putExtra((String) extras[i], (int) (Integer) extras[i + 1]);
		}
		return Robolectric.buildActivity(ProductActivity.class, it).setup();
	}

	/** The list's adapter under its header rows. */
	private static ListAdapter adapter(Activity a) {
		ListAdapter ad = ((MultiListView) a.findViewById(R.id.product_lsw)).getAdapter();
		// MultiListView wraps the tab's adapter in a HeaderViewListAdapter when it has header
		// rows, so that wrapper is unwrapped.
		return ad instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) ad).getWrappedAdapter() : ad;
	}

	private static ProductAdapter videos(Activity a) {
		ListAdapter ad = adapter(a);
		// null while another tab is shown or before the videos load, which lets waits poll with
		// videos(a) != null.
		return ad instanceof ProductAdapter ? (ProductAdapter) ad : null;
	}

	private static String text(Activity a, int id) {
		// Searches the whole decor view, so views outside the activity's content, such as the
		// title, are found too.
		return text(a.getWindow().getDecorView(), id);
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** Scrolled to the end of the list: MultiListView asks for more. */
	private static void loadMore(Activity a) {
		MultiListView lsw = (MultiListView) a.findViewById(R.id.product_lsw);
		int n = lsw.getCount();
		// Reports every item as visible, first 0 and n of n, then the idle state, which
		// MultiListView takes as reaching the end.
		lsw.onScroll(lsw, 0, n, n);
		lsw.onScrollStateChanged(lsw, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	/** A row of the shown tab, as the list's adapter makes it. */
	private static View row(Activity a, int index) {
		// Makes a new view for each call instead of returning the row on screen, so clicks on it
		// go through the adapter's own listeners.
		return adapter(a).getView(index, null, (ViewGroup) a.findViewById(R.id.product_lsw));
	}

	/** Lets an answer that changes nothing arrive. */
	private static void settle() throws InterruptedException {
		// Thirty rounds of 10 ms sleep and a looper idle give a background answer about 300 ms to
		// be posted and handled.
		for (int i = 0; i < 30; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private static boolean isLinked(String memberId) {
		// Looks through the signed-in member's follow list held by UserManager.
		for (GameFriendInfo f : UserManager.get().getLinkMemberManager().getGameFriendlistenList()) {
			if (f.getMemberId().equals(memberId)) {
				return true;
			}
		}
		return false;
	}

	/** Presses the button with this text in the open dialog. */
	private static void press(String button) {
		// Uses the most recently shown dialog, so the dialog must be opened just before.
		Dialog d = ShadowDialog.getLatestDialog();
		ViewGroup buttons = (ViewGroup) d.findViewById(R.id.dialog_buttons);
		for (int i = 0; i < buttons.getChildCount(); i++) {
			TextView b = (TextView) buttons.getChildAt(i);
			if (b.getText().toString().equals(button)) {
				b.performClick();
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		// No button with that text fails the test.
		throw new AssertionError("no button " + button);
	}
}
