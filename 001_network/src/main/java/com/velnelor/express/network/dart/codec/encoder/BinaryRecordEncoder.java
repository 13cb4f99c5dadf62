/*
 * Each public encode method passes record() a lambda that writes only its own arguments. record()
 * builds a fresh Record, whose constructor has already written the header, then runs the lambda
 * and returns the buffer as Base64. The encoder holds no fields, so every call starts from an
 * empty buffer and calls never share bytes. A reader has no tags or field names to go by, so the
 * order of writes inside each lambda is the format: moving, adding or dropping one write shifts
 * every later field.
 */
package com.velnelor.express.network.dart.codec.encoder;

import com.velnelor.express.network.dart.codec.types.CallState;
import com.velnelor.express.network.dart.codec.types.GpsStatusState;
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
import com.velnelor.express.network.dart.codec.util.Base64Encoder;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Date;

/**
 * Writes the fields LogLineFormatter prints as one big-endian binary record, made one Base64 line.
 * A record is the LineType code (short), the time in epoch ms (long), the UTC offset as
 * formatTimestampWithOffset prints it (short), then the arguments in order: enum codes at the
 * width of their getVal(), numbers at a fixed width, strings as an int length (-1 for null) and
 * UTF-8 bytes, nullable values behind a presence flag, arrays behind their count.
 */
public class BinaryRecordEncoder implements RecordEncoder {

  /**
   * One record under construction.
   */
  private static class Record {
    /**
     * Holds the raw record bytes; toLine copies them out only after out has been flushed.
     */
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private final DataOutputStream out = new DataOutputStream(bytes);

    /**
     * The header is 2 + 8 + 2 = 12 bytes and is written before any argument, so a lambda's first
     * write always starts at byte 12.
     */
    Record(Date timestamp, LineType type) throws IOException {
      out.writeShort(type.getVal());
      out.writeLong(timestamp.getTime());
      // getRawOffset is in milliseconds and leaves out daylight saving. Dividing by 36000 gives
      // hours times 100, so UTC+10 (36,000,000 ms) writes 1000 and UTC+5:30 (19,800,000 ms) writes
      // 550. The offset comes from the default time zone at encoding time, not from timestamp.
      out.writeShort(Calendar.getInstance().getTimeZone().getRawOffset() / 3600 / 10);
    }

    /**
     * A null string writes length -1 with no bytes, which keeps it apart from the empty string's
     * length 0. The length counts UTF-8 bytes rather than chars, so "é" writes length 2.
     */
    void string(String value) throws IOException {
      if (value == null) {
        out.writeInt(-1);
      } else {
        byte[] utf8 = value.getBytes(StandardCharsets.UTF_8);
        out.writeInt(utf8.length);
        out.write(utf8);
      }
    }

    /**
     * Unlike string(), this writes a count of 0 for both null and an empty array, so the two read
     * back the same.
     */
    void bytes(byte[] value) throws IOException {
      out.writeInt(value == null ? 0 : value.length);
      if (value != null) out.write(value);
    }

    /**
     * A false flag alone means null; a true flag is followed by the four-byte value.
     */
    void nullableInt(Integer value) throws IOException {
      out.writeBoolean(value != null);
      if (value != null) out.writeInt(value);
    }

    /**
     * ap must not be null, because its fields are read directly. A null bssid goes through bytes()
     * and is written as count 0.
     */
    void accessPoint(WifiAccessPoint ap) throws IOException {
      string(ap.ssid);
      bytes(ap.bssid);
      out.writeInt(ap.signalStrength);
    }

    String toLine() throws IOException {
      out.flush();
      return Base64Encoder.encodeToString(bytes.toByteArray(), false);
    }
  }

  /** Writes a record's arguments. */
  private interface Body {
    /**
     * This is its own single-method interface rather than a java.util.function type, because the
     * lambdas call DataOutputStream methods that throw the checked IOException.
     */
    void write(Record r) throws IOException;
  }

  /**
   * Wraps the checked IOException so the encode methods can keep the interface's signatures, which
   * declare none.
   */
  private static String record(Date timestamp, LineType type, Body body) {
    try {
      Record r = new Record(timestamp, type);
      body.write(r);
      return r.toLine();
    } catch (IOException e) {
      // a ByteArrayOutputStream does not fail
      throw new IllegalStateException(e);
    }
  }

  @Override
  public String encodeDebug(Date timestamp, String message) {
    return record(timestamp, LineType.DEBUG, r -> r.string(message));
  }

  @Override
  public String encodeMiscInfo(Date timestamp, String message) {
    return record(timestamp, LineType.MISC_INFO, r -> r.string(message));
  }

