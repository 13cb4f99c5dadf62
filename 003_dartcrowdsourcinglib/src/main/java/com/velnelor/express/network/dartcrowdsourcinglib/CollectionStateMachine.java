/*
 * Decides, one tick at a time, what a crowdsourcing run should do next. The caller reports device
 * facts and the progress of its work through the setters (battery, wifi, radio, location, log
 * size, upload, event and active-test progress), then calls nextAction and carries out the
 * returned Action. Each nextAction call advances a tick counter and may move the private State
 * from collecting, through optional active testing, event handling and uploading, to finished.
 * shouldRunActiveTest is consulted from the collecting stage and writes statusMessage to explain
 * its verdict. Results of actions reach the machine only through the setters, so they must be
 * reported before the next tick.
 */
package com.velnelor.express.network.dartcrowdsourcinglib;

import android.util.Log;

import com.velnelor.express.network.dart.codec.types.WifiState;

import java.util.Date;

// CollectionStateMachine is a separated unit for determining the desired actions for the current state
public class CollectionStateMachine {
    /**
     * Internal stages of a run; callers never see these, only the Action each tick returns.
     */
    private enum State {
        STARTED,
        COLLECTING_ASYNCHRONOUS_DATA,
        FINISHED_COLLECTING,
        ACTIVE_TESTING,
        UPLOADING,
        EVENT_UPLOADING,
        FINISHED_ALL,
    }

    private State state;
    private boolean forceUpload;
    private boolean fastUpload;
    private boolean hasBatteryInfo;
    private boolean charging;
    private int batteryLevel;
    private boolean screenOn;
    private boolean radioAvailable;
    private boolean wifiScanEnabled;
    private boolean roaming;
    private boolean cellScanEnabled;
    private boolean hasLocation;
    private Integer locationAccuracy;
    private WifiState wifiState;
    private boolean logSizeKnown;
    private long logFileSize;
    private boolean uploadBusy;
    private int uploadAttempts;
    private boolean collectionDone;
    private boolean asyncDataPending;
    /**
     * Counts nextAction calls, and the Config time limits are compared against it, so those limits
     * are measured in ticks rather than wall-clock time.
     */
    private int tickCount;
    private int maxPolls;
    private boolean autoActiveTesting;
    private boolean forceActiveTest = false;
    private boolean activeTestDone;
    /**
     * Ticks spent waiting in ACTIVE_TESTING; reset to zero whenever shouldRunActiveTest approves a
     * test.
     */
    private int activeTestTicks;
    private boolean activeTestResult;
    /**
     * Stays null until setLastActiveTestTime supplies a value, and while null an automatic
     * (non-forced) active test is never approved.
     */
    private Date lastActiveTestTime;
    private float desiredHours = Config.DEFAULT_ACTIVE_TEST_INTERVAL_IN_HOURS; // default one week
    /**
     * Explanation of the latest decision. shouldRunActiveTest overwrites it on every call, while
     * the collecting stage only fills it when it is still null.
     */
    public String statusMessage;
    /**
     * When set, a log smaller than LOG_FILE_SIZE_DELETE_THRESHOLD is not uploaded unless
     * forceUpload is also set.
     */
    public boolean strictUpload;

    private boolean eventStartRequested;
    private boolean eventUploadRequested;
    private boolean eventUploadDone;
    private boolean eventStarted;
    private String eventStartInfo;
    private String eventEndInfo;

    // constructor
    public CollectionStateMachine(int maxPolls, boolean autoActiveTesting, boolean strictUpload) {
        this.tickCount = 0;
        this.state = State.STARTED;

        this.forceUpload = false;
        this.fastUpload = false;
        this.hasBatteryInfo = false;
        this.charging = false;
        this.batteryLevel = -1; // unknown
        this.radioAvailable = false;
        this.cellScanEnabled = false;
        this.roaming = false;
        this.wifiScanEnabled = false;
        this.hasLocation = false;
        this.wifiState = WifiState.DISABLED;
        this.logSizeKnown = false;
        this.logFileSize = -1; // unknown
        this.uploadBusy = false;
        this.collectionDone = false;
        this.eventUploadDone = false;
        this.maxPolls = maxPolls;

        this.activeTestDone = false;
        this.activeTestTicks = 0;
        this.lastActiveTestTime = null;
        this.autoActiveTesting = autoActiveTesting;
        this.strictUpload = strictUpload;
    }

