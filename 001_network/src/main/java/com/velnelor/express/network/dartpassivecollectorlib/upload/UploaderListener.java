/*
 * Receives Uploader's upload result for each upload type and supplies the Context that Uploader
 * returns from getContext.
 */
package com.velnelor.express.network.dartpassivecollectorlib.upload;

import android.content.Context;

public interface UploaderListener {
    public Context getContext();
		
	public void onUploadSuccess(int uploadType);
	public void onUploadFailed(int uploadType);
}
