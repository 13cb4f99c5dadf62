/*
 * Turns system broadcasts and the library's own ALARM and PASSIVELOC intents into start requests
 * for the collection service. onReceive posts the work to a Handler, and the posted task drops the
 * event unless collection is enabled or a forced upload is pending. It also drops the event when
 * the cached check says a master app should do the work. It then picks a shorter action name and
 * sets forceStart for power, phone-state, boot, package-replace and active-test events, so
 * DartMain.startService skips its one-minute throttle. Phone-state events are also marked as long
 * runs.
 */
package com.velnelor.express.network.dartcrowdsourcinglib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.Log;

public class DartBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
        // new Handler() binds to the Looper of the thread running onReceive, normally the main
        // thread for a receiver; the task runs after onReceive returns.
        Handler handler = new Handler();
        handler.post(new Runnable() {

            @Override
            public void run() {
                try {

                    String action = null;
                    boolean forceStart = false;
                    boolean longRun = false;

                    // The raw action is the default name; the branches below may replace it.
                    action = intent.getAction();

                    // skip when collection is disabled and no upload is pending
                    if (!DartMain.isEnabled(context))
                        if (!DartMain.isForceUpload(context))
                            return;

                    // make sure the master app isn't already handling logging
                    if (DartMain.isMasterAppDartLibAppInstalledFastCheck(context)) {
                        Log.e(Config.DART_LOG_TAG, "Detected Master App is installed - not running [" + action + "]");
                        return;
                    }

                    if (intent.getAction() != null && intent.getAction().contains("POWER_CONNECTED")) {
                        // Stripping the prefix turns
                        // "android.intent.action.ACTION_POWER_CONNECTED" into
                        // ".ACTION_POWER_CONNECTED".
                        action = intent.getAction().replace("android.intent.action", "");
                        forceStart = true; // start service manually
                    }

                    if (intent.getAction() != null && intent.getAction().contains("PHONE_STATE")) {
                        Bundle bundle = intent.getExtras();
                        if (bundle != null) {
                            // Ringing, off-hook and idle map to fixed names; any other state keeps
                            // ".PHONE_STATE".
                            String state = bundle.getString(TelephonyManager.EXTRA_STATE);
                            action = intent.getAction().replace("android.intent.action", "");
                            if (state.equals(TelephonyManager.EXTRA_STATE_RINGING))
                                action = "PHONE_STATE_RINGING";
                            else if (state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK))
                                action = "PHONE_STATE_OFFHOOK";
                            else if (state.equals(TelephonyManager.EXTRA_STATE_IDLE))
                                action = "PHONE_STATE_IDLE";
                        }
                        // longRun makes startService add a boolean longRun extra to the service
                        // intent.
                        longRun = true;

                        forceStart = true; // start service manually
                    }

                    if (intent.getAction() != null
                            && (intent.getAction().contains("BOOT_COMPLETED")
                            || intent.getAction().contains("PACKAGE_REPLACED"))) {

                        action = intent.getAction().replace("android.intent.action", "");

                        // A reboot clears AlarmManager alarms, so initAlarms registers them again;
                        // passing false still respects a stored disabled flag.
                        DartMain.initAlarms(context, false); // rerun at boot
                        forceStart = true; // start service manually
                    }

                    // Any action containing ACTIVE_TEST is forced but keeps its full name.
                    if (intent.getAction() != null && intent.getAction().contains("ACTIVE_TEST"))
                        forceStart = true; // start service manually

                    // Unforced events such as ALARM and PASSIVELOC go through the throttle; a
                    // Wi-Fi "android.net.wifi.STATE_CHANGE" becomes ".wifi.STATE_CHANGE".
                    if (!forceStart) {

                        if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION))
                            action = intent.getAction().replace("android.net", "");

                    }


                    // logLines is always null for broadcast-driven starts.
                    DartMain.startService(context, action, forceStart, longRun, null);
                } catch (Exception e) {
                    // Any exception in the posted task is logged and swallowed rather than
                    // propagated to the Looper.
                    Log.e(Config.DART_LOG_TAG, "Exception in DartBroadcastReceiver", e);

                }
            }
        });

    }

}
