/*
 * Carries the neighbouring cells seen at one moment, typed NCELL, as an untyped Collection. The
 * constructor replaces a null argument with an empty ArrayList. Equals and hashCode combine the
 * base date and type with the collection's own equality.
 */
package com.velnelor.express.network.dart.codec.line;

import com.velnelor.express.network.dart.codec.types.LineType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

public class NeighbourCellsLine extends Line {
    public final Collection neighbours;

    public NeighbourCellsLine(Date date, Collection neighbours) {
        super(date, LineType.NCELL);
        // A given collection is stored by reference, not copied, so later changes made through it
        // show up in this line and in its hash.
        if (neighbours == null)
            this.neighbours = new ArrayList();
        else
            this.neighbours = neighbours;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + ((neighbours == null) ? 0 : neighbours.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!super.equals(obj)) return false;
        if (getClass() != obj.getClass()) return false;
        NeighbourCellsLine other = (NeighbourCellsLine) obj;
        if (neighbours == null) {
            if (other.neighbours != null) return false;
        } else if (!neighbours.equals(other.neighbours)) return false;
        return true;
    }

    @Override
    public String toString() {
        return "NeighbourCellsLine [neighbours=" + neighbours + ", date=" + date + (date != null ? " (" + date.getTime() + ")" : "")
                + ", type=" + type + "]";
    }
}
