/*
 * Hooks a request reports to: one for a failure, one that receives the raw response for background
 * handling.
 */
package com.solnelix.runningman.service.http.callback;

import com.squareup.okhttp.Response;

public interface Callback {

	void doFailure(Exception e);

	void inBackground(Response response);
}
