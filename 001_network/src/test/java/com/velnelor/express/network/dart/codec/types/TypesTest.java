/*
 * Pins down how the codec's enum types turn raw numbers and strings into constants, and how the
 * Wi-Fi and LAN helpers turn address text into bytes and back. Out-of-range numeric lookups fall
 * back to a constant such as UNKNOWN rather than throwing. Several string parsers ignore case and
 * return UNKNOWN for null or unmatched text. JSON names join the type's simple name to the
 * constant name. Each test uses only static lookups and plain constructors, so no test depends on
 * another.
 */
package com.velnelor.express.network.dart.codec.types;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TypesTest {

    @Test
    public void ordinalLookupsFallBack() {
        // fromOrdinal indexes by position: 13 gives LTE and 20 gives NR, while 21 and the negative
        // -1 both come back as UNKNOWN instead of an index error.
        assertEquals(NetworkType.LTE, NetworkType.fromOrdinal((byte) 13));
        assertEquals(NetworkType.NR, NetworkType.fromOrdinal((byte) 20));
        assertEquals(NetworkType.UNKNOWN, NetworkType.fromOrdinal((byte) 21));
        assertEquals(NetworkType.UNKNOWN, NetworkType.fromOrdinal((byte) -1));
        // Every NetworkType's getVal equals its declaration position, so reordering the constants
        // would change the numeric codes read back by fromOrdinal.
        for (NetworkType type : NetworkType.values()) assertEquals(type.ordinal(), type.getVal());
        assertEquals(RatType.UNKNOWN, RatType.fromOrdinal((short) 11));
        // LineType is looked up by a short; 0x23 is LAN_SCAN and the next value, 0x24, already
        // falls back to UNKNOWN.
        assertEquals(LineType.LAN_SCAN, LineType.fromOrdinal((short) 0x23));
        assertEquals(LineType.UNKNOWN, LineType.fromOrdinal((short) 0x24));
        // As the message states, PreferredNetworkModeType is looked up by its position in the enum
        // and not by any code field it carries, so 8 lands on LTE_GSM_WCDMA_AUTO.
        assertEquals("position, not code", PreferredNetworkModeType.LTE_GSM_WCDMA_AUTO, PreferredNetworkModeType.fromOrdinal((byte) 8));
        // A negative byte yields the same constant as 8 here, whereas the same kind of input gives
        // UNKNOWN for NetworkType.
        assertEquals(PreferredNetworkModeType.LTE_GSM_WCDMA_AUTO, PreferredNetworkModeType.fromOrdinal((byte) -3));
        assertEquals(SMSEventType.UNKNOWN, SMSEventType.fromOrdinal((byte) 9));
        // (byte) 0x80 is -128, which HttpEventType maps to UNKNOWN.
        assertEquals(HttpEventType.UNKNOWN, HttpEventType.fromOrdinal((byte) 0x80));
        assertEquals(LocationProviderType.FUSED, LocationProviderType.fromOrdinal(5));
    }

    @Test
    public void namesParse() {
        // Lowercase "nosim" parses to NO_SIM, but "MaxRat" is not accepted as a constant and gives
        // UNKNOWN.
        assertEquals(RatType.NO_SIM, RatType.fromString("nosim"));
        assertEquals(RatType.UNKNOWN, RatType.fromString("MaxRat"));
        // Every pretty name for a valid rat must parse back to a valid RatType, which ties the
        // pretty strings to fromString.
        for (String pretty : RatType.getAllValidRatsPrettyString()) assertTrue(RatType.fromString(pretty).isValid());
        assertEquals(LocationProviderType.SERVING_CELL, LocationProviderType.fromString("Serving Cell"));
        assertEquals(LocationProviderType.UNKNOWN, LocationProviderType.fromString(null));
        assertEquals(GpsStatusState.GOT_FIX, GpsStatusState.fromString("got_fix"));
        // WifiState rejects "Connected", so not every fromString here ignores case.
        assertEquals(WifiState.UNKNOWN, WifiState.fromString("Connected"));
        assertEquals(LineType.UNKNOWN, LineType.fromString(null));
        assertEquals(CallState.ACTIVE, CallState.fromString("ACTIVE"));
        assertEquals(DataTestState.DATA_DOWNLOAD_FAILED, DataTestState.fromString(DataTestState.DATA_DOWNLOAD_FAILED.toString()));
        assertEquals(PreferredApn.VODAFONE_AU, PreferredApn.fromString("Vodafone AU"));
        // Because enum constants are single instances, the unmatched text is kept on the shared
        // OTHER_APN constant and comes back from its toString.
        PreferredApn other = PreferredApn.fromString("corp.apn");
        assertEquals(PreferredApn.OTHER_APN, other);
        assertEquals("corp.apn", other.toString());
        assertEquals(TechType.LTE1800, TechType.fromString("lte1800"));
        // With an empty tech name, fromStringOrRat falls back to the RAT, giving UNKNOWN_3G for
        // RAT3G.
        assertEquals(TechType.UNKNOWN_3G, TechType.fromStringOrRat("", RatType.RAT3G));
        assertEquals("4G LTE1800", TechType.LTE1800.toPrettyString());
        assertEquals("RatTypeRAT4G", RatType.RAT4G.toJsonString());
        assertEquals("DataRatTypeWIFI_DATA", DataRatType.WIFI_DATA.toJsonString());
        assertEquals("TechTypeLTE700", TechType.LTE700.toJsonString());
    }

    @Test
    public void addressesParse() {
        // getBssid accepts both ':' and '-' separators, parses hex, and zero-pads a short address
        // to six bytes, so "00:1a-2b" becomes 00 1A 2B 00 00 00.
        assertArrayEquals(new byte[]{0, 0x1a, 0x2b, 0, 0, 0}, WifiAccessPoint.getBssid("00:1a-2b"));
        // getBssidStr prints uppercase hex joined by dashes.
        assertEquals("00-1A-2B-00-00-00", new WifiAccessPoint("x", WifiAccessPoint.getBssid("00:1a:2b:00:00:00"), 0).getBssidStr());
        // Equality ignores the third constructor argument: the same name and BSSID with -1 and -90
        // compare equal.
        assertEquals(new WifiAccessPoint("x", new byte[6], -1), new WifiAccessPoint("x", new byte[6], -90));
        // The MAC helper takes the separator as a parameter and does not pad, so two fields give
        // two bytes.
        assertArrayEquals(new byte[]{(byte) 0xff, 0x0a}, LanDevice.getMacAddressByteArray("ff:0a", ":"));
        // Bytes are read as unsigned, so (byte) 255 prints as 255 and not -1.
        assertEquals("127.0.0.255", LanDevice.getIpAddressString(new byte[]{127, 0, 0, (byte) 255}));
    }
}
