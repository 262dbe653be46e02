/*
 * Runs as a standalone entry point that offers a binder controller to an app and forwards frame
 * buffer requests to it. main starts the native side, stores the version and registers for
 * connection requests, then broadcasts the controller with the initializing flag set. reload
 * rebroadcasts without that flag, and unload undoes init and registration. Each registration,
 * broadcast and unregistration branches on uid: under root it calls the activity manager directly,
 * otherwise it uses the current application.
 */
package com.duowan.asc;

import android.app.Activity;
import android.app.ActivityManagerNative;
import android.app.ActivityThread;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.Process;
import android.os.RemoteException;
import android.util.Log;

import java.io.FileDescriptor;

public class ScreenRecorder {
	/** Held by the app the recorder serves: only it gets the controller and may ask for it. */
	public static final String PERMISSION = "com.duowan.asc.permission.SCREEN_RECORDER";
	/**
	 * Shared with RequestConnectionIntentReceiver, which dispatches it to apps; its frame buffer
	 * receiver is what every forwarding method below reads.
	 */
	static ScreenRecorderController		controller 			= new ScreenRecorderController();
	private static IScreenRecorder 		screenRecorder 		= new ScreenRecorderForwarder();
	
	/**
	 * Only one of these two receivers is created, chosen by uid; each is built lazily and reused
	 * if registration runs again.
	 */
	private static RequestConnectionBroadcastReceiver broadcastReceiver = null;
	private static RequestConnectionIntentReceiver intentReceiver = null;
	
	private static native boolean init();
	private static native void uninit();
	private static void registerConnectionReceiver(String connBroadcast) {
		if (Process.myUid() == Process.ROOT_UID) {
			if (intentReceiver == null) {
				intentReceiver = new RequestConnectionIntentReceiver();
			}
			IntentFilter filter = new IntentFilter(connBroadcast);
			try {
				// No application thread or caller package is passed here; PERMISSION limits which
				// senders can reach the receiver.
				ActivityManagerNative.getDefault().registerReceiver(
						null, 							// ApplicationThread
						null, 							// caller package
						intentReceiver, 				// broadcast receiver
						filter, 						// intent filter
						PERMISSION);					// permission
			} catch (RemoteException ex) {
				Log.e("Video Recorder - Screen Recorder", "Failed to register intent receiver");
			}
		}
		else {
			if (broadcastReceiver == null) {
				broadcastReceiver = new RequestConnectionBroadcastReceiver();
			}
			IntentFilter filter = new IntentFilter(connBroadcast);
			// The null scheduler delivers requests on the application's main thread.
			ActivityThread.currentApplication().registerReceiver(broadcastReceiver, filter, PERMISSION, null);
		}
	}
	/**
	 * main passes true, while reload and the receiver's resend pass false, so the INITIALIZING
	 * extra marks only the first announcement.
	 */
	static void sendConnectionBroadcast(String connBroadcast, boolean init) {
		Intent intent = new Intent(connBroadcast);
		// add some flags for sending intent to registered receivers
		intent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
		// set the controller to send via intent
		intent.putExtra("com.duowan.asc.SCREEN_RECORDER_CONTORLLER", new BinderObjectParcelable(controller.asBinder()));
		intent.putExtra("com.duowan.asc.INITIALIZING", init);
		if (Process.myUid() == Process.ROOT_UID) {
			try {
				// sending the intent
				ActivityManagerNative.getDefault().broadcastIntent(
						null, 							// ApplicationThread
						intent, 						// intent
						null, 							// resolved type
						null, 							// result receiver
						Activity.RESULT_OK, 			// result code
						null, 							// result data
						null, 							// result extras
						PERMISSION, 					// required permission
						false, 							// serialized
						false);							// sticky: a sticky broadcast couldn't require a permission
			} catch (RemoteException ex) {
				Log.e("Video Recorder - Screen Recorder", "Failed to send broadcast: " + connBroadcast);
			}
		}
		else {
			ActivityThread.currentApplication().sendBroadcast(intent, PERMISSION);
		}
	}
	/**
	 * Does nothing for a receiver that was never created; the reference is kept after
	 * unregistering, so a later registration reuses the same object.
	 */
	private static void unregisterConnectionReceiver() {
		if (Process.myUid() == Process.ROOT_UID) {
			if (intentReceiver != null) {
				try {
					ActivityManagerNative.getDefault().unregisterReceiver(intentReceiver);
				} catch (RemoteException e) {
					Log.i("Video Recorder - Screen Recorder", "Failed to unregister intent receiver");
				}
			}
		}
		else {
			if (broadcastReceiver != null) {
				ActivityThread.currentApplication().unregisterReceiver(broadcastReceiver);
			}
		}
	}
	
    /**
     * Expects at least three arguments: args[0] is the action announced, args[1] the action
     * listened for, and args[2] a decimal version. A missing or non-numeric one throws after init
     * but before the receiver is registered; init's result is ignored.
     */
    public static void main(String[] args) {
    	init();
    	// This is set before the broadcast below, so the controller already carries the version
    	// when it reaches the app.
    	controller.setVersion(Integer.parseInt(args[2]));
    	registerConnectionReceiver(args[1]);
	    sendConnectionBroadcast(args[0], true);
    }

