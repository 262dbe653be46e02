package com.duowan.gamevision.activitys;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import com.duowan.gamevision.R;
import com.duowan.gamevision.manager.UserManager;
import com.duowan.gamevision.net.RequestParameters;
import com.duowan.gamevision.net.request.BasicRequest;
import com.duowan.gamevision.pojo.Respond;
import com.duowan.mobile.netroid.Listener;
import com.duowan.mobile.netroid.NetroidError;

/**
 * Writes a comment on a video, or a reply to one of its comments, and sends it to the backend (signed-in
 * members only; otherwise it opens the login). On an answer it sends the local broadcast
 * "intent.action.comment.submit" with "result"; on success it also tells its IncreaseListener and the
 * CommentListener of the call.
 */
public class CommentDialog extends Dialog implements View.OnClickListener {
	private static final String URL = "http://videoapp.example/comment/addComment.do";
	private final EditText mEdit;
	private final View mSendBtn;
	private String mVideoRecId, mObjMemberId, mRelatedId;
	private CommentListener mListener;
	private IncreaseListener mIncreaseListener;

	/** Told that a comment on the video was stored, so its count can go up. */
	public interface IncreaseListener {
		void increaseNeeded(String videoRecId);
	}

	public CommentDialog(Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.comment_dialog);
		Window window = getWindow();
		window.setGravity(Gravity.BOTTOM);
		window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		mEdit = (EditText) findViewById(R.id.comment_edit);
		mSendBtn = findViewById(R.id.comment_send_btn);
		mSendBtn.setOnClickListener(this);
	}

	public void setIncreaseListener(IncreaseListener listener) {
		mIncreaseListener = listener;
	}

	public void commenting(String videoRecId, String objMemberId, String relatedId, String content) {
		commenting(videoRecId, objMemberId, relatedId, content, null);
	}

	/**
	 * Opens the dialog for a comment on the video whose author is objMemberId, or, with relatedId, for a
	 * reply to that comment (by objMemberId, reading content).
	 */
	public void commenting(String videoRecId, String objMemberId, String relatedId, String content,
			CommentListener listener) {
		mVideoRecId = videoRecId;
		mObjMemberId = objMemberId;
		mRelatedId = relatedId;
		mListener = listener;
		mEdit.setText("");
		mEdit.setHint(TextUtils.isEmpty(relatedId) ? getContext().getString(R.string.comment_hint)
				: getContext().getString(R.string.comment_reply_hint, content == null ? "" : content));
		show();
	}

	@Override
	public void onClick(View v) {
		final String content = mEdit.getText().toString().trim();
		if (content.length() == 0) {
			Toast.makeText(getContext(), R.string.comment_empty, Toast.LENGTH_SHORT).show();
			return;
		}
		if (!UserManager.get().isLogin()) {
			getContext().startActivity(new Intent(getContext(), MemberAuthActivity.class));
			return;
		}
		RequestParameters params = new RequestParameters();
		params.add("videoRecId", mVideoRecId);
		params.add("objMemberId", mObjMemberId);
		params.add("relatedId", TextUtils.isEmpty(mRelatedId) ? "0" : mRelatedId);
		params.add("content", content);
		final String videoRecId = mVideoRecId;
		final CommentListener listener = mListener;
		new BasicRequest<Respond>(URL, params, new Listener<Respond>() {
			@Override
			public void onPreExecute() {
				mSendBtn.setEnabled(false);
			}

			@Override
			public void onSuccess(Respond respond) {
				dismiss();
				if (mIncreaseListener != null) {
					mIncreaseListener.increaseNeeded(videoRecId);
				}
				if (listener != null) {
					listener.sendAlready(content, String.valueOf(respond.getData()));
				}
				sendResult(true);
			}

			@Override
			public void onError(NetroidError error) {
				String msg = BasicRequest.toMessage(error);
				Toast.makeText(getContext(), msg != null ? msg : getContext().getString(R.string.net_error),
						Toast.LENGTH_SHORT).show();
				sendResult(false);
			}

			@Override
			public void onFinish() {
				mSendBtn.setEnabled(true);
			}
		}).execute();
	}

	private void sendResult(boolean result) {
		Intent intent = new Intent("intent.action.comment.submit");
		intent.putExtra("result", result);
		LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
	}
}
