package com.velnelor.express.network.dartcrowdsourcinglib;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.velnelor.express.network.dart.codec.types.HttpEventType;
import com.velnelor.express.network.dart.codec.types.LanDevice;
import com.velnelor.express.network.dart.codec.types.RatType;
import com.velnelor.express.network.dart.codec.types.WifiState;
import com.velnelor.express.network.dartactivetestinglib.Device;
import com.velnelor.express.network.dartactivetestinglib.DownloadSpeedTest;
import com.velnelor.express.network.dartactivetestinglib.DownloadSpeedTestListener;
import com.velnelor.express.network.dartactivetestinglib.LANScanTask;
import com.velnelor.express.network.dartactivetestinglib.PingTest;
import com.velnelor.express.network.dartactivetestinglib.PingTestListener;
import com.velnelor.express.network.dartpassivecollectorlib.battery.BatteryLevel;
import com.velnelor.express.network.dartpassivecollectorlib.location.LocationTracker;
import com.velnelor.express.network.dartpassivecollectorlib.log.DartPayloadCodecV2;
import com.velnelor.express.network.dartpassivecollectorlib.log.Logger;
import com.velnelor.express.network.dartpassivecollectorlib.radio.RadioIpAddress;
import com.velnelor.express.network.dartpassivecollectorlib.radio.RadioSettings;
import com.velnelor.express.network.dartpassivecollectorlib.radio.RadioTracker;
import com.velnelor.express.network.dartpassivecollectorlib.radio.Utils;
import com.velnelor.express.network.dartpassivecollectorlib.upload.Uploader;
import com.velnelor.express.network.dartpassivecollectorlib.upload.UploaderListener;
import com.velnelor.express.network.dartpassivecollectorlib.wifi.WifiTracker;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.ByteOrder;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

