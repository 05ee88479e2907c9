package com.solnelix.runningman.service.http.callback;

import com.squareup.okhttp.Response;

public abstract interface Callback {

	public abstract void doFailure(Exception e);

	public abstract void inBackground(Response response);
}
