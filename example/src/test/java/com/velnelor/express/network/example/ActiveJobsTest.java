/*
 * Checks, under Robolectric, the active speed test and the external start and end event from the
 * requests the stub server recorded, the host's debug log text and the SharedPreferences the
 * library writes. Each test begins by clearing DartMain's static instance and starting the host,
 * and ends by stopping the stub so its loopback ports are free for the next test's server.
 */
package com.velnelor.express.network.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.velnelor.express.network.dartcrowdsourcinglib.Config;
import com.velnelor.express.network.dartcrowdsourcinglib.DartMain;
import com.velnelor.express.network.stubs.DartStubServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Locale;

/** The speed test and the external event, run as the example app joins the libraries. */
@RunWith(RobolectricTestRunner.class)
public class ActiveJobsTest {
    private final Example host = new Example();

    @Before
    public void setUp() throws Exception {
        // DartMain keeps a static private field named instance; nulling it by reflection keeps a
        // DartMain left by an earlier test in the same JVM from being reused.
        Field instance = DartMain.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        host.start();
    }

    @After
    public void tearDown() {
        host.stub.stop();
    }

    @Test
    public void speedTestPingsDownloadsAndPostsResults() throws Exception {
        host.perform("speedtest");
        // The stub answers the first configuration request for an IMSI with runTest true and id 1,
        // which is why the results path below ends in /1/res.
        assertEquals(1, host.stub.received("/config/debug/505021234567890/example-api-key/").size());
        assertEquals(6, host.stub.received("/latency").size());
        assertEquals(2, host.stub.received("/file").size());
        List<DartStubServer.Received> results = host.stub.received("/Portal/clientactivetesting/speedtestresults/505021234567890/1/res");
        assertEquals(1, results.size());
        JSONObject result = new JSONObject(results.get(0).body);
        assertTrue(result.getBoolean("downloadWasSuccessful"));
        // Two threads each fetch the stub's default 2 MiB file body: 2 × 2,097,152 = 4,194,304
        // bytes, the same figure the DOWNLOAD debug line carries.
        assertEquals(2 * 2 * 1024 * 1024, result.getLong("downloadBytes"));
        assertEquals(2, result.getInt("downloadThreads"));
        assertEquals(12345, result.getInt("cid"));
        String debug = host.debugLog.toString();
        assertTrue(debug.contains(",HTTP_EVENT_V4,type:PING,wasSuccessful:true,bytes:24,"));
        assertTrue(debug.contains(",HTTP_EVENT_V4,type:DOWNLOAD,wasSuccessful:true,bytes:4194304,"));
        SharedPreferences prefs = host.app.getSharedPreferences(Config.PREFKEY_CLASS, Context.MODE_PRIVATE);
        // 168 is the stub's default stub.test.interval.hours, which it sends back as
        // delayUntilNextTest; the library keeps it as the test interval.
        assertEquals(168f, prefs.getFloat(Config.PREFKEY_REMOTECONFIGURATION_TESTINTERVAL, 0), 0);
        // A last-test date within the past minute shows this run wrote it, rather than the 0
        // default being read.
        assertTrue(prefs.getLong(Config.PREFKEY_LASTTESTDATE, 0) > System.currentTimeMillis() - 60000);
    }

    @Test
    public void externalEventIsReportedWithItsStartSnapshot() throws Exception {
        DartMain.setEventCustomerId(host.app, "event-customer");
        Locale.setDefault(Locale.GERMANY); // a phone whose numbers take a decimal comma
        SharedPreferences events = host.app.getSharedPreferences(Config.PREFKEY_EXT_EVENT_CLASS, Context.MODE_PRIVATE);
        DartMain.reportStartEvent("call-1", "start");
        // runServices is needed after each report so the work the report queued actually runs
        // before the preferences and posts are read.
        host.runServices();
        // The start snapshot is stored in the event preferences when the start is reported, before
        // any end exists.
        assertEquals("4G", events.getString(Config.PREFKEY_EXT_EVENT_START_RAT, null));
        DartMain.reportEndEvent("call-1", "end");
        host.runServices();
        List<DartStubServer.Received> posts = host.stub.received("/event/505021234567890/upload");
        assertEquals(1, posts.size());
        JSONObject report = new JSONObject(posts.get(0).body);
        assertEquals("event-customer", report.getString("customerId"));
        // The message is stored as the event id and the text joined by semicolons, with an empty
        // field between them.
        assertEquals("call-1;;start", report.getJSONObject("startEvent").getString("miscInfo"));
        assertEquals("call-1;;end", report.getJSONObject("endEvent").getString("miscInfo"));
        assertEquals(12345, report.getJSONObject("startEvent").getInt("cid"));
        // The default locale was set to Germany above, so a dot and six decimal places here show
        // the coordinates are written without the default locale's decimal comma.
        assertEquals("-33.868800", report.getJSONObject("startEvent").getString("lat"));
        assertEquals("151.209300", report.getJSONObject("endEvent").getString("lon"));
        assertTrue(report.getLong("duration") > 0);
        // After the report is posted, the stored start snapshot is removed, so a later event
        // cannot pair with it.
        assertFalse("the snapshot is cleared", events.contains(Config.PREFKEY_EXT_EVENT_START_RAT));
    }
}
