/*
 * Models an activity entry of the parsed line stream, always typed ACTIVITY through the base
 * constructor. The five text fields are public and mutable. Equality and hashing come from Line,
 * so they depend only on date and type, not on these texts.
 */
package com.velnelor.express.network.dart.codec.line;

import com.velnelor.express.network.dart.codec.types.LineType;

import java.util.Date;

public class ActivityLine extends Line {
    public String activityType;
    public String heading;
    public String summary;
    public String key;
    public String value;

    /**
     * Sets only the activity type; heading, summary, key and value stay null.
     */
    public ActivityLine(Date date, String activityType) {
        super(date, LineType.ACTIVITY);
        this.activityType = activityType;
    }

    public ActivityLine(Date date, String activityType, String heading, String summary, String key, String value) {
        super(date, LineType.ACTIVITY);
        this.activityType = activityType;
        this.heading = heading;
        this.summary = summary;
        this.key = key;
        this.value = value;
    }

    @Override
    public String toString() {
        return "ActivityLine [activityType=" + activityType + ", heading=" + heading + ", summary="
                + summary + ", key=" + key + ", value=" + value + ", date=" + date + ", type=" + type
                + "]";
    }

}
