// Stand-in for the Tencent (QQ) open SDK: the callback of its sign-in calls.
package com.tencent.tauth;

public interface IUiListener {
	void onComplete(Object response);

	void onError(UiError e);

	void onCancel();
}
