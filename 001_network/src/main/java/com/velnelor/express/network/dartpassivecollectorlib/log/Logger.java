package com.velnelor.express.network.dartpassivecollectorlib.log;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.velnelor.express.network.dart.codec.encoder.BinaryRecordEncoder;
import com.velnelor.express.network.dart.codec.encoder.LogLineFormatter;
import com.velnelor.express.network.dart.codec.encoder.RecordEncoder;
import com.velnelor.express.network.dart.codec.types.CallState;
import com.velnelor.express.network.dart.codec.types.GpsStatusState;
import com.velnelor.express.network.dart.codec.types.HttpEventType;
import com.velnelor.express.network.dart.codec.types.LanDevice;
import com.velnelor.express.network.dart.codec.types.LocationProviderType;
import com.velnelor.express.network.dart.codec.types.NetworkType;
import com.velnelor.express.network.dart.codec.types.PreferredApn;
import com.velnelor.express.network.dart.codec.types.PreferredNetworkModeType;
import com.velnelor.express.network.dart.codec.types.RatType;
import com.velnelor.express.network.dart.codec.types.SMSEventType;
import com.velnelor.express.network.dart.codec.types.WifiAccessPoint;
import com.velnelor.express.network.dart.codec.types.WifiState;
import com.velnelor.express.network.dartpassivecollectorlib.main.Permissions;

import org.json.JSONObject;

import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import static com.velnelor.express.network.dartpassivecollectorlib.main.Config.DART_LOG_TAG;

/**
 * Each event is encoded twice: once in binary for the main log, and, when debugEnabled, again as a
 * text line for the debug log and logcat.
 */
public class Logger {
	private String apiKey;
	
	private FileStore debugFileStore; // debug log file, DART_record.log.debug
	private FileStore fileStore; // main log file, DART_record.log
	private RecordEncoder formatter; // encodes lines for the main log file
	private RecordEncoder debugFormatter; // encodes lines for the debug log file

	private String deviceId;
	private String subscriberId;
	private int maxLogSize;
	private String model;
	private String manufacturer;
	private String osVersion;
	
	private TelephonyManager telephonyManager;
	private boolean debugEnabled;
	private boolean newData;
	private boolean disabled;
	private int disabledCount;

	public static final int UPLOAD_FLAG_EMAIL_ME_MY_RESULTS = 1;
	
	/**
	 * maxLogSize is in bytes. The main file opens in append mode, so earlier records remain.
	 * debugFormatter and debugFileStore exist only when debugEnabled.
	 */
	public Logger(Context context, String apiKey, boolean keepSaved, boolean debugEnabled, int maxLogSize) {
		this.apiKey = apiKey;
		this.debugEnabled = debugEnabled;
		disabled = false;
		disabledCount = 0;
		this.maxLogSize = maxLogSize;

		formatter = new BinaryRecordEncoder();
		
		fileStore = new FileStore(context, "DART_record.log", keepSaved);
		fileStore.startRecording(true);
		
		if (debugEnabled) {
			debugFormatter = new LogLineFormatter();
			debugFileStore = new FileStore(context, "DART_record.log.debug", false);
			debugFileStore.startRecording(true);
		}
		
		telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		// Without READ_PHONE_STATE these stay null until getUploadPayload reads them again.
		if (Permissions.hasReadPhoneStatePermission(context)) {
			deviceId = telephonyManager.getDeviceId();
			subscriberId = telephonyManager.getSubscriberId();
		}
		manufacturer = Build.MANUFACTURER;
		model = Build.MODEL;
		osVersion = Build.VERSION.RELEASE;
	}
	
	public void printDebugLine(String message) {
		// Debug messages go to the main log only in debug mode, because both writes sit behind
		// this return.
		if (!debugEnabled) return;
		String line = formatter.encodeDebug(new Date(), message);
		writeLine(line);
		String dline = debugFormatter.encodeDebug(new Date(), message);
		writeDebugLine(dline);
	}

	public void printMiscInfoLine(String message) {
		String line = formatter.encodeMiscInfo(new Date(), message);
		writeLine(line);
		if (debugEnabled) {
			String dline = debugFormatter.encodeMiscInfo(new Date(), message);
			writeDebugLine(dline);
		}
	}

