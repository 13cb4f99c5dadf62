package com.velnelor.express.network.dart.codec.types;

import java.util.Arrays;

public class WifiAccessPoint {
    public String ssid;
    /** 6-byte array */
    public byte[] bssid = new byte[] { 0, 0, 0, 0, 0, 0 };
    public int signalStrength;

    public WifiAccessPoint() {

    }

    public WifiAccessPoint(String ssidIn, byte[] bssidIn,int signalStrengthIn ) {
        ssid = ssidIn;
        // Any other array, null included, is ignored and the all-zero default is kept.
        if (bssidIn != null && bssidIn.length == 6) {
            bssid = bssidIn;
        }
        signalStrength = signalStrengthIn;
    }

    public String getBssidStr() {
        StringBuilder sb = new StringBuilder();
        int byteArraylength = bssid.length;
        for (int bssidIdx = 0; bssidIdx < byteArraylength; ++bssidIdx) {
            // %02X prints a negative byte as its unsigned value, so -1 becomes "FF", and the bytes
            // 0x00, 0x1A give "00-1A".
            sb.append(String.format("%02X", bssid[bssidIdx]));
            if(bssidIdx < byteArraylength - 1){
                sb.append("-");
            }
        }
        return sb.toString();

    }

    public static byte[] getBssid(String bssidStr){
    	// Accepts '-' or ':' separators, even mixed. Fewer than six parts leave trailing zero
    	// bytes, and more than six throw ArrayIndexOutOfBoundsException. Non-hex parts throw
    	// NumberFormatException, and values above FF keep only their low byte.
    	String[] parts = bssidStr.split("[-:]");

        byte[] buf = new byte[6];
        for (int b = 0; b < parts.length; ++b) {
            int i = Integer.parseInt(parts[b], 16);
            buf[b] = (byte) i;
        }

        return buf;
    }

    public void setBssidStr(String bssidStr) {
        bssid = getBssid(bssidStr);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof WifiAccessPoint)) {
            return false;
        }
        WifiAccessPoint wifiAccessPoint = (WifiAccessPoint)obj;
        boolean equalSsid;
        if (wifiAccessPoint.ssid != null && ssid != null) {
            equalSsid = wifiAccessPoint.ssid.equals(ssid);
        } else if (wifiAccessPoint.ssid == null && ssid == null) {
            equalSsid = true;
        } else {
            equalSsid = false;
        }
        return equalSsid && Arrays.equals(wifiAccessPoint.bssid, bssid);
    }

    @Override
    public int hashCode() {
        // Built from the same fields that equals compares, so equal points hash alike.
        return (ssid + getBssidStr()).hashCode();
    }

    @Override
    public String toString() {
        return "WifiAccessPoint ["
            + "ssid:" + ssid
            + ", bssid:" + getBssidStr()
            + "]";
    }
}
