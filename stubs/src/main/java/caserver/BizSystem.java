/*
 * Stand-in for the business systems the app works with, served by the CA server stand-in under
 * BIZ_PATH: the QR sign / encrypt / decrypt transactions (first POST on the QR URL answers the
 * permission, second POST on its url is checked), the workbench's deskValidateUrl and deskHomeUrl,
 * the logged-in sessions ManagerLogoutActivity checks and ends, and the images the workbench shows.
 */
package caserver;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import org.bouncycastle.cert.X509CertificateHolder;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

class BizSystem {

    private final CaServer s;

    BizSystem(CaServer s) {
        this.s = s;
    }

    // ---- QR texts the tests show to the app ----

    String signQr(String systemFlag, String text, String sm2, String rsa) {
        return s.bizUrl("sign?systemFlag=" + CaServer.enc(systemFlag) + "&busDes=" + CaServer.enc("数据签名")
                + "&txt=" + CaServer.enc(text) + "&isBase64=0&sm2=" + CaServer.enc(sm2) + "&rsa=" + CaServer.enc(rsa));
    }

    String encryptQr(String systemFlag, String key) {
        return s.bizUrl("mGetEncryptInfoUrl?systemFlag=" + CaServer.enc(systemFlag) + "&busDes="
                + CaServer.enc("数据加密") + "&key=" + CaServer.enc(key));
    }

    String decryptQr(String systemFlag, String certSn) {
        return s.bizUrl("mGetDecryptInfoUrl?systemFlag=" + CaServer.enc(systemFlag) + "&busDes="
                + CaServer.enc("数据解密") + "&certSn=" + CaServer.enc(certSn));
    }

    String[] openSession(String systemName) {
        CaServer.Session se = new CaServer.Session();
        se.id = s.newId(16);
        se.systemName = systemName;
        s.sessions.add(se);
        return new String[]{s.bizUrl("logout/url?id=" + se.id), s.bizUrl("logout/check?id=" + se.id)};
    }

    // ---- requests ----

    Object handle(String rest, Map<String, String> p, HttpExchange ex) throws Exception {
        switch (rest) {
            case "sign":
            case "mGetEncryptInfoUrl":
            case "mGetDecryptInfoUrl":
                return permission(rest, p);
            case "result":
                return result(p);
            case "desk/validate":
                JsonObject o = new JsonObject();
                o.addProperty("success", String.valueOf(liveSubject(p.get("dn"))));
                return o;
            case "desk/home":
                return deskHome(p, ex);
            case "img":
                return OrderApi.png(p.getOrDefault("text", ""));
            case "logout/check":
            case "logout/url":
                return logout(rest.endsWith("url"), p.get("id"));
            default:
                CaServer.send(ex, 404, "text/plain; charset=UTF-8", new byte[0]);
                return null;
        }
    }

    private static JsonObject reply(String resultCode, String msg) {
        JsonObject o = new JsonObject();
        o.addProperty("resultCode", resultCode);
        o.addProperty("msg", msg);
        return o;
    }

    /** First POST on the QR URL: a new transaction from what the URL asks, answered as the app's Permission JSON. */
    private Object permission(String kind, Map<String, String> p) throws Exception {
        CaServer.BizTask t = new CaServer.BizTask();
        t.uniqueId = s.newId(32);
        t.kind = kind.equals("sign") ? "sign" : kind.contains("Encrypt") ? "encrypt" : "decrypt";
        t.systemFlag = p.getOrDefault("systemFlag", "");
        t.busDes = p.getOrDefault("busDes", "");
        JsonObject m = new JsonObject();
        m.addProperty("url", s.bizUrl("result"));
        m.addProperty("uniqueId", t.uniqueId);
        m.addProperty("systemFlag", t.systemFlag);
        m.addProperty("busDes", t.busDes);
        if (t.kind.equals("sign")) {
            t.txt = p.getOrDefault("txt", "");
            t.isBase64 = p.getOrDefault("isBase64", "0");
            t.sm2 = p.getOrDefault("sm2", "");
            t.rsa = p.getOrDefault("rsa", "");
            m.addProperty("txt", t.txt);
            m.addProperty("isBase64", t.isBase64);
            m.addProperty("sm2", t.sm2);
            m.addProperty("rsa", t.rsa);
        } else if (t.kind.equals("encrypt")) {
            t.key = p.getOrDefault("key", "");
            m.addProperty("key", t.key);
        } else {
            CaServer.Cert c = s.certs.get(p.get("certSn"));
            if (c == null || c.isRevoked() || c.x509 == null) return reply("1", "证书不存在或已注销");
            if (!c.secretType.startsWith("SM2")) return reply("1", "请选择SM2证书解密");
            t.certSn = c.certSn;
            t.key = s.newId(16);
            t.cipher = Base64.getEncoder().encodeToString(s.ca.sm2Encrypt(c.x509, t.key.getBytes(StandardCharsets.UTF_8)));
            m.addProperty("cipher", t.cipher);
        }
        s.bizTasks.add(t);
        return reply("0", m.toString());
    }

