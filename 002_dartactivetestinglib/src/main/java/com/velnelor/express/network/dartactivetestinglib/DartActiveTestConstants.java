/*
 * Shared constants for the active-test library: unit conversion factors, time limits, bundle keys
 * and intent action names. The public SMS actions are the ones other components send or receive,
 * while the protected INTERNAL variants are what the SMS receiver re-broadcasts inside this app's
 * package.
 */
package com.velnelor.express.network.dartactivetestinglib;

public class DartActiveTestConstants {
    /**
     * Eight bits per byte times one millionth, so 1,250,000 bytes × 0.000008 = 10 megabits.
     */
    public static final double BYTES_TO_MEGABITS = 8.0 * 0.000001;
    /**
     * Multiply a millisecond count by this, e.g. 15000 × 0.001 = 15 seconds.
     */
    public static final double MILISECONDS_TO_SECONDS = 0.001;
    public final static int COMPLETED_PROGRESS = 100;
    public final static int SLICE_TIME_LIMIT = 750;
    public final static int DEFAULT_DOWNLOAD_TIME_LIMIT = 15000;

    /**
     * Not final, so these limits can be changed at run time; both start at the same default of
     * 15000.
     */
    public static int DOWNLOAD_TIME_LIMIT = DEFAULT_DOWNLOAD_TIME_LIMIT;
    public static int UPLOAD_TIME_LIMIT = DEFAULT_DOWNLOAD_TIME_LIMIT;

    // local bundle keys
    public final static String DartActiveTestIntent = "DART_INTENT";
    public final static String DartActiveTestPing = "DART_PING";
    public final static String DartActiveTestEvent = "DART_ACTIVE_TEST_EVENT";
    public final static String DartActiveTestSpeed = "DART_DOWNLOAD_SPEED";

    // Intent actions
    public final static String DartActiveTestBegin = "DART_ACTIVE_TEST_BEGIN";
    public final static String DartActiveTestUpdate = "DART_ACTIVE_TEST_UPDATE";
    public final static String DartActiveTestEnd = "DART_ACTIVE_TEST_END";

    // For SMS retrieval
    public final static String DART_SMS_SENT_BROADCAST = "com.velnelor.express.network.dartactivetestlib.dart_sms_sent_action";
    public final static String DART_SMS_DELIVERIED_BROADCAST = "com.velnelor.express.network.dartactivetestlib.dart_sms_deliveried_action";
    public final static String DART_SMS_RECEIVED_BROADCAST = "com.velnelor.express.network.dartactivetestlib.dart_sms_received_action";
    public final static String SMS_RECEIVED_BROADCAST = "android.provider.Telephony.SMS_RECEIVED";

    /**
     * Protected, so only code in this package refers to these re-broadcast actions.
     */
    protected final static String INTERNAL_DART_SMS_SENT_BROADCAST = "com.velnelor.express.network.dartactivetestlib.dart_sms_sent_action_internal";
    protected final static String INTERNAL_DART_SMS_DELIVERIED_BROADCAST = "com.velnelor.express.network.dartactivetestlib.dart_sms_deliveried_action_internal";
    protected final static String INTERNAL_DART_SMS_RECEIVED_BROADCAST = "com.velnelor.express.network.dartactivetestlib.dart_sms_received_action_internal";

}
