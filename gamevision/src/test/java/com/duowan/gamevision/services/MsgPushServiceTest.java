/*
 * Drives MsgPushService, CommentHelp and the boot receiver against the backend, with a member
 * signed in before each test. The service fetches pushes and new tips (comments and fans). When
 * the process reports service importance it posts them as notifications with ids 1, 5 and 6;
 * without that setup the tips go out as local broadcasts instead. Other tests advance the main
 * looper's clock to check that a push shows once per day and only inside its window, that several
 * pushes leave one pending poll message that goes away on destroy, and that boot starts the
 * service five seconds later.
 */
package com.duowan.gamevision.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.support.v4.content.LocalBroadcastManager;

import com.duowan.gamevision.Idle;
import com.duowan.gamevision.manager.UserManager;
import com.duowan.gamevision.net.Netroid;
import com.duowan.gamevision.pojo.Member;
import com.duowan.gamevision.utils.StrUtil;
import com.duowan.mobile.netroid.Listener;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class MsgPushServiceTest {
	private Application app;
	private NotificationManager nm;

	/**
	 * The backend is reset and a member is signed in through the phone login, with the password
	 * passed through StrUtil.toMD5 first; waiting for isLogin ensures the listener has run before
	 * any service starts.
	 */
	@Before
	public void signIn() throws Exception {
		BackendServer.start();
		BackendServer.reset();
		app = RuntimeEnvironment.getApplication();
		nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Netroid.loginByPhone("13800000000", StrUtil.toMD5("123456"), new Listener<Member>() {
			@Override
			public void onSuccess(Member m) {
				UserManager.getInstance(app).setMember(m);
			}
		});
		Idle.until(() -> UserManager.getInstance(app).isLogin());
	}

	/** Lets every request answer and every message due run. */
	private static void settle() throws Exception {
		// Fifty rounds of idling then sleeping 10 ms, about half a second, give network threads
		// time to post replies for the next idle to run; idle runs only messages already due, not
		// delayed ones.
		for (int i = 0; i < 50; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	/**
	 * Reports a single process for this package with service importance, which makes the service
	 * post notifications instead of broadcasting.
	 */
	private void inBackground() {
		RunningAppProcessInfo p = new RunningAppProcessInfo(app.getPackageName(), 1, null);
		p.importance = RunningAppProcessInfo.IMPORTANCE_SERVICE;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(p));
	}

	private Notification notification(int id) {
		return shadowOf(nm).getNotification(id);
	}

	/**
	 * The saved intent of the notification's PendingIntent shows which screen a tap would open and
	 * with which extras.
	 */
	private static Intent opens(Notification n) {
		return shadowOf(n.contentIntent).getSavedIntent();
	}

	@Test
	public void startShowsPushAndTipsAsNotificationsInBackground() throws Exception {
		inBackground();
		PackageInfo game = new PackageInfo();
		game.packageName = "com.example.starsea";
		shadowOf(app.getPackageManager()).installPackage(game);

		// startCommand runs onStartCommand with flags 0 and start id 1; fetching is asynchronous,
		// so the test waits for all three notifications.
		Robolectric.buildService(MsgPushService.class).create().startCommand(0, 1);
		Idle.until(() -> notification(1) != null && notification(5) != null && notification(6) != null);

		Notification push = notification(1);
		assertEquals("本周精选", push.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("你的星海战记游戏圈更新了 「竞技场翻盘」 快来看看吧", push.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals("com.duowan.gamevision.activitys.PlayMainActivity", opens(push).getComponent().getClassName());
		// The push record's videoRecId is passed to the player screen.
		assertEquals(4, opens(push).getIntExtra("videoRecId", 0));

		Notification comment = notification(5);
		assertEquals("阿飞解说 评论了你的视频「我的第一局」：加油", comment.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals("com.duowan.gamevision.activitys.NoticeActivity", opens(comment).getComponent().getClassName());
		// The comments notification (id 5) carries newTipsType 0 and the fans notification (id 6)
		// carries 1, the same type codes CommentHelp reports.
		assertEquals(0, opens(comment).getIntExtra("newTipsType", -1));
		Notification fans = notification(6);
		// Fans are summed up as the first nickname plus a count.
		assertEquals("大熊 等2人关注了你", fans.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals("com.duowan.gamevision.activitys.ProductActivity", opens(fans).getComponent().getClassName());
		assertEquals(1, opens(fans).getIntExtra("newTipsType", -1));
	}

	@Test
	public void pushIsShownAtMostOncePerDayInsideItsWindow() throws Exception {
		inBackground();
		long now = System.currentTimeMillis();
		SharedPreferences last = app.getSharedPreferences("last_get_push_time", Context.MODE_PRIVATE);
		// Putting the last shown time exactly one day back makes today's push count as not yet
		// shown.
		last.edit().putLong("last_push_time", now - 24 * 3600 * 1000L).commit();
		Robolectric.buildService(MsgPushService.class).create().startCommand(0, 1);
		Idle.until(() -> notification(1) != null);
		assertEquals(4, opens(notification(1)).getIntExtra("videoRecId", 0));
		// Cancelling here means a later null from notification(1) shows that nothing new was
		// posted, not that the old one was missed.
		nm.cancelAll();

		// an hour later the same push comes again: today's is shown already
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(1));
		// One hour on, the poll fires again and settle lets its request return; the push comes
		// back, but since it was already shown today nothing is posted.
		settle();
		assertNull(notification(1));

		// the next day another push, shown at a moment inside its window
		last.edit().putLong("last_push_time", now - 24 * 3600 * 1000L).commit();
		// last_push_time is pushed back a day again and the push now names video 5, with a window
		// that opens one hour and closes two hours after the start, given as millisecond strings.
		BackendServer.table("pushes").getJSONObject(0).put("videoRecId", 5)
				.put("tipsBeginTime", String.valueOf(now + 3600 * 1000L)).put("tipsEndTime", String.valueOf(now + 2 * 3600 * 1000L));
		// The push is not posted as soon as it is fetched: after this hour there is still none,
		// and it appears only after the looper clock moves two hours more.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(1));
		settle();
		assertNull(notification(1));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(2));
		assertEquals(5, opens(notification(1)).getIntExtra("videoRecId", 0));
		// Showing the push records its time, moving last_push_time from a day back to at least the
		// test's start.
		assertTrue(last.getLong("last_push_time", 0) >= now);
	}

	/** Messages of that kind waiting on the main looper. */
	private static int queued(int what) throws Exception {
		// MessageQueue keeps pending messages as a private linked list headed by mMessages and
		// chained through Message.next; walking it by reflection counts delayed messages too,
		// which idle has not yet run.
		Field first = MessageQueue.class.getDeclaredField("mMessages");
		Field next = Message.class.getDeclaredField("next");
		first.setAccessible(true);
		next.setAccessible(true);
		int n = 0;
		for (Message m = (Message) first.get(Looper.getMainLooper().getQueue()); m != null; m = (Message) next.get(m)) {
			n += m.what == what ? 1 : 0;
		}
		return n;
	}

	@Test
	public void severalPushesLeaveOnePollThatGoesWithTheService() throws Exception {
		// Copies the first push twice under pushIds 2 and 3, so one reply holds three pushes.
		JSONObject push = BackendServer.table("pushes").getJSONObject(0);
		BackendServer.insert("pushes", new JSONObject(push.toString()).put("pushId", 2));
		BackendServer.insert("pushes", new JSONObject(push.toString()).put("pushId", 3));
		ServiceController<MsgPushService> service = Robolectric.buildService(MsgPushService.class).create().startCommand(0, 1);
		Idle.until(() -> notification(1) != null);
		settle();
		// Even with three pushes, exactly one message with what 10001 is pending, so handling a
		// push does not add another poll.
		assertEquals(1, queued(10001));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(1));
		settle();
		// After the poll fires an hour later, still exactly one is queued, so it reschedules
		// itself only once.
		assertEquals(1, queued(10001));
		service.destroy();
		// Destroying the service removes every pending 10001 and 10010 message from the main
		// looper's queue, so nothing of it runs after it stops.
		assertEquals(0, queued(10001) + queued(10010));
	}

	@Test
	public void tipsBecomeTheLocalBroadcastWhenTheAppIsInFront() throws Exception {
		final List<Intent> received = new ArrayList<Intent>();
		// inBackground is not called here; the receiver collects the tips broadcasts sent on the
		// local manager.
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, new IntentFilter("game.intent.action.newtipstransfer"));
		Robolectric.buildService(MsgPushService.class).create().startCommand(0, 1);
		// Two broadcasts arrive, one per tips kind, and neither tips notification is posted.
		Idle.until(() -> received.size() == 2);
		assertNull(notification(5));
		assertNull(notification(6));
	}

	/**
	 * A context that is also CommentHelp's listener; each callback is recorded as
	 * type|time|content, or as failed, so both order and text can be compared.
	 */
	private class Tips extends ContextWrapper implements OnCommentDateListener {
		final List<String> got = new ArrayList<String>();

		Tips() {
			super(app);
		}

		@Override
		public void onSuccess(String content, String time, int type) {
			got.add(type + "|" + time + "|" + content);
		}

		@Override
		public void onFaild() {
			got.add("failed");
		}
	}

	@Test
	public void tipsAreParsedOnlyForASignedInMemberWithNoticesOn() throws Exception {
		// A fixed timestamp lets the expected time string be built with the same format the code
		// uses.
		long t = 1750000000000L;
		BackendServer.insert("comments", new JSONObject().put("commentId", 9).put("videoRecId", 13).put("memberId", 3)
				.put("content", "好,再来一局").put("relatedId", 0).put("time", t));
		Tips tips = new Tips();
		CommentHelp help = new CommentHelp(tips);
		// getCommentDate returns true when it starts a fetch; the results come back asynchronously
		// through the Tips callbacks.
		assertTrue(help.getCommentDate());
		Idle.until(() -> tips.got.size() == 2);
		// The time is formatted as MM/dd HH:mm in the default time zone; the text counts two new
		// comments and names the video.
		assertEquals("0|" + new SimpleDateFormat("MM/dd HH:mm").format(new Date(t)) + "|大熊 评论了你的视频「一夜建成城堡」：好,再来一局（共2条新评论）",
				tips.got.get(0));
		assertTrue(tips.got.get(1), tips.got.get(1).startsWith("1|") && tips.got.get(1).endsWith("|大熊 等2人关注了你"));

		tips.got.clear();
		assertTrue(help.getCommentDate());
		Idle.until(() -> tips.got.size() == 1);
		// A second fetch finds nothing new and reports a single type-0 callback with empty time
		// and content, and no fans callback.
		assertEquals("0||", tips.got.get(0));

		// With notices turned off the fetch is refused, and after logout it is refused as well,
		// even with notices back on.
		app.getSharedPreferences("notice", Context.MODE_PRIVATE).edit().putBoolean("notice_open", false).commit();
		assertFalse(help.getCommentDate());
		app.getSharedPreferences("notice", Context.MODE_PRIVATE).edit().putBoolean("notice_open", true).commit();
		UserManager.getInstance(app).logout();
		assertFalse(help.getCommentDate());
	}

	@Test
	public void bootCompletedStartsTheServiceFiveSecondsLater() throws Exception {
		Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
		// The manifest must declare exactly one boot receiver; it is instantiated by name and
		// called directly.
		List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(boot, 0);
		assertEquals(1, receivers.size());
		((BroadcastReceiver) Class.forName(receivers.get(0).activityInfo.name).newInstance()).onReceive(app, boot);
		// At 4999 ms no service has started; one more millisecond reaches 5000 and the start is
		// recorded.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4999));
		assertNull(shadowOf(app).getNextStartedService());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
		assertEquals(MsgPushService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}
}
