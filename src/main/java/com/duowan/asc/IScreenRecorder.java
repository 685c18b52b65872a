/*
 * Recorder side of the link: reports frame buffer size and frame rate, and receives its context.
 */
package com.duowan.asc;

import android.os.IBinder;

public interface IScreenRecorder {

    void setContext(IScreenRecorderContext context);

    IBinder getFrameBufferReceiver();

    int getFrameBufferWidth();

    int getFrameBufferHeight();

    int getFrameRate();

    void notifyError(int code);

    void exit(int errorCode);
}
