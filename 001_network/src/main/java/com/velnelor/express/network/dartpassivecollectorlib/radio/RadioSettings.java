/*
 * Reads two radio settings through Android content access: the preferred APN name from the
 * telephony carriers provider, and the preferred network mode from secure settings. Each is turned
 * into a codec enum, and failures fall back quietly instead of propagating.
 */
package com.velnelor.express.network.dartpassivecollectorlib.radio;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Settings;

import com.velnelor.express.network.dart.codec.types.PreferredApn;
import com.velnelor.express.network.dart.codec.types.PreferredNetworkModeType;

public class RadioSettings {

    private Context context;

    public RadioSettings(Context context) {
        this.context = context;
    }

    public PreferredApn getPreferredApn() {
        String preferredApn = null;
        try {
            final Uri APN_TABLE_URI = Uri.parse("content://telephony/carriers/preferapn");
            // A null cursor or an empty result leaves the name null, and that null is passed on to
            // PreferredApn.fromString as is.
            Cursor c = context.getContentResolver().query(APN_TABLE_URI, null, null, null, null);
            if (c != null) {
                try {
                    if (c.moveToFirst()) {
                        preferredApn = c.getString(c.getColumnIndex("name"));
                    }
                } catch (Exception e) {
                    // ignore
                } finally {
                    c.close();
                }
            }
        } catch (SecurityException e) {
            // When the provider refuses access, the UNKNOWN constant's own string is fed back into
            // fromString.
            preferredApn = PreferredApn.UNKNOWN.toString();
        }
        PreferredApn preferredApnType = PreferredApn.fromString(preferredApn);
        if (preferredApnType == PreferredApn.OTHER_APN) {
            preferredApnType.setOtherApn(preferredApn);
        }
        return preferredApnType;
    }

    public PreferredNetworkModeType getNetworkMode() {
        byte networkMode = 0;
        try {
            // A missing or unreadable setting leaves 0. The int is cast to a byte, which keeps
            // only its low 8 bits, before the ordinal lookup.
            networkMode = (byte) Settings.Secure.getInt(context.getContentResolver(),
                    "preferred_network_mode");
        } catch (Exception e) {
            // nop
        }
        return PreferredNetworkModeType.fromOrdinal(networkMode);
    }
}
