/*
 * Tests PlayMainActivity against BackendServer, whose data is reset before each test and whose
 * every media stream lasts 60 s. open starts the page for a video id and waits until ten comments
 * are listed and the player is playing; the helpers read headline texts, the player and the
 * comment adapter's items. The tests cover the headline and two comment pages, a failed first page
 * retried from its failure view, paging past an empty page and a refresh, commenting and replying
 * after a login, full screen handing its position back, and a missing or a negative video id.
 */
package com.duowan.gamevision.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.duowan.gamevision.Idle;
import com.duowan.gamevision.R;
import com.duowan.gamevision.View.MultiListView;
import com.duowan.gamevision.bean.Comment;
import com.duowan.gamevision.manager.UserManager;
import com.duowan.gamevision.media.DFileVideoView;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.List;

import backend.BackendServer;

/** The video page, opened as PlayMainActivity, against the backend stand-in (video 14 has 11 comments). */
@RunWith(RobolectricTestRunner.class)
public class FilePlayMainActivityTest {
	/**
	 * The play URL the player and the full-screen intent are expected to carry for video 14.
	 */
	private static final String URL = "http://video.example/video/14.mp4";

	@Before
	public void setUp() throws Exception {
		BackendServer.start();
		// Resetting restores the tables that tests remove, put back or add rows to, so each test
		// starts from the same data.
		BackendServer.reset();
		// every stream plays for a minute
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
	}

