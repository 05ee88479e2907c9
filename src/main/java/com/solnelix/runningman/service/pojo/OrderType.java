/*
 * Splits orders into in-progress and finished, with each mapped to an is_close value: 0 for in
 * progress and 1 for history.
 */
package com.solnelix.runningman.service.pojo;

public enum OrderType
{
    //进行中的订单
    IN_PROGRESS(0),
    //已结束的订单
    HISTORY(1);

    //is_close标识
    private int value;

    public int getValue() {
        return value;
    }

    private OrderType(int value) {
        this.value = value;
    }
}
