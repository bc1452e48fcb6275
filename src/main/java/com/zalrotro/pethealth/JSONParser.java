package com.zalrotro.pethealth;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

import android.util.Log;

/**
 * Fetches a URL with an HTTP GET and parses the body as a JSON object. Returns null when the fetch
 * or the parse fails; callers test for that.
 */
public class JSONParser {

	public JSONObject getJSONFromUrl(String url) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
			StringBuilder body = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null)
				body.append(line).append('\n');
			reader.close();
			return new JSONObject(body.toString());
		} catch (Exception e) {
			Log.e("JSONParser", "Could not read JSON from " + url, e);
			return null;
		} finally {
			if (connection != null)
				connection.disconnect();
		}
	}
}
