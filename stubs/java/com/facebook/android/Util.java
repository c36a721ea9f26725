// Stand-in for the Facebook SDK: response and URL parsing helpers.
package com.facebook.android;

import android.net.Uri;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

public final class Util {

	// An error response ({"error": ...}) becomes a FacebookError.
	public static JSONObject parseJson(String response) throws JSONException, FacebookError {
		JSONObject json = new JSONObject(response);
		// The SDK takes the error's "message" member; here the whole "error" value is the message.
		if (json.has("error"))
			throw new FacebookError(json.getString("error"));
		return json;
	}

	// Query and fragment parameters of the URL.
	public static Bundle parseUrl(String url) {
		Uri uri = Uri.parse(url);
		Bundle values = new Bundle();
		decode(uri.getEncodedQuery(), values);
		decode(uri.getEncodedFragment(), values);
		return values;
	}

	private static void decode(String s, Bundle values) {
		if (s == null)
			return;
		for (String pair : s.split("&")) {
			String[] kv = pair.split("=", 2);
			if (kv.length == 2)
				values.putString(Uri.decode(kv[0]), Uri.decode(kv[1]));
		}
	}
}
