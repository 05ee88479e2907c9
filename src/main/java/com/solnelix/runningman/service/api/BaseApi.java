/*
 * Base class that keeps one Session: by default it targets the fixed service URL, or a caller can
 * pass in its own.
 */
package com.solnelix.runningman.service.api;

import com.solnelix.runningman.service.http.session.Session;
import com.solnelix.runningman.service.http.session.SessionImpl;

public class BaseApi {
    protected Session session;


    public BaseApi() {
        session = new SessionImpl("https://app.delivery.example/cos");
    }

    public BaseApi(Session session) {
        this.session = session;
    }
}
