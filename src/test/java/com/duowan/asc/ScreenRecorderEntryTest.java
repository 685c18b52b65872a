/*
 * Drives ScreenRecorderEntry through main with a bundle from RecordingExample, then checks the
 * messages it logs under the tag "gasc" for each call made on it. Before each test, load runs main
 * for recorder.ScreenRecorder and takes the entry back from the context that recorder was given.
 * The record thread's looper only runs when advance is called, so frame captures and their pacing
 * by frame rate can be counted as "frame" log lines. EagerRecorder covers a recorder that calls
 * start from inside setContext, while main is still running.
 */
package com.duowan.asc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static recorder.RecordingExample.advance;
import static recorder.RecordingExample.bundle;

import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.Surface;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import recorder.ScreenRecorder;

@RunWith(RobolectricTestRunner.class)
public class ScreenRecorderEntryTest {
    /**
     * The context that main handed to the shared recorder, fetched anew in load before each test.
     */
    private ScreenRecorderEntry entry;

    /** A recorder that starts recording as soon as it is given its context. */
    public static class EagerRecorder extends ScreenRecorder {
        private static final EagerRecorder recorder = new EagerRecorder();

        public static ScreenRecorder getScreenRecorder() {
            return recorder;
        }

        @Override
        public void setContext(IScreenRecorderContext context) {
            super.setContext(context);
            // Starts recording while the context is still being handed over, before main has
            // returned.
            context.start(30, "eager.mp4");
        }
    }

    @Before
    public void load() {
        ScreenRecorderEntry.main(bundle("recorder.ScreenRecorder"));
        entry = (ScreenRecorderEntry) ScreenRecorder.getScreenRecorder().context;
    }

    /**
     * Keeps only gasc messages, in order; the first two always come from load, so tests index past
     * them.
     */
    private static List<String> log() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("gasc")) {
            messages.add(item.msg);
        }
        return messages;
    }

    private static int frames() {
        // Matches the 720x1280 size and landscape orientation (2) that bundle sets.
        return (int) log().stream().filter(m -> m.equals("frame 720x1280 orientation 2")).count();
    }

    @Test
    public void mainLoadsRecorderAndInitsNativeSide() {
        assertEquals(List.of("register", "init 720x1280 format 1"), log());
        // The recorder's main receives the two broadcast names and version 3 from the bundle, all
        // as strings.
        assertArrayEquals(new String[] {"recorder.CONNECTED", "recorder.REQUEST_CONNECT", "3"}, ScreenRecorder.args);
    }

    @Test
    public void missingRecorderClassInitsNothing() {
        // The failure message is logged under another tag, so it is looked up in getLogs while
        // log() must stay empty.
        ShadowLog.clear();
        ScreenRecorderEntry.main(bundle("recorder.Missing"));
        assertTrue(ShadowLog.getLogs().stream().anyMatch(i -> i.msg.equals("Failed to load class: recorder.Missing")));
        assertEquals(List.of(), log());
    }

    @Test
    public void startSetsFrameRateAndStarts() {
        entry.start(30, "game.mp4");
        // advance(0) runs what is already due on the record thread without moving the clock.
        advance(0);
        assertEquals(List.of("frame rate 30", "start"), log().subList(2, 4));
    }

    @Test
    public void bufferUpdatesCaptureFramesOnlyWhileRecordingPacedByFrameRate() {
        // An update before start must yield no frame; after start, at 10 per second, one frame is
        // due by 50 ms and a second once 150 ms have passed.
        ScreenRecorder.frameRate = 10;
        entry.notifyBufferUpdate();
        advance(0);
        assertEquals(0, frames());
        entry.start(10, "game.mp4");
        entry.notifyBufferUpdate();
        advance(0);
        advance(50);
        assertEquals(1, frames());
        advance(100);
        assertTrue(frames() >= 2);
    }

    @Test
    public void stopStopsNativeSideAndDropsQueuedFrames() {
        entry.start(30, "game.mp4");
        entry.notifyBufferUpdate();
        advance(0);
        entry.stop();
        advance(1000);
        // Advancing 1000 ms after stop adds no frame, so the count reported at stop stays 1.
        assertEquals("stop after 1 frames", log().get(log().size() - 1));
    }

    @Test
    public void exitEndsRecordingClearsAndEndsRecordThread() throws InterruptedException {
        entry.start(30, "game.mp4");
        entry.notifyBufferUpdate();
        advance(0);
        // The highest id picks the newest thread of that name, the one started by this test's
        // load.
        Thread recordThread = ShadowLooper.getAllLoopers().stream().map(Looper::getThread)
                .filter(t -> t.getName().equals("Reccord thread")).max(Comparator.comparingLong(Thread::getId)).get();
        entry.exit(0);
        recordThread.join(5000);
        assertFalse(recordThread.isAlive());
        assertEquals(List.of("stop after 1 frames", "clear"), log().subList(log().size() - 2, log().size()));
        // After exit, updates must no longer yield frames.
        entry.notifyBufferUpdate();
        advance(1000);
        assertEquals(1, frames());
    }

    @Test
    public void recorderThatStartsWhileLoadingRecords() {
        ScreenRecorderEntry.main(bundle(EagerRecorder.class.getName()));
        ((ScreenRecorderEntry) EagerRecorder.recorder.context).notifyBufferUpdate();
        advance(0);
        assertTrue(log().contains("start"));
        assertEquals(1, frames());
    }

    @Test
    public void setSurfaceHandsSurfaceOrNullToNativeSide() {
        // setSurface is static; a surface logs "surface set" and null logs "surface cleared".
        ScreenRecorderEntry.setSurface(new Surface(new SurfaceTexture(0)));
        ScreenRecorderEntry.setSurface(null);
        assertEquals(List.of("surface set", "surface cleared"), log().subList(2, 4));
    }
}
