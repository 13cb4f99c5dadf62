/*
 * Tests DartMain's static API under Robolectric: init, deregistering, enabling and disabling, the
 * report calls, and startService's throttling and slave/master rules. Results are read through
 * Robolectric shadows (scheduled alarms, passive-location PendingIntents, the started-service
 * queue) and through the shared preferences DartMain writes. DartMain keeps one instance per
 * process, so setUp clears it by reflection before each test. The static helpers newProcess and
 * metaData are shared with DartBroadcastReceiverTest. A test that calls init twice deregisters and
 * calls newProcess in between, so the second init runs as it would in a fresh process.
 */
package com.velnelor.express.network.dartcrowdsourcinglib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.SystemClock;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.lang.reflect.Field;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DartMainTest {
    private Application app;
    private SharedPreferences prefs;

    /** DartMain keeps one instance a process; each test starts as a new process would. */
    static void newProcess() throws Exception {
        // Reads the private static field named instance by reflection, so renaming that field
        // makes every test fail with NoSuchFieldException.
        Field instance = DartMain.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // The target object is null because the field is static.
        instance.set(null, null);
    }

    /** The app's meta-data, as its manifest would give it. */
    static void metaData(Application app, String... keysAndValues) {
        Bundle bundle = new Bundle();
        // Arguments are read as key, value pairs, and an odd count throws
        // ArrayIndexOutOfBoundsException on the last key. Every value is stored as a String,
        // unlike the typed Boolean and Integer bundle built further down.
        for (int i = 0; i < keysAndValues.length; i += 2) bundle.putString(keysAndValues[i], keysAndValues[i + 1]);
        // Writes into the package info held by the shadow package manager, where DartMain's later
        // meta-data reads find it. With no arguments the bundle is empty, not null.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = bundle;
    }

    @Before
    public void setUp() throws Exception {
        newProcess();
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences(Config.PREFKEY_CLASS, Context.MODE_PRIVATE);
        // Empty meta-data makes every test start as an app with no slave flag.
        metaData(app);
    }

    private List<ShadowAlarmManager.ScheduledAlarm> alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    private List<?> passiveUpdates() {
        // Counts the PendingIntents registered for passive-provider location updates.
        return shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).getLocationUpdatePendingIntents(LocationManager.PASSIVE_PROVIDER);
    }

    @Test
    public void initMarksStartedAndSchedulesAlarmAndPassiveLocation() {
        // Without these grants init registers no passive location updates, as the next test shows.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        DartMain.init(app);
        assertTrue(prefs.getBoolean(Config.PREFKEY_STARTED, false));
        assertEquals(1, alarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().get(0);
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.type);
        assertEquals(Config.ALARM_PERIOD, alarm.interval);
        // The first trigger time is at or before now, so the alarm fires at once instead of after
        // one ALARM_PERIOD.
        assertTrue(alarm.triggerAtTime <= SystemClock.elapsedRealtime());
        assertEquals("ALARM", shadowOf(alarm.operation).getSavedIntent().getAction());
        // The alarm broadcasts ALARM explicitly to DartBroadcastReceiver, which is the same intent
        // DartBroadcastReceiverTest sends.
        assertEquals(DartBroadcastReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        assertEquals(1, passiveUpdates().size());

        // Deregistering cancels both the alarm and the passive location updates.
        DartMain.deregisterReceivers(app);
        assertTrue(alarms().isEmpty());
        assertTrue(passiveUpdates().isEmpty());
    }

    @Test
    public void initWithoutLocationPermissionOrWhileDisabledSchedulesLess() throws Exception {
        // Without location permission only the alarm is registered.
        DartMain.init(app);
        assertEquals(1, alarms().size());
        assertTrue(passiveUpdates().isEmpty());

        DartMain.deregisterReceivers(app);
        newProcess();
        // When the disabled flag is already stored before init, init schedules nothing.
        prefs.edit().putBoolean(Config.PREFKEY_ENABLED, false).commit();
        DartMain.init(app);
        assertTrue(alarms().isEmpty());
    }

    @Test
    public void disableForcesOneUploadRunAndEnableRestartsAlarms() {
        DartMain.init(app);
        assertTrue(DartMain.isEnabled(app));
        // Disabling clears the enabled flag but sets the force-upload flag and starts one
        // DART_DISABLE run. That run carries forceUpload as the String "true", not as a boolean.
        DartMain.disableCollection(app);
        assertFalse(DartMain.isEnabled(app));
        assertTrue(DartMain.isForceUpload(app));
        Intent run = shadowOf(app).getNextStartedService();
        assertEquals("DART_DISABLE", run.getAction());
        assertEquals("true", run.getStringExtra("forceUpload"));
        // A second disable while already disabled starts nothing.
        DartMain.disableCollection(app);
        assertNull("already disabled", shadowOf(app).getNextStartedService());

        // Deregistering first ensures the one alarm counted afterwards comes from
        // enableCollection.
        DartMain.deregisterReceivers(app);
        DartMain.enableCollection(app);
        assertTrue(DartMain.isEnabled(app));
        assertEquals(1, alarms().size());
    }

    @Test
    public void apiCallsStartTheServiceWithTheirPayload() throws Exception {
        // Before init the report is dropped and no service starts.
        DartMain.reportMiscInfo("before init");
        assertNull(shadowOf(app).getNextStartedService());
        DartMain.init(app);
        DartMain.reportHTTPEvent(true, 250, 200, "socket");
        Intent event = shadowOf(app).getNextStartedService();
        assertEquals("HTTP_EVENT", event.getAction());
        // loglines is "HTTP_EVENT:" followed by the first three arguments joined with commas. The
        // fourth argument, "socket", does not appear.
        assertEquals("HTTP_EVENT:true,250,200", event.getStringExtra("loglines"));
        DartMain.reportMiscInfo("hello");
        assertEquals("hello", shadowOf(app).getNextStartedService().getStringExtra("loglines"));
        DartMain.reportStartEvent("id", "desc");
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals("EXTERNAL_EVENT_TO_LOG_START", start.getAction());
        // The id and the description are joined with ";;".
        assertEquals("id;;desc", start.getStringExtra("loglines"));
        DartMain.manualUpload(app);
        assertEquals("MANUAL_UPLOAD", shadowOf(app).getNextStartedService().getAction());
        // manualUpload also leaves the force-upload flag set.
        assertTrue(DartMain.isForceUpload(app));
        DartMain.performSpeedTest();
        assertEquals("ACTIVE_TEST", shadowOf(app).getNextStartedService().getAction());

        // Both flags are cleared, because the force-upload flag set by manualUpload would
        // otherwise get past the disabled check.
        prefs.edit().putBoolean(Config.PREFKEY_ENABLED, false).putBoolean(Config.PREFKEY_FORCEUPLOAD, false).commit();
        DartMain.reportMiscInfo("disabled");
        assertNull(shadowOf(app).getNextStartedService());
        // performSpeedTest starts a long run, and a long run gets past the disabled state.
        DartMain.performSpeedTest();
        assertEquals("a long run passes the disabled state", "ACTIVE_TEST", shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void unforcedStartsWaitAMinute() {
        // The arguments are action, forced, longRun and loglines, as the forced call below shows
        // through its extras.
        DartMain.startService(app, "ALARM", false, false, null);
        assertEquals("ALARM", shadowOf(app).getNextStartedService().getAction());
        // LAST_SERVICE_RUN holds the wall-clock milliseconds of the last start that went through.
        long lastRun = prefs.getLong("LAST_SERVICE_RUN", -1);
        assertTrue(lastRun > 0);
        // An unforced start inside MIN_TIME_BETWEEN_DART_COLLECTOR_SERVICE_RUNS_IN_MS of that time
        // is dropped.
        DartMain.startService(app, "ALARM", false, false, null);
        assertNull(shadowOf(app).getNextStartedService());
        DartMain.startService(app, "FORCED", true, true, "line");
        Intent forced = shadowOf(app).getNextStartedService();
        assertTrue(forced.getBooleanExtra("longRun", false));
        assertEquals("line", forced.getStringExtra("loglines"));

        // Backdating by the minimum gap plus 1000 ms puts the last run just outside the window.
        // With a gap of G ms the stored time becomes now − G − 1000, so the next unforced start
        // goes through.
        prefs.edit().putLong("LAST_SERVICE_RUN", System.currentTimeMillis() - Config.MIN_TIME_BETWEEN_DART_COLLECTOR_SERVICE_RUNS_IN_MS - 1000).commit();
        DartMain.startService(app, "ALARM", false, false, null);
        assertEquals("ALARM", shadowOf(app).getNextStartedService().getAction());

        // A pending force upload gets past the wait and is passed on as the String extra
        // forceUpload "true".
        prefs.edit().putBoolean(Config.PREFKEY_FORCEUPLOAD, true).commit();
        DartMain.startService(app, "ALARM", false, false, null);
        assertEquals("a pending upload passes the wait", "true", shadowOf(app).getNextStartedService().getStringExtra("forceUpload"));
    }

    @Test
    public void slaveAppLeavesTheWorkToAnInstalledMasterApp() {
        // Slave meta-data names the master package and a minimum master version of "5", all given
        // as Strings.
        metaData(app, "PREFKEY_ISTHISASLAVEAPP", "true", "PREFKEY_MASTERAPPPACKAGE", "com.example.master", "PREFKEY_MASTERAPPVERSION", "5");
        PackageInfo master = new PackageInfo();
        master.packageName = "com.example.master";
        // Version 4 is below the required 5, so this app still starts its own service and the fast
        // check reports false.
        master.versionCode = 4;
        shadowOf(app.getPackageManager()).installPackage(master);
        DartMain.startService(app, "FORCED", true, false, null);
        assertEquals("the master app is too old", "FORCED", shadowOf(app).getNextStartedService().getAction());
        assertFalse(DartMain.isMasterAppDartLibAppInstalledFastCheck(app));

        // Reinstalling with versionCode 5 meets the minimum exactly, so an equal version counts as
        // installed.
        master.versionCode = 5;
        shadowOf(app.getPackageManager()).installPackage(master);
        DartMain.startService(app, "FORCED", true, false, null);
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(DartMain.isMasterAppDartLibAppInstalledFastCheck(app));
        // 8L * 24 * 3600 * 1000 = 691,200,000 ms, which is eight days and more than a week, so the
        // stored positive result is ignored.
        prefs.edit().putLong(Config.PREFKEY_ISMASTERAPPINSTALLED_LASTTIMECHECKED, System.currentTimeMillis() - 8L * 24 * 3600 * 1000).commit();
        assertFalse("a week-old check no longer counts", DartMain.isMasterAppDartLibAppInstalledFastCheck(app));

        // With the slave flag given as "false", the app runs its own service even though the
        // master is installed.
        metaData(app, "PREFKEY_ISTHISASLAVEAPP", "false", "PREFKEY_MASTERAPPPACKAGE", "com.example.master");
        DartMain.startService(app, "FORCED", true, false, null);
        assertEquals("FORCED", shadowOf(app).getNextStartedService().getAction());
        assertFalse(DartMain.isMasterAppDartLibAppInstalledFastCheck(app));

        // aapt stores android:value="true" and "6" as a Boolean and an Integer
        Bundle typed = new Bundle();
        // The slave flag and the minimum version given as Boolean and Integer must be read the
        // same way as their String forms.
        typed.putBoolean("PREFKEY_ISTHISASLAVEAPP", true);
        typed.putString("PREFKEY_MASTERAPPPACKAGE", "com.example.master");
        typed.putInt("PREFKEY_MASTERAPPVERSION", 6);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = typed;
        DartMain.startService(app, "FORCED", true, false, null);
        assertEquals("the master app is older than version 6", "FORCED", shadowOf(app).getNextStartedService().getAction());
        // The same bundle object stays assigned, and the test expects this in-place change to be
        // seen without assigning the bundle again.
        typed.putInt("PREFKEY_MASTERAPPVERSION", 5);
        DartMain.startService(app, "FORCED", true, false, null);
        assertNull("a Boolean slave flag counts", shadowOf(app).getNextStartedService());

        // Null meta-data is treated as a non-slave app rather than failing.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = null;
        DartMain.startService(app, "FORCED", true, false, null);
        assertEquals("an app without meta-data", "FORCED", shadowOf(app).getNextStartedService().getAction());
        assertFalse(DartMain.isMasterAppDartLibAppInstalledFastCheck(app));
    }
}
