/*
 * Holds the library's single controller and its public entry points. init creates one DartMain
 * around the given context; its constructor marks the library started and schedules a repeating
 * alarm and passive location updates aimed at DartBroadcastReceiver. Static setters store IDs and
 * flags in the private preferences file. The reporting and upload methods funnel into
 * manuallyStartService, which does nothing until init has run. startService, used by the receiver
 * and by those methods, first hands over to a master app if one is found, then applies the force
 * flags and a one-minute throttle before sending the service intent. bindService and
 * getSpeedTestResult bind to DartShortLivedService to read the active test status.
 */
package com.velnelor.express.network.dartcrowdsourcinglib;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import com.velnelor.express.network.dartpassivecollectorlib.main.Permissions;

import java.util.Date;
import java.util.List;
import java.util.Locale;

public class DartMain {

    /**
     * Only the first call creates the instance; later calls ignore their context, and the stored
     * context stays in a static field for the life of the process.
     */
    static public void init(Context context) {
        if (instance == null)
            instance = new DartMain(context);
    }


    public DartShortLivedService getDartService() {
        return dartService;
    }


    /**
     * longRun true lets the test start even while collection is disabled; the intent goes straight
     * to the service, not through DartBroadcastReceiver.
     */
    public static void performSpeedTest() {
        manuallyStartService("ACTIVE_TEST", null, true);
    }

    /**
     * Returns an empty string until init has run and onServiceConnected has delivered the service.
     */
    public static String getSpeedTestResult(){
        if(instance != null && instance.getDartService() != null){
            return instance.getDartService().getActiveTestStatus();
        }
        return "";
    }

    /**
     * Starts the service with action "DebugResults" and binds to it, so getSpeedTestResult can
     * reach it once the connection arrives; does nothing before init.
     */
    public static void bindService(){
        if (instance != null){
            instance.startAndBindService("DebugResults","");
        }
    }

    public static void unBindService(){
        if(instance != null){
            instance.unbindFromService();
        }
    }

    private boolean bound;
    /**
     * The binder is cast to DartShortLivedService.LocalBinder; dartService is set here and cleared
     * only in onServiceDisconnected, not by unbindFromService.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName component, IBinder binder) {
            DartShortLivedService.LocalBinder localBinder
                    = (DartShortLivedService.LocalBinder) binder;
            dartService = localBinder.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName component) {
            dartService = null;
        }
    };
    /**
     * Commits PREFKEY_STARTED synchronously, then registers alarms subject to the stored enabled
     * flag.
     */
    private DartMain(Context context) {
        this.context = context;
        Log.d(Config.DART_LOG_TAG, "Starting DartLib");

        SharedPreferences prefs = context.getSharedPreferences(Config.PREFKEY_CLASS, Activity.MODE_PRIVATE);

        if (prefs != null) {
            prefs.edit().putBoolean(Config.PREFKEY_STARTED, true).commit();
        }

        startAlarmListeners(false);
    }

    public Context getContext() {
        return context;
    }

    /**
     * forceStart ignores the stored flag; otherwise an absent PREFKEY_ENABLED counts as enabled,
     * so a fresh install schedules the alarm.
     */
    public void startAlarmListeners(boolean forceStart) {
        boolean startToggleOk = false;

        if (forceStart)
            startToggleOk = true;
        else {
            SharedPreferences prefs = context.getSharedPreferences(Config.PREFKEY_CLASS, Activity.MODE_PRIVATE);

            if (prefs != null)
                startToggleOk = prefs.getBoolean(Config.PREFKEY_ENABLED, true);
            else
                startToggleOk = true; // if in doubt, allow backgrounding

        }

        if (startToggleOk)
            registerBroadcastReceivers();
    }

    /**
     * If this call creates the instance, the constructor has already registered once; the second
     * registration replaces the same alarm because its PendingIntent matches.
     */
    public static void initAlarms(Context context, boolean forceStart) {
        if (instance == null)
            init(context);

        instance.startAlarmListeners(forceStart);
    }


