/*
 * Data holder for one message: its id, its text content and its send time, which default to 0 or
 * null until set.
 */
package com.solnelix.runningman.service.pojo;

public class Message {
    //消息Id
    private int id;
    //消息内容
    private String content;
    //发送时间
    private long sendTime;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public long getSendTime() {
        return sendTime;
    }

    public void setSendTime(long sendTime) {
        this.sendTime = sendTime;
    }
}
