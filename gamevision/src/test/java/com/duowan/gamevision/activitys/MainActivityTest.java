/*
 * Launches MainActivity under Robolectric and checks three things: the static LOAD flag is set,
 * MsgPushService is started, and the profile and settings buttons start ProductActivity and
 * SettingActivity in turn.
 */
package com.duowan.gamevision.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.Button;

import com.duowan.gamevision.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void startsPushServiceAndOpensProfileAndSettings() {
		// setup() runs the activity through create, start and resume, so the service start and the
		// button views exist before the checks below.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue(MainActivity.LOAD);
		assertEquals("com.duowan.gamevision.services.MsgPushService",
				shadowOf(activity).getNextStartedService().getComponent().getClassName());

		Button profile = (Button) activity.findViewById(R.id.btnProfile);
		assertEquals("我的主页", profile.getText().toString());
		profile.performClick();
		// getNextStartedActivity removes the intent it returns, so the settings check below sees
		// only the intent its own click started.
		assertEquals("com.duowan.gamevision.activitys.ProductActivity",
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		activity.findViewById(R.id.btnSetting).performClick();
		assertEquals("com.duowan.gamevision.activitys.SettingActivity",
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
}
