/*
 * Lets the signed-in member change their nickname. onCreate fills the field from UserManager's
 * member and closes at once if there is no member. save posts the trimmed nickname; on success it
 * stores the member the backend returns in UserManager, shows a toast and finishes. An error only
 * shows a toast and leaves the screen open for another try.
 */
package com.duowan.gamevision.activitys;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.duowan.gamevision.R;
import com.duowan.gamevision.manager.UserManager;
import com.duowan.gamevision.net.RequestParameters;
import com.duowan.gamevision.net.request.UserRequest;
import com.duowan.gamevision.pojo.Member;
import com.duowan.mobile.netroid.Listener;
import com.duowan.mobile.netroid.NetroidError;

/**
 * Edits the signed-in member's info (the nickname): saved to the backend, then to UserManager.
 */
public class MemberInfoActivity extends BasicActivity {
	private EditText mNickname;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.member_info);
		mNickname = (EditText) findViewById(R.id.member_info_nickname);
		Member member = UserManager.get().getMember();
		if (member == null) {
			finish();
			// Returning here skips wiring the save button on a screen that is already finishing.
			return;
		}
		mNickname.setText(member.getNickname());
		findViewById(R.id.member_info_save).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		});
	}

	private void save() {
		RequestParameters params = new RequestParameters();
		// There is no empty check, so an entry of only spaces is sent as an empty string.
		params.add("nickname", mNickname.getText().toString().trim());
		new UserRequest("http://videoapp.example/user/updateUserInfo.do", params, new Listener<Member>() {
			@Override
			public void onSuccess(Member member) {
				// The member returned by the backend replaces the cached one, rather than only the
				// nickname being patched locally.
				UserManager.get().setMember(member);
				showToastMsg(R.string.member_info_saved);
				finish();
			}

			@Override
			public void onError(NetroidError error) {
				showToastMsg(error);
			}
		}).execute();
	}

	/**
	 * Public with a View parameter, which is the shape an android:onClick attribute in the layout
	 * needs.
	 */
	public void onBackClick(View v) {
		finish();
	}
}
