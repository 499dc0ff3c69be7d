/*
 * Plain bean for one certificate operation entry: business, operator, system and time as strings,
 * each null until set.
 */
package com.dalretro.miyaobao.data;

/**
 * 证书操作记录
 */
public class CertOperate {

    private String business;//业务
    private String operator;//操作人
    private String sys;//系统
    /**
     * Kept as free text; no time format is enforced here.
     */
    private String time;//时间

    public String getBusiness() {
        return business;
    }

    public void setBusiness(String business) {
        this.business = business;
    }

    public String getOperator() {
        return operator;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }

    public String getSys() {
        return sys;
    }

    public void setSys(String sys) {
        this.sys = sys;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }
}