@SuppressLint("DefaultLocale")
public class DartShortLivedService extends Service implements DownloadSpeedTestListener, PingTestListener, UploaderListener {
public void onStart(Intent intent, int startId) {
	}

private CollectionStateMachine stateMachine;
private Logger logger;
private RadioTracker radioTracker;
private LocationTracker locationTracker;
private WifiTracker wifiTracker;
private BatteryLevel batteryMonitor;
private RadioIpAddress radioIpAddress;
private RadioSettings radioSettings;
private Uploader uploader;
private EventReport eventReport;
private boolean running;
private boolean dartEnabled;
private boolean forceUpload;
private DartShortLivedService service;
private boolean longRun = false;
private String apiKey;
private String versionName;
private String homeMccMncs;
private String uploadUrl;
private String uploadUrlSecure;
private boolean debug;
private String customerId = null;
private String miscId = null;
private String testerId = null;
private String debugUploadUrl = null;
private boolean autoTest = false;
private float intervalToNextTest; // hours until next active test
private Date lastTestDate;
private DownloadSpeedTest downloadTest;
private PingTest pingTest;
private long pingDuration;
private int activeTestId;
private Date startTime;
private SharedPreferences prefs; // DART shared preferences
final Handler handler = new Handler();
private SharedPreferences eventPrefs = null;
private boolean runMiniTest;


@Override
public void onCreate() {
	super.onCreate();
	service = this;
	startTime = new Date();
	
	try {
		// Get the necessary config info for initializing subcomponents
		apiKey = DartMain.readMetaDataWithName(this, "PREFKEY_APIKEY");
		String localVersionName = "UnknownVersion";
		try {
			localVersionName = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
		} catch (Exception ex) {
		}		
		// The package version is appended to the metadata prefix, falling back to "UnknownVersion"
		// when the lookup fails.
		versionName = DartMain.readMetaDataWithName(this, "PREFKEY_VERSION") + localVersionName;
		homeMccMncs = DartMain.readMetaDataWithName(this, "PREFKEY_HOMEMCCMNCS");
		uploadUrl = DartMain.readMetaDataWithName(this, "PREFKEY_UPLOADURL");
		uploadUrlSecure = DartMain.readMetaDataWithName(this, "PREFKEY_UPLOADURL_SECURE");
		autoTest = Boolean.parseBoolean(DartMain.readMetaDataWithName(this, "PREFKEY_AUTOTEST"));
		debug = Boolean.parseBoolean(DartMain.readMetaDataWithName(this, "PREFKEY_DEBUG"));
		if (debug) {
			showNotification("Dart is running in background!", service);
			testerId = DartMain.readMetaDataWithName(this, "PREFKEY_DEBUG_TESTERID");
			debugUploadUrl = DartMain.readMetaDataWithName(this, "PREFKEY_UPLOADURLDEBUG");
		}

	} catch (Exception e) {
		Log.d(this.getClass().getSimpleName(), e.toString());
		e.printStackTrace();
	}
	
	try {
		// Create and initialize local logger facility
		logger = new Logger(service, apiKey, false, debug, Config.LOG_FILE_SIZE_DELETE_THRESHOLD);
		logger.printStartRun();

		prefs = service.getSharedPreferences(Config.PREFKEY_CLASS, Context.MODE_PRIVATE);
		if (prefs != null) {
			dartEnabled = prefs.getBoolean(Config.PREFKEY_ENABLED, true);
			customerId = prefs.getString(Config.PREFKEY_CUSTOMERID, "");
			miscId = prefs.getString(Config.PREFKEY_MISCID, "");
			forceUpload = prefs.getBoolean(Config.PREFKEY_FORCEUPLOAD, false);
			// date of last active test
			long dateInMsFromEpoch  = prefs.getLong(Config.PREFKEY_LASTTESTDATE, 0);
			intervalToNextTest = Config.DEFAULT_ACTIVE_TEST_INTERVAL_IN_HOURS;
			
			if (dateInMsFromEpoch != 0)
			{
				lastTestDate = new Date(dateInMsFromEpoch);
				logger.printDebugLine("Active Testing. Last Test: " + lastTestDate.toString());

			} else if(prefs.getBoolean(Config.PREFKEY_STARTED, false)) { // first active test
				lastTestDate = new Date(new Date().getTime() - 60*1000);
				logger.printMiscInfoLine("Active Test: last test date not set. Setting to: " + lastTestDate);

				// 0.04 hours is 144 seconds; with the last test dated one minute back, the first
				// interval is short instead of the 168-hour default.
				intervalToNextTest = Config.DEFAULT_ACTIVE_TEST_INTERVAL_IN_HOURS_FIRST_TIME;
				prefs.edit()
				.putBoolean(Config.PREFKEY_STARTED, true)
				.putFloat(Config.PREFKEY_REMOTECONFIGURATION_TESTINTERVAL, intervalToNextTest)
				.putLong(Config.PREFKEY_LASTTESTDATE, lastTestDate.getTime()).commit();

			} else {
			      logger.printMiscInfoLine("Error: DART does not appear to be started"); 
    			}
			
			// Any positive stored interval, including the 0.04 just written, overrides the
			// default; 0 or a missing value keeps it.
			if(prefs.getFloat(Config.PREFKEY_REMOTECONFIGURATION_TESTINTERVAL, 0) > 0){
					intervalToNextTest = prefs.getFloat(Config.PREFKEY_REMOTECONFIGURATION_TESTINTERVAL, 0);
			}
	
		}
		logger.printDebugLine("Active Testing Check. Interval: " + intervalToNextTest);

		// Nothing to collect and nothing to upload
		if (!dartEnabled && !forceUpload) {
			logger.printDebugLine("DontCollect and don't need to upload - exiting");
			// stopSelf does not return; the rest of onCreate still runs and the heartbeat thread
			// is still started.
			service.stopSelf();
		}

		// Uploader subcomponent
		uploader = new Uploader(this, logger, customerId, miscId, versionName);

		// State machine
		stateMachine = new CollectionStateMachine((int) Config.MAX_TIME_FOR_SERVICE_RUN, autoTest, debug);
		
		// When collection is done the collectors below are never created, and the null checks in
		// CLOSE_ALL_COLLECTORS rely on that.
		stateMachine.setCollectionDone(!dartEnabled);
		stateMachine.setForceUpload(forceUpload);
		stateMachine.setLastActiveTestTime(lastTestDate);
		stateMachine.setDesiredHours(intervalToNextTest);

		// Only start up the collectors when dart is enabled
		if (dartEnabled)
		{
			// Instantiate collection subcomponents: battery, radio, location, wifi
			batteryMonitor = new BatteryLevel(service);
			radioTracker = new RadioTracker(service, logger);
			locationTracker = new LocationTracker(service, logger);
			wifiTracker = new WifiTracker(service);
			radioIpAddress = new RadioIpAddress(service);
			radioSettings = new RadioSettings(service);

			stateMachine.setBatteryInfo(batteryMonitor.isConnected(), batteryMonitor.batteryLevel(), batteryMonitor.isScreenOn());
			radioTracker.startListening();
			// Start location trackers.
			locationTracker.startListening(true, stateMachine.isActiveTestRunning(), LocationTracker.GpsLevel.GPS_LOW);
		}
		// Cleared before the thread starts; the thread sets it true on entry and false just before
		// stopSelf, and onStartCommand reads it.
		running=false;
		startHeartbeatThread();
	} catch (Exception e) {
		Log.e(Config.DART_LOG_TAG, "Exception in DartShortLivedService::onCreate");
		Log.d(this.getClass().getSimpleName(), e.toString());
		e.printStackTrace();
	}
}
/**
 * Passes the actions of incoming intents on to the state machine.
 */
public int onStartCommand(Intent intent, int flags, int startId) {
	try {
		if (intent != null && intent.getAction() != null) {
			if (logger != null) {
				// A PASSIVELOC arriving while the loop runs falls through to the generic
				// "ONSTART:" line instead.
				if (intent.getAction().equals("PASSIVELOC") == true && running==false)
					logger.printMiscInfoLine("ONSTART: PASSIVELOC");
				else if (intent.getAction().equals("SNEAKY_GPS") == true)
					logger.printMiscInfoLine("ONSTART: Sneaky GPS");
				else
					logger.printMiscInfoLine("ONSTART:" + intent.getAction());

				String lines = intent.getStringExtra("loglines");
				if (lines != null) {
					logger.printMiscInfoLine(lines);
				}
			}
			if(stateMachine != null) {
				// Re-read on every start command; only true marks async data pending, and nothing
				// here resets the state machine flag.
				longRun = intent.getBooleanExtra("longRun", false);
				if (longRun == true)
					stateMachine.setAsyncDataPending(true);

				// The checks are independent; HTTP_EVENT matches case-sensitively, the other
				// actions ignore case.
				if(intent.getAction().equals("HTTP_EVENT") == true) {
					stateMachine.setFastUpload(true);
				}
				if(intent.getAction().equalsIgnoreCase("DISABLE_ACTIVE") == true) {
					stateMachine.setAutoActiveTesting(false);
				}
				if(intent.getAction().equalsIgnoreCase("ENABLE_ACTIVE") == true) {
					stateMachine.setAutoActiveTesting(true);
				}
				if(intent.getAction().equalsIgnoreCase("ACTIVE_TEST") == true) {
					stateMachine.setForceActiveTest(true);
				}
				if(intent.getAction().equalsIgnoreCase("EXTERNAL_EVENT_TO_LOG_START") == true) {
					// The same loglines extra that was logged above becomes the event start or end
					// info.
					stateMachine.setEventStartInfo(intent.getStringExtra("loglines"));
					stateMachine.setEventStartRequested(true);
				}

				if(intent.getAction().equalsIgnoreCase("EXTERNAL_EVENT_TO_LOG_STOP") == true) {
					stateMachine.setEventEndInfo(intent.getStringExtra("loglines"));
					stateMachine.setEventUploadRequested(true);
				}
			}
		
	    }
	} catch (Exception ex) {
		Log.d(this.getClass().getSimpleName(), ex.toString());
		ex.printStackTrace();
	}

	// The system does not recreate the service after killing it; only the next start intent does.
	return Service.START_NOT_STICKY;
}

/**
 * Allow the state machine to wake up in 1 second increments to perform its polling tasks for data collection, uploading,
 * power states, and active testing etc.
 */
private void startHeartbeatThread() {
	final Runnable start = new Runnable() {
		@Override
		public void run() {
			//Destroy self by not looping when this flag is set false.
			boolean doLoop = true;
			long seconds = 0;
			running = true;
			
			while(doLoop) {
				try {
					// Poll state machine to see if any further actions should be taken i.e. uploading, close collectors
					CollectionStateMachine.Action action = stateMachine.nextAction();
					logger.printDebugLine("stateMachine heartBeat action = " + action);
					

					switch(action) {
					case SHUTDOWN:
						logger.printDebugLine("ActiveTestingDebug: " + stateMachine.statusMessage);
						doLoop = false;
						break;
					case CLOSE_ALL_COLLECTORS:
						if (radioTracker != null && locationTracker != null) {
							radioTracker.stopListening();
							locationTracker.stopListening();
						}
						String msg = "Finished collecting data";
						if(stateMachine.getCollectionDone())
							msg = "Not collecting data - DART disabled";
						logger.printDebugLine(msg);
						break;
					case POLL_COLLECTORS:
						// seconds counts every pass of the loop, not only POLL_COLLECTORS passes,
						// so this fires only when a collector poll lands on a multiple of 300,
						// including the very first pass at 0.
						if (seconds % Config.SYNCHRONOUS_POLLING_LOG_INTERVAL_SECS == 0) // every 5 minutes
							logCollectorState();
						if(seconds % Config.POLLING_QUICKCHECKS_INTERVAL_SECS == 0){
							if(radioTracker.isNoCoverage()){
								// The restart is posted to the handler created along with the
								// service, so it runs on the main thread's Looper; the heartbeat
								// thread is a plain Thread with no Looper of its own.
								handler.post(new Runnable() {
									@Override
									public void run(){
											// Restart radio listening while there is no coverage
											radioTracker.stopListening();
											radioTracker.startListening();
									}
								});

							}
						}
						stateMachine.setDataAvailability(radioTracker.gotRadioResults(), radioTracker.isNoCoverage(), 
						radioTracker.isRoaming(homeMccMncs), (radioTracker.getImsi() != null));
						stateMachine.setLocation(locationTracker.gotLocationResults(), TimeUtils.secondsSince(locationTracker.getLastPassiveGpsTime()));
						stateMachine.setOnPower(batteryMonitor.isConnected());
						break;
							
					case GET_LOG_FILE_SIZE:
						Log.d("DART_DEBUG", "Log file size:" + logger.getLogSize());
						stateMachine.setLogFileSize(logger.getLogSize());

						break;
					case LAUNCH_UPLOAD:
						String url = uploadUrl;
						// The secure URL is chosen only on connected Wi-Fi; in debug mode the
						// debug URL replaces either choice.
						if ((uploadUrlSecure != null) && (stateMachine.getWifiState() == WifiState.CONNECTED))
							url = uploadUrlSecure;
						int debugMode = 0;
						if (debug) {
							url = debugUploadUrl;
							logger.printDebugLine("Uploading logs... " + "ForceUpload: " + stateMachine.getForceUpload()
								+ " Size: " + stateMachine.getLogFileSize() + " Debug: " + debug
								+ " TesterId: " + testerId + " URL:" + url);
							debugMode = 1;
							uploader.setTesterId(testerId);
						}
						// set customer id if passed in via preferences update
						if (prefs != null) {
							String newCustomerId = prefs.getString(Config.PREFKEY_EXTRACUSTOMERID, null);
							uploader.setExtraCustomerId(newCustomerId);
						}
						uploader.uploadAllRecords(1, url, debugMode);
						break;
					case POLL_UPLOADER:
						// Periodically poll uploader to get status from it
						uploader.heartBeat();
						if (debug) 
							logger.printDebugLine("Continuing uploading logs... " + "Debug: " + debug + " TesterId: " + testerId);
						
						if(uploader.isUploadComplete()) clearForceUpload();
						stateMachine.setUploadBusy(uploader.isUploadComplete()); 
						break;
						
					case LAUNCH_ACTIVE_TEST:
						logger.printDebugLine("ActiveTestingDebug: " + stateMachine.statusMessage);
						logger.printDebugLine("Launch Active Testing...");
						logCollectorState();
						// Runs synchronously on the heartbeat thread, including the network read
						// and any requested delay.
						maybeCheckRemoteConfiguration();
						break;
						
					case POLL_ACTIVE_TEST:
						String status = getActiveTestStatus();
						logger.printDebugLine("Active testing... " + status);
						break;
						
					case STOP_ACTIVE_TEST:
						if (downloadTest != null && downloadTest.isDownloadActive()) {
							downloadTest.stopDownloadSpeedTest();
						}
						if (pingTest != null && pingTest.isRunning()) {
							pingTest.stopPingTest();
						}
						// Marks the test finished with an unsuccessful start; no results are
						// posted on this path.
						stateMachine.setActiveTestResult(true, false);

						logger.printDebugLine("activeTestFinished STOP_ACTIVE_TEST");
						break;
					
					case START_EVENT:
					    
					    logger.printDebugLine("Start of Event");
					    eventPrefs = getSharedPreferences(Config.PREFKEY_EXT_EVENT_CLASS, Context.MODE_PRIVATE);
					    
					    // do not start multiple sessions - wait for complete before a new session
					    if (eventPrefs.contains(Config.PREFKEY_EXT_EVENT_START_RAT)) {
							stateMachine.setEventStarted(true);
							break;
						}
					    
					    // All three stay "0" when there is no location fix.
					    String lat = "0";
                        String lon =  "0";
                        String acc = "0";
                        
                        if (locationTracker.getLastLocation() != null)
                        {
                            lat = String.format(Locale.US, "%.6f", locationTracker.getLastLocation().getLatitude());
                            lon = String.format(Locale.US, "%.6f", locationTracker.getLastLocation().getLongitude());
                            acc = String.format("%.0f", locationTracker.getLastLocation().getAccuracy());
                        }
                        
                        int wifiSigStrength = 0;
                        if (wifiTracker.getConnectedWifiAP() != null)
                        {
                            wifiSigStrength = wifiTracker.getConnectedWifiAP().signalStrength;
                        }
                                                
                        eventPrefs.edit()
                        .putLong(Config.PREFKEY_EXT_EVENT_START_TIME, System.currentTimeMillis())
                        .putBoolean(Config.PREFKEY_EXT_EVENT_START_WIFI_CONNECTED, wifiTracker.isConnected())
                        .putInt(Config.PREFKEY_EXT_EVENT_START_WIFI_SIGSTRENGTH, wifiSigStrength)
                        .putString(Config.PREFKEY_EXT_EVENT_START_RAT, radioTracker.getRat().toPrettyString())
                        .putInt(Config.PREFKEY_EXT_EVENT_START_CID, radioTracker.getCid())
                        .putInt(Config.PREFKEY_EXT_EVENT_START_LAC, radioTracker.getLac())
                        .putString(Config.PREFKEY_EXT_EVENT_START_LAT, lat)
                        .putString(Config.PREFKEY_EXT_EVENT_START_LON, lon)
                        .putString(Config.PREFKEY_EXT_EVENT_START_ACC, acc)
                        .putInt(Config.PREFKEY_EXT_EVENT_START_SIGSTRENGTH, radioTracker.getSignalStrength())
					    .putBoolean(Config.PREFKEY_EXT_EVENT_START_DEBUG, debug)
					    .putString(Config.PREFKEY_EXT_EVENT_START_MISC_INFO, stateMachine.getEventStartInfo()).commit();
						stateMachine.setEventStarted(true);

					    break;
					case LAUNCH_EVENT_UPLOAD:
					    logger.printDebugLine("Launch Event Upload");
					    String eventCustomerId = "UnknownEventId";
					    if(prefs != null) {
					        eventCustomerId = prefs.getString(Config.PREFKEY_EVENTCUSTOMERID, "UnknownEventId");
					    }
					        
					    eventPrefs = getSharedPreferences(Config.PREFKEY_EXT_EVENT_CLASS, Context.MODE_PRIVATE);
					    // Empty when Wi-Fi is not connected, as getWifiIpAddress returns "" for
					    // address 0.
					    String ipAddress = getWifiIpAddress((WifiManager) getSystemService(WIFI_SERVICE));
						eventReport = new EventReport(logger, radioTracker, locationTracker, wifiTracker, eventPrefs, debug, ipAddress, stateMachine.getEventEndInfo(), eventCustomerId);
					    sendEventLog(eventReport.toJson());
					    // The payload string is already built and the upload thread holds only
					    // that string, so clearing here reopens START_EVENT without touching the
					    // pending post.
					    eventPrefs.edit().clear().commit();
					    stateMachine.setEventUploadDone(true);
					    break;
					default:
						break;
					}
					
				}
				catch (Exception e) {
					Log.i(Config.DART_LOG_TAG, "Exception thrown in heartbeat thread", e);
					StringWriter writer = new StringWriter();
					PrintWriter pw = new PrintWriter(writer);
					e.printStackTrace(pw);
					String sStackTrace = writer.toString(); // stack trace as a string
					logger.printDebugLine("Exception thrown in heartbeat thread: " + sStackTrace.replace("\n", ";"));
				} catch (NoSuchMethodError e){
					logger.printDebugLine("NoSuchMethodError");
					doLoop = false;
				} finally
                {
					// The counter advances once per pass, including passes that threw, so the loop
					// ends after about 601 one-second sleeps, roughly ten minutes, unless SHUTDOWN
					// or a NoSuchMethodError ends it first.
					if (seconds++ <= Config.MAX_TIME_FOR_SERVICE_RUN)
					{
						// loop after 1 second
						try {
							Thread.sleep(1000);

						} catch (InterruptedException e1) {
                        	logger.printDebugLine("InterruptedException in startHeartbeatThread");
						}
					}
					else
					{
						doLoop = false;
					}
                }
			}
			if (debug)
				cancelNotifications();
			running = false;
			logger.printEndRun(); // important to call this before stopSelf()
			service.stopSelf();
		}
	};
	Thread t = new Thread(start);
	t.start();
}

/**
 * Returns "ping;speed" while either test runs, e.g. "35;812.40", with an empty part for a test
 * never created; "0" when idle.
 */
protected String getActiveTestStatus() {
	if ((pingTest != null && pingTest.isRunning()) 
			|| (downloadTest != null && downloadTest.isDownloadActive())) {
		String pingStatus = "";
		String speedStatus = "";
		if (pingTest != null) {
			pingStatus = "" + pingTest.getPingTime();
		}
		if (downloadTest != null) {
			speedStatus = String.format("%.2f", downloadTest.getAverageSpeed());
		}
		return pingStatus + ";" + speedStatus;
	} else {
		return "0";
	}
}
private void scanLanDevices() {
	try {
		prefs = getSharedPreferences(Config.PREFKEY_CLASS, Context.MODE_PRIVATE);
		if (prefs != null) {
			long lastScanTime = prefs.getLong(Config.PREFKEY_LASTLANSCAN, 0);
			if (lastScanTime == 0) { // never scanned, set it to 6 hours ago
				// Seeding six hours back means the first call only records a time, and the next
				// collector poll already passes the six-hour check (6 h is 21,600,000 ms, within
				// int range).
				prefs.edit().putLong(Config.PREFKEY_LASTLANSCAN, new Date().getTime() - Config.MIN_TIME_BETWEEN_LAN_SCANS).commit();
			} else if (new Date().getTime() - lastScanTime >= Config.MIN_TIME_BETWEEN_LAN_SCANS) // every 6 hours
			{
				LanDevice[] lanDevices = new  LanDevice[0];
				if (wifiTracker.isConnected() == true)
				{
					WifiManager wm= (WifiManager) getSystemService(WIFI_SERVICE);
					String ip = getWifiIpAddress(wm);
					LANScanTask scanner = new LANScanTask(ip);
					List<Device> devices = scanner.scan();
					if (null != devices && devices.size() > 0) {
						lanDevices = new LanDevice[devices.size()];
						for (int i = 0; i < devices.size(); i++) {
							Device dev = devices.get(i);
							lanDevices[i] = new LanDevice(InetAddress.getByName(dev.getIp()).getAddress(),
									LanDevice.getMacAddressByteArray(dev.getMac(), ":"), !dev.getIp().equals(dev.getName()) ? dev.getName() : " ", dev.getVendor());
						}
								
						
					}
					logger.printLanScanLine(lanDevices);
					// The timestamp moves only after a scan on Wi-Fi, so while disconnected every
					// collector poll tries again.
					prefs.edit().putLong(Config.PREFKEY_LASTLANSCAN, new Date().getTime()).commit();
				}
			}
		}
	}
	catch (Exception e) {
		logger.printMiscInfoLine("Exception in scanLanData: " + e.getMessage());
		Log.d(Config.DART_LOG_TAG, "Exception in scanLanData", e);
	}
	
}
/**
 * Collects as much data as possible about each subsystem: battery, wifi, radio
 */
private void logCollectorState() {
	// Runs on the heartbeat thread and includes a Wi-Fi scan and possibly a LAN scan.
	int batteryValue = batteryMonitor.batteryLevel();
	boolean connected = batteryMonitor.isConnected();
	boolean screenOn = batteryMonitor.isScreenOn();
	stateMachine.setBatteryInfo(connected, batteryValue, screenOn);
	
	// Wifi
	WifiState state = wifiTracker.scan();
	stateMachine.setWifiState(state);
	
	// Radio (Network and Telephony)
	radioIpAddress.lookupRadioIpAddress();
	scanLanDevices();
	
	logger.printBatteryLine(batteryValue, connected, screenOn);
	logger.printWifiLine(state, wifiTracker.getConnectedWifiAP(), wifiTracker.getTotalWifiAps(), wifiTracker.getScanWifiAPs(),
			wifiTracker.getChannelNetworkNumber(), wifiTracker.getTotalWifisOnSameChannel());
	logger.printRadioStateLine(radioIpAddress.getInfUp(), radioIpAddress.getRadioIpAddress(), radioTracker.getImsi());
	logger.printRadioSettingsLine(radioSettings.getPreferredApn(), radioSettings.getNetworkMode());
}

@Override
public Context getContext() {
	return this;
}

@Override
public void onUploadSuccess(int uploadType) {
}

@Override
public void onUploadFailed(int uploadType) {
}

/**
 * Method to clear forceUpload flag and set false.
 */
private void clearForceUpload() {
	prefs = service.getSharedPreferences(Config.PREFKEY_CLASS, Context.MODE_PRIVATE);
	// This local shadows the field; neither the field nor the state machine's force-upload flag
	// changes here, only the stored preference.
	boolean forceUpload = false; // default
	if (prefs != null) {
		forceUpload = prefs.getBoolean(Config.PREFKEY_FORCEUPLOAD, false);
	}
	
	// Writing only when set avoids a commit on every POLL_UPLOADER pass once the upload is
	// complete.
	if(forceUpload){
		logger.printDebugLine( "Clearing forceUpload");
		prefs.edit()
		.putBoolean(Config.PREFKEY_FORCEUPLOAD, false)
		.commit();
	}
}

private void maybeCheckRemoteConfiguration() {
	// do not start a new test while one is still running
	if ((downloadTest != null && downloadTest.isDownloadActive()) 
		|| (pingTest != null && pingTest.isRunning()))
		return;
	checkRemoteConfiguration();
}
@SuppressLint("DefaultLocale")
private void checkRemoteConfiguration() {
	try {
		String imsi = logger.getImsi();
		if (imsi == null) imsi = "0000";
		RatType ratType = radioTracker.getRat();
		int cid = radioTracker.getCid();
		int lac = radioTracker.getLac();
		String lat = "0";
		String lon =  "0";
		String acc = "0";
		
		String imei = logger.getImei();
		String tac = DartPayloadCodecV2.getTac(imei);
		
		int signalStrength = radioTracker.getSignalStrength();

		if (locationTracker.getLastLocation() != null)
		{
			lat = String.format(Locale.US, "%.6f", locationTracker.getLastLocation().getLatitude());
			lon = String.format(Locale.US, "%.6f", locationTracker.getLastLocation().getLongitude());
			acc = String.format("%.0f", locationTracker.getLastLocation().getAccuracy());
		}
		ApplicationInfo ai = this.getPackageManager().getApplicationInfo(this.getPackageName(), PackageManager.GET_META_DATA);
		Bundle bundle = ai.metaData;
		String debugString = "android";
		if(this.debug) debugString="debug";
		// Path segment order is fixed: mode, IMSI, API key, encoded version, TAC, RAT, CID, signal
		// strength, LAC, lat, lon, accuracy, then "run". Only the version is URL-encoded.
		String remoteString = bundle.getString("REMOTE_CONFIGURATION_URL") + debugString + "/" + imsi + "/" + this.apiKey + "/" +URLEncoder.encode(this.versionName, "UTF-8") + "/" +tac + "/"+ratType+"/"+cid+"/" +signalStrength+"/"+lac +"/" + lat + "/" + lon + "/" + acc + "/run";
		logger.printDebugLine(remoteString);
		URL url = new URL(remoteString);
		// Read all the text returned by the server
		BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));
		String str;
		StringBuilder html = new StringBuilder();
		// Lines are joined without separators before JSON parsing.
		while ((str = in.readLine()) != null) {
		  // str is one line of text; readLine() strips the newline character(s)
			html.append(str);
		}
		Log.d(this.getClass().getSimpleName(), html.toString());
		
