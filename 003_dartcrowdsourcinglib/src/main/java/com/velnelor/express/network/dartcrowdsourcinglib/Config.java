/*
 * Holds the library's shared constants: timing limits, log-size thresholds, and the
 * SharedPreferences file name and keys. DartMain reads and writes the preference keys, so renaming
 * a key string leaves values already stored on a device unreachable. Several limits are built from
 * others, so changing a base wait also shifts the totals derived from it.
 */
package com.velnelor.express.network.dartcrowdsourcinglib;

public class Config {
    public final static String DART_LOG_TAG = "DART";
    /**
     * 1000 × 60 × 60 × 2 = 7,200,000; DartMain passes this to AlarmManager.setRepeating as the
     * repeat interval, so it is in milliseconds.
     */
    public final static long ALARM_PERIOD = 1000 * 60 * 60 * 2;

    public final static int MIN_SHORT_WAIT_FOR_ASYNC_DATA_TIME = 10;
    public final static int MAX_SHORT_WAIT_FOR_ASYNC_DATA_TIME = 30;
    public final static int PASSIVE_GPS_WAIT_TIME_OUT = 60;
    public final static int MAX_WAIT_FOR_UPLOADING = 30;
    /**
     * 30 + 30 = 60; the collecting and service-run limits below grow from this sum.
     */
    public final static int MAX_WAIT_FOR_ASYNC_DATA_AND_UPLOADING_TIME
            = MAX_SHORT_WAIT_FOR_ASYNC_DATA_TIME + MAX_WAIT_FOR_UPLOADING;

    public final static int SYNCHRONOUS_POLLING_LOG_INTERVAL_SECS = 60 * 5;

    public final static int POLLING_QUICKCHECKS_INTERVAL_SECS = 30;

    /**
     * 60 × 8 = 480, which the trailing note reads as 8 minutes, so this value is in seconds.
     */
    public final static long MAX_TIME_FOR_COLLECTING = MAX_WAIT_FOR_ASYNC_DATA_AND_UPLOADING_TIME * 8; // 8 mins

    /**
     * 480 + 120 = 600, the collecting limit plus two minutes in the same unit.
     */
    public final static long MAX_TIME_FOR_SERVICE_RUN = MAX_TIME_FOR_COLLECTING + 2 * 60; // collection + 2 mins

    /**
     * DartMain.startService skips an unforced start when the previous run is no more than 60,000
     * ms ago.
     */
    public final static long MIN_TIME_BETWEEN_DART_COLLECTOR_SERVICE_RUNS_IN_MS = 60 * 1000;     // 1 min

    /**
     * 60 × 60 × 1000 × 24 × 7 = 604,800,000, computed in int before widening to long; it fits
     * below 2,147,483,647, but four weeks (2,419,200,000) would overflow.
     */
    public final static long MIN_TIME_BETWEEN_CHECKS_FOR_OLD_VELNELOR_NOW = 60 * 60 * 1000 * 24 * 7; // 1 week

    /**
     * 6 × 3,600,000 = 21,600,000 ms.
     */
    public final static long MIN_TIME_BETWEEN_LAN_SCANS = 60 * 60 * 1000 * 6;                   // 6 hours

    public final static int LOG_FILE_SIZE_TRIGGER_UPLOAD_LOW_THRESHOLD = 10000;   // bytes - trigger at 10K
    public final static int LOG_FILE_SIZE_TRIGGER_UPLOAD_MEDIUM_THRESHOLD = 15000;   // bytes - trigger at 15K
    public final static int LOG_FILE_SIZE_TRIGGER_UPLOAD_HIGH_THRESHOLD = 50000;   // bytes - trigger at 50K
    public final static int LOG_FILE_SIZE_DELETE_THRESHOLD = 200000;   // bytes - delete at 200K

