/*
 * Describes one neighbouring cell measurement in final fields. equals and hashCode are built over
 * the same six fields, so equal cells hash alike and the hash cannot change after construction.
 */
package com.velnelor.express.network.dart.codec.types;

public class NeighbourCell {

	/**
	 * Receive level in dBm or Reference Signal Received Power (RSRP) in dBm.
	 */
	public final short rsrp;

	/**
	 * Reference Signal Received Quality (RSRQ).
	 */
	public final short rsrq;

	/**
	 * Reference Signal Signal to Noise Ratio (RSSNR) or Reference Signal to Interference Noise
	 * Ratio (RSINR).
	 */
	public final short snr;

	public final RatType rat;
	
	public final short pci;

    public final int uarfcn;

    public NeighbourCell(RatType rat, short rsrp, short rsrq, short snr, short pci, int uarfcn){
    	this.rat 	= rat;
    	this.rsrp 	= rsrp;
    	this.rsrq 	= rsrq;
    	this.snr 	= snr;
    	this.pci 	= pci;
        this.uarfcn = uarfcn;
    }

    @Override
    public int hashCode() {
        // Starts at 1 and, for each field, multiplies by 31 before adding it. Shorts widen with
        // their sign, so an rsrp of -100 adds -100, and overflow wraps.
        final int prime = 31;
        int result = 1;
        result = prime * result + pci;
        result = prime * result + ((rat == null) ? 0 : rat.hashCode());
        result = prime * result + rsrp;
        result = prime * result + rsrq;
        result = prime * result + snr;
        result = prime * result + uarfcn;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Requires an exact class match, so a subclass instance never equals a NeighbourCell.
        if (getClass() != obj.getClass())
            return false;
        NeighbourCell other = (NeighbourCell) obj;
        if (pci != other.pci)
            return false;
        // Identity comparison works for the rat enum and treats two null rats as equal, which
        // agrees with hashCode counting null as 0.
        if (rat != other.rat)
            return false;
        if (rsrp != other.rsrp)
            return false;
        if (rsrq != other.rsrq)
            return false;
        if (snr != other.snr)
            return false;
        if (uarfcn != other.uarfcn)
            return false;
        return true;
    }
	
	@Override
	public String toString() {
		return "NeighbourCell [rat=" + rat + ", rsrp=" + rsrp + ", rsrq=" + rsrq + ", snr=" +
                snr + ", pci=" + pci + ", uarfcn=" + uarfcn + "]";
	}

}
