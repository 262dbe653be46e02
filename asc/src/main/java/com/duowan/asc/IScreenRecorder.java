package com.duowan.asc;

import android.os.IBinder;

/**
 * The Screen Recorder as seen from the process that loaded it.
 */
public interface IScreenRecorder {

    public void setContext(IScreenRecorderContext context);

    public IBinder getFrameBufferReceiver();

    public int getFrameBufferWidth();

    public int getFrameBufferHeight();

    public int getFrameRate();

    public void notifyError(int errorCode);

    public void exit(int status);
}