    /**
     * Every DartMain accessor opens the private SharedPreferences file with this name.
     */
    public final static String PREFKEY_CLASS = "com.velnelor.express.network.dartcrowdsourcinglib.main";
    public final static String PREFKEY_STARTED = "DARTLIB_STARTED";
    /**
     * An absent value counts as enabled in isEnabled and startAlarmListeners, but as disabled in
     * enableCollection.
     */
    public final static String PREFKEY_ENABLED = "DARTLIB_ENABLED";
    /**
     * Set by disableCollection and manualUpload; while true, DartBroadcastReceiver passes events
     * on even when collection is disabled, and startService skips its throttle.
     */
    public final static String PREFKEY_FORCEUPLOAD = "DARTLIB_FORCEUPLOAD";
    public final static String PREFKEY_CUSTOMERID = "PREFKEY_CUSTOMERID";
    public final static String PREFKEY_EVENTCUSTOMERID = "PREFKEY_EVENTCUSTOMERID";
    /**
     * setExtraCustomerId stores two values joined by ";;".
     */
    public final static String PREFKEY_EXTRACUSTOMERID = "PREFKEY_EXTRACUSTOMERID";
    public final static String PREFKEY_MISCID = "PREFKEY_MISCID";

    public final static String PREFKEY_ISMASTERAPPINSTALLED = "DARTLIB_ISMASTERAPPINSTALLED";
    /**
     * Epoch milliseconds of the last package scan; the fast check ignores a cached true once this
     * is more than a week old.
     */
    public final static String PREFKEY_ISMASTERAPPINSTALLED_LASTTIMECHECKED = "DARTLIB_ISMASTERAPPINSTALLED_LASTTIMECHECKED";

    public final static long MAX_WAIT_FOR_ACTIVE_TESTING = 60*2; // 2 mins

    /**
     * 0.04 h × 3600 = 144 seconds.
     */
    public final static float DEFAULT_ACTIVE_TEST_INTERVAL_IN_HOURS_FIRST_TIME = .04f; // run the first test soon after start
    /**
     * 168 h = 7 days.
     */
    public final static float DEFAULT_ACTIVE_TEST_INTERVAL_IN_HOURS = 168; // Default to active test every week.
    public final static String PREFKEY_LASTTESTDATE = "DARTLIB_LAST_TEST_DATE";
    public final static String PREFKEY_REMOTECONFIGURATION_TESTINTERVAL = "DARTLIB_INTERVAL_TO_NEXT_TEST";

    public final static String PREFKEY_LASTLANSCAN = "DARTLIB_LASTLANSCAN";


    public final static String PREFKEY_EXT_EVENT_CLASS = "com.velnelor.express.network.dartcrowdsourcinglib.externalevent";
    public final static String PREFKEY_EXT_EVENT_START_TIME = "DARTLIB_EXT_EVENT_START_TIME";
    public final static String PREFKEY_EXT_EVENT_START_WIFI_CONNECTED = "DARTLIB_EXT_EVENT_START_WIFI_CONNECTED";
    public final static String PREFKEY_EXT_EVENT_START_RAT = "DARTLIB_EXT_EVENT_START_RAT";
    public final static String PREFKEY_EXT_EVENT_START_CID = "DARTLIB_EXT_EVENT_START_CID";
    public final static String PREFKEY_EXT_EVENT_START_LAC = "DARTLIB_EXT_EVENT_START_LAC";
    public final static String PREFKEY_EXT_EVENT_START_LAT = "DARTLIB_EXT_EVENT_START_LAT";
    public final static String PREFKEY_EXT_EVENT_START_LON = "DARTLIB_EXT_EVENT_START_LON";
    public final static String PREFKEY_EXT_EVENT_START_ACC = "DARTLIB_EXT_EVENT_START_ACC";
    public final static String PREFKEY_EXT_EVENT_START_SIGSTRENGTH = "DARTLIB_EXT_EVENT_START_SIGSTRENGTH";
    public final static String PREFKEY_EXT_EVENT_START_WIFI_SIGSTRENGTH = "DARTLIB_EXT_EVENT_START_WIFI_SIGSTRENGTH";
    public final static String PREFKEY_EXT_EVENT_START_DEBUG = "DARTLIB_EXT_EVENT_START_DEBUG";

    public final static String PREFKEY_EXT_EVENT_START_MISC_INFO = "DARTLIB_EXT_EVENT_START_MISC_INFO";
}
