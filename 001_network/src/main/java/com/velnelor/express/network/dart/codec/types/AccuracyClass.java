package com.velnelor.express.network.dart.codec.types;

/**
 * toString stays the constant name. Only toPrettyString gives the label.
 */
public enum AccuracyClass {
    PM_50M("±50m"),
    PM_5KM("±5km");

    private final String label;
    private AccuracyClass(String label) { this.label = label; }

    /**
     * Provide a human-readable string
     *
     * @return the human-readable string
     */
    public String toPrettyString() {
        return label;
    }
}
