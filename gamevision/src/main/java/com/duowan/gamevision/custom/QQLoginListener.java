package com.duowan.gamevision.custom;

/**
 * The outcome of a QQ sign-in (QQLogin.login).
 */
public interface QQLoginListener {
	void onLoginSuccess();

	void onLoginFaild();

	void onLoginCancel();
}
