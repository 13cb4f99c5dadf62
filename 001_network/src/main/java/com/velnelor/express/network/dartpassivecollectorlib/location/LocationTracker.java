/*
 * Tracks device location through three LocationManager listeners (GPS, network and passive), which
 * all feed handleLocation. That method drops near-duplicate fixes, stores the accepted one, logs
 * it and notifies an optional LocationTrackerListener. requestUpdates first seeds a fix from
 * last-known locations under five minutes old, then registers providers according to a GpsLevel.
 * stopListening removes and nulls the listeners, so startGps, stopGps, provider re-enable,
 * out-of-service status and rebootLocationProviders all restart by pairing stopListening with
 * requestUpdates. A GPS fix arriving while GPS is not requested turns network requests off and
 * reboots the providers. Provider problems raise a one-shot unavailable flag, and a GPS status
 * listener logs start, stop and satellite counts for fresh fixes.
 */
package com.velnelor.express.network.dartpassivecollectorlib.location;

import android.content.Context;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import com.velnelor.express.network.dart.codec.types.GpsStatusState;
import com.velnelor.express.network.dart.codec.types.LocationProviderType;
import com.velnelor.express.network.dartpassivecollectorlib.log.Logger;
import com.velnelor.express.network.dartpassivecollectorlib.main.Config;
import com.velnelor.express.network.dartpassivecollectorlib.main.Permissions;
import com.velnelor.express.network.dartpassivecollectorlib.radio.Utils;

import java.util.Date;

import static com.velnelor.express.network.dartpassivecollectorlib.main.Config.DART_LOG_TAG;

public class LocationTracker {

    private android.content.Context context = null;
    private LocationManager locationManager = null;

    private Logger logger = null;

    /**
     * These three request settings are replayed by every restart path, so they must reflect what
     * was last requested.
     */
    private GpsLevel gpsLevel;
    private boolean networkEnabled;
    private boolean gpsActive = false;
    /**
     * Acts as a one-shot flag that isLocationTemporarilyUnavailable clears when it reads it.
     */
    private boolean locationUnavailable;
    private String unavailableReason;

    private LocationListener gpsListener;
    private LocationListener networkListener;
    private LocationListener passiveListener;
    private GpsStatusListener gpsStatusListener;

    /**
     * The no-argument Handler constructor binds to the Looper of the constructing thread, so the
     * tracker must be constructed on a thread that has one.
     */
    private Handler handler = new Handler();
    private Handler fakeHandler = new Handler();

    /**
     * Becomes true when a fix is accepted and returns to false only through clearAll.
     */
    private boolean gotResults;
    private Location lastLocation;
    private Location lastGpsLocation;
    /**
     * Becomes true on the first accepted fix; no method here sets it back to false.
     */
    private boolean locationAvailable;

    private LocationTrackerListener listener;

    public LocationTracker(Context context, Logger logger)
    {
        this.context = context;

        this.logger = logger;

        lastLocation = null;

        clearAll();

        // Get a reference to the LocationManager object.
        locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);

