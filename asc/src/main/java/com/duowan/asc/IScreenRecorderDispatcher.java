package com.duowan.asc;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Passes a Screen Recorder Controller object to the Screen Recorder.
 * 
 */
public interface IScreenRecorderDispatcher extends IInterface {
    /**
     * The descriptor of this interface.
     */
    public static final String DESCRIPTION = "com.duowan.asc.IScreenRecorderControllerDispatcher";

    /**
     * The transaction id of dispatch interface.
     */
    public static final int DISPATCH_TRANSACTION = IBinder.FIRST_CALL_TRANSACTION;

    /**
     * Dispatch Screen Recorder Controller to the Screen Recorder.
     * 
     * @param screenRecorderController
     *            Screen Recorder Controller to dispatch.
     */
    public void  dispatch(IScreenRecorderController screenRecorderController) throws RemoteException;
}
