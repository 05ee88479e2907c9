/*
 * Declares binding and unbinding a push user id for the token's account, with results reported
 * through a callback.
 */
package com.solnelix.runningman.service.api;

import com.solnelix.runningman.service.http.callback.RequestCallback;

public interface PushApi {
    void bind(String token, String pushUserId, RequestCallback callback);

    void unbind(String token, String pushUserId, RequestCallback callback);
}
