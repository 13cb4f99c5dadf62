/*
 * Reads Wi-Fi state through the system WifiManager and ConnectivityManager and keeps what the
 * latest scan() found in fields that the getters return. scan() records the connected access
 * point. Then, only with location permission, it sorts the last scan results by signal strength
 * and keeps the strongest neighbours whose SSID differs from the connected one. It also finds the
 * connected AP's channel and counts the other networks on that channel. Fields that a scan does
 * not reach keep their values from earlier calls.
 */
package com.velnelor.express.network.dartpassivecollectorlib.wifi;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.velnelor.express.network.dart.codec.types.WifiAccessPoint;
import com.velnelor.express.network.dart.codec.types.WifiState;
import com.velnelor.express.network.dartpassivecollectorlib.main.Config;
import com.velnelor.express.network.dartpassivecollectorlib.main.Permissions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import static com.velnelor.express.network.dartpassivecollectorlib.main.Config.DART_LOG_TAG;

public class WifiTracker {

	private Context context = null;
	private WifiManager wifiManager = null;
	private ConnectivityManager connectivityManager = null;

	private String scanSummary = "";
	private WifiAccessPoint connectedWifiAp = null;
	private short totalWifiAps = 0;
	private WifiAccessPoint[] scanWifiAps = null;

	/**
	 * Stays null when nothing is connected or the connected SSID and BSSID pair is missing from
	 * the scan list.
	 */
	private Integer channelNetworkNumber;
	/**
	 * Raw list of WifiModel, one for every scan entry except the connected AP. It is cleared at
	 * the start of each permitted scan.
	 */
	private List wifiModels = new ArrayList();

	private Integer totalWifisOnSameChannel = 0;

	public WifiTracker(Context context) {
		this.context = context;
		wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	public boolean isConnected() {
		boolean ret = false;
		try {
			// If there is WiFi connectivity.
			if (wifiManager.isWifiEnabled() && connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnectedOrConnecting()) {
				ret = true;
			}
		} catch (Exception ex) {
		}
		return ret;
	}

	public WifiState scan() {
		WifiState state = WifiState.DISABLED;
		if (wifiManager.isWifiEnabled()) {
			try {
				// When not connected, connectedWifiAp keeps the AP from an earlier connected scan,
				// and the neighbour filtering below still uses it.
				if (connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnectedOrConnecting()) {
					WifiInfo info = wifiManager.getConnectionInfo();
					// Quotes around the SSID reported by WifiInfo are removed so that it can be
					// compared with ScanResult.SSID below.
					this.connectedWifiAp = new WifiAccessPoint(info.getSSID().replace("\"",""), WifiAccessPoint.getBssid(info.getBSSID()), info.getRssi());
					state = WifiState.CONNECTED;
				} else {
					state = WifiState.DISCONNECTED;
				}

				// Without permission, the neighbour array, counts and channel keep their previous
				// values; only the state and connected AP change.
				if (Permissions.hasLocationPermission(context)) {
					wifiModels.clear();
					totalWifisOnSameChannel = 0;
					channelNetworkNumber = null;
					List<ScanResult> scanResults = wifiManager.getScanResults();

					// Sort by largest RSSI.
					Collections.sort(scanResults, new Comparator() {
						public int compareByLevel(ScanResult lhs, ScanResult rhs) {
							// Negating the comparison sorts strongest first, so a level of -40
							// comes before -70.
							return Integer.valueOf(lhs.level).compareTo(Integer.valueOf(rhs.level)) * -1;
						}

						@Override
						public int compare(Object o1, Object o2) {
							return compareByLevel((ScanResult) o1, (ScanResult) o2);
						}
					});

					this.totalWifiAps = (short) scanResults.size();

					// Save up to 4 Wi-Fi APs (except connected AP).
					int counter = 0;
					WifiAccessPoint[] ret = new WifiAccessPoint[Config.MAX_WIFI_NEIGHBOURS_TO_LOG];
					for (int index = 0; index < totalWifiAps; index++) {
						ScanResult result = scanResults.get(index);
						if (counter < ret.length) {
							// Neighbours are filtered by SSID only, so other BSSIDs broadcasting
							// the connected SSID are also left out of the array.
							if (connectedWifiAp == null || (connectedWifiAp != null && connectedWifiAp.ssid.equals(result.SSID) == false)) {
								ret[counter++] = new WifiAccessPoint(result.SSID, WifiAccessPoint.getBssid(result.BSSID), result.level);
							}
						}
						// Record the connected AP's channel; collect all other networks.
						if (null != connectedWifiAp && null != connectedWifiAp.ssid && null != result.SSID && connectedWifiAp.ssid.equals(result.SSID) == true
							&& Arrays.equals(connectedWifiAp.bssid, WifiAccessPoint.getBssid(result.BSSID))) {
							channelNetworkNumber = frequencyToChannel(result.frequency);
						} else {
							WifiModel data = new WifiModel();
							int wifiChannel = frequencyToChannel(result.frequency);
							data.setChannel(String.valueOf(wifiChannel));
							data.setSsid(String.valueOf(result.SSID));
							wifiModels.add(data);
						}
					}

					// Trims the array to the number of entries actually filled, which can be fewer
					// than the configured maximum.
					scanWifiAps = new WifiAccessPoint[counter];
					for (int index = 0; index < counter; index++) {
						scanWifiAps[index] = ret[index];
					}

					// Count the other networks on the connected Wi-Fi AP's channel.
					for (Iterator iterator = wifiModels.iterator(); iterator.hasNext(); ) {
						WifiModel model = (WifiModel) iterator.next();
						if (null != channelNetworkNumber) {
							if (channelNetworkNumber.toString().equals(model.getChannel())) {
								// Models sharing the connected SSID are skipped, so the connected
								// network's other BSSIDs on the same channel do not count.
								if (null != connectedWifiAp.ssid && connectedWifiAp.ssid.equals(model.getSsid()) == false) {
									totalWifisOnSameChannel++;
								}
							}
						}
					}
				}
			} catch (Exception ex) {
				// An exception here leaves the fields partly updated from this scan; the state
				// computed so far is still returned.
				Log.e(DART_LOG_TAG, "Exception in isWifiConnected: ", ex);
			}
		} else {
			state = WifiState.DISABLED;
		}
		return state;
	}

	public WifiAccessPoint getConnectedWifiAP() {
		return connectedWifiAp;
	}

	public WifiAccessPoint[] getScanWifiAPs() {
		return scanWifiAps;
	}

	public short getTotalWifiAps() {
		return totalWifiAps;
	}

	public String getScanResults() {
		return scanSummary;
	}

	public Integer getChannelNetworkNumber() {
		return channelNetworkNumber;
	}

	public Integer getTotalWifisOnSameChannel() {
		return totalWifisOnSameChannel;
	}

	/**
	 * Convert from phone Frequency setting to a channel Number
	 */
	private int frequencyToChannel(int wifiFrequency) {
		// 2484 MHz is handled separately because it is not spaced 5 MHz from channel 13. For
		// example, 2412 gives (2412-2407)/5 = 1, and 5180 gives 5180/5 - 1000 = 36.
		if (wifiFrequency == 2484) {
			return 14;
		}
		if (wifiFrequency < 2484) {
			return (wifiFrequency - 2407) / 5;
		}
		return wifiFrequency / 5 - 1000;
	}
}
