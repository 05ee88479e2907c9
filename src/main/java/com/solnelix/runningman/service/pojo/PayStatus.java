/*
 * Audit and payment states of an account, each with a display name, declared in order from not yet
 * audited to disabled.
 */
package com.solnelix.runningman.service.pojo;

public enum PayStatus
{
    NO_AUDIT("未审核"),
    AUDITING("审核中"),
    PASSED_NO_PAY("审核通过"),
    AUDIT_NO_PASS("审核未通过"),
    USER_DISABLE("账号已禁用");

    private String name;

    public String getName() {
        return name;
    }

    private PayStatus(String name) {
        this.name = name;
    }
}