    public static void setContext(IScreenRecorderContext context) {
    	controller.setContext(context);
    }

    public static IScreenRecorder getScreenRecorder() {
        return screenRecorder;
    }

    /**
     * Only rebroadcasts the controller; the receiver that main registered is left as it is.
     */
    public static void reload(String[] args) {
	    sendConnectionBroadcast(args[0], false);
    }

    public static native int start(int format, String outputFile);
    public static native int stop();
    public static native void setMemory(FileDescriptor mem, int len, int mode);

    /**
     * Returns 0 when no frame buffer receiver is attached or the remote call fails; the height and
     * frame rate getters follow the same rule.
     */
    public static int getFrameBufferWidth() {
    	int width = 0;
    	IFrameBufferReceiver frameBufferReceiver = controller.getFrameBufferReceiver();
    	if (frameBufferReceiver != null) {
    		try {
				width = frameBufferReceiver.getBufferWidth();
			} catch (RemoteException e) {
				Log.e("Video Recorder - Screen Recorder", "Failed to get frame buffer width");
			}
    	}
    	return width;
    }

    public static int getFrameBufferHeight() {
    	int height = 0;
    	IFrameBufferReceiver frameBufferReceiver = controller.getFrameBufferReceiver();
    	if (frameBufferReceiver != null) {
    		try {
				height = frameBufferReceiver.getBufferHeight();
			} catch (RemoteException e) {
				Log.e("Video Recorder - Screen Recorder", "Failed to get frame buffer height");
			}
    	}
    	return height;
    }

    public static int getFrameRate() {
    	int frameRate = 0;
    	IFrameBufferReceiver frameBufferReceiver = controller.getFrameBufferReceiver();
    	if (frameBufferReceiver != null) {
    		try {
				frameRate = frameBufferReceiver.getFrameRate();
			} catch (RemoteException e) {
				Log.e("Video Recorder - Screen Recorder", "Failed to get frame rate");
			}
    	}
    	return frameRate;
    }

    /**
     * Reverses main: the native side is shut down first, then the connection receiver is removed.
     */
    public static void unload() {
    	uninit();
    	unregisterConnectionReceiver();
    }

    /**
     * status is not used; this only unloads.
     */
    public static void exit(int status) {
    	unload();
    }

    /**
     * With no receiver attached, the error code is dropped without a log.
     */
    public static void notifyError(int errorCode) {
    	IFrameBufferReceiver frameBufferReceiver = controller.getFrameBufferReceiver();
    	if (frameBufferReceiver != null) {
    		try {
				frameBufferReceiver.notifyError(errorCode);
			} catch (RemoteException e) {
				Log.e("Video Recorder - Screen Recorder", "Failed to notify error");
			}
    	}
    }

    /**
     * Returns -1 when no receiver is attached or the call fails, otherwise the receiver's own
     * result; queueBuffer and cancelBuffer use the same pattern.
     */
    public static int dequeueBuffer(int width, int height, int format) {
    	int result = -1;
		try {
			IFrameBufferReceiver frameBufferReceiver = controller.getFrameBufferReceiver();
			if (frameBufferReceiver != null) {
				result = frameBufferReceiver.dequeueBuffer(width, height, format);
			}
			else {
				Log.e("Video Recorder - Screen Recorder", "Failed to get frame buffer receiver when dequeue buffer");
			}
		} catch (RemoteException e) {
			Log.e("Video Recorder - Screen Recorder", "Exception occurs while dequeue buffer");
		}
		return result;
    }

    /**
     * ptr, timeLow and timeHigh pass through unchanged; nothing here combines the two time values.
     */
    public static int queueBuffer(int ptr, int timeLow, int timeHigh, int format) {
    	int result = -1;
		try {
			IFrameBufferReceiver frameBufferReceiver = controller.getFrameBufferReceiver();
			if (frameBufferReceiver != null) {
				result = frameBufferReceiver.queueBuffer(ptr, timeLow, timeHigh, format);
			}
			else {
				Log.e("Video Recorder - Screen Recorder", "Failed to get frame buffer receiver when queue buffer");
			}
		} catch (RemoteException e) {
			Log.e("Video Recorder - Screen Recorder", "Exception occurs while queue buffer");
		}
		return result;
    }

    public static int cancelBuffer(int ptr, int timeLow, int timeHigh, int format) {
    	int result = -1;
		try {
			IFrameBufferReceiver frameBufferReceiver = controller.getFrameBufferReceiver();
			if (frameBufferReceiver != null) {
				result = frameBufferReceiver.cancelBuffer(ptr, timeLow, timeHigh, format);
			}
			else {
				Log.e("Video Recorder - Screen Recorder", "Failed to get frame buffer receiver when cancel buffer");
			}
		} catch (RemoteException e) {
			Log.e("Video Recorder - Screen Recorder", "Exception occurs while cancel buffer");
		}
		return result;
    }

    /**
     * Hands out the raw binder rather than the interface, or null when no receiver is attached.
     */
    public static IBinder getFrameBufferReceiver() {
    	IFrameBufferReceiver frameBufferReceiver = controller.getFrameBufferReceiver();
    	return frameBufferReceiver == null ? null : frameBufferReceiver.asBinder();
    }
}
