package com.solnelix.runningman.service.pojo;

public class Company {
    
    /** 营业执照Id */
    private String businessLicenseId;
    
    /** 营业执照图片 */
    private String businessLicense;
    
    /** 企业名称 */
    private String name;

    /**
     * 获取营业执照图片
     * 
     * @return businessLicense 营业执照图片
     */
    public String getBusinessLicense() {
        return businessLicense;
    }

    /**
     * 设置营业执照图片
     * 
     * @param businessLicense
     *            营业执照图片
     */
    public void setBusinessLicense(String businessLicense) {
        this.businessLicense = businessLicense;
    }

    /**
     * 获取营业执照Id
     * 
     * @return businessLicenseId 营业执照Id
     */
    public String getBusinessLicenseId() {
        return businessLicenseId;
    }

    /**
     * 设置营业执照Id
     * 
     * @param businessLicenseId
     *            营业执照Id
     */
    public void setBusinessLicenseId(String businessLicenseId) {
        this.businessLicenseId = businessLicenseId;
    }

    /**
     * 获取企业名称
     * 
     * @return name 企业名称
     */
    public String getName() {
        return name;
    }

    /**
     * 设置企业名称
     * 
     * @param name
     *            企业名称
     */
    public void setName(String name) {
        this.name = name;
    }

    
}
