/*
 * Calls a recorder makes to start, stop or end recording.
 */
package com.duowan.asc;

public interface IScreenRecorderContext {
    int start(int fps, String outputPath);
    int stop();
    void exit(int errorCode);
}
