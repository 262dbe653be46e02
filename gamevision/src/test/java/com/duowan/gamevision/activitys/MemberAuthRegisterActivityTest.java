/*
 * Drives the three-step registration screen against BackendServer: step 1 takes the phone number
 * and terms consent, step 2 the SMS code, and step 3 the password pair. step maps a step number to
 * its layout, and type and text act on a view inside that layout. codeChecked runs steps 1 and 2
 * with the code the backend stored, and passwords submits step 3. Each test must assign the field
 * a before any helper runs. The reset-password screen uses the same layouts, so the same helpers
 * drive it, and its test ends by logging in with the new password.
 */
package com.duowan.gamevision.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.duowan.gamevision.Idle;
import com.duowan.gamevision.R;
import com.duowan.gamevision.manager.UserManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class MemberAuthRegisterActivityTest {
	/**
	 * Set by each test; every helper reads its views through it.
	 */
	private MemberAuthRegisterActivity a;

	@Before
	public void backend() throws Exception {
		BackendServer.start();
		BackendServer.reset();
	}

	private View step(int step) {
		// Step 1 and step 2 map to their layouts, and every other number maps to step 3, so
		// step(7) also returns the step 3 layout.
		return a.findViewById(step == 1 ? R.id.lotRegisterSetp1 : step == 2 ? R.id.lotRegisterSetp2 : R.id.lotRegisterSetp3);
	}

	private void type(int step, int id, String text) {
		((TextView) step(step).findViewById(id)).setText(text);
	}

	private String text(int step, int id) {
		return ((TextView) step(step).findViewById(id)).getText().toString();
	}

	/** Steps 1 and 2: the code the backend printed for the number, checked. */
	private void codeChecked(String phone) throws Exception {
		type(1, R.id.edtPhoneNum, phone);
		step(1).findViewById(R.id.btnTakeValidateCode).performClick();
		// Step 2 appears only after the backend answers the code request, so the test waits for
		// it.
		Idle.until(() -> step(2).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, step(1).getVisibility());
		// The last of the number's code rows is used because the first test runs this helper twice
		// for the same number, requesting a code each time.
		List<JSONObject> codes = BackendServer.rows("codes", "phone", phone);
		type(2, R.id.edtValidateCode, codes.get(codes.size() - 1).getString("code"));
		step(2).findViewById(R.id.btnMatchValidateCode).performClick();
		// Step 3 is shown only once the backend accepts the code.
		Idle.until(() -> step(3).getVisibility() == View.VISIBLE);
	}

	private void passwords(String p1, String p2) {
		type(3, R.id.edtPassword, p1);
		type(3, R.id.edtPasswordAgain, p2);
		step(3).findViewById(R.id.btnGoRegister).performClick();
	}

	@Test
	public void registersWithCodeAndPasswordAndBackWalksTheSteps() throws Exception {
		a = Robolectric.buildActivity(MemberAuthRegisterActivity.class).setup().get();
		codeChecked("13912345678");
		// Back goes from step 3 to step 2 and then to step 1, one step per press, so the flow is
		// then run again from the start.
		a.findViewById(R.id.btnBack).performClick();
		assertEquals(View.VISIBLE, step(2).getVisibility());
		assertEquals(View.GONE, step(3).getVisibility());
		a.findViewById(R.id.btnBack).performClick();
		assertEquals(View.VISIBLE, step(1).getVisibility());
		assertEquals(View.GONE, step(2).getVisibility());
		codeChecked("13912345678");

		// Password errors appear in txvErrorMessage rather than as toasts: fewer than six
		// characters first, then two entries that differ.
		passwords("abc12", "abc12");
		assertEquals("密码至少6位", text(3, R.id.txvErrorMessage));
		passwords("abc123", "abc124");
		assertEquals("两次输入的密码不一致", text(3, R.id.txvErrorMessage));
		passwords("abc123", "abc123");
		Idle.until(a::isFinishing);
		assertEquals(214, shadowOf(a).getResultCode());
		// The member row the backend created must have the same id as the member the app stored on
		// finishing.
		JSONObject member = BackendServer.find("members", "phone", "13912345678");
		assertEquals(member.getInt("memberId"), UserManager.get().getMember().getMemberId());
		assertEquals("United States", member.getString("location"));
	}

	@Test
	public void numberTermsAndCodeChecks() throws Exception {
		a = Robolectric.buildActivity(MemberAuthRegisterActivity.class).setup().get();
		// A ten-digit number is rejected before the terms box is even considered.
		type(1, R.id.edtPhoneNum, "1391234567");
		step(1).findViewById(R.id.btnTakeValidateCode).performClick();
		assertEquals("请输入正确的11位手机号码", ShadowToast.getTextOfLatestToast());
		type(1, R.id.edtPhoneNum, "13800000000");
		// The first click unticks the terms box, which then blocks the request; the second click
		// ticks it again.
		step(1).findViewById(R.id.chkTermAgress).performClick();
		step(1).findViewById(R.id.btnTakeValidateCode).performClick();
		assertEquals("请先阅读并同意用户协议", ShadowToast.getTextOfLatestToast());
		step(1).findViewById(R.id.chkTermAgress).performClick();
		step(1).findViewById(R.id.btnTakeValidateCode).performClick();
		// 13800000000 is already registered, so the backend refuses it and step 1 stays shown.
		Idle.until(() -> "该手机号码已注册".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(View.VISIBLE, step(1).getVisibility());

		step(1).findViewById(R.id.readAuthTermTxt).performClick();
		Intent terms = shadowOf(a).getNextStartedActivity();
		assertEquals("file:///android_asset/html/protocol.htm", terms.getStringExtra("URL"));
		// A WebviewActivity built from the link's intent shows the terms title, and its WebView,
		// the first child of the content view, loaded the asset URL.
		WebviewActivity web = Robolectric.buildActivity(WebviewActivity.class, terms).setup().get();
		assertEquals("《用户协议》", web.getTitle().toString());
		ViewGroup content = (ViewGroup) web.findViewById(android.R.id.content);
		assertEquals("file:///android_asset/html/protocol.htm", shadowOf((WebView) content.getChildAt(0)).getLastLoadedUrl());

		type(1, R.id.edtPhoneNum, "13912345678");
		step(1).findViewById(R.id.btnTakeValidateCode).performClick();
		Idle.until(() -> step(2).getVisibility() == View.VISIBLE);
		// The number is shown grouped 3-4-4.
		assertEquals("139 1234 5678", text(2, R.id.txvPhoneNum));
		// The countdown reads 60 or 59 depending on whether a tick has already run; after 61
		// simulated seconds it has ended and the resend text returns.
		assertTrue(text(2, R.id.btnResendValidateCode).matches("(60|59)秒后重发"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		assertEquals("重发验证码", text(2, R.id.btnResendValidateCode));
		// A five-digit code is rejected locally, without a backend round trip.
		type(2, R.id.edtValidateCode, "12345");
		step(2).findViewById(R.id.btnMatchValidateCode).performClick();
		assertEquals("请输入6位数字验证码", ShadowToast.getTextOfLatestToast());
		String code = BackendServer.rows("codes", "phone", "13912345678").get(0).getString("code");
		// Chooses a code sure to differ from the real one: 000001 if the real code is 000000,
		// otherwise 000000.
		type(2, R.id.edtValidateCode, code.equals("000000") ? "000001" : "000000");
		step(2).findViewById(R.id.btnMatchValidateCode).performClick();
		Idle.until(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(View.GONE, step(3).getVisibility());
	}

	/** The settings' password row: recovery mode, then login with the new password. */
	@Test
	public void resetsPasswordThenLogsInWithIt() throws Exception {
		a = Robolectric.buildActivity(MemberResetPasswordActivity.class).setup().get();
		assertEquals("找回密码", ((TextView) a.findViewById(R.id.topTitletv)).getText().toString());
		// The reset screen hides the terms row, so step 1 there needs no consent.
		assertFalse(step(1).findViewById(R.id.chkTermAgresslayout).isShown());
		codeChecked("13800000000");
		passwords("newpass", "newpass");
		Idle.until(a::isFinishing);
		assertEquals(214, shadowOf(a).getResultCode());
		// Logging out makes the logins below start from a signed-out state.
		UserManager.get().logout();

		// The old password 123456 now fails, and only newpass signs in member 1.
		MemberAuthLoginActivityTest.login("13800000000", "123456");
		Idle.until(() -> "密码错误".equals(ShadowToast.getTextOfLatestToast()));
		MemberAuthLoginActivity login = MemberAuthLoginActivityTest.login("13800000000", "newpass");
		Idle.until(login::isFinishing);
		assertTrue(UserManager.get().isLogin());
		assertEquals(1, UserManager.get().getMember().getMemberId());
	}
}
