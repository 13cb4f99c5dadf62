/*
 * Measures download throughput. download() resets the shared counters and starts one thread per
 * requested stream, and each thread runs readBody against the same URL. Every chunk read is added
 * to the shared bytesDownloaded counter. startTime, stopped and that counter are shared by all
 * threads and by getAverageSpeed, so a new download call resets them for everyone; run one test
 * per instance at a time. The last thread to finish, found by counting threadsLeft down to zero,
 * computes the totals and makes the single onAllDownloadFinished call.
 */
package com.velnelor.express.network.dartactivetestinglib;

import android.util.Log;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Reads one URL's body on several threads at once, counting bytes until the body ends or the time
 * limit passes, and reports the speed in KB/s.
 */
public class DownloadSpeedTest {
    private final DownloadSpeedTestListener listener;
    private final boolean followRedirects;
    private final Proxy proxy;
    /**
     * Running sum over all threads. getAverageSpeed reads it while threads are still adding to it.
     */
    private final AtomicLong bytesDownloaded = new AtomicLong();
    /**
     * These flags and startTime are volatile because the caller's thread writes them and the
     * download threads read them, or the reverse.
     */
    private volatile boolean active;
    private volatile boolean stopped;
    private volatile long startTime;

    /**
     * followRedirects and proxy apply to each connection; a null proxy connects directly.
     */
    public DownloadSpeedTest(DownloadSpeedTestListener listener, boolean followRedirects, Proxy proxy) {
        this.listener = listener;
        this.followRedirects = followRedirects;
        this.proxy = proxy;
    }

    /**
     * Returns at once. A mini test stops after SLICE_TIME_LIMIT ms, a full one after
     * DOWNLOAD_TIME_LIMIT ms.
     */
    public void download(final String url, final boolean isDebugMode, final int numberOfThreads, boolean runMiniTest) {
        // The same limit serves as the deadline measured from startTime and as the connect and
        // read timeout of each connection.
        final long timeLimit = runMiniTest ? DartActiveTestConstants.SLICE_TIME_LIMIT : DartActiveTestConstants.DOWNLOAD_TIME_LIMIT;
        final AtomicInteger threadsLeft = new AtomicInteger(numberOfThreads);
        // StringBuffer because several threads may append at once. Each error is followed by a
        // space that the final trim removes, so two failing threads give "E1 E2".
        final StringBuffer errors = new StringBuffer();
        bytesDownloaded.set(0);
        stopped = false;
        active = true;
        // Set before any thread starts, so every thread's deadline check in readBody uses the same
        // origin.
        startTime = System.currentTimeMillis();

        for (int i = 0; i < numberOfThreads; i++) {
            final int threadId = i;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    long bytes = 0;
                    String error = null;
                    try {
                        bytes = readBody(url, timeLimit);
                    } catch (Exception e) {
                        error = e.toString();
                        errors.append(error).append(' ');
                    }
                    if (isDebugMode) {
                        Log.d("DART_DOWNLOAD", "Thread " + threadId + " read " + bytes + " bytes");
                    }
                    listener.onThreadDownloadFinished(threadId, bytes, error);

                    // decrementAndGet reaches zero for exactly one thread, the last to finish, so
                    // the summary fires once whatever order threads end in. With numberOfThreads
                    // of zero no thread starts and the listener is never called.
                    if (threadsLeft.decrementAndGet() == 0) {
                        long totalTime = System.currentTimeMillis() - startTime;
                        long total = bytesDownloaded.get();
                        active = false;
                        String errorMessage = errors.length() > 0 ? errors.toString().trim() : null;
                        // One failed thread marks the whole test failed even if others read data,
                        // and zero bytes with no error also counts as failure; the total is cast
                        // to int for the listener.
                        listener.onAllDownloadFinished(errorMessage == null && total > 0, (int) total, totalTime,
                                numberOfThreads, speedInKBps(total, totalTime), errorMessage);
                    }
                }
            }).start();
        }
    }

    private long readBody(String url, long timeLimit) throws Exception {
        URL target = new URL(url);
        // A null proxy uses the default route; otherwise every request of this instance goes
        // through the given proxy.
        HttpURLConnection connection = (HttpURLConnection) (proxy == null ? target.openConnection() : target.openConnection(proxy));
        connection.setInstanceFollowRedirects(followRedirects);
        connection.setConnectTimeout((int) timeLimit);
        connection.setReadTimeout((int) timeLimit);
        connection.setUseCaches(false);
        long bytes = 0;
        try {
            InputStream in = connection.getInputStream();
            byte[] buffer = new byte[8192];
            int n;
            // The stop flag and the deadline are checked before each read, so a thread ends only
            // after the read under way returns; a blocked read can wait up to the read timeout.
            while (!stopped && System.currentTimeMillis() - startTime < timeLimit && (n = in.read(buffer)) != -1) {
                bytes += n;
                // Added per chunk rather than at the end so getAverageSpeed sees progress
                // mid-test.
                bytesDownloaded.addAndGet(n);
            }
            in.close();
        } finally {
            connection.disconnect();
        }
        return bytes;
    }

    private static float speedInKBps(long bytes, long timeInMs) {
        // For example, 2,048,000 bytes in 4000 ms gives 2000 KB over 4 s, which is 500 KB/s. Zero
        // elapsed time returns 0 instead of dividing by zero.
        return timeInMs > 0 ? (bytes / 1024f) / (timeInMs / 1000f) : 0f;
    }

    public float getAverageSpeed() {
        // Measured from startTime to now, so after the test ends this value keeps falling as time
        // passes with no new bytes.
        return speedInKBps(bytesDownloaded.get(), System.currentTimeMillis() - startTime);
    }

    public boolean isDownloadActive() {
        return active;
    }

    /**
     * The threads end at their next read and the test reports what was read so far.
     */
    public void stopDownloadSpeedTest() {
        // Only sets the flag; each thread sees it at its next loop check in readBody.
        stopped = true;
    }
}