		// Parse the JSON response: runTest, delayTestSeconds, delayUntilNextTest (hours), id, runMiniTest
		boolean runTest = false;
		int delaySeconds = 0;
		float delayInHours = Config.DEFAULT_ACTIVE_TEST_INTERVAL_IN_HOURS; // hours until next active test
		try {
			JSONObject jObject = new JSONObject(html.toString());
			runTest = jObject.isNull("runTest") ? false : jObject.getBoolean("runTest");
			delaySeconds = jObject.isNull("delayTestSeconds") ? 0 : jObject.getInt("delayTestSeconds");
			// A missing field gives 0, which leaves the stored interval untouched; only a response
			// that fails to parse keeps the 168-hour default above and persists it. getInt drops
			// any fraction, so 1.5 becomes 1 hour.
			delayInHours = jObject.isNull("delayUntilNextTest") ? 0 : jObject.getInt("delayUntilNextTest");
			activeTestId = jObject.isNull("id") ? 0 : jObject.getInt("id");
			runMiniTest = jObject.isNull("runMiniTest") ? false : jObject.getBoolean("runMiniTest");
		} catch (Exception e) {
			e.printStackTrace();
		}

		logger.printDebugLine("Active speed test server response: " + html.toString());
		logger.printDebugLine("Run speed test: " + runTest + ", " + "delay for=" + delaySeconds + " seconds," 
			+ " remote test interval=" + delayInHours + " hours, activeTestCurrentId=" + activeTestId);
		// Zero or negative keeps the current interval; a positive value is stored and read back by
		// onCreate on the next start.
		if (delayInHours > 0)
		{
			setNextTestInterval(delayInHours);
		}
		if (!runTest)
		{
			logger.printDebugLine("activeTestFinished !runTest");
			// A declined test still counts as finished, but lastTestDate is not moved here.
			stateMachine.setActiveTestResult(true, false);
			return;
		}
		
