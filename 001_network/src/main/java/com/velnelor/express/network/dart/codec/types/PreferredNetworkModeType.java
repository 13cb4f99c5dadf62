/*
 * Lists preferred network modes, each with a byte code, and turns bytes or constant names back
 * into a mode, falling back to LTE_GSM_WCDMA_AUTO when the input matches nothing.
 */
package com.velnelor.express.network.dart.codec.types;

public enum PreferredNetworkModeType {
    GSM_WCDMA_PREFERRED(0),
    GSM_ONLY(1),
    WCDMA_ONLY(2),
    GSM_WCDMA_AUTO(3),
    CDMA_EVDO_AUTO(4),
    CDMA_WITHOUT_EVDO(5),
    EVDO_ONLY(6),
    GLOBAL(7),
    LTE_GSM_WCDMA_AUTO(9);  // Default network mode

    private byte value;
    private PreferredNetworkModeType(int byteIn) {
        this.value = (byte)(byteIn & 0xFF);
    }

    public byte getVal() {
        return this.value;
    }

    /**
     * fromOrdinal indexes this by ordinal, not by getVal: LTE_GSM_WCDMA_AUTO sits at index 8
     * though its code is 9, so fromOrdinal(8) gives it directly and fromOrdinal(9) gives it
     * through the out-of-range fallback; negative bytes also fall back.
     */
    private static PreferredNetworkModeType[] allModes = PreferredNetworkModeType.values();
    static public PreferredNetworkModeType fromOrdinal(byte byteIn) {
        try {
            return allModes[byteIn];
        } catch (ArrayIndexOutOfBoundsException e) {
            return LTE_GSM_WCDMA_AUTO;
        }
    }

    static public PreferredNetworkModeType fromString(String strIn) {
        try {
            return PreferredNetworkModeType.valueOf(strIn);
        } catch (Exception e) {
            // Exception for failed to parse enum
        }

        return LTE_GSM_WCDMA_AUTO;
    }
}
