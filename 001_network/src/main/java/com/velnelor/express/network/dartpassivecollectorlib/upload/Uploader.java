/*
 * Schedules uploads of logged records with a countdown driven by an external once-per-second
 * heartBeat, and retries failed uploads after growing delays. uploadAllRecords must run first: it
 * creates the HttpUploadJson and arms the countdown, and httpUpload stays null until then. When
 * the countdown runs out, heartBeat posts startUpload to the Handler, which starts the background
 * upload. The results come back through the HttpUploadListener methods. A failure reschedules or
 * stops the countdown. A success deletes the logged records, disarms the countdown and sets
 * uploadComplete.
 */
package com.velnelor.express.network.dartpassivecollectorlib.upload;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.velnelor.express.network.dartpassivecollectorlib.log.Logger;

import static com.velnelor.express.network.dartpassivecollectorlib.main.Config.DART_LOG_TAG;

public class Uploader implements HttpUploadListener {
	private HttpUploadJson httpUpload = null;
	private String customerId;
	private String miscId;
	private String testerId;
	private String extraCustomerId;
	private String dartVersion;
	private String baseUrl;
	private int uploadType;
	private Logger logger;
	private volatile int httpFailCount;
	private UploaderListener listener;
	/**
	 * The no-argument Handler binds to the Looper of the thread that constructs this Uploader, so
	 * posted uploads start on that thread.
	 */
	private Handler handler = new Handler();
	/**
	 * Counts heartbeat ticks until the next attempt. A value of zero or below leaves heartBeat
	 * idle.
	 */
	private volatile int uploadCountdown;
	private volatile boolean uploadComplete;

	public Uploader(UploaderListener listener, Logger logger, String customerId, String miscId, String dartVersion) {
		this.listener = listener;
		this.logger = logger;
		this.customerId = customerId;
		this.miscId = miscId;
		this.dartVersion = dartVersion;
		uploadCountdown = -1; // Start with upload disabled.
	}

	public void uploadAllRecords(int initialCountdown, String baseUrl, int uploadType) {
		uploadComplete = false;
		// The logger's API key is passed as the path suffix, so the request goes to baseUrl
		// followed by that key.
		httpUpload = new HttpUploadJson(logger, this, logger.getApiKey(), dartVersion);

		this.httpFailCount = 0;
		this.uploadCountdown = initialCountdown;
		this.baseUrl = baseUrl;
		this.uploadType = uploadType;
	}

	// Call this every 1 second
	public void heartBeat() {
		if (uploadCountdown > 0) {
			// Post-decrement: a countdown of 1 fires on this tick and leaves 0. For example,
			// initialCountdown 3 fires on the third heartBeat.
			if (uploadCountdown-- <= 1) {
				logger.printDebugLine("Starting upload by Id: [" + testerId + "]");
				handler.post(new Runnable() {
					@Override
					public void run() {
						httpUpload.startUpload(customerId, miscId, testerId, extraCustomerId, baseUrl, uploadType);
					}
				});
			}
		}
	}

	public void setCustomerId(String customerId) {
		this.customerId = customerId;
	}

	public void setMiscId(String miscId) {
		this.miscId = miscId;
	}

	public void setTesterId(String testerId) {
		this.testerId = testerId;
	}

	public void setExtraCustomerId(String extraCustomerId) {
		this.extraCustomerId = extraCustomerId;
	}

	/**
	 * Returns true when upload is complete.
	 */
	public boolean isUploadComplete() {
		return uploadComplete;
	}

	public int getHttpFailCount() {
		return httpFailCount;
	}

	@Override
	public Context getContext() {
		return listener.getContext();
	}

	@Override
	public void onHttpUploadFailed(int type) {
		Log.i(DART_LOG_TAG, "Upload failed! CustomerId: " + customerId);

		httpFailCount++;

		// On the third failure the countdown is set to 0, which heartBeat ignores. No further
		// attempt happens until uploadAllRecords re-arms it, and uploadComplete stays false.
		if (httpFailCount >= 3) {
			uploadCountdown = 0;
		} else {
			// Retry after 2^n seconds; after 3 failures the upload is abandoned.
			uploadCountdown = (int)Math.pow(2, httpFailCount);
			logger.printDebugLine("HTTP upload failed. Attempt: " + httpFailCount + ". Try again: " + uploadCountdown + "s.");
		}

		// Forward event to listeners.
		if (listener != null) {
			listener.onUploadFailed(type);
		}
	}

	@Override
	public void updateProgressBar(int percentage, boolean success, String msg) {
		// The percentage and flag are ignored; only the message reaches the debug log.
		logger.printDebugLine(msg);
	}

	@Override
	public void onHttpUploadSuccess(int type) {
		httpFailCount = 0;
		// -1 disarms heartBeat so that no further upload starts after a success.
		uploadCountdown = -1;

		Log.i(DART_LOG_TAG, "Successfully uploaded record. CustomerId: " + customerId);

		// Delete all records on phone.
		logger.printDebugLine("All records uploaded successfully. Deleting logs on phone.");
		// Local records are cleared before listeners are told, so an onUploadSuccess handler
		// already sees the emptied log.
		logger.deleteAll();

		if (listener != null) {
			listener.onUploadSuccess(type);
		}

		uploadComplete = true;
	}
}
