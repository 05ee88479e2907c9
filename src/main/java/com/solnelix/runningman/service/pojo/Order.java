/*
 * Order model filled from server JSON. load parses "order_info", "goods" and "ship" into
 * OrderInfo, a list of Good and OrderShip, mapping numeric codes to OrderStatus and ShipStatus and
 * payment strings to PayType. The two string overloads parse the text first and hand off to
 * load(JSONObject), which stores the JSON text in meta. The string overloads return false instead
 * of throwing. A failure partway leaves the fields read before the failing key changed, while
 * later fields keep their old values.
 */
package com.solnelix.runningman.service.pojo;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Order
{
    /**
     * JSON text of the last object passed to load(JSONObject), even one that then failed to parse.
     */
    private String meta;
    private List<Good> goods;
    private OrderInfo orderInfo;
    private OrderShip orderShip;
    
    /**
     * The sub-objects are created here because load fills the existing instances instead of
     * replacing them.
     */
    public Order() {
        this.orderInfo = new OrderInfo();
        this.goods = new ArrayList<Good>();
        this.orderShip = new OrderShip();
    }
    
    public String getMeta() {
        return this.meta;
    }
    
    public void setMeta(final String meta) {
        this.meta = meta;
    }
    
    public List<Good> getGoods() {
        return this.goods;
    }
    
    public void setGoods(final List<Good> goods) {
        this.goods = goods;
    }
    
    public OrderInfo getOrderInfo() {
        return this.orderInfo;
    }
    
    public void setOrderInfo(final OrderInfo orderInfo) {
        this.orderInfo = orderInfo;
    }
    
    public OrderShip getOrderShip() {
        return this.orderShip;
    }
    
    public void setOrderShip(final OrderShip orderShip) {
        this.orderShip = orderShip;
    }
    
    /**
     * Parses the stored meta again; a null or malformed meta gives false.
     */
    public boolean load() {
        boolean success = false;
        try {
            final JSONObject data = new JSONObject(this.meta);
            success = this.load(data);
        }
        catch (Exception ex) {}
        return success;
    }
    
    public boolean load(final String meta) {
        boolean success = false;
        try {
            final JSONObject data = new JSONObject(meta);
            success = this.load(data);
        }
        catch (Exception ex) {}
        return success;
    }
    
    public boolean load(final JSONObject data) {
        boolean success = true;
        // Set before parsing, so meta changes even when the load fails.
        this.meta = data.toString();
        try {
            final JSONObject orderInfoObj = data.getJSONObject("order_info");
            this.orderInfo.setId(orderInfoObj.getInt("order_id"));
            this.orderInfo.setSn(orderInfoObj.getString("order_sn"));
            // Codes 1 to 7 match the OrderStatus values; any other code, e.g. 9, gives UNKNOWN
            // rather than a failure.
            switch (orderInfoObj.getInt("status")) {
                case 1: {
                    this.orderInfo.setStatus(OrderStatus.WAIT_ACCEPT);
                    break;
                }
                case 2: {
                    this.orderInfo.setStatus(OrderStatus.ACCEPTED);
                    break;
                }
                case 3: {
                    this.orderInfo.setStatus(OrderStatus.IN_PROCUREMENT);
                    break;
                }
                case 4: {
                    this.orderInfo.setStatus(OrderStatus.DELIVERY);
                    break;
                }
                case 5: {
                    this.orderInfo.setStatus(OrderStatus.FINISHED);
                    break;
                }
                case 6: {
                    this.orderInfo.setStatus(OrderStatus.ARRIVED);
                    break;
                }
                case 7: {
                    this.orderInfo.setStatus(OrderStatus.CANCEL);
                    break;
                }
                default: {
                    this.orderInfo.setStatus(OrderStatus.UNKNOWN);
                    break;
                }
            }
            this.orderInfo.setStatusText(orderInfoObj.getString("status_text"));
            this.orderInfo.setAmount(orderInfoObj.getDouble("amount"));
            this.orderInfo.setPayAmount(orderInfoObj.getDouble("pay_money"));
            this.orderInfo.setShipFee(orderInfoObj.getDouble("ship_fee"));
            // Any other payment string leaves the previous payment type unchanged.
            switch (orderInfoObj.getString("payment_type")) {
                case "alipay": {
                    this.orderInfo.setPaymentType(PayType.alipay);
                    break;
                }
                case "wxpay": {
                    this.orderInfo.setPaymentType(PayType.wxpay);
                    break;
                }
            }
            this.orderInfo.setConfirmTime(orderInfoObj.getInt("confirm_time"));
            this.orderInfo.setLimitTime(orderInfoObj.getLong("limit_time"));
            this.orderInfo.setIsReserve(orderInfoObj.getInt("is_reserve") == 1);
            this.orderInfo.setNote(orderInfoObj.getString("order_note"));
            // refund_apply is the only optional order_info field here; it defaults to 0.
            if (orderInfoObj.has("refund_apply")) {
                this.orderInfo.setRefundApply(orderInfoObj.getInt("refund_apply"));
            }
            else {
                this.orderInfo.setRefundApply(0);
            }
            final JSONArray goodsObj = data.getJSONArray("goods");
            // Cleared only after all order_info keys are read, so a failure there keeps the old
            // goods; a failure inside the loop leaves a partly filled list.
            this.goods.clear();
            for (int i = 0; i < goodsObj.length(); ++i) {
                final JSONObject goodObj = goodsObj.getJSONObject(i);
                Good good = new Good();
                good.setId(goodObj.getInt("id"));
                good.setName(goodObj.getString("name"));
                good.setCover(goodObj.getString("cover"));
                good.setQuantity(goodObj.getInt("quantity"));
                good.setAmount(goodObj.getDouble("amount"));
                good.setPrice(goodObj.getDouble("price"));
                // A ship_status other than 0 or 1 leaves the new Good's ship status unset.
                switch (goodObj.getInt("ship_status")) {
                    case 0: {
                        good.setShipStatus(ShipStatus.NO_PROCUREMENT);
                        break;
                    }
                    case 1: {
                        good.setShipStatus(ShipStatus.PROCUREMENT_FINISH);
                        break;
                    }
                }
                good.setShipStatusText(goodObj.getString("ship_status_text"));
                this.goods.add(good);
            }
            final JSONObject orderShipObj = data.getJSONObject("ship");
            this.orderShip.setName(orderShipObj.getString("consignee_name"));
            this.orderShip.setAvatar(orderShipObj.getString("consignee_avatar"));
            this.orderShip.setMobile(orderShipObj.getString("consignee_mobile"));
            this.orderShip.setAddress(orderShipObj.getString("consignee_address"));
            // Text that is not a number throws NumberFormatException, which the catch below turns
            // into a failed load.
            this.orderShip.setLatitude(Double.parseDouble(orderShipObj.getString("consignee_latitude")));
            this.orderShip.setLongitude(Double.parseDouble(orderShipObj.getString("consignee_longitude")));
        }
        catch (Exception e) {
            // Only this catch logs; the exception is not rethrown.
            Log.i("rm", "解析订单异常：" + e.toString());
            success = false;
        }
        return success;
    }
}
