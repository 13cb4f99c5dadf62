/*
 * Stores one battery reading under LineType.BATTERY_V2. Level and charging are primitives and
 * always set, while the boxed isScreenOn may hold null.
 */
package com.velnelor.express.network.dart.codec.line;

import com.velnelor.express.network.dart.codec.types.LineType;

import java.util.Date;

public class BatteryLine extends Line {
    public int level;
    public boolean charging;
    public Boolean isScreenOn;

    public BatteryLine(Date date, int level, boolean charging, Boolean isScreenOn) {
        super(date, LineType.BATTERY_V2);
        this.level = level;
        this.charging = charging;
        this.isScreenOn = isScreenOn;
    }

    @Override
    public String toString() {
        // Unlike most lines, this text leaves out date and type.
        return "BatteryLine [level=" + level + ", charging=" + charging + ", isScreenOn=" + isScreenOn + "]";
    }
}
