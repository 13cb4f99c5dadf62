package com.velnelor.express.network.dartpassivecollectorlib.upload;

import android.content.Context;

/**
 * Both callbacks receive the upload type given to uploadAllRecords, not an HTTP status.
 */
public interface UploaderListener {
    public Context getContext();
		
	public void onUploadSuccess(int statusCode);
	public void onUploadFailed(int statusCode);
}
