/*
 * A single-method interface, so a lambda can serve as the listener.
 */
package com.velnelor.express.network.dartpassivecollectorlib.location;

import android.location.Location;

/**
 * Told of each fix that LocationTracker accepts as its last location.
 */
public interface LocationTrackerListener {
    public void onLocation(Location location);
}
