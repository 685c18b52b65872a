package recorder;

import android.os.IBinder;

import com.duowan.asc.IScreenRecorder;
import com.duowan.asc.IScreenRecorderContext;

/**
 * Stand-in for the recorder class that the host's dex holds: it keeps what the entry hands it and
 * answers the frame size and rate that the host set before loading.
 */
public class ScreenRecorder implements IScreenRecorder {
    public static String[] args;
    public static int width, height, frameRate;
    private static final ScreenRecorder recorder = new ScreenRecorder();

    public IScreenRecorderContext context;

    public static void main(String[] args) {
        ScreenRecorder.args = args;
    }

    public static ScreenRecorder getScreenRecorder() {
        return recorder;
    }

    public void setContext(IScreenRecorderContext context) {
        this.context = context;
    }

    public IBinder getFrameBufferReceiver() {
        return null;
    }

    public int getFrameBufferWidth() {
        return width;
    }

    public int getFrameBufferHeight() {
        return height;
    }

    public int getFrameRate() {
        return frameRate;
    }

    public void notifyError(int code) {
    }

    public void exit(int errorCode) {
    }
}
