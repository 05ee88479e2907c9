/*
 * Plain data holder for a bank account: the bank, the account holder's name and the card number,
 * all strings that stay null until set.
 */
package com.solnelix.runningman.service.pojo;

public class Bank {
    //开户银行
    private String bankType;
    //开户名
    private String bankName;
    //银行卡号
    private String bankId;

    public String getBankType() {
        return bankType;
    }

    public void setBankType(String bankType) {
        this.bankType = bankType;
    }

    public String getBankName() {
        return bankName;
    }

    public void setBankName(String bankName) {
        this.bankName = bankName;
    }

    public String getBankId() {
        return bankId;
    }

    public void setBankId(String bankId) {
        this.bankId = bankId;
    }
}
