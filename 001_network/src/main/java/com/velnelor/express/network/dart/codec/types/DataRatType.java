package com.velnelor.express.network.dart.codec.types;

import com.velnelor.express.network.dart.codec.line.RadioLine;
import com.velnelor.express.network.dart.codec.line.WifiLine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Type to represent data RAT type
 *
 * The ordinal is given explicitly in the constructor.
 */
public enum DataRatType implements JsonCompatible {
    UNKNOWN(0x00), RAT2G_DATA(0x01), RAT3G_DATA(0x02), RAT4G_DATA(0x03),
    FLIGHT_MODE_DATA(0x04), NO_COVERAGE_DATA(0x05), OFF(0x06), HOMEZONE_DATA(0x07), WIFI_DATA(0x08),
    NO_SIM(0x09), POWERSAVE(0x0A), MAX_RAT(0x0B);

    private short value;
    private DataRatType(int value) {
        this.value = (short) (value & 0xFFFF);
    }

    /**
     * Get list of only valid rats for scans including wifi.
     *
     * @return array of valid rat types
     */
    public static DataRatType[] getAllValidRats() {
        // Capacity is one more than the radio RATs, leaving room for WIFI_DATA, which is added
        // last.
        List<DataRatType> validRats = new ArrayList<>(fromRatTypes(RatType.getAllValidRats()).length + 1);

        Collections.addAll(validRats, fromRatTypes(RatType.getAllValidRats()));
        Collections.addAll(validRats, WIFI_DATA);

        return validRats.toArray(new DataRatType[validRats.size()]);
    }

    /**
     * Is this a valid RAT
     * @return true if valid
     */
    public boolean isValid() {
        // Rebuilds the valid list on every call.
        return Arrays.asList(getAllValidRats()).contains(this);
    }

    /**
     * Get list of all valid scan rats (excluding wifi and all non-pertinent rats).
     *
     * @return array of valid/pertinent rat types
     */
    public static DataRatType[] getAllValidForSignalStrengthRats() {
        return fromRatTypes(RatType.getAllValidForSignalStrengthRats());
    }

    /**
     * Is this a valid RAT for signal strength
     * @return true if valid
     */
    public boolean isValidForSignalStrength() {
        return Arrays.asList(getAllValidForSignalStrengthRats()).contains(this);
    }

    /**
     * Get the data RAT type of given wifi and radio lines
     *
     * @return the data RAT Type
     */
    public static DataRatType from(WifiLine wifi, RadioLine radio) {
        // A null line is passed on as a null state, so a missing Wi-Fi line defers to the radio
        // RAT.
        return from(wifi != null ? wifi.state : null, radio != null ? radio.rat : null);
    }

    /**
     * Get the data RAT type of given states
     *
     * @return the data RAT Type
     */
    public static DataRatType from(WifiState wifi, RatType rat) {
        // A Wi-Fi connection takes priority over any radio RAT. A Wi-Fi state of UNKNOWN gives
        // null even when a radio RAT is present.
        if (wifi == WifiState.CONNECTED) {
            return WIFI_DATA;
        } else if (wifi == WifiState.UNKNOWN) {
            return null;
        } else if (rat != null) {
            return DataRatType.fromRatType(rat);
        } else {
            return null;
        }
    }

    /**
     * The output keeps the input order and length. Each element must be non-null, because
     * fromRatType switches on it.
     */
    public static DataRatType[] fromRatTypes(RatType[] rats) {
        DataRatType[] dataRats = new DataRatType[rats.length];
        for (int loop=0; loop<rats.length; loop++) {
            dataRats[loop] = fromRatType(rats[loop]);
        }
        return dataRats;
    }

    /**
     * A null ratType throws NullPointerException from the switch. RatType constants not listed
     * here map to UNKNOWN.
     */
    public static DataRatType fromRatType(RatType ratType) {
        switch (ratType) {
            case RAT2G: return RAT2G_DATA;
            case RAT3G: return RAT3G_DATA;
            case RAT4G: return RAT4G_DATA;
            case FLIGHT_MODE: return FLIGHT_MODE_DATA;
            case NO_COVERAGE: return NO_COVERAGE_DATA;
            case HOMEZONE: return HOMEZONE_DATA;
            case UNKNOWN: return UNKNOWN;
            case OFF: return OFF;
            case MAX_RAT: return MAX_RAT;
            case NO_SIM: return NO_SIM;
            case POWERSAVE: return POWERSAVE;
            default: return UNKNOWN;
        }
    }

    /**
     * Provide a human-readable string
     *
     * @return the human-readable string
     */
    public String toPrettyString() {
        // UNKNOWN and MAX_RAT share the label "Unknown", so the label cannot be mapped back to a
        // constant.
        String label;
        switch (this) {
            case RAT2G_DATA: label = "2G"; break;
            case RAT3G_DATA: label = "3G"; break;
            case RAT4G_DATA: label = "4G"; break;
            case OFF: label = "Off"; break;
            case FLIGHT_MODE_DATA: label = "FlightMode"; break;
            case NO_COVERAGE_DATA: label = "NoCoverage"; break;
            case HOMEZONE_DATA: label = "HomeZone"; break;
            case WIFI_DATA: label = "WiFi"; break;
            case UNKNOWN:
            case MAX_RAT: label = "Unknown"; break;
            case NO_SIM: label = "NoSIM"; break;
            case POWERSAVE: label = "PowerSave"; break;
            default: throw new IllegalArgumentException( "Unknown DataRatType: " + this );
        }
        return label;
    }

    @Override
    public String toString() {
        String label;
        switch (this) {
            case RAT2G_DATA: label = "2G"; break;
            case RAT3G_DATA: label = "3G"; break;
            case RAT4G_DATA: label = "4G"; break;
            case OFF: label = "Off"; break;
            case FLIGHT_MODE_DATA: label = "FlightMode"; break;
            case NO_COVERAGE_DATA: label = "NoCoverage"; break;
            case HOMEZONE_DATA: label = "HomeZone"; break;
            case WIFI_DATA: label = "WiFi"; break;
            case UNKNOWN:
            case MAX_RAT: label = "Unknown"; break;
            case NO_SIM: label = "NoSIM"; break;
            case POWERSAVE: label = "PowerSave"; break;
            default: throw new IllegalArgumentException( "Unknown DataRatType: " + this );
        }
        return label;
    }

    /**
     * Joins the class name and the constant name, e.g. "DataRatTypeWIFI_DATA".
     */
    @Override
    public String toJsonString() {
        return this.getClass().getSimpleName() + this.name();
    }

    /**
     * Returns the explicit code. The codes run 0x00 to 0x0B in declaration order, so it equals
     * ordinal().
     */
    public int getOrdinal() {
        return value;
    }
}
