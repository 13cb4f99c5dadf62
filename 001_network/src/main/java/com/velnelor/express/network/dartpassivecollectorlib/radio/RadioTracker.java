/*
 * Tracks the phone's cellular registration and signal strength and reports them through the
 * Logger. Cell-location and cell-info callbacks update the RAT, cell ID, area code and operator.
 * Signal-strength callbacks feed retrieveSignalStrength, which reads values partly by reflection
 * and posts reportRadioInfo on the handler when the change is large enough. The getters read
 * shared last-reported values and change flags, and each isXChanged method clears its flag when
 * read. startListening must be called to receive events; stopListening drops the listeners, so a
 * later start creates new ones.
 */
package com.velnelor.express.network.dartpassivecollectorlib.radio;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.CellInfo;
import android.telephony.CellInfoLte;
import android.telephony.CellLocation;
import android.telephony.CellSignalStrengthLte;
import android.telephony.NeighboringCellInfo;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.util.Log;

import com.velnelor.express.network.dart.codec.types.NetworkType;
import com.velnelor.express.network.dart.codec.types.RatType;
import com.velnelor.express.network.dartpassivecollectorlib.log.Logger;
import com.velnelor.express.network.dartpassivecollectorlib.main.Permissions;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.util.List;

import static com.velnelor.express.network.dartpassivecollectorlib.main.Config.DART_LOG_TAG;

// The RadioTracker class retrieves and reports cellular signal strength changes
public class RadioTracker {
    private Context context;
    private Logger logger;

    /**
     * Set by the cell-location listener and cleared only when read through isRATChanged,
     * isCIDChanged or isAreaCodeChanged.
     */
    private boolean ratChanged;
    private boolean cidChanged;
    private boolean areaCodeChanged;

    /**
     * Static, so every instance uses the TelephonyManager assigned by the most recent constructor.
     */
    protected static TelephonyManager teleManager;
    /**
     * Latest snapshot from the signal-strength callback. It is null until the first event, and
     * retrieveSignalStrength returns early while it is null.
     */
    protected SignalStrength signalStrengthObj;
    /**
     * The last* signal values are copies taken when a report is triggered. They are the baseline
     * for the more-than-5 change test and the values that reportRadioInfo sends.
     */
    private int lastSignalStrength;
    private Integer lastSignalBars;
    private Integer lastEcno;
    /**
     * Created on the thread that constructs the tracker, so that thread needs a Looper, and posted
     * reports run on it.
     */
    private Handler handler = new Handler();
    private String lastReportedSignalString;
    private PhoneStateListener signalStrengthListener;
    private PhoneStateListener cellLocationListener;
    /**
     * Starts true, so the first signal reading after construction is reported whatever its value.
     */
    private boolean reportPending = true;
    private boolean radioResultsReceived;
    protected boolean haveLteInfo;
    // 4G:
    protected int lteRsrp;
    /**
     * RSRP at the last triggered report; the baseline for the 4G change test.
     */
    protected int lastLteRsrp;
    protected int lteRsrq;
    /**
     * Set only from a positive raw reading, so a zero or negative reading leaves the previous
     * text. "-1" marks an unavailable value, and null means it was never set.
     */
    protected String lteRssnr;

    /**
     * Operator code as a digit string, null until known. While null, isRoaming returns true and
     * reports keep the previous mccmnc.
     */
    protected String lastMccMnc;
    /**
     * A value of -1 means unknown, as set by clearAll.
     */
    protected int lastCid;
    protected int lastLac;
    protected int lastPsc;
    protected RatType curRatType;
    /**
     * Raw TelephonyManager network type code; reports send only its low byte.
     */
    protected int curNetworkType;
    protected int lastNetworkType;
    /**
     * Holds the last operator code that parsed as a number, and stays 0 until one does.
     */
    protected int mccmnc;
    /**
     * A value of -1 means no reading, which is the value clearAll sets and what
     * convertGsmSignalStrengthToDbm returns for its unknown input.
     */
    protected int newSignalStrength;
    protected Integer newSignalBars;
    protected Integer newEcno;

    // Posted to the handler to report radio info
    private Runnable reportRunnable = new Runnable() {
        @Override
        public void run() {
            reportRadioInfo();
        }
    };

