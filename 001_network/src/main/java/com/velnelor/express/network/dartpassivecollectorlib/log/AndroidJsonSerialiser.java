package com.velnelor.express.network.dartpassivecollectorlib.log;

import com.velnelor.express.network.dart.codec.encoder.KeyValueWriter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Collects key/value pairs into one JSON object; putting an existing key again replaces its value.
 */
public class AndroidJsonSerialiser implements KeyValueWriter {
	JSONObject json;
	
	public AndroidJsonSerialiser() {
		json = new JSONObject();
	}

	@Override
	public void put(String key, String value) {
		try {
			json.put(key, value);
		} catch (JSONException e) {
			// The JSONException is rethrown unchecked and without its cause, so callers of put
			// need no try block.
			throw new RuntimeException();
		}
	}

	@Override
	public String toString() {
		return json.toString();
	}

}
