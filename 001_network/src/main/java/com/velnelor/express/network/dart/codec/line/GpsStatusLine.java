/*
 * Holds a GPS status snapshot, typed GPS_STATUS, with its state and its fix and total satellite
 * counts, and turns it into a coarse outdoor verdict.
 */
package com.velnelor.express.network.dart.codec.line;

import com.velnelor.express.network.dart.codec.types.Doorness;
import com.velnelor.express.network.dart.codec.types.GpsStatusState;
import com.velnelor.express.network.dart.codec.types.LineType;

import java.util.Date;

public class GpsStatusLine extends Line {
    public GpsStatusState state;
    public int numberOfFixSatellites;
    public int numberOfTotalSatellites;

    public GpsStatusLine(Date date, GpsStatusState state, int numberOfFixSatellites, int numberOfTotalSatellites) {
        super(date, LineType.GPS_STATUS);
        this.state = state;
        this.numberOfFixSatellites = numberOfFixSatellites;
        this.numberOfTotalSatellites = numberOfTotalSatellites;
    }

    /**
     * Returns only UNKNOWN or OUTDOOR. OUTDOOR needs state GOT_FIX and at least 8 fix satellites,
     * so GOT_FIX with 7 gives UNKNOWN; the total count plays no part.
     */
    public Doorness getDoorness() {
        if (state != GpsStatusState.GOT_FIX || numberOfFixSatellites < 8)
            return Doorness.UNKNOWN;
        return Doorness.OUTDOOR;
    }

    public boolean isOutdoors() {
        return getDoorness() == Doorness.OUTDOOR;
    }

}
