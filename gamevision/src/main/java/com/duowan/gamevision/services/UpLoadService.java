/*
 * A bound and started Android service that uploads recorded videos to cloud storage and then
 * registers each finished upload with a portal endpoint. Videos arrive through onStartCommand,
 * through the reload of unfinished rows in onCreate, or through a Wi-Fi reconnect. upLoadFile puts
 * each one in mTaskList and fetches storage credentials while mBuckName is null;
 * sendVideoFileToCloud then streams the file, and its callbacks drive progress, one retry and
 * failure handling. On success notifyUploadSuccess deletes the database row and the local file.
 * Membership in mTaskList is the shared flag that upload callbacks check so they ignore cancelled
 * tasks.
 */
package com.duowan.gamevision.services;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

import com.duowan.gamevision.R;
import com.duowan.gamevision.application.GameVisionApp;
import com.duowan.gamevision.application.NetworkStateListener;
import com.duowan.gamevision.bean.LocalVideo;
import com.duowan.gamevision.db.DbManager;
import com.duowan.gamevision.db.VideoConstants;
import com.duowan.gamevision.manager.UserManager;
import com.duowan.gamevision.net.Netroid;
import com.duowan.gamevision.net.RequestParameters;
import com.duowan.gamevision.net.request.CloudRequest;
import com.duowan.gamevision.net.request.ParseCoudUtils;
import com.duowan.gamevision.net.request.UpLoadRequest;
import com.duowan.gamevision.net.upload.AppInfo;
import com.duowan.gamevision.net.upload.Bs2ClientUtil;
import com.duowan.gamevision.net.upload.UploadListener;
import com.duowan.gamevision.net.upload.UploadResponse;
import com.duowan.gamevision.pojo.Respond;
import com.duowan.gamevision.report.ReportUtil;
import com.duowan.gamevision.utils.SystemHelper;
import com.duowan.logutil.Logger;
import com.duowan.mobile.netroid.Listener;
import com.duowan.mobile.netroid.NetroidError;
import com.duowan.mobile.netroid.Request;
import com.albezo.interfacefile.FileAsyncHttpResponseHandler;
import com.albezo.interfacefile.FileHttpRequest;
import com.albezo.model.RequestInfo;
import com.albezo.model.RequestInfoWrapper;
import com.albezo.task.UploadTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.Vector;

import net.tsz.afinal.FinalDb;

import z.hol.utils.codec.DigestUtils;

/**
 * Implements NetworkStateListener so failed uploads can be resubmitted when the connection changes
 * to Wi-Fi.
 */
public class UpLoadService extends Service implements NetworkStateListener {

	private static final String BS2_SERVER = "http://upload-store.example/";
	public static final String AUTO_URL = "http://portal-api.example/video/getCode.do";
	private static final String NOTIFY_URL = "http://portal-api.example/video/addRec.do?";
	public static final String FILL_PATH = "file_path";
	private FinalDb mDb;
	private Vector<LocalVideo> mTaskList;// 正在上传的任务队列
	private Vector<LocalVideo> mFaildList;// 失败的任务重传
	private Vector<UploadListener> mListenerList;
	/**
	 * Filled by sendVideoFileToCloud and emptied one entry at a time by cancelTask.
	 */
	private HashMap<String, UploadTask> mUploads = new HashMap<String, UploadTask>();// 正在传输的任务，按视频路径
	/**
	 * Bucket name and key pair loaded from the "appInfo2" preferences; while mBuckName is null,
	 * upLoadFile goes through getAuthorCode first.
	 */
	private String mBuckName, mAkString, mSk;

	public static final String TAG = "RecordMaster_UploadService ";

	@Override
	public IBinder onBind(Intent intent) {
		// getService returns this same instance, so in-process clients call setUploadListener and
		// cancelTask on it directly.
		return new LocalBinder();
	}

