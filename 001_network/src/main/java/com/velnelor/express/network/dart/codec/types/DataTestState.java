/*
 * Names the steps of a data test, each with a short label that toString returns and fromString
 * reads back.
 */
package com.velnelor.express.network.dart.codec.types;

public enum DataTestState {
    DATA_TEST_UNKNOWN("Unknown"),
    START_DATA_TEST("Start"),
    START_DOWNLOAD_THREAD("Thread"),
    DATA_DOWNLOAD_SUCCESSFUL("Success"),
    DATA_DOWNLOAD_FAILED("Fail");

    private String label;
    private DataTestState(String label) { this.label = label; }

    @Override
    public String toString() {
        return label;
    }

    /**
     * Case-sensitive reverse of toString; "Unknown" and any other text fall through to
     * DATA_TEST_UNKNOWN, and the argument must be non-null.
     */
    public static DataTestState fromString(String string) {
        if (string.equals("Start")) {
            return START_DATA_TEST;
        } else if (string.equals("Thread")) {
            return START_DOWNLOAD_THREAD;
        } else if (string.equals("Success")) {
            return DATA_DOWNLOAD_SUCCESSFUL;
        } else if (string.equals("Fail")) {
            return DATA_DOWNLOAD_FAILED;
        } else {
            return DATA_TEST_UNKNOWN;
        }
    }
}
