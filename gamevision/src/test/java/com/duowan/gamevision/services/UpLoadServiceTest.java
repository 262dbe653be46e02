/*
 * Uploads a recorded video through UpLoadService and UpLoadManager to the backend and its storage,
 * with the test class itself as UploadListener recording progress, successes and failures. Before
 * each test a 2.5 MB random file is written, saved as a LocalVideo row, and a member signed in.
 * The tests cover block upload with portal listing and cleanup, failure and resume on Wi-Fi,
 * cancelling mid-transfer, portal refusals, and the manager binding again after its listener
 * leaves. The onProgress hook lets a test change server state or cancel at an exact progress
 * point.
 */
package com.duowan.gamevision.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.duowan.gamevision.Idle;
import com.duowan.gamevision.bean.LocalVideo;
import com.duowan.gamevision.db.VideoConstants;
import com.duowan.gamevision.manager.UserManager;
import com.duowan.gamevision.net.Netroid;
import com.duowan.gamevision.net.upload.UpLoadManager;
import com.duowan.gamevision.net.upload.UploadListener;
import com.duowan.gamevision.pojo.Member;
import com.duowan.mobile.netroid.Listener;

import net.tsz.afinal.FinalDb;

import org.json.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.lang.reflect.Field;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import backend.BackendServer;
import backend.Storage;

