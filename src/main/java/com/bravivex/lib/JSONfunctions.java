package com.bravivex.lib;

import android.util.Log;

import org.json.JSONArray;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a JSON array over HTTP(S).
 */
public class JSONfunctions {

	/**
	 * GETs url and parses the body as a JSONArray; null on any failure, so callers keep their
	 * offline data.
	 */
	public static JSONArray getJSONfromURL(String url) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			// A dead server can hold a call at most 15 s to connect, then 30 s per read.
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			// Any status other than 200, redirects included, gives null.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
			in.close();
			// The body is decoded as UTF-8 whatever the response headers say.
			return new JSONArray(out.toString("UTF-8"));
		} catch (Exception e) {
			Log.d("JSONfunctions", "failed:" + url + " " + e);
			return null;
		} finally {
			if (conn != null) conn.disconnect();
		}
	}
}