    /** Second POST on permission.url: the app's result, checked and recorded on the transaction. */
    private Object result(Map<String, String> p) {
        JsonObject data = p.containsKey("data") ? JsonParser.parseString(p.get("data")).getAsJsonObject() : null;
        String id = data != null ? str(data, "uniqueId") : p.get("uniqueId");
        CaServer.BizTask t = null;
        for (CaServer.BizTask x : s.bizTasks) if (x.uniqueId.equals(id)) t = x;
        if (t == null) return reply("1", "业务事务不存在");
        if (!"waiting".equals(t.status)) return reply("1", "业务事务已处理");
        if (!"0".equals(p.get("resultCode"))) return done(t, false, "应用端处理失败");
        try {
            if (t.kind.equals("sign")) return checkSign(t, data);
            if (t.kind.equals("encrypt")) {
                t.cipher = p.get("cipher");
                // SM2 C1C3C2 of the key's first 16 characters: 65-byte point, 32-byte SM3 hash, 16 bytes.
                boolean ok = Base64.getMimeDecoder().decode(t.cipher).length == 65 + 32 + 16;
                return done(t, ok, ok ? "加密结果已接收" : "密文格式错误");
            }
            boolean ok = (t.key + t.key.substring(0, 8)).equals(p.get("key"));
            return done(t, ok, ok ? "解密结果正确" : "解密结果不符");
        } catch (Exception e) {
            return done(t, false, "处理失败: " + e.getMessage());
        }
    }

    private Object checkSign(CaServer.BizTask t, JsonObject d) throws Exception {
        t.sign = str(d, "sign");
        t.pubCert = str(d, "pubCert");
        t.secretType = str(d, "secretType");
        t.digestAlg = str(d, "digestAlg");
        byte[] data = "1".equals(t.isBase64) ? Base64.getMimeDecoder().decode(t.txt) : t.txt.getBytes(StandardCharsets.UTF_8);
        byte[] sig = Base64.getMimeDecoder().decode(t.sign);
        String type = "SM2".equals(t.secretType) ? t.sm2 : t.rsa;
        X509CertificateHolder signer;
        if ("P1".equals(type)) {
            signer = CaAuthority.cert(t.pubCert);
            if (!s.ca.verifyP1(signer, t.digestAlg, data, sig)) return done(t, false, "验签失败");
        } else {
            signer = s.ca.verifyP7(sig, data);
        }
        if (!s.ca.issuedHere(signer)) return done(t, false, "签名证书非本CA签发");
        CaServer.Cert c = s.certs.get(CaAuthority.sn(signer));
        if (c == null || c.isRevoked()) return done(t, false, "签名证书已注销");
        t.signerCertSn = c.certSn;
        return done(t, true, "验签成功");
    }

    private Object done(CaServer.BizTask t, boolean ok, String msg) {
        t.status = ok ? "ok" : "failed";
        t.message = msg;
        CaServer.log("business task " + t.kind + " " + t.uniqueId + ": " + msg);
        return reply(ok ? "0" : "1", msg);
    }

    private static String str(JsonObject o, String k) {
        return o != null && o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : "";
    }

    /** Whether a DN is the subject of a certificate this CA issued and holds live (not revoked, not frozen). */
    private boolean liveSubject(String dn) {
        for (CaServer.Cert c : s.certs.values()) {
            if (c.subject.equals(dn) && !c.isRevoked() && !c.frozen) return true;
        }
        return false;
    }

    private Object deskHome(Map<String, String> p, HttpExchange ex) throws Exception {
        String token = ex.getRequestHeaders().getFirst("x-access-token");
        String dn = token == null ? "" : URLDecoder.decode(token, StandardCharsets.UTF_8);
        String app = "";
        for (CaServer.DeskApp d : s.deskApps) if (d.id.equals(p.get("app"))) app = d.deskName;
        String body;
        if (liveSubject(dn)) {
            s.deskLogins.add(dn);
            body = "<h3>" + html(app) + "</h3><p>欢迎，" + html(dn.replaceAll("^CN=([^,]*).*$", "$1")) + "</p>";
        } else {
            body = "<h3>" + html(app) + "</h3><p>未登录：证书无效</p>";
        }
        String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + html(app) + "</title></head><body>"
                + body + "</body></html>";
        CaServer.send(ex, 200, "text/html; charset=UTF-8", page.getBytes(StandardCharsets.UTF_8));
        return null;
    }

    private static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private Object logout(boolean end, String id) {
        CaServer.Session se = null;
        for (CaServer.Session x : s.sessions) if (x.id.equals(id)) se = x;
        if (se == null) return reply("1", "会话不存在");
        if (!end) return se.loggedIn ? reply("0", "在线") : reply("1", "已注销");
        if (!se.loggedIn) return reply("1", "会话已失效");
        se.loggedIn = false;
        return reply("0", "注销成功");
    }
}
