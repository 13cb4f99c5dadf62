/*
 * Maps preferred APN names and codes to constants. A name it does not recognise is stored on the
 * single shared OTHER_APN constant, whose toString then returns that raw name.
 */
package com.velnelor.express.network.dart.codec.types;

public enum PreferredApn {
    UNKNOWN(0x00), OTHER_APN(0x01), VELNELOR_YES_INTERNET(0x02), VELNELOR_INTERNET(0x03), VIRGIN_INTERNET(0x04),
    YESINTERNET(0x05), TELSTRA_INTERNET(0x06), VODAFONE_AU(0x07), YESBUSINESS(0x08),
    VELNELOR_BUSINESS_MOBILE_BROADBAND(0x09), INTERNET(0x0A), VELNELOR_YESINTERNET(0x0b);
    
    private short value;
    /**
     * Set only through setOtherApn, which fromString calls on OTHER_APN. It is null until then, so
     * OTHER_APN prints as null before any unmatched name.
     */
    private String otherApn;
    
    private PreferredApn(int val) {
        value = (short) (val & 0xFFFF);
    }
    
    public short getVal() { 
        return value;
    }

    public String getOtherApn() {
        return otherApn;
    }
    
    static private PreferredApn[] allConstants;
    static { allConstants = PreferredApn.values(); }

    public static PreferredApn fromString(String name) {
        try {
            // Upper-cases the name and swaps spaces for underscores, so labels such as "Vodafone
            // AU" or "Velnelor Yesinternet" map back to VODAFONE_AU and VELNELOR_YESINTERNET.
            return valueOf(name.toUpperCase().replace(" ", "_"));
        } catch (Exception e) {
            OTHER_APN.setOtherApn(name);
            return OTHER_APN;
        }
    }

    @Override
    public String toString() {
        switch (this) {
            case UNKNOWN:
                return "UNKNOWN";
            case OTHER_APN:
                return otherApn;
            case VELNELOR_YES_INTERNET:
                return "Velnelor Yes Internet";
            case VELNELOR_INTERNET:
                return "Velnelor Internet";
            case VIRGIN_INTERNET:
                return "Virgin Internet";
            case YESINTERNET:
                return "YESINTERNET";
            case TELSTRA_INTERNET:
                return "Telstra Internet";
            case VODAFONE_AU:
                return "Vodafone AU";
            case YESBUSINESS:
                return "YESBUSINESS";
            case VELNELOR_BUSINESS_MOBILE_BROADBAND:
                return "Velnelor Business Mobile Broadband";
            case INTERNET:
                return "Internet";
            case VELNELOR_YESINTERNET:
                return "Velnelor Yesinternet";
            default:
                return "UNKNOWN";
        }
    }

    public void setOtherApn(String otherApn) {
        this.otherApn = otherApn;
    }

    /**
     * Codes run 0 to 0x0b in declaration order, so position equals code; out-of-range values give
     * UNKNOWN.
     */
    public static PreferredApn fromOrdinal(int ordinal) {
        try {
            return allConstants[ordinal];
        } catch (ArrayIndexOutOfBoundsException e) {
            return UNKNOWN;
        }
    }
}
