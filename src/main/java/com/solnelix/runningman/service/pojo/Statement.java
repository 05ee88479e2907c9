/*
 * Data holder for one account statement entry: its id, type, title, amount, the balance after it,
 * and its creation time.
 */
package com.solnelix.runningman.service.pojo;

public class Statement {
    //流水Id
    private int id;
    //流水类型
    private StatementType type;
    //标题
    private String title;
    //金额
    private double amount;
    //余额
    private double balance;
    //时间（秒）
    private long ctime;

    public int getId() {
        return id;
    }

    public void setType(StatementType type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public double getBalance() {
        return balance;
    }

    public void setBalance(double balance) {
        this.balance = balance;
    }

    /**
     * ctime is in seconds, so multiply it by 1000 before building a java.util.Date or comparing it
     * with System.currentTimeMillis().
     */
    public long getCtime() {
        return ctime;
    }

    public void setCtime(long ctime) {
        this.ctime = ctime;
    }
}