	public void printActivityLine(String activityName, String freeText, String browserApp, String sender, String smsId) {
		String line = formatter.encodeActivity(new Date(), activityName, freeText, browserApp, sender, smsId);
		// Activity lines are forced, so they are written even while logging is disabled.
		writeLine(line, true);
		if (debugEnabled) {
			String dline = debugFormatter.encodeActivity(new Date(), activityName, freeText, browserApp, sender, smsId);
			writeDebugLine(dline, true);
		}
	}

	public void printStartRun() {
		String line = formatter.encodeStartRun(new Date());
		writeLine(line);
		if (debugEnabled) {
			String dline = debugFormatter.encodeStartRun(new Date());
			writeDebugLine(dline);
		}
	}

	public void printEndRun() {
		String line = formatter.encodeEndRun(new Date());
		writeLine(line);
		if (debugEnabled) {
			String dline = debugFormatter.encodeEndRun(new Date());
			writeDebugLine(dline);
		}
	}

	public void printLocationLine(double lat, double lng, int accuracy, int altitude, int speed, float course, LocationProviderType locationProviderType) {
		String line = formatter.encodeLocation(new Date(), lat, lng, accuracy, altitude, speed, course, locationProviderType);
		writeLine(line);
		if (debugEnabled) {
			String dline = debugFormatter.encodeLocation(new Date(), lat, lng, accuracy, altitude, speed, course, locationProviderType);
			writeDebugLine(dline);
		}
	}

	public void printGpsStatusLine(GpsStatusState state, int fixSatellites, int totalSatellites) {
		String line = formatter.encodeGpsStatus(new Date(), state, fixSatellites, totalSatellites);
		writeLine(line);

		if (debugEnabled) {
			String dline = debugFormatter.encodeGpsStatus(new Date(), state, fixSatellites, totalSatellites);
			writeDebugLine(dline);
		}
	}

	public void printRadioLine(RatType ratType, int mccMnc, int cellId, int lac, int signal, int bars,
							   int rsrq, int rssnr, int earfcn, NetworkType networkType) {
		// Passes -1 for band and Tac, which this method does not take.
		String line = formatter.encodeRadio(new Date(), ratType, mccMnc, cellId, lac, signal, bars, rsrq, rssnr, earfcn, -1, -1, networkType);
		writeLine(line);
		if (debugEnabled) {
			String dline = debugFormatter.encodeRadio(new Date(), ratType, mccMnc, cellId, lac, signal, bars, rsrq, rssnr, earfcn, -1, -1, networkType);
			writeDebugLine(dline);
		}
	}

	public void printBatteryLine(int batteryLevel, boolean isCharging, boolean isScreenOn) {
		String line = formatter.encodeBatteryV2(new Date(), batteryLevel, isCharging, isScreenOn);
		writeLine(line);
		if (debugEnabled) {
			String dline = debugFormatter.encodeBatteryV2(new Date(), batteryLevel, isCharging, isScreenOn);
			writeDebugLine(dline);
		}
	}
	
	public void printRadioStateLine(boolean isUp, byte[] ipAddress, String imsi) {
		String line = formatter.encodeRadioState(new Date(), isUp, ipAddress, imsi);
		writeLine(line);
		if (debugEnabled) {
			String dline = debugFormatter.encodeRadioState(new Date(), isUp, ipAddress, imsi);
			writeDebugLine(dline);
		}
	}

	public void printRadioSettingsLine(PreferredApn preferredApn, PreferredNetworkModeType preferredNetworkModeType) {
		String line = formatter.encodeRadioSettings(new Date(), preferredApn, preferredNetworkModeType);
		writeLine(line);

		if (debugEnabled) {
			String dline = debugFormatter.encodeRadioSettings(new Date(), preferredApn, preferredNetworkModeType);
			writeDebugLine(dline);
		}
	}

	public void printWifiLine(WifiState state, WifiAccessPoint connectedAp, short totalAps, WifiAccessPoint[] scanResults, Integer channel, Integer sameChannelWifis) {
		String line = formatter.encodeWifi(new Date(), state, connectedAp, totalAps, scanResults, channel, sameChannelWifis);
		writeLine(line);
		if (debugEnabled) {
			String dline = debugFormatter.encodeWifi(new Date(), state, connectedAp, totalAps, scanResults, channel, sameChannelWifis);
			writeDebugLine(dline);
		}
	}

