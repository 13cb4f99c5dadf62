/*
 * Drives DartBroadcastReceiver under Robolectric by sending real system broadcasts or intents
 * aimed at the receiver class, then reading which service start each one produced. Each test first
 * clears DartMain's per-process instance and gives the app empty meta-data, using DartMainTest's
 * helpers, so earlier tests leave nothing behind. Some broadcasts start the service every time
 * here. Others are throttled by the last run time kept in the shared preferences. The enabled,
 * force-upload and slave-app settings decide whether anything starts at all.
 */
package com.velnelor.express.network.dartcrowdsourcinglib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DartBroadcastReceiverTest {
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        // Must come before any DartMain use, so this test meets DartMain as a fresh process would.
        DartMainTest.newProcess();
        app = RuntimeEnvironment.getApplication();
        // The same preferences file the library reads, so edits made here steer the receiver.
        prefs = app.getSharedPreferences(Config.PREFKEY_CLASS, Context.MODE_PRIVATE);
        DartMainTest.metaData(app);
    }

    /** Broadcasts the intent and returns the service start it led to, if any. */
    private Intent receive(Intent intent) {
        app.sendBroadcast(intent);
        // sendBroadcast only queues delivery on the main looper, so idling it runs onReceive
        // before the started-service queue is read. getNextStartedService pops one entry and
        // returns null when nothing was started.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedService();
    }

    private Intent explicit(String action) {
        // Targets the receiver class directly, as the ALARM PendingIntent checked in DartMainTest
        // does.
        return new Intent(app, DartBroadcastReceiver.class).setAction(action);
    }

    @Test
    public void systemBroadcastsMapToForcedStarts() {
        assertEquals("ALARM", receive(explicit("ALARM")).getAction());
        assertEquals(".ACTION_POWER_CONNECTED", receive(new Intent(Intent.ACTION_POWER_CONNECTED)).getAction());
        // Phone state changes are split by EXTRA_STATE into separate actions, and only the ringing
        // one also asks for a long run.
        Intent ringing = receive(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));
        assertEquals("PHONE_STATE_RINGING", ringing.getAction());
        assertTrue(ringing.getBooleanExtra("longRun", false));
        assertEquals("PHONE_STATE_IDLE", receive(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE)).getAction());
        assertEquals("ACTIVE_TEST", receive(explicit("ACTIVE_TEST")).getAction());
        assertEquals(".MY_PACKAGE_REPLACED", receive(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED)).getAction());
        assertEquals(".BOOT_COMPLETED", receive(new Intent(Intent.ACTION_BOOT_COMPLETED)).getAction());
        // setUp never calls init, so the single scheduled alarm can only come from the boot
        // broadcast.
        assertEquals("boot registers the alarm again", 1,
                shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size());
    }

    @Test
    public void unforcedBroadcastsWaitAMinute() {
        // The service sees system actions with their android prefix stripped:
        // android.net.wifi.STATE_CHANGE arrives as .wifi.STATE_CHANGE. This first unforced start
        // records the run time, so the wifi repeat and PASSIVELOC right after it are dropped,
        // while power connected still gets through.
        assertEquals(".wifi.STATE_CHANGE", receive(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)).getAction());
        assertNull(receive(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)));
        assertNull(receive(explicit("PASSIVELOC")));
        assertEquals(".ACTION_POWER_CONNECTED", receive(new Intent(Intent.ACTION_POWER_CONNECTED)).getAction());
    }

    @Test
    public void disabledOrSlaveAppSkips() {
        // With collection disabled, even an action that is forced elsewhere starts nothing.
        prefs.edit().putBoolean(Config.PREFKEY_ENABLED, false).commit();
        assertNull(receive(explicit("ACTIVE_TEST")));
        // A pending force-upload flag overrides the disabled state.
        prefs.edit().putBoolean(Config.PREFKEY_FORCEUPLOAD, true).commit();
        assertEquals("a pending upload still runs", "ACTIVE_TEST", receive(explicit("ACTIVE_TEST")).getAction());

        // Enabled is set back to true so that only the slave-app rule can explain the null. A
        // master recorded as installed, with a check time of now, makes the receiver start
        // nothing.
        DartMainTest.metaData(app, "PREFKEY_ISTHISASLAVEAPP", "true");
        prefs.edit().putBoolean(Config.PREFKEY_ENABLED, true)
                .putBoolean(Config.PREFKEY_ISMASTERAPPINSTALLED, true)
                .putLong(Config.PREFKEY_ISMASTERAPPINSTALLED_LASTTIMECHECKED, System.currentTimeMillis()).commit();
        assertNull(receive(explicit("ACTIVE_TEST")));
    }
}
