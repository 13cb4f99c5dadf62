package com.velnelor.express.network.dart.codec.util;

import com.velnelor.express.network.dart.codec.types.RatType;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class CodecUtils {

  public String formatTimestamp(Date timestamp) {
    // Defines a standard date and time string, with millisecond granularity
    // Note that SimpleDateFormat is not thread safe, so a new one is made each time we want to use it.
    return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(timestamp); //default locale
  }

  public String formatTimestampWithOffset(Date timestamp) {
    TimeZone tz = Calendar.getInstance().getTimeZone();
    // The raw offset ignores daylight saving. The printed number is hours times 100, so +10:00
    // gives 36000000 / 3600 / 10 = "UTC+1000" and +9:30 gives "UTC+950".
    String tm = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(timestamp) + String.format(" UTC+%d", (tz.getRawOffset() / 3600 / 10));
    return tm;
  }

  public String sanitizeCsvField(String field) {
    // Commas, colons and newlines are field/line separators, so they are
    // replaced with semicolons

    if (field != null) {
      return field.replace(',', ';').replace(':', ';').replace('\n', ';');
    } else {
      return null;
    }

  }
  
  /**
   * Applies only when bytes is at least 1000000. A non-null override is truncated toward zero
   * and replaces the computed ratio. Any result outside 1..34999 gives null.
   */
  public static Integer resolveOverriddenRatio(int timeInMs, int bytes, Double override) {
	  Integer ratio = null;
	  if (bytes >= 1000000) {
		  ratio = (override != null) ? Integer.valueOf((int) ((double)override)) : ratioInBounds(timeInMs, bytes);
		  if (ratio != null && ratio > 0 && ratio < 35000) {
   		      return ratio;
		  }
	  }
	  return null;
  }
  
  public static Integer ratioInBounds(int timeInMs, int bytes) {
	  // Needs timeInMs above 0 and bytes above 10000. Integer division, so 2000000 / 100 = 20000
	  // passes. Anything outside 1..34999 gives null.
	  Integer ratio = (timeInMs > 0 && bytes > 0x2710) ? (bytes / timeInMs) : 0;
	  if (ratio > 0 && ratio < 35000) {
		  return ratio;
	  }
	  return null;
  }
  
  /**
   * Follows the same rules as resolveOverriddenRatio.
   */
  public static Integer resolveRatio(int timeInMs, int bytes, Double override) {
  	  Integer ratio = null;
  	  if (bytes >= 1000000) {
  		  ratio = (override != null) ? Integer.valueOf((int) ((double)override)) : computeRatio(timeInMs, bytes);
  		  if (ratio != null && ratio > 0 && ratio < 35000) {
     		      return ratio;
  		  }
  	  }
  	  return null;
    }
  
  public static Integer computeRatio(int timeInMs, int bytes) {
  	  Integer ratio = (timeInMs > 0 && bytes > 0x2710) ? (bytes / timeInMs) : 0;
  	  if (ratio > 0 && ratio < 35000) {
  		  return ratio;
  	  }
  	  return null;
    }
  
  public static boolean isSignalUsable(RatType ratType, Integer signal) {
    if (signal == null) return false;
    // For 3G and HOMEZONE, only -24..-1 counts as usable. Any other type accepts every non-null
    // value.
    if (ratType == RatType.RAT3G || ratType == RatType.HOMEZONE) {
      return (signal >= -24 && signal < 0);
    } else {
      return true;
    }
  }

  public static boolean isRsrpInRange(int RSRP) {
	  // Both bounds are inclusive: -150..-50.
	  if (RSRP <= -50 && RSRP >= -150) return true;
	  return false;
  }
  
  public static boolean isValidCoordinate(double latitude, double longitude) {
    // Rejects points within 0.1 degree of both zero latitude and zero longitude, as well as
    // anything outside ±90 / ±180.
    return (Math.abs(latitude) > 0.1 || Math.abs(longitude) > 0.1) && Math.abs(latitude) <= 90.0 && Math.abs(longitude) <= 180.0;
  }

  public static String formatIpv4Address(byte[] address) {
    // Needs at least 4 bytes. Masking turns signed bytes into 0..255, so (byte) -64 prints as 192.
    return String.format("%d.%d.%d.%d", address[0] & 0xFF, address[1] & 0xFF, address[2] & 0xFF, address[3] & 0xFF);
  }

  public static final boolean isCarrierCodeInRange(int mccMnc, int lac)
  {
      // True only for mccMnc 50502 with lac inside one of the listed ten-value windows. The
      // ranges are inclusive.
      if (mccMnc != 50502 || (lac < 40000 || lac > 49999))
          return false;
      else
      if(lac >= 42006 && lac <= 42015)
          return true;
      if(lac >= 42016 && lac <= 42025)
          return true;
      if(lac >= 47026 && lac <= 47035)
          return true;
      if(lac >= 48036 && lac <= 48045)
          return true;
      if(lac >= 43046 && lac <= 43055)
          return true;
      if(lac >= 43056 && lac <= 43065)
          return true;
      if(lac >= 49066 && lac <= 49075)
          return true;
      return lac >= 48076 && lac <= 48085;
  }
  
  public static void checkAssertion(boolean condition) {
    if (!condition) {
      // Unlike the assert statement, this check runs whatever the JVM flags.
      throw new IllegalStateException("Assertion failed");
    }
  }

  /**
   * Utility to find an enum based on its name. Comparison is case insensitive
   * and underscores in the enum name may be omitted.
   */
  public static Enum parseEnumByName(Class enumType, String name) {
    // A null name throws NullPointerException. The first constant that matches wins, so "miscinfo"
    // and "MISC_INFO" both find MISC_INFO.
    name = name.toLowerCase();
    for (Enum e : (Enum[]) enumType.getEnumConstants()) {
      String lowerName = e.name().toLowerCase();
      if (lowerName.equals(name) || lowerName.replace("_", "").equals(name)) {
        return e;
      }
    }
    throw new IllegalArgumentException("Unknown enum: " + name);
  }
}
