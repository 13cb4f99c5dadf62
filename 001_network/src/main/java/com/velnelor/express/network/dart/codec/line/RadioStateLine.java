/*
 * Records whether the radio connection is up, typed RADIO_STATE, with its raw IP address bytes and
 * IMSI.
 */
package com.velnelor.express.network.dart.codec.line;

import com.velnelor.express.network.dart.codec.util.CodecUtils;
import com.velnelor.express.network.dart.codec.types.LineType;

import java.util.Date;

public class RadioStateLine extends Line {
    public boolean isUp;
    public byte[] ipAddress;
    public String imsi;

    public RadioStateLine(Date date, boolean isUp, byte[] ipAddress, String imsi) {
        super(date, LineType.RADIO_STATE);
        this.isUp = isUp;
        this.ipAddress = ipAddress;
        this.imsi = imsi;
    }

    /**
     * Formats the stored bytes through CodecUtils.formatIpv4Address on each call; the array itself
     * is kept as given.
     */
    public String getIpAddress() {
        return CodecUtils.formatIpv4Address(ipAddress);
    }
}
