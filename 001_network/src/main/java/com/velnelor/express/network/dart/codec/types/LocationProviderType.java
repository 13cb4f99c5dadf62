/*
 * Converts location provider kinds between constants, lower-case labels and integer codes,
 * defaulting to UNKNOWN.
 */
package com.velnelor.express.network.dart.codec.types;

public enum LocationProviderType {
    GPS(0x00), NETWORK(0x01), SIMULATION(0x02), SERVING_CELL(0x03), UNKNOWN(0x04), FUSED(0x05);

    private int value;
    private LocationProviderType(int val) {
        value = val;
    }
    
    public int getVal() { 
        return value;
    }
    
    static private LocationProviderType[] allConstants;
    static { allConstants = LocationProviderType.values(); }
    
    /**
     * Matches case-insensitively against the labels toString produces, so every label round-trips,
     * "GPS" included. Because the literal is the receiver, a null name simply yields UNKNOWN.
     */
    public static LocationProviderType fromString(String name) {
        if("gps".equalsIgnoreCase(name))
            return GPS;
        if("network".equalsIgnoreCase(name))
            return NETWORK;
        if("simulation".equalsIgnoreCase(name))
        	return SIMULATION;
        if("serving cell".equalsIgnoreCase(name))
            return SERVING_CELL;
        if("fused".equalsIgnoreCase(name))
        	return FUSED;

        return UNKNOWN;
    }

    @Override
    public String toString() {
        switch (this) {
            case GPS:
                return "GPS";
            case NETWORK:
                return "network";
            case SIMULATION:
                return "simulation";
            case SERVING_CELL:
                return "serving cell";
            case FUSED:
            	return "fused";
            case UNKNOWN:
                return "unknown";
            default:
                return "unknown";
        }
    }

    /**
     * UNKNOWN sits at position 4, matching its code, so position equals code for every constant. 5
     * gives FUSED, while 6 or a negative value gives UNKNOWN.
     */
    public static LocationProviderType fromOrdinal(int ordinal) {
        try {
            return allConstants[ordinal];
        } catch (ArrayIndexOutOfBoundsException e) {
            return UNKNOWN;
        }
    }
}
