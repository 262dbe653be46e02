/*
 * Runs as a standalone entry point that publishes a controller binder to a client app and then
 * forwards frame-buffer traffic between native code and that client. main initialises the native
 * side, records a version on the shared controller, registers a receiver for connection requests
 * and broadcasts the controller. The receiver held by the controller is the path every buffer,
 * size, rate and error call goes through. When the process runs as uid 0 it talks to the activity
 * manager directly; otherwise it uses the current Application context, and both paths require
 * PERMISSION.
 */
package com.duowan.asc;

import android.app.Activity;
import android.app.ActivityManagerNative;
import android.app.ActivityThread;
import android.app.Application;
import android.content.Context;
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
     * Shared state for the whole class: main and setContext write into it, sendConnectionBroadcast
     * ships its binder, and every frame-buffer method reads the receiver from it.
     */
    static ScreenRecorderController controller = new ScreenRecorderController();
    private static IScreenRecorder screenRecorder = new ScreenRecorderForwarder();

    /**
     * Only one of these two is used, chosen by uid; each is created on first registration and
     * kept, so later registrations reuse the same instance.
     */
    private static RequestConnectionBroadcastReceiver broadcastReceiver = null;
    private static RequestConnectionIntentReceiver intentReceiver = null;

    private static void registerConnectionReceiver(String connectionAction) {
        // uid 0 goes straight to the activity manager service with a null caller, because it does
        // not rely on an Application context.
        if (Process.myUid() == 0) {
            if (intentReceiver == null)
                intentReceiver = new RequestConnectionIntentReceiver();

            IntentFilter intentFilter = new IntentFilter(connectionAction);
            try {
                ActivityManagerNative.getDefault().registerReceiver(null, null, intentReceiver,
                        intentFilter, PERMISSION, 0);
            } catch (RemoteException e) {
                Log.e("Video Recorder - Screen Recorder", "Failed to register intent receiver");
            }
        } else {
            if (broadcastReceiver == null) {
                broadcastReceiver = new RequestConnectionBroadcastReceiver();
            }

            IntentFilter intentFilter = new IntentFilter(connectionAction);
            Context context = ActivityThread.currentApplication();
            context.registerReceiver(broadcastReceiver, intentFilter, PERMISSION, null);
        }
    }

    static void sendConnectionBroadcast(String connectionAction, boolean first) {
        Intent intent = new Intent(connectionAction);
        // Restricts delivery to receivers registered at runtime, so manifest-declared receivers
        // are not started by this broadcast.
        intent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);

        intent.putExtra("com.duowan.asc.SCREEN_RECORDER_CONTORLLER", new BinderObjectParcelable(
                controller.asBinder()));
        // main passes true and reload passes false, letting the receiving side tell first contact
        // from a reconnect.
        intent.putExtra("com.duowan.asc.INITIALIZING", first);

        if (Process.myUid() == 0) {
            try {
                // not sticky: a sticky broadcast couldn't require a permission
                ActivityManagerNative.getDefault().broadcastIntent(null, intent, null, null, Activity.RESULT_OK,
                        null, null, PERMISSION, false, false, 0);
            } catch (RemoteException e) {
                Log.e("Video Recorder - Screen Recorder", "Failed to send broadcast: " + connectionAction);
            }
        } else {
            Application application = ActivityThread.currentApplication();
            application.sendBroadcast(intent, PERMISSION);
        }
    }

    private static void unregisterConnectionReceiver() {
        // Mirrors the uid split in registerConnectionReceiver; the fields are not cleared, so a
        // later registration reuses them.
        if (Process.myUid() == 0) {
            if (intentReceiver != null) {
                try {
                    ActivityManagerNative.getDefault().unregisterReceiver(intentReceiver);
                } catch (RemoteException e) {
                    Log.i("Video Recorder - Screen Recorder", "Failed to unregister intent receiver");
                }
            }
        } else if (broadcastReceiver != null) {
            Application application = ActivityThread.currentApplication();
            application.unregisterReceiver(broadcastReceiver);
        }
    }

    private static native boolean init();

    private static native void uninit();

    public static native int start(int mode, String subMode);

    public static native int stop();

    public static native void setMemory(FileDescriptor fd, int offset, int length);

    /**
     * Returns the receiver's result, or -1 when no receiver is set or the remote call throws;
     * dequeueBuffer and queueBuffer follow the same pattern.
     */
    public static int cancelBuffer(int index, int left, int right, int bottom) {
        int result = -1;
        try {
            IFrameBufferReceiver receiver = controller.getFrameBufferReceiver();

            if (receiver != null)
                result = receiver.cancelBuffer(index, left, right, bottom);
            else
                Log.e("Video Recorder - Screen Recorder",
                        "Failed to get frame buffer receiver when cancel buffer");
        } catch (RemoteException e) {
            Log.e("Video Recorder - Screen Recorder", "Exception occurs while cancel buffer");
        }
        return result;
    }

    public static int dequeueBuffer(int index, int timeout, int start) {
        int result = -1;
        try {
            IFrameBufferReceiver receiver = controller.getFrameBufferReceiver();

            if (receiver != null)
                result = receiver.dequeueBuffer(index, timeout, start);
            else
                Log.e("Video Recorder - Screen Recorder",
                        "Failed to get frame buffer receiver when dequeue buffer");
        } catch (RemoteException e) {
            Log.e("Video Recorder - Screen Recorder", "Exception occurs while dequeue buffer");
        }
        return result;
    }

    /**
     * The exit code is ignored; this only unloads.
     */
    public static void exit(int code) {
        unload();
    }

    /**
     * Returns 0 both when no receiver is set (without logging) and when the remote call fails, so
     * callers cannot tell 0 from failure; width and frame rate behave the same way.
     */
    public static int getFrameBufferHeight() {
        int result = 0;
        IFrameBufferReceiver receiver = controller.getFrameBufferReceiver();

        if (receiver != null) {
            try {
                result = receiver.getBufferHeight();
            } catch (RemoteException e) {
                Log.e("Video Recorder - Screen Recorder", "Failed to get frame buffer height");
            }
        }
        return result;
    }

    /**
     * Hands out the raw binder, or null when no receiver has been set on the controller.
     */
    public static IBinder getFrameBufferReceiver() {
        IFrameBufferReceiver receiver = controller.getFrameBufferReceiver();
        if (receiver == null)
            return null;
        else
            return receiver.asBinder();
    }

    public static int getFrameBufferWidth() {
        int result = 0;
        IFrameBufferReceiver receiver = controller.getFrameBufferReceiver();

        if (receiver != null) {
            try {
                result = receiver.getBufferWidth();
            } catch (RemoteException e) {
                Log.e("Video Recorder - Screen Recorder", "Failed to get frame buffer width");
            }
        }
        return result;
    }

    public static int getFrameRate() {
        int result = 0;
        IFrameBufferReceiver receiver = controller.getFrameBufferReceiver();

        if (receiver != null) {
            try {
                result = receiver.getFrameRate();
            } catch (RemoteException e) {
                Log.e("Video Recorder - Screen Recorder", "Failed to get frame rate");
            }
        }
        return result;
    }

    public static IScreenRecorder getScreenRecorder() {
        return screenRecorder;
    }

    /**
     * Entry point of screen recorder in Java layer
     */
    public static void main(String[] parameters) {
        // Native setup comes first. parameters must hold at least three entries: [0] is the action
        // to broadcast, [1] the action to listen on, [2] an integer version. Fewer entries, or a
        // non-integer in [2], throw before anything is registered.
        init();

        // The version is set before the broadcast so that the controller handed out already
        // carries it.
        controller.setVersion(Integer.parseInt(parameters[2]));
        registerConnectionReceiver(parameters[1]);
        sendConnectionBroadcast(parameters[0], true);
    }

    /**
     * Errors are dropped silently when no receiver is set.
     */
    public static void notifyError(int errorCode) {
        IFrameBufferReceiver receiver = controller.getFrameBufferReceiver();

        if (receiver != null) {
            try {
                receiver.notifyError(errorCode);
            } catch (RemoteException e) {
                Log.e("Video Recorder - Screen Recorder", "Failed to notify error");
            }
        }
    }

    public static int queueBuffer(int index, int left, int right, int bottom) {
        int result = -1;
        try {
            IFrameBufferReceiver receiver = controller.getFrameBufferReceiver();

            if (receiver != null)
                result = receiver.queueBuffer(index, left, right, bottom);
            else
                Log.e("Video Recorder - Screen Recorder",
                        "Failed to get frame buffer receiver when queue buffer");
        } catch (RemoteException e) {
            Log.e("Video Recorder - Screen Recorder", "Exception occurs while queue buffer");
        }
        return result;
    }

    /**
     * Only rebroadcasts the controller with the initialising flag false; it does not call init or
     * register again, so it assumes main has already run.
     */
    public static void reload(String[] parameters) {
        sendConnectionBroadcast(parameters[0], false);
    }

    /**
     * The context goes onto the same controller that the broadcasts expose.
     */
    public static void setContext(IScreenRecorderContext context) {
        controller.setContext(context);
    }

    public static void unload() {
        // Native teardown runs before the receiver is removed, so a connection request arriving in
        // between can still reach the receiver.
        uninit();
        unregisterConnectionReceiver();
    }
}
