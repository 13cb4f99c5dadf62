/*
 * Receives the outcome on the ping thread; pingTimeInMs is the mean of completed trips.
 */
package com.velnelor.express.network.dartactivetestinglib;

/**
 * Called once from the ping thread when a PingTest ends.
 */
public interface PingTestListener {
    void onPingTestFinished(boolean wasSuccessful, int bytes, long pingTimeInMs, String errorMessage);
}