    /**
     * clearAll runs before the starting RAT is chosen. The RAT starts as flight mode, no SIM or no
     * coverage, and becomes a real RAT only after a listener callback or setRat. A null logger
     * counts as no SIM.
     */
    public RadioTracker(Context context, Logger logger) {
        this.context = context;
        this.logger = logger;
        clearAll();
        teleManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        if (isAirplaneModeOn()) {
            this.curRatType = RatType.FLIGHT_MODE;
        } else if (!hasSim()) {
            this.curRatType = RatType.NO_SIM;
        } else {
            this.curRatType = RatType.NO_COVERAGE;
        }
    }

    /**
     * Both requests can be repeated; each one unregisters its listener before registering it
     * again.
     */
    public void startListening() {
        requestSignalStrengthUpdates();
        requestCellLocationUpdates();
    }

    public void stopListening() {
        try {
            // The finally block nulls both listeners even if unregistering throws, so the next
            // startListening builds new ones.
            teleManager.listen(signalStrengthListener, PhoneStateListener.LISTEN_NONE);
            teleManager.listen(cellLocationListener, PhoneStateListener.LISTEN_NONE);
        } catch (Exception e) {
            // ignore
        } finally {
            signalStrengthListener = null;
            cellLocationListener = null;
        }
    }

    /**
     * Resets only the identity and new-signal fields. The RAT, the change flags, the LTE values
     * and the last-reported signal values are kept.
     */
    public void clearAll() {
        lastMccMnc = null;
        this.radioResultsReceived = false;
        this.lastPsc = -1;
        this.lastLac = -1;
        this.lastCid = -1;
        this.newSignalStrength = -1;
        this.newSignalBars = null;
        this.newEcno = null;
    }

    public boolean gotRadioResults() {
        return this.radioResultsReceived;
    }

    public boolean isNoCoverage() {
        return (this.curRatType == RatType.NO_COVERAGE);
    }

    /**
     * simImsi is a semicolon-separated list of operator codes, and the device counts as home only
     * if the current operator equals one entry exactly. For example, "11122;11133" with operator
     * "11133" gives false. An unknown SIM or operator gives true.
     */
    public boolean isRoaming(String simImsi) {
        if (null == simImsi || null == lastMccMnc) {
            return true;
        }
        boolean isRoaming = true;
        for (String nextMccMnc : simImsi.split(";")) {
            if (lastMccMnc.equals(nextMccMnc)) {
                isRoaming = false;
                break;
            }
        }
        return isRoaming;
    }

