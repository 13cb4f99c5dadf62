/*
 * Checks the binary records byte by byte. Each test encodes an event, then record() decodes the
 * Base64 line and checks and consumes the 12-byte header. The test then reads the body with the
 * same DataInputStream calls, in the same order the encoder wrote them. A final read of -1 checks
 * that nothing follows the last field.
 */
package com.velnelor.express.network.dart.codec.encoder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velnelor.express.network.dart.codec.types.CallState;
import com.velnelor.express.network.dart.codec.types.HttpEventType;
import com.velnelor.express.network.dart.codec.types.LanDevice;
import com.velnelor.express.network.dart.codec.types.LineType;
import com.velnelor.express.network.dart.codec.types.LocationProviderType;
import com.velnelor.express.network.dart.codec.types.NetworkType;
import com.velnelor.express.network.dart.codec.types.PreferredApn;
import com.velnelor.express.network.dart.codec.types.PreferredNetworkModeType;
import com.velnelor.express.network.dart.codec.types.RatType;
import com.velnelor.express.network.dart.codec.types.SMSEventType;
import com.velnelor.express.network.dart.codec.types.WifiAccessPoint;
import com.velnelor.express.network.dart.codec.types.WifiState;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Date;

public class BinaryRecordEncoderTest {
    private final BinaryRecordEncoder encoder = new BinaryRecordEncoder();
    /**
     * A fixed time lets the header's millisecond field be compared exactly.
     */
    private final Date time = new Date(1700000000123L);

