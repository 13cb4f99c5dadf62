/*
 * Steps CollectionStateMachine one nextAction call at a time, feeding its setters in between, and
 * checks the sequence of actions. The normal path is collector polls, closing collectors, reading
 * the log size, then an upload or a shutdown. Active tests and event start or upload are slotted
 * in before the log upload. Each nextAction call is one tick, and with 600 as the first
 * constructor argument every path reaches SHUTDOWN after tick 600.
 */
package com.velnelor.express.network.dartcrowdsourcinglib;

import static com.velnelor.express.network.dartcrowdsourcinglib.CollectionStateMachine.Action.CLOSE_ALL_COLLECTORS;
import static com.velnelor.express.network.dartcrowdsourcinglib.CollectionStateMachine.Action.GET_LOG_FILE_SIZE;
import static com.velnelor.express.network.dartcrowdsourcinglib.CollectionStateMachine.Action.LAUNCH_ACTIVE_TEST;
import static com.velnelor.express.network.dartcrowdsourcinglib.CollectionStateMachine.Action.LAUNCH_EVENT_UPLOAD;
import static com.velnelor.express.network.dartcrowdsourcinglib.CollectionStateMachine.Action.LAUNCH_UPLOAD;
import static com.velnelor.express.network.dartcrowdsourcinglib.CollectionStateMachine.Action.POLL_ACTIVE_TEST;
import static com.velnelor.express.network.dartcrowdsourcinglib.CollectionStateMachine.Action.POLL_COLLECTORS;
import static com.velnelor.express.network.dartcrowdsourcinglib.CollectionStateMachine.Action.POLL_UPLOADER;
import static com.velnelor.express.network.dartcrowdsourcinglib.CollectionStateMachine.Action.SHUTDOWN;
import static com.velnelor.express.network.dartcrowdsourcinglib.CollectionStateMachine.Action.START_EVENT;
import static com.velnelor.express.network.dartcrowdsourcinglib.CollectionStateMachine.Action.STOP_ACTIVE_TEST;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velnelor.express.network.dart.codec.types.WifiState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class CollectionStateMachineTest {

    /** A machine that has finished collecting, ready for the upload decision. */
    private static CollectionStateMachine finished(boolean strict, WifiState wifi, boolean roaming, long logSize) {
        // The first two calls must be CLOSE_ALL_COLLECTORS then GET_LOG_FILE_SIZE, and the size
        // set next drives the upload choice.
        CollectionStateMachine machine = new CollectionStateMachine(600, false, strict);
        machine.setCollectionDone(true);
        machine.setWifiState(wifi);
        machine.setDataAvailability(true, false, roaming, true);
        assertEquals(CLOSE_ALL_COLLECTORS, machine.nextAction());
        assertEquals(GET_LOG_FILE_SIZE, machine.nextAction());
        machine.setLogFileSize(logSize);
        return machine;
    }

    @Test
    public void uploadDependsOnSizeConnectivityAndForce() {
        // On Wi-Fi the log must exceed 10000 bytes: 10001 uploads, while exactly 10000 shuts down.
        assertEquals(LAUNCH_UPLOAD, finished(false, WifiState.CONNECTED, false, 10001).nextAction());
        assertEquals(SHUTDOWN, finished(false, WifiState.CONNECTED, false, 10000).nextAction());
        // Off Wi-Fi the bar is higher: 12000 shuts down and 15001 uploads.
        assertEquals(SHUTDOWN, finished(false, WifiState.DISCONNECTED, false, 12000).nextAction());
        assertEquals(LAUNCH_UPLOAD, finished(false, WifiState.DISCONNECTED, false, 15001).nextAction());
        // The third setDataAvailability argument is what finished passes as roaming; with it set,
        // even 50000 bytes waits for Wi-Fi.
        assertEquals("roaming uploads only on Wi-Fi", SHUTDOWN, finished(false, WifiState.DISCONNECTED, true, 50000).nextAction());
        assertEquals(LAUNCH_UPLOAD, finished(false, WifiState.CONNECTED, true, 50000).nextAction());
        // With the strict flag, 150000 is too small and exactly 200000 is enough, so that bound is
        // inclusive.
        assertEquals("strict mode waits for 200000 bytes", SHUTDOWN, finished(true, WifiState.CONNECTED, false, 150000).nextAction());
        assertEquals(LAUNCH_UPLOAD, finished(true, WifiState.CONNECTED, false, 200000).nextAction());
        CollectionStateMachine forced = finished(true, WifiState.DISCONNECTED, true, 10);
        // A forced upload goes ahead with 10 bytes, off Wi-Fi and roaming, overriding every other
        // condition.
        forced.setForceUpload(true);
        assertEquals(LAUNCH_UPLOAD, forced.nextAction());
    }

    @Test
    public void uploadingPollsUntilDoneOrThirtyOnePolls() {
        CollectionStateMachine machine = finished(false, WifiState.CONNECTED, false, 20000);
        assertEquals(LAUNCH_UPLOAD, machine.nextAction());
        assertEquals(POLL_UPLOADER, machine.nextAction());
        // After launch one poll comes; once setUploadBusy(true) is called, the machine shuts down
        // and stays shut down.
        machine.setUploadBusy(true);
        assertEquals(SHUTDOWN, machine.nextAction());
        assertEquals(SHUTDOWN, machine.nextAction());

        machine = finished(false, WifiState.CONNECTED, false, 20000);
        machine.nextAction();
        // With no busy report, exactly 31 polls come before SHUTDOWN.
        for (int i = 0; i < 31; i++) assertEquals(POLL_UPLOADER, machine.nextAction());
        assertEquals(SHUTDOWN, machine.nextAction());
    }

    @Test
    public void collectingEndsOnDataTimeOrLowBattery() {
        CollectionStateMachine machine = new CollectionStateMachine(600, false, false);
        machine.setBatteryInfo(false, 80, true);
        // The first call polls even when nothing is known yet.
        assertEquals(POLL_COLLECTORS, machine.nextAction());
        machine.setDataAvailability(true, false, false, true);
        machine.setLocation(true, null);
        // With data and location set, calls 1 to 10 poll and call 11 closes the collectors.
        for (int tick = 2; tick <= 10; tick++) assertEquals(POLL_COLLECTORS, machine.nextAction());
        assertEquals(CLOSE_ALL_COLLECTORS, machine.nextAction());

        machine = new CollectionStateMachine(600, false, false);
        machine.setBatteryInfo(false, 80, true);
        // Without data, 30 polls come, then the collectors close with a status message naming the
        // missing location.
        for (int tick = 1; tick <= 30; tick++) assertEquals(POLL_COLLECTORS, machine.nextAction());
        assertEquals("Don't have location data", machine.statusMessage);
        assertEquals(CLOSE_ALL_COLLECTORS, machine.nextAction());

        machine = new CollectionStateMachine(600, false, false);
        machine.setBatteryInfo(false, 10, true);
        // At battery level 10 the second call already closes the collectors, whereas level 80
        // keeps polling.
        machine.nextAction();
        assertEquals(CLOSE_ALL_COLLECTORS, machine.nextAction());

        machine = new CollectionStateMachine(600, false, false);
        machine.setBatteryInfo(false, 80, true);
        machine.setAsyncDataPending(true);
        // Pending async data keeps polling through call 479 and closes at call 480.
        for (int tick = 1; tick < 480; tick++) assertEquals(POLL_COLLECTORS, machine.nextAction());
        assertEquals(CLOSE_ALL_COLLECTORS, machine.nextAction());
        // Calls 481 to 600 run out the clock, and call 601 returns SHUTDOWN.
        for (int tick = 481; tick <= 600; tick++) machine.nextAction();
        assertEquals("every state ends at tick 600", SHUTDOWN, machine.nextAction());
    }

    private static CollectionStateMachine readyForTest(boolean auto) {
        CollectionStateMachine machine = new CollectionStateMachine(600, auto, false);
        machine.setBatteryInfo(false, 80, true);
        machine.setDataAvailability(true, false, false, true);
        machine.setLocation(true, null);
        machine.setWifiState(WifiState.DISCONNECTED);
        // The last test two hours ago against a one-hour interval means the interval has passed;
        // raising it to 3 hours at the next step blocks the test.
        machine.setLastActiveTestTime(new Date(System.currentTimeMillis() - 2 * 3600 * 1000));
        machine.setDesiredHours(1);
        return machine;
    }

    @Test
    public void activeTestRunsWhenForcedOrWhenEveryConditionHolds() {
        CollectionStateMachine machine = readyForTest(false);
        // With the auto flag false, the test is refused with a status message unless forced, and
        // one shouldRunActiveTest call consumes the force.
        assertFalse(machine.shouldRunActiveTest());
        assertEquals("Active Testing not allowed", machine.statusMessage);
        machine.setForceActiveTest(true);
        assertTrue(machine.shouldRunActiveTest());
        assertFalse("a force is used once", machine.shouldRunActiveTest());

        assertTrue(readyForTest(true).shouldRunActiveTest());
        machine = readyForTest(true);
        machine.setDesiredHours(3);
        assertFalse(machine.shouldRunActiveTest());
        machine = readyForTest(true);
        // Battery 49 fails where 80 passes; setOnPower(true) then lets it run.
        machine.setBatteryInfo(false, 49, true);
        assertFalse(machine.shouldRunActiveTest());
        machine.setOnPower(true);
        assertTrue("charging makes up for a low battery", machine.shouldRunActiveTest());
        machine = readyForTest(true);
        // A connected Wi-Fi blocks the test, and roaming blocks it with its own status message.
        machine.setWifiState(WifiState.CONNECTED);
        assertFalse(machine.shouldRunActiveTest());
        machine = readyForTest(true);
        machine.setDataAvailability(true, false, true, true);
        assertFalse(machine.shouldRunActiveTest());
        assertEquals("Not in home network", machine.statusMessage);
        machine = new CollectionStateMachine(600, true, false);
        machine.setBatteryInfo(true, 80, true);
        machine.setLocation(true, null);
        // No setLastActiveTestTime call means no test, even with auto on and a good battery.
        assertFalse("no last test time", machine.shouldRunActiveTest());
    }

    @Test
    public void activeTestPollsThenStopsAfterItsTimeout() {
        CollectionStateMachine machine = readyForTest(true);
        // The first call polls the collectors, and the second launches the test.
        machine.nextAction();
        assertEquals(LAUNCH_ACTIVE_TEST, machine.nextAction());
        // Exactly 120 polls come, then STOP_ACTIVE_TEST repeats until setActiveTestResult(true,
        // false); the pair (false, true) keeps it stopping, and then the collectors close.
        for (int i = 0; i < 120; i++) assertEquals(POLL_ACTIVE_TEST, machine.nextAction());
        assertEquals(STOP_ACTIVE_TEST, machine.nextAction());
        assertEquals(STOP_ACTIVE_TEST, machine.nextAction());
        machine.setActiveTestResult(false, true);
        assertEquals(STOP_ACTIVE_TEST, machine.nextAction());
        machine.setActiveTestResult(true, false);
        assertEquals(CLOSE_ALL_COLLECTORS, machine.nextAction());
    }

    @Test
    public void eventStartAndUploadComeBeforeTheLogUpload() {
        CollectionStateMachine machine = new CollectionStateMachine(600, false, false);
        machine.setCollectionDone(true);
        machine.setEventStartRequested(true);
        machine.nextAction();
        // START_EVENT repeats until setEventStarted(true), then the machine goes straight to
        // GET_LOG_FILE_SIZE.
        assertEquals(START_EVENT, machine.nextAction());
        assertEquals(START_EVENT, machine.nextAction());
        machine.setEventStarted(true);
        assertEquals(GET_LOG_FILE_SIZE, machine.nextAction());

        machine = new CollectionStateMachine(600, false, false);
        machine.setCollectionDone(true);
        machine.setEventUploadRequested(true);
        machine.setEventStartRequested(true);
        machine.nextAction();
        // With both requests set, LAUNCH_EVENT_UPLOAD comes first and the start is skipped; it
        // repeats until setEventUploadDone(true).
        assertEquals("an end request skips the start", LAUNCH_EVENT_UPLOAD, machine.nextAction());
        assertEquals(LAUNCH_EVENT_UPLOAD, machine.nextAction());
        machine.setEventUploadDone(true);
        assertEquals(GET_LOG_FILE_SIZE, machine.nextAction());
    }
}
