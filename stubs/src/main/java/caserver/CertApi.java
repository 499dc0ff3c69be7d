/*
 * Stand-in for the app's CA server: the certificate endpoints. Subjects and user ids, issuance
 * from the app's PKCS#10 request (new, white-list, renewal, change, PIN-reset reissue, lost-cert
 * reissue), the install callback, revocation, and the lists the app reads back, all answered from
 * the certificates this server holds.
 */
package caserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;

class CertApi {

    private static final long DAY = 86400000L;
    private final CaServer s;

    CertApi(CaServer s) {
        this.s = s;
        s.on("getSubjectOther", this::getSubjectOther);
        s.on("defaultProjectinfoIspay", p -> {
            JsonObject o = CaServer.ok();
            o.addProperty("isPay", s.isPay);
            return o;
        });
        s.on("certDownOther", this::certDownOther);
        s.on("downWaitApplyCert", this::downWaitApplyCert);
        s.on("certUpdate", this::certUpdate);
        s.on("changeCert", this::changeCert);
        s.on("getMobileCertByForgetPass", this::replace);
        s.on("certReissue", this::replace);
        s.on("certapplyCallBack", this::callBack);
        s.on("certCancel", this::certCancel);
        s.on("getCancelCerts", this::getCancelCerts);
        s.on("getCertIsHold", this::getCertIsHold);
        s.on("getAllowUpdate", this::getAllowUpdate);
        s.on("getWaitApplyCert", this::getWaitApplyCert);
        s.on("GetWaitReissueCert", this::getWaitReissueCert);
        s.on("getChangeCert", this::getChangeCert);
        s.on("getCertByCorAdm", this::getCertByCorAdm);
    }

    private CaServer.User verifiedUser(Map<String, String> p) {
        CaServer.User u = s.users.get(p.get("phoneNum"));
        if (u == null || !u.faceVerified || !Objects.equals(u.cardNum, p.get("cardNum"))
                || !Objects.equals(u.userName, p.get("userName"))) return null;
        return u;
    }

    private Object getSubjectOther(Map<String, String> p) {
        CaServer.User u = verifiedUser(p);
        if (u == null) return CaServer.fail("用户未通过实名认证");
        JsonObject o = CaServer.ok();
        o.addProperty("subjectOrSubjectRule", s.subjectOf(u));
        o.addProperty("userId", u.userId);
        o.addProperty("secretType", s.secretType);
        return o;
    }

