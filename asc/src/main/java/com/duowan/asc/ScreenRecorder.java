/*
 * Runs a screen recorder as a standalone entry point and hands its controller binder to a client
 * app over permission-guarded broadcasts. main starts native code, sets the controller version,
 * registers a receiver for connection requests and then broadcasts the controller. When a request
 * carries a dispatcher binder, the controller is sent back through it; otherwise the connected
 * broadcast is repeated. The static frame-buffer methods all read whatever receiver the controller
 * holds and turn a missing receiver or a failed remote call into a default result, while uid 0
 * talks to the activity manager directly and other uids go through the current Application.
 */
package com.duowan.asc;

import android.app.Activity;
import android.app.ActivityManagerNative;
import android.app.ActivityThread;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IIntentReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import java.io.FileDescriptor;

public class ScreenRecorder {

    private static final String TAG = "Video Recorder - Screen Recorder";
    /** Held by the app the recorder serves: only it gets the controller and may ask for it. */
    public static final String PERMISSION = "com.duowan.asc.permission.SCREEN_RECORDER";

    /**
     * Expects at least three arguments: args[0] is the connected-broadcast action, args[1] the
     * action requests arrive on, args[2] the controller version as a decimal integer; a short
     * array or a non-numeric version throws after init but before anything is registered.
     */
    public static void main(final String[] args) {
        init();
        controller.setVersion(Integer.parseInt(args[2]));
        // Registering before broadcasting means a request sent in reply to the broadcast already
        // finds a receiver.
        registerRequestConnectBroadcastReceiver(args[1]);
        sendConnectedBroadcast(args[0], true);
    }
    
    /**
     * Returns the one shared forwarder, which exposes the static API as an IScreenRecorder
     * instance.
     */
    public static IScreenRecorder getScreenRecorder() {
        return forwarder;
    }
    
    public static void setContext(final IScreenRecorderContext context) {
        controller.setContext(context);
    }

    /**
     * Announces the existing controller again with INITIALIZING false; native state and the
     * request receiver are left as they are.
     */
    public static void reload(final String[] args) {
        sendConnectedBroadcast(args[0], false);
    }

    /**
     * Tears down native state first, then stops listening; the receiver objects are kept, so a
     * later registration reuses them.
     */
    public static void unload() {
        uninit();
        unregisterRequestConnectionReceiver();
    }

    /**
     * Performs the same teardown as unload.
     */
    public static void exit(int status) {
        unload();
    }

    /**
     * Null while the controller holds no frame-buffer receiver.
     */
    public static IBinder getFrameBufferReceiver() {
        IFrameBufferReceiver fbr = controller.getFrameBufferReceiver();
        return fbr == null ? null : fbr.asBinder();
    }
    
    /**
     * Returns 0 both when no receiver is held and when the remote call fails, so callers can't
     * tell these cases from a real zero width.
     */
    public static int getFrameBufferWidth() {
        IFrameBufferReceiver fbr = controller.getFrameBufferReceiver();
        int width = 0;
        if (fbr == null) {
            width = 0;
        } else {
            try {
				width = fbr.getBufferWidth();
			} catch (RemoteException e) {
				Log.e(TAG, "Failed to get frame buffer width");
			}
        }
        return width;
    }

    /**
     * Same 0 fallback as the width.
     */
    public static int getFrameBufferHeight() {
        IFrameBufferReceiver fbr = controller.getFrameBufferReceiver();
        int height = 0;
        if (fbr == null) {
            height = 0;
        } else {
            try {
				height = fbr.getBufferHeight();
			} catch (RemoteException e) {
				Log.e(TAG, "Failed to get frame buffer height");
			}
        }
        return height;
    }
    
    /**
     * Same 0 fallback as the width.
     */
    public static int getFrameRate() {
        IFrameBufferReceiver fbr = controller.getFrameBufferReceiver();
        int frameRate = 0;
        if (fbr == null) {
            frameRate = 0;
        } else {
            try {
				frameRate = fbr.getFrameRate();
			} catch (RemoteException e) {
				Log.e(TAG, "Failed to get frame rate");
			}
        }
        return frameRate;
    }
    
    /**
     * Does nothing without a receiver; a remote failure is only logged.
     */
    public static void notifyError(int errorCode) {
        IFrameBufferReceiver fbr = controller.getFrameBufferReceiver();
        if (fbr != null) {
            try {
				fbr.notifyError(errorCode);
			} catch (RemoteException e) {
				Log.e(TAG, "Failed to notify error");
			}
        }
    }
    
