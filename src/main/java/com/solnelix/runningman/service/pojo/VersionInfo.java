/*
 * Parses the version-check response: customer phone, polling interval, the newest package and the
 * list of supported banks. load returns true only when every required key is read without an
 * exception; on failure it logs the message and returns false, but fields read before the failing
 * key stay set.
 */
package com.solnelix.runningman.service.pojo;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class VersionInfo {
    //客户电话
    private String customTel;
    //时间间隔
    private Integer interval;
    //最新应用包信息
    private Package packageInfo = new Package();
    //平台支持的所有银行
    private List<String> banks = new ArrayList<>();

    public List<String> getBanks() {
        return banks;
    }

    public void setBanks(List<String> banks) {
        this.banks = banks;
    }

    public Package getPackageInfo() {
        return packageInfo;
    }

    public void setPackageInfo(Package packageInfo) {
        this.packageInfo = packageInfo;
    }

    public String getCustomTel() {
        return customTel;
    }

    public void setCustomTel(String customTel) {
        this.customTel = customTel;
    }

    public Integer getInterval() {
        return interval;
    }

    public void setInterval(Integer interval) {
        this.interval = interval;
    }

    public boolean load(JSONObject versionObj) {
        boolean result = false;
        try {
            customTel = versionObj.getString("customer_tel");
            interval = versionObj.getInt("interval");
            JSONObject packageObj = versionObj.getJSONObject("package");
            // Package fields are copied only when the package carries a version; otherwise
            // packageInfo keeps its earlier values.
            if (packageObj.has("version")) {
                packageInfo.setVersion(packageObj.getString("version"));
                packageInfo.setChangeLog(packageObj.getString("changelog"));
                packageInfo.setPackageUrl(packageObj.getString("package_url"));
            }
            // Names are appended to the existing list without clearing it, so calling load twice
            // on the same instance keeps the first call's entries too.
            JSONArray banksObj = versionObj.getJSONArray("banks");
            for (int i = 0; i < banksObj.length(); i++) {
                banks.add(banksObj.getString(i));
            }
            result = true;
        } catch (Exception ex) {
            Log.i("rm", "解析版本检查接口返回结果异常:" + ex.getMessage());
        }
        return result;
    }
}