        // The listeners are created up front, but stopListening nulls them, and requestUpdates
        // recreates any that are null.
        gpsListener = new GpsListener();
        networkListener = new NetworkListener();
        passiveListener = new PassiveListener();
        gpsStatusListener = new GpsStatusListener();
    }

    public void setListener(LocationTrackerListener listener)
    {
        this.listener = listener;
    }

    public void startListening(boolean enableNetwork, boolean enableGps, GpsLevel level)
    {

        // Stored before requesting so that later restarts can replay the same configuration.
        this.networkEnabled = enableNetwork;
        this.gpsActive = enableGps;
        this.gpsLevel = level;

        if (enableGps == true)
        {
            logger.printDebugLine("Requesting GPS fixes");
        }

        // Clearing the previous fixes makes the next fix pass the duplicate filter, but the
        // seeding inside requestUpdates may refill them at once.
        lastLocation = null;
        lastGpsLocation = null;

        requestUpdates(enableNetwork, enableGps, level);
    }


    /**
     * Each listener is nulled after removal; requestUpdates recreates them. Exceptions are
     * swallowed.
     */
    public void stopListening()
    {
        try {
            if (gpsListener != null) {
                locationManager.removeUpdates(gpsListener);
                gpsListener = null;
            }

            if (networkListener != null) {
                locationManager.removeUpdates(networkListener);
                networkListener = null;
            }

            if (passiveListener != null) {
                locationManager.removeUpdates(passiveListener);
                passiveListener = null;
            }

            // The status listener is never nulled, so the same instance is removed here and added
            // again on the next request.
            locationManager.removeGpsStatusListener(gpsStatusListener);
        } catch (Exception e) {
        }
    }

    public boolean gotLocationResults()
    {
        return gotResults;
    }

    /**
     * Returns a time only while GPS is not requested, when a GPS-provider fix can only have come
     * from the passive listener or last-known seeding; otherwise it returns null.
     */
    public Long getLastPassiveGpsTime()
    {
        Long time = null;

        if (gpsActive == false)
        {
             if (lastGpsLocation != null)
             {
                 time = lastGpsLocation.getTime();
             }
        }

        return time;
    }

    public void clearAll()
    {
        gotResults = false;
    }

    // Reboot the location subsystem
    public void rebootLocationProviders()
    {
        // The restart is posted rather than run inline, so it runs after the current callback
        // returns, on the handler's thread, reading the fields as they stand at that moment.
        handler.post(new Runnable() {

            @Override
            public void run() {
                    if (locationManager != null)
                    {
                        stopListening();
                        requestUpdates(networkEnabled, gpsActive, gpsLevel);
                    }
            }
        });
    }


    private boolean loadLastGpsLocation()
    {
        boolean loaded = false;
        try {
            // The permission check comes first because getLastKnownLocation throws
            // SecurityException without location permission.
            if ((locationManager != null) && (Permissions.hasLocationPermission(context)))
            {
                Location location = locationManager.
                        getLastKnownLocation(LocationManager.GPS_PROVIDER);

                // The age limit is 1000*60*5 = 300000 ms, compared in wall-clock milliseconds: a
                // fix 240000 ms old is used, and one 360000 ms old is ignored. A seeded fix goes
                // through handleLocation, so it is filtered and reported like a live fix.
                if ((location != null) &&
                        ((new Date().getTime() - location.getTime()) < 1000 * 60 * 5)) {
                    logger.printDebugLine("Got GPS Provider last location. Last Time: " + location.getTime());

                    handleLocation(location);
                    loaded = true;
                }

            }
        } catch (Exception e) {
        }
        return loaded;
    }

    /**
     * Mirrors loadLastGpsLocation, but for the network provider's last fix, with the same
     * five-minute limit.
     */
    private boolean loadLastNetworkLocation()
    {
        boolean loaded = false;
        try {
            if ((locationManager != null) && (Permissions.hasLocationPermission(context)))
            {
                Location location = locationManager.
                        getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

                if ((location != null) &&
                        ((new Date().getTime() - location.getTime()) < 1000 * 60 * 5)) {
                    logger.printDebugLine("Got Network Provider last location. Last Time: " + location.getTime());

                    handleLocation(location);
                    loaded = true;
                }

            }
        } catch (Exception e) {
        }
        return loaded;
    }


    // Method for requesting location updates from the Location Manager.
    private void requestUpdates(boolean enableNetwork, boolean enableGps, GpsLevel level)
    {

        // Attempt to grab a previous GPS fix, falling back to a previous Network fix.
        // If only a recent Network fix was found, don't request any further network location updates.
        if (!loadLastGpsLocation() && loadLastNetworkLocation()) {
            // Because of the short-circuit, a successful GPS seed skips the network lookup and
            // leaves enableNetwork as it was passed.
            logger.printDebugLine("Already have a location - not requesting anymore network locations");
            enableNetwork = false;
        }

        if  (Permissions.hasLocationPermission(context))
        {
            try {
                if (locationManager != null) {

                    if (enableGps) {

                        if (gpsListener == null) gpsListener = new GpsListener();

                        // minTime is in milliseconds and minDistance in metres: LOW asks for
                        // 900000 ms and 2000 m, MEDIUM for 180000 ms and 200 m, HIGH for 30000 ms
                        // and 50 m. A null level throws here; the catch logs it, and network and
                        // passive registration are skipped.
                        switch (level)
                        {
                            case GPS_LOW:
                                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                                               1000 * 60 * 15, 2000, gpsListener);
                                break;

                            case GPS_MEDIUM:
                                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                                               1000 * 60 * 3, 200, gpsListener);
                                break;

                            case GPS_HIGH:
                                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                                               1000 * 30, 50, gpsListener);
                                break;
                        }


                        logger.printDebugLine("Requesting GPS locations");
                    }

                    if (enableNetwork)
                    {
                        logger.printDebugLine("Requesting Network locations");

                        if (networkListener == null) networkListener = new NetworkListener();

                        // A minTime and minDistance of zero ask for every network fix the provider
                        // produces.
                        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                                        0, 0, networkListener);
                    }


                    // The passive provider is registered whatever the flags say; it receives fixes
                    // that other clients request without starting any provider itself.
                    if (passiveListener == null) passiveListener = new PassiveListener();

                    locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER,
                                    0, 0, passiveListener);


                    // Added on each call; stopListening removes it.
                    locationManager.addGpsStatusListener(gpsStatusListener);

                }
            } catch (Exception e) {
                if (logger != null)
                    logger.printDebugLine("Error: cannot request location updates: " + e.getMessage());
            }
        }

    }

    public void startGps(GpsLevel level)
    {
        // Restarts only when GPS is off or the level changes, and always re-enables network
        // requests.
        if ((gpsActive != true) || (gpsLevel != level))
        {
            Log.i(DART_LOG_TAG, "Starting GPS. Level: " + level);
            stopListening();
            requestUpdates(true, true, level);
            gpsActive = true;
            gpsLevel = level;
        }

    }

    public void stopGps()
    {
        if (gpsActive != false)
        {
            Log.i(DART_LOG_TAG, "Stopping GPS");
            stopListening();
            // Drops GPS but keeps network and passive requests, and resets the stored level to
            // GPS_LOW.
            requestUpdates(true, false, GpsLevel.GPS_LOW);
            gpsActive = false;
            gpsLevel = GpsLevel.GPS_LOW;
        }
    }

    public boolean isGpsActive()
    {
        return gpsActive;
    }

    /**
     * Only a GPS-active tracker unregisters here; with GPS off, network and passive requests stay
     * registered while paused.
     */
    public void onPause()
    {
        if (gpsActive)
        {
            logger.printDebugLine("LocationTracker onPause called - removing GPS updates");
            stopListening();
        }
    }

    /**
     * Replays the stored settings, mirroring onPause, so it acts only when GPS was active.
     */
    public void onResume()
    {
        if (gpsActive)
        {
            logger.printDebugLine("LocationTracker onResume called - requesting GPS updates");
            requestUpdates(networkEnabled, gpsActive, gpsLevel);
        }
    }


    public enum GpsLevel {
        GPS_LOW(1), GPS_MEDIUM(2), GPS_HIGH(3);

        private int value;

        private GpsLevel(int value)
        {
            this.value = value;
        }

        public int getVal()
        {
            return value;
        }

        /**
         * Reverses getVal: 2 gives GPS_MEDIUM, and any value outside 1 to 3, such as 4, gives
         * null.
         */
        public static GpsLevel fromInteger(int x)
        {
            switch (x)
            {
                case 1:
                    return GPS_LOW;
                case 2:
                    return GPS_MEDIUM;
                case 3:
                    return GPS_HIGH;
            }

            return null;
        }

    }

    /**
     * The three listener classes delegate identically to the shared handlers; separate instances
     * let each provider's updates be removed on their own.
     */
    private class GpsListener implements LocationListener {
        @Override
        public void onLocationChanged(Location location) {
            handleLocation(location);
        }

        @Override
        public void onProviderDisabled(String provider) {
            handleProviderDisabled(provider);
        }

        @Override
        public void onProviderEnabled(String provider) {
            handleProviderEnabled(provider);
        }

        @Override
        public void onStatusChanged(String provider, int status,
                                    Bundle extras) {
            handleStatusChanged(provider, status, extras);
        }
    }


    private class NetworkListener implements LocationListener {
        @Override
        public void onLocationChanged(Location location) {
            handleLocation(location);
        }

        @Override
        public void onProviderDisabled(String provider) {
            handleProviderDisabled(provider);
        }

        @Override
        public void onProviderEnabled(String provider) {
            handleProviderEnabled(provider);
        }

        @Override
        public void onStatusChanged(String provider, int status,
                                    Bundle extras) {
            handleStatusChanged(provider, status, extras);
        }
    }


    private class PassiveListener implements LocationListener {
        @Override
        public void onLocationChanged(Location location) {
            handleLocation(location);
        }

        @Override
        public void onProviderDisabled(String provider) {
            handleProviderDisabled(provider);
        }

        @Override
        public void onProviderEnabled(String provider) {
            handleProviderEnabled(provider);
        }

        @Override
        public void onStatusChanged(String provider, int status,
                                    Bundle extras) {
            handleStatusChanged(provider, status, extras);
        }
    }

    private class GpsStatusListener implements GpsStatus.Listener {

        /**
         * Holds the lastLocationTime of the fix whose satellite counts were already logged, so
         * each accepted fix is logged at most once.
         */
        private long lastFixTime = 0;

        @Override
        public void onGpsStatusChanged(int event)
        {
            switch (event) {

                case GpsStatus.GPS_EVENT_STARTED:
                    logger.printGpsStatusLine(GpsStatusState.STARTED, 0, 0);
                    break;

                case GpsStatus.GPS_EVENT_STOPPED:
                    logger.printGpsStatusLine(GpsStatusState.STOPPED, 0, 0);
                    break;

                case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
                    // Update the number of satellites seen if there is a recent location fix

                    if (lastLocation != null) {
                        // Example: a fix accepted at elapsedRealtime 100000 is logged by a status
                        // event at 115000, since 15000 < 20000. Later events for the same fix are
                        // skipped by the lastFixTime check, and nothing is logged from 120000 on.
                        boolean recentFix = (SystemClock.elapsedRealtime()- lastLocationTime) < 1000 * 20;
                        if ((recentFix) && (lastFixTime != lastLocationTime))
                        {
                            lastFixTime = lastLocationTime;

                            int usedCount = 0;
                            int totalCount = 0;
                            // Passing null makes getGpsStatus return a new GpsStatus object to
                            // iterate.
                            GpsStatus status = locationManager.getGpsStatus(null);
                            for (GpsSatellite sat : status.getSatellites()) {
                                totalCount++;
                                if (sat.usedInFix()) {
                                    usedCount++;
                                }
                            }

                            logger.printGpsStatusLine(GpsStatusState.GOT_FIX, usedCount, totalCount);
                        }
                    }

                    break;
            }
        }

    };


    public Location getLastLocation()
    {
        return lastLocation;
    }


    /**
     * The int casts truncate toward zero, so an accuracy of 12.9 m is logged as 12. A provider
     * string that LocationProviderType does not recognise is still logged, with type UNKNOWN.
     */
    public void printLastLocation() {

        if (lastLocation != null) {

            LocationProviderType type = LocationProviderType.fromString(lastLocation.getProvider());
            if (type == LocationProviderType.UNKNOWN )
            {
                logger.printDebugLine("Unknown LocationProvider: " + lastLocation.getProvider());
            }

            logger.printLocationLine(
                    lastLocation.getLatitude(),
                    lastLocation.getLongitude(),
                    (int) lastLocation.getAccuracy(),
                    (int) lastLocation.getAltitude(),
                    (int) lastLocation.getSpeed(),
                    lastLocation.getBearing(),
                    type);
        }
    }

    /**
     * Reads and clears the flag: the first call after a disable or out-of-service event returns
     * true, and later calls return false until another event. The reason string is not cleared.
     */
    public boolean isLocationTemporarilyUnavailable()
    {
        boolean unavail = locationUnavailable;
        locationUnavailable = false;
        return unavail;
    }

    public String getLocationTemporarilyUnavailableReason()
    {
        return unavailableReason;
    }

    /**
     * Builds a location with provider "POINT_LOCATION", fixed coordinates and a 20 m accuracy,
     * then sends it through handleLocation, so it is filtered and reported like a real fix.
     */
    private Runnable fakeLocationRunnable = new Runnable() {

        @Override
        public void run() {
            Log.i("FAKE", "Fake Location!");

            Location location = new Location("POINT_LOCATION");
            location.setLatitude(-33.784);
            location.setLongitude(151.121);
            location.setAccuracy(20.0f);

            handleLocation(location);
        }

    };

    public void fakeLocation()
    {
        // Each call posts one more run after 3000 ms, on a handler separate from the restart
        // handler.
        fakeHandler.postDelayed(fakeLocationRunnable, 3000);
    }

    public boolean isLocationAvailable()
    {
        return locationAvailable;
    }

    private void handleLocation(Location location)
    {
        try {
            if (location != null)
            {
                // If it's the first location of this series, or different but better accuracy, save it
                // If it's a second or subsequent result at pretty much the exact same place, don't update the time.
                // If it's reasonably close to the previous, but not accurate enough, don't update the time.
                boolean isLocComparable = false, isGreaterAcc = false, isRecent = false;

                if (lastLocation != null) {
                    // The previous fix is replaced unless all three tests hold: the position is
                    // similar at tolerance 0.0001, the new accuracy value exceeds half the old,
                    // and the time gap is under the configured minimum. With a previous accuracy
                    // of 20, a new accuracy of 15 passes that test (15 > 10) and the fix can be
                    // dropped, while 8 fails it and the fix is accepted.
                    isLocComparable = Utils.similarLocation(location.getLatitude(), location.getLongitude(), lastLocation.getLatitude(), lastLocation.getLongitude(), 0.0001);
                    isGreaterAcc = location.getAccuracy() > lastLocation.getAccuracy()/2;
                    // 15 minutes between fix timestamps.
                    isRecent = location.getTime() - lastLocation.getTime() < Config.MIN_TIME_BETWEEN_SAME_LOCATION_FIXES;
                }

                if ((lastLocation == null) || ((isLocComparable == false) || (isGreaterAcc == false) || (isRecent == false))) {

                    lastLocation = location;
                    // Stores the receipt time from the monotonic elapsed clock, not the fix's own
                    // time, because GpsStatusListener measures freshness against elapsedRealtime.
                    lastLocationTime = SystemClock.elapsedRealtime();
                    boolean gpsBoost = false;

                    // Remember the last GPS location. A GPS fix while GPS isn't requested
                    // stops further network location requests.
                    if ((location.getProvider() != null) && (location.getProvider().equals(LocationManager.GPS_PROVIDER))) {
                        lastGpsLocation = location;

                        if (gpsActive == false) {
                            gpsBoost = true;
                        }
                    }
                    // Logging happens before gotResults is set and before the external listener is
                    // notified.
                    printLastLocation();

                    gotResults = true;

                    // networkEnabled is cleared before the reboot because the posted runnable
                    // reads it. gpsActive stays false, so the reboot registers only passive
                    // updates.
                    if (gpsBoost) {
                        networkEnabled = false;
                        rebootLocationProviders();
                    }

                    if (locationAvailable == false) {
                        locationAvailable = true;
                    }

                    // The listener runs on the thread that delivered the fix, and any exception it
                    // throws is caught and logged below.
                    if (listener != null)
                        listener.onLocation(location);

                }
            }
        }
        catch (Exception e)
        {
            // Catch all exceptions - for safety
            Log.i(DART_LOG_TAG, "Exception thrown in onLocationChanged:", e);
            logger.printDebugLine("Exception thrown in onLocationChanged:" + e.getMessage());
        }
    }

    /**
     * Set only when handleLocation accepts a fix, and read by GpsStatusListener.
     */
    private long lastLocationTime = 0;

    private void handleProviderDisabled(String provider)
    {
        logger.printDebugLine("LocationTracker onProviderDisabled called. Provider: " + provider);

        // A disable of any provider, whether network, passive or GPS, sets the same flag and
        // reason string.
        locationUnavailable = true;
        unavailableReason = "GPS Provider disabled";
    }

    private void handleProviderEnabled(String provider)
    {
        // Re-request updates now that a provider is available.

        logger.printDebugLine("LocationTracker onProviderEnabled called. Provider: " + provider);
        // Removes the current listeners and re-registers from the stored settings, so a provider
        // that was just enabled gets requested.
        stopListening();
        requestUpdates(networkEnabled, gpsActive, gpsLevel);
    }

    private void handleStatusChanged(String provider, int status, Bundle extras)
    {
        boolean restart = false;

        // Restart location updates when a provider goes out of service.
        if (status == LocationProvider.OUT_OF_SERVICE) {
            logger.printDebugLine("LocationTracker onStatusChanged called. Provider: " + provider + " Status: OUT_OF_SERVICE");

            locationUnavailable = true;
            unavailableReason = "GPS Out of Service";

            restart = true;
        }


        // Only OUT_OF_SERVICE triggers a restart; AVAILABLE and TEMPORARILY_UNAVAILABLE statuses
        // are ignored.
        if (restart)
        {
            stopListening();
            requestUpdates(networkEnabled, gpsActive, gpsLevel);
        }
    }

}
