/*
 * Callbacks that HttpUploadJson calls from its upload thread to report progress text and the
 * result for an upload type.
 */
package com.velnelor.express.network.dartpassivecollectorlib.upload;

import android.content.Context;

public interface HttpUploadListener {
	public Context getContext();
	public void onHttpUploadSuccess(int type);
	public void onHttpUploadFailed(int type);
	public void updateProgressBar(int percentage, boolean success, String msg);
}
