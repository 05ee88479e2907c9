/*
 * Data holder for an app update package: the version string, the change log text and the installer
 * download URL, all null until set.
 */
package com.solnelix.runningman.service.pojo;

public class Package {
    //版本号
    private String version;
    //更新说明
    private String changeLog;
    //安装包下载地址
    private String packageUrl;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setChangeLog(String changeLog) {
        this.changeLog = changeLog;
    }

    public String getPackageUrl() {
        return packageUrl;
    }

    public void setPackageUrl(String packageUrl) {
        this.packageUrl = packageUrl;
    }
}
