/*
 * Turns each kind of field-test event into one comma-separated text line whose first field is the
 * timestamp from CodecUtils.formatTimestampWithOffset and whose second is the LineType constant
 * naming the record. Most later fields are "Label:value" pairs. Free text passes through
 * CodecUtils.sanitizeCsvField, which turns commas, colons and newlines into semicolons so they
 * cannot split fields or lines. All methods share the one CodecUtils helper, and the end-run line
 * is the only one that carries its own trailing newline.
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
import com.velnelor.express.network.dart.codec.util.CodecUtils;

import java.util.Date;

public class LogLineFormatter implements RecordEncoder {
  /**
   * One helper is shared by every encode method; it keeps nothing between calls, because its date
   * formats are created on each call.
   */
  private CodecUtils formatter;

  public LogLineFormatter() {
    formatter = new CodecUtils();
  }

  @Override
  public String encodeDebug(Date timestamp, String message) {
    // The message is sanitized, so "a,b:c" is written as "a;b;c"; a null message prints as "null".
    return String.format("%s,%s,%s", formatter.formatTimestampWithOffset(timestamp), LineType.DEBUG, formatter.sanitizeCsvField(message));
  }

  @Override
  public String encodeMiscInfo(Date timestamp, String message) {
    return String.format("%s,%s,%s", formatter.formatTimestampWithOffset(timestamp), LineType.MISC_INFO, formatter.sanitizeCsvField(message));
  }

  @Override
  public String encodeStartRun(Date timestamp) {
    return String.format("%s,%s", formatter.formatTimestampWithOffset(timestamp), LineType.START_RUN);
  }

  @Override
  public String encodeEndRun(Date timestamp) {
    // Unlike every other line built here, the end-run string ends with a newline character.
    return String.format("%s,%s\n", formatter.formatTimestampWithOffset(timestamp), LineType.END_RUN);
  }

  @Override
  public String encodeLocation(Date timestamp, double latitude, double longitude, int accuracy, int altitude, int speed, float course,
      LocationProviderType provider) {

    // Latitude and longitude get six decimals and course gets two, so 51.5 prints as
    // "Lat:51.500000"; accuracy, altitude and speed are whole numbers. A null provider throws
    // NullPointerException from toString().
    return String.format("%s,%s,Lat:%.6f,Lon:%.6f,Acc:%d,Alt:%d,Spd:%d,Course:%.2f,Prvdr:%s",
            formatter.formatTimestampWithOffset(timestamp), LineType.LOCATION, latitude,
            longitude, accuracy, altitude, speed, course, provider.toString());
  }

  @Override
  public String encodeGpsStatus(Date timestamp, GpsStatusState state, int fixSatellites, int totalSatellites) {
    return String.format("%s,%s,Status:%s,FixSatellites:%d,TotalSatellites:%d", formatter.formatTimestampWithOffset(timestamp),
        LineType.GPS_STATUS, state.toString(), fixSatellites, totalSatellites);
  }

  @Override
  public String encodeRadio(Date timestamp, RatType RadioAccessTechnology, int mccMnc, int cellId, int lac, int signal, int bars, int Rsrq, int Rssnr, int earfcn, int band, int Tac,NetworkType networkType) {
    // Switching on a null RatType throws NullPointerException. 4G and POWERSAVE print the full LTE
    // set and 3G and HOMEZONE a shorter set. NoCoverage, Unknown, MaxRat, NoSim and the default
    // print only MccMnc and NetworkType, while FlightMode and Off print neither.
    switch (RadioAccessTechnology) {
    //case 4g
      case RAT4G:
          // Here signal is printed as Rsrp and all the measurement values appear, with Bars placed
          // after Tac rather than in argument order.
          return String.format("%s,%s,RAT:4G,MccMnc:%d,CID:%d,LAC:%d,Rsrp:%d,Rsrq:%d,Rssnr:%d,earfcn:%d,Band:%d,Tac:%d,Bars:%d,NetworkType:%s",
                  formatter.formatTimestampWithOffset(timestamp), LineType.RADIO, mccMnc, cellId, lac, signal, Rsrq, Rssnr, earfcn, band, Tac, bars, networkType);
      //case 3g
      case RAT3G:
          // The 3G layout reuses parameters: signal fills Rscp, Rssnr fills EcIo and earfcn fills
          // uarfcn, while Rsrq, band and Tac are not written.
          return String.format("%s,%s,RAT:3G,MccMnc:%d,CID:%d,LAC:%d,Rscp:%d,EcIo:%d,uarfcn:%d,Bars:%d,NetworkType:%s",
                  formatter.formatTimestampWithOffset(timestamp), LineType.RADIO, mccMnc, cellId, lac, signal, Rssnr, earfcn, bars, networkType);
      //case 2g
      case RAT2G:
          // Only signal, printed as RxLev, and bars are kept from the measurements.
          return String.format("%s,%s,RAT:2G,MccMnc:%d,CID:%d,LAC:%d,RxLev:%d,Bars:%d,NetworkType:%s",
                  formatter.formatTimestampWithOffset(timestamp), LineType.RADIO, mccMnc, cellId, lac, signal, bars, networkType);
      //case no coverage
      case NO_COVERAGE:
          return String.format("%s,%s,RAT:NoCoverage,MccMnc:%d,NetworkType:%s",
                  formatter.formatTimestampWithOffset(timestamp), LineType.RADIO, mccMnc, networkType);
      case UNKNOWN:
          return String.format("%s,%s,RAT:Unknown,MccMnc:%d,NetworkType:%s",
                  formatter.formatTimestampWithOffset(timestamp), LineType.RADIO, mccMnc, networkType);
      case FLIGHT_MODE:
          // Every argument after the timestamp is ignored, so no MccMnc or NetworkType is written.
          return String.format("%s,%s,RAT:FlightMode",
                  formatter.formatTimestampWithOffset(timestamp), LineType.RADIO);

      case MAX_RAT:
        return String.format("%s,%s,RAT:MaxRat,MccMnc:%d,NetworkType:%s", formatter.formatTimestampWithOffset(timestamp), LineType.RADIO, mccMnc, networkType);
      case HOMEZONE:
          // Uses the same field mapping as the 3G case; only the RAT label differs.
          return String.format("%s,%s,RAT:HOMEZONE,MccMnc:%d,CID:%d,LAC:%d,Rscp:%d,EcIo:%d,uarfcn:%d,Bars:%d,NetworkType:%s",
              formatter.formatTimestampWithOffset(timestamp), LineType.RADIO, mccMnc, cellId, lac, signal, Rssnr, earfcn, bars, networkType);
      case NO_SIM:
          return String.format("%s,%s,RAT:NoSim,MccMnc:%d,NetworkType:%s",
                  formatter.formatTimestampWithOffset(timestamp), LineType.RADIO, mccMnc, networkType);
      case OFF:
        return String.format("%s,%s,RAT:Off", formatter.formatTimestampWithOffset(timestamp), LineType.RADIO);
        //case powersave
        case POWERSAVE:
            // Has the same fields and order as the 4G case, labelled PowerSave.
            return String.format("%s,%s,RAT:PowerSave,MccMnc:%d,CID:%d,LAC:%d,Rsrp:%d,Rsrq:%d,Rssnr:%d,earfcn:%d,Band:%d,Tac:%d,Bars:%d,NetworkType:%s",
                    formatter.formatTimestampWithOffset(timestamp), LineType.RADIO, mccMnc, cellId, lac, signal, Rsrq, Rssnr, earfcn, band, Tac, bars, networkType);

      default:
        // Reached for any RatType constant without its own case and writes RAT:Error.
        return String.format("%s,%s,RAT:Error,MccMnc:%d,NetworkType:%s",
                formatter.formatTimestampWithOffset(timestamp), LineType.RADIO, mccMnc, networkType);
    }
  }

  @Override
  public String encodeBatteryV2(Date timestamp, int batteryLevel, boolean isCharging, boolean isScreenON) {
    // The doubled percent sign emits a literal "%", so 80 becomes "Level:80%". The booleans print
    // as true or false.
    return String.format("%s,%s,Level:%d%%,Charging:%s,ScreenOn:%s", formatter.formatTimestampWithOffset(timestamp), LineType.BATTERY_V2,
        batteryLevel, isCharging, isScreenON);
  }

  @Override
  public String encodeRadioState(Date timestamp, boolean isUp, byte[] ipAddress, String imsi) {
    // ipAddress needs at least four bytes, and only the first four are used. Masking with 0xFF
    // prints each byte unsigned, so the byte -64 becomes 192. Imsi is written as given.
    return String.format("%s,%s,isUp:%s,IpAddress:%d.%d.%d.%d,Imsi:%s", formatter.formatTimestampWithOffset(timestamp), LineType.RADIO_STATE_V2, isUp,
        ipAddress[0] & 0xFF, ipAddress[1] & 0xFF, ipAddress[2] & 0xFF, ipAddress[3] & 0xFF, imsi);
  }

  @Override
  public String encodeRadioSettings(Date timestamp, PreferredApn preferredApn, PreferredNetworkModeType preferredNetworkMode) {
    return String.format("%s,%s,PreferredAPN:%s,PreferredNetworkMode:%s", formatter.formatTimestampWithOffset(timestamp), LineType.RADIO_SETTINGS_V2,
        preferredApn.toString(), preferredNetworkMode);
  }

  @Override
  public String encodeWifi(Date timestamp, WifiState state, WifiAccessPoint connectedAp, short totalAps, WifiAccessPoint[] scanResults,Integer channel, Integer sameChannelWifis) {
    // A V3 line is chosen only when both channel and sameChannelWifis are present. Otherwise V2 is
    // used, and a missing value prints as "null" in its field.
    LineType lt = null==channel || null==sameChannelWifis ? LineType.WIFI_V2 : LineType.WIFI_V3;
    return formatWifiLineOfType(timestamp, lt, state, connectedAp, totalAps, scanResults, channel, sameChannelWifis);
  }

  /**
   * Serves encodeWifi for both line versions; only the LineType label differs between them.
   */
  private String formatWifiLineOfType(Date timestamp, LineType logLineType, WifiState state, WifiAccessPoint connectedAp, short totalAps, WifiAccessPoint[] scanResults, Integer channel, Integer sameChannelWifis) {
		String connectedAPStr = null;
		StringBuilder scanStr = new StringBuilder();
		if(scanResults != null) {
			for(int i=0;i<scanResults.length;i++) {
				// Each scan entry becomes ssid;bssid;signal followed by two semicolons, so two
				// access points give "a;x;-50;;b;y;-70;;". The joined string is sanitized later,
				// so commas or colons inside an SSID also become semicolons.
				scanStr.append(scanResults[i].ssid + ";" + scanResults[i].getBssidStr() + ";" + scanResults[i].signalStrength + ";" + ";");
		}
		}
		// With no connected AP, connectedAPStr stays null and the line shows "ConnectedAP:null".
		if(connectedAp != null) {
			connectedAPStr=formatter.sanitizeCsvField(connectedAp.ssid+";"+connectedAp.getBssidStr()+";"+connectedAp.signalStrength);
		}
    // A null scanResults array leaves Scan empty. totalAps is written as passed and is not counted
    // from the array.
    return String.format("%s,%s,State:%s,TotalWifiAps:%d,Scan:%s,ConnectedAP:%s,Channel:%d,SameChannelWifis:%d", formatter.formatTimestampWithOffset(timestamp), logLineType, state,
				totalAps, formatter.sanitizeCsvField(scanStr.toString()), connectedAPStr, channel, sameChannelWifis);
		
	}

  @Override
  public String encodeHttpEvent(Date timestamp, HttpEventType type, boolean wasSuccessful,  int bytes, int timeInMs, Integer numThreads, float speedKBps, String errors) {
		// numThreads defaults to 0 only when no bytes were moved. If bytes is above 0 and the
		// count is null, the success line prints "numThreads:null".
		if (bytes <= 0 && numThreads == null) {
			numThreads = 0;
		}
  		// Failed events drop bytes, numThreads and speed and carry the sanitized errors text
  		// instead; successful events omit errors.
  		if(!wasSuccessful) {
	    return String.format("%s,%s,type:%s,wasSuccessful:%s,timeInMs:%d,errors:%s", formatter.formatTimestampWithOffset(timestamp),
	        LineType.HTTP_EVENT_V4, type, wasSuccessful, timeInMs, formatter.sanitizeCsvField(errors));
  		} else {
    // speedKBps prints with two decimals, so 125.5 gives "speedKBps:125.50".
    return String.format("%s,%s,type:%s,wasSuccessful:%s,bytes:%d,timeInMs:%d,numThreads:%d,speedKBps:%.2f", formatter.formatTimestampWithOffset(timestamp),
        LineType.HTTP_EVENT_V4, type, wasSuccessful, bytes, timeInMs, numThreads,speedKBps);
 		}
  }

  @Override
  public String encodeActivity(Date timestamp,String activityName, String freeText, String BrowserApp,String sender,String smsId) {
	  // These fields are positional and have no labels. freeText and BrowserApp are sanitized, but
	  // activityName, sender and smsId are written as given, so a comma inside them adds a field.
	  return String.format("%s,%s,%s,%s,%s,%s,%s", formatter.formatTimestampWithOffset(timestamp),
			  LineType.ACTIVITY_V3, activityName, formatter.sanitizeCsvField(freeText), formatter.sanitizeCsvField(BrowserApp), sender,smsId);
  }

  @Override
  public String encodeCallState(Date timestamp, CallState callState, boolean isTestCall) {
    return String.format("%s,%s,CallState:%s,TestCall:%s", formatter.formatTimestampWithOffset(timestamp), LineType.CALL_STATE, callState, isTestCall);
  }

  @Override
  public String encodeSmsEvent(Date timestamp, SMSEventType eventType, String serviceCenter, String number, Date serverTime,int identifier) {
    // serviceCenter goes under the SMSID label and number under Sender. serverTime follows as an
    // unlabelled field formatted without the UTC offset, and Counter keeps its leading space.
    return String.format("%s,%s,SMSEventType:%s,SMSID:%s,Sender:%s,%s, Counter:%d", formatter.formatTimestampWithOffset(timestamp), LineType.SMS_EVENT, eventType,
        serviceCenter, number, formatter.formatTimestamp(serverTime), identifier);
  }

  @Override
  public String encodeLanScan(Date timestamp, LanDevice[] devices) {
    StringBuilder scanResults = new StringBuilder();
    if(devices != null) {
		for(int i=0;i<devices.length;i++) {
			// Each device starts with its IPv4 address in unsigned dotted form, so ipAddress must
			// hold at least four bytes.
			scanResults.append(String.format("%d.%d.%d.%d",devices[i].ipAddress[0] & 0xFF,devices[i].ipAddress[1] & 0xFF,devices[i].ipAddress[2] & 0xFF,devices[i].ipAddress[3] & 0xFF));
			scanResults.append(";");
			String macAddress = "";
			for(int j=0;j<devices[i].macAddress.length;j++) {
				// Each MAC byte prints as two lowercase hex digits, with hyphens between bytes. %x
				// treats a negative Byte as unsigned, so the bytes 0x00, 0x1A and -1 give
				// "00-1a-ff".
				macAddress += String.format("%02x%s", devices[i].macAddress[j], (j < devices[i].macAddress.length - 1) ? "-" : "");
			}
			scanResults.append(macAddress);
			scanResults.append(";");
			scanResults.append(devices[i].deviceName+";"+devices[i].deviceVendor);
			scanResults.append(";" + ";");
		}
    }
    
	// The count is the array length, or 0 for null. Sanitizing the joined list turns any commas or
	// colons in names or vendors into semicolons.
	return String.format("%s,%s,totalLanDevices:%d,lanDeviceArray:%s", formatter.formatTimestampWithOffset(timestamp), LineType.LAN_SCAN, devices != null ? devices.length : 0, formatter.sanitizeCsvField(scanResults.toString()));
  }
}