	@Override
	public void onNetWorkStateChange(String message) {
		// Only a logged-in user and the exact message "WIFI" trigger a retry; any other message
		// leaves failed tasks queued.
		if (UserManager.getInstance(this).isLogin() && (message.equals("WIFI"))) {
			if (mFaildList != null) {
				// 重新启动上传任务
				for (int i = 0; i < mFaildList.size(); i++) {
					// Each failed video goes back through upLoadFile, which puts it in mTaskList
					// again.
					upLoadFile(mFaildList.get(i));
				}
				// The failed queue is emptied after the loop, so a later "WIFI" message does not
				// resubmit the same videos.
				mFaildList.removeAllElements();
			}
		}
	}

	public class LocalBinder extends Binder {
		public UpLoadService getService() {
			return UpLoadService.this;
		}
	}

	@Override
	public void onCreate() {

		// The returned value is not kept; only the FinalDb created next is used here.
		DbManager.get().getDb();
		mDb = FinalDb.create(getApplicationContext());

		// The registration is undone in onDestroy.
		addNetworkListener();
		addFaildTask();
		super.onCreate();
	}

	/**
	 * 把没有完成上传的任务重新装载
	 */
	private void addFaildTask() {
		if (UserManager.getInstance(this).isLogin()) {
			// Rows come newest first, so resumed uploads start in descending creation order.
			List<LocalVideo> listLocalVideo = mDb.findAll(LocalVideo.class, "createtime desc");
			Iterator it = listLocalVideo.iterator();
			while (it.hasNext()) {
				LocalVideo video = (LocalVideo) it.next();
				// A video never started (progress 0 and still in the not-uploaded state) is
				// skipped. Any other stored row is resubmitted, for example one with progress 0 in
				// the task-failed state.
				if (video.getProgress() == 0 && video.getVideo_state() == VideoConstants.VIDEO_STATE_UN_UPLAOD)
					continue;
				// isUploading compares by path, so a video already in mTaskList is not started
				// twice.
				if (!isUploading(video)) {
					upLoadFile(video);
				}
			}
		}
	}

