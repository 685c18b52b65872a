/*
 * Boots a screen recorder from a Bundle: main starts a background HandlerThread, then loadRecorder
 * loads a native library, loads the recorder class from a dex file, runs its static main, takes
 * its IScreenRecorder, registers this object as its context and initialises native code. The
 * context methods and notifyBufferUpdate only post message codes to RecordHandler, so every native
 * recording call runs on that one thread, in posting order. While recording, code 5 repeats at the
 * recorder's frame rate, each time calling the native update with the cached buffer size and
 * orientation.
 */
package com.duowan.asc;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Surface;

import dalvik.system.DexClassLoader;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;

public class ScreenRecorderEntry implements IScreenRecorderContext {
    private IScreenRecorder recorder;

    /**
     * Set in startRecorderThread before loadRecorder runs, so a context call made while the
     * recorder is being loaded already has a queue to post to.
     */
    private RecordHandler handler = null;
    private int orientation = Configuration.ORIENTATION_PORTRAIT;

    /**
     * Written and read only inside RecordHandler, so it needs no locking: code 3 sets it, code 4
     * clears it.
     */
    private boolean recording = false;

    public static void main(Bundle bundle) {
        Log.i("Video Recorder - Game Recorder Entry", "Game Recorder Entry is called");
        Log.e("Video Recorder - Game Recorder Entry", "Game Recorder Entry is called");
        new ScreenRecorderEntry().startRecorderThread(bundle);
    }

    private static int instanceCount = 0;

    /**
     * Static, so a surface can be handed to native code without an instance.
     */
    public static void setSurface(Surface surface) {
        nativeSetSurface(surface);
    }

    private void startRecorderThread(Bundle bundle) {
        Log.i("Video Recorder - Game Recorder Entry", "Game Recorder Entry run is called");
        HandlerThread thread = new HandlerThread("Reccord thread");
        // The thread must be started before getLooper, which waits until the thread's looper
        // exists.
        thread.start();
        handler = new RecordHandler(thread.getLooper(), this);

        loadRecorder(bundle);
    }

    /**
     * Returns false if any of the caught reflection steps fails; nativeInit is then skipped.
     * System.load comes before registerNativeMethods, the first native call this class makes.
     */
    private boolean loadRecorder(Bundle bundle) {
        int version = bundle.getInt("com.duowan.asc.SCREEN_RECORDER_VERSION");
        String requestConnectAction = bundle.getString("com.duowan.asc.SCREEN_RECORDER_REQUEST_CONNECT_BROADCAST");
        String targetConnectedAction  = bundle.getString("com.duowan.asc.SCREEN_RECORDER_TARGET_CONNECTED_BROADCAST");
        String recorderDexPath = bundle.getString("com.duowan.asc.SCREEN_RECORDER_JASC_PATH");
        String mainClassName = bundle.getString("com.duowan.asc.SCREEN_RECORDER_ENTRY");
        String ascLibPath = bundle.getString("com.duowan.asc.SCREEN_RECORDER_LIBASC_PATH");
        String gascLibPath = bundle.getString("com.duowan.asc.SCREEN_RECORDER_LIBGASC_PATH");
        String yuvLibPath = bundle.getString("com.duowan.asc.SCREEN_RECORDER_LIBYUV_PATH");

        String dexInternalStoragePath = bundle.getString("key.game.recorder.optpath");

        int frameBufferWidth = bundle.getInt("key.game.recorder.width");
        int frameBufferHeight = bundle.getInt("key.game.recorder.height");
        orientation = bundle.getInt("key.game.recorder.orientation");

        final int YUV_PIXEL_FORMAT = 1;

        Log.i("Video Recorder - Game Recorder Entry", "Broadcast: " + targetConnectedAction);

        System.load(gascLibPath);

        // The parent loader is this class's loader, so the loaded class resolves IScreenRecorder
        // to the same interface and the cast below holds.
        DexClassLoader dexClassLoader = new DexClassLoader(recorderDexPath, dexInternalStoragePath, null, getClass().getClassLoader());
        try {
            Class<?> clazz = dexClassLoader.loadClass(mainClassName);
            // Runs before the recorder's main, so its native methods are bound before any of its
            // code runs.
            registerNativeMethods(clazz);
            // The array is cast to Object so it is passed as the single String[] argument instead
            // of being spread as varargs.
            clazz.getMethod("main", String[].class).invoke(null, (Object) new String[] { targetConnectedAction, requestConnectAction, String.valueOf(version) });
            recorder = (IScreenRecorder) clazz.getMethod("getScreenRecorder").invoke(null);
            recorder.setContext(this);
        } catch (ClassNotFoundException e) {
            Log.e("Video Recorder - Game Recorder Entry", "Failed to load class: " + mainClassName);
            return false;
        } catch (NoSuchMethodException e) {
            Log.e("Video Recorder - Game Recorder Entry", "Failed to invoke main method of " + mainClassName, e);
            return false;
        } catch (IllegalAccessException e) {
            Log.e("Video Recorder - Game Recorder Entry", "Illegal to access main method of " + mainClassName, e);
            return false;
        } catch (InvocationTargetException e) {
            Log.e("Video Recorder - Game Recorder Entry", "Exception occurs while invoking main method of " + mainClassName, e);
            return false;
        }

        // Reached only after the recorder was obtained and given this context.
        nativeInit(ascLibPath, yuvLibPath, frameBufferWidth, frameBufferHeight, YUV_PIXEL_FORMAT);
        return true;
    }

