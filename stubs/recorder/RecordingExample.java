package recorder;

import static org.robolectric.Shadows.shadowOf;

import android.content.res.Configuration;
import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.os.Looper;
import android.view.Surface;

import com.duowan.asc.IScreenRecorderContext;
import com.duowan.asc.ScreenRecorderEntry;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * Example: does the host's part, loading the entry into a game that draws a few frames while it
 * records. Run it with `mvn -B -q test -Dtest=RecordingExample`.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordingExample {

    /** The bundle that the host hands to ScreenRecorderEntry.main, for a 720x1280 landscape game. */
    public static Bundle bundle(String recorderClass) {
        Bundle bundle = new Bundle();
        bundle.putString("com.duowan.asc.SCREEN_RECORDER_LIBGASC_PATH", new File("target/libgasc.so").getAbsolutePath());
        bundle.putString("com.duowan.asc.SCREEN_RECORDER_JASC_PATH", "recorder.dex");
        bundle.putString("com.duowan.asc.SCREEN_RECORDER_ENTRY", recorderClass);
        bundle.putString("com.duowan.asc.SCREEN_RECORDER_TARGET_CONNECTED_BROADCAST", "recorder.CONNECTED");
        bundle.putString("com.duowan.asc.SCREEN_RECORDER_REQUEST_CONNECT_BROADCAST", "recorder.REQUEST_CONNECT");
        bundle.putInt("com.duowan.asc.SCREEN_RECORDER_VERSION", 3);
        bundle.putInt("key.game.recorder.width", 720);
        bundle.putInt("key.game.recorder.height", 1280);
        bundle.putInt("key.game.recorder.orientation", Configuration.ORIENTATION_LANDSCAPE);
        ScreenRecorder.width = 720;
        ScreenRecorder.height = 1280;
        ScreenRecorder.frameRate = 30;
        return bundle;
    }

    /** Advances the clock, then waits until the record thread has handled what is due. */
    public static void advance(long ms) {
        ShadowSystemClock.advanceBy(Duration.ofMillis(ms));
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().getName().equals("Reccord thread") && looper.getThread().isAlive()) {
                shadowOf(looper).idle();
            }
        }
    }

    @Test
    public void record() {
        ShadowLog.stream = System.out;
        ScreenRecorderEntry.main(bundle("recorder.ScreenRecorder"));
        ScreenRecorderEntry.setSurface(new Surface(new SurfaceTexture(0)));
        IScreenRecorderContext context = ScreenRecorder.getScreenRecorder().context;
        context.start(30, "game.mp4");
        for (int i = 0; i < 5; i++) {
            ((ScreenRecorderEntry) context).notifyBufferUpdate();
            advance(1000 / 30);
        }
        context.stop();
        advance(0);
    }
}
