/*
 * Runs the ping and download tests against a local stub server that is started before each test
 * and stopped after. Both tests report from their own threads, so the test thread waits on a
 * CountDownLatch. The listener lambdas copy the values they check into the shared result array,
 * whose slots follow the listener's argument positions.
 */
package com.velnelor.express.network.dartactivetestinglib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.velnelor.express.network.stubs.DartStubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The ping and download tests against the stub's latency and file URLs. */
@RunWith(RobolectricTestRunner.class)
public class ActiveTestsTest {
    private final DartStubServer stub = new DartStubServer();
    private final CountDownLatch done = new CountDownLatch(1);
    /**
     * Slot i holds the listener's i-th argument. JUnit makes a fresh instance per test method, so
     * slots never carry over between tests.
     */
    private final Object[] result = new Object[6];

    @Before
    public void setUp() throws Exception {
        stub.start();
    }

    @After
    public void tearDown() {
        stub.stop();
        // Cleared so the file size set in one test cannot leak into others run in the same JVM.
        System.clearProperty("stub.file.bytes");
    }

    private PingTest ping(String url, int count) {
        return new PingTest((ok, bytes, time, error) -> {
            result[0] = ok;
            result[3] = error;
            done.countDown();
        }, url, count);
    }

    @Test
    public void pingFailsOnAClosedPortOrWhenStopped() throws Exception {
        // Stopping the stub first leaves port 18080 closed, so the first connect fails and the
        // ping thread reports an error.
        stub.stop();
        ping("http://127.0.0.1:18080/latency", 6).startPingTest();
        assertTrue(done.await(20, TimeUnit.SECONDS));
        assertEquals(false, result[0]);
        assertNotNull(result[3]);

        stub.start();
        CountDownLatch stopped = new CountDownLatch(1);
        boolean[] ok = {true};
        PingTest test = new PingTest((success, bytes, time, error) -> {
            ok[0] = success;
            stopped.countDown();
        }, "http://127.0.0.1:18080/latency", 1000);
        test.startPingTest();
        // Stops right after starting, long before 1000 trips could finish. isRunning is already
        // false because stopPingTest clears it itself.
        test.stopPingTest();
        assertFalse(test.isRunning());
        assertTrue(stopped.await(20, TimeUnit.SECONDS));
        assertFalse(ok[0]);
    }

    private DownloadSpeedTest download() {
        return new DownloadSpeedTest(new DownloadSpeedTestListener() {
            public void onThreadDownloadFinished(int threadId, long bytesDownloaded, String errorMessage) { }

            public void onAllDownloadFinished(boolean ok, int bytes, long time, int threads, float speed, String error) {
                result[0] = ok;
                result[5] = error;
                done.countDown();
            }
        }, false, null);
    }

    @Test
    public void downloadReportsErrorsAndStops() throws Exception {
        DownloadSpeedTest test = download();
        test.download("http://127.0.0.1:18080/nothing-here", false, 2, true);
        assertTrue(done.await(30, TimeUnit.SECONDS));
        assertEquals(false, result[0]);
        // HttpURLConnection's getInputStream throws FileNotFoundException for a missing path, and
        // its toString lands in the joined error text.
        assertTrue(((String) result[5]).contains("FileNotFoundException"));

        CountDownLatch stopped = new CountDownLatch(1);
        System.setProperty("stub.file.bytes", "100000000000");
        DownloadSpeedTest big = new DownloadSpeedTest(new DownloadSpeedTestListener() {
            public void onThreadDownloadFinished(int threadId, long bytesDownloaded, String errorMessage) { }
            public void onAllDownloadFinished(boolean ok, int bytes, long time, int threads, float speed, String error) {
                result[2] = time;
                stopped.countDown();
            }
        }, false, null);
        big.download("http://127.0.0.1:18080/file", false, 1, false);
        // Half a second lets the single thread connect and read, so the next checks see an active
        // test with bytes counted.
        Thread.sleep(500);
        assertTrue(big.isDownloadActive());
        assertTrue(big.getAverageSpeed() > 0);
        big.stopDownloadSpeedTest();
        assertTrue(stopped.await(10, TimeUnit.SECONDS));
        // An elapsed time below the full limit shows the stop call, not the deadline, ended the
        // thread.
        assertTrue((Long) result[2] < DartActiveTestConstants.DOWNLOAD_TIME_LIMIT);
    }
}
