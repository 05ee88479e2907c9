/*
 * Data holder for one item of goods in an order, with its counts, money values and procurement
 * state.
 */
package com.solnelix.runningman.service.pojo;

public class Good {
    //商品Id
    private Integer id;
    //商品名称
    private String name;
    //商品图片
    private String cover;
    //数量
    private Integer quantity;
    //金额
    private double amount;
    //单价
    private double price;
    //采购状态
    private ShipStatus shipStatus;
    //采购状态文字
    private String shipStatusText;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCover() {
        return cover;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    /**
     * id and quantity are Integer, so they stay null when unset, while the double money fields
     * default to 0.
     */
    public Integer getQuantity() {
        return quantity;
    }

    public void setQuantity(Integer quantity) {
        this.quantity = quantity;
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    /**
     * The enum state and shipStatusText are set separately; nothing here keeps the text in step
     * with the enum.
     */
    public ShipStatus getShipStatus() {
        return shipStatus;
    }

    public void setShipStatus(ShipStatus shipStatus) {
        this.shipStatus = shipStatus;
    }

    public void setShipStatusText(String shipStatusText) {
        this.shipStatusText = shipStatusText;
    }
}