    /**
     * Returns the receiver's buffer index, or -1 when no receiver is held or the binder call
     * throws.
     */
    public static int dequeueBuffer(final int width, final int height, final int format) {
        int bufferIndex = -1;
        try {
            IFrameBufferReceiver fbr = controller.getFrameBufferReceiver();
            if (fbr != null) {
                bufferIndex = fbr.dequeueBuffer(width, height, format); 
            } else {
                Log.e(TAG, "Failed to get frame buffer receiver when dequeue buffer");
            }
        } catch (RemoteException ex) {
        	Log.e(TAG, "Exception occurs while dequeue buffer");
        }
        return bufferIndex;
    }
    
    /**
     * Hands the buffer at index back to the receiver; -1 on a missing receiver or remote failure,
     * otherwise the receiver's own result.
     */
    public static int queueBuffer(final int index, final int width, final int height, final int pixelFormat) {
        int result = -1;
        try {
            IFrameBufferReceiver fbr = controller.getFrameBufferReceiver();
            if (fbr != null) {
                result = fbr.queueBuffer(index, width, height, pixelFormat);
            } else {
                Log.e(TAG, "Failed to get frame buffer receiver when queue buffer");
            }
        } catch (RemoteException ex) {
        	Log.e(TAG, "Exception occurs while queue buffer");
        }
        return result;
    }
    
    /**
     * Same -1 fallback as queueBuffer.
     */
    public static int cancelBuffer(final int index, final int width, final int height, final int pixelFormat) {
        int result = -1;
        try {
            IFrameBufferReceiver fbr = controller.getFrameBufferReceiver();
            if (fbr != null) {
                result = fbr.cancelBuffer(index, width, height, pixelFormat);
            } else {
                Log.e(TAG, "Failed to get frame buffer receiver when cancel buffer");
            }
        } catch (RemoteException ex) {
        	Log.e(TAG, "Exception occurs while cancel buffer");
        }
        return result;
    }
    
    private static void sendConnectedBroadcast(final String action, final boolean initializing) {
        Intent intent = new Intent(action);
        // Limits delivery to receivers registered at run time, so no manifest-declared component
        // is started for this broadcast.
        intent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
        // The controller binder travels wrapped in a parcelable extra for the receiving side to
        // unwrap.
        intent.putExtra("com.duowan.asc.SCREEN_RECORDER_CONTORLLER", new BinderObjectParcelable(controller.asBinder()));
        // True only from main; reload and unanswered requests send false.
        intent.putExtra("com.duowan.asc.INITIALIZING", initializing);
        // A uid-0 process goes straight to the activity manager instead of through
        // ActivityThread.currentApplication(), with the same required permission.
        if (android.os.Process.myUid() == 0) {
			try {
				ActivityManagerNative.getDefault().broadcastIntent(
						null,
						intent,
						null,
						null, // resultTo
						Activity.RESULT_OK,
						null, // resultData
						null, // map
						PERMISSION, // requiredPermission
						-1, // appOp
						false, // serialized
						false, // sticky: a sticky broadcast couldn't require a permission
						0);
			} catch (RemoteException ex) {
				Log.e(TAG, "Failed to send broadcast: " + action);
			}
        } else {
            Application app = ActivityThread.currentApplication();
            // Only receivers holding PERMISSION get the controller.
            app.sendBroadcast(intent, PERMISSION);
        }
    }

    private static void registerRequestConnectBroadcastReceiver(final String action) {
        if (android.os.Process.myUid() == 0) {
            // Created once and reused, so unregistering later refers to the same binder that was
            // registered.
            if (intentReceiver == null) {
                intentReceiver = new RequestConnectionIntentReceiver();
            }
            IntentFilter intentFilter = new IntentFilter(action);
            try {
                // Here PERMISSION restricts who may send requests to this receiver.
                ActivityManagerNative.getDefault().registerReceiver(
                        null, // caller
                        null,  // packageName
                        intentReceiver,
                        intentFilter,
                        PERMISSION, // requiredPermission
                        0); // userId
            } catch (RemoteException ex) {
                Log.e(TAG, "Failed to register intent receiver");
            }    	
        } else {
        	if (broadcastReceiver == null) {
        	    broadcastReceiver = new RequestConnectionBroadcastReceiver();
            }
            IntentFilter intentFilter = new IntentFilter(action);
            Application app = ActivityThread.currentApplication();
            app.registerReceiver(broadcastReceiver, intentFilter, PERMISSION, null);
        }
    }

