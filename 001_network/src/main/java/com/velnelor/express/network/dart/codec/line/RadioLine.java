/*
 * Represents one radio sample, typed RADIO, with RAT, operator code, cell and area ids, signal
 * strength, bars and optional measures. The full constructor drops cell details for NO_COVERAGE
 * and FLIGHT_MODE and fills a missing signal strength from bars. It then may swap the RAT for
 * HOMEZONE after a CodecUtils range check on mccmnc and lac.
 */
package com.velnelor.express.network.dart.codec.line;

import com.velnelor.express.network.dart.codec.util.CodecUtils;
import com.velnelor.express.network.dart.codec.types.LineType;
import com.velnelor.express.network.dart.codec.types.NetworkType;
import com.velnelor.express.network.dart.codec.types.RatType;

import java.util.Date;

public class RadioLine extends Line {
    public RatType rat;

    /**
     * -1 marks an unset value; lines with NO_COVERAGE or FLIGHT_MODE keep -1 for cid, lac and
     * bars.
     */
    public int mccmnc = -1;
    public int cid = -1;
    public int lac = -1;

    public int sigStrength = -1;
    public int bars = -1;

    public Integer rsrq;
    /**
     * Kept private so reads go through getSignalToNoiseRatio, which hides values
     * CodecUtils.isSignalUsable rejects, or through the raw getter.
     */
    private Integer snr;
    public Integer uarfcn;
    public Integer band;
    public Integer tac;

    public NetworkType networkType;

    /**
     * RadioLine is called with object attributes
     * 
     * @param date date of the event
     * @param rat RAT of the cell
     * @param sigStrength signal strength indication of the cell
     */
    public RadioLine(Date date, RatType rat, int sigStrength) {
        // This short form sets only RAT and signal strength. It skips the bars fallback and the
        // HOMEZONE check, and leaves networkType null.
        super(date, LineType.RADIO);
        this.rat = rat;
        this.sigStrength = sigStrength;
    }

    public RadioLine(Date date, RatType rat, int mccmnc, int cid, int lac, int sigStrength) {
        // Delegates with bars -1, no optional measures and networkType UNKNOWN; since bars -1
        // matches no case, a signal strength of 0 stays 0.
        this(date, rat, mccmnc, cid, lac, sigStrength, -1, null, null, null, null, null, NetworkType.UNKNOWN);
    }

    /**
     * Construct including a Signal to Noise Ratio value.
     */
    public RadioLine(Date date, RatType rat, int mccmnc, int cid, int lac, int sigStrength, Integer snr) {
        this(date, rat, mccmnc, cid, lac, sigStrength, -1, null, snr, null, null, null, NetworkType.UNKNOWN);
    }


    public RadioLine(Date date, RatType rat, int mccmnc, int cid, int lac, int sigStrength, int bars, Integer rsrq,
            Integer snr, Integer uArfcn, Integer band, Integer tac, NetworkType networkType) {
        super(date, LineType.RADIO);
        this.rat = rat;
        this.networkType = networkType;
        this.mccmnc = mccmnc;

        // mccmnc is assigned above regardless, so even a no-coverage line keeps its operator code
        // while the cell fields stay at their defaults.
        if (this.rat == RatType.NO_COVERAGE || this.rat == RatType.FLIGHT_MODE) {
            // No cell details are kept for these states
        } else {
            this.cid = cid;
            this.lac = lac;
            this.sigStrength = sigStrength;
            this.bars = bars;
            this.rsrq = rsrq;
            this.snr = snr;
            this.uarfcn = uArfcn;
            this.band = band;
            this.tac = tac;
        }

        // Derive signal strength from bars when none was reported
        if (sigStrength == -1 || sigStrength == 0) {
            // The check reads the parameter, not the field, and passes the raw bars argument; for
            // example a 4G RAT with sigStrength 0 and bars 3 ends with sigStrength -90.
            setSignalStrengthBars(this.rat, bars);
        }

        // Runs after the bars step, so that step used the original RAT, and any RAT, no-coverage
        // ones included, can become HOMEZONE here.
        if (CodecUtils.isCarrierCodeInRange(mccmnc, lac)) {
            this.rat = RatType.HOMEZONE;
        }
    }

    // FOR TEST!

    public static RadioLine getEmptyForTest() {
        // Builds a line with null date, UNKNOWN RAT and signal strength 0 through the short
        // constructor.
        return new RadioLine(null, RatType.UNKNOWN, 0);
    }

    public void setSignalStrength(int sigStrength) {
        this.sigStrength = sigStrength;
    }

