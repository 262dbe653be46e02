package com.duowan.gamevision.custom;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.duowan.gamevision.R;

/**
 * A small choice dialog: the first string of the array is its title, each further string a button.
 * A pressed button closes the dialog and reports its index in the array (1 for the first button).
 */
public class CustomDialog extends Dialog {

	public CustomDialog(Context context, final CustomDialogClickListener listener, int[] strings) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.custom_dialog);
		((TextView) findViewById(R.id.dialog_title)).setText(strings[0]);
		LinearLayout buttons = (LinearLayout) findViewById(R.id.dialog_buttons);
		for (int i = 1; i < strings.length; i++) {
			final int which = i;
			TextView button = (TextView) getLayoutInflater().inflate(R.layout.custom_dialog_button, buttons, false);
			button.setText(strings[i]);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
					if (listener != null) {
						listener.onButtonClick(which);
					}
				}
			});
			buttons.addView(button);
		}
	}
}
