package com.velnelor.express.network.dart.codec.types;

public enum Doorness {
    INDOOR, OUTDOOR, UNKNOWN;

    /**
     * Provide a human-readable string
     *
     * @return the human-readable string
     */
    public String toPrettyString() {
        String label;
        switch (this) {
            case INDOOR: label = "Indoor"; break;
            case OUTDOOR: label = "Outdoor"; break;
            case UNKNOWN: label = "Unknown"; break;
            default: throw new IllegalArgumentException( "Unknown doorness: " + this );
        }
        return label;
    }

    /**
     * Combine the two door ness into one
     *
     * @param doorness1 the doorness to merge
     * @param doorness2 the doorness to merge
     * @return the combined doorness
     */
    public static Doorness combine(Doorness doorness1, Doorness doorness2) {
        // A null or UNKNOWN side defers to the other side. Two conflicting answers cancel out,
        // e.g. INDOOR with OUTDOOR gives UNKNOWN, and INDOOR with UNKNOWN gives INDOOR.
        if (doorness1 == null || doorness1 == Doorness.UNKNOWN ) {
            return doorness2 != null ? doorness2 : Doorness.UNKNOWN;
        }

        if (doorness2 == null || doorness2 == Doorness.UNKNOWN) {
            return doorness1;
        }

        if (doorness1 == doorness2)
            return doorness1;
        return UNKNOWN;
    }
}
