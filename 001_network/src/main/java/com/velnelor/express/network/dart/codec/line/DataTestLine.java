/*
 * Describes one data test event, typed DATA_TEST, with its state, thread id, byte length, elapsed
 * milliseconds, URL and error text. Equality comes from Line, so two events with the same date
 * compare equal whatever their test fields.
 */
package com.velnelor.express.network.dart.codec.line;

import com.velnelor.express.network.dart.codec.types.DataTestState;
import com.velnelor.express.network.dart.codec.types.LineType;

import java.util.Date;

public class DataTestLine extends Line {
    public DataTestState state;
    public int threadId;
    public int length;
    public int timeMs;
    public String url;
    public String error;

    /**
     * Only the date is set; state, url and error stay null and the counters zero until the public
     * fields are assigned.
     */
    public DataTestLine(Date date) {
        super(date, LineType.DATA_TEST);
    }

    public DataTestLine(Date date, DataTestState state, int threadId, int length, int timeMs, String url, String error) {
        super(date, LineType.DATA_TEST);
        this.state = state;
        this.threadId = threadId;
        this.timeMs = timeMs;
        this.length = length;
        this.url = url;
        this.error = error;
    }

    @Override
    public String toString() {
        return "DataTestLine [state=" + state + ", threadId=" + threadId + ", length=" + length + ", timeMs="
                + timeMs + ", url=" + url + ", error=" + error + ", date=" + date + ", type=" + type
                + "]";
    }
}
