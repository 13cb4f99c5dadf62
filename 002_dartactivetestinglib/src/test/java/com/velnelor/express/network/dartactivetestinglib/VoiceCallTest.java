/*
 * Drives VoiceCall under Robolectric by playing the phone's part. The answer helper watches for
 * the ACTION_CALL activity that VoiceCall starts, then moves the shadow TelephonyManager through
 * OFFHOOK and IDLE as a real call would. The listener records each callback as a string in events,
 * so the tests can check both which callbacks came and in what order.
 */
package com.velnelor.express.network.dartactivetestinglib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VoiceCallTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
    private final List<String> events = new ArrayList<>();

    private VoiceCall voiceCall() {
        return new VoiceCall(new VoiceCallListener() {
            public void onCallStateOffhook() { events.add("offhook"); }
            public void onCallStateIdle(boolean callEndedNormally) { events.add("idle " + callEndedNormally); }
            public void onCallDrop() { events.add("drop"); }
            public void onVoiceCallTestFinished() { events.add("finished"); }
            // Returns the application, where the started activity and the shadow TelephonyManager
            // are observed.
            public Context getContext() { return app; }
        }, true);
    }

    /** Answers the dialled call and ends it after endAfterMs, as the phone would. */
    private void answer(VoiceCall call, long endAfterMs) throws InterruptedException {
        // Long.MAX_VALUE means no hang-up is scheduled; it is reset after each hang-up so IDLE is
        // set once per call.
        long ends = Long.MAX_VALUE;
        // The 10-second cap keeps a VoiceCall that never finishes from hanging the test.
        long deadline = System.currentTimeMillis() + 10000;
        while (!call.isTestFinished() && System.currentTimeMillis() < deadline) {
            // Idling runs pending main-looper work on each pass; the loop then polls again every
            // 20 ms.
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(app).getNextStartedActivity();
            if (started != null && Intent.ACTION_CALL.equals(started.getAction())) {
                assertEquals("tel:123", started.getDataString());
                shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK, "123");
                ends = System.currentTimeMillis() + endAfterMs;
            }
            if (System.currentTimeMillis() >= ends) {
                shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE, "123");
                ends = Long.MAX_VALUE;
            }
            Thread.sleep(20);
        }
        // A call still off hook when the loop exits is ended here. This is where the first test's
        // "idle true" comes from, after "finished".
        if (call.isCallActive()) shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE, "123");
    }

    @Test
    public void callHeldForItsLengthPasses() throws InterruptedException {
        VoiceCall call = voiceCall();
        call.makeCall(null, 1, 1, "123");
        // 60000 ms is longer than the 10-second loop, so the test finishes while the call is still
        // up.
        answer(call, 60000);
        assertTrue(call.isTestFinished());
        assertEquals(1, call.getNumberOfPassedCall());
        assertEquals("[offhook, finished, idle true]", events.toString());
    }

    @Test
    public void callEndingEarlyIsDropped() throws InterruptedException {
        VoiceCall call = voiceCall();
        call.makeCall(null, 1, 2, "123");
        // Hanging up after 300 ms gives drop, then "idle false", then finished, and no call counts
        // as passed.
        answer(call, 300);
        assertEquals(0, call.getNumberOfPassedCall());
        assertEquals("[offhook, drop, idle false, finished]", events.toString());
    }

    @Test
    public void stoppedTestPlacesNoMoreCalls() throws InterruptedException {
        VoiceCall call = voiceCall();
        call.makeCall(null, 3, 1, "123");
        long deadline = System.currentTimeMillis() + 10000;
        while (shadowOf(app).getNextStartedActivity() == null) {
            assertTrue("the first call is dialled", System.currentTimeMillis() < deadline);
            Thread.sleep(10);
        }
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK, "123");
        // Stops while the first call is off hook. The 2.5-second wait gives a second dial time to
        // show up if one were placed.
        call.stopVoiceTest();
        Thread.sleep(2500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("no second call", null, shadowOf(app).getNextStartedActivity());
        // The off-hook call counts as passed even though it never went idle.
        assertEquals(1, call.getNumberOfPassedCall());
        assertEquals("[offhook, finished]", events.toString());
    }
}
