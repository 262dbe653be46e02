/*
 * Links native screen-capture code in this process to a client app over binder, all through static
 * members. main starts the native side with init, stores the version from args[2] on the shared
 * controller, registers a receiver for the action in args[1], then broadcasts the action in
 * args[0] with the controller's binder attached, readable only by holders of PERMISSION. The frame
 * calls forward to whatever IFrameBufferReceiver the controller holds at that moment, returning -1
 * or 0 when none is set or the remote call fails. With uid 0 the code goes straight to the
 * activity manager; otherwise it goes through the current application.
 */
package com.duowan.asc;

import android.app.Activity;
import android.app.ActivityManagerNative;
import android.app.ActivityThread;
import android.app.IActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IIntentReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Process;
import android.os.RemoteException;
import android.util.Log;

import java.io.FileDescriptor;

public class ScreenRecorder {
	/**
	 * Shared by every path: its binder is attached to each connection broadcast and handed to
	 * dispatchers, and each frame call reads its current frame buffer receiver.
	 */
	static ScreenRecorderController controller = new ScreenRecorderController();
	private static IScreenRecorder screenRecorder = new ScreenRecorderForwarder();
	/**
	 * These receivers are created on first registration and kept, so unregisterConnectionReceiver
	 * removes the same instance that was registered.
	 */
	private static RequestConnectionBroadcastReceiver broadcastReceiver = null;
	private static RequestConnectionIntentReceiver intentReceiver = null;

	private static final String LOG_TAG = "Video Recorder - Screen Recorder";
	/** Held by the app the recorder serves: only it gets the controller and may ask for it. */
	public static final String PERMISSION = "com.duowan.asc.permission.SCREEN_RECORDER";

	private static void registerConnectionReceiver(String action) {

		IntentFilter filter = new IntentFilter(action);
		
		// Running as root there is no application context, so register through the activity manager directly
		if (Process.myUid() == 0) {
            if (intentReceiver == null) {
            	intentReceiver = new RequestConnectionIntentReceiver();
            }
			
            try {
            	IActivityManager am = ActivityManagerNative.getDefault();
            	// Passing PERMISSION as the required permission means only senders holding it
            	// reach intentReceiver.
            	am.registerReceiver(null, null, intentReceiver, filter, PERMISSION, 0);
            } catch (RemoteException e) {
                Log.e(LOG_TAG, "Failed to register intent receiver");
            }
		} else {
            if (broadcastReceiver == null) {
            	broadcastReceiver = new RequestConnectionBroadcastReceiver();
            }
            ActivityThread.currentApplication().registerReceiver(broadcastReceiver, filter, PERMISSION, null);
        }
		
	}
	
	/**
	 * Picks the route by uid, just as registration does, so a receiver is removed the same way it
	 * was added.
	 */
	private static void unregisterConnectionReceiver() {

		if (Process.myUid() == 0) {
	        if (intentReceiver != null) {
				try {
		            IActivityManager am = ActivityManagerNative.getDefault();
		            am.unregisterReceiver(intentReceiver);
				} catch (RemoteException e) {
					Log.i(LOG_TAG, "Failed to unregister intent receiver");
				}
	        }
		} else {
			if (broadcastReceiver != null) {
				ActivityThread.currentApplication().unregisterReceiver(broadcastReceiver);
			}
		}
	}
	
	static void sendConnectionBroadcast(String action, boolean initializing) {
		
		Intent intent = new Intent(action);
		// Only receivers registered at runtime get this intent; receivers declared in manifests
		// are not started for it.
		intent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
		
		// Wrapping the binder in BinderObjectParcelable lets it travel as an intent extra.
		intent.putExtra("com.duowan.asc.SCREEN_RECORDER_CONTORLLER",
				new BinderObjectParcelable(controller.asBinder()));
		// true only when sent from main; reload and reconnection requests send false.
		intent.putExtra("com.duowan.asc.INITIALIZING", initializing);
		
		if (android.os.Process.myUid() == 0) {
			try {
				IActivityManager am = ActivityManagerNative.getDefault();
				// not sticky: a sticky broadcast couldn't require a permission
				am.broadcastIntent(null, intent, null, null, Activity.RESULT_OK, null, null, PERMISSION, -1, false, false, 0);
			} catch (RemoteException e) {
				Log.e(LOG_TAG, "Failed to send broadcast: " + action);
			}
		} else {
			// The permission argument limits delivery to receivers that hold PERMISSION.
			ActivityThread.currentApplication().sendBroadcast(intent, PERMISSION);
		}
	}

	static public IScreenRecorder getScreenRecorder() {
		return screenRecorder;
	}

	static public IBinder getFrameBufferReceiver() {
		IFrameBufferReceiver bufferReceiver = controller.getFrameBufferReceiver();
		// Returns null until the controller has a frame buffer receiver.
		return bufferReceiver == null ? null : bufferReceiver.asBinder();
	}

	/**
	 * Returns the buffer index from the receiver, or -1 when there is no receiver or the remote
	 * call fails; the index is then passed to queueBuffer or cancelBuffer.
	 */
	static public int dequeueBuffer(int width, int height, int format) {

		int index = -1;
		
		try {
			IFrameBufferReceiver receiver = controller.getFrameBufferReceiver();
			if (receiver != null) {
				index = receiver.dequeueBuffer(width, height, format);
			} else {
				Log.e(LOG_TAG, "Failed to get frame buffer receiver when dequeue buffer");
			}
		} catch (RemoteException e) {
			Log.e(LOG_TAG, "Exception occurs while dequeue buffer");
		}

		return index;
	}

