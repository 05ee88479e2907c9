/*
 * Data holder for an order's delivery recipient: name, avatar, phone number, address text and the
 * address coordinates.
 */
package com.solnelix.runningman.service.pojo;

public class OrderShip {
    //收货人姓名
    private String name;
    //收货人头像
    private String avatar;
    //收货人电话
    private String mobile;
    //收货地址
    private String address;
    //收货地址纬度
    private double latitude;
    //收货地址经度
    private double longitude;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    /**
     * The coordinates are primitive doubles, so an unset one reads as 0 rather than null.
     */
    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }
}
