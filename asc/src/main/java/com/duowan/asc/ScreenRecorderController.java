/*
 * Local binder that attaches itself under DESCRIPTION, so queryLocalInterface on it returns this
 * object. It keeps the version and context it is given and forwards getFrameBufferReceiver to that
 * context.
 */
package com.duowan.asc;

import android.os.Binder;
import android.os.IBinder;

/**
 * The binder the Screen Recorder hands out: keeps the version and the context it is given.
 */
public class ScreenRecorderController extends Binder implements IScreenRecorderController {

    private int version;
    private IScreenRecorderContext context;

    public ScreenRecorderController() {
        attachInterface(this, DESCRIPTION);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    public void setVersion(int version) {
        this.version = version;
    }

    public int getVersion() {
        return version;
    }

    @Override
    public void setContext(IScreenRecorderContext context) {
        this.context = context;
    }

    @Override
    public IFrameBufferReceiver getFrameBufferReceiver() {
        // Read once into a local so a concurrent setContext(null) cannot slip between the null
        // check and the call; with no context the answer is null.
        IScreenRecorderContext current = context;
        return current == null ? null : current.getFrameBufferReceiver();
    }
}
