/*
 * Drives the Wi-Fi, radio, location and battery trackers under Robolectric by setting shadow
 * system-service state and then reading each tracker. setUp grants location and phone-state
 * permissions, sets a subscriber id, and builds one Logger with the debug flag on. Tests can then
 * search its debug log for the lines the trackers write. Listener callbacks are delivered through
 * the main looper and run only when a test idles it. Each simulated change is therefore followed
 * by idle() before any assertion.
 */
package com.velnelor.express.network.dartpassivecollectorlib.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.telephony.CellInfo;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.velnelor.express.network.dart.codec.types.RatType;
import com.velnelor.express.network.dart.codec.types.WifiState;
import com.velnelor.express.network.dartpassivecollectorlib.battery.BatteryLevel;
import com.velnelor.express.network.dartpassivecollectorlib.location.LocationTracker;
import com.velnelor.express.network.dartpassivecollectorlib.log.Logger;
import com.velnelor.express.network.dartpassivecollectorlib.radio.RadioTracker;
import com.velnelor.express.network.dartpassivecollectorlib.wifi.WifiTracker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackersTest {
    private Application context;
    private Logger logger;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE);
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setSubscriberId("505021234567890");
        logger = new Logger(context, "key", false, true, 200000);
    }

    /**
     * The BSSID ends in the last digit of the level: -81 gives "...:01", so two levels ending in
     * the same digit share a BSSID.
     */
    private static ScanResult scanResult(String ssid, int level, int frequency) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        result.BSSID = "00:00:00:00:00:0" + (-level % 10);
        result.level = level;
        result.frequency = frequency;
        return result;
    }

    @Test
    public void wifiScanSkipsTheConnectedNetworkAndCountsItsChannel() {
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Wi-Fi is enabled and connectivity reports a connected Wi-Fi network; scan reports
        // CONNECTED in this state.
        wifi.setWifiEnabled(true);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiInfo info = ShadowWifiInfo.newInstance();
        // The SSID is given in quotes, and the tracker reports it without them as "home".
        shadowOf(info).setSSID("\"home\"");
        shadowOf(info).setBSSID("00:1a:2b:3c:4d:5e");
        shadowOf(info).setRssi(-50);
        shadowOf(wifi).setConnectionInfo(info);
        ScanResult connected = scanResult("home", -50, 2437);
        // This result shares the connection's BSSID, which is what sets it apart from the second
        // "home" on 2462 MHz.
        connected.BSSID = "00:1a:2b:3c:4d:5e";
        shadowOf(wifi).setScanResults(new ArrayList<>(Arrays.asList(scanResult("far", -81, 2437),
                connected, scanResult("near", -62, 2437), scanResult("other", -70, 5180), scanResult("home", -75, 2462))));

        WifiTracker tracker = new WifiTracker(context);
        assertEquals(WifiState.CONNECTED, tracker.scan());
        assertTrue(tracker.isConnected());
        assertEquals("home", tracker.getConnectedWifiAP().ssid);
        // All five scan results count toward the total.
        assertEquals(5, tracker.getTotalWifiAps());
        // The connected AP is left out of the list, the rest come strongest first, and only three
        // are kept: "near" at -62 first and "far" at -81 last.
        assertEquals("near", tracker.getScanWifiAPs()[0].ssid);
        assertEquals("far", tracker.getScanWifiAPs()[2].ssid);
        assertEquals(3, tracker.getScanWifiAPs().length);
        // 2437 MHz is 2.4 GHz channel 6, the connected AP's channel.
        assertEquals("the connected AP's channel", Integer.valueOf(6), tracker.getChannelNetworkNumber());
        // "near" and "far" share channel 6; the other "home" at 2462 MHz is channel 11 and "other"
        // at 5180 MHz is in the 5 GHz band.
        assertEquals(Integer.valueOf(2), tracker.getTotalWifisOnSameChannel());
        tracker.scan();
        // A second scan of the same results gives 2 again, so the count is reset on each scan
        // rather than added up.
        assertEquals("each scan counts afresh", Integer.valueOf(2), tracker.getTotalWifisOnSameChannel());

        wifi.setWifiEnabled(false);
        // Once Wi-Fi is turned off, scan reports DISABLED.
        assertEquals(WifiState.DISABLED, tracker.scan());
    }

    @Test
    public void radioTrackerReportsTheCellAndTellsRoaming() {
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // UMTS is expected to read as RAT3G, and the operator 50502 is the code the roaming checks
        // compare against.
        shadowOf(telephony).setNetworkType(TelephonyManager.NETWORK_TYPE_UMTS);
        shadowOf(telephony).setNetworkOperator("50502");
        GsmCellLocation cell = new GsmCellLocation();
        // The cell id is wider than 16 bits; only 0xABCD (43981) should be reported for 3G.
        cell.setLacAndCid(6789, 0x1234ABCD);
        shadowOf(telephony).setCellLocation(cell);

        RadioTracker tracker = new RadioTracker(context, logger);
        // Before listening starts, the RAT reads NO_COVERAGE.
        assertEquals(RatType.NO_COVERAGE, tracker.getRat());
        tracker.startListening();
        // Idling runs the listener callbacks queued by startListening, which fill in RAT, CID and
        // LAC.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(tracker.gotRadioResults());
        assertEquals(RatType.RAT3G, tracker.getRat());
        assertEquals("3G keeps the low 16 bits of the cell id", 0xABCD, tracker.getCid());
        assertEquals(6789, tracker.getLac());
        // The debug line records the RAT, the MCC-MNC, the 16-bit CID in decimal and the LAC.
        assertTrue(logger.getDebugLog().contains("RADIO,RAT:3G,MccMnc:50502,CID:43981,LAC:6789"));
        // isRoaming takes a ;-separated list of home codes: 50502 in the list means not roaming,
        // while a list without it, or null, means roaming.
        assertFalse(tracker.isRoaming("50501;50502"));
        assertTrue(tracker.isRoaming("50501"));
        assertTrue(tracker.isRoaming(null));
        // isCIDChanged reports a change once and then clears it, so the next call returns false.
        assertTrue(tracker.isCIDChanged());
        assertFalse(tracker.isCIDChanged());
        cell.setLacAndCid(6790, 0x5678);
        shadowOf(telephony).setCellLocation(cell);
        // The new LAC only reaches the tracker after the looper idles, showing the listener is
        // still registered.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("a later cell change is heard", 6790, tracker.getLac());

        shadowOf(telephony).setAllCellInfo(Arrays.asList(lteCell(true, 1001), lteCell(false, 2002)));
        // Once cell info is set, getCid takes the registered cell, 1001, and ignores the neighbour
        // listed after it.
        assertEquals("the serving cell, not the neighbour", 1001, tracker.getCid());

        shadowOf(telephony).setNetworkType(TelephonyManager.NETWORK_TYPE_UNKNOWN);
        shadowOf(telephony).setNetworkOperator("");
        // setRat re-reads the network state; with an unknown type and no operator, the tracker
        // reports no coverage.
        tracker.setRat();
        assertTrue(tracker.isNoCoverage());
    }

    private static CellInfo lteCell(boolean registered, int ci) {
        // Builds an LTE cell for MCC 505, MNC 02 and TAC 7, with the given cell id and
        // registration flag.
        return CellInfoLteBuilder.newBuilder().setRegistered(registered)
                .setCellIdentity(CellIdentityLteBuilder.newBuilder().setMcc("505").setMnc("02").setCi(ci).setTac(7).build()).build();
    }

    @Test
    public void locationTrackerKeepsTheBetterFixAndTellsItsListener() {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        LocationTracker tracker = new LocationTracker(context, logger);
        List<Location> heard = new ArrayList<>();
        // The list collects each location the tracker passes to its listener.
        tracker.setListener(heard::add);
        tracker.startListening(true, false, LocationTracker.GpsLevel.GPS_LOW);
        // No fix exists yet, so gotLocationResults is false until one is simulated and delivered.
        assertFalse(tracker.gotLocationResults());

        Location first = fix(-33.8688, 151.2093, 40, 1000);
        shadowOf(manager).simulateLocation(first);
        // simulateLocation reaches the tracker only once the main looper idles.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(tracker.gotLocationResults());
        assertEquals(first.getLatitude(), tracker.getLastLocation().getLatitude(), 0);
        // Coordinates are logged with six decimals and the accuracy as a whole number.
        assertTrue(logger.getDebugLog().contains("LOCATION,Lat:-33.868800,Lon:151.209300,Acc:40"));

        int before = heard.size();
        // This fix is about a metre away with accuracy 30 against the kept 40, not at least twice
        // as accurate, so the listener hears nothing new.
        shadowOf(manager).simulateLocation(fix(-33.86881, 151.2093, 30, 2000));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("a nearby fix that is not twice as accurate is dropped", before, heard.size());
        // Accuracy 10 against the kept 40 is four times better, so it replaces the last location
        // and is passed on.
        shadowOf(manager).simulateLocation(fix(-33.86881, 151.2093, 10, 3000));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(10f, tracker.getLastLocation().getAccuracy(), 0);
        assertTrue(heard.size() > before);
        // getLastPassiveGpsTime stays null after these network-provider fixes.
        assertNull(tracker.getLastPassiveGpsTime());

        // After startGps at GPS_HIGH, a GPS-provider fix is taken as the last location.
        tracker.startGps(LocationTracker.GpsLevel.GPS_HIGH);
        Location gps = fix(-33.9, 151.3, 5, 4000);
        // Relabelling the fix as GPS lets the assertion tell which provider the tracker last kept.
        gps.setProvider(LocationManager.GPS_PROVIDER);
        shadowOf(manager).simulateLocation(gps);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("GPS updates after startGps", LocationManager.GPS_PROVIDER, tracker.getLastLocation().getProvider());
    }

    private static Location fix(double lat, double lon, float accuracy, long time) {
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(accuracy);
        location.setTime(time);
        return location;
    }

    @Test
    public void batteryLevelReadsTheStickyIntent() {
        BatteryLevel battery = new BatteryLevel(context);
        // With no sticky battery broadcast sent, the level is -1 and no charger is reported.
        assertEquals(-1, battery.batteryLevel());
        assertFalse(battery.isConnected());
        Intent intent = new Intent(Intent.ACTION_BATTERY_CHANGED);
        intent.putExtra(BatteryManager.EXTRA_LEVEL, 45);
        // The level is scaled to a percentage: 45 of a scale of 50 gives 90.
        intent.putExtra(BatteryManager.EXTRA_SCALE, 50);
        intent.putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB);
        // The sticky intent stays registered, and batteryLevel reads it on each call.
        context.sendStickyBroadcast(intent);
        assertEquals(90, battery.batteryLevel());
        assertTrue(battery.isConnected());
        // A wireless plug makes isConnected false, while the USB plug made it true.
        intent.putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_WIRELESS);
        context.sendStickyBroadcast(intent);
        assertFalse(battery.isConnected());
    }
}