	public void printHttpEventV4Line(HttpEventType eventType, boolean wasSuccessful,
                                     int bytes, int timeInMs, int numThreads, float speedKBps, String errors,
                                     boolean force) {
		String line = formatter.encodeHttpEvent(new Date(),	eventType, wasSuccessful,	bytes, timeInMs, numThreads, speedKBps, errors);
		// Forced events bypass the disabled state.
		writeLine(line, force);
		if (debugEnabled) {
			String dline = debugFormatter.encodeHttpEvent(new Date(), eventType, wasSuccessful, bytes, timeInMs, numThreads, speedKBps, errors);
			writeDebugLine(dline, force);
		}
	}

	public void printVoiceCallStatus(CallState callState, boolean isTestCall) {
		String line = formatter.encodeCallState(new Date(), callState, isTestCall);
		writeLine(line);
		if (debugEnabled) {
			String dline = debugFormatter.encodeCallState(new Date(), callState, isTestCall);
			writeDebugLine(dline);
		}
	}

	public void printSMSEventLine(SMSEventType eventType, String serviceCenter, String number, Date serverTime, int identifier) {
		String line = formatter.encodeSmsEvent(new Date(), eventType, serviceCenter, number, serverTime, identifier);
		writeLine(line);
		if (debugEnabled) {
			String dline = debugFormatter.encodeSmsEvent(new Date(), eventType, serviceCenter, number, serverTime, identifier);
			writeDebugLine(dline);
		}

	}

	public void printLanScanLine(LanDevice[] devices) {
		String line = formatter.encodeLanScan(new Date(), devices);
		writeLine(line);

		if (debugEnabled) {
			String dline = debugFormatter.encodeLanScan(new Date(), devices);
			writeDebugLine(dline);
		}
	}

	public void flush() {
		// Only the main log is flushed; the debug stream is not.
		fileStore.flush();
	}
	
	public void endRecording() {
		fileStore.endRecording();
		if (debugEnabled) {
			debugFileStore.endRecording();
		}
	}
	
	private void writeLine(String line) {
		writeLine(line, false);
	}
	
	private void writeLine(String line, boolean force) {
		// Logging is disabled except for forced lines
		if (disabled && !force) {
			if (disabledCount%100 == 0) {
				String debugLine = formatter.encodeDebug(new Date(), "In disabled mode - not logging");
			}
			return;
		}
		
		// Appending, checking the size and clearing happen under one lock, so no line can slip in
		// between deleteAll and the restart.
		synchronized (this) {
			if (fileStore == null) {
				return;
			}
			
			fileStore.append(line + "\n");
			
			// Delete and restart the log when it grows past the size limit
			long fileSize = fileStore.getFileSize();
			// The size is checked after the append, so the file can pass maxLogSize by one line
			// before it is cleared.
			if (fileSize > maxLogSize) {
				String deletedMessage = "DART Log file size is too big: " + fileSize + " bytes. Deleting and starting again.";
				String encodedMessage = formatter.encodeDebug(new Date(), deletedMessage);
				// With keepSaved set, the log is renamed to a .saved file instead of deleted, and
				// the store is reopened before the notice is written.
				fileStore.deleteAll();
				fileStore.append(encodedMessage + "\n");
				// The debug log is cleared at the same moment so both logs cover the same period.
				if (debugEnabled) debugFileStore.deleteLogFile();
			}
		}
	}
	
	private void writeDebugLine(String line) {
		writeDebugLine(line, false);
	}
	
	private void writeDebugLine(String line, boolean force) {
		// Logcat output happens before the disabled check, so it continues while logging is
		// disabled.
		if (debugEnabled) Log.d("DART-DEBUG", "Log:" + line + "\n");
		
		if (disabled && !force) {
			return;
		}
		
		synchronized (this) {
			newData = true;
			if (debugFileStore == null) {
				return;
			}
			
			debugFileStore.append(line + "\n");
		}
	}