		if (delaySeconds > 0)
		{
			// This sleep runs on the heartbeat thread, so polling and the pass counter make no
			// progress for the whole delay.
			Thread.sleep(delaySeconds * 1000);
		}
		
		// perform ping first, then download
		startPingTest();
		
	} catch (Exception ex) {
		// Any failure before the ping starts sets a one-week interval and posts a failure result,
		// which also stamps the last test date as now.
		Log.e(Config.DART_LOG_TAG, "Exception in checkRemoteConfiguration", ex);
		// fall back to 7 days
		setNextTestInterval(Config.DEFAULT_ACTIVE_TEST_INTERVAL_IN_HOURS);
		logger.printMiscInfoLine("checkRemoteConfiguration exception: " + ex.getMessage());
		postActiveTestResults(new Date(), false
				, "unknown_rat", 0, 0, 0, 0, 0
				, 0, 0, 0, 0
				, "Exception in checkRemoteConfiguration"
				, 0, 0, 0, 0
				, "Exception in checkRemoteConfiguration");
	}
}

/**
 * Keeps the state machine and the stored preference in step.
 */
private void setNextTestInterval(float delayInHours) {
	stateMachine.setDesiredHours(delayInHours);
	prefs.edit()
	.putFloat(Config.PREFKEY_REMOTECONFIGURATION_TESTINTERVAL, delayInHours)
	.commit();
}

