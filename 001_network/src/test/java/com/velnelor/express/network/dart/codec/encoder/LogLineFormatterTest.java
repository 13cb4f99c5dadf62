/*
 * Checks the text lines LogLineFormatter prints. body() checks the timestamp prefix and strips it,
 * and each assertion compares the rest of the line exactly, so field labels, order and separators
 * are all pinned.
 */
package com.velnelor.express.network.dart.codec.encoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.velnelor.express.network.dart.codec.types.HttpEventType;
import com.velnelor.express.network.dart.codec.types.LanDevice;
import com.velnelor.express.network.dart.codec.types.NetworkType;
import com.velnelor.express.network.dart.codec.types.PreferredApn;
import com.velnelor.express.network.dart.codec.types.PreferredNetworkModeType;
import com.velnelor.express.network.dart.codec.types.RatType;
import com.velnelor.express.network.dart.codec.types.WifiAccessPoint;
import com.velnelor.express.network.dart.codec.types.WifiState;

import org.junit.Test;

import java.util.Date;

public class LogLineFormatterTest {
    private final LogLineFormatter formatter = new LogLineFormatter();
    /**
     * The current time works here because body() matches the timestamp by pattern and then drops
     * it.
     */
    private final Date time = new Date();

    /** The text after the timestamp. */
    private static String body(String line) {
        // The pattern is the date, the time to milliseconds, UTC with an optional signed offset,
        // and then a comma; the line may end with one newline.
        assertTrue(line, line.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3} UTC[+-]?\\d+,.*\\n?"));
        // The timestamp holds no comma, so the first comma ends it.
        return line.substring(line.indexOf(',') + 1);
    }

    @Test
    public void radioLineFieldsDependOnTheRat() {
        // 4G labels the signal Rsrp. HOMEZONE prints it as Rscp, the Rssnr argument as EcIo and
        // earfcn as uarfcn, and 2G prints RxLev.
        assertEquals("RADIO,RAT:4G,MccMnc:50502,CID:1,LAC:2,Rsrp:-90,Rsrq:-10,Rssnr:12,earfcn:100,Band:7,Tac:8,Bars:3,NetworkType:LTE",
                body(formatter.encodeRadio(time, RatType.RAT4G, 50502, 1, 2, -90, 3, -10, 12, 100, 7, 8, NetworkType.LTE)));
        // HOMEZONE prints the 3G set, dropping Rsrq, Band and Tac.
        assertEquals("RADIO,RAT:HOMEZONE,MccMnc:50502,CID:1,LAC:42010,Rscp:-80,EcIo:-12,uarfcn:100,Bars:3,NetworkType:UMTS",
                body(formatter.encodeRadio(time, RatType.HOMEZONE, 50502, 1, 42010, -80, 3, -10, -12, 100, 7, 8, NetworkType.UMTS)));
        assertEquals("RADIO,RAT:2G,MccMnc:50502,CID:1,LAC:2,RxLev:-70,Bars:3,NetworkType:EDGE",
                body(formatter.encodeRadio(time, RatType.RAT2G, 50502, 1, 2, -70, 3, 0, 0, 0, 0, 0, NetworkType.EDGE)));
        // Flight mode prints nothing after the RAT, not even the network type.
        assertEquals("RADIO,RAT:FlightMode", body(formatter.encodeRadio(time, RatType.FLIGHT_MODE, 50502, 1, 2, -70, 3, 0, 0, 0, 0, 0, NetworkType.EDGE)));
        // NO_SIM prints only MccMnc and the network type.
        assertEquals("RADIO,RAT:NoSim,MccMnc:0,NetworkType:UNKNOWN", body(formatter.encodeRadio(time, RatType.NO_SIM, 0, 1, 2, -70, 3, 0, 0, 0, 0, 0, NetworkType.UNKNOWN)));
    }

