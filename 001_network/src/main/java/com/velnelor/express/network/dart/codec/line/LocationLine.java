/*
 * Represents one location fix, typed LOCATION, with coordinates, accuracy, optional altitude,
 * speed and course, and the provider that produced it. Validity is delegated to CodecUtils, and
 * each provider check compares against one enum constant. Equals and hashCode look only at date,
 * type, lat, lon, accuracy and provider.
 */
package com.velnelor.express.network.dart.codec.line;

import com.velnelor.express.network.dart.codec.util.CodecUtils;
import com.velnelor.express.network.dart.codec.types.LineType;
import com.velnelor.express.network.dart.codec.types.LocationProviderType;

import java.util.Date;

public class LocationLine extends Line {
    public double lat;
    public double lon;
    public int accuracy;
    public int altitude;
    public int speed;
    /**
     * No constructor here sets this field, so it stays 0 unless assigned directly.
     */
    public int speedByMovement;
    public float course;
    /**
     * This default survives only the date-only constructor; the other two overwrite it with their
     * argument, null included.
     */
    public LocationProviderType provider = LocationProviderType.UNKNOWN;

    public LocationLine(Date date) {
        super(date, LineType.LOCATION);
    }

    /**
     * Altitude, speed and course keep their zero defaults with this constructor.
     */
    public LocationLine(Date date, double lat, double lon, int accuracy, LocationProviderType provider) {
        super(date, LineType.LOCATION);
        this.lat = lat;
        this.lon = lon;
        this.accuracy = accuracy;
        this.provider = provider;
    }

    public LocationLine(Date date, double lat, double lon, int accuracy, int altitude, int speed, float course,
            LocationProviderType provider) {
        super(date, LineType.LOCATION);
        this.lat = lat;
        this.lon = lon;
        this.accuracy = accuracy;
        this.altitude = altitude;
        this.speed = speed;
        this.course = course;
        this.provider = provider;
    }

    public boolean isValid() {
        return CodecUtils.isValidCoordinate(lat, lon);
    }

    public boolean isGps() {
        return provider == LocationProviderType.GPS;
    }

    public boolean isNetwork() {
        return provider == LocationProviderType.NETWORK;
    }

    public boolean isServingCell() {
        return provider == LocationProviderType.SERVING_CELL;
    }

    public boolean isFused() {
        return provider == LocationProviderType.FUSED;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        long temp;
        // The int accuracy is widened to double before hashing, matching the bit comparison in
        // equals. Altitude, speed, course and speedByMovement are left out, so two fixes that
        // differ only there share a hash and compare equal.
        temp = Double.doubleToLongBits(accuracy);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(lat);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(lon);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        result = prime * result + ((provider == null) ? 0 : provider.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        // Line.equals already rejects null, other classes, and differing date or type, so the
        // class check below repeats one of those tests.
        if (!super.equals(obj)) return false;
        if (getClass() != obj.getClass()) return false;
        LocationLine other = (LocationLine) obj;
        if (Double.doubleToLongBits(accuracy) != Double.doubleToLongBits(other.accuracy)) return false;
        if (Double.doubleToLongBits(lat) != Double.doubleToLongBits(other.lat)) return false;
        if (Double.doubleToLongBits(lon) != Double.doubleToLongBits(other.lon)) return false;
        if (provider != other.provider) return false;
        return true;
    }

    @Override
    public String toString() {
        // Prints null in the brackets when date is null, and leaves out altitude, speed and
        // course.
        return "LocationLine [date=" + date + " (" + (date != null ? date.getTime() : null) + "), lat=" + lat
                + ", lon=" + lon + ", accuracy=" + accuracy + ", provider=" + provider + "]";
    }

}
