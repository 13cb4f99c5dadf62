/*
 * Runs Logger under Robolectric against the app's files directory. It checks the size cap,
 * rotation into dated .saved files, the on/off switch, the upload JSON payload and the debug
 * file's encoding. The main log, DART_record.log, holds one Base64 record per line. With the
 * second flag set, a plain-text copy goes to DART_record.log.debug and to getDebugLog. With the
 * first flag set, rotation renames the log to a .saved file instead of deleting it. setUp grants
 * READ_PHONE_STATE and sets the subscriber and device ids that the payload reports.
 */
package com.velnelor.express.network.dartpassivecollectorlib.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.telephony.TelephonyManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LoggerTest {
    private Application context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        shadowOf(context).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // These ids are what getUploadPayload returns as imsi and imei.
        shadowOf(telephony).setSubscriberId("505021234567890");
        shadowOf(telephony).setDeviceId("351234567890123");
    }

    /**
     * ISO-8859-1 maps every byte to one char, so reading never fails on bytes that are not valid
     * UTF-8, and a line count still reflects the newlines.
     */
    private List<String> lines(String name) throws IOException {
        return Files.readAllLines(context.getFileStreamPath(name).toPath(), StandardCharsets.ISO_8859_1);
    }

    @Test
    public void sizeCapDeletesAndRestartsBothLogs() throws IOException {
        // The cap is 300 bytes and saving is off: ten records overflow it, so both logs are
        // deleted and restarted with a size notice as the main log's first record.
        Logger logger = new Logger(context, "key", false, true, 300);
        for (int i = 0; i < 10; i++) logger.printMiscInfoLine("line " + i);
        logger.printMiscInfoLine("after the restart");
        List<String> main = lines("DART_record.log");
        // Each line is a single Base64 token, so a record never spans more than one line.
        assertTrue("one record a line", main.stream().allMatch(l -> l.matches("[A-Za-z0-9+/=]+")));
        String notice = new String(Base64.getDecoder().decode(main.get(0)), StandardCharsets.UTF_8);
        assertTrue(notice.contains("DART Log file size is too big"));
        String last = new String(Base64.getDecoder().decode(main.get(main.size() - 1)), StandardCharsets.UTF_8);
        assertTrue("the main log goes on after the restart", last.endsWith("after the restart"));
        // After the restart only the notice and the records since it remain, which keeps the size
        // under the cap.
        assertTrue(logger.getLogSize() < 300);
        assertFalse(logger.getDebugLog().contains("line 0"));
        assertTrue(logger.getDebugLog().contains("after the restart"));
    }

    @Test
    public void keepSavedRotationRenamesTheLogAndAgesOutOldSavedFiles() throws IOException {
        File dir = context.getFilesDir();
        // The files directory may not exist yet, and the files below are written into it before
        // the Logger is built.
        dir.mkdirs();
        // Saved file names carry a formatSafeDate stamp: one five days old, one a day old, and one
        // whose stamp does not parse.
        File old = new File(dir, "DART_record." + DateUtils.formatSafeDate(new Date(System.currentTimeMillis() - 5L * 24 * 3600 * 1000)) + ".saved");
        File recent = new File(dir, "DART_record." + DateUtils.formatSafeDate(new Date(System.currentTimeMillis() - 24L * 3600 * 1000)) + ".saved");
        File odd = new File(dir, "DART_record.x.saved");
        for (File f : Arrays.asList(old, recent, odd)) Files.write(f.toPath(), new byte[]{1});

        // With saving on and a 200-byte cap, seven records force rotation, which renames the live
        // log and prunes older saved files.
        Logger logger = new Logger(context, "key", true, false, 200);
        for (int i = 0; i < 7; i++) logger.printMiscInfoLine("record " + i);

        // The five-day-old file and the unparsable one are deleted and the one-day-old file stays,
        // so pruning goes by the stamp in the name, with the cutoff between one and five days.
        assertFalse(old.exists());
        assertFalse(odd.exists());
        assertTrue(recent.exists());
        List<?> files = logger.getAllLogAndSavedFiles();
        // Three entries: the kept file, the one made by rotation, and the live log listed last.
        assertEquals(3, files.size());
        assertTrue(files.get(2).toString().endsWith("DART_record.log"));
        assertEquals("only the size notice is left", 1, lines("DART_record.log").size());
    }

    @Test
    public void disabledLoggingKeepsOnlyForcedLines() throws IOException {
        // Even before anything is printed, the fresh log already holds one line, the size notice.
        Logger logger = new Logger(context, "key", false, false, 200000);
        logger.disableLogging();
        logger.printMiscInfoLine("dropped");
        // While logging is disabled, neither the misc line nor this activity line adds a record.
        logger.printActivityLine("forced", "", "", "", "");
        assertEquals("only the size notice is left", 1, lines("DART_record.log").size());
        logger.enableLogging();
        // Once logging is back on, printStartRun adds a second line.
        logger.printStartRun();
        assertEquals(2, lines("DART_record.log").size());
        // With the debug flag off, printDebugLine leaves the main log unchanged.
        logger.printDebugLine("debug lines need debug mode");
        assertEquals(2, lines("DART_record.log").size());
    }

    @Test
    public void uploadPayloadCarriesTheLogAndOptions() throws Exception {
        Logger logger = new Logger(context, "key", false, false, 200000);
        logger.printStartRun();
        // After the two nulls come the tester id, extra options as key;;value pairs, a version
        // string and upload flags.
        JSONObject payload = new JSONObject(logger.getUploadPayload(null, null, "tester", "extraKey;;extraValue", "V1", 0));
        assertEquals("key", payload.getString("apikey"));
        assertEquals("505021234567890", payload.getString("imsi"));
        assertEquals("351234567890123", payload.getString("imei"));
        assertEquals("tester", payload.getString("testerid"));
        assertEquals("extraValue", payload.getString("extraKey"));
        // raw carries the main log file as stored, read as ISO-8859-1.
        assertEquals(new String(Files.readAllBytes(context.getFileStreamPath("DART_record.log").toPath()), StandardCharsets.ISO_8859_1), payload.getString("raw"));
        assertFalse(payload.has("action"));

        // The email flag adds action emailresults; "a;;b;;c" has an odd number of parts and adds
        // no keys, and a null tester id leaves testerid out.
        payload = new JSONObject(logger.getUploadPayload(null, null, null, "a;;b;;c", "V1", Logger.UPLOAD_FLAG_EMAIL_ME_MY_RESULTS));
        assertEquals("emailresults", payload.getString("action"));
        assertFalse(payload.has("a"));
        assertFalse(payload.has("testerid"));

        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Without phone-state permission, the payload still has no error field and keeps the
        // option and action; braces in a value stay plain text.
        shadowOf(telephony).setReadPhoneStatePermission(false);
        payload = new JSONObject(logger.getUploadPayload(null, null, null, "k;;{v}", "V1", Logger.UPLOAD_FLAG_EMAIL_ME_MY_RESULTS));
        assertFalse("no phone-state permission still gives the log", payload.has("error"));
        assertEquals("{v}", payload.getString("k"));
        assertEquals("emailresults", payload.getString("action"));
    }

    @Test
    public void nonAsciiLinesAreWrittenWhole() throws IOException {
        Logger logger = new Logger(context, "key", false, true, 200000);
        // The debug file is read as UTF-8, so é must be written as its full multibyte sequence, or
        // the line would not end with it.
        logger.printMiscInfoLine("caf\u00e9");
        logger.printMiscInfoLine("next");
        List<String> debug = Files.readAllLines(context.getFileStreamPath("DART_record.log.debug").toPath(), StandardCharsets.UTF_8);
        assertEquals(2, debug.size());
        assertTrue(debug.get(0).endsWith("caf\u00e9"));
    }
}
