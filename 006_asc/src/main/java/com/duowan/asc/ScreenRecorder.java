/*
 * Bridges a native screen recorder and a remote frame buffer receiver, which it reaches through
 * the shared controller. main starts the native side, stores the version, registers a receiver for
 * connection requests and then broadcasts the controller's binder so the permitted app can
 * connect. The buffer and query methods look up the receiver on every call and return -1 or 0 when
 * it is absent or the remote call fails. Each platform call takes one of two paths: under uid 0 it
 * goes straight to the activity manager, otherwise through the current application. unload
 * reverses main.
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
     * Shared by every static method here; its receiver can be null until a connection has been
     * made, which is why each forwarding method checks it.
     */
    static ScreenRecorderController controller = new ScreenRecorderController();
    /**
     * Created once at class load and handed out unchanged by getScreenRecorder.
     */
    private static IScreenRecorder screenRecorder = new ScreenRecorderForwarder();
    /**
     * Only one of these two receivers is used, chosen by uid; each is created lazily on first
     * registration and reused afterwards.
     */
    private static RequestConnectionBroadcastReceiver broadcastReceiver = null;
    private static RequestConnectionIntentReceiver intentReceiver = null;
    
    private static void registerConnectionReceiver(String filterAction) {
        // Running as root there is no application context, so talk to the activity manager directly
        if (Process.myUid() == 0) {
            if (ScreenRecorder.intentReceiver == null) {
                ScreenRecorder.intentReceiver = new RequestConnectionIntentReceiver();
            }
            
            IntentFilter filter = new IntentFilter(filterAction);
            try {
                // Passing PERMISSION means only senders that hold it can deliver intents to this
                // receiver.
                ActivityManagerNative.getDefault().registerReceiver(null, null,
                        ScreenRecorder.intentReceiver, filter, PERMISSION);
            } catch (RemoteException e) {
                Log.e("Video Recorder - Screen Recorder",
                        "Failed to register intent receiver");
            }
        } else {
            if (ScreenRecorder.broadcastReceiver == null) {
                ScreenRecorder.broadcastReceiver = new RequestConnectionBroadcastReceiver();
            }
            
            IntentFilter filter = new IntentFilter(filterAction);
            // A null scheduler makes the receiver run on the application's main thread.
            ActivityThread.currentApplication().registerReceiver(
                    ScreenRecorder.broadcastReceiver, filter, PERMISSION, null);
        }
    }
    
    /**
     * The controller's binder is wrapped in a parcelable so it can travel in the intent extras;
     * initializing tells the receiving side whether this broadcast is the first one or a reload.
     */
    static void sendConnectionBroadcast(String action, boolean initializing) {
        Intent intent = new Intent(action);
        // Restricts delivery to receivers registered at runtime, so no app is launched just to
        // receive this intent.
        intent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
        intent.putExtra("com.duowan.asc.SCREEN_RECORDER_CONTORLLER",
                new BinderObjectParcelable(ScreenRecorder.controller.asBinder()));
        intent.putExtra("com.duowan.asc.INITIALIZING", initializing);
        
        if (Process.myUid() == 0) {
            try {
                // not sticky: a sticky broadcast couldn't require a permission
                ActivityManagerNative.getDefault().broadcastIntent(null, intent, null,
                        null, Activity.RESULT_OK, null, null, PERMISSION,
                        false, false, 0);
            } catch (RemoteException e) {
                Log.e("Video Recorder - Screen Recorder",
                        "Failed to send broadcast: " + action);
            }
        } else {
            // Only receivers holding PERMISSION get the intent.
            ActivityThread.currentApplication().sendBroadcast(intent, PERMISSION);
        }
    }
    
    /**
     * Unregisters only the receiver that belongs to the current uid path; if that one was never
     * created, nothing happens.
     */
    private static void unregisterConnectionReceiver() {
        if (Process.myUid() == 0) {
            if (ScreenRecorder.intentReceiver != null) {
                try {
                    ActivityManagerNative.getDefault().unregisterReceiver(
                            ScreenRecorder.intentReceiver);
                } catch (RemoteException e) {
                    Log.i("Video Recorder - Screen Recorder",
                            "Failed to unregister intent receiver");
                }
            }
        } else if (ScreenRecorder.broadcastReceiver != null) {
            ActivityThread.currentApplication().unregisterReceiver(
                    ScreenRecorder.broadcastReceiver);
        }
    }
    
    /**
     * Returns the receiver's result, or -1 when there is no receiver or the remote call throws, so
     * -1 is the failure value the caller sees.
     */
    public static int cancelBuffer(int minFrameBuffers, int width, int height,
            int format) {
        int result = -1;
        
        try {
            IFrameBufferReceiver r = ScreenRecorder.controller.getReceiver();
            if (r != null) {
                result = r.cancelBuffer(minFrameBuffers, width, height, format);
            } else {
                Log.e("Video Recorder - Screen Recorder",
                        "Failed to get frame buffer receiver when cancel buffer");
            }
        } catch (RemoteException e) {
            Log.e("Video Recorder - Screen Recorder",
                    "Exception occurs while cancel buffer");
        }
        
        return result;
    }
    
    /**
     * Uses the same -1 convention as cancelBuffer.
     */
    public static int dequeueBuffer(int width, int height, int format) {
        int result = -1;
        
        try {
            IFrameBufferReceiver r = ScreenRecorder.controller.getReceiver();
            if (r != null) {
                result = r.dequeueBuffer(width, height, format);
            } else {
                Log.e("Video Recorder - Screen Recorder",
                        "Failed to get frame buffer receiver when dequeue buffer");
            }
        } catch (RemoteException e) {
            Log.e("Video Recorder - Screen Recorder",
                    "Exception occurs while dequeue buffer");
        }
        
        return result;
    }
    
    /**
     * Teardown is delegated entirely to unload.
     */
    public static void exit(int returnCode) {
        unload();
    }
    
    /**
     * Unlike the buffer calls, this returns 0 on a missing receiver or a remote failure, as do the
     * width and frame rate queries.
     */
    public static int getFrameBufferHeight() {
        int result = 0;
        
        IFrameBufferReceiver r = ScreenRecorder.controller.getReceiver();
        if (r != null) {
            try {
                result = r.getBufferHeight();
            } catch (RemoteException e) {
                Log.e("Video Recorder - Screen Recorder",
                        "Failed to get frame buffer height");
            }
        }
        
        return result;
    }
    
    /**
     * Returns null until a receiver is connected, so callers must check for it.
     */
    public static IBinder getFrameBufferReceiver() {
        IFrameBufferReceiver r = ScreenRecorder.controller.getReceiver();
        return r == null ? null : r.asBinder();
    }
    
    public static int getFrameBufferWidth() {
        int result = 0;
        
        IFrameBufferReceiver r = ScreenRecorder.controller.getReceiver();
        if (r != null) {
            try {
                result = r.getBufferWidth();
            } catch (RemoteException e) {
                Log.e("Video Recorder - Screen Recorder",
                        "Failed to get frame buffer width");
            }
        }
        
        return result;
    }
    
    public static int getFrameRate() {
        int result = 0;
        
        IFrameBufferReceiver r = ScreenRecorder.controller.getReceiver();
        if (r != null) {
            try {
                result = r.getFrameRate();
            } catch (RemoteException e) {
                Log.e("Video Recorder - Screen Recorder", "Failed to get frame rate");
            }
        }
        
        return result;
    }
    
    public static IScreenRecorder getScreenRecorder() {
        return ScreenRecorder.screenRecorder;
    }
    
    private static native boolean init();
    
    // args: [0] broadcast action, [1] connection request action, [2] version
    public static void main(String[] args) {
        // Native setup runs first. The receiver is registered before the broadcast so that a
        // connection request answering it has somewhere to arrive.
        init();
        // args[2] must parse as an int, or a NumberFormatException is thrown; fewer than three
        // arguments throws an ArrayIndexOutOfBoundsException.
        ScreenRecorder.controller.setVersion(Integer.parseInt(args[2]));
        
        registerConnectionReceiver(args[1]);
        sendConnectionBroadcast(args[0], true);
    }
    
    /**
     * Without a connected receiver the error is dropped without a log entry.
     */
    public static void notifyError(int errorCode) {
        IFrameBufferReceiver r = ScreenRecorder.controller.getReceiver();
        if (r != null) {
            try {
                r.notifyError(errorCode);
            } catch (RemoteException e) {
                Log.e("Video Recorder - Screen Recorder", "Failed to notify error");
            }
        }
    }
    
    /**
     * Uses the same -1 convention as cancelBuffer.
     */
    public static int queueBuffer(int size, int width, int height, int format) {
        int result = -1;
        
        try {
            IFrameBufferReceiver r = ScreenRecorder.controller.getReceiver();
            if (r != null) {
                result = r.queueBuffer(size, width, height, format);
            } else {
                Log.e("Video Recorder - Screen Recorder",
                        "Failed to get frame buffer receiver when queue buffer");
            }
        } catch (RemoteException e) {
            Log.e("Video Recorder - Screen Recorder",
                    "Exception occurs while queue buffer");
        }
        
        return result;
    }
    
    /**
     * Re-announces the controller with initializing false and keeps the existing receiver
     * registration; only args[0] is read.
     */
    public static void reload(String[] args) {
        sendConnectionBroadcast(args[0], false);
    }
    
    public static void setContext(IScreenRecorderContext context) {
        ScreenRecorder.controller.setContext(context);
    }
    
    public static native void setMemory(FileDescriptor fd, int offset, int size);
    
    public native static int start(int codecType, String configPath);
    
    public native static int stop();
    
    private static native void uninit();
    
    /**
     * The native side is torn down before the connection receiver is removed.
     */
    public static void unload() {
        uninit();
        unregisterConnectionReceiver();
    }
}
