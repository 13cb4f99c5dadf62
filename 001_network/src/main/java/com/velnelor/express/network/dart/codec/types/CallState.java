/*
 * Maps call-state codes and names to constants, with UNKNOWN as the fallback for any input that
 * matches nothing.
 */
package com.velnelor.express.network.dart.codec.types;

public enum CallState {
    UNKNOWN(0x00), 
    START(0x01), 
    END_SUCCESSFUL(0x02), 
    END_CALL_DROP(0x03), 
    OFFHOOK(0x04), 
    DIALING(0x05), 
    ALERTING(0x06), 
    ACTIVE(0x07);

    private byte value;
    private CallState(int val) {
        value = (byte) (val & 0xFF);
    }
    
    public byte getVal() { 
        return value;
    }
    
    static private CallState[] allConstants;
    static { allConstants = CallState.values(); }
    
    /**
     * Looks up by array position, which equals each code because codes run 0 to 7 in declaration
     * order. A negative byte or one above 7 gives UNKNOWN.
     */
    public static CallState fromOrdinal(byte ordinal) { 
        try {
            return allConstants[ordinal];
        } catch (ArrayIndexOutOfBoundsException e) {
            return UNKNOWN;
        }
    }
    
    /**
     * Needs the exact constant name; a mismatch or null makes valueOf throw, and the catch returns
     * UNKNOWN.
     */
    public static CallState fromString(String name) {
        try {
            return valueOf(name);
        } catch (Exception e) {
            return UNKNOWN;
        }
    }
}
