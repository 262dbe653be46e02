/*
 * Exercises the settings screen under Robolectric against the backend server, covering which rows
 * it shows when signed in or out, where each row navigates, how its switches persist to shared
 * preferences, and how it measures and clears the cache. Each test builds a fresh SettingActivity
 * after the @Before method has started and reset the backend, so server state such as sessions
 * starts empty. Two helpers write zero-filled files of a given size and read the cache row's
 * right-hand text.
 */
package com.duowan.gamevision.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.duowan.gamevision.Idle;
import com.duowan.gamevision.R;
import com.duowan.gamevision.manager.UserManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Map;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

	/**
	 * Runs before every test; reset clears data an earlier test left behind, such as sessions, so
	 * the single-session count below holds.
	 */
	@Before
	public void backend() throws Exception {
		BackendServer.start();
		BackendServer.reset();
	}

	/**
	 * Parent directories are created first because a subfolder such as img/ does not exist in a
	 * fresh app; the file is zero-filled with exactly the given byte count, so the measured size
	 * is predictable.
	 */
	private static void write(File file, int bytes) throws Exception {
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(new byte[bytes]);
		}
	}

	/**
	 * The cache row's right-hand text holds the measured size and stays empty until the background
	 * measurement finishes.
	 */
	private static String rightText(SettingActivity a) {
		return ((TextView) a.findViewById(R.id.setting_cache).findViewById(R.id.setting_right_text)).getText().toString();
	}

	@Test
	public void signedInShowsEveryRowAndLogsOut() throws Exception {
		MemberAuthLoginActivity login = MemberAuthLoginActivityTest.login("13800000000", "123456");
		Idle.until(login::isFinishing);
		// The backend's session map is private and static, so reflection reads it with a null
		// target; exactly one entry shows the login created a server session that logout must
		// later end.
		Field f = BackendServer.class.getDeclaredField("sessions");
		f.setAccessible(true);
		Map<?, ?> sessions = (Map<?, ?>) f.get(null);
		assertEquals(1, sessions.size());

		SettingActivity a = Robolectric.buildActivity(SettingActivity.class).setup().get();
		// Every row, the logout button included, must be visible once a member is signed in.
		for (int id : new int[] {R.id.setting_notice, R.id.setting_record, R.id.setting_modify, R.id.setting_share,
				R.id.setting_about, R.id.setting_cache, R.id.btnLogout}) {
			assertTrue(a.findViewById(id).isShown());
		}
		a.findViewById(R.id.setting_modify).performClick();
		// getNextStartedActivity removes the intent it returns, so each check sees only the
		// activity started by the click just before it.
		assertEquals(MemberResetPasswordActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		a.findViewById(R.id.setting_share).performClick();
		assertEquals(ShareSettingActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		a.findViewById(R.id.setting_about).performClick();
		assertEquals(AboutActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

		a.findViewById(R.id.btnLogout).performClick();
		assertTrue(a.isFinishing());
		// Besides finishing, the logout click sets result code 214 and clears the local login.
		assertEquals(214, shadowOf(a).getResultCode());
		assertFalse(UserManager.get().isLogin());
		// The server session is ended asynchronously, so the test waits until the session map is
		// empty rather than asserting at once.
		Idle.until(sessions::isEmpty);
	}

	@Test
	public void signedOutHidesAccountRows() {
		SettingActivity a = Robolectric.buildActivity(SettingActivity.class).setup().get();
		// No login happens in this test, so the account rows are GONE and take no space, while the
		// about row still shows.
		assertEquals(View.GONE, a.findViewById(R.id.setting_modify).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.setting_share).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.btnLogout).getVisibility());
		assertTrue(a.findViewById(R.id.setting_about).isShown());
	}

	@Test
	public void switchesKeepTheirStateInPreferences() {
		SettingActivity a = Robolectric.buildActivity(SettingActivity.class).setup().get();
		View notice = a.findViewById(R.id.setting_notice).findViewById(R.id.setting_right_btn);
		View record = a.findViewById(R.id.setting_record).findViewById(R.id.setting_right_btn);
		// The notice button starts shown and the record button hidden; the click on the hidden
		// record button still runs its listener because performClick does not check visibility.
		assertTrue(notice.isShown());
		assertFalse(record.isShown());
		notice.performClick();
		// Each read uses the opposite default (true here, false on the next check), so the
		// assertion passes only if the click actually wrote the value.
		assertFalse(a.getSharedPreferences("notice", Context.MODE_PRIVATE).getBoolean("notice_open", true));
		notice.performClick();
		assertTrue(a.getSharedPreferences("notice", Context.MODE_PRIVATE).getBoolean("notice_open", false));
		record.performClick();
		assertFalse(a.getSharedPreferences("camera", Context.MODE_PRIVATE).getBoolean("camera_opened", true));
	}

	@Test
	public void measuresAndClearsAppAndPlayCache() throws Exception {
		Context app = org.robolectric.RuntimeEnvironment.getApplication();
		File cached = new File(app.getCacheDir(), "img/a.jpg");
		File played = new File(app.getDir("play_cache", Context.MODE_PRIVATE), "v1.mp4");
		// 300 KB in the cache directory plus 200 KB in play_cache make 500 KB; 500 / 1024 = 0.488
		// MB, shown as 0.49M, which proves both directories are counted.
		write(cached, 300 * 1024);
		write(played, 200 * 1024);
		SettingActivity a = Robolectric.buildActivity(SettingActivity.class).setup().get();
		// The size is computed off the main thread, so the test waits for non-empty text before
		// comparing.
		Idle.until(() -> rightText(a).length() > 0);
		assertEquals("0.49M", rightText(a));

		a.findViewById(R.id.setting_cache).performClick();
		// Clearing runs in the background and the text falls to 0K; the toast reports the size
		// measured before deletion.
		Idle.until(() -> "0K".equals(rightText(a)));
		assertEquals("已清除0.49M缓存", ShadowToast.getTextOfLatestToast());
		assertFalse(cached.exists());
		assertFalse(played.exists());
	}
}
