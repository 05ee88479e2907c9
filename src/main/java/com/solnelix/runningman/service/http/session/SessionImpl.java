/*
 * Session that keeps its base URL, headers, timeout and callback in fields and forwards get, post
 * and upload to HttpUtil, passing itself as the session. The constructors chain to the
 * three-argument one, with a default timeout of 30000 and a null callback. upload falls back to a
 * plain post when no top-level parameter value is UploadData.
 */
package com.solnelix.runningman.service.http.session;

import android.util.Log;

import com.solnelix.runningman.service.http.HttpUtil;
import com.solnelix.runningman.service.http.callback.Callback;
import com.solnelix.runningman.service.http.file.UploadData;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SessionImpl implements Session {
	protected Map<String, String> headers = new HashMap<String, String>();

	protected String baseUrl;

	protected int connectionTimeout;

	protected Callback callback;
	

	public SessionImpl(String server, int connectionTimeout, Callback callback) {
		this.baseUrl = server;
		this.callback = callback;

		this.connectionTimeout = connectionTimeout;
	}

	public SessionImpl() {
		this("https://app.shop.example/cos");
	}

	public SessionImpl(String server) {
		this(server, null);
	}
	
	/**
	 * Copies only the base URL, timeout and callback; headers start empty.
	 */
	public SessionImpl(Session session) {
		this(session.getBaseUrl(), session.getConnectionTimeout(), session.getCallback());
	}

	public SessionImpl(String server, Callback callback) {
		this(server, 30000, callback);
	}

	public String getBaseUrl() {
		return baseUrl;
	}

	public void setBaseUrl(String server) {
		this.baseUrl = server;
	}

	public void setCallback(Callback callback) {
		this.callback = callback;
	}

	public Callback getCallback() {
		return callback;
	}

	public int getConnectionTimeout() {
		return connectionTimeout;
	}

	public void setConnectionTimeout(int connectionTimeout) {
		this.connectionTimeout = connectionTimeout;
	}

	/**
	 * Callers get a read-only view, and Request copies it, so each request keeps the headers it
	 * had when it was built.
	 */
	public Map<String, String> getHeaders() {
		return Collections.unmodifiableMap(this.headers);
	}

	/**
	 * Stored without copying; a null map makes getHeaders throw NullPointerException.
	 */
	public void setHeaders(Map<String, String> headers) {
		this.headers = headers;
	}

	

	public JSONObject get(String command, JSONObject obj) throws Exception {
		// The log line dereferences obj, so a null obj throws before any request is sent.
		Log.i("rm", command + " " + obj.toString());
		return HttpUtil.get(this, command, obj);
	}

	public JSONObject post(String command, JSONObject obj) throws Exception {
		return HttpUtil.post(this, command, obj);
	}

	public JSONObject upload(String command, JSONObject obj) throws Exception {
		boolean hasFile = hasUploadData(obj);
		return hasFile ? HttpUtil.upload(this, command, obj) : post(command, obj);
	}

	/**
	 * Checks only top-level values, so an UploadData inside a nested object or array is not found;
	 * an empty object returns false without iterating.
	 */
	protected boolean hasUploadData(JSONObject obj) throws JSONException {
		boolean has = false;
		if (obj.length() != 0) {
			Iterator<String> keys = obj.keys();
			while (keys.hasNext()) {
				Object value = obj.get(keys.next());
				if ((value instanceof UploadData)) {
					has = true;
					break;
				}
			}
		}
		return has;
	}
}
