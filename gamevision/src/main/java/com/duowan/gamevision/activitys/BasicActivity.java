package com.duowan.gamevision.activitys;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import com.duowan.gamevision.R;
import com.duowan.gamevision.net.request.BasicRequest;
import com.duowan.mobile.netroid.NetroidError;

public class BasicActivity extends Activity {

	public void showToastMsg(int resId) {
		Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
	}

	public void showToastMsg(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	/** The backend's message for the error, else a network error note. */
	public void showToastMsg(NetroidError error) {
		String msg = BasicRequest.toMessage(error);
		if (TextUtils.isEmpty(msg)) {
			showToastMsg(R.string.net_error);
		} else {
			showToastMsg(msg);
		}
	}

	/** Opens registration (for a number the backend doesn't know); its result comes back as request 981. */
	public void doRegister() {
		startActivityForResult(new Intent(this, MemberAuthRegisterActivity.class), 981);
	}
}
