/*
 * Stand-in for the app's CA server: the user side of it. SMS codes (printed to the log in place
 * of the SMS gateway), bound phones, the real-name check (liveness and Zhima), the version check,
 * registered business systems and workbench apps, and the operation logs.
 */
package caserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Base64;
import java.util.Map;
import java.util.Objects;

class AccountApi {

    private final CaServer s;

    AccountApi(CaServer s) {
        this.s = s;
        s.on("GetVerificationCode", this::getVerificationCode);
        s.on("verifyVerificationCode", this::verifyVerificationCode);
        s.on("changePhoneNum", this::changePhoneNum);
        s.on("getIsMobileApply", this::getIsMobileApply);
        s.on("faceCheck", this::faceCheck);
        s.on("getZmxyInitialize", this::getZmxyInitialize);
        s.on("getZmxyResult", this::getZmxyResult);
        s.on("getZmxyFaceResultInfo", this::getZmxyFaceResultInfo);
        s.on("getCusPhone", p -> cusPhone());
        s.on("getAPKTypeVersion", p -> version());
        s.on("getAPPUpdateLog", this::appUpdateLog);
        s.on("getAplicationList", p -> applicationList());
        s.on("getIsUseByAppId", this::isUseByAppId);
        s.on("getDeskConfig", p -> deskConfig());
        s.on("getDeskTitleImage", p -> deskTitleImage());
        s.on("saveCertappLogs", this::saveCertappLogs);
        s.on("businessLogUP", this::businessLogUp);
        s.on("getCertappLogs", this::getCertappLogs);
    }

    private Object getVerificationCode(Map<String, String> p) {
        String phone = p.get("phoneNum");
        if (CaServer.empty(phone)) return CaServer.fail("手机号不能为空");
        String code = String.format("%06d", s.random.nextInt(1000000));
        s.smsCodes.put(phone, code);
        CaServer.log("SMS to " + phone + ": verification code " + code);
        return CaServer.ok();
    }

    private Object verifyVerificationCode(Map<String, String> p) {
        String phone = p.get("phoneNum");
        String code = s.smsCodes.get(phone);
        if (code == null) return CaServer.fail("请先获取验证码");
        if (!code.equals(p.get("verificationCodeInput"))) return CaServer.fail("验证码错误");
        s.smsCodes.remove(phone);
        if (!s.verifiedPhones.contains(phone)) s.verifiedPhones.add(phone);
        CaServer.User u = s.users.get(phone);
        if (u == null) {
            u = new CaServer.User();
            u.phoneNum = phone;
            u.userId = s.newId(16);
            s.users.put(phone, u);
        }
        if (!CaServer.empty(p.get("deviceNum"))) u.deviceNum = p.get("deviceNum");
        return CaServer.ok();
    }

    private Object changePhoneNum(Map<String, String> p) {
        String oldPhone = p.get("oldPhoneNum"), newPhone = p.get("newPhoneNum");
        CaServer.User u = s.users.get(oldPhone);
        if (u == null || u.cardNum == null || !u.cardNum.equals(p.get("cardNum"))) return CaServer.fail("用户信息不匹配");
        if (!s.verifiedPhones.contains(newPhone)) return CaServer.fail("新手机号未通过短信验证");
        CaServer.User other = s.users.get(newPhone);
        if (other != null && other != u && other.cardNum != null) return CaServer.fail("该手机号已被其他用户绑定");
        s.users.remove(oldPhone);
        u.phoneNum = newPhone;
        s.users.put(newPhone, u);
        s.verifiedPhones.remove(newPhone);
        return CaServer.ok();
    }

