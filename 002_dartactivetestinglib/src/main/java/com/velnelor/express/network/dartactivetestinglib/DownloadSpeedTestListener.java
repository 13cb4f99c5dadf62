/*
 * Callbacks run on the DownloadSpeedTest worker threads, not the caller's thread, so an
 * implementation must hand results on to other threads itself.
 */
package com.velnelor.express.network.dartactivetestinglib;

/**
 * Called from the download threads: once per thread, then once for the whole test.
 */
public interface DownloadSpeedTestListener {
    void onThreadDownloadFinished(int threadId, long bytesDownloaded, String errorMessage);

    void onAllDownloadFinished(boolean wasSuccessful, int bytes, long totalTime, int totalNumberOfThreads,
                               float totalSpeedInKBps, String errorMessage);
}
