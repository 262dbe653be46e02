/*
 * Checks binding and unbinding QQ and Weibo on the share-settings screen: each button's label
 * switches between 绑定 and 解绑定, and the tokens OpenIdManager keeps under openid_qq and
 * openid_sina_weibo follow that state. A second activity instance confirms the bound state is read
 * back when the screen is created, and that unbinding takes effect without waiting.
 */
package com.duowan.gamevision.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.Button;

import com.duowan.gamevision.Idle;
import com.duowan.gamevision.R;
import com.duowan.gamevision.manager.OpenIdManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShareSettingActivityTest {

	/**
	 * The button label is the only visible sign of whether an account is bound.
	 */
	private static String text(ShareSettingActivity a, int id) {
		return ((Button) a.findViewById(id)).getText().toString();
	}

	@Test
	public void bindsAndUnbindsQqAndWeibo() throws Exception {
		ShareSettingActivity a = Robolectric.buildActivity(ShareSettingActivity.class).setup().get();
		assertEquals("绑定", text(a, R.id.share_setting_bind_qq_btn));
		assertEquals("绑定", text(a, R.id.share_setting_bind_weibo_btn));
		a.findViewById(R.id.share_setting_bind_qq_btn).performClick();
		a.findViewById(R.id.share_setting_bind_weibo_btn).performClick();
		// Binding finishes asynchronously, so the test waits for both labels to flip before it
		// checks the stored tokens.
		Idle.until(() -> "解绑定".equals(text(a, R.id.share_setting_bind_qq_btn))
				&& "解绑定".equals(text(a, R.id.share_setting_bind_weibo_btn)));
		assertTrue(OpenIdManager.getInstance(a).getToken("openid_qq").isSessionValid());
		assertTrue(OpenIdManager.getInstance(a).getToken("openid_sina_weibo").isSessionValid());

		// The new instance shares no views with the first, so showing 解绑定 proves the state comes
		// from the stored tokens.
		ShareSettingActivity b = Robolectric.buildActivity(ShareSettingActivity.class).setup().get();
		assertEquals("解绑定", text(b, R.id.share_setting_bind_qq_btn));
		assertEquals("解绑定", text(b, R.id.share_setting_bind_weibo_btn));
		b.findViewById(R.id.share_setting_bind_qq_btn).performClick();
		b.findViewById(R.id.share_setting_bind_weibo_btn).performClick();
		// No wait is needed here: unbinding updates the label and removes the token at once, so
		// getToken returns null.
		assertEquals("绑定", text(b, R.id.share_setting_bind_qq_btn));
		assertEquals("绑定", text(b, R.id.share_setting_bind_weibo_btn));
		assertNull(OpenIdManager.getInstance(b).getToken("openid_qq"));
		assertNull(OpenIdManager.getInstance(b).getToken("openid_sina_weibo"));
	}
}
