/*
 * Translates HTTP event kinds between one-byte codes, constant names and display labels, with
 * UNKNOWN as the fallback for codes and names that match nothing.
 */
package com.velnelor.express.network.dart.codec.types;

public enum HttpEventType {
    UNKNOWN(0x00), DOWNLOAD(0x01), UPLOAD(0x02), PING(0x03), DOWNLOAD_SPEED_TEST(0x04),
    UPLOAD_SPEED_TEST(0x05), PING_SPEED_TEST(0x06), DOWNLOAD_VELNELOR_NOW(0x07);
    
    private byte value;
    private HttpEventType(int val) {
        // Keeps the low eight bits; every code here lies in 0x00 to 0x07.
        value = (byte) (val & 0xFF);
    }
    
    public byte getVal() { 
        return value;
    }
    
    static private HttpEventType[] allConstants;
    static { allConstants = HttpEventType.values(); }
    
    /**
     * Array position equals the code because codes follow declaration order, so 0x04 gives
     * DOWNLOAD_SPEED_TEST. A negative byte or one above 7 gives UNKNOWN.
     */
    public static HttpEventType fromOrdinal(byte ordinal) { 
        try {
            return allConstants[ordinal];
        } catch (ArrayIndexOutOfBoundsException e) {
            return UNKNOWN;
        }
    }

    /**
     * Exact, case-sensitive name match; valueOf throws on a null or unknown name, and the catch
     * turns that into UNKNOWN.
     */
    public static HttpEventType fromString(String name) {
        try {
            return valueOf(name);
        } catch (Exception e) {
            return UNKNOWN;
        }
    }

    /**
     * Provide a human-readable string
     *
     * @return the human-readable string
     */
    public String toPrettyString() {
        String label;
        switch (this) {
            case UNKNOWN: label = "Unknown"; break;
            case DOWNLOAD: label = "Download"; break;
            case DOWNLOAD_VELNELOR_NOW: label = "DownloadVelnelorNow"; break;
            case DOWNLOAD_SPEED_TEST: label = "DownloadSpeedTest"; break;
            case PING: label = "Ping"; break;
            case PING_SPEED_TEST: label = "PingSpeedTest"; break;
            case UPLOAD: label = "Upload"; break;
            case UPLOAD_SPEED_TEST: label = "UploadSpeedTest"; break;
            // Reached only by a constant that has no case above; every current constant has one.
            default: throw new IllegalArgumentException( "Unexpected HttpEventType: " + this );
        }
        return label;
    }
}
