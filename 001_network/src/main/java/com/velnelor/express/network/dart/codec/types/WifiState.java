package com.velnelor.express.network.dart.codec.types;

public enum WifiState {
    UNKNOWN(0, "Unknown"),
    CONNECTED(1, "Connected"),
    DISCONNECTED(2, "Disconnected"),
    DISABLED(3, "Disabled");

    private short value;
    private String label;

    private WifiState(int shortIn, String strIn){
        this.value = (short)(shortIn & 0xFFFF);
        this.label = strIn;
    }

    public short getVal() {
        return this.value;
    }
    public String toPrettyString() {
        return label;
    }

    private static WifiState[] allStates = WifiState.values();
    static public WifiState fromOrdinal(short ordinal) {
        try {
            return allStates[ordinal];
        } catch (ArrayIndexOutOfBoundsException e) {
            return WifiState.UNKNOWN;
        }    
    }

    /**
     * Matches the constant name exactly, so "CONNECTED" parses, but the label "Connected" gives
     * UNKNOWN.
     */
    static public WifiState fromString(String name) {
        try {
            return WifiState.valueOf(name);
        } catch (Exception e) {
            // Exception for failed to parse enum
        }
    
        return UNKNOWN;
    }
}