	/**
	 * Build the JSON upload payload with the current log file contents as raw data.
	 * @return JSON payload
	 */
	public String getUploadPayload(String customerId, String miscId, String testerId, String encodedKeyValuePair, String dartVersion, int uploadFlags) {
		String payload = null;
		try {
			// Stored identifiers are refreshed on every call, and getImsi and getImei return the
			// new values. Without READ_PHONE_STATE the refresh throws and the stored values stay.
			try {
				this.deviceId = telephonyManager.getDeviceId();
				this.subscriberId = telephonyManager.getSubscriberId();
			} catch (SecurityException e) {
			}

			// The deprecated constructor is used, so imsi and imei are sent while customerId, tac
			// and carrier stay null. raw holds the whole main log.
			DartPayloadCodecV2 dartPayloadCodec = new DartPayloadCodecV2(new AndroidJsonSerialiser(),
					"V2",
					"MR",
					apiKey,
					TimeZone.getDefault().getID(),
					dartVersion,
					"Android",
					manufacturer,
					model,
					osVersion,
					this.subscriberId,
					this.deviceId,
					testerId,
					fileStore.getFileContents());

			try {
				// Optional extra parameter encoded as "key;;value"
				if (encodedKeyValuePair != null) {
					final String[] keyValue = encodedKeyValuePair.split(";;");
					// "k;;v;;w" splits into three parts and "k;;" into one, because trailing empty
					// strings are removed, so both are ignored.
					if (keyValue.length == 2) {
						dartPayloadCodec.addExtraUploadParameter(keyValue[0], keyValue[1]);
					}
				}
			} catch (Exception e) {
			}

			payload = dartPayloadCodec.getPayload();

			// Equality, not a bit test: only a value of exactly 1 adds the action key.
			if (uploadFlags == UPLOAD_FLAG_EMAIL_ME_MY_RESULTS) {
				// Append to payload to indicate that we should email the user the results
				payload = payload.substring(0, payload.lastIndexOf('}')) + ", \"action\":\"emailresults\"}";
			}

			return payload;
		} catch (Exception e) {
			Log.e(DART_LOG_TAG, "Error creating payload", e);
			return "{\"error\":" + JSONObject.quote("Error encoding payload " + e.getMessage()) + ", \"imsi\":"
					+ JSONObject.quote(String.valueOf(this.subscriberId)) + ", \"raw\":" + JSONObject.quote(fileStore.getFileContents()) + "}";
		}
	}
	
	/**
	 * Logcat truncates long entries, so msg is split into 2000-char chunks, e.g. 4500 chars logs
	 * 0-2000, 2000-4000 and 4000-4500. A length of exactly 4000 logs a final empty chunk.
	 */
	public static void debug(String tag, String msg) {
		 int maxChunkSize = 2000;
		 for(int i = 0; i <= msg.length() / maxChunkSize; i++) {
		     int start = i * maxChunkSize;
		     int end = (i+1) * maxChunkSize;
		     end = end > msg.length() ? msg.length() : end;
		     Log.d(tag, msg.substring(start, end));
		 }
	}
	
	/**
	 * Only non-forced lines are suppressed; forced lines and logcat output continue.
	 */
	public void disableLogging() {
		disabled = true;
	}
	
	public void enableLogging() {
		disabled = false;
	}
	
	public boolean isDisabled() {
		return disabled;
	}
	
	public String getDebugLog() {
		if (debugFileStore == null) return null;
		return debugFileStore.getFileContents();
	}

	public long getLogSize() {
		return fileStore.getFileSize();
	}
	
	/**
	 * Without keepSaved, the main store's deleteAll already removes the debug file; deleteLogFile
	 * then reopens it empty.
	 */
	public void deleteAll() {
		fileStore.deleteAll();
		if (debugEnabled) debugFileStore.deleteLogFile();
	}

	public String getImsi() {
		return subscriberId;
	}

	public String getImei() {
		return deviceId;
	}

	public String getApiKey() {
		return apiKey;
	}

	/**
	 * Reports true once after any debug write and then resets. It is always false when debug is
	 * off.
	 */
	public synchronized boolean hasNewData() {
		if (!debugEnabled) return false;
			
		if (newData) {
			newData = false;
			return true;
		}
		return false;
	}

	// Include any saved files (suffix .saved) as well as the non-saved
	public List getAllLogAndSavedFiles() {
		return fileStore.getAllLogAndSavedFiles();
	}

	/**
	 * filename is a full path, such as the entries from getAllLogAndSavedFiles.
	 */
	public String getFileContents(String filename) {
		return fileStore.getFileContents(filename, false);
	}

	public String getPhoneManufacturer() {
		return manufacturer;
	}
}