private void startPingTest() throws PackageManager.NameNotFoundException {
	ApplicationInfo ai = this.getPackageManager().getApplicationInfo(this.getPackageName(), PackageManager.GET_META_DATA);
	Bundle bundle = ai.metaData;
	String fileUrl = bundle.getString("LATENCY_URL_DART");
	// add random string to fileUrl to achieve uniqueness for Ping response
	fileUrl += Math.random();
	
	// Only one ping test runs at a time; a running one is stopped before the field is replaced.
	if (pingTest != null && pingTest.isRunning()) {
		pingTest.stopPingTest();
	}
	pingTest = new PingTest(this, fileUrl, 6);
	pingTest.startPingTest();
}

private void startSpeedTest(boolean runMiniTest) {
	try {
		// retrieve speed server url
		ApplicationInfo ai = this.getPackageManager().getApplicationInfo(this.getPackageName(), PackageManager.GET_META_DATA);
		Bundle bundle = ai.metaData;
		String fileUrl = bundle.getString("FILE_URL_DART");
		// add random string to fileUrl to achieve uniqueness for Down/Up link response
		fileUrl += Math.random();

		// Only one download test runs at a time; a running one is stopped before the field is
		// replaced.
		if (downloadTest != null && downloadTest.isDownloadActive()) {
			downloadTest.stopDownloadSpeedTest();
		}
		downloadTest = new DownloadSpeedTest(service, false, null);
		// Two download threads; the test's debug mode stays off even when the service runs in
		// debug.
		int numberOfThreads = 2; 
		boolean isDebugMode = false;
		downloadTest.download(fileUrl, isDebugMode, numberOfThreads, runMiniTest);
	} catch (Exception ex) {
		Log.e(Config.DART_LOG_TAG, "Exception in performSpeedTest", ex);
		// fall back to 7 days
		setNextTestInterval(Config.DEFAULT_ACTIVE_TEST_INTERVAL_IN_HOURS);
		logger.printMiscInfoLine("performSpeedTest exception: " + ex.getMessage());
		postActiveTestResults(new Date(), false
				, "unknown_rat", 0, 0, 0, 0, 0
				, 0, 0, 0, 0
				, "Exception in performSpeedTest"
				, 0, 0, 0, 0
				, "Exception in performSpeedTest");
	}
}

