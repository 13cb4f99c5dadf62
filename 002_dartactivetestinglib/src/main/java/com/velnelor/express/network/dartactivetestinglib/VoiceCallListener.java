/*
 * Callbacks VoiceCall sends for call state, drops and test completion, plus the Context it uses.
 */
package com.velnelor.express.network.dartactivetestinglib;

import android.content.Context;

public interface VoiceCallListener {
    void onCallStateOffhook();
    void onCallStateIdle(boolean callEndedNormally);
    void onCallDrop();
    void onVoiceCallTestFinished();
    Context getContext();
}