    /**
     * Creating the instance here also runs the constructor, which may register the alarm just
     * before it is cancelled.
     */
    public static void deregisterReceivers(Context context) {
        if (instance == null)
            init(context);
        instance.deregisterBroadcastReceivers();
    }

    public void registerBroadcastReceivers() {
        Context context = this.context;
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent alarmIntent;
        PendingIntent pi;

        // alarm wakes every 2 hours
        alarmIntent = new Intent(context, DartBroadcastReceiver.class);
        alarmIntent.setAction("ALARM");

        // Request code 1234 and the ALARM action identify this PendingIntent;
        // deregisterBroadcastReceivers must build an identical one for cancel to match.
        pi = PendingIntent.getBroadcast(context, 1234, alarmIntent, 0);
        // The first trigger is the current elapsed time, so the alarm fires at once and then every
        // 7,200,000 ms, waking the device.
        am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime(), Config.ALARM_PERIOD, pi);

        // Passive updates are skipped without location permission or when the manufacturer equals
        // "samsung" ignoring case; a SecurityException from the request is swallowed.
        if (Permissions.hasLocationPermission(context) && !Build.MANUFACTURER.equalsIgnoreCase("samsung")) {
            try {
                alarmIntent = new Intent(context, DartBroadcastReceiver.class);
                alarmIntent.setAction("PASSIVELOC");

                pi = PendingIntent.getBroadcast(context, 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                // With the passive provider and minTime and minDistance of 0, each fix obtained by
                // other apps arrives as a PASSIVELOC broadcast.
                locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 0, 0, pi);
            } catch (SecurityException se) {

            }
        }

    }

    /**
     * Rebuilds both PendingIntents with the same request codes, component and actions used at
     * registration, because cancel and removeUpdates match by intent equality; the flag values
     * play no part in matching.
     */
    public void deregisterBroadcastReceivers() {
        Context context = this.context;
        Log.e(Config.DART_LOG_TAG, "deregisterBroadcastReceivers - cancelling alarm and passive loc");
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent alarmIntent;
        PendingIntent pi;

        // alarm wakes every 2 hours
        alarmIntent = new Intent(context, DartBroadcastReceiver.class);
        alarmIntent.setAction("ALARM");

        pi = PendingIntent.getBroadcast(context, 1234, alarmIntent, 0);
        try {
            am.cancel(pi);
        } catch (Exception e) {
            Log.e(Config.DART_LOG_TAG, "AlarmManager update was not canceled. " + e.toString());
        }

// For passive loc
        alarmIntent = new Intent(context, DartBroadcastReceiver.class);
        alarmIntent.setAction("PASSIVELOC");

        pi = PendingIntent.getBroadcast(context, 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        locationManager.removeUpdates(pi);

    }

    static private DartMain instance = null;
    private Context context;
    private DartShortLivedService dartService;

    public static void setCustomerIdMiscId(Context context, String customerId, String miscId) {
        SharedPreferences prefs = context.getSharedPreferences(Config.PREFKEY_CLASS, Activity.MODE_PRIVATE);

        prefs.edit()
                .putString(Config.PREFKEY_CUSTOMERID, customerId)
                .putString(Config.PREFKEY_MISCID, miscId)
                .commit();
    }

    public static void setEventCustomerId(Context context, String eventCustomerId) {
        SharedPreferences prefs = context.getSharedPreferences(Config.PREFKEY_CLASS, Activity.MODE_PRIVATE);

        prefs.edit()
                .putString(Config.PREFKEY_EVENTCUSTOMERID, eventCustomerId)
                .commit();
    }

    /**
     * Stores "first;;second", for example "e1" and "x9" give "e1;;x9"; a null argument becomes the
     * text "null".
     */
    public static void setExtraCustomerId(Context context, String eventCustomerId, String extraCustomerId) {
        SharedPreferences prefs = context.getSharedPreferences(Config.PREFKEY_CLASS, Activity.MODE_PRIVATE);

        prefs.edit()
                .putString(Config.PREFKEY_EXTRACUSTOMERID, eventCustomerId + ";;" + extraCustomerId)
                .commit();
    }





    /**
     * Reads with default false, so an absent key also leads to writing true and force-registering
     * alarms, even though isEnabled already treats absence as enabled; an already enabled library
     * is left as is.
     */
    public static void enableCollection(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(Config.PREFKEY_CLASS, Activity.MODE_PRIVATE);

        boolean isEnabled = false;

        if (prefs != null)
            isEnabled = prefs.getBoolean(Config.PREFKEY_ENABLED, false);

        if (!isEnabled) {
            prefs.edit()
                    .putBoolean(Config.PREFKEY_ENABLED, true)
                    .commit();

            initAlarms(context, true);
        }
    }

    /**
     * Reads with default true, so an absent key takes the disable path. FORCEUPLOAD is committed
     * before the start, so startService adds the forceUpload extra and skips the throttle. Alarms
     * stay registered, and the receiver keeps passing events on while FORCEUPLOAD is set.
     */
    public static void disableCollection(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(Config.PREFKEY_CLASS, Activity.MODE_PRIVATE);

        boolean isEnabled = true;

        if (prefs != null)
            isEnabled = prefs.getBoolean(Config.PREFKEY_ENABLED, true);

        if (isEnabled) {
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();

                edit.putBoolean(Config.PREFKEY_ENABLED, false);
                edit.putBoolean(Config.PREFKEY_FORCEUPLOAD, true);
                edit.commit();
            }

            // force an upload when collection is disabled
            manuallyStartService("DART_DISABLE", null, true);
        }
    }

    /**
     * An absent key means enabled.
     */
    public static boolean isEnabled(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(Config.PREFKEY_CLASS, Activity.MODE_PRIVATE);

        return (prefs != null && prefs.getBoolean(Config.PREFKEY_ENABLED, true));
    }

    public static boolean isForceUpload(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(Config.PREFKEY_CLASS, Activity.MODE_PRIVATE);

        return (prefs != null && prefs.getBoolean(Config.PREFKEY_FORCEUPLOAD, false));
    }

    static public void reportHTTPEvent(boolean httpSuccess, int duration, int responseCode,
                                       String socketDetailsString) {
        // Formats with an English locale, for example true, 250 and 200 give
        // "HTTP_EVENT:true,250,200"; longRun true sends it even when collection is disabled.
        manuallyStartService("HTTP_EVENT", String.format(Locale.ENGLISH, "HTTP_EVENT:%s,%d,%s", httpSuccess, duration, responseCode), true);
    }

    static public void reportMiscInfo(String miscInfo) {
        // Sent only while collection is enabled.
        manuallyStartService("DART_LOGGER_INIT", miscInfo, false);
    }

    /**
     * The flag is committed first so startService sees it; the start still needs collection
     * enabled, but the stored flag stays set for later triggers.
     */
    static public void manualUpload(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(Config.PREFKEY_CLASS, Activity.MODE_PRIVATE);

        if (prefs != null)
            prefs.edit()
                    .putBoolean(Config.PREFKEY_FORCEUPLOAD, true)
                    .commit();
        manuallyStartService("MANUAL_UPLOAD", null, false);
    }


    /**
     * Does nothing before init. Here longRun only skips the enabled check: startService always
     * gets forceStart true and longRun false, so this path never adds a longRun extra. Exceptions
     * are logged, not thrown.
     */
    static public void manuallyStartService(String action, String logLines, boolean longRun) {
        try {
            if (instance != null) {
                if (longRun || isEnabled(instance.getContext()))
                    startService(instance.getContext(), action, true, false, logLines);
            }
        } catch (Exception e) {
            Log.d(Config.DART_LOG_TAG, "Error in manuallyStartService " + action, e);
        }
    }

    /**
     * The steps run in a fixed order: master-app handoff, force flags, throttle, then recording
     * the run time before starting the service.
     */
    static public void startService(Context context, String action, boolean forceStart, boolean longRun, String logLines) {
        try {
            boolean okToStart = false;

            // get trigger settings here, set okToStart as appropriate
            SharedPreferences prefs = context.getSharedPreferences(Config.PREFKEY_CLASS, Activity.MODE_PRIVATE);
            // Epoch milliseconds of the last accepted start, shared by every caller of this
            // method.
            String pref_lastServiceRunDate = "LAST_SERVICE_RUN";
            Date now = new Date();


            // refresh whether the master app is installed; if so, let it do the work
            if (updateMasterAppInstalledState(context, prefs, now))
                return;

            // check if we should be running, make sure trigger permissions are valid
            boolean forceUpload = false;

            // This method reads FORCEUPLOAD but never clears it.
            if (prefs != null)
                forceUpload = prefs.getBoolean(Config.PREFKEY_FORCEUPLOAD, false);

            if (forceStart || forceUpload)
                okToStart = true;

            if (!okToStart) {
                if (prefs != null) {
                    long lastServiceRunDate = prefs.getLong(pref_lastServiceRunDate, -1);

                    // No recorded run means start.
                    if (lastServiceRunDate == -1) {
                        okToStart = true;
                    } else {
                        // Example: a run 45 s ago gives 45,000, which is not above 60,000, so the
                        // start is skipped and the log reports 0 minutes because of integer
                        // division.
                        long timeSinceLastRun = now.getTime() - lastServiceRunDate;

                        okToStart = (timeSinceLastRun > Config.MIN_TIME_BETWEEN_DART_COLLECTOR_SERVICE_RUNS_IN_MS);

                        if (!okToStart)
                            Log.d(Config.DART_LOG_TAG, "Not running service (" + action + "). Last " +
                                    "run was " + timeSinceLastRun / (60 * 1000) + " minutes ago");
                        else
                            Log.d(Config.DART_LOG_TAG, "Running service (" + action + "). " +
                                    "lastServiceRunDate: " + lastServiceRunDate + " , timeSinceLastRun:" + timeSinceLastRun);
                    }
                }
            }

            if (okToStart) {
                // The timestamp is committed before the intent is sent, so a trigger within the
                // next minute is throttled even if this start throws.
                if (prefs != null && prefs.edit() != null)
                    prefs.edit()
                            .putLong(pref_lastServiceRunDate, now.getTime()).commit();

                Intent serviceIntent = new Intent(context, DartShortLivedService.class).setAction(action);

                if (logLines != null)
                    serviceIntent.putExtra("loglines", logLines);
                if (forceUpload) {

                    // forceUpload goes as the string "true"; longRun goes as a boolean extra.
                    serviceIntent.putExtra("forceUpload", "true");

                }
                if(longRun){
                    serviceIntent.putExtra("longRun", true);

                }

                Log.d(Config.DART_LOG_TAG, "Start service: " + action);
                context.startService(serviceIntent);
            }
        } catch (Exception e) {
            Log.d(Config.DART_LOG_TAG, "Exception in startService. Action: " + action +
                    ", forceStart: " + forceStart + ", logLines:" + logLines, e);
        }
    }

    /**
     * Reads only cached preferences and scans no packages, so it costs little on every broadcast.
     * Returns false unless the app's meta-data marks it as a slave app.
     */
    static public boolean isMasterAppDartLibAppInstalledFastCheck(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(Config.PREFKEY_CLASS, Activity.MODE_PRIVATE);
        boolean thisIsASlaveApp = Boolean.parseBoolean(readMetaDataWithName(context, "PREFKEY_ISTHISASLAVEAPP"));

        if (!thisIsASlaveApp)
            return false;

        // One week: 604,800,000 is computed in int and fits.
        long MIN_TIME_BETWEEN_CHECKS_FOR_MASTER = 1000 * 3600 * 24 * 7;

        long nowMilliseconds = new Date().getTime();

        boolean isMasterDartLibInstalled = prefs.getBoolean(Config.PREFKEY_ISMASTERAPPINSTALLED, false);

        if (isMasterDartLibInstalled) {
            // Example: a result cached eight days ago is 691,200,000 ms old, above 604,800,000, so
            // it is ignored.
            long lastCheckTimeInMillisecondsFromMasterAppInstalled =
                    prefs.getLong(Config.PREFKEY_ISMASTERAPPINSTALLED_LASTTIMECHECKED, 0);

            // a stale or missing check result no longer counts
            if (lastCheckTimeInMillisecondsFromMasterAppInstalled == 0 ||
                    (nowMilliseconds - lastCheckTimeInMillisecondsFromMasterAppInstalled) > MIN_TIME_BETWEEN_CHECKS_FOR_MASTER)
                isMasterDartLibInstalled = false;


        }

        return isMasterDartLibInstalled;
    }

    /**
     * Scans the installed packages and caches the result with a timestamp for the fast check. In a
     * slave app, every startService call runs it and rewrites both keys.
     */
    private static boolean updateMasterAppInstalledState(Context context, SharedPreferences prefs,
                                                         Date now) {
        boolean thisIsASlaveApp = Boolean.parseBoolean(readMetaDataWithName(context, "PREFKEY_ISTHISASLAVEAPP"));

        if (!thisIsASlaveApp)
            return false;

        boolean isMasterDartLibInstalledAsWell = false;
        String masterAppPackage = readMetaDataWithName(context, "PREFKEY_MASTERAPPPACKAGE");
        // -1 is below any non-negative versionCode, so a missing or non-numeric required version
        // accepts any installed master.
        int masterAppVersion = -1;
        try {
            masterAppVersion = Integer.parseInt(readMetaDataWithName(context, "PREFKEY_MASTERAPPVERSION"));
        } catch (NumberFormatException e) {
            // missing or non-numeric version: accept any version
        }

        // Without a configured package name nothing is written, so the previously cached result
        // stays.
        if (masterAppPackage == null)
            return false;


        List<PackageInfo> pList = context.getPackageManager().getInstalledPackages(0);

        for (int i = 0; i < pList.size(); i++) {
            PackageInfo packInfo = pList.get(i);

            if (packInfo.packageName.equals(masterAppPackage)) {
                // Example: a required version of 5 and an installed versionCode of 4 leave the
                // flag false.
                if (packInfo.versionCode >= masterAppVersion) {
                    Log.d(Config.DART_LOG_TAG, "Detected Master App DARTLib is installed:" +
                            packInfo.packageName + " v" + packInfo.versionName);
                    isMasterDartLibInstalledAsWell = true;
                }
            }
        }

        SharedPreferences.Editor edit = prefs.edit();

        edit.putBoolean(Config.PREFKEY_ISMASTERAPPINSTALLED, isMasterDartLibInstalledAsWell);
        edit.putLong(Config.PREFKEY_ISMASTERAPPINSTALLED_LASTTIMECHECKED, now.getTime());
        edit.commit();
        return isMasterDartLibInstalledAsWell;
    }

    /**
     * Returns null when the app has no meta-data, the key is absent or the package lookup fails.
     * Boolean.parseBoolean(null) is false. aapt stores values such as "true" or "5" as a Boolean or
     * an Integer, which are returned as their text.
     */
    public static String readMetaDataWithName(Context context, String name) {
        PackageManager pm = context.getPackageManager();
        ApplicationInfo appInfo = null;

        try {
            appInfo = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);

            if (appInfo.metaData != null && appInfo.metaData.get(name) != null)
                return appInfo.metaData.get(name).toString();
        } catch (PackageManager.NameNotFoundException e) {

        }

        return null;
    }

    /* Start the service and bind to it */

    void startAndBindService(String intentToTalkTo, String logData) {
        // The service is started before binding, so it stays running as a started service after
        // unbinding.
        Intent intent = new Intent(context, DartShortLivedService.class).setAction(intentToTalkTo);

        context.startService(intent);

        // bound records only a successful bindService; unbindFromService relies on it to avoid
        // unbinding a connection that was never bound.
        if (context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)) {

            bound = true;
        }

    }

    void unbindFromService() {
        if (bound) {
            context.unbindService(serviceConnection);
            bound = false;
        }
    }


    /**
     * Sends "id;;description" as log lines, for example "a1;;login", and only while collection is
     * enabled.
     */
    public static void reportStartEvent(String id, String description){
        manuallyStartService("EXTERNAL_EVENT_TO_LOG_START", id + ";;" + description, false);
    }

    public static void reportEndEvent(String id,String description){
        manuallyStartService("EXTERNAL_EVENT_TO_LOG_STOP", id + ";;" + description, false);
    }
}