  @Override
  public String encodeStartRun(Date timestamp) {
    // Start and end run records are the header alone, with an empty body.
    return record(timestamp, LineType.START_RUN, r -> { });
  }

  @Override
  public String encodeEndRun(Date timestamp) {
    return record(timestamp, LineType.END_RUN, r -> { });
  }

  @Override
  public String encodeLocation(Date timestamp, double latitude, double longitude, int accuracy, int altitude, int speed, float course,
      LocationProviderType provider) {
    // A fixed-width body of 8+8+4+4+4+4+4 = 36 bytes, with the provider code written as an int. A
    // null provider throws NullPointerException.
    return record(timestamp, LineType.LOCATION, r -> {
      r.out.writeDouble(latitude);
      r.out.writeDouble(longitude);
      r.out.writeInt(accuracy);
      r.out.writeInt(altitude);
      r.out.writeInt(speed);
      r.out.writeFloat(course);
      r.out.writeInt(provider.getVal());
    });
  }

  @Override
  public String encodeGpsStatus(Date timestamp, GpsStatusState state, int fixSatellites, int totalSatellites) {
    return record(timestamp, LineType.GPS_STATUS, r -> {
      r.out.writeInt(state.getVal());
      r.out.writeInt(fixSatellites);
      r.out.writeInt(totalSatellites);
    });
  }

  /**
   * Carries the same fields per RAT as the text line: all of them for 4G and power-save, the 3G
   * set for 3G and HOMEZONE, the 2G set for 2G, none for flight mode and off, and MccMnc with the
   * network type for the rest.
   */
  @Override
  public String encodeRadio(Date timestamp, RatType RadioAccessTechnology, int mccMnc, int cellId, int lac, int signal, int bars, int Rsrq, int Rssnr, int earfcn, int band, int Tac, NetworkType networkType) {
    return record(timestamp, LineType.RADIO, r -> {
      r.out.writeShort(RadioAccessTechnology.getVal());
      int[] fields;
      switch (RadioAccessTechnology) {
        case FLIGHT_MODE:
        case OFF:
          // Returning from the lambda ends the body here, so these RATs carry neither fields nor
          // the network type byte.
          return;
        case RAT4G:
        case POWERSAVE:
          // Bars is moved to the end of every set. A reader must follow this order, not the
          // parameter order.
          fields = new int[]{mccMnc, cellId, lac, signal, Rsrq, Rssnr, earfcn, band, Tac, bars};
          break;
        case RAT3G:
        case HOMEZONE:
          // Rsrq, band and Tac are left out for 3G, so a 3G record holds seven ints against ten
          // for 4G.
          fields = new int[]{mccMnc, cellId, lac, signal, Rssnr, earfcn, bars};
          break;
        case RAT2G:
          fields = new int[]{mccMnc, cellId, lac, signal, bars};
          break;
        default:
          // NO_COVERAGE, NO_SIM and any other RAT not listed above write MccMnc alone.
          fields = new int[]{mccMnc};
          break;
      }
      for (int field : fields) {
        r.out.writeInt(field);
      }
      // The network type is one byte, -1 when null, and follows the fields of every RAT except
      // flight mode and off.
      r.out.writeByte(networkType == null ? -1 : networkType.getVal());
    });
  }

  @Override
  public String encodeBatteryV2(Date timestamp, int batteryLevel, boolean isCharging, boolean isScreenON) {
    return record(timestamp, LineType.BATTERY_V2, r -> {
      r.out.writeInt(batteryLevel);
      r.out.writeBoolean(isCharging);
      r.out.writeBoolean(isScreenON);
    });
  }

  /**
   * Like the text line, only the first four address bytes are kept.
   */
  @Override
  public String encodeRadioState(Date timestamp, boolean isUp, byte[] ipAddress, String imsi) {
    return record(timestamp, LineType.RADIO_STATE_V2, r -> {
      r.out.writeBoolean(isUp);
      // Exactly four bytes are copied from the start of ipAddress and extra bytes are ignored. A
      // null or shorter array throws instead of producing a record.
      r.out.write(ipAddress, 0, 4);
      r.string(imsi);
    });
  }

  /**
   * OTHER_APN is followed by the APN's own name, which is what the text line prints for it.
   */
  @Override
  public String encodeRadioSettings(Date timestamp, PreferredApn preferredApn, PreferredNetworkModeType preferredNetworkMode) {
    return record(timestamp, LineType.RADIO_SETTINGS_V2, r -> {
      r.out.writeShort(preferredApn.getVal());
      // Only OTHER_APN writes a name, so the position of the mode byte depends on the APN.
      if (preferredApn == PreferredApn.OTHER_APN) {
        r.string(preferredApn.getOtherApn());
      }
      r.out.writeByte(preferredNetworkMode == null ? -1 : preferredNetworkMode.getVal());
    });
  }

