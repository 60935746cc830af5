/*
 * Captures a finished HTTP exchange as a status code plus its body decoded as UTF-8 text, either
 * given directly or read to the end from an HttpURLConnection.
 */
package com.bravalin.httprequests;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * A finished request: the HTTP code (or one of HttpRequest's negative codes) and the body text.
 */
public class HttpResponse
{
	private String data;
	private int code;

	public HttpResponse(String data, int code)
	{
		this.data = data;
		this.code = code;
	}

	/**
	 * Reads the code and the body; on 4xx/5xx the body comes from the error stream.
	 */
	public HttpResponse(HttpURLConnection conn) throws IOException
	{
		code = conn.getResponseCode();
		// HttpURLConnection.getInputStream throws for 4xx and 5xx codes, so those bodies come from
		// the error stream instead.
		InputStream is = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
		if (is == null) {
			// A null stream, such as an error reply without a body, leaves data null rather than
			// empty.
			return;
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buff = new byte[8 * 1024];
			int len;
			while ((len = is.read(buff)) != -1) {
				out.write(buff, 0, len);
			}
			data = out.toString("UTF-8");
		} finally {
			is.close();
		}
	}

	public String getData() { return data; }

	public int getCode() { return code; }
}