    private Object getIsMobileApply(Map<String, String> p) {
        CaServer.User u = s.users.get(p.get("phoneNum"));
        if (u == null) return CaServer.fail("手机号未通过短信验证");
        String name = p.get("userName"), card = p.get("cardNum");
        if (CaServer.empty(name) || CaServer.empty(card)) return CaServer.fail("姓名和身份证号不能为空");
        if (u.faceVerified && !(card.equals(u.cardNum) && name.equals(u.userName))) {
            return CaServer.fail("该手机号已绑定其他实名信息");
        }
        u.userName = name;
        u.cardNum = card;
        if (!CaServer.empty(p.get("deviceNum"))) u.deviceNum = p.get("deviceNum");
        JsonObject o = CaServer.ok();
        o.addProperty("isTurn", u.isTurn);
        o.addProperty("isFace", u.faceVerified ? "1" : "0");
        o.addProperty("faceType", s.faceType);
        return o;
    }

    /** The user a face result belongs to: by phone, else by ID card, else by device. */
    private CaServer.User findUser(String phone, String card, String device) {
        if (!CaServer.empty(phone) && s.users.containsKey(phone)) return s.users.get(phone);
        CaServer.User u = CaServer.empty(card) ? null : s.userByCard(card);
        if (u != null) return u;
        for (CaServer.User x : s.users.values()) {
            if (!CaServer.empty(device) && device.equals(x.deviceNum)) u = x;   // the last bound on this device
        }
        return u;
    }

    private Object faceCheck(Map<String, String> p) {
        CaServer.User u = findUser(p.get("phoneNum"), p.get("idCard"), p.get("deviceNum"));
        if (u == null) return CaServer.fail("用户不存在");
        String pic = p.get("picString");
        if (CaServer.empty(pic)) return CaServer.fail("人脸照片为空");
        try {
            if (Base64.getDecoder().decode(pic.replaceAll("\\s", "")).length == 0) return CaServer.fail("人脸照片为空");
        } catch (IllegalArgumentException e) {
            return CaServer.fail("人脸照片格式错误");
        }
        u.faceVerified = true;
        return CaServer.ok();
    }

    private Object getZmxyInitialize(Map<String, String> p) {
        CaServer.ZhimaRecord r = new CaServer.ZhimaRecord();
        r.bizNo = "ZM" + s.newId(24);
        r.name = p.get("name");
        r.idCard = p.get("idCard");
        r.bizCode = p.get("bizCode");
        s.zhima.add(r);
        JsonObject o = CaServer.ok();
        o.addProperty("bizNo", r.bizNo);
        o.addProperty("url", "miyaobao://zmxy?bizNo=" + r.bizNo);
        return o;
    }

    private CaServer.ZhimaRecord zhima(String bizNo) {
        for (CaServer.ZhimaRecord r : s.zhima) if (r.bizNo.equals(bizNo)) return r;
        return null;
    }

    private Object getZmxyResult(Map<String, String> p) {
        CaServer.ZhimaRecord r = zhima(p.get("bizNo"));
        if (r == null) return CaServer.fail("认证记录不存在");
        JsonObject o = CaServer.ok();
        o.addProperty("isPass", String.valueOf(r.passed));
        return o;
    }

    /** The app reports the Zhima result; only a check this server recorded as passed verifies the user. */
    private Object getZmxyFaceResultInfo(Map<String, String> p) {
        boolean passed = false;
        for (CaServer.ZhimaRecord r : s.zhima) {
            if (r.idCard != null && r.idCard.equals(p.get("idCard"))) {
                r.reportedResult = p.get("result");
                passed |= r.passed;
            }
        }
        CaServer.User u = findUser(p.get("phoneNum"), p.get("idCard"), p.get("deviceNum"));
        if (!passed || u == null) return CaServer.fail("人脸识别未通过");
        u.faceVerified = true;
        return CaServer.ok();
    }

    private Object cusPhone() {
        JsonObject o = CaServer.ok();
        o.addProperty("cusPhone", s.cusPhone);
        return o;
    }

    private Object version() {
        JsonObject o = CaServer.ok();
        o.addProperty("version", String.valueOf(s.apkVersion));
        o.addProperty("url", "http://" + CaServer.HOST + ":" + CaServer.PORT + CaServer.APK_PATH);
        o.addProperty("must", s.mustUpdate);
        return o;
    }