    /**
     * tickCount is incremented before any check, so the first call is tick 1. Once it passes
     * MAX_TIME_FOR_SERVICE_RUN, every call returns SHUTDOWN whatever the state.
     */
    public Action nextAction() {
        this.tickCount++;
        if (this.tickCount > Config.MAX_TIME_FOR_SERVICE_RUN) {
            return Action.SHUTDOWN;
        }
        switch (this.state) {
            // The first tick either polls or, if collection was already reported done, closes the
            // collectors at once.
            case STARTED:
                if (this.collectionDone) {
                    this.state = State.FINISHED_COLLECTING;
                    return Action.CLOSE_ALL_COLLECTORS;
                }
                this.state = State.COLLECTING_ASYNCHRONOUS_DATA;
                return Action.POLL_COLLECTORS;
            case COLLECTING_ASYNCHRONOUS_DATA:
                if (this.collectionDone) {
                    this.state = State.FINISHED_COLLECTING;
                    return Action.CLOSE_ALL_COLLECTORS;
                }
                // Keeps polling while async data is pending or both scans are enabled, but only
                // while tickCount is below MAX_TIME_FOR_COLLECTING.
                if (this.asyncDataPending && this.tickCount < Config.MAX_TIME_FOR_COLLECTING) {
                    return Action.POLL_COLLECTORS;
                }
                if (this.cellScanEnabled && this.wifiScanEnabled && this.tickCount < Config.MAX_TIME_FOR_COLLECTING) {
                    return Action.POLL_COLLECTORS;
                }
                // we got enough data and also enough time has elapsed
                if (this.radioAvailable && this.hasLocation && this.shouldRunActiveTest()) {
                    this.state = State.ACTIVE_TESTING;
                    return Action.LAUNCH_ACTIVE_TEST;
                }
                // Java groups this as (radio && location && tick > MIN) || tick > MAX || battery <
                // 20. A battery level of 15, or the initial unknown -1, therefore closes the
                // collectors even without location.
                if (this.radioAvailable && this.hasLocation && (this.tickCount > Config.MIN_SHORT_WAIT_FOR_ASYNC_DATA_TIME) || (this.tickCount > Config.MAX_SHORT_WAIT_FOR_ASYNC_DATA_TIME) || (this.batteryLevel < 20)) {
                    this.state = State.FINISHED_COLLECTING;
                    return Action.CLOSE_ALL_COLLECTORS;
                }
                // Only fills an empty message. When radio and location are both missing, the
                // location text overwrites the radio text.
                if (statusMessage == null) {
                    if (!this.radioAvailable) {
                        statusMessage = "Don't have radio data";
                    }
                    if (!this.hasLocation) {
                        statusMessage = "Don't have location data";
                    }
                }
                return Action.POLL_COLLECTORS;
            case ACTIVE_TESTING:
                // check if it's done
                if (this.activeTestDone) {
                    this.state = State.FINISHED_COLLECTING;
                    return Action.CLOSE_ALL_COLLECTORS;
                }
                this.activeTestTicks++;
                // Past MAX_WAIT_FOR_ACTIVE_TESTING ticks it returns STOP_ACTIVE_TEST but stays in
                // ACTIVE_TESTING. It keeps returning STOP on each later tick until
                // setActiveTestResult reports completion.
                if (this.activeTestTicks > Config.MAX_WAIT_FOR_ACTIVE_TESTING) { // timeout
                    // forget it
                    return Action.STOP_ACTIVE_TEST;
                }
                return Action.POLL_ACTIVE_TEST;
            case FINISHED_COLLECTING:
                // check for event
                if (this.eventStartRequested && !this.eventStarted && !this.eventUploadRequested) {
                    return Action.START_EVENT;
                }
                // The event upload takes priority over the log upload decision below.
                if (this.eventUploadRequested && !this.eventUploadDone) {
                    this.state = State.EVENT_UPLOADING;
                    return Action.LAUNCH_EVENT_UPLOAD;
                }
                // do we know the log size
                if (this.logSizeKnown) {
                    // check if we want to upload this
                    boolean wantUploadForSize;
                    // On connected wifi the LOW threshold is enough. Otherwise the log must exceed
                    // the MEDIUM threshold whether or not fastUpload is set.
                    if ((this.wifiState == WifiState.CONNECTED) && (this.logFileSize > Config.LOG_FILE_SIZE_TRIGGER_UPLOAD_LOW_THRESHOLD)) {
                        wantUploadForSize = true;
                    } else if ((this.fastUpload) && (this.logFileSize > Config.LOG_FILE_SIZE_TRIGGER_UPLOAD_MEDIUM_THRESHOLD)) {
                        wantUploadForSize = true;
                    } else if (this.logFileSize > Config.LOG_FILE_SIZE_TRIGGER_UPLOAD_MEDIUM_THRESHOLD) {
                        wantUploadForSize = true;
                    } else {
                        wantUploadForSize = false;
                    }
                    // check connectivity
                    boolean compatibleConnectivity;
                    // When roaming, upload is allowed only over connected wifi.
                    if (!this.roaming || (this.roaming && this.wifiState == WifiState.CONNECTED)) {
                        compatibleConnectivity = true;
                    } else {
                        compatibleConnectivity = false;
                    }
                    boolean wantUpload = wantUploadForSize && compatibleConnectivity;
                    // forceUpload overrides both the size and roaming checks. strictUpload then
                    // vetoes small logs unless forced: with strictUpload set and a log under the
                    // DELETE threshold, the result is SHUTDOWN even on wifi.
                    if (forceUpload) wantUpload = true;
                    if (this.strictUpload && !forceUpload && this.logFileSize < Config.LOG_FILE_SIZE_DELETE_THRESHOLD) wantUpload = false;
                    if (wantUpload) {
                        this.state = State.UPLOADING;
                        // Resets uploadAttempts so the UPLOADING stage counts its polls from zero.
                        this.uploadAttempts = 0;
                        return Action.LAUNCH_UPLOAD;
                    } else {
                        this.state = State.FINISHED_ALL;
                        return Action.SHUTDOWN;
                    }
                } else {
                    // Repeats on every tick until setLogFileSize is called; nothing clears
                    // logSizeKnown afterwards.
                    return Action.GET_LOG_FILE_SIZE;
                }
            case UPLOADING:
                // A reported uploadBusy of true ends the run. Otherwise POLL_UPLOADER is returned
                // with attempts 0 through MAX_WAIT_FOR_UPLOADING, so MAX+1 polls in all, before
                // SHUTDOWN.
                if (this.uploadBusy || (this.uploadAttempts > Config.MAX_WAIT_FOR_UPLOADING)) {
                    this.state = State.FINISHED_ALL;
                    return Action.SHUTDOWN;
                }
                this.uploadAttempts++;
                return Action.POLL_UPLOADER;
            case EVENT_UPLOADING:
                // Returns to FINISHED_COLLECTING straight away, so the next tick re-evaluates the
                // event and upload conditions. While the event upload is not done, this alternates
                // with relaunching it.
                this.state = State.FINISHED_COLLECTING;
                if (!this.eventUploadDone) {
                    return Action.LAUNCH_EVENT_UPLOAD;
                } else {
                    return Action.GET_LOG_FILE_SIZE;
                }
            case FINISHED_ALL:
                return Action.SHUTDOWN;
        }
        return Action.SHUTDOWN;
    }