    @Test
    public void wifiLineIsV3OnlyWithBothCountsAndSanitizesTheAp() {
        WifiAccessPoint connected = new WifiAccessPoint("a,b:c", new byte[]{0, 0x1a, 0, 0, 0, 1}, -50);
        WifiAccessPoint[] scan = {new WifiAccessPoint("n", new byte[]{1, 2, 3, 4, 5, 6}, -70)};
        // Commas and colons in the SSID become semicolons, and bssids print as upper-case hex
        // pairs joined by dashes. Each scan entry ends with ";;".
        assertEquals("WIFI_V3,State:CONNECTED,TotalWifiAps:2,Scan:n;01-02-03-04-05-06;-70;;,ConnectedAP:a;b;c;00-1A-00-00-00-01;-50,Channel:6,SameChannelWifis:1",
                body(formatter.encodeWifi(time, WifiState.CONNECTED, connected, (short) 2, scan, 6, 1)));
        // Null values print as "null" and a null scan prints as nothing; a null channel on its own
        // makes the line WIFI_V2.
        assertEquals("WIFI_V2,State:DISABLED,TotalWifiAps:0,Scan:,ConnectedAP:null,Channel:null,SameChannelWifis:0",
                body(formatter.encodeWifi(time, WifiState.DISABLED, null, (short) 0, null, null, 0)));
    }

    @Test
    public void httpEventLineDropsFieldsByOutcome() {
        assertEquals("HTTP_EVENT_V4,type:DOWNLOAD,wasSuccessful:true,bytes:4096,timeInMs:20,numThreads:2,speedKBps:200.50",
                body(formatter.encodeHttpEvent(time, HttpEventType.DOWNLOAD, true, 4096, 20, 2, 200.5f, "x")));
        // No bytes and no thread count prints numThreads 0, and speed prints with two decimals.
        assertEquals("HTTP_EVENT_V4,type:PING,wasSuccessful:true,bytes:0,timeInMs:20,numThreads:0,speedKBps:0.00",
                body(formatter.encodeHttpEvent(time, HttpEventType.PING, true, 0, 20, null, 0f, null)));
        // A failure prints only the time and errors, with the colon in errors turned into a
        // semicolon.
        assertEquals("HTTP_EVENT_V4,type:PING,wasSuccessful:false,timeInMs:30,errors:a;b",
                body(formatter.encodeHttpEvent(time, HttpEventType.PING, false, 10, 30, 1, 1f, "a:b")));
    }

    @Test
    public void otherLines() {
        // A comma and a newline in the message both become semicolons.
        assertEquals("DEBUG,x;y;z", body(formatter.encodeDebug(time, "x,y\nz")));
        // END_RUN ends with a newline, unlike the other lines checked here.
        assertEquals("END_RUN\n", body(formatter.encodeEndRun(time)));
        assertEquals("BATTERY_V2,Level:85%,Charging:true,ScreenOn:false", body(formatter.encodeBatteryV2(time, 85, true, false)));
        assertEquals("RADIO_STATE_V2,isUp:true,IpAddress:10.1.2.200,Imsi:5050", body(formatter.encodeRadioState(time, true, new byte[]{10, 1, 2, (byte) 200}, "5050")));
        assertEquals("RADIO_SETTINGS_V2,PreferredAPN:Vodafone AU,PreferredNetworkMode:GSM_ONLY",
                body(formatter.encodeRadioSettings(time, PreferredApn.VODAFONE_AU, PreferredNetworkModeType.GSM_ONLY)));
        // LAN MACs print as lower-case hex, unlike the upper-case Wi-Fi bssid, and each device
        // ends with ";;".
        LanDevice device = new LanDevice(new byte[]{127, 0, 0, 2}, new byte[]{0x0a, (byte) 0xab}, "box", "V");
        assertEquals("LAN_SCAN,totalLanDevices:1,lanDeviceArray:127.0.0.2;0a-ab;box;V;;",
                body(formatter.encodeLanScan(time, new LanDevice[]{device})));
        // A null device array prints a count of 0 and an empty list.
        assertEquals("LAN_SCAN,totalLanDevices:0,lanDeviceArray:", body(formatter.encodeLanScan(time, null)));
    }
}
