/*
 * Holds the outcome of a LAN scan: a device count and an array of LanDevice entries. The caller
 * chooses the line type instead of it being fixed.
 */
package com.velnelor.express.network.dart.codec.line;

import com.velnelor.express.network.dart.codec.types.LanDevice;
import com.velnelor.express.network.dart.codec.types.LineType;

import java.util.Arrays;
import java.util.Date;

public class LanScanLine extends Line {
    /**
     * The constructor always overwrites this initializer, and the count is not checked against the
     * array length.
     */
    public int totalLanDevices = 0;
    public LanDevice[] lanDeviceArray;

    public LanScanLine(Date date, LineType lineType, int totalLanDevices, LanDevice[] lanDeviceArray) {
        super(date, lineType);

        this.totalLanDevices = totalLanDevices;
        this.lanDeviceArray = lanDeviceArray;
    }

    @Override
    public String toString() {
        return "LanScanLine [totalLanDevices=" + totalLanDevices + ", lanDeviceArray="
                + Arrays.toString(lanDeviceArray) + ", date=" + date + ", type=" + type + "]";
    }

}
