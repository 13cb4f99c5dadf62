package com.velnelor.express.network.dartpassivecollectorlib.log;

// Some attributes are lower case to match the upload payload keys
public class DartJsonV2 {
	/**
	 * Fields are protected so DartPayloadCodecV2 can fill them directly in its constructors
	 * instead of going through the setters.
	 */
	protected String formatversion;
	protected String formattype;
	protected String apikey;
	protected String dartversion;
	protected String timezone;
	protected String os;
	protected String manufacturer;
	protected String model;
	protected String osversion;
	/**
	 * imsi and imei are only set by the deprecated codec constructor or their setters; when they
	 * stay null, buildPayload leaves their keys out.
	 */
	protected String imsi;
	protected String imei;
	protected String testerid;
	protected String raw;
	
	/**
	 * These keep camel case because the payload uses the keys customerId, tac, carrier and miscId.
	 */
	protected String customerId;
	protected String tac;
	protected String carrier;
	protected String miscId;

	public String getFormatversion() {
		return formatversion;
	}
	/**
	 * The setter is named setFormatVer, not setFormatversion, so code that finds setters by
	 * property name must use this spelling.
	 */
	public void setFormatVer(String formatVer) {
		this.formatversion = formatVer;
	}
	public String getFormattype() {
		return formattype;
	}
	public void setFormattype(String formattype) {
		this.formattype = formattype;
	}
	public String getApikey() {
		return apikey;
	}
	public void setApikey(String apikey) {
		this.apikey = apikey;
	}
	public String getDartversion() {
		return dartversion;
	}
	public void setDartversion(String dartversion) {
		this.dartversion = dartversion;
	}
	public String getTimezone() {
		return timezone;
	}
	public void setTimezone(String timezone) {
		this.timezone = timezone;
	}
	public String getOs() {
		return os;
	}
	public void setOs(String os) {
		this.os = os;
	}
	public String getManufacturer() {
		return manufacturer;
	}
	public void setManufacturer(String manufacturer) {
		this.manufacturer = manufacturer;
	}
	public String getModel() {
		return model;
	}
	public void setModel(String model) {
		this.model = model;
	}
	public String getOsversion() {
		return osversion;
	}
	public void setOsversion(String osversion) {
		this.osversion = osversion;
	}
	public String getImsi() {
		return imsi;
	}
	public void setImsi(String imsi) {
		this.imsi = imsi;
	}
	public String getImei() {
		return imei;
	}
	public void setImei(String imei) {
		this.imei = imei;
	}
	public String getTesterid() {
		return testerid;
	}
	public void setTesterid(String testerid) {
		this.testerid = testerid;
	}
	public String getRaw() {
		return raw;
	}
	public void setRaw(String raw) {
		this.raw = raw;
	}
	public String getCustomerId() {
		return customerId;
	}
	public void setCustomerId(String customerId) {
		this.customerId = customerId;
	}
	public String getTac() {
		return tac;
	}
	public void setTac(String tac) {
		this.tac = tac;
	}
	public String getCarrier() {
		return carrier;
	}
	public void setCarrier(String carrier) {
		this.carrier = carrier;
	}
	public String getMiscId() {
		return miscId;
	}
	public void setMiscId(String miscId) {
		this.miscId = miscId;
	}  
}
