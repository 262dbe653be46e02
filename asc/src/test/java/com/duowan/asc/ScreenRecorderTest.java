/*
 * Robolectric tests of the recorder's connection broadcast and of how its frame buffer calls are
 * forwarded. A receiver registered for the first argument's action collects each connection
 * broadcast. controllerOf pulls the controller out of one, and the tests give it a context that
 * wraps FakeReceiver, whose log records the forwarded calls in order. tearDown clears the static
 * context after every test so one test's receiver is not seen by the next.
 */
package com.duowan.asc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ScreenRecorderTest {

    /**
     * The connection action, the request action and the version, in that order: the tests expect a
     * receiver for the second while running and a controller version of 3.
     */
    private static final String[] ARGS = {"app.action.CONNECTED", "app.action.REQUEST_CONNECTION", "3"};

    /**
     * Filled on the main looper, so each test idles it before counting.
     */
    private final List<Intent> connections = new ArrayList<Intent>();

    @After
    public void tearDown() {
        // The context is held statically, so without this a context set in one test would still
        // answer in the next.
        ScreenRecorder.setContext(null);
    }

    /**
     * Broadcasts reach this receiver only once ShadowLooper.idleMainLooper runs the main looper.
     */
    private Application listen() {
        Application app = RuntimeEnvironment.getApplication();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                connections.add(intent);
            }
        }, new IntentFilter(ARGS[0]));
        return app;
    }

    private static IScreenRecorderController controllerOf(Intent intent) {
        BinderObjectParcelable parcelable = intent.getParcelableExtra("com.duowan.asc.SCREEN_RECORDER_CONTORLLER");
        // The cast works because the controller attached itself under DESCRIPTION and everything
        // runs in one process, so the local interface is the controller object itself.
        return (IScreenRecorderController) parcelable.getBinder().queryLocalInterface(IScreenRecorderController.DESCRIPTION);
    }

    @Test
    public void controllerGoesOnlyToAppsHoldingThePermission() {
        Application app = listen();
        // The permission is not yet granted, so the broadcast must not be delivered.
        ScreenRecorder.main(ARGS);
        ShadowLooper.idleMainLooper();
        assertEquals(0, connections.size());

        ((ShadowApplication) Shadow.extract(app)).grantPermissions(ScreenRecorder.PERMISSION);
        // After granting, reload sends the broadcast again and this time it arrives once.
        ScreenRecorder.reload(ARGS);
        ShadowLooper.idleMainLooper();
        assertEquals(1, connections.size());
        // Ends the recorder so its request receiver does not outlive the test.
        ScreenRecorder.exit(0);
    }

    @Test
    public void mainConnectsAndFrameBufferCallsReachTheAppsReceiver() {
        Application app = listen();
        ((ShadowApplication) Shadow.extract(app)).grantPermissions(ScreenRecorder.PERMISSION);
        ScreenRecorder.main(ARGS);
        ShadowLooper.idleMainLooper();

        // main registers a receiver for the request action; the end of this test checks that exit
        // removes it.
        assertTrue(((ShadowApplication) Shadow.extract(app)).hasReceiverForIntent(new Intent(ARGS[1])));
        assertEquals(1, connections.size());
        // The broadcast from main carries INITIALIZING true; the one from reload carries false,
        // checked below with the opposite default.
        assertTrue(connections.get(0).getBooleanExtra("com.duowan.asc.INITIALIZING", false));
        IScreenRecorderController controller = controllerOf(connections.get(0));
        assertEquals(3, ((ScreenRecorderController) controller).getVersion());

        // no context yet: the code's defaults
        assertNull(ScreenRecorder.getFrameBufferReceiver());
        // With no context the recorder answers 0 for the width and -1 for buffer calls, and
        // nothing reaches a receiver.
        assertEquals(0, ScreenRecorder.getFrameBufferWidth());
        assertEquals(-1, ScreenRecorder.dequeueBuffer(720, 1280, 1));
        assertEquals(-1, ScreenRecorder.queueBuffer(0, 720, 1280, 1));

        final FakeReceiver receiver = new FakeReceiver();
        controller.setContext(new IScreenRecorderContext() {
            @Override
            public IFrameBufferReceiver getFrameBufferReceiver() {
                return receiver;
            }
        });
        // The recorder object forwards to the same receiver as the static methods.
        IScreenRecorder recorder = ScreenRecorder.getScreenRecorder();
        assertSame(receiver, recorder.getFrameBufferReceiver());
        assertEquals(720, recorder.getFrameBufferWidth());
        assertEquals(1280, recorder.getFrameBufferHeight());
        assertEquals(25, recorder.getFrameRate());
        // FakeReceiver's index 2 comes back unchanged and is then used to queue and cancel that
        // buffer.
        assertEquals(2, ScreenRecorder.dequeueBuffer(720, 1280, 1));
        assertEquals(0, ScreenRecorder.queueBuffer(2, 720, 1280, 1));
        assertEquals(0, ScreenRecorder.cancelBuffer(2, 720, 1280, 1));
        recorder.notifyError(7);
        // One log entry per call, in call order, proves each call reached the receiver exactly
        // once with its arguments.
        assertEquals("dequeue 720x1280/1,queue 2,cancel 2,error 7", receiver.calls);

        ScreenRecorder.reload(ARGS);
        ShadowLooper.idleMainLooper();
        assertEquals(2, connections.size());
        assertFalse(connections.get(1).getBooleanExtra("com.duowan.asc.INITIALIZING", true));

        recorder.exit(0);
        assertFalse(((ShadowApplication) Shadow.extract(app)).hasReceiverForIntent(new Intent(ARGS[1])));
    }

    @Test
    public void dispatcherProxyWritesTokenAndController() throws Exception {
        final List<IBinder> dispatched = new ArrayList<IBinder>();
        Binder dispatcher = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                // Acts as the remote dispatcher: it checks the transaction code and the interface
                // token the proxy writes first, then reads the controller binder.
                assertEquals(IScreenRecorderDispatcher.DISPATCH_TRANSACTION, code);
                data.enforceInterface(IScreenRecorderDispatcher.DESCRIPTION);
                dispatched.add(data.readStrongBinder());
                // The reply starts with the success header.
                reply.writeNoException();
                return true;
            }
        };
        ScreenRecorderController controller = new ScreenRecorderController();
        ScreenRecorderDispatcherProxy.asInterface(dispatcher).dispatch(controller);
        assertEquals(1, dispatched.size());
        assertSame(controller, dispatched.get(0));
        // A null binder gives a null interface rather than a proxy.
        assertNull(ScreenRecorderDispatcherProxy.asInterface(null));
    }

    /**
     * Answers a fixed 720x1280 at 25 frames and buffer index 2, and appends every error and buffer
     * call to calls.
     */
    private static class FakeReceiver extends Binder implements IFrameBufferReceiver {
        String calls = "";

        private void log(String call) {
            // Entries are separated by commas, with none before the first.
            calls += (calls.isEmpty() ? "" : ",") + call;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public int getBufferWidth() {
            return 720;
        }

        @Override
        public int getBufferHeight() {
            return 1280;
        }

        @Override
        public int getFrameRate() {
            return 25;
        }

        @Override
        public void notifyError(int errorCode) {
            log("error " + errorCode);
        }

        @Override
        public int dequeueBuffer(int width, int height, int format) {
            log("dequeue " + width + "x" + height + "/" + format);
            return 2;
        }

        @Override
        public int queueBuffer(int index, int width, int height, int pixelFormat) {
            log("queue " + index);
            return 0;
        }

        @Override
        public int cancelBuffer(int index, int width, int height, int pixelFormat) {
            log("cancel " + index);
            return 0;
        }
    }
}
