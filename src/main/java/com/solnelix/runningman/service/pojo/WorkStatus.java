/*
 * On-duty and off-duty states, each with an int id: START is 1 and PAUSE is 0.
 */
package com.solnelix.runningman.service.pojo;

public enum WorkStatus
{
    //上班
    START(1),
    //下班
    PAUSE(0);

    private int id;

    public int getId() {
        return id;
    }

    private WorkStatus(int id) {
        this.id = id;
    }
}
