package com.velnelor.express.network.dart.codec.line;

import com.velnelor.express.network.dart.codec.types.LineType;

import java.util.Date;

/**
 * The base class describing a parsed line on the DART protocol.
 * 
 */
public class Line {
    /**
     * Subclasses that do not override equals and hashCode are compared by these two fields alone.
     */
    public Date date;
    public LineType type;

    /**
     * Line() is called with object attributes
     * 
     * @param date {@link Date} of the event
     * @param type {@link LineType}
     */
    public Line(Date date, LineType type) {
        this.date = date;
        this.type = type;
    }


    /**
     * Uses the same fields as equals, and a null date hashes as 0.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((date == null) ? 0 : date.hashCode());
        result = prime * result + ((type == null) ? 0 : type.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        // Needs an exact class match, so a subclass is never equal to a plain Line with the same
        // date and type.
        if (getClass() != obj.getClass()) return false;
        Line other = (Line) obj;
        if (date == null) {
            if (other.date != null) return false;
        } else if (!date.equals(other.date)) return false;
        if (type != other.type) return false;
        return true;
    }

    @Override
    public String toString() {
        return "Line [date=" + date + (date != null ? " (" + date.getTime() + ")" : "") + ", type=" + type + "]";
    }
}
