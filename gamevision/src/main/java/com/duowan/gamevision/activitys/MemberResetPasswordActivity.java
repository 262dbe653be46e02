package com.duowan.gamevision.activitys;

import android.os.Bundle;

/**
 * Password reset from the settings: the recovery mode of the registration screen.
 */
public class MemberResetPasswordActivity extends MemberAuthRegisterActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		getIntent().putExtra("ForgetPassword", true);
		super.onCreate(savedInstanceState);
	}
}