    @Override
    public void exit(int errorCode) {
        // Code 1 stops recording first if it is active, clears native state and quits the looper,
        // which ends the thread and drops any queued messages.
        handler.sendEmptyMessage(1);
    }

    @Override
    public int start(int fps, String outputPath) {
        Log.d("Video Recorder - Game Recorder Entry", String.format("start %1$d %2$s", fps, outputPath));
        handler.sendEmptyMessage(3);
        return 0;
    }

    public void notifyBufferUpdate() {
        // Code 7 (re)starts the frame loop, but only while recording.
        handler.sendEmptyMessage(7);
    }

    @Override
    public int stop() {
        // Returns 0 before code 4 has run on the handler thread.
        handler.sendEmptyMessage(4);
        return 0;
    }


    /**
     * Message codes: 1 exit, 3 start, 4 stop, 7 buffer update, 5 capture a frame.
     */
    private static class RecordHandler extends Handler {
        /**
         * If the entry has been collected, every message is ignored.
         */
        private WeakReference<ScreenRecorderEntry> entryRef;
        /**
         * Frame timing state, touched only on the handler thread and reset by code 3.
         */
        long frameIntervalMs, nextFrameTime;
        int bufferWidth, bufferHeight;

        public RecordHandler(Looper looper, ScreenRecorderEntry entry) {
            super(looper);
            entryRef = new WeakReference<>(entry);
        }

        public void handleMessage(Message msg) {
            ScreenRecorderEntry entry = entryRef.get();
            if (entry != null) {
                switch (msg.what) {
                    default:
                        return;
                    case 1:
                        Log.i("Video Recorder - Game Recorder Entry", "MSG_EXIT");
                        if (entry.recording) {
                            // Handled inline, not posted, so nativeStop runs before nativeClear
                            // and the looper quits.
                            handleMessage(obtainMessage(4));
                        }
                        entry.nativeClear();
                        getLooper().quit();
                        break;
                    case 3:
                        Log.i("Video Recorder - Game Recorder Entry", "MSG_START_RECORD");
                        entry.recording = true;
                        entry.nativeSetFrameRate(entry.recorder.getFrameRate());
                        entry.nativeStart();

                        bufferWidth = entry.recorder.getFrameBufferWidth();
                        bufferHeight = entry.recorder.getFrameBufferHeight();
                        // Zero makes the next code 5 restart timing from the current clock.
                        nextFrameTime = 0;
                        // Integer division: 30 fps gives 33 ms per frame.
                        frameIntervalMs = 1000 / entry.recorder.getFrameRate();
                        break;
                    case 4:
                        entry.recording = false;
                        Log.i("Video Recorder - Game Recorder Entry", "MSG_STOP_RECORD");

                        entry.nativeStop();
                        // remove pending frame updates from the queue.
                        removeMessages(5);
                        break;
                    case 7:
                        if (entry.recording) {
                            // Removing first keeps one frame chain alive: repeated buffer updates
                            // restart the loop with an immediate frame instead of adding chains.
                            removeMessages(5);
                            sendEmptyMessage(5);
                        }
                        break;
                    case 5:
                        if (entry.recording) {
                            // update graphic frame.
                            if (nextFrameTime == 0) {
                                // Starts the schedule 10 ms from now: at clock 1000 with a 33 ms
                                // interval, the first frame target becomes 1043.
                                nextFrameTime = System.currentTimeMillis() + 10;
                            }

                            // Targets advance from the previous target, not the clock, so time
                            // spent in update does not build up as drift.
                            nextFrameTime += frameIntervalMs;

                            entry.update(bufferWidth, bufferHeight, entry.orientation);

                            // If update overran the target, delay is zero or below and the next
                            // frame is posted at once to catch up.
                            long delay = nextFrameTime - System.currentTimeMillis();
                            if (delay > 0) {
                                sendEmptyMessageDelayed(5, delay);
                            } else {
                                sendEmptyMessage(5);
                            }
                        }
                        break;
                }
            }
        }
    }

    /**
     * Static, called with the loaded recorder class before its main runs.
     */
    private native static boolean registerNativeMethods(Class<?> clazz);

    private native void nativeInit(String ascPath, String yuvPath, int bufferWidth, int bufferHeight, int pixelFormat);

    private native void update(int bufferWidth, int bufferHeight, int orientation);

    private native boolean nativeStart();

    private native void nativeStop();

    private native void nativeClear();

    private native static void nativeSetSurface(Surface surface);

    private native void nativeSetFrameRate(int frameRate);

}
