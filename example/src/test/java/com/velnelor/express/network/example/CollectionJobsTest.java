/*
 * Runs the collection jobs end to end under Robolectric: an alarm-driven run, events the app
 * reports, a manual upload, disabling, and a LAN scan. setUp only clears DartMain's static
 * instance, and each test calls start() itself, so a test can change host.values before the host
 * starts, as the LAN scan test does for wifi. Tests check the debug log text, the requests the
 * stub received and the main record log. The helper that reads the main record log decodes each
 * Base64 line into a stream whose first short is a LineType value.
 */
package com.velnelor.express.network.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;

import com.velnelor.express.network.dart.codec.types.LineType;
import com.velnelor.express.network.dartcrowdsourcinglib.Config;
import com.velnelor.express.network.dartcrowdsourcinglib.DartMain;
import com.velnelor.express.network.stubs.DartStubServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/**
 * The collection jobs run as the example app joins the libraries: DartMain, the receiver, the real
 * service, the trackers, the logger and uploader, and the stub server.
 */
@RunWith(RobolectricTestRunner.class)
public class CollectionJobsTest {
    private final Example host = new Example();
    /**
     * Set only in start(), so it stays null for any code that runs before a test starts the host.
     */
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        Field instance = DartMain.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    private void start() throws Exception {
        host.start();
        prefs = host.app.getSharedPreferences(Config.PREFKEY_CLASS, Context.MODE_PRIVATE);
    }

    @After
    public void tearDown() {
        // The null check keeps tearDown from throwing when start() failed before the stub existed,
        // which would hide the test's own failure.
        if (host.stub != null) host.stub.stop();
    }

