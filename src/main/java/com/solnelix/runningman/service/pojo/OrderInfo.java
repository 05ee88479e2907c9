/*
 * Data holder for an order's header: identifiers, status, money amounts, payment type, timing
 * values, and the reservation and refund flags, all filled through setters.
 */
package com.solnelix.runningman.service.pojo;

public class OrderInfo {
    //订单Id
    private int id;
    //订单编号
    private String sn;
    //订单状态
    private OrderStatus status;
    //订单状态文字
    private String statusText;
    //订单总额
    private double amount;
    //实付金额
    private double payAmount;
    //配送费
    private double shipFee;
    //支付方式
    private PayType paymentType;
    //确认时间
    private int confirmTime;
    //剩余时间（秒）
    private long limitTime;
    //是否预约订单
    private boolean isReserve;
    //订单备注
    private String note;
    //是否申请退款，1为已申请
    private int refundApply;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getSn() {
        return sn;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    /**
     * status and statusText are set independently; nothing here keeps the text in step with the
     * enum.
     */
    public OrderStatus getStatus() {
        return status;
    }

    public void setStatus(OrderStatus status) {
        this.status = status;
    }

    public String getStatusText() {
        return statusText;
    }

    public void setStatusText(String statusText) {
        this.statusText = statusText;
    }

    /**
     * The total, the amount actually paid and shipFee are stored apart; this class derives none of
     * them from the others.
     */
    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public double getPayAmount() {
        return payAmount;
    }

    public void setPayAmount(double payAmount) {
        this.payAmount = payAmount;
    }

    public double getShipFee() {
        return shipFee;
    }

    public void setShipFee(double shipFee) {
        this.shipFee = shipFee;
    }

    public PayType getPaymentType() {
        return paymentType;
    }

    /**
     * As a PayType, this can only be alipay or wxpay, or null when unset.
     */
    public void setPaymentType(PayType paymentType) {
        this.paymentType = paymentType;
    }

    public void setConfirmTime(int confirmTime) {
        this.confirmTime = confirmTime;
    }

    public long getLimitTime() {
        return limitTime;
    }

    public void setLimitTime(long limitTime) {
        this.limitTime = limitTime;
    }

    /**
     * The getter is named getIsReserve rather than the isReserve form usual for booleans.
     */
    public boolean getIsReserve() {
        return isReserve;
    }

    public void setIsReserve(boolean isReserve) {
        this.isReserve = isReserve;
    }

    public void setNote(String note) {
        this.note = note;
    }

    /**
     * An int flag rather than a boolean: 1 means a refund was requested, and the default is 0.
     */
    public int getRefundApply() {
        return refundApply;
    }

    public void setRefundApply(int refundApply) {
        this.refundApply = refundApply;
    }
}
