/*
 * Two account kinds, each carrying a fixed int code: USER is 1 and COMPANY is 2.
 */
package com.solnelix.runningman.service.pojo;

public enum UserType
{
    USER(1),
    COMPANY(2);

    private int value;

    public int getValue() {
        return value;
    }

    private UserType(int value) {
        this.value = value;
    }
}
