/*
 * Acts as both host app and Android system, so that the crowdsourcing and active-testing libraries
 * can run end to end inside one Robolectric test. run parses the action and overrides. start
 * brings up the stub and calls feedDevice before DartMain.init, so the shadows already hold the
 * fed values when init runs. perform then dispatches the chosen action. The shared state is the
 * single DartShortLivedService with its controller, the startId counter and the debugPrinted file
 * offset. pump and deliverStartedServices move intents from the started-service queue into that
 * service, and runServices repeats pump until the service has stopped itself with nothing queued.
 */
package com.velnelor.express.network.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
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
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthNr;
import android.telephony.CellSignalStrengthTdscdma;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.velnelor.express.network.dart.codec.types.SMSEventType;
import com.velnelor.express.network.dartactivetestinglib.DartActiveTestConstants;
import com.velnelor.express.network.dartactivetestinglib.DartSMS;
import com.velnelor.express.network.dartactivetestinglib.VoiceCall;
import com.velnelor.express.network.dartactivetestinglib.VoiceCallListener;
import com.velnelor.express.network.dartcrowdsourcinglib.Config;
import com.velnelor.express.network.dartcrowdsourcinglib.DartMain;
import com.velnelor.express.network.dartcrowdsourcinglib.DartShortLivedService;
import com.velnelor.express.network.stubs.DartStubServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The example host app. Under Robolectric it starts the stub server, grants the permissions, feeds
 * the device shadows, calls DartMain.init and enableCollection, then the action named in the
 * system property "example" ("ACTION key=value ..."), and does the host's part: it fires the
 * alarm, hands each startService intent to the real DartShortLivedService, pumps the main looper
 * until the service stops, and prints the debug log and what the stub received.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    /** Values the device shadows are fed with, overridden by key=value words. */
    public final Map<String, String> values = new HashMap<>(Map.ofEntries(
            Map.entry("rat", "4G"), Map.entry("mccmnc", "50502"), Map.entry("cid", "12345"),
            Map.entry("lac", "6789"), Map.entry("signal", "-85"), Map.entry("lat", "-33.868800"),
            Map.entry("lon", "151.209300"), Map.entry("acc", "20"), Map.entry("wifi", "off"),
            Map.entry("wifiip", "127.0.0.1"), Map.entry("ssid", "ExampleNet"), Map.entry("battery", "80"),
            Map.entry("plugged", "false"), Map.entry("imsi", "505021234567890"),
            Map.entry("imei", "351234567890123"), Map.entry("calls", "1"), Map.entry("duration", "2"),
            Map.entry("drop", "0"), Map.entry("number", "+61400000000")));

    public Application app;
    public DartStubServer stub;
    /**
     * Null until the first started intent arrives, and replaced by a new instance once the current
     * one has stopped itself.
     */
    public DartShortLivedService service;
    /** Every debug log line printed so far. */
    public final StringBuilder debugLog = new StringBuilder();
    /**
     * Builds and drives the current service, and is reassigned together with service.
     */
    private ServiceController<DartShortLivedService> controller;
    /** The phone's signal, handed again to the listeners a started service registers. */
    private SignalStrength signalStrength;
    /**
     * Increases with every startCommand and is never reset, so start ids stay distinct across
     * service instances.
     */
    private int startId;
    /**
     * Byte offset in the debug log file up to which lines have been printed, which always sits
     * just after a newline.
     */
    private long debugPrinted;

    /**
     * Runs the test through JUnitCore, so Robolectric sets up its sandbox even when the class is
     * started from the command line. Prints each failure's trace and exits with 0 only if
     * everything passed.
     */
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Example.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        // The first word is the action and defaults to collect. Splitting on runs of whitespace
        // means "upload  battery=10" gives the action upload and the override battery=10.
        String[] words = System.getProperty("example", "collect").trim().split("\\s+");
        for (String word : Arrays.copyOfRange(words, 1, words.length)) {
            // Splits at the first '=' only, so a value may itself contain '='. A bare word maps to
            // "", which number() would then reject.
            String[] keyValue = word.split("=", 2);
            values.put(keyValue[0], keyValue.length > 1 ? keyValue[1] : "");
        }
        start();
        // The finally block still prints what the stub received and stops it when perform throws.
        try {
            perform(words[0]);
        } finally {
            System.out.println("--- stub received ---");
            for (DartStubServer.Received received : stub.received()) {
                System.out.println(received);
            }
            stub.stop();
        }
    }

    public int number(String key) {
        // Throws NumberFormatException for a non-integer value, and also for a missing key,
        // because parseInt(null) throws it too.
        return Integer.parseInt(values.get(key));
    }

    /** Starts the stub, feeds the device, and starts the libraries as an app does. */
    public void start() throws Exception {
        // The stub is started before any library code runs, so whatever the libraries send during
        // init is recorded.
        stub = new DartStubServer();
        stub.start();
        app = RuntimeEnvironment.getApplication();
        // Location is needed for passive updates, phone state for the telephony reads, and
        // CALL_PHONE for the voice-call test.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE);
        feedDevice();
        DartMain.init(app);
        DartMain.enableCollection(app);
    }

    public void feedDevice() throws Exception {
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setSubscriberId(values.get("imsi"));
        shadowOf(telephony).setDeviceId(values.get("imei"));
        shadowOf(telephony).setNetworkOperator(values.get("mccmnc"));
        String rat = values.get("rat");
        int signal = number("signal");
        // The two radio types not chosen keep empty default strengths.
        CellSignalStrengthGsm gsm = new CellSignalStrengthGsm();
        CellSignalStrengthWcdma wcdma = new CellSignalStrengthWcdma();
        CellSignalStrengthLte lte = new CellSignalStrengthLte();
        // Any rat other than 4G or 3G, such as "2G", falls through to EDGE with a GSM strength.
        if (rat.equals("4G")) {
            shadowOf(telephony).setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
            // rssi is signal + 20, rsrp is signal, rsrq is −10 and rssnr is 100, while cqi and
            // timing advance are left unavailable. With the default −85 this gives rssi −65 and
            // rsrp −85.
            lte = new CellSignalStrengthLte(signal + 20, signal, -10, 100, Integer.MAX_VALUE, Integer.MAX_VALUE);
        } else if (rat.equals("3G")) {
            shadowOf(telephony).setNetworkType(TelephonyManager.NETWORK_TYPE_UMTS);
            // signal serves as both rssi and rscp, with a bit error rate of 0 and an ecno of −8.
            wcdma = new CellSignalStrengthWcdma(signal, 0, signal, -8);
        } else {
            shadowOf(telephony).setNetworkType(TelephonyManager.NETWORK_TYPE_EDGE);
            gsm = new CellSignalStrengthGsm(signal, 0, Integer.MAX_VALUE);
        }
        // Kept in a field so deliverStartedServices can set it again after each start.
        signalStrength = new SignalStrength(new CellSignalStrengthCdma(), gsm, wcdma,
                new CellSignalStrengthTdscdma(), lte, new CellSignalStrengthNr());
        shadowOf(telephony).setSignalStrength(signalStrength);
        GsmCellLocation cell = new GsmCellLocation();
        cell.setLacAndCid(number("lac"), number("cid"));
        shadowOf(telephony).setCellLocation(cell);

        // A network-provider fix stamped with the current time, placed as the last known location.
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(Double.parseDouble(values.get("lat")));
        location.setLongitude(Double.parseDouble(values.get("lon")));
        location.setAccuracy(Float.parseFloat(values.get("acc")));
        location.setTime(System.currentTimeMillis());
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location);

        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean wifiOn = values.get("wifi").equals("on");
        wifi.setWifiEnabled(wifiOn);
        // Keeps ConnectivityManager's wifi entry consistent with the wifi flag, whether it is on
        // or off.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                wifiOn ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true,
                wifiOn ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        if (wifiOn) {
            WifiInfo info = ShadowWifiInfo.newInstance();
            // WifiInfo reports UTF-8 SSIDs wrapped in double quotes, so the name is quoted here as
            // well.
            shadowOf(info).setSSID("\"" + values.get("ssid") + "\"");
            shadowOf(info).setBSSID("00:1a:2b:3c:4d:5e");
            shadowOf(info).setRssi(-55);
            shadowOf(info).setFrequency(2437);
            shadowOf(info).setInetAddress(InetAddress.getByName(values.get("wifiip")));
            shadowOf(wifi).setConnectionInfo(info);
            // The scan holds the connected network plus a weaker neighbour on the same 2437 MHz
            // channel.
            List<ScanResult> scan = new ArrayList<>();
            scan.add(scanResult(values.get("ssid"), "00:1a:2b:3c:4d:5e", -55, 2437));
            scan.add(scanResult("Neighbour", "00:1a:2b:3c:4d:60", -70, 2437));
            shadowOf(wifi).setScanResults(scan);
        }

        // A sticky broadcast, so a later registration for ACTION_BATTERY_CHANGED gets this intent
        // back at once. EXTRA_SCALE is 100, which makes EXTRA_LEVEL a percentage, and plugged=true
        // reports AC power.
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
        battery.putExtra(BatteryManager.EXTRA_LEVEL, number("battery"));
        battery.putExtra(BatteryManager.EXTRA_SCALE, 100);
        battery.putExtra(BatteryManager.EXTRA_PLUGGED, Boolean.parseBoolean(values.get("plugged")) ? BatteryManager.BATTERY_PLUGGED_AC : 0);
        app.sendStickyBroadcast(battery);
    }

    private static ScanResult scanResult(String ssid, String bssid, int level, int frequency) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        result.BSSID = bssid;
        result.level = level;
        result.frequency = frequency;
        return result;
    }

    /**
     * Unknown actions throw, and this happens after start, so the finally block in run still runs.
     */
    public void perform(String action) throws Exception {
        switch (action) {
            case "collect":
                fireAlarm();
                break;
            case "upload":
                DartMain.manualUpload(app);
                runServices();
                break;
            case "speedtest":
                // The started intent is delivered first because deliverStartedServices registers
                // the service's binder. Only after that can bindService connect to it.
                DartMain.performSpeedTest();
                deliverStartedServices();
                DartMain.bindService();
                runServices();
                break;
            case "event":
                // The start and end events each get their own full service run.
                DartMain.reportStartEvent("example-event", "started by the example");
                runServices();
                DartMain.reportEndEvent("example-event", "ended by the example");
                runServices();
                break;
            case "disable":
                DartMain.disableCollection(app);
                runServices();
                break;
            case "lanscan":
                // Backdates the last LAN scan to a minute beyond MIN_TIME_BETWEEN_LAN_SCANS, so
                // the run triggered by the alarm is not held back by that interval.
                app.getSharedPreferences(Config.PREFKEY_CLASS, Context.MODE_PRIVATE).edit()
                        .putLong(Config.PREFKEY_LASTLANSCAN, System.currentTimeMillis() - Config.MIN_TIME_BETWEEN_LAN_SCANS - 60000).commit();
                fireAlarm();
                break;
            case "sms":
                sms();
                break;
            case "call":
                call();
                break;
            default:
                throw new IllegalArgumentException("Unknown action " + action
                        + "; one of collect, upload, speedtest, event, disable, lanscan, sms, call");
        }
    }

    /** Fires the ALARM that DartMain scheduled, as the alarm manager would. */
    public void fireAlarm() throws Exception {
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Only the alarm whose saved intent has the action ALARM is sent. It throws when none was
        // scheduled, for example if init ran while collection was disabled.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            if ("ALARM".equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                // send() broadcasts the saved intent to DartBroadcastReceiver, just as the alarm
                // manager would.
                alarm.operation.send();
                runServices();
                return;
            }
        }
        throw new IllegalStateException("No ALARM is scheduled");
    }

    /** Runs the service for the intents the libraries started, until it stops itself. */
    public void runServices() throws Exception {
        // MAX_TIME_FOR_SERVICE_RUN is multiplied by 1000 here, so it is treated as seconds, and 30
        // s of slack is added.
        long end = System.currentTimeMillis() + 1000L * (Config.MAX_TIME_FOR_SERVICE_RUN + 30);
        do {
            pump();
            // Stops only when the service has stopped itself and no further start is waiting.
            // peekNextStartedService leaves the queue untouched.
            if (service != null && shadowOf(service).isStoppedBySelf() && shadowOf(app).peekNextStartedService() == null) {
                break;
            }
            Thread.sleep(50);
        } while (System.currentTimeMillis() < end);
        // the results and event posts run on threads of their own
        for (int i = 0; i < 20; i++) {
            // 20 × 50 ms gives about one more second of pumping, whether the loop above ended by
            // the stop check or by the deadline.
            Thread.sleep(50);
            pump();
        }
    }

    private void pump() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        deliverStartedServices();
        printNewDebugLines();
        if (service != null) {
            String status = DartMain.getSpeedTestResult();
            // Prints the speed-test status unless it is empty or "0".
            if (!status.isEmpty() && !status.equals("0")) System.out.println("getSpeedTestResult: " + status);
        }
    }

    public void deliverStartedServices() {
        // Idles first so that starts queued by pending main-looper work are already in the queue.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // A new service is built only if there is none yet or the current one has stopped
            // itself. Otherwise the running instance receives the intent, just as a repeated
            // startService reaches a live service.
            if (service == null || shadowOf(service).isStoppedBySelf()) {
                controller = Robolectric.buildService(DartShortLivedService.class, intent).create();
                service = controller.get();
                // Registers this instance's binder so that a later bindService connects to it.
                shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DartShortLivedService.class), service.onBind(intent));
            }
            // Flags are 0, and the start id is the next value of the counter.
            controller.withIntent(intent).startCommand(0, ++startId);
            // a phone tells a new listener the current signal at once; the shadow does not
            TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
            shadowOf(telephony).setSignalStrength(signalStrength);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void printNewDebugLines() throws Exception {
        // Reads the library's debug log from the app's private files directory and returns quietly
        // while the file does not exist yet.
        File file = app.getFileStreamPath("DART_record.log.debug");
        if (!file.exists()) return;
        byte[] all = Files.readAllBytes(file.toPath());
        if (all.length < debugPrinted) debugPrinted = 0; // the logs were deleted after an upload
        int end = all.length;
        while (end > debugPrinted && all[end - 1] != '\n') end--;
        if (end <= debugPrinted) return;
        // The casts to int assume the file stays under 2 GB.
        String text = new String(all, (int) debugPrinted, (int) (end - debugPrinted), StandardCharsets.UTF_8);
        System.out.print(text);
        debugLog.append(text);
        debugPrinted = end;
    }

    /** Delivers an incoming DART SMS and a sent result to the SMS receiver, printing its broadcasts. */
    public void sms() {
        // A DART SMS carrying the fed imsi, event type INITIATE and the current time. toSmsMessage
        // gives the text that travels as the SMS body.
        DartSMS message = new DartSMS("exmpl1", values.get("imsi"), SMSEventType.INITIATE, "", new Date());
        String text = message.toSmsMessage();
        Intent incoming = new Intent(DartActiveTestConstants.SMS_RECEIVED_BROADCAST);
        // "pdus" and "format" are the extras an incoming SMS_RECEIVED intent carries, and 3gpp
        // matches the GSM PDUs built below.
        incoming.putExtra("pdus", deliverPdus(values.get("number"), text));
        incoming.putExtra("format", "3gpp");
        app.sendOrderedBroadcast(incoming, null);
        shadowOf(Looper.getMainLooper()).idle();
        Intent sent = new Intent(DartActiveTestConstants.DART_SMS_SENT_BROADCAST);
        // The sent confirmation is keyed by the message text under DART_IDENTIFIER and carries the
        // result code RESULT_OK.
        sent.putExtra(DartSMS.DART_IDENTIFIER, text);
        app.sendOrderedBroadcast(sent, null, null, null, Activity.RESULT_OK, null, null);
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent broadcast : shadowOf(app).getBroadcastIntents()) {
            // Broadcasts ending in _internal are the ones the SMS receiver passed on, and each is
            // printed with its DART_IDENTIFIER extra.
            if (broadcast.getAction().endsWith("_internal")) {
                System.out.println(broadcast.getAction() + ": " + broadcast.getStringExtra(DartSMS.DART_IDENTIFIER));
            }
        }
    }

    /** GSM SMS-DELIVER PDUs in UCS-2, one per 70 characters of the body. */
    public static Object[] deliverPdus(String from, String body) {
        String digits = from.replace("+", "");
        List<Object> pdus = new ArrayList<>();
        // A UCS-2 PDU holds at most 140 octets, which is 70 two-byte characters. A longer body is
        // split into consecutive PDUs.
        for (int startChar = 0; startChar < body.length(); startChar += 70) {
            byte[] text = body.substring(startChar, Math.min(body.length(), startChar + 70)).getBytes(StandardCharsets.UTF_16BE);
            ByteArrayOutputStream pdu = new ByteArrayOutputStream();
            pdu.write(0x00); // no service centre address
            pdu.write(0x04); // SMS-DELIVER
            // The address length counts digits, not bytes, because the address field is coded as
            // semi-octets.
            pdu.write(digits.length());
            pdu.write(0x91); // international number
            // An odd digit count is padded with F to fill the last octet.
            String padded = digits.length() % 2 == 0 ? digits : digits + "F";
            for (int i = 0; i < padded.length(); i += 2) {
                // Each digit pair is written swapped. "61400000000" is padded to "61400000000F"
                // and becomes 0x16, 0x04, 0x00, 0x00, 0x00, 0xF0.
                pdu.write(Integer.parseInt("" + padded.charAt(i + 1) + padded.charAt(i), 16));
            }
            pdu.write(0x00); // protocol identifier
            pdu.write(0x08); // UCS-2
            pdu.writeBytes(new byte[]{0x62, 0x21, 0x61, 0x10, 0x00, 0x00, 0x00}); // time stamp
            // For UCS-2 the user-data length counts octets, so 70 characters give 140.
            pdu.write(text.length);
            pdu.writeBytes(text);
            pdus.add(pdu.toByteArray());
        }
        return pdus.toArray();
    }

    /** Places the voice-test calls, answering each ACTION_CALL as the phone would. */
    public VoiceCall call() throws Exception {
        final TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        VoiceCall voiceCall = new VoiceCall(new VoiceCallListener() {
            public void onCallStateOffhook() { System.out.println("onCallStateOffhook"); }
            public void onCallStateIdle(boolean callEndedNormally) { System.out.println("onCallStateIdle normal=" + callEndedNormally); }
            public void onCallDrop() { System.out.println("onCallDrop"); }
            public void onVoiceCallTestFinished() { System.out.println("onVoiceCallTestFinished"); }
            public Context getContext() { return app; }
        }, true);
        int duration = number("duration");
        int drop = number("drop");
        // Places number("calls") calls of number("duration") seconds each to the fed number.
        voiceCall.makeCall(null, number("calls"), duration, values.get("number"));
        long callEnds = Long.MAX_VALUE;
        // Allows calls × (duration + 8) s plus 10 s. The defaults give 1 × 10 + 10 = 20 s.
        long end = System.currentTimeMillis() + 1000L * (number("calls") * (duration + 8) + 10);
        while (!voiceCall.isTestFinished() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(app).getNextStartedActivity();
            // The library dials by starting an ACTION_CALL activity. Answering it means setting
            // the call state to OFFHOOK and arming the time at which the call ends.
            if (started != null && Intent.ACTION_CALL.equals(started.getAction())) {
                System.out.println("dialling " + started.getData());
                shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK, values.get("number"));
                // With drop > 0 the call goes idle after that many seconds. Otherwise it goes idle
                // after duration + 1.5 s, which is 3500 ms with the defaults.
                callEnds = System.currentTimeMillis() + (drop > 0 ? drop * 1000L : duration * 1000L + 1500);
            }
            if (System.currentTimeMillis() >= callEnds) {
                // Going IDLE ends the call, and Long.MAX_VALUE disarms the timer until the next
                // dial.
                shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE, values.get("number"));
                callEnds = Long.MAX_VALUE;
            }
            Thread.sleep(20);
        }
        if (voiceCall.isCallActive()) {
            // the phone ends the call the test hung up
            shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE, values.get("number"));
        }
        System.out.println("calls " + voiceCall.getNumberOfCalls() + ", passed " + voiceCall.getNumberOfPassedCall());
        return voiceCall;
    }
}
