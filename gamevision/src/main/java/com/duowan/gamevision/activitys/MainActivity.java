package com.duowan.gamevision.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.duowan.gamevision.R;
import com.duowan.gamevision.services.MsgPushService;

/**
 * The launcher: starts the push service and opens the own profile or the settings.
 */
public class MainActivity extends BasicActivity implements View.OnClickListener {
	/** Whether the main screen is up (ProductActivity's back comes here when it isn't). */
	public static boolean LOAD;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LOAD = true;
		setContentView(R.layout.main);
		findViewById(R.id.btnProfile).setOnClickListener(this);
		findViewById(R.id.btnSetting).setOnClickListener(this);
		startService(new Intent(this, MsgPushService.class));
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btnProfile) {
			startActivity(new Intent(this, ProductActivity.class));
		} else if (v.getId() == R.id.btnSetting) {
			startActivity(new Intent(this, SettingActivity.class));
		}
	}

	@Override
	protected void onDestroy() {
		LOAD = false;
		super.onDestroy();
	}
}
