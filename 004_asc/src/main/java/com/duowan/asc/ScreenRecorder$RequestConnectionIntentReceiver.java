package com.duowan.asc;

import android.app.ActivityManagerNative;
import android.app.IActivityManager;
import android.content.IIntentReceiver;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

class ScreenRecorder$RequestConnectionIntentReceiver extends IIntentReceiver.Stub {
@Override
public void performReceive(Intent i, int resultCode, String resultData, Bundle resultExtras, boolean ordered,
		boolean sticky, int sendingUser) {
	
	final BinderObjectParcelable parcelable = i.getParcelableExtra("com.duowan.asc.SCREEN_RECORDER_DISPATCHER");
	final IScreenRecorderDispatcher screenRecorderDispatcher = parcelable != null ?
			ScreenRecorderDispatcherProxy.asInterface(parcelable.getBinder()) :
			null;
	
	if (screenRecorderDispatcher != null) {
		try {
			screenRecorderDispatcher.dispatch(ScreenRecorder.controller);
		} catch (RemoteException e) {
			Log.e("Video Recorder - Screen Recorder", "Failed to dispatch Screen Recorder Controller");
		}
	} else {
		ScreenRecorder.sendConnectionBroadcast(i.getStringExtra("com.duowan.asc.action.CONNECTION_BROADCAST"), false);
	}
	
	try {
        IActivityManager mgr = ActivityManagerNative.getDefault();
        mgr.finishReceiver(this, resultCode, resultData, resultExtras, false);
    } catch (RemoteException ex) {
        Log.e("Video Recorder - Screen Recorder", "Couldn't finish broadcast to unregistered receiver");
    }
}
}