    /** Decodes the line by hand and reads the header, leaving the arguments. */
    private DataInputStream record(String line, LineType type) throws IOException {
        // The line must use only the standard Base64 alphabet and padding, with no line breaks,
        // before java.util.Base64 decodes it.
        assertTrue(line.matches("[A-Za-z0-9+/=]+"));
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(line)));
        assertEquals(type.getVal(), in.readShort());
        assertEquals(time.getTime(), in.readLong());
        // The offset short depends on the machine's time zone, so it is read and skipped.
        in.readShort();
        return in;
    }

    /**
     * Mirrors Record.string: a length of -1 reads back as null, otherwise that many UTF-8 bytes
     * follow.
     */
    private static String string(DataInputStream in) throws IOException {
        int length = in.readInt();
        if (length < 0) return null;
        byte[] bytes = new byte[length];
        in.readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    @Test
    public void textRunAndCallRecords() throws IOException {
        // The é takes two UTF-8 bytes, so this round trip checks that lengths count bytes rather
        // than chars.
        DataInputStream in = record(encoder.encodeDebug(time, "h\u00e9llo, world"), LineType.DEBUG);
        assertEquals("h\u00e9llo, world", string(in));
        // read() returns -1 at the end of the stream, which proves no bytes follow the string.
        assertEquals(-1, in.read());
        // An END_RUN record has nothing after its header.
        assertEquals(-1, record(encoder.encodeEndRun(time), LineType.END_RUN).read());
        in = record(encoder.encodeMiscInfo(time, null), LineType.MISC_INFO);
        assertEquals(null, string(in));
        in = record(encoder.encodeActivity(time, "a", "b", "c", "d", "e"), LineType.ACTIVITY_V3);
        for (String expected : new String[]{"a", "b", "c", "d", "e"}) assertEquals(expected, string(in));
        in = record(encoder.encodeCallState(time, CallState.END_CALL_DROP, true), LineType.CALL_STATE);
        assertEquals(CallState.END_CALL_DROP.getVal(), in.readByte());
        assertTrue(in.readBoolean());
    }

    @Test
    public void radioRecordCarriesTheFieldsOfItsRat() throws IOException {
        DataInputStream in = record(encoder.encodeRadio(time, RatType.RAT4G, 50502, 1, 2, -90, 3, -10, 12, 100, 7, 8, NetworkType.LTE), LineType.RADIO);
        assertEquals(RatType.RAT4G.getVal(), in.readShort());
        // This is the order the encoder writes: Rsrq, Rssnr, earfcn, band and Tac all come before
        // bars, although bars is the fifth argument.
        int[] expected = {50502, 1, 2, -90, -10, 12, 100, 7, 8, 3};
        for (int value : expected) assertEquals(value, in.readInt());
        assertEquals(NetworkType.LTE.getVal(), in.readByte());
        assertEquals(-1, in.read());

        in = record(encoder.encodeRadio(time, RatType.RAT3G, 50502, 1, 2, -80, 3, -10, -12, 100, 7, 8, NetworkType.UMTS), LineType.RADIO);
        in.readShort();
        // 3G skips Rsrq (-10), band and Tac, so -12 here is the Rssnr.
        for (int value : new int[]{50502, 1, 2, -80, -12, 100, 3}) assertEquals(value, in.readInt());
        assertEquals(NetworkType.UMTS.getVal(), in.readByte());
        assertEquals(-1, in.read());

        in = record(encoder.encodeRadio(time, RatType.RAT2G, 50502, 1, 2, -70, 3, 0, 0, 0, 0, 0, NetworkType.EDGE), LineType.RADIO);
        in.readShort();
        // 2G keeps only MccMnc, cell, LAC, signal and bars.
        for (int value : new int[]{50502, 1, 2, -70, 3}) assertEquals(value, in.readInt());
        assertEquals(NetworkType.EDGE.getVal(), in.readByte());

        in = record(encoder.encodeRadio(time, RatType.NO_COVERAGE, 50502, 1, 2, -70, 3, 0, 0, 0, 0, 0, NetworkType.UNKNOWN), LineType.RADIO);
        // NO_COVERAGE falls to the default set: MccMnc alone, then the network type.
        assertEquals(RatType.NO_COVERAGE.getVal(), in.readShort());
        assertEquals(50502, in.readInt());
        assertEquals(NetworkType.UNKNOWN.getVal(), in.readByte());
        assertEquals(-1, in.read());

        in = record(encoder.encodeRadio(time, RatType.FLIGHT_MODE, 50502, 1, 2, -70, 3, 0, 0, 0, 0, 0, NetworkType.UNKNOWN), LineType.RADIO);
        assertEquals(RatType.FLIGHT_MODE.getVal(), in.readShort());
        // Flight mode writes only the RAT code, without even the network type.
        assertEquals(-1, in.read());
    }

    @Test
    public void wifiRecordIsV3OnlyWithBothChannelCounts() throws IOException {
        WifiAccessPoint connected = new WifiAccessPoint("home", new byte[]{1, 2, 3, 4, 5, 6}, -50);
        WifiAccessPoint[] scan = {new WifiAccessPoint("next", new byte[]{6, 5, 4, 3, 2, 1}, -70)};
        DataInputStream in = record(encoder.encodeWifi(time, WifiState.CONNECTED, connected, (short) 2, scan, 6, 1), LineType.WIFI_V3);
        assertEquals(WifiState.CONNECTED.getVal(), in.readShort());
        assertTrue(in.readBoolean());
        assertEquals("home", string(in));
        // The bssid is a byte array, so its count of 6 comes before its bytes.
        assertEquals(6, in.readInt());
        byte[] bssid = new byte[6];
        in.readFully(bssid);
        assertArrayEquals(connected.bssid, bssid);
        assertEquals(-50, in.readInt());
        assertEquals(2, in.readShort());
        assertEquals(1, in.readInt());
        assertEquals("next", string(in));
        // Skips the scanned AP's bssid, which is a four-byte count followed by six bytes.
        in.skipBytes(4 + 6);
        assertEquals(-70, in.readInt());
        // Channel and same-channel count each come behind a true presence flag.
        assertTrue(in.readBoolean());
        assertEquals(6, in.readInt());
        assertTrue(in.readBoolean());
        assertEquals(1, in.readInt());

        in = record(encoder.encodeWifi(time, WifiState.DISABLED, null, (short) 0, null, null, 0), LineType.WIFI_V2);
        assertEquals(WifiState.DISABLED.getVal(), in.readShort());
        assertFalse(in.readBoolean());
        assertEquals(0, in.readShort());
        assertEquals(0, in.readInt());
        // Channel is absent, but sameChannelWifis 0 is still written behind a true flag.
        assertFalse(in.readBoolean());
        assertTrue(in.readBoolean());
        assertEquals(0, in.readInt());
    }

    @Test
    public void httpEventRecordDiffersForSuccessAndFailure() throws IOException {
        // On success the errors text is not written, so "ignored" never appears in the record.
        DataInputStream in = record(encoder.encodeHttpEvent(time, HttpEventType.DOWNLOAD, true, 4096, 20, 2, 200.5f, "ignored"), LineType.HTTP_EVENT_V4);
        assertEquals(HttpEventType.DOWNLOAD.getVal(), in.readByte());
        assertTrue(in.readBoolean());
        assertEquals(4096, in.readInt());
        assertEquals(20, in.readInt());
        assertTrue(in.readBoolean());
        assertEquals(2, in.readInt());
        assertEquals(200.5f, in.readFloat(), 0f);
        assertEquals(-1, in.read());

        in = record(encoder.encodeHttpEvent(time, HttpEventType.PING, true, 0, 20, null, 0f, null), LineType.HTTP_EVENT_V4);
        // Skips the type byte, success flag, bytes and time: 1 + 1 + 4 + 4 = 10.
        in.skipBytes(1 + 1 + 4 + 4);
        assertTrue("no count and no bytes gives a count of 0", in.readBoolean());
        assertEquals(0, in.readInt());

        in = record(encoder.encodeHttpEvent(time, HttpEventType.PING, false, 10, 30, 1, 1f, "timeout"), LineType.HTTP_EVENT_V4);
        assertEquals(HttpEventType.PING.getVal(), in.readByte());
        assertFalse(in.readBoolean());
        assertEquals(30, in.readInt());
        assertEquals("timeout", string(in));
        assertEquals(-1, in.read());
    }

    @Test
    public void lanScanRecordCountsItsDevices() throws IOException {
        LanDevice device = new LanDevice(new byte[]{127, 0, 0, 2}, new byte[]{0, 0x22, 0x72, 1, 2, 3}, "box", "Vendor");
        DataInputStream in = record(encoder.encodeLanScan(time, new LanDevice[]{device}), LineType.LAN_SCAN);
        assertEquals(1, in.readInt());
        // Each address is a counted array: 4 bytes for the IP and 6 for the MAC.
        assertEquals(4, in.readInt());
        in.skipBytes(4);
        assertEquals(6, in.readInt());
        in.skipBytes(6);
        assertEquals("box", string(in));
        assertEquals("Vendor", string(in));
        // A null device array still makes a record, with a count of 0.
        assertEquals(0, record(encoder.encodeLanScan(time, null), LineType.LAN_SCAN).readInt());
    }

    @Test
    public void deviceStateRecords() throws IOException {
        DataInputStream in = record(encoder.encodeLocation(time, -33.5, 151.25, 20, 5, 3, 1.5f, LocationProviderType.FUSED), LineType.LOCATION);
        assertEquals(-33.5, in.readDouble(), 0);
        assertEquals(151.25, in.readDouble(), 0);
        assertEquals(20, in.readInt());
        assertEquals(5, in.readInt());
        assertEquals(3, in.readInt());
        assertEquals(1.5f, in.readFloat(), 0);
        assertEquals(LocationProviderType.FUSED.getVal(), in.readInt());

        in = record(encoder.encodeBatteryV2(time, 85, true, false), LineType.BATTERY_V2);
        assertEquals(85, in.readInt());
        assertTrue(in.readBoolean());
        assertFalse(in.readBoolean());

        in = record(encoder.encodeRadioState(time, true, new byte[]{10, 1, 2, (byte) 200, 9, 9}, "505021234"), LineType.RADIO_STATE_V2);
        assertTrue(in.readBoolean());
        byte[] ip = new byte[4];
        in.readFully(ip);
        assertArrayEquals(new byte[]{10, 1, 2, (byte) 200}, ip);
        assertEquals("505021234", string(in));

        // Here fromString gives an APN that encodes as OTHER_APN, carrying the name "my.apn".
        PreferredApn other = PreferredApn.fromString("my.apn");
        in = record(encoder.encodeRadioSettings(time, other, PreferredNetworkModeType.LTE_GSM_WCDMA_AUTO), LineType.RADIO_SETTINGS_V2);
        assertEquals(PreferredApn.OTHER_APN.getVal(), in.readShort());
        assertEquals("my.apn", string(in));
        // The mode byte comes after the OTHER_APN name.
        assertEquals(9, in.readByte());
        in = record(encoder.encodeRadioSettings(time, PreferredApn.INTERNET, PreferredNetworkModeType.GSM_ONLY), LineType.RADIO_SETTINGS_V2);
        // INTERNET writes no name, so the mode byte comes straight after the APN code.
        assertEquals(PreferredApn.INTERNET.getVal(), in.readShort());
        assertEquals(1, in.readByte());

        in = record(encoder.encodeSmsEvent(time, SMSEventType.RESPOND, "centre", "+614", null, 7), LineType.SMS_EVENT);
        assertEquals(SMSEventType.RESPOND.getVal(), in.readByte());
        assertEquals("centre", string(in));
        assertEquals("+614", string(in));
        // A null server time is only a false flag, so the identifier comes next.
        assertFalse(in.readBoolean());
        assertEquals(7, in.readInt());
    }
}
