/*
 * Clock helpers: the local hour of day from 0 to 23, and whole seconds elapsed since a millisecond
 * timestamp, returning null for null.
 */
package com.velnelor.express.network.dartcrowdsourcinglib;

import java.util.Calendar;
import java.util.Date;

public class TimeUtils {

    public static int getCurrentHour() {
        return Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
    }
    public static Integer secondsSince(Long time){
        if (time == null)
            return null;

        return (int) ((new Date().getTime() - time)/1000);
    }

}