private void postActiveTestResults(Date downloadDate, boolean wasStartSuccessful
		, String rat, int cid, int lac, float lat, float lon, int accuracy
		, long downloadBytes, long downloadTimeInMs, int downloadThreads, float downloadSpeedKBps
		, String downloadErrors
		, long pingBytes, long pingTimeInMs, int pingThreads, float pingSpeedKBps
		, String pingErrors) {
	// download result
	lastTestDate = downloadDate;
		// The date is persisted before posting, so even a failed attempt restarts the wait for the
		// next test.
		prefs.edit()
		.putLong(Config.PREFKEY_LASTTESTDATE, lastTestDate.getTime()).commit();
	stateMachine.setLastActiveTestTime(lastTestDate);
	
	// KBpsToMbps turns KB/s into Mbit/s: 1280 KBps prints as 10.00 Mbps.
	logger.printDebugLine("ActiveTestFinished. Speed: " + String.format("%.2f", Utils.KBpsToMbps * downloadSpeedKBps) + " Mbps");

	stateMachine.setActiveTestResult(true, wasStartSuccessful);

	logger.printDebugLine("Starting to post the activeTestFinished results to the server...");

	final JSONObject jObject = new JSONObject();
	try {
		jObject.put("rat", rat);
		jObject.put("cid", cid);
		jObject.put("lac", lac);
		jObject.put("lat", lat);
		jObject.put("lon", lon);
		jObject.put("accuracy", accuracy);
		jObject.put("downloadDate", downloadDate.getTime());
		jObject.put("downloadWasSuccessful", wasStartSuccessful);
		jObject.put("downloadBytes", downloadBytes);
		jObject.put("downloadTimeInMs", downloadTimeInMs);
		jObject.put("downloadThreads", downloadThreads);
		jObject.put("downloadSpeedKBps", downloadSpeedKBps);
		jObject.put("downloadErrors", downloadErrors);
		// Ping and download share one date and one success flag.
		jObject.put("pingDate", downloadDate.getTime());
		jObject.put("pingWasSuccessful", wasStartSuccessful);
		jObject.put("pingBytes", pingBytes);
		jObject.put("pingTimeInMs", pingTimeInMs);
		jObject.put("pingThreads", pingThreads);
		jObject.put("pingSpeedKBps", pingSpeedKBps);
		jObject.put("pingErrors", pingErrors);

		logger.printDebugLine("activeTestFinished results to be posted: " + jObject.toString());
		// post results async
		String activeTestResultURL = "https://results.example/Portal/clientactivetesting/speedtestresults";
		// The URL carries the IMSI and the id from the last remote configuration reply, 0 if the
		// reply had none.
		activeTestResultURL += "/" + radioTracker.getImsi() + "/" + activeTestId + "/res";
		postResultsAsync(activeTestResultURL, jObject.toString());
		
	} catch (Exception ex) {
		logger.printDebugLine("Exception in posting activeTestFinished results: " + ex.getClass());
	}
}

	private final IBinder binder = new LocalBinder();

	public class LocalBinder extends Binder {
		/**
		 * The service instance is handed over as a plain object, so only clients in the same
		 * process can use it.
		 */
		DartShortLivedService getService() {
			return DartShortLivedService.this;
		}
	}
	public IBinder onBind(Intent arg0) {
		return binder;
	}

	/**
	 * Returning true makes the system call onRebind for later binds.
	 */
	public boolean onUnbind(Intent intent) {
		return true;
	}
	@Override
	public void onRebind(Intent intent) {
		super.onRebind(intent);
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
    }
	
	@Override
	public void onAllDownloadFinished(boolean wasSuccessful, int bytes,
			long totalTime, int totalNumberOfThreads, float totalSpeedInKBps,
			String errorMessage) {
		logger.printHttpEventV4Line(HttpEventType.DOWNLOAD, wasSuccessful, bytes, 
				(int) totalTime, totalNumberOfThreads, totalSpeedInKBps, errorMessage, false);
		logger.printDebugLine("onAllDownloadFinished");

		Date downloadDate = new Date();
		boolean wasDownloadSuccessful = wasSuccessful;
		long downloadBytes = bytes;
		long downloadTimeInMs = totalTime;
		int downloadThreads = totalNumberOfThreads;
		float downloadSpeedKBps = totalSpeedInKBps;
		// Semicolons and colons are stripped, e.g. "err: a;b" becomes "err ab".
		String downloadErrors = errorMessage != null ? errorMessage.replace(";", "").replace(":", "") : "";
		
		String rat = radioTracker.getRat().toString();
		int cid = radioTracker.getCid();
		int lac = radioTracker.getLac();
		
		float lat = 0;
		float lon = 0;
		int accuracy = 0;
		if (locationTracker.getLastLocation() != null) {
			lat = (float) locationTracker.getLastLocation().getLatitude();
			lon = (float) locationTracker.getLastLocation().getLongitude();
			accuracy = (int) locationTracker.getLastLocation().getAccuracy();
		}

		// also post ping results
        long pingBytes = 10;
        long pingTimeInMs = pingDuration;
        int pingThreads = 1;
        float pingSpeedKBps = 0;
        String pingErrors = "";
		postActiveTestResults(downloadDate, wasDownloadSuccessful
				, rat, cid, lac, lat, lon, accuracy
				, downloadBytes, downloadTimeInMs, downloadThreads, downloadSpeedKBps
				, downloadErrors
				, pingBytes, pingTimeInMs, pingThreads, pingSpeedKBps
				, pingErrors);
	}

	@Override
	public void onThreadDownloadFinished(int threadId, long bytesDownloaded, String errorMessage) {
		Log.d(this.getClass().getSimpleName(), "on one of the threads download finished");
	}

	@Override
	public void onPingTestFinished(boolean wasSuccessful, int bytes, long pingTimeInMs, String errorMessage) {
		try {
			logger.printHttpEventV4Line(HttpEventType.PING, wasSuccessful, bytes, 
					(int) pingTimeInMs, 0, 0f, errorMessage, false);
			// Kept for onAllDownloadFinished, which reports it as the ping time; the download
			// starts only after the ping has finished.
			pingDuration = pingTimeInMs;
			// perform speed test
			startSpeedTest(runMiniTest);
		} catch (Exception ex) {
			ex.printStackTrace();
			// fall back to 7 days
			setNextTestInterval(Config.DEFAULT_ACTIVE_TEST_INTERVAL_IN_HOURS);
			logger.printMiscInfoLine("onPingTestFinished Exception");
			postActiveTestResults(new Date(), false
					, "unknown_rat", 0, 0, 0, 0, 0
					, 0, 0, 0, 0
					, "onPingTestFinished Exception"
					, 0, 0, 0, 0
					, "onPingTestFinished Exception");
		}
	}
	
	
	/**
	 * Fire-and-forget on a new thread; failures are only logged and never retried.
	 */
	private void postResultsAsync(final String url, final String summary) {
		Runnable postData = new Runnable() {
			@Override
			public void run() {
				try {
				    URL urlTmp = new URL(url);
					// The cast needs an https URL; any other scheme throws ClassCastException,
					// which is only logged.
					HttpsURLConnection connection = (HttpsURLConnection) urlTmp.openConnection();
					connection.setReadTimeout(20000);
					connection.setConnectTimeout(20000);
					connection.setRequestMethod("POST");
					connection.setDoInput(true);
					connection.setDoOutput(true);
					connection.setRequestProperty("Accept", "application/json");
					connection.setRequestProperty("Content-Type", "application/json"); // header
					OutputStream os = connection.getOutputStream();
					BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(
							os, "UTF-8"));
					writer.write(summary.toCharArray());
					writer.flush();
					writer.close();
					os.close();
					// Reading the response code completes the request; the body is never read.
					int code = connection.getResponseCode();
					logger.printDebugLine("Successfully posted the activeTestFinished results to the server. Code:" + code);
				} catch (Exception e) {
					logger.printMiscInfoLine("Exception in posting activeTestFinished results: " + e);
				}
			}
		};
		new Thread(postData).start(); 
	}
	
	private void showNotification(String msg, Context context)
	{
		NotificationManager nm = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder = new Notification.Builder(context);
		builder.setContentTitle("DART");
		builder.setContentText(msg);
		builder.setSmallIcon(android.R.drawable.btn_star);
		Notification n = builder.build();
		// FLAG_NO_CLEAR keeps the notification from being removed by clear-all.
		n.flags |= Notification.FLAG_NO_CLEAR;
		// The fixed tag and id make repeated starts replace the notification instead of stacking
		// it.
		nm.notify("DartCrowdSourcingLib", 1, n);

	}
	
	private void cancelNotifications()
    {
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// cancelAll removes every notification this app posted, not only the one from
		// showNotification.
		mNotificationManager.cancelAll();
    }
	
	public static String getWifiIpAddress(WifiManager wifiManager) {
		int ipAddress = wifiManager.getConnectionInfo().getIpAddress();
		// Convert little-endian to big-endian if needed
		if (ByteOrder.nativeOrder().equals(ByteOrder.LITTLE_ENDIAN)) {
			ipAddress = Integer.reverseBytes(ipAddress);
		}
		byte[] ipByteArray = BigInteger.valueOf(ipAddress).toByteArray();
		String ipAddressString;
		try {
			ipAddressString = InetAddress.getByAddress(ipByteArray).getHostAddress();
		} catch (Exception ex) {
			ipAddressString = "";
		}
		return ipAddressString;
	}
	
	/**
	 * The URL is the metadata base with the IMSI and "/upload" appended; lookup failures are only
	 * logged.
	 */
	public void sendEventLog(String eventLog)
	{
		try {
			ApplicationInfo ai = this.getPackageManager().getApplicationInfo(this.getPackageName(), PackageManager.GET_META_DATA);
			Bundle bundle = ai.metaData;
			String url = bundle.getString("EXTERNAL_EVENT_LOGGER_URL") + radioTracker.getImsi() + "/upload";
			
			postPayloadAsync(url, eventLog);
		
		} catch (Exception ex) {
			logger.printMiscInfoLine("Exception in startEventUpload: " + ex.getMessage());
			Log.d(Config.DART_LOG_TAG, "Exception in startEventUpload", ex);
		}
	}
	
	public void postPayloadAsync(final String logEndpoint, final String payload) {
		Runnable fireAndForgetUpload = new Runnable() {
			@Override
			public void run() {
					try {
						URL endpointUrl = new URL(logEndpoint);
                        // The cast needs an https URL; any other scheme throws ClassCastException,
                        // which is only logged.
                        HttpURLConnection connection = (HttpsURLConnection) endpointUrl.openConnection();
                        logger.printDebugLine("Event URL: " + endpointUrl.toString());
                        
                        connection.setReadTimeout(20000);
                        connection.setConnectTimeout(20000);
                        
						
						connection.setRequestMethod("POST");
						connection.setDoInput(true);
						connection.setDoOutput(true);
						connection.setRequestProperty("Accept", "application/json");
						connection.setRequestProperty("Content-Type", "application/json"); // header
						
						OutputStream os = connection.getOutputStream();
						
						BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8")); 
						
						writer.write(payload.toCharArray());
                        writer.flush();
                        writer.close();
                        os.close();
	                         
	                    // The output stream has already opened the connection, so this call has no
	                    // further effect.
	                    connection.connect();
	                    int code = connection.getResponseCode();
						
	                    logger.printDebugLine("Payload: " + payload);
	                    logger.printDebugLine("Event response: " + code);
	                    
					} catch (Exception ex) {
						logger.printMiscInfoLine("Exception in fireAndForgetUpload " + ex.getMessage());
						Log.d(Config.DART_LOG_TAG, "Exception in fireAndForgetUpload ", ex);
					}
			}
		};
		new Thread(fireAndForgetUpload).start(); 
	}
}
