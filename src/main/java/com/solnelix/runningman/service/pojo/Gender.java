/*
 * Gender, with each constant carrying a numeric id (UNKNOWN 0, MALE 1, FEMALE 2) and a display
 * name.
 */
package com.solnelix.runningman.service.pojo;

public enum Gender
{
    UNKNOWN(0, "未知"),
    MALE(1, "男"),
    FEMALE(2, "女");

    private int id;
    private String name;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    private Gender(int id, String name) {
        this.id = id;
        this.name = name;
    }
}
