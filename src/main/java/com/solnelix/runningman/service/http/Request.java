/*
 * Mutable holder for one HTTP call: method, URL, headers, body, timeout, callback and a tag. The
 * shorter constructors chain down to the seven-argument one. That constructor copies the header
 * map and uses the request itself as the tag when none is given, so the tag is never null.
 */
package com.solnelix.runningman.service.http;

import com.solnelix.runningman.service.http.callback.Callback;

import java.util.HashMap;
import java.util.Map;

public class Request {
	private String url;

	/**
	 * HttpUtil.download passes this key to DownloadCallback.setTag and FileProgressUtil.transfer.
	 */
	private Object tag;

	/**
	 * Starts empty, so getHeaders returns null only after setHeaders(null).
	 */
	private Map<String, String> headers = new HashMap<String, String>();
	private Object body;
	private Method method;
	private int connectionTimeout;
	private Callback callback;

	public Request(Method method, Map<String, String> headers, String url, Object body, int connectionTimeout, Callback callback, Object tag) {
		if (tag == null) {
			tag = this;
		}
		
		this.tag = tag;
		this.url = url;
		this.body = body;
		this.method = method;
		this.callback = callback;

		if (headers != null) {
			// Copied so that later changes to the caller's map don't reach this request; a null
			// map keeps the empty default.
			this.headers = new HashMap<String, String>(headers);
		}
	

		this.connectionTimeout = connectionTimeout;
	}

	public Request(Method method, Map<String, String> headers, String url, Object body, int connectionTimeout, Callback callback) {
		this(method, headers, url, body, connectionTimeout, callback, null);
	}

	public Request(Method method, Map<String, String> headers, String url, Object body, int connectionTimeout) {
		this(method, headers, url, body, connectionTimeout, null);
	}


	public Object getBody() {
		return this.body;
	}

	public Callback getCallback() {
		return this.callback;
	}

	public int getConnectionTimeout() {
		return this.connectionTimeout;
	}

	public Map<String, String> getHeaders() {
		return this.headers;
	}

	public Method getMethod() {
		return this.method;
	}

	public Object getTag() {
		return this.tag;
	}

	public String getURL() {
		return this.url;
	}


	public void setBody(Object body) {
		this.body = body;
	}

	public void setCallback(Callback callback) {
		this.callback = callback;
	}

	public void setConnectionTimeout(int connectionTimeout) {
		this.connectionTimeout = connectionTimeout;
	}

	public void setHeaders(Map<String, String> headers) {
		// Unlike the constructor, stores the given map without copying it.
		this.headers = headers;
	}

	public void setMethod(Method method) {
		this.method = method;
	}

	public void setURL(String url) {
		this.url = url;
	}

}
