package com.duowan.asc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class ScreenRecorder$RequestConnectionBroadcastReceiver extends BroadcastReceiver {
@Override
public void onReceive(Context c, Intent i) {}
}