    /**
     * A pending force request wins once: it consumes the flag and resets the test timeout.
     * Otherwise all of these must hold: auto testing allowed, charging or battery at least 50, not
     * roaming, wifi not connected, location present, and more than desiredHours since
     * lastActiveTestTime. Each rejection writes its reason into statusMessage.
     */
    public boolean shouldRunActiveTest() {
        boolean isMeet = false;

        // Only if forced or sets flag and desiredHours is meet + add other conditions
        // 1. Forced?
        if (forceActiveTest) {
            this.forceActiveTest = false;
            this.activeTestTicks = 0;
            statusMessage = "Force Active Test";
            return true;
        }

        // 2. AutoActiveTesting allowed?
        if (this.autoActiveTesting) {

            // 3. Battery Check
            if (this.charging || this.batteryLevel >= 50) {

                // 5. Roaming
                if (!this.roaming) {

                    // 4. Connected to Wifi?
                    if (this.wifiState != WifiState.CONNECTED) {

                        // Location data set?
                        if (this.hasLocation) {
                            // Check if last active test time is not empty
                            long timeDiffMs = 0;
                            float timeDiffHours = 0f;
                            if (this.lastActiveTestTime == null) {
                                isMeet = false;
                                // -1 marks "no earlier test" in the status text, and isMeet stays
                                // false.
                                timeDiffHours = -1f;
                            } else {
                                Date now = new Date();
                                timeDiffMs = (now.getTime() - this.lastActiveTestTime.getTime());
                                // Milliseconds to hours. For example, 5,400,000 ms divided by
                                // 3,600,000 gives 1.5. With desiredHours 24, a test 30 hours ago
                                // qualifies and one 20 hours ago does not.
                                timeDiffHours = timeDiffMs / (60 * 60 * 1000f);
                                // Are desired hours meet?
                                isMeet = (timeDiffHours > this.desiredHours);
                            }

                            // Can run active test?
                            if (isMeet) {
                                // Resets the timeout counter before the caller launches the test.
                                activeTestTicks = 0;
                                statusMessage = "Running active Test. All conditions met. (TimeDiffMs:" + timeDiffMs + " TimeDiffHours: " + String.format("%.3f", timeDiffHours) + " DesiredHours: " + this.desiredHours + ")";
                            } else {
                                statusMessage = "Time difference not bigger than desired time difference (TimeDiffMs:" + timeDiffMs + " TimeDiffHours: " + String.format("%.3f", timeDiffHours) + " DesiredHours: " + this.desiredHours + ")";
                            }
                        } else {
                            statusMessage = "Location data not set";
                        }
                    } else {
                        statusMessage = "Wifi not disconnected";
                    }
                } else {
                    statusMessage = "Not in home network";
                }
            } else {
                statusMessage = "Not enough battery and not connected to power";
            }
        } else {
            statusMessage = "Active Testing not allowed";
        }

        return isMeet;
    }

