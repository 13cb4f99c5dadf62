/*
 * Reads battery charge, charger state and screen state on demand, with no receiver kept
 * registered. The two battery queries read the sticky ACTION_BATTERY_CHANGED broadcast, and the
 * screen query asks PowerManager. Each method swallows any exception and returns its default
 * instead: -1 for the level, false for the booleans.
 */
package com.velnelor.express.network.dartpassivecollectorlib.battery;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.PowerManager;

public class BatteryLevel {

    private Context context = null;


    /*
     * Constructor to create feature
     */
    public BatteryLevel(Context context)
    {
        this.context = context;
    }


    /*
     * Battery Detection
     */
    public int batteryLevel()
    {
        int batteryLevel = -1;
        try {
            // Passing a null receiver returns the last sticky intent without registering anything.
            // If that intent is null, the getIntExtra call throws, the catch swallows it, and the
            // result stays -1.
            Intent batteryIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

            if (level >= 0 && scale > 0) {
                // Scales the raw level to a percentage with integer division, so level 45 of scale
                // 50 gives 90, and level 1 of scale 3 gives 33 after truncation.
                batteryLevel = (level * 100) / scale;
            }
        } catch (Exception e) {}

        return batteryLevel;
    }


    public boolean isConnected()
    {
        boolean connected = false;

        try {
            Intent batteryIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            if (batteryIntent == null) {
                connected = false;
            } else {
                int plugged = batteryIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
                // Only AC and USB count as connected; any other EXTRA_PLUGGED value, including the
                // -1 default when the extra is absent, gives false.
                connected = (plugged == BatteryManager.BATTERY_PLUGGED_AC) ||
                        (plugged == BatteryManager.BATTERY_PLUGGED_USB);
            }
        } catch (Exception e) {}

        return connected;
    }

    public boolean isScreenOn()
    {
        boolean isScreenOn = false;

        try {
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            isScreenOn = powerManager.isScreenOn();
        } catch (Exception e) {}

        return isScreenOn;
    }

}