/** A recorded video of three blocks (1 MB, 1 MB, 0.5 MB) uploaded to the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UpLoadServiceTest implements UploadListener {
	private final Application app = RuntimeEnvironment.getApplication();
	private final List<Integer> progress = new ArrayList<Integer>();
	private int successes, failures;
	/**
	 * An optional hook run after each progress report, so a test can act at a chosen block
	 * boundary.
	 */
	private Runnable onProgress;
	/**
	 * 5 << 19 is 5 × 524288 = 2,621,440 bytes (2.5 MB), which splits into blocks of 1 MB, 1 MB and
	 * 0.5 MB.
	 */
	private byte[] bytes = new byte[5 << 19];
	private File file = new File(app.getFilesDir(), "rec.mp4");
	private String title = "五杀 集锦";

	public void onProgressUpdate(LocalVideo video, int p) {
		progress.add(p);
		if (onProgress != null) {
			onProgress.run();
		}
	}

	public void onTaskSuccessed(LocalVideo video) {
		successes++;
	}

	public void onTaskFaild(LocalVideo video) {
		failures++;
	}

	@Before
	public void recordAndLogin() throws Exception {
		BackendServer.start();
		BackendServer.reset();
		// A seeded Random(1) gives the same bytes on every run, so the stored copy can be compared
		// byte for byte.
		new Random(1).nextBytes(bytes);
		FileOutputStream out = new FileOutputStream(file);
		out.write(bytes);
		out.close();
		// Saves the local video row that the upload reads, updates and, on success, deletes.
		FinalDb.create(app).save(new LocalVideo(file.getPath(), title, "1"));
		final Member[] member = new Member[1];
		// The password is passed already hashed; waiting for the listener guarantees a member
		// exists before setMember.
		Netroid.loginByPhone("13800000000", "e14fcd72fc01736928c70c08a0328de5", new Listener<Member>() {
			public void onSuccess(Member m) {
				member[0] = m;
			}
		});
		Idle.until(() -> member[0] != null);
		UserManager.getInstance(app).setMember(member[0]);
	}

	/**
	 * Builds the service directly, registers this class as its listener, then starts it with the
	 * video_path extra and start id 1.
	 */
	private UpLoadService start() {
		UpLoadService service = Robolectric.buildService(UpLoadService.class).create().get();
		service.setUploadListener(this);
		service.onStartCommand(new Intent().putExtra("video_path", file.getPath()), 0, 1);
		return service;
	}

	/**
	 * Only one video is saved per test, so the first row is that video; null means the service
	 * deleted it.
	 */
	private LocalVideo stored() {
		List<LocalVideo> list = FinalDb.create(app).findAll(LocalVideo.class);
		return list.isEmpty() ? null : list.get(0);
	}

	/** The stored bytes of the video the portal lists. */
	private byte[] uploaded() throws Exception {
		String mp4 = BackendServer.find("videos", "title", title).getString("mp4");
		// The portal keeps the full mp4 address; cutting off the upload host prefix leaves the
		// object name in the gamevision bucket.
		return Storage.bucket("gamevision").get(mp4.substring("http://upload-store.example/".length()));
	}

	@Test
	public void uploadsInBlocksTellsThePortalAndRemovesTheRecord() throws Exception {
		UpLoadManager manager = UpLoadManager.getInstance(app);
		// startTask only records a service start under Robolectric, so the test builds the service
		// from that intent and registers its binder for the manager's bind.
		manager.startTask(file.getPath());
		Intent intent = shadowOf(app).getNextStartedService();
		UpLoadService service = Robolectric.buildService(UpLoadService.class, intent).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, UpLoadService.class), service.onBind(intent));
		manager.setUploadListener(this);
		// Idling delivers the service connection, so the manager has the binder before the upload
		// starts.
		shadowOf(Looper.getMainLooper()).idle();
		service.onStartCommand(intent, 0, 1);
		Idle.until(() -> successes == 1);

		// Progress after each block: 1 of 2.5 MB is 40 and 2 of 2.5 MB is 80, and the last block
		// reports 99.
		assertEquals("[40, 80, 99]", progress.toString());
		// The bucket name obtained during the upload is kept in the appInfo2 preferences.
		assertEquals("gamevision", app.getSharedPreferences("appInfo2", Context.MODE_PRIVATE).getString("bucketName", null));
		// The portal lists the video under member 1, the signed-in member.
		assertEquals(1, BackendServer.find("videos", "title", title).getInt("memberId"));
		assertArrayEquals(bytes, uploaded());
		// On success both the database row and the recorded file are removed.
		assertEquals(null, stored());
		assertFalse(file.exists());
	}

	private static void rotateSecret(String secret) {
		try {
			BackendServer.db.getJSONObject("cloud").put("accessSecret", secret);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Test
	public void failedBlockIsRetriedKeptAsFailedAndResumedOnWifi() throws Exception {
		// After the second report (80) the secret changes, so the signature for the last block no
		// longer matches and the task ends as failed.
		onProgress = () -> {
			if (progress.size() == 2) {
				rotateSecret("rotated");
			}
		};
		UpLoadService service = start();
		Idle.until(() -> failures > 0);
		// The correct secret is restored so the resumed upload can succeed.
		rotateSecret("gv-access-secret");
		assertEquals(VideoConstants.VIDEO_STATE_TASKFAILD, stored().getVideo_state());
		// The row keeps progress 80, the point reached before the failure.
		assertEquals(80, stored().getProgress());
		// started again by the user, then Wi-Fi: one upload, not a second one from the failed queue
		service.onStartCommand(new Intent().putExtra("video_path", file.getPath()), 0, 2);

		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// A connectivity broadcast with Wi-Fi connected lets the service resume failed uploads;
		// together with the manual restart above, only one success may result.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		Idle.until(() -> successes == 1);
		// The extra wait gives a duplicate upload, if one started, time to report before the
		// counts are checked.
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, successes);
		// The list has no repeated 40 or 80: the resume sends only the remaining block.
		assertEquals("[40, 80, 99]", progress.toString());
		assertArrayEquals(bytes, uploaded());
		// upload_state holds resume data per upload, so an empty store means nothing is left to
		// resume.
		assertTrue("nothing left to resume", app.getSharedPreferences("upload_state", Context.MODE_PRIVATE).getAll().isEmpty());
	}

	private static boolean uploading(String name) {
		// Copying the values first avoids iterating the map while the server thread may change it.
		for (Storage.Upload upload : new ArrayList<Storage.Upload>(Storage.uploads.values())) {
			if (upload.name.equals(name)) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void cancelStopsTheTransferAndDeletesTheUploadOnTheStorage() throws Exception {
		// nothing uploading yet: nothing to cancel
		Robolectric.buildService(UpLoadService.class).create().get().cancelTask(file.getPath());
		final UpLoadService[] service = new UpLoadService[1];
		final String[] name = new String[1];
		// At the first progress report the test records the server-side upload name and cancels;
		// the service was also cancelled once before any upload existed, which must not throw.
		onProgress = () -> {
			name[0] = stored().getServername();
			service[0].cancelTask(file.getPath());
		};
		service[0] = start();
		// the transfer stops before another block and keeps where it stopped
		Idle.until(() -> name[0] != null && !uploading(name[0])
				&& app.getSharedPreferences("upload_state", Context.MODE_PRIVATE).contains(name[0]));
		// Cancelling counts as neither success nor failure, only 40 was reported, and no object
		// was stored under that name.
		assertEquals(0, failures + successes);
		assertEquals("[40]", progress.toString());
		assertFalse(Storage.bucket("gamevision").containsKey(name[0]));
		// The service forgets the task and the row's server name is cleared, so a later attempt
		// starts a new upload.
		assertTrue(service[0].getUploadTask().isEmpty());
		assertNull("a later upload takes a new name", stored().getServername());
	}

	@Test
	public void portalRefusalsFailTheTaskAndKeepTheVideo() throws Exception {
		// no credentials for a member the portal doesn't know
		JSONObject member = BackendServer.find("members", "memberId", 1);
		// Removing member 1 makes the portal refuse upload credentials, so the task fails before
		// any transfer and is dropped from the service's tasks.
		BackendServer.remove("members", member);
		UpLoadService service = start();
		Idle.until(() -> failures > 0);
		assertTrue(service.getUploadTask().isEmpty());

		// uploaded, but the portal refuses to list it
		BackendServer.insert("members", member);
		// With the member restored the transfer works, but the member is removed again at 99, so
		// the final portal listing is refused after the bytes were stored.
		onProgress = () -> {
			if (progress.contains(99)) {
				BackendServer.remove("members", member);
			}
		};
		service.onStartCommand(new Intent().putExtra("video_path", file.getPath()), 0, 2);
		Idle.until(() -> failures > 1);
		// On that failure the row and the recorded file are kept, so the upload can be tried
		// again.
		assertEquals(0, successes);
		assertNotNull(stored());
		assertTrue(file.exists());
	}

	@Test
	public void managerBindsAgainAfterItsListenerLeaves() throws Exception {
		// The manager singleton is cleared by reflection, so this test starts with a fresh,
		// unbound manager whatever earlier tests did.
		Field instance = UpLoadManager.class.getDeclaredField("mManager");
		instance.setAccessible(true);
		instance.set(null, null);
		UpLoadManager manager = UpLoadManager.getInstance(app);
		UpLoadService service = Robolectric.buildService(UpLoadService.class).create().get();
		// The binder from onBind(null) is what the shadow will hand back for a bind to this
		// component.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, UpLoadService.class), service.onBind(null));
		// getUploadTask makes the manager bind, and the idle that follows delivers the connection.
		manager.getUploadTask();
		shadowOf(Looper.getMainLooper()).idle();
		manager.setUploadListener(this);
		manager.removeUploadListener(this);
		// Removing the only listener unbinds, leaving no bound connections.
		assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
		manager.setUploadListener(this);
		shadowOf(Looper.getMainLooper()).idle();
		// Setting a listener again binds anew, so exactly one connection exists after idling.
		assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
	}
}