    // state data
    public void setForceUpload(boolean forceUpload) {
        this.forceUpload = forceUpload;
    }

    public void setFastUpload(boolean fastUpload) {
        this.fastUpload = fastUpload;
    }

    public void setAsyncDataPending(boolean asyncDataPending) {
        this.asyncDataPending = asyncDataPending;
    }

    public void setCollectionDone(boolean collectionDone) { this.collectionDone = collectionDone; }

    public void setForceActiveTest(boolean forceActiveTest) {
        this.forceActiveTest = forceActiveTest;
    }

    public boolean isActiveTestRunning() {
        return false;
    }

    /**
     * batteryLevel is compared against 20 (ends collection early) and 50 (allows active tests when
     * not charging).
     */
    public void setBatteryInfo(boolean charging, int batteryLevel, boolean screenOn) {
        this.charging = charging;
        this.batteryLevel = batteryLevel;
        this.screenOn = screenOn;
        this.hasBatteryInfo = true;
    }

    /**
     * Changes only the charging flag; the battery level is left as it was.
     */
    public void setOnPower(boolean onPower) {
        this.charging = onPower;
    }

    public void setWifiState(WifiState wifiState) {
        this.wifiState = wifiState;
    }

    public WifiState getWifiState() {
        return this.wifiState;
    }

