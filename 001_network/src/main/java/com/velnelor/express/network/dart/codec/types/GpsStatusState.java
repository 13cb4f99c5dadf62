/*
 * Converts GPS status between constants, names and integer codes, falling back to UNKNOWN when the
 * input matches nothing.
 */
package com.velnelor.express.network.dart.codec.types;

public enum GpsStatusState {
	UNKNOWN(0x00),
	STARTED(0x01),
	STOPPED(0x02),
	GOT_FIX(0x03);

	private int value;
    private GpsStatusState(int val) {
        value = val;
    }

    public int getVal() {
        return value;
    }

    static private GpsStatusState[] allConstants;
    static { allConstants = GpsStatusState.values(); }

    /**
     * Ignores case, so "got_fix" gives GOT_FIX. "UNKNOWN" and unmatched text both give UNKNOWN,
     * and name must be non-null.
     */
    public static GpsStatusState fromString(String name) {
        if(name.equalsIgnoreCase("STARTED"))
            return STARTED;
        if(name.equalsIgnoreCase("STOPPED"))
        	return STOPPED;
        if(name.equalsIgnoreCase("GOT_FIX"))
        	return GOT_FIX;

        return UNKNOWN;
    }

    @Override
    public String toString() {
        switch (this) {
            case UNKNOWN:
                return "UNKNOWN";
            case STARTED:
                return "STARTED";
            case STOPPED:
            	return "STOPPED";
            case GOT_FIX:
            	return "GOT_FIX";
            default:
                return "UNKNOWN";
        }
    }

    /**
     * Position in values() equals each code here, so 3 gives GOT_FIX, while 4 or -1 lands in the
     * catch and gives UNKNOWN.
     */
    public static GpsStatusState fromOrdinal(int ordinal) {
        try {
            return allConstants[ordinal];
        } catch (ArrayIndexOutOfBoundsException e) {
            return UNKNOWN;
        }
    }
}