	@Override
	public void onDestroy() {
		GameVisionApp app = (GameVisionApp) this.getApplication();
		app.unRegistNetworkStateListener(this);
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent, which the system passes when it restarts a sticky service, starts
		// nothing.
		if (intent == null)
			return super.onStartCommand(intent, flags, startId);

		Bundle extras = intent.getExtras();
		// The path is the key used to match queued tasks, failed tasks and database rows.
		String videopath = extras.getString("video_path");// videopath是唯一标示

		if (mTaskList != null) {
			for (int i = 0; i < mTaskList.size(); i++) {
				LocalVideo localVideo = mTaskList.get(i);
				String path = localVideo.getVideopath();
				// A video already in the active queue is not uploaded a second time.
				if (videopath.equals(path))
					return super.onStartCommand(intent, flags, startId);
			}
		}
		// Started again, a failed video leaves the failed queue, so a network change doesn't upload it twice.
		if (mFaildList != null) {
			// A copy is iterated so that removing from mFaildList does not disturb the loop.
			for (LocalVideo failed : new Vector<LocalVideo>(mFaildList)) {
				if (videopath.equals(failed.getVideopath()))
					mFaildList.remove(failed);
			}
		}
		DbManager.get().getDb();
		FinalDb mDb = FinalDb.create(getApplicationContext());

		// Every stored row is scanned and each one whose path matches is uploaded; if none
		// matches, nothing starts.
		List<LocalVideo> listLocalVideo = mDb.findAll(LocalVideo.class);

		for (int i = 0; i < listLocalVideo.size(); i++) {
			LocalVideo localVideo = listLocalVideo.get(i);
			if (localVideo.getVideopath().equals(videopath)) {
				upLoadFile(localVideo);
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	public List<LocalVideo> getUploadTask() {
		// Returns the live queue, which is null until the first upload is queued.
		return mTaskList;
	}

	private void addNetworkListener() {
		GameVisionApp app = (GameVisionApp) this.getApplication();
		app.registNetworkStateListener(this);
	}

	/**
	 * Null and already registered listeners are ignored; the list is created on first use.
	 */
	public void setUploadListener(UploadListener listener) {
		if (listener != null) {
			if (null == mListenerList) {
				mListenerList = new Vector<UploadListener>();
			}
			if (!mListenerList.contains(listener)) {
				mListenerList.add(listener);
				Logger.d(TAG + "setUploadListener: " + listener.toString());
			}
		}
	}

	public void removeUploadListener(UploadListener listener) {
		if (mListenerList != null && mListenerList.contains(listener)) {
			mListenerList.remove(listener);
			Logger.d(TAG + "removeUploadListener : " + listener.toString());
		}
	}

	private void upLoadFile(LocalVideo video) {
		if (mTaskList == null) {
			mTaskList = new Vector<LocalVideo>();
		}
		// The video counts as active from here on, before authorization, so cancelTask and the
		// upload callbacks treat it as running.
		if (!mTaskList.contains(video))
			mTaskList.add(video);

		// 先做授权，在传递文件
		if (mBuckName == null) {
			getAuthorCode(video);
		} else {
			sendVideoFileToCloud(video);
		}

	}

	/**
	 * 获得上传云的服务器授权码
	 */
	private void getAuthorCode(final LocalVideo video) {
		// Stored credentials are tried first, so the network request is made only when none are
		// saved.
		SharedPreferences pre = getSharedPreferences("appInfo2", MODE_PRIVATE);
		mBuckName = pre.getString("bucketName", null);
		mAkString = pre.getString("accessKey", null);
		mSk = pre.getString("accessSecret", null);
		if (mBuckName == null) {
			UpLoadRequest request = new UpLoadRequest(AUTO_URL, new Listener() {

				@Override
				public void onSuccess(Object response) {
					Respond respond = (Respond) response;
					// Only status 200 goes on to the upload.
					if (respond.getStatus() == 200) {
						ParseCoudUtils utils = new ParseCoudUtils();
						// The preferences are read again right after processAppinfo, so the
						// credentials reach the fields through that store.
						utils.processAppinfo(UpLoadService.this, respond.getData().toString());
						SharedPreferences pre = getSharedPreferences("appInfo2", MODE_PRIVATE);
						mBuckName = pre.getString("bucketName", null);
						mAkString = pre.getString("accessKey", null);
						mSk = pre.getString("accessSecret", null);
						sendVideoFileToCloud(video);
					}
				}

				@Override
				public void onError(NetroidError error) {
					error.getStackTrace();
					// A failed authorization request moves the video to the failed queue, to be
					// retried on the next Wi-Fi change.
					processTaskFaild(video);
				}
			});

			Netroid.get().add(request);
		} else {
			sendVideoFileToCloud(video);
		}
	}

	/**
	 * 取消上传的任务
	 * 
	 * @param videoPath
	 */
	public void cancelTask(String videoPath) {
		// The video is looked up by path in the database; if it isn't stored, or no upload was
		// ever queued, the method returns without doing anything.
		DbManager.get().getDb();
		FinalDb mDb = FinalDb.create(getApplicationContext());
		List<LocalVideo> listLocalVideo = mDb.findAll(LocalVideo.class);
		Iterator it = listLocalVideo.iterator();
		LocalVideo targetVideo = null;
		while (it.hasNext()) {
			LocalVideo video = (LocalVideo) it.next();
			if (video.getVideopath().equals(videoPath)) {
				targetVideo = video;
				break;
			}
		}
		if (targetVideo == null || mTaskList == null)
			return;
		// The running transfer stops before its next block; the callbacks of a task that left
		// mTaskList are ignored.
		UploadTask upload = mUploads.remove(videoPath);
		if (upload != null)
			upload.suspend(new FileAsyncHttpResponseHandler());
		FileHttpRequest mFileHttpRequest = new FileHttpRequest();
		// Cancelling sends a delete for the upload under the video's server name. The queued task
		// is then matched by path, as it may have no server name yet. A later upload takes a new name.
		String uriStr = BS2_SERVER + targetVideo.getServername() + "?uploads";
		mFileHttpRequest.delFile(uriStr, null, null);
		// Only the first queued task with a matching path is removed.
		it = mTaskList.iterator();
		while (it.hasNext()) {
			LocalVideo task = (LocalVideo) it.next();
			if (task.getVideopath().equals(videoPath)) {
				mTaskList.remove(task);
				break;
			}
		}
		targetVideo.setServername(null);
		// Saves the cleared server name.
		mDb.update(targetVideo);
	}

	/**
	 * 取消所有在上传的视频文件
	 */
	public void cancelAllTask() {
		if (mTaskList != null) {
			// cancelTask 会从 mTaskList 中移除任务，所以遍历副本
			for (LocalVideo video : new Vector<LocalVideo>(mTaskList)) {
				cancelTask(video.getVideopath());
			}
		}
	}

	/**
	 * 发送文件给bs2。第一次失败时会重传一次，再次失败则加入失败队列。
	 */
	private void sendVideoFileToCloud(final LocalVideo video) {
		// A random name is used unless the video already has one. For example, a stored "abc.mp4"
		// becomes "abc" after the replace and "abc.mp4" again, so a retry writes to the same
		// object name.
		String fileName =  UUID.randomUUID().toString();
		if(video.getServername() != null && !video.getServername().isEmpty()){
			fileName = video.getServername().replaceAll(".mp4", "");
		}
		fileName += ".mp4";
		// The name is kept on the video object so cancelTask and notifyUploadSuccess use the same
		// object name, and later mDb.update calls save it.
		video.setServername(fileName);
		FileHttpRequest upLoadHttpRequest = new FileHttpRequest();

		// Separate signatures are made for PUT and POST from the cached secret, access key and
		// bucket name, which upLoadFile and getAuthorCode load before this is called.
		String put_code = RequestInfoWrapper.getAuthCode("PUT", mSk, mAkString, fileName, mBuckName, "");
		String post_code = RequestInfoWrapper.getAuthCode("POST", mSk, mAkString, fileName, mBuckName, "");
		RequestInfo mRequestInfo = new RequestInfo();
		mRequestInfo.setBucketName("gamevision");
		mRequestInfo.setFileName(fileName);
		mRequestInfo.setContentType("video/mp4");
		mRequestInfo.setHost("upload-store.example");
		mRequestInfo.setPutAuthorization(put_code);
		mRequestInfo.setPostAuthorization(post_code);
		String uriStr = BS2_SERVER + fileName + "?uploads";
		upLoadHttpRequest.setContext(this);
		// Null when the file can no longer be opened.
		InputStream inputStream = getInputStream(video.getVideopath());
		if (inputStream != null) {
			// The returned task is stored by path so cancelTask can suspend it.
			mUploads.put(video.getVideopath(), upLoadHttpRequest.uploadFile(uriStr, inputStream, mRequestInfo, new UploadResponse(video) {

				@Override
				public void onFinish() {
				}

				@Override
				public void onStart() {
				}

				@Override
				public void onFailure(int statusCode, byte[] response) {
					if (!mTaskList.contains(getVideo()))
						return;// 已取消
					// 尝试再次上传视频
					if (getVideo().getVideo_state() != VideoConstants.VIDEO_STATE_CLOUDFAILD) {
						// The cloud-failed state marks the first failure. Traced: first failure
						// sets CLOUDFAILD and resends under the same name; a second failure finds
						// CLOUDFAILD and takes the else branch, ending in TASKFAILD.
						getVideo().setVideo_state(VideoConstants.VIDEO_STATE_CLOUDFAILD);
						sendVideoFileToCloud(getVideo());
					} else {
						// processTaskFaild saves the video in the failed queue before its state
						// becomes TASKFAILD, which is then saved by the update below.
						processTaskFaild(getVideo());
						
						getVideo().setVideo_state(VideoConstants.VIDEO_STATE_TASKFAILD);
						mDb.update(getVideo());
						
						HashMap<String, String> umengData = new HashMap<String, String>();
						// The reported failure code is the status code the upload passed to onFailure.
						umengData.put("faildCode", String.valueOf(statusCode));
						umengData.put("fileName", getVideo().getServername());
						
						ReportUtil.onEvent(
								GameVisionApp.getGameVisionApp().getApplicationContext(), "upload/faild/faild_cloud", "视频上传/失败/云存储失败/",umengData);
						
						GameVisionApp app =  (GameVisionApp)getApplication();
						app.showToastMsg(R.string.upload_video_faild);
					}
				}

				@Override
				public void onSuccess(int statusCode, byte[] response) {
					// Only a task still in mTaskList is reported to the portal; a cancelled one is
					// ignored.
					if (mTaskList.contains(getVideo()))
						notifyUploadSuccess(getVideo());
				}

				// 更新进度
				@Override
				public void onProgress(int currentSize, int totalSize) {
					if (!mTaskList.contains(getVideo()))
						return;// 已取消
					// Integer arithmetic: with totalSize 5000 and currentSize 2500, the divisor is
					// 50 and the progress is 50.
					int progress = currentSize / (totalSize / 100);
					if (progress < 0) {
						progress = Math.abs(progress);
					}
					if (progress == 100) {
						progress = 99;// 上传成功之后，必须通知服务器，所以进度到99
					}

					getVideo().setProgress(progress);
					// Progress is saved on every callback, so a later addFaildTask sees a nonzero
					// progress and resumes the video.
					mDb.update(getVideo());

					if (mListenerList != null) {
						for (int i = 0; i < mListenerList.size(); i++) {
							UploadListener uploadListener = mListenerList.get(i);
							if (progress != 100 && uploadListener != null) {
								uploadListener.onProgressUpdate(getVideo(), progress);
							} else if (uploadListener != null) {
								uploadListener.onProgressUpdate(getVideo(), 99);
							}
						}
					}
				}

				@Override
				public void onM3u8Failure(int statusCode, byte[] response) {
				}

				@Override
				public void onM3u8Success(int statusCode, byte[] response) {
				}

				@Override
				public void onSuspend(int statusCode, byte[] response) {
				}
			}));
		} else {
			// 视频文件已不存在
			processTaskFaild(video);
		}
	}

	/**
	 * Tells the listeners, moves a task from the active queue to the failed queue and saves its
	 * current state.
	 */
	private void processTaskFaild(LocalVideo video) {
		if (mListenerList != null) {
			for (int i = 0; i < mListenerList.size(); i++) {
				UploadListener uploadListener = mListenerList.get(i);
				if (uploadListener != null)
					uploadListener.onTaskFaild(video);
			}
		}
		// Listeners are told before the video leaves the active queue.
		mTaskList.remove(video);
		// 上传失败，就加入失败队列
		if (mFaildList == null) {
			mFaildList = new Vector<LocalVideo>();
		}
		mFaildList.add(video);
		mDb.update(video);
	}

	/**
	 * 检测是否已经存在大文件
	 */
	public void checkExistLargeFileData(InputStream inputStream, String fileName, LocalVideo video) {

		// Credentials are read from the preferences here, not from the fields.
		SharedPreferences pre = getSharedPreferences("appInfo2", MODE_PRIVATE);
		String key = pre.getString("accessKey", null);
		String bname = pre.getString("bucketName", null);
		String secret = pre.getString("accessSecret", null);
		AppInfo appInfo = new AppInfo(bname, key, secret);
		String url = Bs2ClientUtil.generateMinFileHttpUrl(appInfo.getBucketName(), fileName);
		Calendar instance = Calendar.getInstance();
		long timeInMillis = instance.getTimeInMillis();
		// The expiry value used in the signature is the current time in epoch seconds.
		final String expires = String.valueOf(timeInMillis / 1000);
		CloudRequest request = new CloudRequest(url, new Listener() {
			@Override
			public void onError(NetroidError error) {
				// 拷贝失败，重新上传整个文件
				sendVideoFileToCloud(video);
			}

			@Override
			public void onSuccess(Object response) {
				notifyUploadSuccess(video);
			}
		}, null, Request.Method.PUT);
		// The SHA-1 hex of the stream is sent so the copy is made only when the stored content
		// matches; this reads the stream to its end.
		String sha1Hex = DigestUtils.shaHex(inputStream);
		request.addHeader("x-bs2-copy-source-if-match", sha1Hex);
		// Host 由 bucket 名生成
		request.addHeader("Host", Bs2ClientUtil.generateHost(appInfo.getBucketName()));
		request.addHeader("Date", Calendar.getInstance().getTime().toString());
		try {
			// If signing throws, the request is still sent, without an Authorization header.
			request.addHeader("Authorization", Bs2ClientUtil.getAuthorization("PUT", fileName, expires, appInfo));
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		request.addHeader("AccessId", appInfo.getAccessKey());
		Netroid.get().add(request);
	}

	/**
	 * 通知服务器视频上传成功
	 */
	public void notifyUploadSuccess(final LocalVideo video) {
		String title = null;
		try {
			// The title is URL-encoded as UTF-8; if encoding throws, a null title is sent.
			title = URLEncoder.encode(video.getVideotitle(), "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		RequestParameters params = new RequestParameters();
		params.add("gameId", video.getGameid());
		params.add("title", title);
		// The public video address is the storage host plus the server name set in
		// sendVideoFileToCloud.
		params.add("mp4", "http://upload-store.example/" + video.getServername());
		params.add("time", SystemHelper.getVideoLength(video.getVideopath()));
		params.add("frontCamera", video.getFrontCamera());
		// Only "ori_port" gives rotate 0; any other value, null included, gives -90.
		if (video.getOritantion() != null && video.getOritantion().equals("ori_port")) {
			params.add("rotate", 0);
		} else {
			params.add("rotate", -90);
		}

		UpLoadRequest request = new UpLoadRequest(NOTIFY_URL + params.toString(), new Listener() {

			@Override
			public void onSuccess(Object response) {
				Respond respond = (Respond) response;
				// The video leaves the active queue before listeners hear of success.
				mTaskList.remove(video);
				if (mListenerList != null) {
					for (int i = 0; i < mListenerList.size(); i++) {
						UploadListener uploadListener = mListenerList.get(i);
						if (uploadListener != null)
							uploadListener.onTaskSuccessed(video);
					}
				}
				video.setVideo_state(VideoConstants.VIDEO_STATE_UPLOAD_SUCCESS);
				// Deleting the row means addFaildTask will not resume this video again.
				mDb.delete(video);
				File filelocal = new File(video.getVideopath());
				// The local recording is removed once the portal has accepted it.
				if (filelocal.isFile() && filelocal.exists()) {
					filelocal.delete();
				}
				GameVisionApp app = (GameVisionApp) (getApplication());
				app.showToastMsg(R.string.upload_video_success);
				
				ReportUtil.onEvent(
						GameVisionApp.getGameVisionApp().getApplicationContext(), "upload/success", "视频上传/成功");
			}

			@Override
			public void onError(NetroidError error) {
				if (mListenerList != null) {
					for (int i = 0; i < mListenerList.size(); i++) {
						UploadListener uploadListener = mListenerList.get(i);
						if (uploadListener != null)
							uploadListener.onTaskFaild(video);
					}
				}
				// On a notify error the row is kept with progress 99, so the next service creation
				// resubmits it through addFaildTask; it is not added to the failed queue.
				mTaskList.remove(video);
				
				GameVisionApp app = (GameVisionApp) (getApplication());
				app.showToastMsg(R.string.upload_video_faild);
				
				ReportUtil.onEvent(
						GameVisionApp.getGameVisionApp().getApplicationContext(), "upload/faild/faild_notify", "视频上传/失败/通知失败");
			}

		});
		Netroid.get().add(request);

	}

	/**
	 * 获得输入的视频文件流
	 * 
	 * @return
	 */
	private InputStream getInputStream(String path) {
		// Returns null when the file is missing; callers treat that as a failed task.
		FileInputStream inputStream = null;
		try {
			inputStream = new FileInputStream(new File(path));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		return inputStream;
	}

	private void pauseTask() {
	}

	private void cancelTask() {
	}

	private boolean isUploading(LocalVideo video) {
		if (mTaskList == null || mTaskList.size() == 0)
			return false;
		Iterator it = mTaskList.iterator();
		while (it.hasNext()) {
			LocalVideo task = (LocalVideo) it.next();
			// Matches by path, not by object identity.
			if (video.getVideopath().equals(task.getVideopath())) {
				return true;
			}
		}
		return false;
	}
}
