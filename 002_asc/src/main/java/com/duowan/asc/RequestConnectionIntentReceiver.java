/*
 * Handles a connection request sent to the recorder process: it pulls a dispatcher binder from the
 * intent and hands it the shared controller, or rebroadcasts the controller when no dispatcher is
 * attached. ScreenRecorder registers it directly with the activity manager only when running under
 * the root uid.
 */
package com.duowan.asc;

import android.app.ActivityManagerNative;
import android.content.IIntentReceiver;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

class RequestConnectionIntentReceiver extends IIntentReceiver.Stub {
	@Override
	public void performReceive(Intent intent, int resultCode, String data, Bundle extras, boolean ordered, boolean sticky) {
		IScreenRecorderDispatcher dispatcher = null;
		BinderObjectParcelable binderParcel = intent.getParcelableExtra("com.duowan.asc.SCREEN_RECORDER_DISPATCHER");
		// A missing extra leaves dispatcher null, which routes control to the rebroadcast branch.
		dispatcher = binderParcel == null ? null : ScreenRecorderDispatcherProxy.asInterface(binderParcel.getBinder());
		if (dispatcher != null) {
			try {
				dispatcher.dispatch(ScreenRecorder.controller);
			} catch (RemoteException ex) {
				Log.e("Video Recorder - Screen Recorder", "Failed to dispatch Screen Recorder Controller");
			}
		}
		else {
			// Resend the connection request
			ScreenRecorder.sendConnectionBroadcast(intent.getStringExtra("com.duowan.asc.action.CONNECTION_BROADCAST"), false);
		}
		
		try {
			// This stub goes straight to the activity manager, so no framework wrapper reports it
			// done; completion is reported here after either branch.
			ActivityManagerNative.getDefault().finishReceiver(this, resultCode, data, extras, false);
		} catch (RemoteException ex) {
			Log.e("Video Recorder - Screen Recorder", "Couldn't finish broadcast to unregistered receiver");
		}
	}
}
