package com.velnelor.express.network.dart.codec.types;

import com.velnelor.express.network.dart.codec.util.CodecUtils;

import java.util.ArrayList;
import java.util.List;

public enum TechType implements JsonCompatible {
    UNKNOWN(RatType.UNKNOWN),
    UNKNOWN_2G(RatType.RAT2G),
    GSM900(RatType.RAT2G),
    GSM1800(RatType.RAT2G),
    UNKNOWN_3G(RatType.RAT3G),
    UMTS900(RatType.RAT3G),
    UMTS2100(RatType.RAT3G),
    UNKNOWN_4G(RatType.RAT4G),
    LTE700(RatType.RAT4G),
    LTE900(RatType.RAT4G),
    LTE1800(RatType.RAT4G),
    LTE2100(RatType.RAT4G),
    LTE2300(RatType.RAT4G),
    LTE2600(RatType.RAT4G),
    LTE3500(RatType.RAT4G),
    FLIGHT_MODE(RatType.FLIGHT_MODE),
    NO_COVERAGE(RatType.NO_COVERAGE),
    OFF(RatType.OFF),
    HOMEZONE(RatType.HOMEZONE),
    NO_SIM(RatType.NO_SIM),
    POWERSAVE(RatType.POWERSAVE),
    MAX_LAYER(RatType.MAX_RAT);

    /**
     * Fixed at construction. toPrettyString and toPlanningCsvString read its pretty label, so a
     * band's label prefix follows its RAT.
     */
    private final RatType rat;
    private TechType(RatType ratIn) {
        this.rat = ratIn;
    }

    public RatType getRat() {
        return rat;
    }

    public static TechType fromString(String str) {
        return (TechType) CodecUtils.parseEnumByName(TechType.class, str);
    }

    /**
     * Radio RATs get their generation's unknown-band entry, since a band cannot be derived from
     * the RAT alone; other RATs get the same-named state. Every current RatType constant has a
     * case, so the default throw fires only for a RatType constant with no case here. A null ratIn
     * throws NullPointerException at the switch.
     */
    public static TechType fromRat(RatType ratIn) {
        switch (ratIn) {
        case UNKNOWN:
            return TechType.UNKNOWN;
        case RAT2G:
            return TechType.UNKNOWN_2G;
        case RAT3G:
            return TechType.UNKNOWN_3G;
        case RAT4G:
            return TechType.UNKNOWN_4G;
        case FLIGHT_MODE:
            return TechType.FLIGHT_MODE;
        case NO_COVERAGE:
            return TechType.NO_COVERAGE;
        case OFF:
            return TechType.OFF;
        case HOMEZONE:
            return TechType.HOMEZONE;
        case MAX_RAT:
            return TechType.MAX_LAYER;
        case NO_SIM:
            return TechType.NO_SIM;
        case POWERSAVE:
            return TechType.POWERSAVE;
        default:
            throw new IllegalArgumentException("Unknown RAT: " + ratIn);
        }
    }

    /**
     * UNKNOWN, OFF and MAX_LAYER are excluded. This order sets the order of
     * getAllValidTechTypesPrettyString, which starts with "2G GSM1800" and then "2G GSM900".
     */
    public static TechType[] getAllValidTechTypes() {
        return new TechType[]{
                GSM1800,
                GSM900,
                UMTS900,
                UMTS2100,
                LTE700,
                LTE900,
                LTE1800,
                LTE2100,
                LTE2300,
                LTE2600,
                LTE3500,
                UNKNOWN_2G,
                UNKNOWN_3G,
                UNKNOWN_4G,
                FLIGHT_MODE,
                NO_COVERAGE,
                HOMEZONE,
                NO_SIM,
                POWERSAVE
        };
    }

    /**
     * Holds only the LTE band entries, so UNKNOWN_4G is left out even though its RAT is RAT4G.
     */
    public static TechType[] getKnown4GTechTypes() {
        return new TechType[]{
                LTE1800,
                LTE2100,
                LTE2300,
                LTE2600,
                LTE3500,
                LTE700,
                LTE900
        };
    }

    public static String[] getAllValidTechTypesPrettyString() {
        List<String> strList = new ArrayList<>();
        for (TechType tt : getAllValidTechTypes()) {
            strList.add(tt.toPrettyString());
        }
        return strList.toArray(new String[0]);
    }

    /**
     * use tech if not null or empty, else use rat
     */
    public static TechType fromStringOrRat(String techStr, RatType rat) {
        // An empty string counts as absent, so fromStringOrRat("", RatType.RAT3G) returns
        // UNKNOWN_3G through fromRat.
        if (techStr != null && !techStr.isEmpty()) {
            return fromString(techStr);
        } else {
            return fromRat(rat);
        }
    }

