package com.duowan.asc;

import android.os.IInterface;

/**
 * The controller the Screen Recorder hands out in its connection broadcast.
 */
public interface IScreenRecorderController extends IInterface {
    /**
     * The descriptor of this interface.
     */
    public static final String DESCRIPTION = "com.duowan.asc.IScreenRecorderController";

    public void setVersion(int version);

    public void setContext(IScreenRecorderContext context);

    public IFrameBufferReceiver getFrameBufferReceiver();
}
