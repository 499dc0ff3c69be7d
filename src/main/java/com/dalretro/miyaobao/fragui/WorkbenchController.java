package com.dalretro.miyaobao.fragui;

import android.webkit.JavascriptInterface;

import com.dalretro.miyaobao.Activity.WebViewActivity;
import com.dalretro.miyaobao.ui.ProgressWebView;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Workbench Controller, exposed to JavaScript in the web view
 * 
 */
public final class WorkbenchController {
    /**
     * Workbench Service
     */
    WorkbenchService workbenchService;

    public WorkbenchController(WebViewActivity webViewActivity, ProgressWebView webview) {
        workbenchService = new WorkbenchService(webViewActivity, webview);
    }

    /**
     * Signature Interface
     * 
     * @param srcData
     *            The data to sign
     * @param isBase64
     *            Whether src data is base64 encoded
     * @param systemFlag
     *            system flag, checked before use
     * @param bueDes
     *            business description
     * @return Signature Result
     */
    @JavascriptInterface
    public String sign(String srcData, String isBase64, String systemFlag, String bueDes) {
        JSONObject jsonObject = new JSONObject();
        try {
            // Determine whether any input parameter is empty
            if(isEmpty(srcData) || isEmpty(isBase64) || isEmpty(systemFlag) || isEmpty(bueDes)) {
                jsonObject.put("flag", "-1");
                jsonObject.put("message", "parameter is incorrect");
                return jsonObject.toString();
            }
            // Check whether the system flag may be used
            String checkResult = checkIsUse(systemFlag);
            if(checkResult != null) {
                return checkResult;
            }
            workbenchService.sign(srcData, isBase64, null, null, bueDes);
            jsonObject.put("flag", "0");
            jsonObject.put("message", "Signature ready");
        }
        catch(JSONException exception) {
            exception.printStackTrace();
        }
        return jsonObject.toString();
    }

    @JavascriptInterface
    public String sign(String srcData, String isBase64, String rsaAlog, String sm2Alog, String systemFlag,
            String bueDesCode) {
        JSONObject jsonObject = new JSONObject();
        try {
            // Determine whether any input parameter is empty
            if(isEmpty(srcData) || isEmpty(isBase64) || isEmpty(rsaAlog) || isEmpty(sm2Alog) || isEmpty(systemFlag)
                    || isEmpty(bueDesCode)) {
                jsonObject.put("flag", "-1");
                jsonObject.put("message", "parameter is incorrect");
                return jsonObject.toString();
            }
            // Check whether the system flag may be used
            String checkResult = checkIsUse(systemFlag);
            if(checkResult != null) {
                return checkResult;
            }
            workbenchService.sign(srcData, isBase64, rsaAlog, sm2Alog, bueDesCode);
            jsonObject.put("flag", "0");
            jsonObject.put("message", "Signature ready");
        }
        catch(JSONException exception) {
            exception.printStackTrace();
        }
        return jsonObject.toString();
    }

    @JavascriptInterface
    public String simpleSign(String srcData, String isBase64, String systemFlag, String bueDesCode, String secretKey) {
        JSONObject jsonObject = new JSONObject();
        try {
            // Determine whether any input parameter is empty
            if(isEmpty(srcData) || isEmpty(isBase64) || isEmpty(systemFlag) || isEmpty(bueDesCode)) {
                jsonObject.put("flag", "-1");
                jsonObject.put("message", "parameter is incorrect");
                return jsonObject.toString();
            }
            // Check whether the system flag may be used
            String checkResult = checkIsUse(systemFlag);
            if(checkResult != null) {
                return checkResult;
            }
            return workbenchService.simpleSign(srcData, isBase64, null, null, bueDesCode, secretKey);
        }
        catch(Exception exception) {
            exception.printStackTrace();
        }
        return jsonObject.toString();
    }

    @JavascriptInterface
    public String simpleSign(String srcData, String isBase64, String rsaAlog, String sm2Alog, String systemFlag,
            String bueDesCode, String secretKey) {
        JSONObject jsonObject = new JSONObject();
        try {
            // Determine whether any input parameter is empty
            if(isEmpty(srcData) || isEmpty(isBase64) || isEmpty(rsaAlog) || isEmpty(sm2Alog) || isEmpty(systemFlag)
                    || isEmpty(bueDesCode)) {
                jsonObject.put("flag", "-1");
                jsonObject.put("message", "parameter is incorrect");
                return jsonObject.toString();
            }
            // Check whether the system flag may be used
            String checkResult = checkIsUse(systemFlag);
            if(checkResult != null) {
                return checkResult;
            }
            return workbenchService.simpleSign(srcData, isBase64, rsaAlog, sm2Alog, bueDesCode, secretKey);
        }
        catch(Exception exception) {
            exception.printStackTrace();
        }
        return jsonObject.toString();
    }

    @JavascriptInterface
    public String verify(String srcData, String isBase64, String checkData, String systemFlag, String bueDesCode) {
        JSONObject jsonObject = new JSONObject();
        try {
            // Determine whether any input parameter is empty
            if(isEmpty(srcData) || isEmpty(isBase64) || isEmpty(checkData) || isEmpty(systemFlag)
                    || isEmpty(bueDesCode)) {
                jsonObject.put("flag", "-1");
                jsonObject.put("message", "Preparations for signature verification are completed");
                return jsonObject.toString();
            }
            // Check whether the system flag may be used
            String checkResult = checkIsUse(systemFlag);
            if(checkResult != null) {
                return checkResult;
            }
            workbenchService.verify(srcData, isBase64, null, null, checkData, bueDesCode);
            jsonObject.put("flag", "0");
            jsonObject.put("message", "Ready for signature verification");
        }
        catch(JSONException exception) {
            exception.printStackTrace();
        }
        return jsonObject.toString();
    }

