/*
 * Records the radio settings in force, a preferred APN and a preferred network mode, as a line of
 * type RADIO_SETTINGS. Equality comes from Line, so only date and type count.
 */
package com.velnelor.express.network.dart.codec.line;

import com.velnelor.express.network.dart.codec.types.LineType;
import com.velnelor.express.network.dart.codec.types.PreferredApn;
import com.velnelor.express.network.dart.codec.types.PreferredNetworkModeType;

import java.util.Date;

public class RadioSettingsLine extends Line {
    public PreferredApn preferredApn;
    public PreferredNetworkModeType preferredNetworkMode;

    public RadioSettingsLine(Date date, PreferredApn preferredApn, PreferredNetworkModeType preferredNetworkMode) {
        super(date, LineType.RADIO_SETTINGS);
        this.preferredApn = preferredApn;
        this.preferredNetworkMode = preferredNetworkMode;
    }
}
