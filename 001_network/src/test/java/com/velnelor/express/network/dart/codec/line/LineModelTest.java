/*
 * Checks the rules the line model classes apply to the values they hold. RadioLine fills in and
 * cleans signal fields by RAT, and WifiLine judges indoor or outdoor. DataRatType picks the data
 * bearer from Wi-Fi and radio lines, while HttpEventLine and LocationLine derive speed and
 * validity. The tests only build objects and read results back, so the constructors do all the
 * deriving.
 */
package com.velnelor.express.network.dart.codec.line;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.velnelor.express.network.dart.codec.types.DataRatType;
import com.velnelor.express.network.dart.codec.types.Doorness;
import com.velnelor.express.network.dart.codec.types.HttpEventType;
import com.velnelor.express.network.dart.codec.types.LineType;
import com.velnelor.express.network.dart.codec.types.NetworkType;
import com.velnelor.express.network.dart.codec.types.RatType;
import com.velnelor.express.network.dart.codec.types.WifiAccessPoint;
import com.velnelor.express.network.dart.codec.types.WifiState;

import org.junit.Test;

import java.util.Date;

public class LineModelTest {
    private final Date time = new Date(1000);

    @Test
    public void radioLineDerivesSignalFromBarsByRat() {
        // With no reading (-1 here for 4G, 0 for 3G and 2G), the signal comes from bars: 4G with 3
        // bars gives -90, 3G with 4 bars -80, 4G with 0 bars -150, and 2G with 1 bar -110.
        assertEquals(-90, new RadioLine(time, RatType.RAT4G, 50502, 1, 2, -1, 3, null, null, null, null, null, NetworkType.LTE).sigStrength);
        assertEquals(-80, new RadioLine(time, RatType.RAT3G, 50502, 1, 2, 0, 4, null, null, null, null, null, NetworkType.UMTS).sigStrength);
        assertEquals(-150, new RadioLine(time, RatType.RAT4G, 50502, 1, 2, -1, 0, null, null, null, null, null, NetworkType.LTE).sigStrength);
        assertEquals(-110, new RadioLine(time, RatType.RAT2G, 50502, 1, 2, 0, 1, null, null, null, null, null, NetworkType.EDGE).sigStrength);
        assertEquals("a reported signal is kept", -95, new RadioLine(time, RatType.RAT4G, 50502, 1, 2, -95, 3, null, null, null, null, null, NetworkType.LTE).sigStrength);
        assertEquals("bars out of range leave it", -1, new RadioLine(time, RatType.RAT4G, 50502, 1, 2, -1, 7, null, null, null, null, null, NetworkType.LTE).sigStrength);
    }

    @Test
    public void radioLineHomezoneAndNoCoverage() {
        // LAC 42010 with MccMnc 50502 turns RAT3G into HOMEZONE. Changing either value, to LAC
        // 42005 or MccMnc 50501, keeps RAT3G.
        RadioLine home = new RadioLine(time, RatType.RAT3G, 50502, 1, 42010, -80);
        assertEquals(RatType.HOMEZONE, home.rat);
        assertEquals(RatType.RAT3G, new RadioLine(time, RatType.RAT3G, 50502, 1, 42005, -80).rat);
        assertEquals(RatType.RAT3G, new RadioLine(time, RatType.RAT3G, 50501, 1, 42010, -80).rat);
        // For NO_COVERAGE the cell and LAC are forced to -1 and the SNR of 5 is dropped, while
        // MccMnc is kept.
        RadioLine none = new RadioLine(time, RatType.NO_COVERAGE, 50502, 1, 2, -80, 5);
        assertEquals(-1, none.cid);
        assertEquals(-1, none.lac);
        assertNull(none.getRawSignalToNoiseRatio());
        assertEquals(50502, none.mccmnc);
        // -100 counts as a valid signal strength and -40 does not.
        assertTrue(new RadioLine(time, RatType.RAT4G, 1, 2, 3, -100).isValidSignalStrength());
        assertFalse(new RadioLine(time, RatType.RAT4G, 1, 2, 3, -40).isValidSignalStrength());
    }

    @Test
    public void radioLineEqualityCoversSnrAndSnrValidityDependsOnRat() {
        RadioLine a = new RadioLine(time, RatType.RAT3G, 50502, 1, 2, -80, -5);
        // Equality and hash code both include the SNR, so -5 and -6 differ.
        assertEquals(a, new RadioLine(time, RatType.RAT3G, 50502, 1, 2, -80, -5));
        assertEquals(a.hashCode(), new RadioLine(time, RatType.RAT3G, 50502, 1, 2, -80, -5).hashCode());
        assertNotEquals(a, new RadioLine(time, RatType.RAT3G, 50502, 1, 2, -80, -6));
        assertEquals(Integer.valueOf(-5), a.getSignalToNoiseRatio());
        // A 3G SNR of -30 reads back as null while -5 is kept; for 4G, an SNR of 20 is kept.
        assertNull(new RadioLine(time, RatType.RAT3G, 50502, 1, 2, -80, -30).getSignalToNoiseRatio());
        assertEquals(Integer.valueOf(20), new RadioLine(time, RatType.RAT4G, 50502, 1, 2, -80, 20).getSignalToNoiseRatio());
        // A plain Line is not equal to a RadioLine of the same time and type.
        assertNotEquals(new Line(time, LineType.RADIO), new RadioLine(time, RatType.RAT3G, 3));
    }

