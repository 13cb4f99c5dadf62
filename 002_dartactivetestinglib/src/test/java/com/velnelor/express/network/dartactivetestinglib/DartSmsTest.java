/*
 * Checks DartSMS's text encoding and how the app's receiver handles sent-status and incoming-SMS
 * broadcasts under Robolectric. The receiver tests send an ordered broadcast and drain the main
 * looper so the receiver runs. They then read back the internal broadcast it sent, decode its
 * DartSMS extra, and check that the broadcast is limited to the app's own package.
 */
package com.velnelor.express.network.dartactivetestinglib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.telephony.SmsManager;

import com.velnelor.express.network.dart.codec.types.SMSEventType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DartSmsTest {

    @Test
    public void messageRoundTrips() {
        // Built with whole seconds and zero milliseconds, so the equality on the decoded time
        // shows the text keeps the time to the second.
        Date afternoon = new GregorianCalendar(2024, Calendar.JANUARY, 2, 15, 4, 5).getTime();
        DartSMS sent = new DartSMS("abc123", "tester", SMSEventType.RESPOND, "+61400000000", afternoon);
        sent.setCounter(3);
        sent.setExtra("x");
        String text = sent.toSmsMessage();
        // The encoded text is the identifier, a newline, then a JSON object.
        assertTrue(text.startsWith(DartSMS.DART_IDENTIFIER + "\n{"));
        DartSMS read = DartSMS.getDartSmsFromMessage(text);
        assertEquals(sent, read);
        assertEquals(SMSEventType.RESPOND, read.getType());
        assertEquals(3, read.getCounter());
        assertEquals("x", read.getExtra());
        assertEquals(afternoon, read.getTime());
        // A null id is replaced by a generated six-character id.
        assertEquals(6, new DartSMS(null, null, SMSEventType.RANDOM, null, null).getId().length());
    }

    @Test
    public void badTextGivesNoMessage() {
        assertNull(DartSMS.getDartSmsFromMessage(null));
        // Null, text without the identifier, and an identifier followed by non-JSON all decode to
        // null.
        assertNull(DartSMS.getDartSmsFromMessage("hello"));
        assertNull(DartSMS.getDartSmsFromMessage(DartSMS.DART_IDENTIFIER + "\nnot json"));
        // The JSON keys are digits; this object lacks key "3", the time, so decoding gives null.
        assertNull("no time", DartSMS.getDartSmsFromMessage(DartSMS.DART_IDENTIFIER + "\n{\"1\":\"a\",\"4\":\"\",\"2\":\"INITIATE\"}"));
        // An unrecognised type name becomes UNKNOWN instead of failing, and keys beyond "1" to "4"
        // may be absent.
        DartSMS partial = DartSMS.getDartSmsFromMessage(DartSMS.DART_IDENTIFIER + "\n{\"1\":\"a\",\"4\":\"\",\"2\":\"NOPE\",\"3\":\"2024/01/02 03:04:05\"}");
        assertNotNull("fields after the time are optional", partial);
        assertEquals(SMSEventType.UNKNOWN, partial.getType());
        assertEquals("", partial.getTesterID());
    }

    /**
     * Builds incoming-SMS PDUs for a test broadcast. The body is cut into chunks, each chunk
     * becomes one PDU with the sender's digits and the chunk's UTF-16BE bytes, and the returned
     * array matches the "pdus" extra that the receiver reads.
     */
    private static Object[] pdus(String from, String body) {
        // An odd digit count gets an "F" appended so every byte holds two digits.
        String digits = from.replace("+", "") + (from.replace("+", "").length() % 2 == 0 ? "" : "F");
        List<Object> pdus = new ArrayList<>();
        // Seventy characters at two UTF-16BE bytes each make at most 140 bytes per PDU. A
        // 150-character body therefore gives chunks 0–70, 70–140 and 140–150, which is three PDUs.
        for (int start = 0; start < body.length(); start += 70) {
            byte[] text = body.substring(start, Math.min(body.length(), start + 70)).getBytes(StandardCharsets.UTF_16BE);
            ByteArrayOutputStream pdu = new ByteArrayOutputStream();
            pdu.writeBytes(new byte[]{0, 4, (byte) from.replace("+", "").length(), (byte) 0x91});
            // Each byte holds a digit pair with the two digits swapped: "+123" becomes "123F",
            // read as pairs "21" and "F3", giving bytes 0x21 and 0xF3.
            for (int i = 0; i < digits.length(); i += 2) pdu.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
            // The final byte of this header is the chunk's length in bytes, written just before
            // the chunk itself.
            pdu.writeBytes(new byte[]{0, 8, 0x62, 0x21, 0x61, 0x10, 0, 0, 0, (byte) text.length});
            pdu.writeBytes(text);
            pdus.add(pdu.toByteArray());
        }
        return pdus.toArray();
    }

    /**
     * Returns the last matching broadcast, because getBroadcastIntents keeps every broadcast sent
     * during the test.
     */
    private static Intent lastInternal(Application app, String action) {
        Intent found = null;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (intent.getAction().equals(action)) found = intent;
        }
        return found;
    }

    @Test
    public void receiverTurnsSentResultsIntoEventTypes() {
        Application app = RuntimeEnvironment.getApplication();
        String text = new DartSMS("abc123", "t", SMSEventType.INITIATE, "", new Date()).toSmsMessage();
        // Codes and expected types are paired by index; the last pair checks that an unlisted code
        // gives UNKNOWN.
        int[] codes = {Activity.RESULT_OK, SmsManager.RESULT_ERROR_GENERIC_FAILURE, SmsManager.RESULT_ERROR_RADIO_OFF,
                SmsManager.RESULT_ERROR_NULL_PDU, SmsManager.RESULT_ERROR_NO_SERVICE, 99};
        SMSEventType[] types = {SMSEventType.MESSAGE_SENT_DLR, SMSEventType.MESSAGE_FAILED_GENERIC_FAILURE, SMSEventType.MESSAGE_FAILED_RADIO_OFF,
                SMSEventType.MESSAGE_FAILED_NULL_PDU, SMSEventType.MESSAGE_FAILED_NO_SERVICE, SMSEventType.UNKNOWN};
        for (int i = 0; i < codes.length; i++) {
            Intent sent = new Intent(DartActiveTestConstants.DART_SMS_SENT_BROADCAST).putExtra(DartSMS.DART_IDENTIFIER, text);
            // The initial-code argument of sendOrderedBroadcast becomes getResultCode() in the
            // receiver, which is how a send result reaches it.
            app.sendOrderedBroadcast(sent, null, null, null, codes[i], null, null);
            // Idling the main looper runs the receiver before the internal broadcast is looked up.
            shadowOf(Looper.getMainLooper()).idle();
            Intent internal = lastInternal(app, DartActiveTestConstants.INTERNAL_DART_SMS_SENT_BROADCAST);
            assertEquals(types[i], DartSMS.getDartSmsFromMessage(internal.getStringExtra(DartSMS.DART_IDENTIFIER)).getType());
            assertEquals("only this app hears it", app.getPackageName(), internal.getPackage());
        }
    }

    @Test
    public void receiverPassesOnIncomingDartSmsWithItsSender() {
        Application app = RuntimeEnvironment.getApplication();
        String text = new DartSMS("abc123", "t", SMSEventType.INITIATE, "", new Date()).toSmsMessage();
        // Longer than 70 characters, so pdus splits it and the receiver must join the parts back
        // into one message.
        assertTrue("two PDUs", text.length() > 70);
        app.sendOrderedBroadcast(new Intent(DartActiveTestConstants.SMS_RECEIVED_BROADCAST)
                .putExtra("pdus", pdus("+61400000000", text)).putExtra("format", "3gpp"), null);
        shadowOf(Looper.getMainLooper()).idle();
        Intent internal = lastInternal(app, DartActiveTestConstants.INTERNAL_DART_SMS_RECEIVED_BROADCAST);
        DartSMS received = DartSMS.getDartSmsFromMessage(internal.getStringExtra(DartSMS.DART_IDENTIFIER));
        assertEquals("abc123", received.getId());
        assertEquals("only this app hears it", app.getPackageName(), internal.getPackage());
        // Only digits are compared, so the check holds whether or not the sender keeps its plus
        // sign.
        assertEquals("61400000000", received.getSender().replaceAll("[^0-9]", ""));

        app.sendOrderedBroadcast(new Intent(DartActiveTestConstants.SMS_RECEIVED_BROADCAST)
                .putExtra("pdus", pdus("+61400000001", "just a text")).putExtra("format", "3gpp"), null);
        shadowOf(Looper.getMainLooper()).idle();
        // Plain text without the identifier produces no internal broadcast, so the count stays at
        // the one from the first message.
        assertEquals(1, shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> i.getAction().equals(DartActiveTestConstants.INTERNAL_DART_SMS_RECEIVED_BROADCAST)).count());
    }
}
