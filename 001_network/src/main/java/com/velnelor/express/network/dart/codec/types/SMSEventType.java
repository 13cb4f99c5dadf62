package com.velnelor.express.network.dart.codec.types;

public enum SMSEventType {
    UNKNOWN(0),
    INITIATE(1),
    RESPOND(2),
    RANDOM(3),
    MESSAGE_SENT_DLR(4),
    MESSAGE_FAILED_GENERIC_FAILURE(5),
    MESSAGE_FAILED_NO_SERVICE(6),
    MESSAGE_FAILED_NULL_PDU(7),
    MESSAGE_FAILED_RADIO_OFF(8);

    private byte value;
    private SMSEventType(int byteIn) {
        this.value = (byte)(byteIn & 0xFF);
    }

    public byte getVal() {
        return this.value;
    }

    /**
     * fromOrdinal indexes the cached values(), so code 4 gives MESSAGE_SENT_DLR, and a negative
     * code or one above 8 gives UNKNOWN. fromString below needs the exact, case-sensitive constant
     * name.
     */
    private static SMSEventType[] allTypes = SMSEventType.values();
    static public SMSEventType fromOrdinal(byte byteIn) {
        try {
            return allTypes[byteIn];
        } catch (ArrayIndexOutOfBoundsException e) {
            return SMSEventType.UNKNOWN;
        }
    }

    static public SMSEventType fromString(String strIn) {
        try {
            return SMSEventType.valueOf(strIn);
        } catch (Exception e) {
            // Exception for failed to parse enum
        }
        return UNKNOWN;
    }
}