    @JavascriptInterface
    public String verify(String srcData, String isBase64, String checkData, String rsaAlog, String sm2Alog,
            String systemFlag, String bueDesCode) {
        JSONObject jsonObject = new JSONObject();
        try {
            // Determine whether any input parameter is empty
            if(isEmpty(srcData) || isEmpty(isBase64) || isEmpty(rsaAlog) || isEmpty(sm2Alog) || isEmpty(checkData)
                    || isEmpty(systemFlag) || isEmpty(bueDesCode)) {
                jsonObject.put("flag", "-1");
                jsonObject.put("message", "Preparations for signature verification are completed");
                return jsonObject.toString();
            }
            // Check whether the system flag may be used
            String checkResult = checkIsUse(systemFlag);
            if(checkResult != null) {
                return checkResult;
            }

            workbenchService.verify(srcData, isBase64, rsaAlog, sm2Alog, checkData, bueDesCode);
            jsonObject.put("flag", "0");
            jsonObject.put("message", "Ready for signature verification");
        }
        catch(JSONException exception) {
            exception.printStackTrace();
        }
        return jsonObject.toString();
    }

    @JavascriptInterface
    public String simpleVerify(String srcData, String isBase64, String checkData, String rsaAlog, String sm2Alog,
            String systemFlag, String bueDesCode, String signCert, String secretType)
            throws Exception {
        JSONObject jsonObject = new JSONObject();
        try {
            // Determine whether any input parameter is empty
            if(isEmpty(srcData) || isEmpty(isBase64) || isEmpty(rsaAlog) || isEmpty(sm2Alog) || isEmpty(checkData)
                    || isEmpty(systemFlag) || isEmpty(bueDesCode)) {
                jsonObject.put("flag", "-1");
                jsonObject.put("message", "Preparations for signature verification are completed");
                return jsonObject.toString();
            }
            // Check whether the system flag may be used
            String checkResult = checkIsUse(systemFlag);
            if(checkResult != null) {
                return checkResult;
            }

            return workbenchService.simpleVerify(srcData, isBase64, rsaAlog, sm2Alog, checkData, bueDesCode, signCert,
                    secretType);
        }
        catch(JSONException exception) {
            exception.printStackTrace();
        }
        return jsonObject.toString();
    }

    @JavascriptInterface
    public String encrypt(String srcData, String isBase64, String systemFlag, String bueDesCode) {
        JSONObject jsonObject = new JSONObject();
        try {
            // Determine whether any input parameter is empty
            if(isEmpty(srcData) || isEmpty(isBase64) || isEmpty(systemFlag) || isEmpty(bueDesCode)) {
                jsonObject.put("flag", "-1");
                jsonObject.put("message", "Preparations for signature verification are completed");
                return jsonObject.toString();
            }
            // Check whether the system flag may be used
            String checkResult = checkIsUse(systemFlag);
            if(checkResult != null) {
                return checkResult;
            }
            workbenchService.encrypt(srcData, isBase64, bueDesCode);
            jsonObject.put("flag", "0");
            jsonObject.put("message", "Encryption Ready");
        }
        catch(JSONException exception) {
            exception.printStackTrace();
        }
        return jsonObject.toString();
    }

    @JavascriptInterface
    public String decrypt(String srcData) {
        JSONObject jsonObject = new JSONObject();
        try {
            // Determine whether the input parameter is empty
            if(isEmpty(srcData)) {
                jsonObject.put("flag", "-1");
                jsonObject.put("message", "Preparations for signature verification are completed");
                return jsonObject.toString();
            }

            workbenchService.decrypt(srcData);
            jsonObject.put("flag", "0");
            jsonObject.put("message", "Encryption Ready");
        }
        catch(JSONException exception) {
            exception.printStackTrace();
        }
        return jsonObject.toString();
    }

    // Private methods ---------------------------------------------------------
    /**
     * Checks whether the system flag may be used
     * 
     * @return the error result as JSON, or null if it may be used
     */
    private String checkIsUse(String systemFlag) throws JSONException {
        Map<String, String> isUse = workbenchService.checkIsUse(systemFlag);
        // Any flag other than "0" is returned as an error
        if(isUse != null && !"0".equals(isUse.get("flag"))) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("flag", isUse.get("flag"));
            jsonObject.put("message", isUse.get("message"));
            return jsonObject.toString();
        }
        else {
            return null;
        }
    }

    /**
     * Verify data is empty
     * 
     * @param str
     *            Incoming detail
     * @return true if null, empty or only spaces, false otherwise
     */
    private boolean isEmpty(String str) {
        boolean isEmpty = false;
        if(str == null || str.length() == 0) {
            isEmpty = true;
        }
        else {
            String result = str.replaceAll(" ", "");
            if(result.length() == 0) {
                isEmpty = true;
            }
        }
        return isEmpty;
    }
}