  /**
   * WIFI_V3 when both channel counts are known, else WIFI_V2, as in the text line; both counts
   * are written with presence flags either way.
   */
  @Override
  public String encodeWifi(Date timestamp, WifiState state, WifiAccessPoint connectedAp, short totalAps, WifiAccessPoint[] scanResults, Integer channel, Integer sameChannelWifis) {
    // The line type is chosen outside the lambda because the header is written before the body.
    // Channel 6 with 1 same-channel AP gives WIFI_V3; a null channel gives WIFI_V2.
    LineType lt = null == channel || null == sameChannelWifis ? LineType.WIFI_V2 : LineType.WIFI_V3;
    return record(timestamp, lt, r -> {
      r.out.writeShort(state == null ? -1 : state.getVal());
      r.out.writeBoolean(connectedAp != null);
      if (connectedAp != null) {
        r.accessPoint(connectedAp);
      }
      r.out.writeShort(totalAps);
      // A null scan array writes a count of 0, the same as an empty one. A null entry inside the
      // array would fail in accessPoint.
      r.out.writeInt(scanResults == null ? 0 : scanResults.length);
      if (scanResults != null) {
        for (WifiAccessPoint ap : scanResults) {
          r.accessPoint(ap);
        }
      }
      // Both counts are written for either version, so a WIFI_V2 body has the same layout as a
      // WIFI_V3 body.
      r.nullableInt(channel);
      r.nullableInt(sameChannelWifis);
    });
  }

  /**
   * Follows the text line: a failure carries the time and the errors, a success the bytes, time,
   * thread count and speed, with the thread count set to 0 when bytes is 0 or less and no count
   * was given.
   */
  @Override
  public String encodeHttpEvent(Date timestamp, HttpEventType type, boolean wasSuccessful, int bytes, int timeInMs, Integer numThreads, float speedKBps, String errors) {
    // bytes 0 with no count gives a present 0. bytes 10 with no count stays absent and writes only
    // a false flag.
    Integer threads = (bytes <= 0 && numThreads == null) ? Integer.valueOf(0) : numThreads;
    return record(timestamp, LineType.HTTP_EVENT_V4, r -> {
      r.out.writeByte(type == null ? -1 : type.getVal());
      r.out.writeBoolean(wasSuccessful);
      // A failure drops bytes, thread count and speed, and a success drops errors, so this flag
      // decides how the rest of the record is read.
      if (!wasSuccessful) {
        r.out.writeInt(timeInMs);
        r.string(errors);
      } else {
        r.out.writeInt(bytes);
        r.out.writeInt(timeInMs);
        r.nullableInt(threads);
        r.out.writeFloat(speedKBps);
      }
    });
  }

  @Override
  public String encodeActivity(Date timestamp, String activityName, String freeText, String BrowserApp, String sender, String smsId) {
    return record(timestamp, LineType.ACTIVITY_V3, r -> {
      r.string(activityName);
      r.string(freeText);
      r.string(BrowserApp);
      r.string(sender);
      r.string(smsId);
    });
  }

  @Override
  public String encodeCallState(Date timestamp, CallState callState, boolean isTestCall) {
    return record(timestamp, LineType.CALL_STATE, r -> {
      r.out.writeByte(callState == null ? -1 : callState.getVal());
      r.out.writeBoolean(isTestCall);
    });
  }

  @Override
  public String encodeSmsEvent(Date timestamp, SMSEventType eventType, String serviceCenter, String number, Date serverTime, int identifier) {
    return record(timestamp, LineType.SMS_EVENT, r -> {
      r.out.writeByte(eventType == null ? -1 : eventType.getVal());
      r.string(serviceCenter);
      r.string(number);
      r.out.writeBoolean(serverTime != null);
      if (serverTime != null) {
        r.out.writeLong(serverTime.getTime());
      }
      r.out.writeInt(identifier);
    });
  }

  @Override
  public String encodeLanScan(Date timestamp, LanDevice[] devices) {
    return record(timestamp, LineType.LAN_SCAN, r -> {
      // Each device is two counted byte arrays followed by two strings. A null device inside the
      // array fails.
      r.out.writeInt(devices == null ? 0 : devices.length);
      if (devices != null) {
        for (LanDevice device : devices) {
          r.bytes(device.ipAddress);
          r.bytes(device.macAddress);
          r.string(device.deviceName);
          r.string(device.deviceVendor);
        }
      }
    });
  }
}
