/*
 * Tests the phone and password login screen against the local BackendServer, which is reset before
 * each test. A good login finishes with result code 214, stores the member in UserManager and
 * remembers the number for the next screen. Bad input is stopped before anything is sent. An
 * unknown number leads to registration, and a wrong password leaves the screen open. The static
 * login helper fills in and sends the form, and the other test classes reuse it.
 */
package com.duowan.gamevision.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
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

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class MemberAuthLoginActivityTest {

	@Before
	public void backend() throws Exception {
		// Each test starts from a reset backend, so the members the tests rely on (13800000000,
		// 13800000001) are in a known state.
		BackendServer.start();
		BackendServer.reset();
	}

	/** The login screen as the profile opens it (MemberAuthActivity), filled in and sent. */
	static MemberAuthLoginActivity login(String phone, String passwd) {
		// The assignment compiles because MemberAuthActivity is a MemberAuthLoginActivity.
		MemberAuthLoginActivity a = Robolectric.buildActivity(MemberAuthActivity.class).setup().get();
		((TextView) a.findViewById(R.id.edtPhoneNum)).setText(phone);
		((TextView) a.findViewById(R.id.edtPasswd)).setText(passwd);
		// The click only sends the request and the answer comes later, so callers wait for its
		// effects themselves.
		a.findViewById(R.id.btnGoingLogin).performClick();
		return a;
	}

	@Test
	public void logsInStoresMemberAndRemembersNumber() throws Exception {
		MemberAuthLoginActivity a = login("13800000001", "654321");
		// The backend answers asynchronously, so the test waits for the screen to finish before it
		// reads the result code and the stored member.
		Idle.until(a::isFinishing);
		assertEquals(214, shadowOf(a).getResultCode());
		assertEquals(2, UserManager.get().getMember().getMemberId());
		assertEquals("登录成功", ShadowToast.getTextOfLatestToast());

		// A fresh instance shows the number, so it was kept beyond the first activity rather than
		// held in its views.
		MemberAuthLoginActivity again = Robolectric.buildActivity(MemberAuthLoginActivity.class).setup().get();
		assertEquals("13800000001", ((TextView) again.findViewById(R.id.edtPhoneNum)).getText().toString());
	}

	@Test
	public void badNumberOrShortPasswordSendsNothing() {
		// Each row holds phone, password and expected toast: ten digits, a leading 2, a letter in
		// the number, and a valid number with a five-character password.
		String[][] cases = {{"1380000000", "123456", "请输入正确的11位手机号码"}, {"23800000000", "123456", "请输入正确的11位手机号码"},
				{"1380000000a", "123456", "请输入正确的11位手机号码"}, {"13800000000", "12345", "密码至少6位"}};
		for (String[] c : cases) {
			MemberAuthLoginActivity a = login(c[0], c[1]);
			assertEquals(c[2], ShadowToast.getTextOfLatestToast());
			// The unchanged button text and the hidden loading image show that no request was
			// started.
			assertEquals("登录", ((TextView) a.findViewById(R.id.txvConfirm)).getText().toString());
			assertEquals(View.GONE, a.findViewById(R.id.imvLoading).getVisibility());
		}
	}

	@Test
	public void unknownNumberLeadsToRegistrationAndWrongPasswordShowsMessage() throws Exception {
		// 13900000000 is not a member in the reset backend.
		MemberAuthLoginActivity a = login("13900000000", "123456");
		// peekNextStartedActivityForResult leaves the intent in place, so
		// getNextStartedActivityForResult below still returns it.
		Idle.until(() -> shadowOf(a).peekNextStartedActivityForResult() != null);
		Intent register = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(MemberAuthRegisterActivity.class.getName(), register.getComponent().getClassName());
		assertFalse(register.getBooleanExtra("ForgetPassword", false));
		assertEquals("该手机号码尚未注册", ShadowToast.getTextOfLatestToast());
		assertFalse(UserManager.get().isLogin());

		MemberAuthLoginActivity b = login("13800000000", "1234567");
		Idle.until(() -> "密码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(b.isFinishing());
		assertEquals("登录", ((TextView) b.findViewById(R.id.txvConfirm)).getText().toString());
		assertNull(UserManager.get().getMember());
		// The preferences file named by PHONE_NUM_STR is still empty, so a failed login stores no
		// number, unlike the successful case above.
		assertTrue(b.getSharedPreferences(MemberAuthLoginActivity.PHONE_NUM_STR, Context.MODE_PRIVATE).getAll().isEmpty());
	}

	@Test
	public void registerAndForgotLinksOpenRegistration() {
		MemberAuthLoginActivity a = Robolectric.buildActivity(MemberAuthLoginActivity.class).setup().get();
		a.findViewById(R.id.btnGoingRegister).performClick();
		// The register link opens registration without the ForgetPassword flag, while the forgot
		// link sets it to true.
		assertFalse(shadowOf(a).getNextStartedActivity().getBooleanExtra("ForgetPassword", false));
		a.findViewById(R.id.txvForgetPasswd).performClick();
		Intent forgot = shadowOf(a).getNextStartedActivity();
		assertEquals(MemberAuthRegisterActivity.class.getName(), forgot.getComponent().getClassName());
		assertTrue(forgot.getBooleanExtra("ForgetPassword", false));
	}
}
