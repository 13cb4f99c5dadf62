package com.velnelor.express.network.dartpassivecollectorlib.main;

public class Config {
    public static final String DART_LOG_TAG = "DART";
    public static final int MAX_WIFI_NEIGHBOURS_TO_LOG = 4;   // max number of Wifi networks to log peer to network scan
    public static final String DART_PASSIVE_COLLECTOR_LIB_VERSION = "CS_1.0";
    /**
     * Value is in milliseconds: 15 * 60 * 1000 gives 900000.
     */
    public static final int MIN_TIME_BETWEEN_SAME_LOCATION_FIXES = 15 * 60 * 1000;   // 15mins
}
