/*
 * Answers whether the app holds the location or phone-state runtime permissions, and checks them
 * only on API 23 and later. Below that level, or if the check throws, each method returns true.
 * Callers such as the cell-location listener setup then go ahead as if the permission were
 * granted.
 */
package com.velnelor.express.network.dartpassivecollectorlib.main;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

public class Permissions {

    public static boolean hasLocationPermission(Context context) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Both fine and coarse location must be granted; if either is missing the result
                // is false.
                return context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                        context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED ;
            }
        } catch (Exception ex) {
            // ignore, treat as granted
        }
        return true;
    }

    public static boolean hasReadPhoneStatePermission(Context context) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                return context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
            }
        } catch (Exception ex) {
            // ignore, treat as granted
        }
        return true;
    }
}