    /**
     * Both scan flags being true extends collection. roaming affects both the upload decision and
     * the active-test check.
     */
    public void setDataAvailability(boolean radioAvailable, boolean wifiScanEnabled, boolean roaming, boolean cellScanEnabled) {
        this.radioAvailable = radioAvailable;
        this.wifiScanEnabled = wifiScanEnabled;
        this.roaming = roaming;
        this.cellScanEnabled = cellScanEnabled;
    }

    public void setLocation(boolean hasLocation, Integer locationAccuracy) {
        this.hasLocation = hasLocation;
        this.locationAccuracy = locationAccuracy;
    }

    public void setLogFileSize(long logFileSize) {
        this.logFileSize = logFileSize;
        this.logSizeKnown = true;
    }

    public void setUploadBusy(boolean uploadBusy) {
        this.uploadBusy = uploadBusy;
    }

    public void setEventUploadDone(boolean eventUploadDone) {
        this.eventUploadDone = eventUploadDone;
    }

    /**
     * A false done flag is ignored, so this setter cannot mark a finished test as undone.
     */
    public void setActiveTestResult(boolean activeTestDone, boolean activeTestResult) {
        if (activeTestDone) {
            this.activeTestResult = activeTestResult;
            this.activeTestDone = activeTestDone;
        }
    }

    /**
     * Null is ignored, so an earlier known test time is kept.
     */
    public void setLastActiveTestTime(java.util.Date lastActiveTestTime) {
        if (lastActiveTestTime != null)
            this.lastActiveTestTime = lastActiveTestTime;
    }

    /**
     * Zero or negative values are ignored, keeping the current interval.
     */
    public void setDesiredHours(float desiredHours) {
        if (desiredHours > 0) {
            this.desiredHours = desiredHours;
        }
    }

    public void setAutoActiveTesting(boolean autoActiveTesting) {
        this.autoActiveTesting = autoActiveTesting;
        // Logs the new value with the class's simple name as tag.
        Log.d(this.getClass().getSimpleName(), "AutoActiveTesting is "+ this.autoActiveTesting);
    }

    public boolean getCollectionDone() {
        return this.collectionDone;
    }

    public boolean getForceUpload() {
        return this.forceUpload;
    }

    public long getLogFileSize() {
        return this.logFileSize;
    }

    /**
     * Together with the event upload and started flags, this drives the START_EVENT decision in
     * FINISHED_COLLECTING.
     */
    public void setEventStartRequested(boolean eventStartRequested) {
        this.eventStartRequested = eventStartRequested;
    }

    public void setEventUploadRequested(boolean eventUploadRequested) {
        this.eventUploadRequested = eventUploadRequested;
    }

    public void setEventStarted(boolean eventStarted) {
        this.eventStarted = eventStarted;
    }

    /**
     * The start and end info strings are only stored for callers to read back; nextAction does not
     * use them.
     */
    public void setEventStartInfo(String eventStartInfo) {
        this.eventStartInfo = eventStartInfo;
    }

    public void setEventEndInfo(String eventEndInfo) {
        this.eventEndInfo = eventEndInfo;
    }

    public String getEventStartInfo() {
        return this.eventStartInfo;
    }

    public String getEventEndInfo() {
        return this.eventEndInfo;
    }

    // actions
    public enum Action {
        POLL_COLLECTORS,
        CLOSE_ALL_COLLECTORS,
        LAUNCH_ACTIVE_TEST,
        POLL_ACTIVE_TEST,
        STOP_ACTIVE_TEST,
        LAUNCH_EVENT_UPLOAD,
        START_EVENT,
        GET_LOG_FILE_SIZE,
        LAUNCH_UPLOAD,
        POLL_UPLOADER,
        SHUTDOWN,
    }
}
