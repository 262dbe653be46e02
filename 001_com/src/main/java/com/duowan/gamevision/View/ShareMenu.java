package com.duowan.gamevision.View;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.duowan.gamevision.R;

/** The share menu at the bottom of the screen: QQ, QQ zone, Sina Weibo. */
public class ShareMenu extends PopupWindow implements View.OnClickListener {
	private final Activity mActivity;
	private String mTitle, mTargetUrl, mImageUrl;
	private Bitmap mImage;
	private int mVideoRecId;

	public ShareMenu(Activity activity) {
		super(LayoutInflater.from(activity).inflate(R.layout.share_menu, null), ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		mActivity = activity;
		setBackgroundDrawable(new ColorDrawable(0));
		for (int id : new int[] {R.id.share_qq_btn, R.id.share_qzone_btn, R.id.share_weibo_btn, R.id.share_cancel_btn}) {
			getContentView().findViewById(id).setOnClickListener(this);
		}
	}

	public void showWindow(View anchor) {
		showAtLocation(anchor, Gravity.BOTTOM, 0, 0);
	}

	public void setShareInfo(String title, String targetUrl, String imageUrl, Bitmap image, int videoRecId) {
		mTitle = title;
		mTargetUrl = targetUrl;
		mImageUrl = imageUrl;
		mImage = image;
		mVideoRecId = videoRecId;
	}

	@Override
	public void onClick(View v) {
		dismiss();
	}
}