    // Get signal strength of the device by registering a listener to the telephony API on the cellular network
    // This listener should generate an event whenever the signal strength changes
    protected void requestSignalStrengthUpdates() {
        if (null == signalStrengthListener) {   // create singleton listener and pass to listen() multiple time before calling stopListening()
            signalStrengthListener = new PhoneStateListener() {
                @Override
                public void onSignalStrengthsChanged(SignalStrength _signalStrength) {
                    super.onSignalStrengthsChanged(_signalStrength);
                    signalStrengthObj = _signalStrength;    // save the signal strength object so it can be queried for info from reflection
                    retrieveSignalStrength(false);
                }
            };
        }
        // Calling listen with LISTEN_NONE first resets the registration, so repeated calls end
        // with only the signal-strength event.
        teleManager.listen(signalStrengthListener, PhoneStateListener.LISTEN_NONE);
        teleManager.listen(signalStrengthListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
    }

    public void requestCellLocationUpdates() {
        if (null == cellLocationListener) {
            cellLocationListener = new PhoneStateListener() {
                @Override
                public void onCellLocationChanged(CellLocation cellLocation) {
                    super.onCellLocationChanged(cellLocation);

                    try {
                        // Network type and operator are read from TelephonyManager at callback
                        // time, not from the CellLocation.
                        int networkType = teleManager.getNetworkType();
                        RatType prevRatType = curRatType;
                        RatType newRatType = ratFromNetworkType(networkType, teleManager.getNetworkOperator());
                        if (isAirplaneModeOn()) {
                            newRatType = RatType.FLIGHT_MODE;
                        }

                        // The cast throws for a CellLocation that is not GSM, and the catch below
                        // only logs it, so such updates change nothing.
                        GsmCellLocation gsmCellLocation = (GsmCellLocation) cellLocation;
                        int newCid = gsmCellLocation.getCid();
                        // For 3G only the low 16 bits of the cell ID are kept, so 0x0012ABCD
                        // becomes 0xABCD. An ID whose low 16 bits are all ones, including -1, is
                        // left whole.
                        if (newRatType == RatType.RAT3G && (newCid & 0x0000ffff) != 0x0000ffff) {
                            newCid &= 0x0000ffff;
                        }
                        int newLac = gsmCellLocation.getLac();

                        // Only report when we detect cellular registration or changes (to CID, LAC or RAT)
                        boolean locationChange = false;
                        // No coverage, power save and unknown RATs count as a change every time,
                        // so the equality test never filters out their events.
                        if (newCid != lastCid || newLac != lastLac || prevRatType != newRatType
                                || newRatType == RatType.NO_COVERAGE || newRatType == RatType.POWERSAVE || newRatType == RatType.UNKNOWN) {
                            locationChange = true;
                        }
                        {
                            // Nothing is stored or reported while the cell ID or the area code is
                            // -1, so an unknown cell keeps the previous identity.
                            if ((newCid != -1) && (newLac != -1) && locationChange) {
                                if (prevRatType != newRatType) {
                                    ratChanged = true;
                                }
                                // A cell ID change takes precedence: the area-code flag is set
                                // only when the cell ID is unchanged.
                                if ((newCid != lastCid) && (newCid != -1)) {
                                    cidChanged = true;
                                } else if ((newLac != lastLac) && (newLac != -1)) {
                                    areaCodeChanged = true;
                                }
                                curRatType = newRatType;
                                curNetworkType = teleManager.getNetworkType();
                                lastCid = newCid;
                                lastLac = newLac;
                                lastPsc = 0;
                                lastMccMnc = teleManager.getNetworkOperator();

                                if ((lteRsrp == 0) && (newSignalStrength == -1)) {
                                    retrieveSignalStrength(false); // workaround where LTE RSRP doesn't get set
                                }
                                reportRadioInfo();                    // Signal strength may have a previous value, so this message may get repeated
                            }
                        }
                    } catch (Exception e) {
                        if (null != logger) {
                            logger.printDebugLine("Exception thrown in RadioTracker::onCellLocationChanged: " + e.getMessage());
                        }
                    }
                }

                // Each registered LTE cell in the list overwrites the shared identity and LTE
                // fields in turn, so with several such cells the last one wins. This path does not
                // report or set the change flags.
                public void onCellInfoChanged(List<CellInfo> cellInfo) {
                    if (null == cellInfo) {
                        return;
                    }
                    for (CellInfo nextCell : cellInfo) {
                        updateCellInfo(nextCell);
                    }
                }
            };
        }

        try {
            teleManager.listen(cellLocationListener, PhoneStateListener.LISTEN_NONE);
            // Without location permission the old registration has already been cleared, so cell
            // updates stop until permission is granted and this runs again.
            if (Permissions.hasLocationPermission(context)) {
                teleManager.listen(cellLocationListener, PhoneStateListener.LISTEN_CELL_LOCATION | PhoneStateListener.LISTEN_CELL_INFO);
            } else {
                Log.w(DART_LOG_TAG, "Warnings: can't request cell info - no permission");
            }
        } catch (Exception e) {
            if (null != logger) {
                logger.printMiscInfoLine("Exception trying to listen for cellChangeListener: " + e.getMessage());
            }
        }
    }


    // Extract LTE cell identity and signal strength from cell info
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void updateCellInfo(CellInfo cellInfo) {
        // Only a registered LTE cell changes anything. It forces the RAT to 4G and replaces the
        // cell ID, area code and operator code.
        try {
            if (cellInfo instanceof CellInfoLte && cellInfo.isRegistered()) {
                CellInfoLte cellInfoLte = (CellInfoLte) cellInfo;
                curRatType = RatType.RAT4G;
                lastCid = cellInfoLte.getCellIdentity().getCi();
                lastLac = cellInfoLte.getCellIdentity().getTac();
                // The MNC is zero-padded to two digits, so MCC 234 with MNC 5 gives "23405"; a
                // three-digit MNC is kept whole.
                lastMccMnc = "" + cellInfoLte.getCellIdentity().getMcc() + String.format("%02d", cellInfoLte.getCellIdentity().getMnc());
                CellSignalStrengthLte cellSignalStrengthLte = cellInfoLte.getCellSignalStrength();
                // read the signal values via reflection
                Field[] fields = CellSignalStrengthLte.class.getDeclaredFields();
                for (Field field : fields) {
                    field.setAccessible(true);
                    if (field.getName().equals("rsrp")) {   // NB: values "CellInfo.UNAVAILABLE = 2147483647" (means that the value with "key" isn't available)
                        int val = Integer.parseInt(field.get(cellSignalStrengthLte).toString());
                        // Values of 1000 or more are treated as unavailable, and an unavailable
                        // RSRP falls back to newSignalStrength. Positive readings are negated, so
                        // 95 is stored as -95.
                        if (val < 1000) {
                            lteRsrp = val;
                            if (lteRsrp > 0) {
                                lteRsrp *= -1;   // convert to negative dBm value
                            }
                        } else {
                            lteRsrp = newSignalStrength;
                        }
                        haveLteInfo = true;
                     } else if (field.getName().equals("rsrq")) {
                        int val = Integer.parseInt(field.get(cellSignalStrengthLte).toString());
                        if (val < 1000) {
                            lteRsrq = val;
                            if (lteRsrq > 0) {
                                lteRsrq *= -1;   // convert to negative dB value
                            }
                        } else {
                            lteRsrq = -1;
                        }
                    } else if (field.getName().equals("rssnr")) {
                        int val = Integer.parseInt(field.get(cellSignalStrengthLte).toString());
                        if (val < 1000) {
                            if (val > 0) {
                                // The pattern drops a zero fraction, so raw 120 gives "12".
                                DecimalFormat df = new DecimalFormat("###.##");
                                lteRssnr = df.format(val / 10.0);
                            }
                        } else {
                            lteRssnr = "-1";
                        }
                    }
                }
            }
        } catch (Exception ex) {
            Log.i("RADIOTRACKER", "Error getting signal strength LTE by reflection", ex);
        }
    }

    public void dumpTelephonyManager()
    {
    }

    // Report radio information to the logger

    public void reportRadioInfo() {
        // Bars default to -1 when unknown, SNR defaults to 0, and earfcn is always sent as -1.
        int signalStr = this.lastSignalStrength;
        int bars = -1;
        if (null != lastSignalBars) {
            bars = lastSignalBars;
        }
        int snr = 0;
        int earfcn = -1;
        String signalString = null;
        // For 4G the reported strength is the current RSRP and the SNR comes from lteRssnr. For
        // other RATs the strength is the last triggered signal strength, and the SNR is Ec/No when
        // known.
        if ( curRatType == RatType.RAT4G) {
            signalString = "Rsrp:" + lteRsrp + ",Rsrq:" + lteRsrq + ",Rssnr:" + lteRssnr;
            signalStr = lteRsrp;
            try {
                // lteRssnr holds a decimal string such as "12.5" (raw 125), rounded here to 13. A
                // null value throws here, leaving snr at 0.
                snr = Math.round(Float.parseFloat(lteRssnr));
            } catch (NumberFormatException | NullPointerException ex) {
                //ignore
            }
        } else {
            signalString = "Rscp:" + lastSignalStrength + ",Bars:" + lastSignalBars;
            if (lastEcno != null) {
                snr = lastEcno;
            }
        }

        if (null != signalString) {
            lastReportedSignalString = signalString;
            try {
                // A null or non-numeric operator code keeps the previous mccmnc.
                mccmnc = Integer.parseInt(lastMccMnc);
            } catch (NumberFormatException ex) {
                // ignore
            }

            if (null != logger) {
                // lteRsrq is sent for every RAT, and the network type is cut to its low byte
                // before the ordinal lookup.
                logger.printRadioLine(curRatType, mccmnc, lastCid, lastLac, signalStr, bars, lteRsrq, snr, earfcn, NetworkType.fromOrdinal((byte)(curNetworkType & 0xff)));
            }
            // Marks results as available for gotRadioResults; only clearAll sets this back to
            // false.
            radioResultsReceived = true;
        }
    }

    /**
     * A null list throws and an empty list logs nothing. Each neighbour is written as cid,lac,rssi
     * followed by a semicolon.
     */
    public void reportNeighbours(List<NeighboringCellInfo> neighboringCells) {
        if (neighboringCells.size() > 0 ) {
            StringBuilder neighbours = new StringBuilder();
            neighbours.append("Neighbours:");
            for (NeighboringCellInfo info: neighboringCells) {
                neighbours.append(info.getCid() + "," + info.getLac() + "," + info.getRssi() + ";");
            }

            if (null != logger) {
                logger.printDebugLine(neighbours.toString());
            }
        }
    }

    // Retrieve the signal strength using the telephony API
    public void retrieveSignalStrength(boolean heartBeat) {
        // A heartbeat wipes the baselines to -1, so any real reading that follows forces a report.
        // For example, -93 dBm differs from -1 by 92, which is more than 5.
        if (heartBeat) {
            lteRsrq = -1;
            lastLteRsrp = -1;
            lteRsrp = -1;
            lastSignalStrength = -1;
            lastSignalBars = null;   //null = 0 bars
        }

        if (null == signalStrengthObj) {
            return; // event not received yet, cant do anything
        }

        // GSM strength is converted only outside 4G. For 2G, 3G and 4G the getGsmDbm value below
        // may replace it.
        if (signalStrengthObj.isGsm() && curRatType != RatType.RAT4G) {
            newSignalStrength = Utils.convertGsmSignalStrengthToDbm(signalStrengthObj.getGsmSignalStrength());
        }

        Class<?> c = SignalStrength.class;
        try {
            Field[] fields = c.getDeclaredFields();
            for (Field field : fields) {
                field.setAccessible(true);

                if (field.getName().equals("mGsmSignalBar")) {
                    newSignalBars = Integer.parseInt(field.get(signalStrengthObj).toString());
                }
                if (field.getName().equals("mGsmEcno")) {
                    newEcno = Integer.parseInt(field.get(signalStrengthObj).toString());
                    if (newEcno > 0) {
                        newEcno = newEcno * -1;
                    }
                }
                // For 2G, 3G and 4G, the result of the getGsmDbm method found by reflection
                // replaces newSignalStrength whenever it can be called; any failure leaves the
                // earlier value.
                if (((curRatType == RatType.RAT2G) || (curRatType == RatType.RAT3G) || (curRatType == RatType.RAT4G))) {
                    //Try to get dBm signal strength
                    try {
                        Method getGsmDbm = c.getDeclaredMethod("getGsmDbm");
                        newSignalStrength = (int) getGsmDbm.invoke(signalStrengthObj, null);
                    } catch (Exception e) {
                        // ignore
                    }
                }
                // 4G:
                if (curRatType == RatType.RAT4G) {
                    if (field.getName().equals("mLteRsrp")) {
                        int val = Integer.parseInt(field.get(signalStrengthObj).toString());
                        // Follows the same unavailable and sign rules as the LTE reading in
                        // updateCellInfo.
                        if (val < 1000) {
                            lteRsrp = val;
                            if (lteRsrp > 0) {
                                lteRsrp *= -1;   // convert to negative dBm value
                            }
                        } else {
                            lteRsrp = newSignalStrength;
                        }
                        haveLteInfo = true;
                     } else if (field.getName().equals("mLteRsrq")) {
                        int val = Integer.parseInt(field.get(signalStrengthObj).toString());
                        if (val < 1000) {
                            lteRsrq = val;
                            if (lteRsrq > 0) {
                                lteRsrq *= -1;   // convert to negative dB value
                            }
                        } else {
                            lteRsrq = -1;
                        }
                    } else if (field.getName().equals("mLteRssnr")) {
                        int val = Integer.parseInt(field.get(signalStrengthObj).toString());
                        if (val < 1000) {
                            if (val > 0) {
                                DecimalFormat df = new DecimalFormat("###.##");
                                lteRssnr = df.format(val / 10.0);
                            }
                        } else {
                            lteRssnr = "-1";
                        }
                    }
                }
            }
        } catch (Exception ex) {
            Log.i("RADIOTRACKER", "Error getting signal bars by reflection", ex);
        }

        // reportPending is used up by the first reading, so only that reading reports without a
        // change test.
        boolean report = reportPending;
        reportPending = false;

        if (curRatType == RatType.RAT4G) {   // 4G only
            // For example, a move from -100 to -94 dBm (a difference of 6) reports, while -100 to
            // -96 (a difference of 4) does not.
            if (Math.abs(lastLteRsrp - lteRsrp) > 5 ) {    // signal changed by more than 5dBm: report signal
                report = true;
            }
        } else {
            if (Math.abs(lastSignalStrength - newSignalStrength) > 5) {
                report = true;
            }
        }

        if ((lteRsrp==0) && (newSignalStrength==-1)) {                          // workaround where LTE RSRP doesn't get set
            report = true;
        }

        if (report) {
            // Baselines move only when a report is triggered. Slow drift therefore builds up until
            // it passes 5 and then reports.
            this.lastSignalBars = newSignalBars;   // remember the last signal so it can be re-used if subsequent results fail to produce results
            this.lastEcno = newEcno;
            this.lastSignalStrength = newSignalStrength;
            lastLteRsrp = lteRsrp;
            // Posting runs reportRadioInfo later on the handler's thread instead of inside the
            // listener callback.
            handler.post(reportRunnable);
        }
    }

    /**
     * Runs retrieveSignalStrength in heartbeat mode, which clears the baselines so that the next
     * reading is reported.
     */
    public void heartBeat15Minutes() {
        retrieveSignalStrength(true);
    }

    /**
     * Also records the raw type in lastNetworkType. Types outside the listed 2G, 3G and 4G cases
     * resolve to no SIM first. Otherwise an unknown type with no operator gives no coverage, and
     * anything else gives power save.
     */
    private RatType ratFromNetworkType(int netType, String networkOperator) {
      lastNetworkType = netType;
      switch (netType) {
          case TelephonyManager.NETWORK_TYPE_LTE:
              return RatType.RAT4G;
          case TelephonyManager.NETWORK_TYPE_HSDPA:
          case TelephonyManager.NETWORK_TYPE_HSUPA:
          case TelephonyManager.NETWORK_TYPE_HSPA:
          case TelephonyManager.NETWORK_TYPE_UMTS:
          case TelephonyManager.NETWORK_TYPE_HSPAP:
          case TelephonyManager.NETWORK_TYPE_EVDO_0:
          case TelephonyManager.NETWORK_TYPE_EVDO_A:
          case TelephonyManager.NETWORK_TYPE_EVDO_B:
          case TelephonyManager.NETWORK_TYPE_EHRPD:
              return RatType.RAT3G;
          case TelephonyManager.NETWORK_TYPE_EDGE:
          case TelephonyManager.NETWORK_TYPE_GPRS:
          case TelephonyManager.NETWORK_TYPE_CDMA:
          case TelephonyManager.NETWORK_TYPE_1xRTT:
          case TelephonyManager.NETWORK_TYPE_IDEN:
              return RatType.RAT2G;
          default:
            if (!hasSim()) {
                return RatType.NO_SIM;
            }
            if (netType == TelephonyManager.NETWORK_TYPE_UNKNOWN &&
                    (networkOperator == null || networkOperator.equals(""))) {
                return RatType.NO_COVERAGE;
            }
            return RatType.POWERSAVE;
      }
    }

    private boolean hasSim() {
        // SIM presence is judged only by the logger's IMSI: a null logger, or a null or empty
        // IMSI, means no SIM.
        if (logger == null || logger.getImsi() == null || logger.getImsi().equals("")) {
            return false;
        } else {
            return true;
        }
    }

    @SuppressLint("NewApi")
    public boolean isAirplaneModeOn() {
        // A missing airplane-mode setting counts as off.
        return Settings.System.getInt(context.getContentResolver(),
                Settings.System.AIRPLANE_MODE_ON, 0) != 0;
    }

    /**
     * Read-and-clear: a second call without a new change returns false.
     */
    public boolean isRATChanged() {
        boolean ret = ratChanged;
        ratChanged = false;
        return ret;
    }

    public boolean isCIDChanged() {
        boolean ret = cidChanged;
        cidChanged = false;
        return ret;
    }

    public boolean isAreaCodeChanged() {
        boolean ret = areaCodeChanged;
        areaCodeChanged = false;
        return ret;
    }

    public String getImsi() {
        if (logger != null) {
            return logger.getImsi();
        } else {
            return ("");
        }
    }

    public RatType getRat() {
        return curRatType;
    }

    public int getCid() {
        return lastCid;
    }

    public int getLac() {
        return lastLac;
    }

    public String getLastReportedSignalStrength() {
        return lastReportedSignalString;
    }

    public Integer getLastReportedSignalBars() {
        return lastSignalBars;
    }

    /**
     * Any RAT other than 2G, 3G or 4G, such as no coverage or flight mode, gives 0.
     */
    public int getSignalStrength() {
        switch (curRatType) {
            case RAT2G:
                return newSignalStrength;
            case RAT3G:
                return newSignalStrength;
            case RAT4G:
                return lteRsrp;
        }
        return 0;
    }

    /**
     * Refreshes only the RAT; the cell identity and operator stay as last stored.
     */
    public void setRat() {
        curRatType = ratFromNetworkType(teleManager.getNetworkType(), teleManager.getNetworkOperator());
    }

    public String getCarrier() {
        return teleManager.getNetworkOperatorName();
    }
}
