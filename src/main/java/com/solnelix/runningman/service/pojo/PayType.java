/*
 * Payment methods, each with an id string equal to the constant's own name plus a display name.
 */
package com.solnelix.runningman.service.pojo;

public enum PayType
{
    alipay("alipay", "支付宝"),
    wxpay("wxpay", "微信支付");

    private String id;
    private String name;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    private PayType(String id, String name) {
        this.id = id;
        this.name = name;
    }
}
