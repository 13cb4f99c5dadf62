/*
 * Runs count sequential HTTP GETs on one background thread, timing each full body read and keeping
 * a running mean in pingTime that getPingTime can read mid-test. running and stopped are volatile
 * flags shared between the caller and the ping thread. startPingTest resets them, and the loop
 * checks stopped before each round trip. The single listener call comes after running is cleared.
 */
package com.velnelor.express.network.dartactivetestinglib;

import android.util.Log;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Times count HTTP GET round trips to one URL on a thread of its own; the ping time is their
 * average in ms.
 */
public class PingTest {
    private final PingTestListener listener;
    private final String url;
    private final int count;
    private volatile boolean running;
    private volatile boolean stopped;
    private volatile long pingTime;

    public PingTest(PingTestListener listener, String url, int count) {
        this.listener = listener;
        this.url = url;
        this.count = count;
    }

    /**
     * Returns at once; the listener hears the result from the ping thread.
     */
    public void startPingTest() {
        running = true;
        stopped = false;
        pingTime = 0;
        new Thread(new Runnable() {
            @Override
            public void run() {
                int bytes = 0;
                long totalTime = 0;
                int done = 0;
                String error = null;
                try {
                    // A count of zero or less makes no round trip, and the test reports success
                    // with pingTime 0.
                    while (done < count && !stopped) {
                        long start = System.currentTimeMillis();
                        // The timed span includes connecting, headers and reading the whole body,
                        // so a larger body raises the figure.
                        bytes += roundTrip();
                        totalTime += System.currentTimeMillis() - start;
                        done++;
                        // Integer mean of the completed trips: trips of 40, 55 and 60 ms total
                        // 155, and 155 / 3 gives 51 ms.
                        pingTime = totalTime / done;
                    }
                    // A stop that lands after the last round trip still turns a completed run into
                    // a failure.
                    if (stopped) {
                        error = "Ping test stopped";
                    }
                } catch (Exception e) {
                    Log.d("DART_PING", "Exception in PingTest", e);
                    error = e.toString();
                }
                running = false;
                listener.onPingTestFinished(error == null, bytes, pingTime, error);
            }
        }).start();
    }

    private int roundTrip() throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Fixed 10-second limits, so one trip can wait up to 10 s to connect and up to 10 s again
        // on each read.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        connection.setUseCaches(false);
        int bytes = 0;
        try {
            InputStream in = connection.getInputStream();
            byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer)) != -1) {
                bytes += n;
            }
            in.close();
        } finally {
            connection.disconnect();
        }
        return bytes;
    }

    public long getPingTime() {
        return pingTime;
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * The round trip under way completes, then the test reports as failed.
     */
    public void stopPingTest() {
        stopped = true;
        running = false;
    }
}
