package com.duowan.asc;

/**
 * The side that receives the recorded frames: hands its frame buffer receiver to the Screen Recorder.
 */
public interface IScreenRecorderContext {

    public IFrameBufferReceiver getFrameBufferReceiver();
}
