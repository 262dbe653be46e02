package com.duowan.gamevision.activitys;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;

public class BasicFragmentActivity extends FragmentActivity {
	protected Handler mHandler = new Handler();

	/** A message with one OK button; the dialog can't be cancelled past it. */
	public void showConfirmDialog(String msg, DialogInterface.OnClickListener okListener) {
		new AlertDialog.Builder(this).setMessage(msg).setCancelable(false)
				.setPositiveButton(android.R.string.ok, okListener).show();
	}
}