    private static void unregisterRequestConnectionReceiver() {
        // Branches on uid the same way as registration, so it only touches the receiver that path
        // created.
        if (android.os.Process.myUid() == 0) {
            if (intentReceiver != null) {
                try {
                    ActivityManagerNative.getDefault().unregisterReceiver(intentReceiver);
                } catch (RemoteException ex) {
                    Log.i(TAG, "Failed to unregister intent receiver");
                }
            }
        } else {
            if (broadcastReceiver != null) {
                Application app = ActivityThread.currentApplication();
                app.unregisterReceiver(broadcastReceiver);
            }
        }
    }
    
    /**
     * Native entry points; init runs from main and uninit from unload.
     */
    private static native boolean init();
    public static native void setMemory(final FileDescriptor memoryFd, final int memoryLength, final int accessMode);
    public static native int start(final int frameRate, final String bitRate);
    public static native int stop();
    private static native void uninit();

    private static class RequestConnectionBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void  onReceive(Context context, Intent intent) {
        }
    }
    /**
     * Handles connection requests on the uid-0 path.
     */
    private static class RequestConnectionIntentReceiver extends IIntentReceiver.Stub {

        @Override
		public void performReceive(Intent intent, int resultCode, String data, Bundle extras, boolean ordered, boolean sticky, int sentuser) {
        	IScreenRecorderDispatcher screenRecorderDispatcher = null;
        	// A request may carry a dispatcher binder; if so the controller is pushed to it
        	// directly.
        	BinderObjectParcelable parcelable = intent.getParcelableExtra("com.duowan.asc.SCREEN_RECORDER_DISPATCHER");
        	if (parcelable != null) {
        	    screenRecorderDispatcher = ScreenRecorderDispatcherProxy.asInterface(parcelable.getBinder());
            }
            if (screenRecorderDispatcher != null) {
                try {
                    screenRecorderDispatcher.dispatch(controller);
                } catch (RemoteException ex) {
                    Log.e(TAG, "Failed to dispatch Screen Recorder Controller");
                }
            } else {
            	// Without a dispatcher, answers by re-sending the connected broadcast on the
            	// action named in the request, marked as not initializing.
            	sendConnectedBroadcast(intent.getStringExtra("com.duowan.asc.action.CONNECTION_BROADCAST"), false);
            }
            try {
                // Reports completion to the activity manager itself, since this raw binder
                // receiver is not wrapped by a BroadcastReceiver that would do so.
                ActivityManagerNative.getDefault().finishReceiver(
                    this, resultCode, data, extras, false);
            } catch (RemoteException ex) {
                Log.e(TAG, "Couldn't finish broadcast to unregistered receiver");
            }
        }
    }

    /**
     * Adapts the static methods to IScreenRecorder; each call goes straight to the matching static
     * method, so all instances share one state.
     */
    private static class ScreenRecorderForwarder implements IScreenRecorder {

		@Override
		public void setContext(IScreenRecorderContext context) {
			ScreenRecorder.setContext(context);
		}

		@Override
		public IBinder getFrameBufferReceiver() {
			return ScreenRecorder.getFrameBufferReceiver();
		}

		@Override
		public int getFrameBufferWidth() {
			return ScreenRecorder.getFrameBufferWidth();
		}

		@Override
		public int getFrameBufferHeight() {
			return ScreenRecorder.getFrameBufferHeight();
		}

		@Override
		public int getFrameRate() {
			return ScreenRecorder.getFrameRate();
		}

		@Override
		public void notifyError(int errorCode) {
			ScreenRecorder.notifyError(errorCode);
		}
    	
        @Override
        public void exit(int status) {
            ScreenRecorder.exit(status);
        }
    }
    /**
     * Created at class load, before main runs, and shared by every static method and the request
     * receiver.
     */
    private static ScreenRecorderController controller = new ScreenRecorderController();
    private static IScreenRecorder forwarder = new ScreenRecorderForwarder();

    /**
     * At most one of these is used per process, picked by uid; both start null and are filled
     * lazily on registration.
     */
    private static RequestConnectionBroadcastReceiver broadcastReceiver = null;
    private static RequestConnectionIntentReceiver intentReceiver = null;
}
