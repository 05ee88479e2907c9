/*
 * Extracts the resultStatus value from a raw payment result string by finding the key and then the
 * next closing brace.
 */
package com.solnelix.runningman.util;

/**
 * 支付宝支付结果，格式：resultStatus={9000};memo={...};result={...}
 */
public class AliPayResult {
    private static final String STATUS_KEY = "resultStatus={";
    private String status = "";

    public AliPayResult(String rawResult) {
        int start = rawResult.indexOf(STATUS_KEY);
        if (start >= 0) {
            start += STATUS_KEY.length();
            int end = rawResult.indexOf("}", start);
            // Example: "resultStatus={9000};memo={}" gives "9000". If the key or its closing brace
            // is missing, status keeps its empty initial value.
            if (end >= 0) {
                status = rawResult.substring(start, end);
            }
        }
    }

    /**
     * 支付状态码，9000为支付成功；结果中没有时为空串
     */
    public String getStatus() {
        return status;
    }
}