	/** Runs the main looper until done, then a little more (a cached first page is followed by a reload). */
	private static void waitFor(BooleanSupplier done) throws Exception {
		Idle.until(done);
		// 40 rounds of 10 ms add about 400 ms of idling after the condition first holds.
		for (int i = 0; i < 40; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private static Intent video(int id) {
		return new Intent(RuntimeEnvironment.getApplication(), PlayMainActivity.class).putExtra("videoRecId", id);
	}

	private static ActivityController<PlayMainActivity> open(Intent intent) throws Exception {
		ActivityController<PlayMainActivity> c = Robolectric.buildActivity(PlayMainActivity.class, intent).setup();
		waitFor(() -> comments(c.get()).size() == 10 && player(c.get()).isPlaying());
		return c;
	}

	private static DFileVideoView player(android.app.Activity a) {
		return (DFileVideoView) a.findViewById(R.id.media_player);
	}

	private static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static MultiListView list(PlayMainActivity a) {
		return (MultiListView) a.findViewById(R.id.comment_lsw);
	}

	private static List<Comment.Item> comments(PlayMainActivity a) {
		HeaderViewListAdapter adapter = (HeaderViewListAdapter) list(a).getAdapter();
		// Before the list gets its adapter this returns an empty list, so a wait can poll it
		// without a NullPointerException.
		return adapter == null ? java.util.Collections.<Comment.Item>emptyList() : ((CommentAdapter) adapter.getWrappedAdapter()).getDatas();
	}

	/** The list comes to rest with its last row shown. */
	private static void scrollToEnd(PlayMainActivity a) {
		MultiListView list = list(a);
		// Reports rows 0 to count-1 as visible out of count, i.e. the last row is on screen; the
		// idle scroll state that follows is what asks for the next page.
		list.onScroll(list, 0, list.getCount(), list.getCount());
		list.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	private static void assertNear(int expected, int actual) {
		// Allows under 100 ms either way: expecting 5000 accepts 4901 to 5099.
		assertTrue(expected + " ~ " + actual, Math.abs(expected - actual) < 100);
	}

	@Test
	public void opensPlaysAndListsTwoPagesOfComments() throws Exception {
		PlayMainActivity a = open(video(14)).get();
		assertEquals("大熊", text(a, R.id.headline_nickname_text));
		assertEquals("方块冒险", text(a, R.id.headline_gamename_text));
		assertEquals("困难模式生存", text(a, R.id.headline_details_text));
		// Formatted through Tools.parse so the expectation follows the test locale's date format.
		assertEquals(Tools.parse(1701300000000L, a), text(a, R.id.headline_pubdate_text));
		assertEquals("11", text(a, R.id.comment_interacton_count_text));
		assertEquals(URL, player(a).getCurrPlayUrl());
		assertEquals(151, BackendServer.find("videos", "videoRecId", 14).getInt("playCount"));
		assertEquals("沙发没了", comments(a).get(0).content);

		scrollToEnd(a);
		// Page 2 holds only the 11th and last comment.
		waitFor(() -> comments(a).size() == 11);
		assertEquals("这关我卡了好久", comments(a).get(10).content);

		a.findViewById(R.id.comment_interaction_share_btn).performClick();
		// The share menu is a PopupWindow, found through the application's shadow.
		PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		menu.getContentView().findViewById(R.id.share_weibo_btn).performClick();
		waitFor(() -> "分享成功".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void aFailedFirstPageOfCommentsIsAskedAgainFromItsFailureView() throws Exception {
		// Without the comments table every comment request fails; the table is kept to be put
		// back.
		Object comments = BackendServer.db.remove("comments");
		PlayMainActivity a = Robolectric.buildActivity(PlayMainActivity.class, video(14)).setup().get();
		View failure = a.findViewById(R.id.loadFailure);
		waitFor(() -> failure.getVisibility() == View.VISIBLE);
		BackendServer.db.put("comments", comments);
		failure.performClick();
		waitFor(() -> comments(a).size() == 10);
		assertEquals("沙发没了", comments(a).get(0).content);
	}

	@Test
	public void laterPagesAppendAnEmptyPageStepsBackAndRefreshReplaces() throws Exception {
		PlayMainActivity a = open(video(14)).get();
		scrollToEnd(a);
		waitFor(() -> comments(a).size() == 11);
		scrollToEnd(a); // page 3 is empty
		// The sleep gives an unwanted append time to arrive, so the following wait proves the
		// count stays 11.
		Thread.sleep(500);
		waitFor(() -> comments(a).size() == 11);
		// ten newer comments push the oldest onto page 3, which the next load asks for again
		for (int i = 0; i < 10; i++) {
			// Ids 200 to 209 with times later than the others: 21 comments now, page 1 holds these
			// 10, page 2 the next 10, and page 3 the single oldest, which becomes item 12.
			BackendServer.insert("comments", new JSONObject().put("commentId", 200 + i).put("videoRecId", 14)
					.put("memberId", 2).put("content", "新" + i).put("relatedId", 0).put("time", 1800000000000L + i));
		}
		scrollToEnd(a);
		waitFor(() -> comments(a).size() == 12);
		assertEquals("这关我卡了好久", comments(a).get(11).content);

		// A refresh replaces the list with page 1, so the newest comment, the one inserted last,
		// comes first and the count reads 11 + 10 = 21.
		list(a).startRefresh();
		waitFor(() -> comments(a).size() == 10 && comments(a).get(0).content.equals("新9"));
		assertEquals("21", text(a, R.id.comment_interacton_count_text));
	}

	@Test
	public void aCommentAndAReplyAreStoredAndShownFromTheBackend() throws Exception {
		PlayMainActivity a = open(video(14)).get();
		a.findViewById(R.id.comment_interaction_comment_btn).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.comment_edit)).setText("看完了，厉害");
		// Signed out, sending opens MemberAuthActivity instead of posting the comment.
		d.findViewById(R.id.comment_send_btn).performClick();
		// signed out: the login opens instead
		assertEquals("com.duowan.gamevision.activitys.MemberAuthActivity",
				shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		// Logs in through the client with the MD5 of the password and stores the member, as a
		// finished login would.
		Netroid.loginByPhone("13800000000", StrUtil.toMD5("123456"), new Listener<Member>() {
			@Override
			public void onSuccess(Member member) {
				UserManager.get().setMember(member);
			}
		});
		waitFor(() -> UserManager.get().isLogin());

		// The same open dialog sends again, now with a member set.
		d.findViewById(R.id.comment_send_btn).performClick();
		// the page reloads its first page when told the comment went in
		waitFor(() -> comments(a).size() == 10 && comments(a).get(0).content.equals("看完了，厉害"));
		assertFalse(d.isShowing());
		// 11 comments plus the new one.
		assertEquals("12", text(a, R.id.comment_interacton_count_text));
		// The stored comment carries member 1, the account from the phone login.
		assertEquals(1, BackendServer.find("comments", "content", "看完了，厉害").getInt("memberId"));

		// a reply, opened from a comment tip
		PlayMainActivity r = open(video(14).putExtra("relatedId", "101").putExtra("objMemberId", "1")
				.putExtra("content", "这关我卡了好久")).get();
		Dialog rd = ShadowDialog.getLatestDialog();
		assertTrue(rd.isShowing());
		EditText edit = (EditText) rd.findViewById(R.id.comment_edit);
		assertEquals("回复：这关我卡了好久", edit.getHint().toString());
		edit.setText("试试先造墙");
		rd.findViewById(R.id.comment_send_btn).performClick();
		waitFor(() -> comments(r).get(0).content.equals("试试先造墙"));
		assertEquals("小鱼", comments(r).get(0).relatedNickname);
		// The reply is stored with the relatedId given in the extras, 101, parsed from its string
		// form.
		assertEquals(101, BackendServer.find("comments", "content", "试试先造墙").getInt("relatedId"));
	}

	@Test
	public void fullScreenPlaysOnAndComesBackAtItsPosition() throws Exception {
		ActivityController<PlayMainActivity> page = open(video(14));
		DFileVideoView p = player(page.get());
		// Advancing the looper clock by 5 s plays the stream about 5000 ms in.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		int at = p.getPlayProgress();
		assertNear(5000, at);

		page.get().findViewById(R.id.media_fullscreen_btn).performClick();
		// The full-screen button pauses this player and starts FileFullActivity with the URL and
		// the current position.
		Intent full = shadowOf(page.get()).getNextStartedActivity();
		assertEquals(FileFullActivity.class.getName(), full.getComponent().getClassName());
		assertEquals(URL, full.getStringExtra("playUrl"));
		assertEquals(at, full.getIntExtra("playProgress", 0));
		assertFalse(p.isPlaying());
		// The page is paused and stopped as it would be under the full-screen activity.
		page.pause().stop();

		ActivityController<FileFullActivity> fc = Robolectric.buildActivity(FileFullActivity.class, full).setup();
		DFileVideoView fp = player(fc.get());
		waitFor(fp::isPlaying);
		// Full screen resumes near the position it was handed.
		assertNear(at, fp.getPlayProgress());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		fc.get().findViewById(R.id.media_fullscreen_btn).performClick();
		assertTrue(fc.get().isFinishing());
		// Lifecycle steps follow Android's order for going back: the top activity pauses, the page
		// below restarts and resumes, then the top one stops and is destroyed.
		fc.pause();
		page.restart().start().resume();
		fc.stop().destroy();

		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		// The last broadcast carries the final position, about 3000 ms past the handed one after 3
		// s more of play.
		int end = sent.get(sent.size() - 1).getIntExtra("playProgress", 0);
		assertEquals("game.intent.action.full", sent.get(sent.size() - 1).getAction());
		assertNear(at + 3000, end);
		waitFor(p::isPlaying);
		assertNear(end, p.getPlayProgress());
	}

	@Test
	public void aMissingVideoEndsInTheConfirmDialogAndANegativeIdCloses() throws Exception {
		// A negative id makes the page finish already during setup.
		assertTrue(Robolectric.buildActivity(PlayMainActivity.class, video(-1)).setup().get().isFinishing());

		PlayMainActivity a = Robolectric.buildActivity(PlayMainActivity.class, video(99)).setup().get();
		// Video 99 does not exist; the page answers with an AlertDialog whose positive button
		// finishes it.
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("视频不存在或已删除", shadowOf(d).getMessage().toString());
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(a.isFinishing());
	}
}