    private Object appUpdateLog(Map<String, String> p) {
        p.put("time", CaServer.now());
        s.appUpdateLogs.add(p);
        return CaServer.ok();
    }

    private Object applicationList() {
        JsonArray a = new JsonArray();
        for (CaServer.BusinessSystem b : s.systems) {
            JsonObject o = new JsonObject();
            o.addProperty("systemFlag", b.systemFlag);
            o.addProperty("systemName", b.systemName);
            a.add(o);
        }
        return a;
    }

    private CaServer.BusinessSystem system(String flag) {
        for (CaServer.BusinessSystem b : s.systems) if (b.systemFlag.equals(flag)) return b;
        return null;
    }

    private Object isUseByAppId(Map<String, String> p) {
        CaServer.BusinessSystem b = system(p.get("systemFlag"));
        if (b == null) return CaServer.fail("应用未在密钥宝进行登记");
        JsonObject o = CaServer.ok();
        o.addProperty("systemName", b.systemName);
        return o;
    }

    private Object deskConfig() {
        JsonArray a = new JsonArray();
        for (CaServer.DeskApp d : s.deskApps) {
            JsonObject o = new JsonObject();
            o.addProperty("deskName", d.deskName);
            o.addProperty("deskValidateUrl", s.bizUrl("desk/validate?app=" + CaServer.enc(d.id)));
            o.addProperty("deskHomeUrl", s.bizUrl("desk/home?app=" + CaServer.enc(d.id)));
            o.addProperty("deskIcon", s.bizUrl("img?text=" + CaServer.enc(d.deskName)));
            o.addProperty("deskAppType", d.deskAppType);
            a.add(o);
        }
        return a;
    }

    private Object deskTitleImage() {
        JsonArray a = new JsonArray();
        for (String banner : s.deskBanners) a.add(s.bizUrl("img?text=" + CaServer.enc(banner)));
        return a;
    }

    private void addLog(String certSn, String systemFlag, String operationName, String busDes, String optType, String date) {
        CaServer.OperationLog l = new CaServer.OperationLog();
        l.certSn = certSn;
        l.systemFlag = systemFlag;
        l.operationName = operationName;
        l.busDes = busDes;
        l.optType = optType;
        l.optDate = date;
        CaServer.Cert c = s.certs.get(certSn);
        l.optName = c == null ? "" : c.subject.replaceAll("^CN=([^,]*).*$", "$1");
        s.logs.add(l);
    }

    private Object saveCertappLogs(Map<String, String> p) {
        addLog(p.get("certSn"), p.get("systemFlag"), p.get("operationName"), p.get("busDes"), p.get("optType"), CaServer.now());
        return CaServer.ok();
    }

    /** The app's offline BusinessLog rows, a Gson array of its BusinessLog beans; the app wants the text true. */
    private Object businessLogUp(Map<String, String> p) {
        JsonArray rows = JsonParser.parseString(p.get("businessLogJson")).getAsJsonArray();
        for (JsonElement e : rows) {
            JsonObject r = e.getAsJsonObject();
            addLog(str(r, "certSn"), str(r, "systemFlag"), str(r, "operatationName"), str(r, "busDes"),
                    str(r, "optType"), str(r, "optTime"));
        }
        return "true";
    }

    private static String str(JsonObject o, String k) {
        return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : "";
    }

    private Object getCertappLogs(Map<String, String> p) {
        JsonArray a = new JsonArray();
        for (CaServer.OperationLog l : s.logs) {
            if (!Objects.equals(l.certSn, p.get("certSn"))) continue;
            JsonObject o = new JsonObject();
            o.addProperty("operationName", l.operationName);
            o.addProperty("optName", l.optName);
            o.addProperty("systemFlag", l.systemFlag);
            o.addProperty("optDate", l.optDate);
            a.add(o);
        }
        return a;
    }
}
