/*
 * Finds an IP address on the device's non-Wi-Fi interfaces and whether that interface is up. Each
 * lookupRadioIpAddress call resets both results, scans every interface and keeps the last address
 * that qualifies. The getters return what the latest lookup stored; before the first lookup they
 * return false and null.
 */
package com.velnelor.express.network.dartpassivecollectorlib.radio;

import android.content.Context;
import android.util.Log;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

import static com.velnelor.express.network.dartpassivecollectorlib.main.Config.DART_LOG_TAG;

public class RadioIpAddress {

    private boolean infUp;
    private byte[] radioIpBytes;

    public RadioIpAddress(Context context) {
    }

    public void lookupRadioIpAddress() {
        infUp = false;
        // The result stays as four zero bytes when no interface qualifies.
        radioIpBytes = new byte[4];
        try {
            Enumeration<NetworkInterface> nets = null;
            if (NetworkInterface.getNetworkInterfaces() != null) {
                nets = NetworkInterface.getNetworkInterfaces();
            } else {
                return;
            }
            while (nets.hasMoreElements()) {      // skip wlan interfaces; keep the last non-loopback, non-usb, non-scoped address
                NetworkInterface netint = nets.nextElement();
                if ( (netint == null) || (netint != null && netint.getName().contains("wlan"))) {
                    continue;
                }
                Enumeration<InetAddress> inetAddresses = netint.getInetAddresses();
                while (inetAddresses.hasMoreElements()) {
                    InetAddress inetAddress = inetAddresses.nextElement();
                    if (inetAddress != null && !inetAddress.isLoopbackAddress() && !netint.getName().contains("usb") && !inetAddress.getHostAddress().contains("%") ) {
                        // getAddress gives 4 bytes for IPv4 and 16 for IPv6, so the length of the
                        // returned array depends on which kind of address was seen last.
                        radioIpBytes = inetAddress.getAddress();
                        infUp = netint.isUp();
                    }
                }
            }
        } catch (Exception e) {
            // A failure during the scan is only logged, and the fields keep whatever was set
            // before it.
            Log.i(DART_LOG_TAG, "Exception in getRadioIpAddress: " + e.toString());
        }
    }

    public boolean getInfUp() {
        return infUp;
    }

    public byte[] getRadioIpAddress() {
        return radioIpBytes;
    }
}
