/*
 * Background service that polls for promoted video pushes and for new comment or follower tips,
 * and turns them into system notifications. All scheduling goes through one handler keyed by
 * message codes. REQUEST polls the push list, and each item's image is fetched before a NOTIFY is
 * queued at a random moment inside that item's time window. NOTIFY shows a notification unless one
 * was already shown that calendar day, then queues the next poll. COMMENT_REQUEST asks CommentHelp
 * for tips, and NOTIFY_NEW_TIPS shows them; the service is its own OnCommentDateListener, so
 * CommentHelp's callbacks decide when the next tips check runs.
 */
package com.duowan.gamevision.services;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.WindowManager;
import android.widget.RemoteViews;

import com.duowan.gamevision.R;
import com.duowan.gamevision.activitys.NoticeActivity;
import com.duowan.gamevision.activitys.PlayMainActivity;
import com.duowan.gamevision.activitys.ProductActivity;
import com.duowan.gamevision.bean.NewTipsMessage;
import com.duowan.gamevision.net.Netroid;
import com.duowan.gamevision.net.request.PushItem;
import com.duowan.gamevision.net.request.PushList;
import com.duowan.gamevision.net.request.PushRequest;
import com.duowan.gamevision.utils.BackgroundUtil;
import com.duowan.gamevision.utils.SystemHelper;
import com.duowan.mobile.netroid.Listener;
import com.duowan.mobile.netroid.NetroidError;
import com.duowan.mobile.netroid.request.ImageRequest;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MsgPushService extends Service implements OnCommentDateListener {
	private static final String TAG = " RecordMaster_MsgPushService ";
	/**
	 * Message codes for the shared handler; NOTIFY carries a PushEntry and NOTIFY_NEW_TIPS a
	 * TipsMessageContent in msg.obj.
	 */
	private static final int REQUEST = 10001;
	private static final int COMMENT_REQUEST = 10010;
	private static final int NOTIFY = 10002;
	private static final int NOTIFY_NEW_TIPS = 10011;
	/**
	 * Key in the "last_get_push_time" preferences holding the wall-clock time of the last shown
	 * push notification; 0 means none has been shown yet.
	 */
	private static final String LAST_PUSH_TIME = "last_push_time";
	/**
	 * Push poll delays in milliseconds: one hour normally, five minutes after a network error.
	 */
	private static final long PUSHH_INTERVAL = 60 * 60 * 1000;
	private static final int PUSHH_ERROR_INTERVAL = 5 * 60 * 1000;
	private Handler mHandler;
	private MyBinder myBinder = new MyBinder();
	public static final String PUSH_URL = "http://api.example/tips/pull.do";
	/**
	 * Created on the first tips check and reused after that.
	 */
	private CommentHelp mCommentHelp;

	@Override
	public IBinder onBind(Intent intent) {
		return myBinder;
	}

	@Override
	public int onStartCommand(Intent intent, int flag, int startId) {
		initHandler();
		getPushMessage();
		getCommentDate();
		Message msg = new Message();
		msg.what = COMMENT_REQUEST;
		mHandler.sendMessageDelayed(msg, CommentHelp.COMMENT_DELAY_INTERVAL);
		return super.onStartCommand(intent, Service.START_STICKY, startId);
	}

	@SuppressLint("HandlerLeak")
	private void initHandler() {
		// Created once per instance, so repeated start commands share one queue and keep its
		// pending messages.
		if (mHandler == null) {
			mHandler = new Handler() {

				@Override
				public void dispatchMessage(Message msg) {
					switch (msg.what) {
					case REQUEST:
						getPushMessage();
						break;
					case NOTIFY:
						SharedPreferences settings = getSharedPreferences(
								"last_get_push_time", Context.MODE_PRIVATE);
						// A notification was already shown today if that day's 23:59:59 is still
						// ahead. For example, a last push at 09:00 today gives a day end later
						// than now, so this item is dropped and only the next poll is queued.
						if (settings != null
								&& settings.getLong(LAST_PUSH_TIME, 0) != 0) {
							long ctime = System.currentTimeMillis();
							if (getDayEndTime(settings.getLong(LAST_PUSH_TIME,
									0)) > ctime) {
								sendRequestMsg();
								break;
							}
						}
						PushEntry push = (PushEntry) msg.obj;
						// For a game already installed, the subtitle is rewritten into a sentence
						// that names the game and quotes the original subtitle.
						if (SystemHelper.isPackageInstalled(
								MsgPushService.this, push.getPackagename())) {
							push.setSubTitle("你的" + push.getGamename()
									+ "游戏圈更新了 「" + push.getSubTitle()
									+ "」 快来看看吧");
						}
						// The expanded image layout is used only above API 15 and only when the
						// image download succeeded; otherwise a plain notification is shown.
						if (Integer.valueOf(android.os.Build.VERSION.SDK) > android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1
								&& push.getBitmap() != null) {
							bigNoti(push.getBitmap(), push.getVid(),
									push.getTitleString(), push.getSubTitle());
						} else {
							sendNotify(push.getVid(), push.getTitleString(),
									push.getSubTitle());

						}
						// Recording the time here is what makes the same-day check above drop
						// later items until the next calendar day.
						SharedPreferences.Editor editor = settings.edit();
						editor.putLong(LAST_PUSH_TIME,
								System.currentTimeMillis()).commit();

						// Every NOTIFY queues the next poll an hour later, in place of one queued
						// before, so a list of several items still leaves one poll.
						sendRequestMsg();
						break;
					case COMMENT_REQUEST:
						getCommentDate();
						break;
					case NOTIFY_NEW_TIPS:
						NewTipsMessage.TipsMessageContent tipsContent = (NewTipsMessage.TipsMessageContent) msg.obj;
						if (tipsContent != null) {
							sendNewTipsNotify(tipsContent.content,
									tipsContent.time, tipsContent.type);
						}
						break;
					}
				}
			};
		}
	}

	@Override
	public void onDestroy() {
		// Restarting from onDestroy keeps the service running after it is stopped; the new
		// instance polls on its own handler, so this one's queued polls go.
		if (mHandler != null) {
			mHandler.removeCallbacksAndMessages(null);
		}
		Intent intent = new Intent(this, MsgPushService.class);
		startService(intent);
		super.onDestroy();
	}

	/**
	 * Returned from onBind so code in this package can reach the running service instance.
	 */
	public class MyBinder extends Binder {
		MsgPushService getService() {
			return MsgPushService.this;
		}
	}

	/**
	 * Polls the push list and hands each item to getVideoImage, which queues that item's own
	 * NOTIFY. An empty or missing list retries in an hour and a network error retries in five
	 * minutes.
	 */
	public void getPushMessage() {
		Netroid.init(this);
		PushRequest request = new PushRequest(PUSH_URL,
				new Listener<PushList>() {

					@Override
					public void onSuccess(PushList response) {
						PushItem[] list = response.getMessages();
						// A non-empty list queues no poll here; the next poll is queued when the
						// items' NOTIFY messages run.
						if (list != null && list.length != 0) {
							for (int i = 0; i < list.length; i++) {
								getVideoImage(list[i].getTipsBeginTime(),
										list[i].getTipsEndTime(), list[i]
												.getVideoRecId(), list[i]
												.getTitle(), list[i]
												.getSubTitle(),
										list[i].getLinkUrl(),
										list[i].getPackageName(),
										list[i].getGameName());
							}
						} else {
							Message message = new Message();
							message.what = REQUEST;
							mHandler.sendMessageDelayed(message,
									PUSHH_INTERVAL);
						}
					}

					@Override
					public void onError(NetroidError error) {
						Message msg = new Message();
						msg.what = REQUEST;
						mHandler.sendMessageDelayed(msg, PUSHH_ERROR_INTERVAL);
					}
				});
		request.execute();
	}

	/**
	 * Plain notification under id 1 that opens PlayMainActivity with the video id as an int extra;
	 * vid must parse as a decimal int.
	 */
	private void sendNotify(String vid, String title, String subTitle) {
		final NotificationManager nm = (NotificationManager) this
				.getSystemService(NOTIFICATION_SERVICE);
		final Notification n = new Notification(R.drawable.ic_launcher, title,
				System.currentTimeMillis());
		n.flags = Notification.FLAG_AUTO_CANCEL;
		Intent intent = new Intent(this, PlayMainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		intent.putExtra("videoRecId", Integer.parseInt(vid));
		PendingIntent pi = PendingIntent
				.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		n.setLatestEventInfo(this, title, subTitle, pi);
		nm.notify(1, n);

	}
	
	private void sendNewTipsNotify(String title, String time, int type) {
		// A notification is shown only when BackgroundUtil reports the app as in the background;
		// otherwise only a local broadcast with no extras is sent.
		if(BackgroundUtil.isBackgroundRunning(this)){
			NotificationManager nm = (NotificationManager) this
					.getSystemService(NOTIFICATION_SERVICE);
			Notification n = new Notification(R.drawable.ic_launcher, title,
					System.currentTimeMillis());
			n.flags = Notification.FLAG_AUTO_CANCEL;
			Intent intent = null;
			// Type 0, the comment type used by CommentHelp, opens NoticeActivity; any other type
			// opens ProductActivity.
			if(type == 0){
				intent = new Intent(this, NoticeActivity.class);
			}else{
				intent = new Intent(this, ProductActivity.class);
			}
			intent.putExtra("newTipsType", type);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			PendingIntent pi = PendingIntent.getActivity(this, 0, intent, 0);
			n.setLatestEventInfo(this, "YY多拍", title, pi);

			// Ids 5 and 6 keep comment and follower notifications apart from each other and from
			// push notifications, which use ids 0 and 1.
			nm.notify(type + 5, n);
		}else{
			Intent it = new Intent("game.intent.action.newtipstransfer");  
			LocalBroadcastManager.getInstance(this).sendBroadcast(it);
		}
		
	}

	/**
	 * Returns the wait before showing an item: a random moment between begin and end (millisecond
	 * timestamps as strings) minus now, floored at 0. With begin = now+1000, end = now+3000 and a
	 * random factor of 0.5, the result is 2000 ms; a window fully in the past gives 0, so the item
	 * is shown at once.
	 */
	private long calTime(String begin, String end) {
		long beginTime;
		long endTime;
		beginTime = Long.parseLong(begin);
		endTime = Long.parseLong(end);
		long random = (long) (Math.random() * (endTime - beginTime));
		long pushTime = beginTime + random;
		return pushTime > System.currentTimeMillis() ? pushTime - System.currentTimeMillis()
				: 0;
	}

	/**
	 * Holds one push item between its image download and the NOTIFY handling; bitmap is null when
	 * the download failed.
	 */
	class PushEntry {
		private Bitmap bitmap;
		private String subTitle;
		private String titleString;
		private String vid;
		private String packagename;
		private String gamename;

		public PushEntry(String vid, String title, String subTitle,
				Bitmap bitmap, String packagename, String gamename) {
			this.setTitleString(title);
			this.setSubTitle(subTitle);
			this.setBitmap(bitmap);
			this.setVid(vid);
			this.setPackagename(packagename);
			this.setGamename(gamename);
		}

		public Bitmap getBitmap() {
			return bitmap;
		}

		public void setBitmap(Bitmap bitmap) {
			this.bitmap = bitmap;
		}

		public String getSubTitle() {
			return subTitle;
		}

		public void setSubTitle(String subTitle) {
			this.subTitle = subTitle;
		}

		public String getTitleString() {
			return titleString;
		}

		public void setTitleString(String titleString) {
			this.titleString = titleString;
		}

		public String getVid() {
			return vid;
		}

		public void setVid(String vid) {
			this.vid = vid;
		}

		public String getPackagename() {
			return packagename;
		}

		public void setPackagename(String packagename) {
			this.packagename = packagename;
		}

		public String getGamename() {
			return gamename;
		}

		public void setGamename(String gamename) {
			this.gamename = gamename;
		}

	}

	/**
	 * Requests the item's image at the screen width, a height of 300 and RGB_565, then queues a
	 * NOTIFY after calTime's delay. A failed download still queues the NOTIFY without a bitmap, so
	 * the item stays scheduled.
	 */
	private void getVideoImage(final String beginTime, final String endTime,
			final String vid, final String title, final String subTitle,
			String url, final String Packagename, final String gamename) {

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

		int width = wm.getDefaultDisplay().getWidth();

		ImageRequest request = new ImageRequest(url,
				new Listener<Bitmap>() {

					@Override
					public void onSuccess(Bitmap response) {
						Message message = new Message();
						message.what = NOTIFY;
						message.obj = new PushEntry(vid, title, subTitle,
								response, Packagename, gamename);
						mHandler.sendMessageDelayed(message,
								calTime(beginTime, endTime));
					}

					@Override
					public void onError(NetroidError error) {
						Message message = new Message();
						message.what = NOTIFY;
						message.obj = new PushEntry(vid, title, subTitle, null,
								Packagename, gamename);
						mHandler.sendMessageDelayed(message,
								calTime(beginTime, endTime));
					}
				}, width, 300, Config.RGB_565);
		Netroid.get().add(request);
	}

	/**
	 * Builds a notification whose expanded layout shows the subtitle and the image, under id 0 so
	 * it stays separate from sendNotify's id 1. Tapping it opens the video the same way sendNotify
	 * does.
	 */
	@SuppressLint("NewApi")
	private void bigNoti(Bitmap bitmap, String vid, String title,
			String subTitle) {
		RemoteViews contentView = new RemoteViews(getPackageName(),
				R.layout.msg_push_layout);
		contentView.setTextViewText(R.id.video_txt, subTitle);
		contentView.setBitmap(R.id.video_img, "setImageBitmap", bitmap);

		Intent intent = new Intent(this, PlayMainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("videoRecId", Integer.parseInt(vid));
		PendingIntent pi = PendingIntent
				.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		Notification notification = new Notification.Builder(this)
				.setContentTitle(title).setContentText(subTitle)
				.setSmallIcon(R.drawable.ic_launcher).build();
		notification.setLatestEventInfo(this, title, subTitle, pi);
		notification.bigContentView = contentView;
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		notificationManager.notify(0, notification);
	}

	/**
	 * Replaces any pending poll with a single poll one hour from now.
	 */
	private void sendRequestMsg() {
		delDuplicatedMsg(REQUEST);
		Message msg = new Message();
		msg.what = REQUEST;
		mHandler.sendMessageDelayed(msg, PUSHH_INTERVAL);
	}

	/**
	 * Returns 23:59:59 of the same local day as time, by formatting the date and reparsing only
	 * its date part with a fixed clock time. For example, a time of 09:30 gives 23:59:59 of that
	 * same day.
	 */
	private long getDayEndTime(long time) {
		SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
		Date dt = new Date(time);
		String sDateTime = sdf.format(dt);
		return string2long(sDateTime.split(" ")[0] + " 23:59:59",
				"MM/dd/yyyy HH:mm:ss");
	}

	/**
	 * sourceTime must match dateFormat.
	 */
	private static long string2long(String sourceTime, String dateFormat) {
		// Uses the default locale and time zone, the same ones getDayEndTime formatted with, so
		// the day is not shifted.
		DateFormat f = new SimpleDateFormat(dateFormat);
		Date d = null;
		try {
			d = f.parse(sourceTime);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return d.getTime();
	}

	/**
	 * CommentHelp calls this once for each non-empty tip, or once with empty content when there
	 * are none. Non-empty content goes to the handler as NOTIFY_NEW_TIPS. Each call, empty or not,
	 * replaces the pending tips check with one 30 minutes away, so two tips in one response leave
	 * a single check.
	 */
	@Override
	public void onSuccess(String content, String time, int type) {
		if (!TextUtils.isEmpty(content)) {
			final Message tipsMsg = new Message();
			tipsMsg.what = NOTIFY_NEW_TIPS;
			NewTipsMessage.TipsMessageContent tipsMsgContent = new NewTipsMessage.TipsMessageContent(
					content, time, type);
			tipsMsg.obj = tipsMsgContent;
			mHandler.sendMessage(tipsMsg);
		}
		delDuplicatedMsg(COMMENT_REQUEST);
		final Message msg = Message.obtain();
		msg.what = COMMENT_REQUEST;
		mHandler.sendMessageDelayed(msg, CommentHelp.COMMENT_INTERVAL);
	}

	/**
	 * A failed tips request retries in 10 minutes and replaces any pending check.
	 */
	@Override
	public void onFaild() {
		delDuplicatedMsg(COMMENT_REQUEST);
		final Message msg = new Message();
		msg.what = COMMENT_REQUEST;
		mHandler.sendMessageDelayed(msg, CommentHelp.COMMENT_ERROR_INTERVAL);
	}

	/**
	 * When CommentHelp declines because notices are off or nobody is signed in, no callback will
	 * come, so the 10-minute retry is queued here instead.
	 */
	private void getCommentDate() {
		if (mCommentHelp == null)
			mCommentHelp = new CommentHelp(this);
		if (!mCommentHelp.getCommentDate()) {
			delDuplicatedMsg(COMMENT_REQUEST);
			final Message msg = new Message();
			msg.what = COMMENT_REQUEST;
			mHandler.sendMessageDelayed(msg, CommentHelp.COMMENT_ERROR_INTERVAL);
		}
	}
	/**
	 * Removes every pending message with this code; the hasMessages test only skips the removal
	 * when none is pending.
	 */
	private void delDuplicatedMsg(int what){
		if(mHandler.hasMessages(what)){
			mHandler.removeMessages(what);
		}
	}
}
