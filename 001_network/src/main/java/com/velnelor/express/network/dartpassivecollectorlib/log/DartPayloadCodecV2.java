package com.velnelor.express.network.dartpassivecollectorlib.log;

import com.velnelor.express.network.dart.codec.encoder.KeyValueWriter;

/**
 * Builds the upload payload by writing every field, in a fixed order, into the given
 * KeyValueWriter and returning its text.
 */
public class DartPayloadCodecV2 extends DartJsonV2{
	KeyValueWriter serialiser;
	
	/**
	 * Current form: fills customerId, tac, carrier and miscId and leaves imsi and imei null, so
	 * those two are not sent.
	 */
	public DartPayloadCodecV2(KeyValueWriter serialiser, String formatversion, String formattype, String apikey,
			String timezone, String dartversion, String os,
			String manufacturer, String model, String osversion, String raw, String customerId, String tac, String carrier, String miscId, String testerid) {
		super();
		this.serialiser = serialiser;
		this.formatversion = formatversion;
		this.formattype = formattype;
		this.apikey = apikey;
		this.timezone = timezone;
		this.dartversion = dartversion;
		this.os = os;
		this.manufacturer = manufacturer;
		this.model = model;
		this.osversion = osversion;
		this.raw = raw;
		this.customerId = customerId;
		this.tac = tac;
		this.carrier = carrier;
		this.miscId = miscId;
		this.testerid = testerid;
	}
	
	@Deprecated
	public DartPayloadCodecV2(KeyValueWriter serialiser, String formatversion, String formattype, String apikey,
			String timezone, String dartversion, String os,
			String manufacturer, String model, String osversion, String imsi, String imei, 
			String testerid, String raw) {
		super();
		this.serialiser = serialiser;
		this.formatversion = formatversion;
		this.formattype = formattype;
		this.apikey = apikey;
		this.timezone = timezone;
		this.dartversion = dartversion;
		this.os = os;
		this.manufacturer = manufacturer;
		this.model = model;
		this.osversion = osversion;
		this.imsi = imsi;
		this.imei = imei;
		this.testerid = testerid;
		this.raw = raw;
	}	
	
	/**
	 * serialiser stays null here, so getPayload and addExtraUploadParameter throw
	 * NullPointerException until it is set.
	 */
	public DartPayloadCodecV2() {} 

	/**
	 * Each call writes all fields into the same writer again; extra parameters added earlier stay
	 * in the output.
	 */
	public String getPayload()
	{
		return buildPayload();
	}

	private String buildPayload() {
		serialiser.put("formatversion", formatversion);
		serialiser.put("formattype", formattype);
		serialiser.put("apikey", apikey);
		serialiser.put("timezone", timezone);
		serialiser.put("dartversion", dartversion);
		serialiser.put("os", os);
		serialiser.put("manufacturer", manufacturer);
		serialiser.put("model", model);
		serialiser.put("osversion", osversion);
		serialiser.put("customerId", customerId);
		serialiser.put("tac", tac);
		serialiser.put("carrier", carrier);
		// Only these four keys are skipped when null; every other field is passed to the writer
		// even when null.
		if (testerid != null) serialiser.put("testerid", testerid);
		if (imsi != null) serialiser.put("imsi", imsi);
		if (imei != null) serialiser.put("imei", imei);
		if (miscId != null) serialiser.put("miscId", miscId);
		serialiser.put("raw", raw);
		return serialiser.toString();
	}

	/**
	 * Returns the first 8 characters, e.g. "35123456789012" gives "35123456"; null gives "".
	 * imei must have at least 8 characters or substring throws.
	 */
	public static String getTac(String imei) {
		String tac = "";
		if (imei != null) tac = imei.substring(0, 8);//first 8 digit
		return tac;
	}

	public void addExtraUploadParameter(String key, String value) {
		serialiser.put(key, value);
	}

	/**
	 * Returns the first 6 characters, e.g. "35123456789012" gives "351234"; null gives "".
	 * customerId must have at least 6 characters.
	 */
	public static String getCarrier(String customerId) {
		String carrier = "";
		if (customerId != null) carrier = customerId.substring(0, 6);//first 6 digit
		return carrier;
	}
}
