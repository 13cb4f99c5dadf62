/*
 * One method per kind of logged event: the caller supplies the event's timestamp and fields and
 * gets back the whole line as a String, with no state kept between calls. BinaryRecordEncoder
 * writes each line as one Base64 binary record.
 */
package com.velnelor.express.network.dart.codec.encoder;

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

import java.util.Date;

/**
 * Turns one logged event into one line of a log file.
 */
public interface RecordEncoder {

  public String encodeDebug(Date timestamp, String message);

  public String encodeMiscInfo(Date timestamp, String message);

  public String encodeStartRun(Date timestamp);

  public String encodeEndRun(Date timestamp);

  public String encodeLocation(Date timestamp, double latitude, double longitude, int accuracy, int altitude, int speed, float course,
      LocationProviderType provider);

  public String encodeGpsStatus(Date timestamp, GpsStatusState state, int fixSatellites, int totalSatellites);

  /**
   * Not every argument reaches the line. Which arguments are kept depends on
   * RadioAccessTechnology, and flight mode and off keep none.
   */
  public String encodeRadio(Date timestamp, RatType RadioAccessTechnology, int mccMnc, int cellId, int lac, int signal, int bars, int Rsrq, int Rssnr, int earfcn, int band, int Tac, NetworkType networkType);

  public String encodeBatteryV2(Date timestamp, int batteryLevel, boolean isCharging, boolean isScreenON);

  /**
   * BinaryRecordEncoder copies the first four bytes of ipAddress, so the array needs at least
   * four.
   */
  public String encodeRadioState(Date timestamp, boolean isUp, byte[] ipAddress, String imsi);

  public String encodeRadioSettings(Date timestamp, PreferredApn preferredApn, PreferredNetworkModeType preferredNetworkMode);

  /**
   * channel and sameChannelWifis may be null, and the line type depends on whether both are given.
   */
  public String encodeWifi(Date timestamp, WifiState state, WifiAccessPoint connectedAp, short totalAps, WifiAccessPoint[] scanResults, Integer channel, Integer sameChannelWifis);

  /**
   * wasSuccessful decides which fields appear; numThreads may be null.
   */
  public String encodeHttpEvent(Date timestamp, HttpEventType type, boolean wasSuccessful, int bytes, int timeInMs, Integer numThreads, float speedKBps, String errors);

  public String encodeActivity(Date timestamp, String activityName, String freeText, String BrowserApp, String sender, String smsId);

  public String encodeCallState(Date timestamp, CallState callState, boolean isTestCall);

  /**
   * serverTime may be null.
   */
  public String encodeSmsEvent(Date timestamp, SMSEventType eventType, String serviceCenter, String number, Date serverTime, int identifier);

  /**
   * devices may be null, which encodes as zero devices.
   */
  public String encodeLanScan(Date timestamp, LanDevice[] devices);
}
