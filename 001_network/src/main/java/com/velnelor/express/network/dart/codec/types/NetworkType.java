/*
 * Maps each data network type to a one-byte code and back again.
 */
package com.velnelor.express.network.dart.codec.types;

/**
 * The telephony data network type; each code is the TelephonyManager.NETWORK_TYPE_* value of the
 * same name.
 */
public enum NetworkType {
    UNKNOWN(0), GPRS(1), EDGE(2), UMTS(3), CDMA(4), EVDO_0(5), EVDO_A(6), ONE_X_RTT(7),
    HSDPA(8), HSUPA(9), HSPA(10), IDEN(11), EVDO_B(12), LTE(13), EHRPD(14), HSPAP(15),
    GSM(16), TD_SCDMA(17), IWLAN(18), LTE_CA(19), NR(20);

    private byte value;
    private NetworkType(int byteIn) {
        // All codes are 0 to 20, so the mask and cast leave them unchanged.
        this.value = (byte)(byteIn & 0xFF);
    }

    public byte getVal() {
        return this.value;
    }

    /**
     * values() returns a new array on each call, so one copy is kept for lookups.
     */
    private static NetworkType[] allTypes = NetworkType.values();
    /**
     * Positions equal getVal() here (0 to 20); negative or larger input gives UNKNOWN.
     */
    static public NetworkType fromOrdinal(byte byteIn) {
        try {
            // Lookup by index relies on declaration order matching the codes.
            return allTypes[byteIn];
        } catch (ArrayIndexOutOfBoundsException e) {
            return NetworkType.UNKNOWN;
        }
    }
}
