/*
 * Plain bean for one business log entry; every field is a string, including the time and the
 * upload flag, and starts null.
 */
package com.dalretro.miyaobao.data;

/**
 * 离线业务日志，联网后批量上传（字段名即上传的JSON键）
 */
public class BusinessLog {

    /**
     * Nothing in this class fills, checks or formats these fields; callers supply the values.
     */
    private String id;//记录编号
    private String certSn;//证书序列号
    private String systemFlag;//系统标识
    private String operatationName;//操作名称
    private String busDes;//业务描述
    private String optType;//操作类型
    private String optTime;//操作时间 yyyy-MM-dd HH:mm:ss
    /**
     * Held as text rather than boolean, so checks must compare the string values.
     */
    private String isUp;//是否已上传 0/1

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCertSn() {
        return certSn;
    }

    public void setCertSn(String certSn) {
        this.certSn = certSn;
    }

    public String getSystemFlag() {
        return systemFlag;
    }

    public void setSystemFlag(String systemFlag) {
        this.systemFlag = systemFlag;
    }

    /**
     * The getter and setter keep the field's spelling, so property-based mapping sees the name
     * operatationName.
     */
    public String getOperatationName() {
        return operatationName;
    }

    public void setOperatationName(String operatationName) {
        this.operatationName = operatationName;
    }

    public String getBusDes() {
        return busDes;
    }

    public void setBusDes(String busDes) {
        this.busDes = busDes;
    }

    public String getOptType() {
        return optType;
    }

    public void setOptType(String optType) {
        this.optType = optType;
    }

    public String getOptTime() {
        return optTime;
    }

    public void setOptTime(String optTime) {
        this.optTime = optTime;
    }

    /**
     * Returns the value as last set, or null if setIsUp was never called.
     */
    public String getIsUp() {
        return isUp;
    }

    public void setIsUp(String isUp) {
        this.isUp = isUp;
    }
}