	/**
	 * -1 means no receiver or a failed remote call; any other value is the receiver's own result.
	 */
	static public int queueBuffer(int index, int offset, int size, int timestamp_ms) {

		int res = -1;
		
		try {
			IFrameBufferReceiver receiver = controller.getFrameBufferReceiver();
			if (receiver != null) {
				res = receiver.queueBuffer(index, offset, size, timestamp_ms);
			} else {
				Log.e(LOG_TAG, "Failed to get frame buffer receiver when queue buffer");
			}
		} catch (RemoteException e) {
			Log.e(LOG_TAG, "Exception occurs while queue buffer");
		}

		return res;
	}

	static public int cancelBuffer(int index, int offset, int size, int timestamp_ms) {

		int res = -1;
		
		try {
			IFrameBufferReceiver receiver = controller.getFrameBufferReceiver();
			if (receiver != null) {
				res = receiver.cancelBuffer(index, offset, size, timestamp_ms);
			} else {
				Log.e(LOG_TAG, "Failed to get frame buffer receiver when cancel buffer");
			}
		} catch (RemoteException e) {
			Log.e(LOG_TAG, "Exception occurs while cancel buffer");
		}

		return res;
	}

	/**
	 * 0 covers both no receiver and a failed call, so callers can't tell the two apart.
	 */
	static public int getFrameRate() {
		
		int frameRate = 0;
		
		IFrameBufferReceiver receiver = controller.getFrameBufferReceiver();
		if (receiver != null) {
			try {
				frameRate = receiver.getFrameRate();
			} catch (RemoteException e) {
				Log.e(LOG_TAG, "Failed to get frame rate");
			}
		}
		
		return frameRate;
	}
	
	static public int getFrameBufferWidth() {
		
		int width = 0;
		
		final IFrameBufferReceiver receiver = controller.getFrameBufferReceiver();
		if (receiver != null) {
			try {
				width = receiver.getBufferWidth();
			} catch (RemoteException e) {
				Log.e(LOG_TAG, "Failed to get frame buffer width");
			}
		}
		
		return width;
	}

	static public int getFrameBufferHeight() {
		
		int height = 0;
		
		final IFrameBufferReceiver receiver = controller.getFrameBufferReceiver();
		if (receiver != null) {
			try {
				height = receiver.getBufferHeight();
			} catch (RemoteException e) {
				Log.e(LOG_TAG, "Failed to get frame buffer height");
			}
		}
		
		return height;
	}

	/**
	 * Without a receiver the error is dropped and nothing is logged.
	 */
	static public void notifyError(int err) {

		final IFrameBufferReceiver bufferReceiver = controller.getFrameBufferReceiver();
		if (bufferReceiver != null) {
			try {
				bufferReceiver.notifyError(err);
			} catch (RemoteException e) {
				Log.e(LOG_TAG, "Failed to notify error");
			}
		}
	}

	/**
	 * args[0] is the action to broadcast; the controller is announced again with initializing
	 * false.
	 */
	static public void reload(String[] args) {
		sendConnectionBroadcast(args[0], false);
	}

	/**
	 * Native state is torn down before the connection receiver is unregistered.
	 */
	static public void unload() {
		uninit();
		unregisterConnectionReceiver();
	}

	/**
	 * Does the same as unload; status is not read.
	 */
	static public void exit(int status) {
		unload();
	}
	
	static public void setContext(IScreenRecorderContext context) {
		controller.setContext(context);
	}

	/**
	 * args must hold, in order, the action to broadcast, the action to listen on and a decimal
	 * version; Integer.parseInt throws NumberFormatException on a bad version.
	 */
	static public void main(String args[]) {
		
		init();
		controller.setVersion(Integer.parseInt(args[2]));
		// Registering before the first broadcast means a request sent in reply can already be
		// received.
		registerConnectionReceiver(args[1]);
		sendConnectionBroadcast(args[0], true);		
	}
	
	private static native void uninit();
	private static native boolean init();
	
	public static native int start(int version, String app_name);
	public static native int stop();
	
	public static native void setMemory(FileDescriptor fd, int width, int height);

	static class RequestConnectionBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context c, Intent i) {}
	}

	/**
	 * Handles connection requests on the uid 0 path: a request carrying a dispatcher binder gets
	 * the controller pushed to it, and otherwise the controller is broadcast again on the action
	 * named in the request.
	 */
	static class RequestConnectionIntentReceiver extends IIntentReceiver.Stub {
		@Override
		public void performReceive(Intent i, int resultCode, String resultData, Bundle resultExtras, boolean ordered,
				boolean sticky, int sendingUser) {

			// A missing extra gives a null parcelable, so there is no dispatcher and the
			// rebroadcast branch runs.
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

			// Runs after both branches, even when dispatch fails, to tell the activity manager
			// this delivery is finished; a raw IIntentReceiver has no BroadcastReceiver to do it,
			// and false means the broadcast is not aborted.
			try {
		        IActivityManager mgr = ActivityManagerNative.getDefault();
		        mgr.finishReceiver(this, resultCode, resultData, resultExtras, false);
		    } catch (RemoteException ex) {
		        Log.e("Video Recorder - Screen Recorder", "Couldn't finish broadcast to unregistered receiver");
		    }
	}
	}
}