    @Test
    public void wifiIndoorsAndDoorness() {
        WifiAccessPoint strong = new WifiAccessPoint("a", null, -59);
        WifiAccessPoint weak = new WifiAccessPoint("a", null, -60);
        // A connected AP at -59 counts as indoors, and one at -60 does not.
        assertTrue(new WifiLine(time, LineType.WIFI_V2, WifiState.CONNECTED, strong, (short) 0, null, null, null).isIndoors());
        assertFalse(new WifiLine(time, LineType.WIFI_V2, WifiState.CONNECTED, weak, (short) 0, null, null, null).isIndoors());
        // Disconnected gives UNKNOWN doorness, even with a strong AP and 9 APs around.
        assertEquals(Doorness.UNKNOWN, new WifiLine(time, LineType.WIFI_V2, WifiState.DISCONNECTED, strong, (short) 9, null, null, null).getDoorness());
        // oldIsIndoors is true with 7 APs and no scan list. With 1 AP it follows the scanned
        // signal: -59 is indoors, -60 is not.
        assertTrue(new WifiLine(time, LineType.WIFI_V2, WifiState.DISCONNECTED, null, (short) 7, null, null, null).oldIsIndoors());
        assertTrue(new WifiLine(time, LineType.WIFI_V2, WifiState.DISCONNECTED, null, (short) 1, new WifiAccessPoint[]{strong}, null, null).oldIsIndoors());
        assertFalse(new WifiLine(time, LineType.WIFI_V2, WifiState.DISCONNECTED, null, (short) 1, new WifiAccessPoint[]{weak}, null, null).oldIsIndoors());

        // combine returns the other value when one is null and lets OUTDOOR win over UNKNOWN. It
        // keeps a value both sides agree on and turns INDOOR with OUTDOOR into UNKNOWN.
        assertEquals(Doorness.INDOOR, Doorness.combine(null, Doorness.INDOOR));
        assertEquals(Doorness.UNKNOWN, Doorness.combine(Doorness.UNKNOWN, null));
        assertEquals(Doorness.OUTDOOR, Doorness.combine(Doorness.OUTDOOR, Doorness.UNKNOWN));
        assertEquals(Doorness.INDOOR, Doorness.combine(Doorness.INDOOR, Doorness.INDOOR));
        assertEquals(Doorness.UNKNOWN, Doorness.combine(Doorness.INDOOR, Doorness.OUTDOOR));
    }

    @Test
    public void dataRatFromWifiAndRadio() {
        RadioLine radio = new RadioLine(time, RatType.RAT4G, -90);
        WifiLine connected = new WifiLine(time, LineType.WIFI_V2, WifiState.CONNECTED, null, (short) 0, null, null, null);
        WifiLine off = new WifiLine(time, LineType.WIFI_V2, WifiState.DISABLED, null, (short) 0, null, null, null);
        // Connected Wi-Fi wins over the radio; disabled or missing Wi-Fi falls back to the radio's
        // RAT.
        assertEquals(DataRatType.WIFI_DATA, DataRatType.from(connected, radio));
        assertEquals(DataRatType.RAT4G_DATA, DataRatType.from(off, radio));
        assertEquals(DataRatType.RAT4G_DATA, DataRatType.from(null, radio));
        // WifiState.UNKNOWN with 4G, or no radio line at all, gives null.
        assertNull(DataRatType.from(WifiState.UNKNOWN, RatType.RAT4G));
        assertNull(DataRatType.from(off, null));
        assertEquals(DataRatType.HOMEZONE_DATA, DataRatType.fromRatType(RatType.HOMEZONE));
        assertTrue(DataRatType.WIFI_DATA.isValid());
        // WIFI_DATA is a valid bearer but not one to rate by signal strength, and MAX_RAT is not
        // valid.
        assertFalse(DataRatType.WIFI_DATA.isValidForSignalStrength());
        assertFalse(DataRatType.MAX_RAT.isValid());
    }

    @Test
    public void httpEventSpeedsAndLocationValidity() {
        HttpEventLine download = new HttpEventLine(time, HttpEventType.DOWNLOAD, true, 2000000, 100, 2, null, null);
        // 2,000,000 bytes in 100 ms is 20,000 bytes per ms, which is 20,000 KB/s with a 1000-byte
        // KB.
        assertEquals(Integer.valueOf(20000), download.getDownloadSpeedKBps());
        assertTrue(download.toString().contains("speedKBps=20000"));
        // A given speed of 1234.9 replaces the computed one and is cut to 1234.
        assertEquals(Integer.valueOf(1234), new HttpEventLine(time, HttpEventType.UPLOAD, true, 2000000, 100, 2, 1234.9, null).getUploadSpeedKBps());
        assertNull("under 1 MB gives no speed", new HttpEventLine(time, HttpEventType.DOWNLOAD, true, 999999, 100, 2, null, null).getDownloadSpeedKBps());
        // A ping prints a speed of 0 even after 2,000,000 bytes.
        assertTrue(new HttpEventLine(time, HttpEventType.PING, true, 2000000, 100, 2, null, null).toString().contains("speedKBps=0"));
        // The original speed is truncated, so 12.9 gives 12.
        assertEquals(12, new HttpEventLine(time, HttpEventType.PING, true, 0, 0, 0, 12.9, null).getOriginalSpeedKBps());

        assertTrue(new LocationLine(time, -33.8, 151.2, 10, null).isValid());
        // A line built from the time alone is invalid, as is latitude 91, which is past the ±90
        // limit.
        assertFalse(new LocationLine(time).isValid());
        assertFalse(new LocationLine(time, 91, 0, 10, null).isValid());
    }
}
