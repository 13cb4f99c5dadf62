/*
 * Stateless helpers for radio and location data: GSM signal to dBm conversion, network type names,
 * a coordinate proximity test and throughput unit conversion.
 */
package com.velnelor.express.network.dartpassivecollectorlib.radio;

import android.telephony.TelephonyManager;

import java.text.DecimalFormat;

public class Utils {

    public static final double KBpsToMbps = 1.0/128;

    public static int convertGsmSignalStrengthToDbm(int gsmSignalStrength) {
        // Input 99 yields -1, the same value the tracker uses for no reading. Other values map
        // linearly, so 10 gives 20 - 113 = -93 dBm.
        if (gsmSignalStrength == 99) {
            return -1;
        }
        int dbmStrength = gsmSignalStrength * 2 - 113;
        return dbmStrength;
    }

    public static String networkCodeToString(int networkType) {
        // Types not listed, including LTE, fall through to "UNKNOWN:" followed by the numeric
        // code.
        switch (networkType) {
            case TelephonyManager.NETWORK_TYPE_1xRTT:
                return "1xRTT";
            case TelephonyManager.NETWORK_TYPE_CDMA:
                return "CDMA";
            case TelephonyManager.NETWORK_TYPE_EDGE:
                return "EDGE";
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                return "EVDO revision 0";
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                return "EVDO revision A";
            case  TelephonyManager.NETWORK_TYPE_GPRS:
                return "GPRS";
            case TelephonyManager.NETWORK_TYPE_HSDPA:
                return "HSDPA";
            case TelephonyManager.NETWORK_TYPE_HSPA:
                return "HSPA";
            case TelephonyManager.NETWORK_TYPE_HSUPA:
                return "HSUPA";
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return "iDen";
            case TelephonyManager.NETWORK_TYPE_UMTS:
                return "UMTS";
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                return "EVDO revision B";
            default:
                return "UNKNOWN:" + networkType;
        }
    }

    public static boolean similarLocation(double lat1, double long1, double lat2, double long2, double threshold) {
        // The small margin added here lets coordinates exactly threshold apart still count as
        // similar. Latitude and longitude must both be within it, so threshold 0.001 accepts
        // differences below 0.00101.
        threshold += 0.00001;
        return Math.abs(lat1 - lat2) < threshold && Math.abs(long1 - long2) < threshold;
    }

    public static float convertToMbps(int kbps) {
        // Multiplies by 1/128, so 256 gives 2.0 and 1000 gives 7.8125.
        return (float) (kbps * KBpsToMbps);
    }

    public static String convertToMbpsString(float mbps) {
        // Shows at most two decimals and drops trailing zeros, so 7.8125 gives "7.81" and 2.0
        // gives "2".
        DecimalFormat df = new DecimalFormat("#.##");
        return df.format(mbps);
    }
}
