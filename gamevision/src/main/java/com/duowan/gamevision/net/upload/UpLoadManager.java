/*
 * Process-wide front end to UpLoadService: a lazily created singleton binds to the service and
 * forwards listener, query and cancel calls to it once connected. Binding is asynchronous, so
 * listeners registered before the connection are queued in mListenerList; onServiceConnected hands
 * them over and then clears the queue. Uploads start through startService, independent of binding.
 * Cancellation and task queries act only while a service reference is held.
 */
package com.duowan.gamevision.net.upload;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import com.duowan.gamevision.bean.LocalVideo;
import com.duowan.gamevision.services.UpLoadService;

import java.util.List;
import java.util.Vector;

public class UpLoadManager {

    private static final String TAG = "RecordMaster_UpLoadManager ";

    private static UpLoadManager mManager;
    private Context mContext;
    private UpLoadService mService;
    private boolean mBound;

    private Vector<UploadListener> mListenerList;

    private UpLoadManager(Context context) {
        mContext = context;
    }

    public static UpLoadManager getInstance(Context context) {
        if (mManager == null) {

            // The application context is kept so the singleton does not hold on to the caller's
            // Activity or Service.
            mManager = new UpLoadManager(context.getApplicationContext());
        }
        return mManager;
    }

    /**
     * bindService returns before onServiceConnected runs, so a first call while unbound starts
     * binding and normally returns null. Later calls, once connected, return the service's list.
     */
    public synchronized List<LocalVideo> getUploadTask() {
        List<LocalVideo> list = null;
        if (mService == null) {
            Intent intent = new Intent(mContext, UpLoadService.class);
            mBound = mContext.bindService(intent, conn, Context.BIND_AUTO_CREATE);
            if (mService != null) {
                list = mService.getUploadTask();
            }
        } else {
            list = mService.getUploadTask();
        }

        return list;
    }

    public void removeUploadListener(UploadListener listener) {
        if (mListenerList != null) {
            mListenerList.remove(listener);
        }
        if (mService != null) {
            mService.removeUploadListener(listener);
        }

        // Unbinds only when no queued listener remains; a later call binds again.
        if (mBound && (mListenerList == null || mListenerList.size() == 0)) {
            mContext.unbindService(conn);
            mBound = false;
            mService = null;
        }
    }

    /**
     * A null listener is ignored. While unbound, each call starts a bind and queues the listener;
     * once connected, the listener goes straight to the service.
     */
    public void setUploadListener(UploadListener listener) {
        if (listener != null) {
            if (mService == null) {
                Intent intent = new Intent(mContext, UpLoadService.class);
                mBound = mContext.bindService(intent, conn, Context.BIND_AUTO_CREATE);
                if (mListenerList == null) {
                    mListenerList = new Vector<UploadListener>();
                }
                mListenerList.add(listener);
            } else {
                mService.setUploadListener(listener);
            }
        }
    }

    public void startTask(String videoPath) {
        Intent intent = new Intent(mContext, UpLoadService.class);
        Bundle bundle = new Bundle();
        bundle.putString("video_path", videoPath);
        intent.putExtras(bundle);
        // Hands the path to the service in the "video_path" extra; the service is started even if
        // nothing is bound.
        mContext.startService(intent);
    }

    public void cancelTask(String videoPath) {
        // Does nothing while no service is bound, so a cancel issued before the connection has no
        // effect.
        if (mService != null) {
            mService.cancelTask(videoPath);
        }
    }

    public void cancelAllTask() {
        if (mService != null) {
            mService.cancelAllTask();
        }
    }

    ServiceConnection conn = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast assumes the binder is the service's LocalBinder; any other binder throws
            // ClassCastException.
            UpLoadService.LocalBinder binder = (UpLoadService.LocalBinder) service;
            mService = binder.getService();
            if (mListenerList != null) {
                // hand all pending listeners to the service, then forget them
                for (int i = 0; i < mListenerList.size(); i++) {
                    UploadListener listener = mListenerList.get(i);
                    mService.setUploadListener(listener);
                }
                mListenerList.clear();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };

}