    private static boolean sameSubject(X500Name name, String dn) {
        try {
            return name.equals(new X500Name(dn));
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** The issuance reply: this CA issues one certificate per request, so the double-cert fields are empty. */
    private JsonObject issued(CaServer.Cert c) throws Exception {
        JsonObject o = CaServer.ok();
        o.addProperty("certSn", c.certSn);
        o.addProperty("p7b", s.ca.p7b(c.x509));
        o.addProperty("doubleP7b", "");
        o.addProperty("doubleEncryptedSessionKey", "");
        o.addProperty("doubleEncryptedPrivateKey", "");
        o.addProperty("sessionKeyAlg", "");
        return o;
    }

    /** With payment required, the open order for this application must be paid. */
    private boolean unpaid(boolean payRequired, CaServer.Order order) {
        return payRequired && (order == null || !"1".equals(order.payState));
    }

    private Object certDownOther(Map<String, String> p) throws Exception {
        CaServer.User u = null;
        for (CaServer.User x : s.users.values()) if (Objects.equals(x.userId, p.get("userId")) && x.faceVerified) u = x;
        if (u == null) return CaServer.fail("用户不存在或未实名认证");
        String subject = s.subjectOf(u);
        PKCS10CertificationRequest req = s.ca.request(p.get("p10"));
        if (!sameSubject(req.getSubject(), subject)) return CaServer.fail("证书主题与申请人不符");
        CaServer.Order order = s.findOrder("0", null, null, subject);
        if (unpaid("1".equals(s.isPay), order)) return CaServer.fail("订单未支付");
        CaServer.Cert c = s.issue(req.getSubject(), req.getSubjectPublicKeyInfo(), "userinfo", u.cardNum, p.get("deviceNum"), null);
        if (order != null) order.issuedCertSn = order.certSn = c.certSn;
        return issued(c);
    }

    private Object downWaitApplyCert(Map<String, String> p) throws Exception {
        CaServer.WhiteEntry w = null;
        for (CaServer.WhiteEntry x : s.whiteList) if (x.whiteId.equals(p.get("whiteListId"))) w = x;
        if (w == null) return CaServer.fail("白名单记录不存在");
        if (w.certSn != null) return CaServer.fail("该证书已下载");
        PKCS10CertificationRequest req = s.ca.request(p.get("p10"));
        if (!sameSubject(req.getSubject(), w.subject)) return CaServer.fail("证书主题与白名单不符");
        CaServer.Order order = s.findOrder("0", null, w.whiteId, w.subject);
        if (unpaid("1".equals(w.isPay), order)) return CaServer.fail("订单未支付");
        CaServer.Cert c = s.issue(req.getSubject(), req.getSubjectPublicKeyInfo(), w.certType, w.cardNum, p.get("deviceNum"), null);
        w.certSn = c.certSn;
        if (order != null) order.issuedCertSn = order.certSn = c.certSn;
        return issued(c);
    }

    private boolean updateAllowed(CaServer.Cert c) {
        return new Date().getTime() >= c.notAfter.getTime() - 30 * DAY;
    }

    private CaServer.Cert live(String certSn) {
        CaServer.Cert c = s.certs.get(certSn);
        return c == null || c.isRevoked() ? null : c;
    }

    /** A new certificate for the old one's holder from the app's request, linked to the old one. */
    private CaServer.Cert renew(PKCS10CertificationRequest req, CaServer.Cert old, String deviceNum) throws Exception {
        CaServer.Cert c = s.issue(req.getSubject(), req.getSubjectPublicKeyInfo(), old.certType, old.ownerCardNum,
                deviceNum, old.certSn);
        c.adminCardNum = old.adminCardNum;
        return c;
    }

    private Object reissue(Map<String, String> p, CaServer.Cert old, String subject) throws Exception {
        PKCS10CertificationRequest req = s.ca.request(p.get("p10"));
        if (!sameSubject(req.getSubject(), subject)) return CaServer.fail("证书主题不符");
        return issued(renew(req, old, p.get("deviceNum")));
    }

    private Object certUpdate(Map<String, String> p) throws Exception {
        CaServer.Cert old = live(p.get("certSn"));
        if (old == null) return CaServer.fail("证书不存在或已注销");
        if (!updateAllowed(old)) return CaServer.fail("未到允许更新时间");
        CaServer.Order order = s.findOrder("2", old.certSn, null, null);
        if (unpaid("1".equals(s.isPay), order)) return CaServer.fail("订单未支付");
        PKCS10CertificationRequest req = s.ca.request(p.get("p10"));
        if (!sameSubject(req.getSubject(), old.subject)) return CaServer.fail("证书主题不符");
        CaServer.Cert c = renew(req, old, p.get("deviceNum"));
        if (order != null) order.issuedCertSn = c.certSn;
        return issued(c);
    }

    private Object changeCert(Map<String, String> p) throws Exception {
        CaServer.Cert old = live(p.get("certSn"));
        if (old == null) return CaServer.fail("证书不存在或已注销");
        if (old.frozen) return CaServer.fail("该证书已被冻结");
        if (old.changeSubject == null) return CaServer.fail("该证书无需变更");
        return reissue(p, old, old.changeSubject);
    }

    /** Forgotten-PIN reissue and reissue of a lost certificate: same holder, same subject, new key. */
    private Object replace(Map<String, String> p) throws Exception {
        CaServer.Cert old = live(p.get("certSn"));
        if (old == null) return CaServer.fail("证书不存在或已注销");
        return reissue(p, old, old.subject);
    }

    /** The app confirms the install; the certificate it replaces is revoked now. */
    private Object callBack(Map<String, String> p) {
        CaServer.Cert c = s.certs.get(p.get("certSn"));
        if (c == null) return CaServer.fail("证书不存在");
        String oldSn = p.get("oldCertSn");
        if (!CaServer.empty(oldSn) && !oldSn.equals(c.replaces)) return CaServer.fail("原证书不符");
        CaServer.Cert old = c.replaces == null ? null : s.certs.get(c.replaces);
        if (old != null && !old.isRevoked()) {
            old.revokedAt = new Date();
            old.cancelReason = "4";
            old.cancelDes = "applyType " + p.get("applyType") + ": replaced by " + c.certSn;
        }
        c.confirmed = true;
        return CaServer.ok();
    }

    private Object certCancel(Map<String, String> p) {
        CaServer.Cert c = s.certs.get(p.get("certSn"));
        if (c == null) return CaServer.fail("证书不存在");
        if (c.isRevoked()) return CaServer.fail("证书已注销");
        c.revokedAt = new Date();
        c.cancelReason = p.get("cancelReason");
        c.cancelDes = p.get("cancelDes");
        return CaServer.ok();
    }

    /** Raw text: the revoked serials among those sent, comma-joined; "" for none. */
    private Object getCancelCerts(Map<String, String> p) {
        StringBuilder sb = new StringBuilder();
        for (String sn : list(p.get("certSns"))) {
            CaServer.Cert c = s.certs.get(sn);
            if (c != null && c.isRevoked()) sb.append(sn).append(',');
        }
        return sb.toString();
    }

    private static List<String> list(String commaJoined) {
        return Arrays.asList(commaJoined == null ? new String[0] : commaJoined.split(","));
    }

    private Object getCertIsHold(Map<String, String> p) {
        CaServer.Cert c = s.certs.get(p.get("certSn"));
        JsonObject o = new JsonObject();
        o.addProperty("flag", c != null && c.frozen ? "0" : "1");
        o.addProperty("message", c != null && c.frozen ? "证书已被冻结" : "");
        return o;
    }

    private Object getAllowUpdate(Map<String, String> p) {
        CaServer.Cert c = live(p.get("certSn"));
        if (c == null) return CaServer.fail("证书不存在或已注销");
        if (!updateAllowed(c)) return CaServer.fail("未到允许更新时间");
        JsonObject o = CaServer.ok();
        o.addProperty("isPay", s.isPay);
        return o;
    }

    private Object getWaitApplyCert(Map<String, String> p) {
        JsonArray a = new JsonArray();
        for (CaServer.WhiteEntry w : s.whiteList) {
            if (w.certSn != null || !mine(w.cardNum, p)) continue;
            JsonObject o = new JsonObject();
            o.addProperty("subject", w.subject);
            o.addProperty("whiteId", w.whiteId);
            o.addProperty("certType", w.certType);
            o.addProperty("secretType", w.secretType);
            o.addProperty("isPay", w.isPay);
            a.add(o);
        }
        return a;
    }

    /** Whether a record belongs to the ID card number the request names. */
    private static boolean mine(String cardNum, Map<String, String> p) {
        return !CaServer.empty(p.get("cardNum")) && p.get("cardNum").equals(cardNum);
    }

    private static String date17(Date d) {
        return CaServer.date(d, "yyyyMMddHHmmssSSS");
    }

    private Object getWaitReissueCert(Map<String, String> p) {
        List<String> local = list(p.get("certSns"));
        JsonArray a = new JsonArray();
        for (CaServer.Cert c : s.certs.values()) {
            if (c.isRevoked() || local.contains(c.certSn) || !mine(c.ownerCardNum, p)) continue;
            JsonObject o = new JsonObject();
            o.addProperty("certSubject", c.subject);
            o.addProperty("certSn", c.certSn);
            o.addProperty("certType", c.certType);
            o.addProperty("notBefore", date17(c.notBefore));
            o.addProperty("notAfter", date17(c.notAfter));
            o.addProperty("secretType", c.secretType);
            a.add(o);
        }
        return a;
    }

    private Object getChangeCert(Map<String, String> p) {
        JsonArray a = new JsonArray();
        for (CaServer.Cert c : s.certs.values()) {
            if (c.isRevoked() || c.changeSubject == null || !mine(c.ownerCardNum, p)) continue;
            JsonObject o = new JsonObject();
            o.addProperty("subject", c.changeSubject);
            o.addProperty("certSn", c.certSn);
            o.addProperty("secretType", c.secretType);
            a.add(o);
        }
        return a;
    }

    private Object getCertByCorAdm(Map<String, String> p) {
        JsonArray a = new JsonArray();
        for (CaServer.Cert c : s.certs.values()) {
            if (c.isRevoked() || !mine(c.adminCardNum, p)) continue;
            JsonObject o = new JsonObject();
            o.addProperty("certSubject", c.subject);
            o.addProperty("certSn", c.certSn);
            o.addProperty("notBefore", date17(c.notBefore));
            o.addProperty("notAfter", date17(c.notAfter));
            o.addProperty("secretType", c.secretType);
            a.add(o);
        }
        return a;
    }
}
