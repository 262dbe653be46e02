/*
 * Binder interface through which recorded frames reach the receiving side. The size and rate
 * getters tell the producer what to make, and an index returned by dequeueBuffer is passed back to
 * queueBuffer or cancelBuffer.
 */
package com.duowan.asc;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * Receives the frames the Screen Recorder captures.
 */
public interface IFrameBufferReceiver extends IInterface {

    public int getBufferWidth() throws RemoteException;

    public int getBufferHeight() throws RemoteException;

    public int getFrameRate() throws RemoteException;

    public void notifyError(int errorCode) throws RemoteException;

    public int dequeueBuffer(int width, int height, int format) throws RemoteException;

    public int queueBuffer(int index, int width, int height, int pixelFormat) throws RemoteException;

    public int cancelBuffer(int index, int width, int height, int pixelFormat) throws RemoteException;
}
