/*
 * Carries an app entry's name, icon URL, validation URL, home URL and type, filled through
 * setters. The four getters marked @JavascriptInterface are the ones page script can call when an
 * instance is registered as a JavaScript interface on an Android WebView. The setters and
 * getDeskAppType carry no such mark.
 */
package com.dalretro.miyaobao.data;

import android.webkit.JavascriptInterface;

public class DeskConfig {

    private static final long serialVersionUID = 1L;

    // 应用名称
    private String deskName;
    // 应用图标
    private String deskIconUrl;
    // 应用校验地址
    private String deskValidateUrl;
    // 应用主页
    private String deskHomeUrl;

    private String deskAppType;

    @JavascriptInterface
    public String getDeskName() {
        return deskName;
    }

    public void setDeskName(String deskName) {
        this.deskName = deskName;
    }

    @JavascriptInterface
    public String getDeskIconUrl() {
        return deskIconUrl;
    }

    public void setDeskIconUrl(String deskIconUrl) {
        this.deskIconUrl = deskIconUrl;
    }

    @JavascriptInterface
    public String getDeskValidateUrl() {
        return deskValidateUrl;
    }

    public void setDeskValidateUrl(String deskValidateUrl) {
        this.deskValidateUrl = deskValidateUrl;
    }

    @JavascriptInterface
    public String getDeskHomeUrl() {
        return deskHomeUrl;
    }

    public void setDeskHomeUrl(String deskHomeUrl) {
        this.deskHomeUrl = deskHomeUrl;
    }

    public String getDeskAppType() {
        return deskAppType;
    }

    public void setDeskAppType(String deskAppType) {
        this.deskAppType = deskAppType;
    }

    @Override
    public String toString() {
        // deskAppType is left out of this text.
        return "DeskConfig [deskName=" + deskName + ", deskIconUrl="
                + deskIconUrl + ", deskValidateUrl=" + deskValidateUrl
                + ", deskHomeUrl=" + deskHomeUrl + "]";
    }

}
