/*
 * Builds a JSON payload from the logger and POSTs it to a URL formed from the base URL plus a path
 * suffix, on a new thread per startUpload call, then reports the outcome through the listener.
 * Only HTTP status 201 counts as success. Any other status, or any exception during the request,
 * reports failure with progress 0. A null or empty payload ends the thread quietly with no
 * callback at all.
 */
package com.velnelor.express.network.dartpassivecollectorlib.upload;

import android.util.Log;

import com.velnelor.express.network.dartpassivecollectorlib.log.Logger;

import java.io.BufferedWriter;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import static com.velnelor.express.network.dartpassivecollectorlib.main.Config.DART_LOG_TAG;

public class HttpUploadJson {
	private Logger logger;
	private HttpUploadListener listener;
	private String pathSuffix;
	private String dartVersion;

	public HttpUploadJson(Logger logger, HttpUploadListener listener, String pathSuffix, String dartVersion) {
		this.logger = logger;
		this.listener = listener;
		this.pathSuffix = pathSuffix;
		this.dartVersion = dartVersion;
	}

	// Starts the upload on a background thread.
	public void startUpload(final String customerId, final String miscId, final String testerId, final String extraCustomerId, final String baseUrl, final int uploadType) {

		Thread t = new Thread(new Runnable() {
			public void run() {
				try {

					// Read the upload payload (as JSON) from logger.
					String jsonString = logger.getUploadPayload(customerId, miscId, testerId, extraCustomerId, dartVersion, uploadType);
					// Returning here invokes neither listener callback, so a caller waiting for
					// success or failure hears nothing for an empty upload.
					if (jsonString == null || jsonString.length() <= 0) {
						return;
					}

					// Plain concatenation: baseUrl must already end with whatever separator the
					// suffix needs.
					String apiUrl = baseUrl + pathSuffix;

					// Open connection to upload server.
					URL url = new URL(apiUrl);
					HttpURLConnection conn = (HttpURLConnection) url.openConnection();
					// Both limits are 20 seconds; a stalled server surfaces as an exception
					// handled in the catch block below.
					conn.setReadTimeout(20000 /* milliseconds */);
					conn.setConnectTimeout(20000 /* milliseconds */);
					conn.setRequestMethod("POST");
					conn.setDoInput(true);
					conn.setDoOutput(true);
					conn.setRequestProperty("Accept", "application/json");
					conn.setRequestProperty("Content-Type", "application/json");

					// Send JSON data.
					OutputStream os = conn.getOutputStream();
					BufferedWriter writer = new BufferedWriter(
							new OutputStreamWriter(os, "UTF-8"));

					// The body is written and the streams are closed before the response code is
					// read. The later connect() is ignored by HttpURLConnection because
					// getOutputStream has already opened the connection.
					writer.write(jsonString.toCharArray());
					writer.flush();
					writer.close();
					os.close();

					// Get the response code.
					conn.connect();
					int resp = conn.getResponseCode();

					// Handle response.
					handleResponseCode(resp);

				} catch (Exception e) {
					// Catches malformed URLs, timeouts and I/O errors alike, and reports them
					// through the same failure path as a non-201 status.
					e.printStackTrace();
					Log.e(DART_LOG_TAG, e.toString());
					String errMsg = "Error during upload! Please try again. " + e.toString();
					listener.updateProgressBar(0, true, errMsg);
					listener.onHttpUploadFailed(uploadType);
				}
			}

			// Private methods -------------------------------------------------------
			private void handleResponseCode(int respCode) {
				// Only 201 passes; a 200 or any other 2xx response is reported as a failure.
				boolean success = respCode == 201;
				if (success) {
					listener.updateProgressBar(100, true, "Done");
					listener.onHttpUploadSuccess(uploadType);
				} else {
					// Failed, updates UI with the errMsg.
					String errMsg = "Records failed upload. Status: " + respCode;
					listener.updateProgressBar(0, true, errMsg);
					listener.onHttpUploadFailed(uploadType);
				}
			}
		});
		t.start();
	}
}
