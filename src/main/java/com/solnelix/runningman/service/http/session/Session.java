package com.solnelix.runningman.service.http.session;

import com.solnelix.runningman.service.http.callback.Callback;

import java.util.Map;

import org.json.JSONObject;

public abstract interface Session {

	public abstract String getBaseUrl();

	public abstract void setBaseUrl(String server);

	public abstract void setCallback(Callback cb);

	public abstract Callback getCallback();

	public abstract int getConnectionTimeout();

	public abstract void setConnectionTimeout(int connectionTimeout);

	public abstract Map<String, String> getHeaders();

	public abstract void setHeaders(Map<String, String> paramMap);

	public abstract JSONObject post(String command, JSONObject param) throws Exception;

	public abstract JSONObject get(String command, JSONObject param) throws Exception;

	public abstract JSONObject upload(String command, JSONObject param) throws Exception;
}
