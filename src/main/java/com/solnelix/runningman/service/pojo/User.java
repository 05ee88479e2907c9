/*
 * Plain data holder for a user's profile: contact and identity details, references to the ID card
 * photos, a star score, and two separate money values (credit and balance) kept as doubles.
 */
package com.solnelix.runningman.service.pojo;

public class User {
    //手机号
    private String mobile;
    //姓名
    private String name;
    //性别
    private Gender gender;
    //头像
    private String avatar;
    //身份证号
    private String idCardNo;
    //身份证正面照片
    private String idCardFront;
    //身份证反面照片
    private String idCardBack;
    //星级评分
    private int score;
    //信用金
    private double credit;
    //余额
    private double amount;

    /**
     * Each getter returns the field as last set. Until its setter runs, a String or Gender field
     * is null and a number field is 0.
     */
    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Gender getGender() {
        return gender;
    }

    /**
     * Gender is an enum reference, so it stays null when it was never set.
     */
    public void setGender(Gender gender) {
        this.gender = gender;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getIdCardNo() {
        return idCardNo;
    }

    public void setIdCardNo(String idCardNo) {
        this.idCardNo = idCardNo;
    }

    public String getIdCardFront() {
        return idCardFront;
    }

    public void setIdCardFront(String idCardFront) {
        this.idCardFront = idCardFront;
    }

    public String getIdCardBack() {
        return idCardBack;
    }

    public void setIdCardBack(String idCardBack) {
        this.idCardBack = idCardBack;
    }

    public int getScore() {
        return score;
    }

    /**
     * Any int is stored as given; no range is enforced here.
     */
    public void setScore(int score) {
        this.score = score;
    }

    public double getCredit() {
        return credit;
    }

    /**
     * credit and amount are independent fields, so setting one never changes the other.
     */
    public void setCredit(double credit) {
        this.credit = credit;
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }
}
