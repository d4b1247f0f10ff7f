/*
 * Wraps one HttpURLConnection, which the constructor opens as a form-encoded POST. Callers write
 * the body into an in-memory buffer; submit() then sends it with a fixed length, checks the status
 * and returns the response stream. close() shuts that stream along with the connection. Response
 * headers are meaningful only after submit.
 */
package com.dallario.tpan.util;

import com.dallario.tpan.exception.BadRequestException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * One HTTP exchange: POST by default, the body is collected from getOutputStream() and sent by
 * submit(). The system property tpan.server (e.g. http://127.0.0.1:8089) replaces scheme, host
 * and port of every url.
 */
public class HttpRequest {
	public static final String SERVER_PROPERTY = "tpan.server";

	private HttpURLConnection mConn;
	private ByteArrayOutputStream mBody;
	private InputStream mIn;

	public HttpRequest(String url) throws IOException {
		mConn = (HttpURLConnection) new URL(toServerUrl(url)).openConnection();
		mConn.setRequestMethod("POST");
		mConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		mBody = new ByteArrayOutputStream();
	}

	/** url with scheme, host and port taken from tpan.server when it is set */
	public static String toServerUrl(String url) {
		String server = System.getProperty(SERVER_PROPERTY);
		if (server == null || server.length() == 0) return url;
		try {
			// getFile keeps both path and query, so only scheme, host and port come from the
			// property. A url that cannot be parsed is used as given.
			return server + new URL(url).getFile();
		} catch (MalformedURLException e) {
			return url;
		}
	}

	public OutputStream getOutputStream() {
		return mBody;
	}

	public void changeRequestMethod2GET() throws IOException {
		mConn.setRequestMethod("GET");
		// Dropping the buffer makes submit send no body, and anything already written through
		// getOutputStream is discarded.
		mBody = null;
	}

	/** sends the request and returns the response body; a non-2xx status throws BadRequestException */
	public InputStream submit() throws IOException, BadRequestException {
		if (mBody != null) {
			mConn.setDoOutput(true);
			// The length is known from the buffer, so the request goes out with a Content-Length
			// header instead of chunks.
			mConn.setFixedLengthStreamingMode(mBody.size());
			OutputStream out = mConn.getOutputStream();
			mBody.writeTo(out);
			out.close();
		}
		int status = mConn.getResponseCode();
		// Any status outside 200..299, 304 included, throws before the response stream is opened.
		if (status < 200 || status >= 300) {
			throw new BadRequestException(status, "HTTP " + status + " " + mConn.getURL());
		}
		mIn = mConn.getInputStream();
		return mIn;
	}

	public String getContentType() {
		return mConn.getContentType();
	}

	/** -1 when the response has no Content-Length */
	public long getContentLength() {
		try {
			// A missing header gives null, which parseLong rejects with NumberFormatException, as
			// it does a malformed value.
			return Long.parseLong(mConn.getHeaderField("Content-Length"));
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	public void close() {
		if (mIn != null) {
			try {
				mIn.close();
			} catch (IOException e) {
			}
		}
		mConn.disconnect();
	}
}
