/*
 * Builds a new Apache DefaultHttpClient on each call, with both the connect wait and the socket
 * read wait capped at TIMEOUT.
 */
package com.pelredor.neo.utils;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * The HTTP client of the older requests, with their time limits.
 */
public class CustomHttpClient {

	/**
	 * Ten seconds in milliseconds, the unit HttpConnectionParams takes; one limit serves both
	 * waits.
	 */
	private static final int TIMEOUT = 10 * 1000;

	public static DefaultHttpClient getHttpClient() {
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, TIMEOUT);
		HttpConnectionParams.setSoTimeout(params, TIMEOUT);
		return new DefaultHttpClient(params);
	}
}