    private List<DataInputStream> mainLogRecords() throws Exception {
        List<DataInputStream> records = new ArrayList<>();
        // Each line of DART_record.log in the app's files folder is one Base64-encoded record;
        // ISO-8859-1 maps every byte to a char, so reading never fails on a byte.
        for (String line : Files.readAllLines(host.app.getFileStreamPath("DART_record.log").toPath(), StandardCharsets.ISO_8859_1)) {
            records.add(new DataInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(line))));
        }
        return records;
    }

    @Test
    public void alarmRunCollectsIntoBothLogsAndStops() throws Exception {
        start();
        host.fireAlarm();
        // After an alarm-driven run, the service stops itself rather than staying up.
        assertTrue(shadowOf(host.service).isStoppedBySelf());
        String debug = host.debugLog.toString();
        for (String line : new String[]{",START_RUN", ",BATTERY_V2,Level:80%,Charging:false", ",WIFI_V2,State:DISABLED",
                ",RADIO_STATE_V2,isUp:", ",RADIO_SETTINGS_V2,", ",LOCATION,Lat:-33.868800,Lon:151.209300,Acc:20",
                ",RADIO,RAT:4G,MccMnc:50502,CID:12345,LAC:6789", ",MISC_INFO,ONSTART;ALARM", "Finished collecting data", ",END_RUN"}) {
            // Each line is checked only for presence, not for order or for what follows it in the
            // log.
            assertTrue(line, debug.contains(line));
        }
        // The collected log is below whatever size triggers an upload, so the stub must have
        // received nothing under /upload.
        assertTrue("no upload for a small log", host.stub.received("/upload").isEmpty());

        List<DataInputStream> records = mainLogRecords();
        // Reading the first short consumes it, so a record stream gives its type only once; a
        // run's log starts with START_RUN and ends with END_RUN.
        assertEquals(LineType.START_RUN.getVal(), records.get(0).readShort());
        assertEquals(LineType.END_RUN.getVal(), records.get(records.size() - 1).readShort());
        boolean location = false;
        for (DataInputStream record : records) {
            if (record.readShort() == LineType.LOCATION.getVal()) {
                // A LOCATION record has ten bytes after its type before latitude, and longitude
                // follows as the next double.
                record.skipBytes(8 + 2);
                assertEquals(-33.8688, record.readDouble(), 1e-9);
                assertEquals(151.2093, record.readDouble(), 1e-9);
                location = true;
            }
        }
        assertTrue(location);
    }

    @Test
    public void reportedEventsReachTheLog() throws Exception {
        start();
        DartMain.reportMiscInfo("hello from the app");
        DartMain.reportHTTPEvent(true, 250, 200, "socket");
        host.runServices();
        String debug = host.debugLog.toString();
        assertTrue(debug.contains(",MISC_INFO,hello from the app"));
        // Reporting an HTTP event starts the service with HTTP_EVENT as its reason, which logs
        // ONSTART;HTTP_EVENT, and then logs the event itself.
        assertTrue(debug.contains(",MISC_INFO,ONSTART;HTTP_EVENT"));
        // The check stops after the status code, so it holds whatever the record writes after 200.
        assertTrue(debug.contains(",MISC_INFO,HTTP_EVENT;true;250;200"));
    }

    @Test
    public void manualUploadPostsThePayloadAndDeletesTheLog() throws Exception {
        start();
        // The key and value given here come back as a top-level field of the upload payload
        // ("shop": "42").
        DartMain.setExtraCustomerId(host.app, "shop", "42");
        DartMain.setCustomerIdMiscId(host.app, "cust-42", "misc-7");
        host.perform("upload");
        // The stub answers a POST under /upload/ with 201, which the library takes as success.
        List<DartStubServer.Received> uploads = host.stub.received("/upload/debug/example-api-key");
        assertEquals(1, uploads.size());
        JSONObject payload = new JSONObject(uploads.get(0).body);
        assertEquals("42", payload.getString("shop"));
        assertEquals("example-tester", payload.getString("testerid"));
        assertEquals("505021234567890", payload.getString("imsi"));
        assertEquals("emailresults", payload.getString("action"));
        // The raw field carries the log's Base64 lines as they are stored, so its first line
        // decodes to START_RUN.
        String firstRecord = payload.getString("raw").split("\n")[0];
        assertEquals(LineType.START_RUN.getVal(), new DataInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(firstRecord))).readShort());
        // The customer id set above appears in the success message logged under the DART tag.
        assertTrue(ShadowLog.getLogsForTag("DART").stream().anyMatch(log -> log.msg.equals("Successfully uploaded record. CustomerId: cust-42")));
        // A successful upload clears the force-upload flag.
        assertFalse(DartMain.isForceUpload(host.app));
        // Once uploaded, the records are deleted, so the log now begins with a DEBUG record
        // written afterwards instead of START_RUN.
        assertEquals("the uploaded records were deleted", LineType.DEBUG.getVal(), mainLogRecords().get(0).readShort());
    }

    @Test
    public void disableUploadsOnceWithoutCollecting() throws Exception {
        start();
        // Disabling still sends exactly one upload, then skips collection, so no BATTERY_V2 line
        // is logged.
        host.perform("disable");
        assertFalse(DartMain.isEnabled(host.app));
        assertFalse(DartMain.isForceUpload(host.app));
        assertEquals(1, host.stub.received("/upload/").size());
        assertTrue(host.debugLog.toString().contains("Not collecting data - DART disabled"));
        assertFalse(host.debugLog.toString().contains(",BATTERY_V2,"));
    }

    @Test
    public void lanScanRunsOnWifiWhenTheLastIsSixHoursOld() throws Exception {
        // This must be set before start() so the host reports wifi as on from the first run.
        host.values.put("wifi", "on");
        start();
        // Taking the time before the scan lets the saved last-scan date be checked as written by
        // this run.
        long before = System.currentTimeMillis();
        host.perform("lanscan");
        assertTrue(host.debugLog.toString().contains(",LAN_SCAN,totalLanDevices:0,lanDeviceArray:"));
        // The scan run also logs a WIFI_V3 line for the connected network, with two access points
        // in the scan.
        assertTrue(host.debugLog.toString().contains(",WIFI_V3,State:CONNECTED,TotalWifiAps:2,Scan:Neighbour;"));
        assertTrue(prefs.getLong(Config.PREFKEY_LASTLANSCAN, 0) >= before);
    }
}
