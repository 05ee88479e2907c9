/*
 * Contract for connection settings (base URL, timeout, headers, callback) plus JSON request
 * methods keyed by a command path. HttpUtil reads these getters to build each Request and joins
 * the command onto getBaseUrl.
 */
package com.solnelix.runningman.service.http.session;

import com.solnelix.runningman.service.http.callback.Callback;

import java.util.Map;

import org.json.JSONObject;

public interface Session {

	String getBaseUrl();

	void setBaseUrl(String server);

	void setCallback(Callback cb);

	Callback getCallback();

	int getConnectionTimeout();

	void setConnectionTimeout(int connectionTimeout);

	Map<String, String> getHeaders();

	void setHeaders(Map<String, String> headers);

	JSONObject post(String command, JSONObject param) throws Exception;

	JSONObject get(String command, JSONObject param) throws Exception;

	JSONObject upload(String command, JSONObject param) throws Exception;
}
