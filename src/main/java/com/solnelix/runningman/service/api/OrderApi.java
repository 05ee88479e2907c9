/*
 * Declares the order operations: paged finished and in-progress lists, accepting or refusing,
 * stocking, shipping, pickup shops, ticket upload, arrival and cancellation. Every method returns
 * nothing and reports its result through its RequestCallback.
 */
package com.solnelix.runningman.service.api;

import com.solnelix.runningman.service.http.callback.FileProgressCallback;
import com.solnelix.runningman.service.http.callback.RequestCallback;

public interface OrderApi {
    void finished(String token, Integer page, RequestCallback callback);

    void inProgress(String token, Integer page, RequestCallback callback);

    void accept(String token, Integer order, RequestCallback callback);

    void refuse(String token, Integer order, RequestCallback callback);

    void stockGoods(String token, Integer order, Integer goods, RequestCallback callback);

    void beginStock(String token, Integer order, RequestCallback callback);

    void beginShip(String token, Integer order, String ticket, RequestCallback callback);

    void shops(String token, Integer order, RequestCallback callback);

    /**
     * Progress of the file transfer goes to the FileProgressCallback, and the final result goes to
     * the RequestCallback.
     */
    void uploadTicket(String token, String ticket, FileProgressCallback fileCallback,
                      RequestCallback requestCallback);

    void arrived(String token, Integer order, RequestCallback callback);

    void cancel(String token, Integer order, RequestCallback callback);
}
