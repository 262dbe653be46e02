/*
 * Shows the app name and installed version name centred in a single TextView built in code, with
 * no layout file.
 */
package com.duowan.gamevision.activitys;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import com.duowan.gamevision.R;

/**
 * The about page: the app's name and version.
 */
public class AboutActivity extends BasicActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.setting_about);
		String version = "";
		// If the lookup throws, version stays "" and the version line is still formatted, just
		// with an empty value.
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// our own package is always there
		}
		TextView text = new TextView(this);
		text.setGravity(Gravity.CENTER);
		text.setTextSize(18);
		text.setText(getString(R.string.app_name) + "\n" + getString(R.string.about_version, version));
		setContentView(text);
	}
}
