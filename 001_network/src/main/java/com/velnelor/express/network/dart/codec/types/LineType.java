package com.velnelor.express.network.dart.codec.types;

public enum LineType 
{
	UNKNOWN(0x0000), DEBUG(0x0001), LOCATION(0x0002), RADIO(0x0003),
    WIFI_V1(0x0004), RADIO_STATE(0x0005), HTTP_EVENT(0x0006), BATTERY(0x0007), 
    START_OF_LOG(0x0008), END_OF_SUBRECORD(0x0009), CALL_STATE(0x000A), DATA_TEST(0x000B), 
    RAT_CHANGE_TEST(0x000C), CALL_DROP_REASON(0x000D), PING_TEST(0x000E), FEEDBACK(0x000F), 
    ACTIVITY(0x0010), START_RUN(0x0011), END_RUN(0x0012), NCELL(0x0013), RADIO_SETTINGS(0x0014),
    WIFI_COMPRESSED(0x0015), WIFI_V2(0x0016), MISC_INFO(0x0017), BATTERY_V2(0x0018),
    HTTP_EVENT_V3(0x0019), GPS_STATUS(0x001A), RADIO_SETTINGS_V2(0x001B), ACTIVITY_V2(0x001C), HTTP_EVENT_V4(0x001D), SMS_EVENT(0x001E),
    UNPARSED(0x001F), RADIO_STATE_V2(0x0020), ACTIVITY_V3(0x0021), WIFI_V3(0x0022),LAN_SCAN(0x0023);
    
    private short value;

    private LineType(int val) {
        value = (short) (val & 0xFFFF);
    }
    
    public short getVal() { 
        return value;
    }
    
    static private LineType[] allConstants;
    static { allConstants = LineType.values(); }
    
    /**
     * The codes run 0x0000 to 0x0023 in declaration order, so the position matches the wire code.
     * A value that is out of range or negative gives UNKNOWN.
     */
    public static LineType fromOrdinal(short ordinal) { 
        try {
            return allConstants[ordinal];
        } catch (ArrayIndexOutOfBoundsException e) {
            return UNKNOWN;
        }
    }

    /**
     * The name must match the constant exactly. Catching Exception also maps a null name to
     * UNKNOWN.
     */
    public static LineType fromString(String name) {
        try {
            return valueOf(name);
        } catch (Exception e) {
            return UNKNOWN;
        }
    }

    /**
     * Determine if this is wifi line type
     *
     * @return true if this is wifi line
     */
    public boolean isWifi() {
        // The V1, V2, V3 and compressed Wi-Fi formats all count as Wi-Fi.
        return this == WIFI_V1 || this == WIFI_V2 || this == WIFI_COMPRESSED || this == WIFI_V3;
    }

    /**
     * Determine if this is activity line type
     *
     * @return true if this is activity line
     */
    public boolean isActivity() {
        return this == ACTIVITY || this == ACTIVITY_V2 || this == ACTIVITY_V3;
    }

    /**
     * Determine if this is battery line type
     *
     * @return true if this is battery line
     */
    public boolean isBattery() {
        return this == BATTERY || this == BATTERY_V2;
    }

    /**
     * Determine if this is HttpEvent line type
     *
     * @return true if this is HttpEvent line
     */
    public boolean isHttpEvent() {
        return this == HTTP_EVENT || this == HTTP_EVENT_V3 || this == HTTP_EVENT_V4;
    }

    /**
     * Determine if this is RadioSettings line type
     *
     * @return true if this is RadioSettings line
     */
    public boolean isRadioSettings() {
        return this == RADIO_SETTINGS || this == RADIO_SETTINGS_V2;
    }
}
