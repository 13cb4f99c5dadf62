/*
 * Holds one decoded Wi-Fi record on top of the inherited date and line type, and derives a flat
 * text form of the scan list and an indoor verdict from it. isIndoors feeds getDoorness, while
 * oldIsIndoors is a separate, looser test over the same fields.
 */
package com.velnelor.express.network.dart.codec.line;

import com.velnelor.express.network.dart.codec.types.Doorness;
import com.velnelor.express.network.dart.codec.types.LineType;
import com.velnelor.express.network.dart.codec.types.WifiAccessPoint;
import com.velnelor.express.network.dart.codec.types.WifiState;

import java.util.Arrays;
import java.util.Date;

public class WifiLine extends Line {

    public WifiState state;
    public WifiAccessPoint connectedAP;
    public short totalNeighbourWifiAps;
    public WifiAccessPoint[] neighbourScanAPs;
    public Integer channelNetworkNumber;


    public Integer totalWifisOnSameChannel;

public WifiLine(Date date, LineType type, WifiState state, WifiAccessPoint connectedAP,
      short totalNeighbourWifiAps, WifiAccessPoint[] neighbourScanAPs,
      Integer channelNetworkNumber, Integer totalWifisOnSameChannel) {
    super(date, type);
    this.state = state;
    this.connectedAP = connectedAP;
    this.totalNeighbourWifiAps = totalNeighbourWifiAps;
    this.neighbourScanAPs = neighbourScanAPs;
    this.channelNetworkNumber = channelNetworkNumber;
    this.totalWifisOnSameChannel = totalWifisOnSameChannel;
  }

	/**
	 * Each AP becomes its ssid, BSSID text and signal strength, each followed by a semicolon, plus
	 * one extra semicolon. So one AP at -70 gives "ssid;bssid;-70;;", and a null array gives an
	 * empty string.
	 */
	public String getNeighbourScanAPs() {
        if(neighbourScanAPs == null)
            return "";
        StringBuilder sb = new StringBuilder();
        for(int loop=0; loop<neighbourScanAPs.length; loop++) {
            sb.append(neighbourScanAPs[loop].ssid + ";" + neighbourScanAPs[loop].getBssidStr() + ";" + neighbourScanAPs[loop].signalStrength + ";" +
                      ";");
        }
        return sb.toString();
    }

    /**
     * Any one sign is enough: a connected state, at least 7 neighbour APs, or a scanned AP above
     * -60. So -55 passes and -60 does not.
     */
    public boolean oldIsIndoors() {
        if(state==WifiState.CONNECTED)
            return true;
        if(totalNeighbourWifiAps >= 7)
            return true;
        if(neighbourScanAPs != null) {
            for(WifiAccessPoint ap:neighbourScanAPs) {
                if(ap.signalStrength > -60)
                    return true;
            }
        }
        return false;
    }

    /**
     * Requires a connected state and a known connected AP stronger than -60; neighbour counts and
     * scans are not consulted.
     */
    public boolean isIndoors() {
        if(state==WifiState.CONNECTED && connectedAP!=null && connectedAP.signalStrength > -60)
            return true;
        return false;
    }

    public Doorness getDoorness() {
        // Never yields OUTDOOR, because a failed indoor test becomes UNKNOWN.
        return isIndoors() ? Doorness.INDOOR : Doorness.UNKNOWN;
    }

    @Override
    public String toString() {
        return "WifiLine [state=" + state + ", connectedAP=" + connectedAP
                + ", totalNeighbourWifiAps=" + totalNeighbourWifiAps
                + ", neighbourScanAPs=" + Arrays.toString(neighbourScanAPs)
                + ", date=" + date + (date!=null?" (" + date.getTime() + ")" : "")
                + ", type=" + type + "]";
    }




}
