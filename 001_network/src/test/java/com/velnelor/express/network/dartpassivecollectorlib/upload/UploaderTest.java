/*
 * Checks Uploader's retry timing against a local DartStubServer. setUp starts the server and
 * builds an Uploader whose listener appends "success" or "failed" to events, and tearDown stops
 * the server. The beat helper sends one heartBeat, idles the main looper, and waits for any upload
 * that beat starts. The test shows that a failed upload is retried on a later beat, two beats
 * after the first failure and four after the second, and is dropped after the third failure.
 */
package com.velnelor.express.network.dartpassivecollectorlib.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.velnelor.express.network.dartpassivecollectorlib.log.Logger;
import com.velnelor.express.network.stubs.DartStubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UploaderTest {
    private final DartStubServer stub = new DartStubServer();
    private final List<String> events = new ArrayList<>();
    private Logger logger;
    private Uploader uploader;

    @Before
    public void setUp() throws Exception {
        stub.start();
        Context context = RuntimeEnvironment.getApplication();
        logger = new Logger(context, "key", false, false, 200000);
        uploader = new Uploader(new UploaderListener() {
            public Context getContext() { return context; }
            public void onUploadSuccess(int uploadType) { events.add("success"); }
            public void onUploadFailed(int uploadType) { events.add("failed"); }
        }, logger, null, null, "V1");
    }

    @After
    public void tearDown() {
        stub.stop();
    }

    /** One heartbeat, then waits for the upload thread that it may start. */
    private void beat() throws InterruptedException {
        // Polls every 20 ms, up to 100 times (about two seconds), for a new event; the final sleep
        // gives a late upload time to finish before the next assertion.
        int before = events.size();
        uploader.heartBeat();
        // Idling runs anything heartBeat posted to the main looper before the wait starts.
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < 100 && events.size() == before; i++) Thread.sleep(20);
        Thread.sleep(20);
    }

    @Test
    public void failuresRetryAfterTwoAndFourSecondsThenGiveUp() throws Exception {
        logger.printMiscInfoLine("kept");
        // the latency URL answers 200, which is not the 201 of a stored upload
        uploader.uploadAllRecords(1, "http://127.0.0.1:18080/latency/", 0);
        // The first beat runs the queued upload, which fails.
        beat();
        assertEquals("[failed]", events.toString());
        // The beat right after a failure makes no attempt; the one after it runs the second try.
        beat();
        assertEquals("waits a second beat", 1, events.size());
        beat();
        assertEquals(2, events.size());
        // After the second failure, three beats pass with no attempt and the fourth runs the
        // third.
        for (int i = 0; i < 3; i++) beat();
        assertEquals("the third try comes 4 beats later", 2, events.size());
        beat();
        assertEquals(3, events.size());
        // Ten more beats would show any further attempt, and none comes.
        for (int i = 0; i < 10; i++) uploader.heartBeat();
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(200);
        assertEquals("gave up after three failures", 3, events.size());
        // The fail count matches the three attempts, the upload is not complete, and the log is
        // left in place.
        assertEquals(3, uploader.getHttpFailCount());
        assertFalse(uploader.isUploadComplete());
        assertTrue(logger.getLogSize() > 0);
        // The server saw three requests on /latency/key, so the API key is appended to the given
        // URL.
        assertEquals(3, stub.received("/latency/key").size());
    }
}
