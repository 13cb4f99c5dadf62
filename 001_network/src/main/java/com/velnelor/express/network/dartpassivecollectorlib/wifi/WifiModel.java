/*
 * Holds one scanned network's channel, strength, SSID and BSSID as strings. WifiTracker uses these
 * to count networks per channel.
 */
package com.velnelor.express.network.dartpassivecollectorlib.wifi;

public class WifiModel {

	private String channel;
	private String strength;
	private String ssid;
	private String bssid;

	public String getChannel() {
		return channel;
	}
	public void setChannel(String channel) {
		this.channel = channel;
	}
	public String getStrength() {
		return strength;
	}
	public void setStrength(String strength) {
		this.strength = strength;
	}
	public String getSsid() {
		// Quotes are removed on read, not on store. A null SSID throws here, and so does toString.
		return ssid.replace("\"","");
	}
	public void setSsid(String ssid) {
		this.ssid = ssid;
	}
	public String getBssid() {
		return bssid;
	}
	public void setBssid(String bssid) {
		this.bssid = bssid;
	}

	@Override
	public String toString(){
		StringBuilder sb = new StringBuilder();
		sb.append("Channel: " + getChannel() + "\n");
		sb.append("Strength: " + getStrength() + "\n");
		sb.append("SSID: " + getSsid() + "\n");
		// The trailing blank line separates entries when several models are printed one after
		// another.
		sb.append("BSSID: " + getBssid() + "\n\n");
		return sb.toString();
	}
}
