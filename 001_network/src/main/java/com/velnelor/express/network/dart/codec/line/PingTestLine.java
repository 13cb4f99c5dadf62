/*
 * Holds a ping test summary under PING_TEST; only the date is set, so totalPingTime and count
 * start at zero.
 */
package com.velnelor.express.network.dart.codec.line;

import com.velnelor.express.network.dart.codec.types.LineType;

import java.util.Date;

public class PingTestLine extends Line {
    public float totalPingTime;
    public int count;

    public PingTestLine(Date date) {
        super(date, LineType.PING_TEST);
    }
}
