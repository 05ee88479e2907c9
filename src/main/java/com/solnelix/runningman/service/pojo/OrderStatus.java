/*
 * Order states, each with the numeric code Order.load matches and a display label; UNKNOWN (0) is
 * the fallback for codes not recognised. The setters change the shared enum constant for all code
 * that uses it.
 */
package com.solnelix.runningman.service.pojo;

public enum OrderStatus
{
    UNKNOWN(0, "未知"), 
    WAIT_ACCEPT(1, "待接单"), 
    ACCEPTED(2, "已接单"),
    IN_PROCUREMENT(3, "采购中"),
    DELIVERY(4, "配送中"),
    FINISHED(5, "已完成"),
    ARRIVED(6, "已送达"),
    CANCEL(7, "订单取消");

    private int value;
    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    private OrderStatus(int value, String name) {
        this.value = value;
        this.name = name;
    }
}