    /**
     * Maps bars 0 to 4 onto fixed dBm values: -150, -110, -110, -90, -90 for 4G, and -130, -110,
     * -110, -80, -80 for other RATs that isValidForSignalStrength accepts. Other bars, or a RAT in
     * neither group, leave sigStrength unchanged. rat must not be null, because its methods are
     * called directly.
     */
    public void setSignalStrengthBars(RatType rat, int bars) {
        if (rat.is4G()) {
            switch (bars) {
                case 0:
                    this.sigStrength = -150;
                    break;
                case 1:
                case 2:
                    this.sigStrength = -110;
                    break;
                case 3:
                case 4:
                    this.sigStrength = -90;
                    break;
            }

        } else if (rat.isValidForSignalStrength()) {
            switch (bars) {
                case 0:
                    this.sigStrength = -130;
                    break;
                case 1:
                case 2:
                    this.sigStrength = -110;
                    break;
                case 3:
                case 4:
                    this.sigStrength = -80;
                    break;
            }
        }
    }

    public int getSignalStrength() {
        return this.sigStrength;
    }

    /**
     * Judged by CodecUtils.isRsrpInRange on the stored value, whatever the RAT.
     */
    public boolean isValidSignalStrength() {
        return CodecUtils.isRsrpInRange(sigStrength);
    }

    @Override
    public String toString() {
        // Multi-line text with only RAT, identity and signal strength; toOneLineString gives every
        // field on one line.
        String value = "RAT: " + rat + "\n";
        value += "MCCMNC: " + mccmnc + ", CID: " + cid + ", LAC: " + lac + "\n";
        value += "SignalStrength: " + sigStrength + " dbM";
        return value;
    }

    public String toOneLineString() {
        return "RadioLine [rat=" + rat + ", mccmnc=" + mccmnc + ", cid=" + cid + ", lac=" + lac + ", sigStrength="
                + sigStrength + ", bars=" + bars + ", rsrq=" + rsrq + ", snr=" + this.snr + ", uarfcn=" + uarfcn + ", band="
                + band + ", tac=" + tac + ", networkType=" + networkType + ", date=" + date + " ("
                + (date != null ? date.getTime() : null) + ")]";
    }

    public String toCellIdentifier() {
        // Joins the pretty RAT, mccmnc, cid and lac with colons, so a no-coverage line ends in
        // ":-1:-1".
        return rat.toPrettyString() + ":" + mccmnc + ":" + cid + ":" + lac;
    }

    // SIGNAL TO NOISE RATIO //

    public void setSignalToNoiseRatio(Integer snr) {
        this.snr = snr;
    }

    public Integer getSignalToNoiseRatio() {
        // Returns null when the stored SNR is not usable for this RAT; getRawSignalToNoiseRatio
        // returns it unfiltered.
        return isValidSignalToNoiseRatio() ? this.snr : null;
    }

    public Integer getRawSignalToNoiseRatio() {
        return snr;
    }

    public boolean isValidSignalToNoiseRatio() {
        return CodecUtils.isSignalUsable(rat, snr);
    }

    @Override
    public int hashCode() {
        // Uses the raw snr, not the filtered getter, matching equals, so two lines that differ
        // only in an unusable SNR still compare unequal.
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + ((band == null) ? 0 : band.hashCode());
        result = prime * result + bars;
        result = prime * result + cid;
        result = prime * result + lac;
        result = prime * result + mccmnc;
        result = prime * result + ((networkType == null) ? 0 : networkType.hashCode());
        result = prime * result + ((rat == null) ? 0 : rat.hashCode());
        result = prime * result + ((rsrq == null) ? 0 : rsrq.hashCode());
        result = prime * result + sigStrength;
        result = prime * result + ((snr == null) ? 0 : snr.hashCode());
        result = prime * result + ((tac == null) ? 0 : tac.hashCode());
        result = prime * result + ((uarfcn == null) ? 0 : uarfcn.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!super.equals(obj)) return false;
        if (getClass() != obj.getClass()) return false;
        RadioLine other = (RadioLine) obj;
        if (band == null) {
            if (other.band != null) return false;
        } else if (!band.equals(other.band)) return false;
        if (bars != other.bars) return false;
        if (cid != other.cid) return false;
        if (lac != other.lac) return false;
        if (mccmnc != other.mccmnc) return false;
        if (networkType != other.networkType) return false;
        if (rat != other.rat) return false;
        if (rsrq == null) {
            if (other.rsrq != null) return false;
        } else if (!rsrq.equals(other.rsrq)) return false;
        if (sigStrength != other.sigStrength) return false;
        if (snr == null) {
            if (other.snr != null) return false;
        } else if (!snr.equals(other.snr)) return false;
        if (tac == null) {
            if (other.tac != null) return false;
        } else if (!tac.equals(other.tac)) return false;
        if (uarfcn == null) {
            if (other.uarfcn != null) return false;
        } else if (!uarfcn.equals(other.uarfcn)) return false;
        return true;
    }
}
