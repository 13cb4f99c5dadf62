/*
 * Exercises the codec, date and radio helpers at their boundaries, so each case marks where a rule
 * switches. Ratio resolution divides two counts, lets an override replace the result, and returns
 * null outside an accepted band. The range checks, name lookup and IP formatting are plain static
 * calls. The Base64 encoder is compared byte for byte with java.util.Base64. The project's
 * SimpleDateFormat is tested for formatting, lenient parsing and rejected input. DateUtils is
 * tested for second differences, millisecond ranges and file-name-friendly stamps.
 */
package com.velnelor.express.network.dart.codec.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.velnelor.express.network.dart.codec.types.LineType;
import com.velnelor.express.network.dart.codec.types.RatType;
import com.velnelor.express.network.dartpassivecollectorlib.log.DateUtils;
import com.velnelor.express.network.dartpassivecollectorlib.main.SimpleDateFormat;
import com.velnelor.express.network.dartpassivecollectorlib.radio.Utils;

import org.junit.Test;

import java.text.ParseException;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class UtilsTest {

    @Test
    public void ratiosStayInBounds() {
        // With no override, the ratio is the second argument divided by the first: 2000000 / 100 =
        // 20000.
        assertEquals(Integer.valueOf(20000), CodecUtils.resolveRatio(100, 2000000, null));
        // A supplied override replaces the computed value and is truncated, so 123.9 becomes 123.
        assertEquals(Integer.valueOf(123), CodecUtils.resolveRatio(100, 2000000, 123.9));
        // 999999 / 100 = 9999 is rejected, so values just under 10000 fall below the accepted
        // band.
        assertNull(CodecUtils.resolveRatio(100, 999999, null));
        // 2000000 / 10 = 200000 lies above the band and gives null.
        assertNull(CodecUtils.resolveRatio(10, 2000000, null));
        // An override is also bounds-checked, and 35000 is refused.
        assertNull(CodecUtils.resolveOverriddenRatio(100, 2000000, 35000.0));
        // A zero first argument yields null instead of a division by zero.
        assertNull(CodecUtils.ratioInBounds(0, 2000000));
        assertNull(CodecUtils.computeRatio(100, 10000));
        // computeRatio applies the same band: 10000 / 100 = 100 is too small, while 34999 / 1 =
        // 34999 is kept, just under the refused 35000.
        assertEquals(Integer.valueOf(34999), CodecUtils.computeRatio(1, 34999));
    }

    @Test
    public void rangesAndChecks() {
        // Both -50 and -150 are accepted and -151 is not, so -150 is the inclusive lower end.
        assertTrue(CodecUtils.isRsrpInRange(-50));
        assertTrue(CodecUtils.isRsrpInRange(-150));
        assertFalse(CodecUtils.isRsrpInRange(-151));
        // Usability depends on the RAT: HOMEZONE accepts -24, RAT3G rejects 0, RAT4G accepts 30,
        // and a null reading is rejected for RAT4G.
        assertTrue(CodecUtils.isSignalUsable(RatType.HOMEZONE, -24));
        assertFalse(CodecUtils.isSignalUsable(RatType.RAT3G, 0));
        assertTrue(CodecUtils.isSignalUsable(RatType.RAT4G, 30));
        assertFalse(CodecUtils.isSignalUsable(RatType.RAT4G, null));
        // Latitude 0.05 with longitude -0.05 is rejected, while the same latitude with longitude
        // 120 passes, so a pair close to zero on both axes counts as invalid.
        assertFalse(CodecUtils.isValidCoordinate(0.05, -0.05));
        assertTrue(CodecUtils.isValidCoordinate(0.05, 120));
        // The accepted range of the second code depends on the first: for 50502, 48085 passes and
        // 48086 fails, and for 50501, 42010 fails.
        assertTrue(CodecUtils.isCarrierCodeInRange(50502, 48085));
        assertFalse(CodecUtils.isCarrierCodeInRange(50502, 48086));
        assertFalse(CodecUtils.isCarrierCodeInRange(50501, 42010));
        // "miscinfo" matches MISC_INFO, so the lookup ignores case and underscores; an unknown
        // name throws IllegalArgumentException.
        assertEquals(LineType.MISC_INFO, CodecUtils.parseEnumByName(LineType.class, "miscinfo"));
        assertThrows(IllegalArgumentException.class, () -> CodecUtils.parseEnumByName(LineType.class, "nope"));
        assertThrows(IllegalStateException.class, () -> CodecUtils.checkAssertion(false));
        assertEquals("192.168.0.1", CodecUtils.formatIpv4Address(new byte[]{(byte) 192, (byte) 168, 0, 1}));
    }

    @Test
    public void base64MatchesTheStandard() {
        // Lengths 0 to 69 cover every remainder modulo 3, so all three padding cases (none, one
        // '=', two '=') are compared with the JDK encoder.
        for (int length = 0; length < 70; length++) {
            byte[] data = new byte[length];
            // The fill i * 37 + 11 only varies the bytes; the cast wraps larger values into
            // negatives, so high-bit bytes are covered too.
            for (int i = 0; i < length; i++) data[i] = (byte) (i * 37 + 11);
            assertEquals(Base64.getEncoder().encodeToString(data), Base64Encoder.encodeToString(data, false));
        }
        byte[] data = new byte[120];
        // With the wrap flag, 120 bytes encode to 160 characters, more than the MIME encoder's
        // 76-character line, so the CRLF breaks must match it exactly.
        assertEquals(Base64.getMimeEncoder().encodeToString(data), Base64Encoder.encodeToString(data, true));
        // Null input encodes to an empty string instead of throwing.
        assertEquals("", Base64Encoder.encodeToString(null, false));
    }

    @Test
    public void datesFormatAndParse() throws ParseException {
        Date date = new GregorianCalendar(2024, Calendar.FEBRUARY, 3, 4, 5, 6).getTime();
        SimpleDateFormat full = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        SimpleDateFormat shortYear = new SimpleDateFormat("yy-MM-dd HH:mm:ss.SSS");
        // Both patterns pad each field to a fixed width, and yy keeps only the last two digits of
        // the year.
        assertEquals("2024-02-03 04:05:06.000", full.format(date));
        assertEquals("24-02-03 04:05:06.000", shortYear.format(date));
        // A two-digit year parses back to the same instant, so the short pattern round-trips.
        assertEquals(date, shortYear.parse("24-02-03 04:05:06.000"));
        assertEquals(date, full.parse(full.format(date)));
        // Parsing is lenient: month 13 rolls over into January of the following year instead of
        // failing.
        assertEquals(new GregorianCalendar(2025, Calendar.JANUARY, 3, 4, 5, 6).getTime(), full.parse("2024-13-03 04:05:06.000"));
        // Input shorter than the pattern, or with letters in a numeric field, throws
        // ParseException.
        assertThrows(ParseException.class, () -> full.parse("2024-02-03"));
        assertThrows(ParseException.class, () -> full.parse("2024-xx-03 04:05:06.000"));
        // The constructor throws IllegalArgumentException for "dd/MM/yyyy", so only some layouts
        // are supported.
        assertThrows(IllegalArgumentException.class, () -> new SimpleDateFormat("dd/MM/yyyy"));

        // subract returns whole seconds: (100000 - 10000) ms is 90 s, and a null first date gives
        // 0.
        assertEquals(90, DateUtils.subract(new Date(100000), new Date(10000)));
        assertEquals(0, DateUtils.subract(null, new Date()));
        // rangeDate returns the time plus and minus n seconds, in milliseconds: 100000 ± 30000
        // gives 70000 and 130000, and a null date gives null.
        long[] range = DateUtils.rangeDate(new Date(100000), 30);
        assertEquals(70000, range[0]);
        assertEquals(130000, range[1]);
        assertNull(DateUtils.rangeDate(null, 30));
        // formatSafeDate separates fields with dots and a dash, with no colons or spaces, which
        // suits the saved log file names built from it.
        assertEquals("2024.02.03-04.05.06", DateUtils.formatSafeDate(date));
    }

    @Test
    public void radioUtils() {
        // 99 maps to -1 instead of a dBm figure; 15 gives -83, matching -113 + 2 * 15.
        assertEquals(-1, Utils.convertGsmSignalStrengthToDbm(99));
        assertEquals(-83, Utils.convertGsmSignalStrengthToDbm(15));
        // With a tolerance of 0.0001, a latitude shift of 0.0001 counts as similar and 0.0002 does
        // not.
        assertTrue(Utils.similarLocation(1.0, 1.0, 1.0001, 1.0, 0.0001));
        assertFalse(Utils.similarLocation(1.0, 1.0, 1.0002, 1.0, 0.0001));
        // An unknown network code prints as UNKNOWN followed by a colon and the code.
        assertEquals("UNKNOWN:13", Utils.networkCodeToString(13));
        // 1280 / 128 = 10, the result compared exactly.
        assertEquals(10.0f, Utils.convertToMbps(1280), 0f);
    }
}
