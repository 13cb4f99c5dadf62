/*
 * Makes one blocking GET per getVendor call, with 5-second connect and read timeouts, so call it
 * off the Android UI thread. Every failure and every non-200 or blank answer collapses to null.
 */
package com.velnelor.express.network.dartactivetestinglib;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Asks a MAC-vendor lookup web service for the vendor of one MAC address. The service's base URL
 * is the system property dart.vendorlookup.url; the MAC is appended to it.
 */
public class VendorLookupAPI {
    public static final String URL_PROPERTY = "dart.vendorlookup.url";
    public static final String DEFAULT_URL = "https://api.macvendors.com/";

    private final String mac;

    public VendorLookupAPI(String mac) {
        this.mac = mac;
    }

    /**
     * The body of a 200 answer, or null when the lookup fails or the service does not know the MAC.
     */
    public String getVendor() {
        HttpURLConnection connection = null;
        try {
            // The property is read on every call, so it can change between lookups. URLEncoder
            // turns the MAC's colons into %3A, so "00:11" is sent as "00%3A11".
            String url = System.getProperty(URL_PROPERTY, DEFAULT_URL) + URLEncoder.encode(mac, "UTF-8");
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            // Any status but 200, including a not-found answer, returns null without reading the
            // body.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                return null;
            BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            StringBuilder body = new StringBuilder();
            String line;
            while ((line = in.readLine()) != null) {
                // readLine drops line breaks, so a multi-line body is joined without separators.
                body.append(line);
            }
            in.close();
            String vendor = body.toString().trim();
            // A body that is blank after trimming counts as an unknown MAC.
            return vendor.isEmpty() ? null : vendor;
        } catch (Exception e) {
            Log.d("DART_LANSCAN", "Exception in VendorLookupAPI", e);
            return null;
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }
}