    /**
     * Band entries append their constant name, because TechType keeps the default toString.
     * Generation unknowns append " Unknown", and states append nothing. So toPrettyString gives
     * "4G LTE1800", "3G Unknown" or "FlightMode". The trailing throw satisfies the compiler and
     * fires only for a constant with no case.
     */
    private String getPrettySuffix() {
        switch (this) {
        case UNKNOWN:
        case FLIGHT_MODE:
        case NO_COVERAGE:
        case NO_SIM:
        case HOMEZONE:
        case OFF:
        case POWERSAVE:
        case MAX_LAYER:
            // nothing to add
            return "";
        case UNKNOWN_2G:
        case UNKNOWN_3G:
        case UNKNOWN_4G:
            return " Unknown";
        case UMTS900:
        case UMTS2100:
        case GSM900:
        case GSM1800:
        case LTE700:
        case LTE900:
        case LTE1800:
        case LTE2100:
        case LTE2300:
        case LTE2600:
        case LTE3500:
            return " " + toString();
        }
        throw new IllegalArgumentException("Unknown tech type: " + this);
    }
    /**
     * MAX_LAYER has an empty suffix and its RAT prints as "UNKNOWN", so it renders as "UNKNOWN",
     * while UNKNOWN renders as "Unknown".
     */
    public String toPrettyString() {
        return rat.toPrettyString() + getPrettySuffix();
    }
    /**
     * State entries carry a "TechType" prefix here, unlike the planning CSV form. MAX_LAYER and
     * OFF map to an empty string.
     */
    public String toServiceQualityString() {
        switch (this) {
        case UNKNOWN:        return "Unknown";
        case UNKNOWN_2G:     return "Unknown2G";
        case UNKNOWN_3G:     return "Unknown3G";
        case UNKNOWN_4G:     return "Unknown4G";
        case GSM900:         return "GSM900";
        case GSM1800:        return "GSM1800";
        case UMTS900:        return "UMTS900";
        case UMTS2100:       return "UMTS2100";
        case LTE700:         return "LTE700";
        case LTE900:         return "LTE900";
        case LTE1800:        return "LTE1800";
        case LTE2100:        return "LTE2100";
        case LTE2300:        return "LTE2300";
        case LTE2600:        return "LTE2600";
        case LTE3500:        return "LTE3500";
        case FLIGHT_MODE:    return "TechTypeFlightMode";
        case NO_COVERAGE:    return "TechTypeNoCoverage";
        case NO_SIM:         return "TechTypeNoSIM";
        case POWERSAVE:      return "TechTypePowerSave";
        case HOMEZONE:       return "TechTypeHomeZone";
        case MAX_LAYER:
        case OFF:            return "";
        }
        throw new IllegalArgumentException("Unknown tech type: " + this);
    }
    /**
     * Bands and generation unknowns use the same fixed names as the service-quality form. UNKNOWN
     * and every state defer to the RAT's pretty label, so NO_SIM gives "NoSIM" and OFF gives
     * "Off".
     */
    public String toPlanningCsvString() {
        switch (this) {
        case UNKNOWN:        return rat.toPrettyString();
        case UNKNOWN_2G:     return "Unknown2G";
        case UNKNOWN_3G:     return "Unknown3G";
        case UNKNOWN_4G:     return "Unknown4G";
        case GSM900:         return "GSM900";
        case GSM1800:        return "GSM1800";
        case UMTS900:        return "UMTS900";
        case UMTS2100:       return "UMTS2100";
        case LTE700:         return "LTE700";
        case LTE900:         return "LTE900";
        case LTE1800:        return "LTE1800";
        case LTE2100:        return "LTE2100";
        case LTE2300:        return "LTE2300";
        case LTE2600:        return "LTE2600";
        case LTE3500:        return "LTE3500";
        case FLIGHT_MODE:    return rat.toPrettyString();
        case NO_COVERAGE:    return rat.toPrettyString();
        case NO_SIM:         return rat.toPrettyString();
        case POWERSAVE:      return rat.toPrettyString();
        case HOMEZONE:       return rat.toPrettyString();
        case MAX_LAYER:      return rat.toPrettyString();
        case OFF:            return rat.toPrettyString();
        }
        throw new IllegalArgumentException("Unknown tech type: " + this);
    }


    /**
     * Uses the same scheme as RatType, so LTE2600 gives "TechTypeLTE2600".
     */
    @Override
    public String toJsonString() {
        return getClass().getSimpleName() + this.name();
    }

    /**
     * True only for the three per-generation unknowns; plain UNKNOWN returns false.
     */
    public boolean isUnknown() {
        return this == UNKNOWN_2G
            || this == UNKNOWN_3G
            || this == UNKNOWN_4G;
    }

}
