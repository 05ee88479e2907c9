/*
 * Sends order requests to the service by turning each call into a JSONObject of form parameters
 * and handing it to one SessionImpl built with an Accept header. Every request first stores the
 * caller's RequestCallback on that session and then issues get, post or upload, so the response
 * goes to the callback set for it. Exceptions while building parameters or starting the request
 * are passed to callback.doFailure instead of being thrown. A static instance is created at class
 * load and returned by getInstance.
 */
package com.solnelix.runningman.service.api.impl;

import com.solnelix.runningman.service.api.BaseApi;
import com.solnelix.runningman.service.api.OrderApi;
import com.solnelix.runningman.service.http.callback.FileProgressCallback;
import com.solnelix.runningman.service.http.callback.RequestCallback;
import com.solnelix.runningman.service.http.file.UploadData;
import com.solnelix.runningman.service.http.session.Session;
import com.solnelix.runningman.service.http.session.SessionImpl;
import com.solnelix.runningman.service.pojo.OrderType;
import com.solnelix.runningman.util.ImageUtil;

import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class OrderApiImpl extends BaseApi implements OrderApi {
    private static OrderApiImpl ourInstance = new OrderApiImpl();
    /**
     * Hides the session inherited from BaseApi; every method in this class uses this field, which
     * the constructor fills.
     */
    Session session;
    public static OrderApiImpl getInstance() {
        return ourInstance;
    }

    /**
     * Builds this class's own session for the fixed base URL and sets the Accept header on it
     * before any request can be made.
     */
    public OrderApiImpl() {
        Map<String,String> headers = new HashMap<String,String>();
        headers.put("Accept", "application/x-www-form-urlencoded");
        this.session = new SessionImpl("https://app.delivery.example/cos");
        this.session.setHeaders(headers);
    }

    // ================= 订单列表 ===================
    @Override
    public void finished(String token, Integer page, RequestCallback callback) {
        list(token, OrderType.HISTORY, page, callback);
    }

    @Override
    public void inProgress(String token, Integer page, RequestCallback callback) {
        list(token, OrderType.IN_PROGRESS, page, callback);
    }

    /**
     * Shared by finished and inProgress: the OrderType's value is sent as is_close, so the enum
     * constant alone picks which list the server returns; page is passed through unchanged, and a
     * null page drops the key.
     */
    public void list(String token, OrderType type, Integer page, RequestCallback callback) {
        JSONObject params = new JSONObject();
        try {
            params.put("token", token);
            params.put("is_close", type.getValue());
            params.put("page", page);

            // The callback is attached to the session rather than to the request, so it must be
            // set before each request is issued; another call on the same instance sets its own in
            // turn.
            this.session.setCallback(callback);
            this.session.get("order/list", params);
        } catch (Exception e) {
            // Also reached when params.put rejects a value, so local failures reach the caller
            // through the same callback path as server failures.
            callback.doFailure(e);
        }
    }

    // ================= 接受/拒绝订单 ===================
    @Override
    public void accept(String token, Integer order, RequestCallback callback) {
        // accept sends is_refuse 0 and refuse sends 1, both to order/sign through acceptOrRefuse.
        acceptOrRefuse(token, order, 0, callback);
    }

    @Override
    public void refuse(String token, Integer order, RequestCallback callback) {
        acceptOrRefuse(token, order, 1, callback);
    }

    public void acceptOrRefuse(String token, Integer orderId, Integer isRefuse, RequestCallback callback) {
        JSONObject params = new JSONObject();
        try {
            params.put("token", token);
            params.put("order_id", orderId);
            params.put("is_refuse", isRefuse);

            this.session.setCallback(callback);
            this.session.get("order/sign", params);
        } catch (Exception e) {
            callback.doFailure(e);
        }
    }

    // ================= 出货流程 ===================
    // 配货
    @Override
    public void stockGoods(String token, Integer order, Integer goods, RequestCallback callback) {
        JSONObject params = new JSONObject();
        try {
            params.put("token", token);
            params.put("order_id", order);
            params.put("goods_id", goods);

            this.session.setCallback(callback);
            this.session.get("order/stock_goods", params);
        } catch (Exception e) {
            callback.doFailure(e);
        }
    }

    // 开始配货
    @Override
    public void beginStock(String token, Integer order, RequestCallback callback) {
        JSONObject params = new JSONObject();
        try {
            params.put("token", token);
            params.put("order_id", order);

            this.session.setCallback(callback);
            this.session.get("order/begin_stock", params);
        } catch (Exception e) {
            callback.doFailure(e);
        }
    }

    // 开始配送
    @Override
    public void beginShip(String token, Integer order, String hashCode, RequestCallback callback) {
        // The ticket string goes out under the "ticket" key of a POST, unlike the stocking calls,
        // which use GET.
        JSONObject params = new JSONObject();
        try {
            params.put("token", token);
            params.put("order_id", order);
            params.put("ticket", hashCode);

            this.session.setCallback(callback);
            this.session.post("order/begin_ship", params);
        } catch (Exception e) {
            callback.doFailure(e);
        }
    }

    // 查询提货点列表
    @Override
    public void shops(String token, Integer orderId, RequestCallback callback) {
        JSONObject params = new JSONObject();
        try {
            params.put("token", token);
            params.put("order_id", orderId);

            this.session.setCallback(callback);
            this.session.get("order/shops", params);
        } catch (Exception e) {
            callback.doFailure(e);
        }
    }

    @Override
    public void uploadTicket(String token, String ticketImagePath, FileProgressCallback fileCallback, RequestCallback callback) {
        JSONObject params = new JSONObject();
        try {
            params.put("token", token);
            // The image is streamed from a FileInputStream opened here, with its MIME type from
            // ImageUtil and fileCallback passed along; a missing or unreadable path throws before
            // any request and ends in doFailure.
            params.put("ticket", new UploadData(
                    new FileInputStream(ticketImagePath),
                    ImageUtil.getMimeType(ticketImagePath),
                    fileCallback));

            this.session.setCallback(callback);
            // Sent through session.upload, the only call in this class that carries an UploadData.
            this.session.upload("order/upload_ticket", params);
        } catch (Exception e) {
            callback.doFailure(e);
        }
    }

    // 货品送达
    @Override
    public void arrived(String token, Integer order, RequestCallback callback) {
        JSONObject params = new JSONObject();
        try {
            params.put("token", token);
            params.put("order_id", order);

            this.session.setCallback(callback);
            this.session.post("order/delivery", params);
        } catch (Exception e) {
            callback.doFailure(e);
        }
    }

    // 取消订单
    @Override
    public void cancel(String token, Integer order, RequestCallback callback) {
        JSONObject params = new JSONObject();
        try {
            params.put("token", token);
            params.put("order_id", order);

            this.session.setCallback(callback);
            this.session.post("order/cancle", params);
        } catch (Exception e) {
            callback.doFailure(e);
        }
    }

}
