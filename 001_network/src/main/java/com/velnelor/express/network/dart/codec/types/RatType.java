package com.velnelor.express.network.dart.codec.types;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public enum RatType implements JsonCompatible {

    UNKNOWN(0),
    RAT2G(1),
    RAT3G(2),
    RAT4G(3),
    FLIGHT_MODE(4),
    NO_COVERAGE(5),
    OFF(6),
    HOMEZONE(7),
    NO_SIM(8),
    POWERSAVE(9),
    MAX_RAT(10);
    private RatType(int shortIn){
        this.value = (short)(shortIn & 0xFFFF);
    }
    private short value;
    public short getVal() {
        return this.value;
    }

    /**
     * values() is cached once, and fromOrdinal indexes it. Any code from 0 to 10 maps to the
     * constant with that ordinal, including MAX_RAT, while negative or larger codes give UNKNOWN.
     */
    private static RatType[] allTypes = RatType.values();
    public static RatType fromOrdinal(short shortIn) {
        try {
            return allTypes[shortIn];
        } catch (ArrayIndexOutOfBoundsException e) {
            return RatType.UNKNOWN;
        }
    }

    public boolean is4G(){
        return this == RatType.RAT4G;
    }
    public boolean is3G(){
        return this == RatType.RAT3G;
    }
    public boolean is2G(){
        return this == RatType.RAT2G;
    }
    public boolean isHomeZone(){
        return this == RatType.HOMEZONE;
    }

    /**
     * Each membership test builds a fresh list from the matching array on every call, so the array
     * methods below are the single definition of each subset.
     */
    public boolean isValidForPlanningCsv() {
        List<RatType> list = Arrays.asList(getAllValidForPlanningCsvRats());
        return list.contains(this);
    }
    public static RatType[] getAllValidForPlanningCsvRats() {
        return new RatType[]{
                RatType.RAT2G,
                RatType.RAT3G,
                RatType.RAT4G
        };
    }

    public boolean isValidForSignalStrength() {
        List<RatType> list = Arrays.asList(getAllValidForSignalStrengthRats());
        return list.contains(this);
    }
    public static RatType[] getAllValidForSignalStrengthRats() {
        return new RatType[]{
                RatType.RAT2G,
                RatType.RAT3G,
                RatType.RAT4G,
                RatType.HOMEZONE
        };
    }

    public boolean isValid() {
        List<RatType> list = Arrays.asList(getAllValidRats());
        return list.contains(this);
    }
    /**
     * UNKNOWN, OFF and MAX_RAT are left out. getAllValidRatsPrettyString keeps this order, giving
     * 2G, 3G, 4G, HomeZone, FlightMode, NoCoverage, NoSIM, PowerSave.
     */
    public static RatType[] getAllValidRats() {
        return new RatType[]{
                RatType.RAT2G,
                RatType.RAT3G,
                RatType.RAT4G,
                RatType.HOMEZONE,
                RatType.FLIGHT_MODE,
                RatType.NO_COVERAGE,
                RatType.NO_SIM,
                RatType.POWERSAVE
        };
    }
    public static String[] getAllValidRatsPrettyString() {
        List<String> strList = new ArrayList<>();
        for (RatType rat : getAllValidRats()) {
            strList.add(rat.toPrettyString());
        }
        return strList.toArray(new String[0]);
    }

    /**
     * Matches the toPrettyString labels ignoring case, so "4g" or "4G" give RAT4G and "nosim"
     * gives NO_SIM. Any other text, including "MAX_RAT", gives UNKNOWN, and a null argument throws
     * NullPointerException because the method is called on it.
     */
    static public RatType fromString(String str) {
        if (str.equalsIgnoreCase("2g"))
            return RAT2G;
        if (str.equalsIgnoreCase("3g"))
            return RAT3G;
        if (str.equalsIgnoreCase("4g"))
            return RAT4G;
        if (str.equalsIgnoreCase("FlightMode"))
            return FLIGHT_MODE;
        if (str.equalsIgnoreCase("NoCoverage"))
            return NO_COVERAGE;
        if (str.equalsIgnoreCase("HomeZone"))
            return HOMEZONE;
        if (str.equalsIgnoreCase("NoSIM"))
            return NO_SIM;
        if (str.equalsIgnoreCase("PowerSave"))
            return POWERSAVE;
        if (str.equalsIgnoreCase("Off"))
            return OFF;
        return UNKNOWN;
    }

    /**
     * Replaces the constant name: the three generations print as 2G/3G/4G, and MAX_RAT falls to
     * the default as UNKNOWN. valueOf still needs the constant names, so "2G" from here does not
     * parse back with valueOf.
     */
    @Override
    public String toString() {
        // use this instead of default toString
        switch (this) {
            case RAT2G:          return "2G";
            case RAT3G:          return "3G";
            case RAT4G:          return "4G";
            case UNKNOWN:        return "UNKNOWN";
            case OFF:            return "OFF";
            case FLIGHT_MODE:    return "FLIGHT_MODE";
            case NO_COVERAGE:    return "NO_COVERAGE";
            case HOMEZONE:       return "HOMEZONE";
            case NO_SIM:         return "NO_SIM";
            case POWERSAVE:      return "POWERSAVE";
            default:             return "UNKNOWN";
        }
    }
    public String toPrettyString() {
        // use this instead of default toString
        switch (this) {
            case RAT2G:          return "2G";
            case RAT3G:          return "3G";
            case RAT4G:          return "4G";
            case UNKNOWN:        return "Unknown";
            case OFF:            return "Off";
            case FLIGHT_MODE:    return "FlightMode";
            case NO_COVERAGE:    return "NoCoverage";
            case HOMEZONE:       return "HomeZone";
            case NO_SIM:         return "NoSIM";
            case POWERSAVE:      return "PowerSave";
            default:             return "UNKNOWN";
        }
    }

    /**
     * Prefixes the simple class name to the constant name, so RAT4G gives "RatTypeRAT4G".
     */
    @Override
    public String toJsonString() {
        return getClass().getSimpleName() + this.name();
    }
}
