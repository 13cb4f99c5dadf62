/*
 * Records one HTTP transfer, typed HTTP_EVENT, with its direction, success flag, byte count,
 * duration, thread count, a reported speed and error text. A speed is derived once at construction
 * from duration, bytes and the reported speed through CodecUtils. The public getters recompute
 * speeds on each call rather than read that stored value.
 */
package com.velnelor.express.network.dart.codec.line;

import com.velnelor.express.network.dart.codec.util.CodecUtils;
import com.velnelor.express.network.dart.codec.types.HttpEventType;
import com.velnelor.express.network.dart.codec.types.LineType;

import java.util.Date;

public class HttpEventLine extends Line {

    public HttpEventType httpEventType;
    public boolean wasSuccessful;
    public int bytes;
    public int timeInMs;
    public Integer threads;
    public Double originalSpeedKBps;
    /**
     * Set only by the constructor and read only by toString; later edits to bytes or timeInMs do
     * not update it.
     */
    private Integer speedKBps;
    public String errors;

    public HttpEventLine(Date date, HttpEventType httpEventType, boolean wasSuccessful, int bytes, int timeInMs,
            Integer threads, Double originalSpeedKBps, String errors) {
        super(date, LineType.HTTP_EVENT);
        this.httpEventType = httpEventType;
        this.wasSuccessful = wasSuccessful;
        this.bytes = bytes;
        this.timeInMs = timeInMs;
        this.threads = threads;
        this.originalSpeedKBps = originalSpeedKBps;
        // Must follow the assignments of bytes, timeInMs and originalSpeedKBps, because
        // calculateSpeedKBps reads those fields.
        this.speedKBps = calculateSpeedKBps();
        this.errors = errors;
    }

    /**
     * DOWNLOAD and UPLOAD both go through resolveOverriddenRatio; any other type, null included,
     * yields 0.
     */
    private Integer calculateSpeedKBps() {
        if (httpEventType == HttpEventType.DOWNLOAD) {
            return CodecUtils.resolveOverriddenRatio(timeInMs, bytes, originalSpeedKBps);
        } else if (httpEventType == HttpEventType.UPLOAD) {
            return CodecUtils.resolveOverriddenRatio(timeInMs, bytes, originalSpeedKBps);

        }

        return 0;
    }

    public Integer getDownloadSpeedKBps() {
        return CodecUtils.resolveOverriddenRatio(timeInMs, bytes, originalSpeedKBps);
    }

    /**
     * @return returns originalSpeedKBps as int.
     */
    public int getOriginalSpeedKBps() {
        // A missing reported speed reads as 0, and intValue truncates toward zero, so 12.9 becomes
        // 12.
        if (originalSpeedKBps == null) {
            return 0;
        } else {
            return originalSpeedKBps.intValue();
        }
    }

    @Override
    public String toString() {
        return "HttpEventLine [httpEventType=" + httpEventType + ", wasSuccessful=" + wasSuccessful + ", bytes="
                + bytes + ", timeInMs=" + timeInMs + ", threads=" + threads + ", originalSpeedKBps="
                + originalSpeedKBps + ", speedKBps=" + speedKBps + ", errors=" + errors + ", date=" + date
                + ", type=" + type + "]";
    }

    /**
     * Unlike getDownloadSpeedKBps this calls resolveRatio, and neither getter checks
     * httpEventType.
     */
    public Integer getUploadSpeedKBps() {
        return CodecUtils.resolveRatio(timeInMs, bytes, originalSpeedKBps);
    }

}
