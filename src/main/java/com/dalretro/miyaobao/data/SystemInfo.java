/*
 * Plain bean pairing a business system's flag with its display name; both are strings and start
 * null.
 */
package com.dalretro.miyaobao.data;

/**
 * 业务系统信息（字段名即服务器JSON键）
 */
public class SystemInfo {

    private String systemFlag;//系统标识
    private String systemName;//系统名称

    public String getSystemFlag() {
        return systemFlag;
    }

    public void setSystemFlag(String systemFlag) {
        this.systemFlag = systemFlag;
    }

    public String getSystemName() {
        return systemName;
    }

    public void setSystemName(String systemName) {
        this.systemName = systemName;
    }
}
