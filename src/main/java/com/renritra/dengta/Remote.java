/*
 * Static helpers that each prefix a path with PORT_URL and make one blocking HTTP call. HttpGET
 * and POST both go through Request, which sends a body only when one is given and reads the whole
 * reply as UTF-8 text. IMG opens the URL stream itself and decodes it as a bitmap.
 */
package com.renritra.dengta;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.NameValuePair;

/**
 * Calls to the DengTa server. Every path is relative to the port_url setting, which
 * CoverActivity copies into PORT_URL. A failed call answers "" (or a null bitmap).
 */
public class Remote {
	public static String PORT_URL = "";

	public static String HttpGET(String path) {
		return Request(path, null);
	}

	public static String POST(String path, List<NameValuePair> params) {
		StringBuilder body = new StringBuilder();
		try {
			// Each name and value is form-encoded and the pairs are joined with &, so the pair ("a
			// b", "x&y") becomes a+b=x%26y.
			for (NameValuePair p : params) {
				if (body.length() > 0) body.append("&");
				body.append(URLEncoder.encode(p.getName(), "UTF-8")).append("=").append(URLEncoder.encode(p.getValue(), "UTF-8"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return Request(path, body.toString());
	}

	public static Bitmap IMG(String path) {
		try {
			InputStream is = new URL(PORT_URL + path).openStream();
			Bitmap bmp = BitmapFactory.decodeStream(is);
			is.close();
			return bmp;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	private static String Request(String path, String body) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(PORT_URL + path).openConnection();
			conn.setConnectTimeout(10000);
			// Any non-null body, even an empty one from POST with no pairs, turns on output, which
			// makes HttpURLConnection send a POST. A null body leaves the request a GET.
			if (body != null) {
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				OutputStream os = conn.getOutputStream();
				os.write(body.getBytes("UTF-8"));
				os.close();
			}
			InputStream is = conn.getInputStream();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			// The copy stops when read returns -1 at the end of the stream.
			int n;
			while ((n = is.read(buf)) > 0) bos.write(buf, 0, n);
			is.close();
			return bos.toString("UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}
}
