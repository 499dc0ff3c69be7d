/*
 * Stand-in for the app's CA server and the business systems it talks to: a small HTTP server on
 * 127.0.0.1:PORT that keeps its state in memory. The CA endpoints live under CA_PATH, the
 * business-system side (QR sign/encrypt/decrypt, workbench, logout, images) under BIZ_PATH.
 * The state is kept in public fields and collections so that tests, standing in for the CA
 * operator, can read it and set it up.
 */
package caserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class CaServer {

    public static final int PORT = 8084;
    public static final String HOST = "127.0.0.1";
    public static final String CA_PATH = "/myb/f/mobile/";
    public static final String BIZ_PATH = "/biz/";
    public static final String APK_PATH = "/apk/app.apk";

    private static CaServer instance;

    /** One endpoint of the CA: the decoded form (and query) fields in, a JsonElement or a text out. */
    interface Endpoint {
        Object handle(Map<String, String> p) throws Exception;
    }

    // ---- state the CA operator (tests) may read and set up ----
    public String isPay = "0";                 // "1": new certificates and renewals must be paid first
    public String faceType = "0";              // "0": liveness check, other: Zhima face check
    public String secretType = "RSA--2048";    // algorithm handed out with the subject
    public int validityDays = 365;             // validity of issued certificates
    public String payFee = "100.00";           // price of an order
    public String cusPhone = "400-100-8084";   // service phone
    public int apkVersion = 1;                 // newest app versionCode; 1 = the app's own, so no update
    public String mustUpdate = "0";            // "1": the update is forced
    public String wxAppId = "wx0000000000000000";
    public String merchantId = "1000000001";
    public String merchantKey = "caserver-merchant-key";

    public final Map<String, String> smsCodes = new LinkedHashMap<>();     // phone -> code not yet used
    public final List<String> verifiedPhones = new ArrayList<>();          // phones that passed an SMS check
    public final Map<String, User> users = new LinkedHashMap<>();          // phone -> user
    public final List<ZhimaRecord> zhima = new ArrayList<>();
    public final Map<String, Cert> certs = new LinkedHashMap<>();          // certSn -> certificate
    public final List<WhiteEntry> whiteList = new ArrayList<>();
    public final List<OperationLog> logs = new ArrayList<>();
    public final List<Map<String, String>> appUpdateLogs = new ArrayList<>();
    public final List<BusinessSystem> systems = new ArrayList<>();
    public final List<DeskApp> deskApps = new ArrayList<>();
    public final List<String> deskBanners = new ArrayList<>();              // banner texts, drawn as images
    public final List<String> deskLogins = new ArrayList<>();               // DNs let in by deskValidateUrl / deskHomeUrl
    public final List<Order> orders = new ArrayList<>();
    public final List<PayMethod> payMethods = new ArrayList<>();
    public final Map<String, Invoice> invoices = new LinkedHashMap<>();    // orderNo -> invoice
    public final List<BizTask> bizTasks = new ArrayList<>();
    public final List<Session> sessions = new ArrayList<>();

    public final CaAuthority ca;

    public static class User {
        public String phoneNum, userName, cardNum, deviceNum, userId;
        public String isTurn = "0";
        public boolean faceVerified;
    }

    public static class ZhimaRecord {
        public String bizNo, name, idCard, bizCode, reportedResult;
        public boolean passed;
    }

    public static class Cert {
        public String certSn, subject, secretType, deviceNum;
        public String certType = "userinfo";       // "userinfo" personal, "corporation_info" enterprise
        public String ownerCardNum, adminCardNum;   // holder, and the administrator of an enterprise cert
        public String replaces;                     // certSn this one replaces (update, change, reissue, PIN reset)
        public String changeSubject;                // set by the operator: new subject for a change
        public String cancelReason, cancelDes;
        public Date notBefore, notAfter, revokedAt;
        public boolean frozen, confirmed;
        public X509CertificateHolder x509;

        public boolean isRevoked() {
            return revokedAt != null;
        }
    }

    public static class WhiteEntry {
        public String whiteId, subject, cardNum, certSn;   // certSn set once downloaded
        public String certType = "userinfo";
        public String secretType = "RSA--2048";
        public String isPay = "0";
    }

    public static class OperationLog {
        public String certSn, systemFlag, operationName, busDes, optType, optName, optDate;
    }

    public static class BusinessSystem {
        public String systemFlag, systemName;

        public BusinessSystem(String systemFlag, String systemName) {
            this.systemFlag = systemFlag;
            this.systemName = systemName;
        }
    }

    public static class DeskApp {
        public String id, deskName, deskAppType, systemFlag;

        public DeskApp(String id, String deskName, String deskAppType, String systemFlag) {
            this.id = id;
            this.deskName = deskName;
            this.deskAppType = deskAppType;
            this.systemFlag = systemFlag;
        }
    }

    public static class Order {
        public String orderNo, applyType, certSubject, certSn, certType, whiteListId, cardNum, payFee, submitDate;
        public String payState = "0";   // "1" paid; nothing in this server sets it
        public String payTime = "", invoiceStatus = "0", isRefund = "0", refundType = "";
        public String payOrderNo, payType, isAggregate;
        public String issuedCertSn;      // the certificate issued against this order; a used order is closed
    }

    public static class PayMethod {
        public String payType, isAggregate;

        public PayMethod(String payType, String isAggregate) {
            this.payType = payType;
            this.isAggregate = isAggregate;
        }
    }

    public static class Invoice {
        public String orderNo, headType, invoiceType, invoiceHead, taxNo, email, address, phone,
                openingBank, accountNumber, remarks, invoiceFee, createDate, fileUrl;
    }

    /** One QR transaction of the business side, remembered under its uniqueId. */
    public static class BizTask {
        public String uniqueId, kind;                   // kind: "sign", "encrypt", "decrypt"
        public String systemFlag, busDes, txt, isBase64, sm2, rsa;
        public String key, certSn, cipher;              // encrypt: key asked, cipher back; decrypt: key made, cipher sent
        public String sign, pubCert, secretType, digestAlg, signerCertSn;
        public String status = "waiting";               // waiting, ok, failed
        public String message;
    }

    public static class Session {
        public String id, systemName;
        public boolean loggedIn = true;
    }

    private final HttpServer http;
    private final Map<String, Endpoint> endpoints = new HashMap<>();
    private final BizSystem biz;
    final SecureRandom random = new SecureRandom();

    private CaServer() throws Exception {
        ca = new CaAuthority();
        systems.add(new BusinessSystem("bizdemo", "业务演示系统"));
        deskApps.add(new DeskApp("1", "业务演示系统", "0", "bizdemo"));
        deskBanners.add("移动证书工作台");
        payMethods.add(new PayMethod("0", "0"));
        payMethods.add(new PayMethod("1", "0"));
        payMethods.add(new PayMethod("2", "0"));
        new AccountApi(this);
        new CertApi(this);
        new OrderApi(this);
        biz = new BizSystem(this);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName(HOST), PORT), 0);
        http.createContext("/", this::dispatch);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "caserver");
            t.setDaemon(true);
            return t;
        }));
        http.start();
        log("listening on http://" + HOST + ":" + PORT + CA_PATH);
    }

    public static synchronized CaServer start() {
        if (instance == null) {
            try {
                instance = new CaServer();
            } catch (Exception e) {
                throw new IllegalStateException("CA server could not start", e);
            }
        }
        return instance;
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        Thread.currentThread().join();
    }

    // ---- accessors for tests ----

    /** The SMS code last sent to this phone and not used yet (the stand-in for the SMS gateway). */
    public synchronized String smsCode(String phoneNum) {
        return smsCodes.get(phoneNum);
    }

    public synchronized Cert cert(String certSn) {
        return certs.get(certSn);
    }

    public String caUrl() {
        return "http://" + HOST + ":" + PORT + CA_PATH;
    }

    public String signQr(String systemFlag, String text) {
        return biz.signQr(systemFlag, text, "", "");
    }

    /** sm2Type / rsaType: "P1", "ATTACH" or "DETACH", both "" for the app's default (PKCS#7 attached). */
    public String signQr(String systemFlag, String text, String sm2Type, String rsaType) {
        return biz.signQr(systemFlag, text, sm2Type, rsaType);
    }

    /** key: 24 characters whose last 8 repeat the first 8, as the app asks. */
    public String encryptQr(String systemFlag, String key) {
        return biz.encryptQr(systemFlag, key);
    }

    public String decryptQr(String systemFlag, String certSn) {
        return biz.decryptQr(systemFlag, certSn);
    }

    /** Opens a logged-in session of a business system; returns {url, checkurl} for the app's LogInfo table. */
    public synchronized String[] openSession(String systemName) {
        return biz.openSession(systemName);
    }

    /** Issues an enterprise certificate (key made here) administered by the user with this ID card number. */
    public synchronized Cert registerEnterpriseCert(String subject, String adminCardNum) throws Exception {
        Cert c = issue(new X500Name(subject), ca.newRsaKey(), "corporation_info", null, null, null);
        c.adminCardNum = adminCardNum;
        c.confirmed = true;
        return c;
    }

    // ---- shared helpers ----

    void on(String name, Endpoint e) {
        endpoints.put(name, e);
    }

    Cert issue(X500Name subject, SubjectPublicKeyInfo key, String certType,
               String ownerCardNum, String deviceNum, String replaces) throws Exception {
        Date now = new Date();
        Date end = new Date(now.getTime() + validityDays * 86400000L);
        Cert c = new Cert();
        c.x509 = ca.issue(subject, key, now, end);
        c.certSn = CaAuthority.sn(c.x509);
        c.subject = c.x509.getSubject().toString();
        c.secretType = CaAuthority.secretType(key);
        c.certType = certType;
        c.ownerCardNum = ownerCardNum;
        c.deviceNum = deviceNum;
        c.replaces = replaces;
        c.notBefore = c.x509.getNotBefore();
        c.notAfter = c.x509.getNotAfter();
        certs.put(c.certSn, c);
        log("issued " + c.certSn + " " + c.subject);
        return c;
    }

    /**
     * The open order of an application: a renewal (applyType "2") by the certificate's serial, a
     * white-list download by its id, a new certificate by its subject.
     */
    Order findOrder(String applyType, String certSn, String whiteListId, String subject) {
        Order found = null;
        for (Order o : orders) {
            if (o.issuedCertSn != null) continue;
            boolean match = "2".equals(applyType) ? "2".equals(o.applyType) && Objects.equals(o.certSn, certSn)
                    : !empty(whiteListId) ? whiteListId.equals(o.whiteListId)
                    : "0".equals(o.applyType) && empty(o.whiteListId) && Objects.equals(o.certSubject, subject);
            if (match) found = o;
        }
        return found;
    }

    User userByCard(String cardNum) {
        for (User u : users.values()) {
            if (cardNum != null && cardNum.equals(u.cardNum)) return u;
        }
        return null;
    }

    String subjectOf(User u) {
        return "CN=" + u.userName + ",OU=" + u.cardNum + ",O=个人用户,C=CN";
    }

    String newId(int hexChars) {
        StringBuilder sb = new StringBuilder();
        while (sb.length() < hexChars) sb.append(Integer.toHexString(random.nextInt(16)));
        return sb.toString().toUpperCase();
    }

    static String date(Date d, String pattern) {
        return new SimpleDateFormat(pattern).format(d);
    }

    static String now() {
        return date(new Date(), "yyyy-MM-dd HH:mm:ss");
    }

    static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    static JsonObject ok() {
        JsonObject o = new JsonObject();
        o.addProperty("flag", "0");
        o.addProperty("message", "");
        return o;
    }

    static JsonObject fail(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("flag", "1");
        o.addProperty("message", message);
        return o;
    }

    static String enc(String s) {
        return URLEncoder.encode(s == null ? "" : s, StandardCharsets.UTF_8);
    }

    String bizUrl(String rest) {
        return "http://" + HOST + ":" + PORT + BIZ_PATH + rest;
    }

    static void log(String s) {
        System.out.println("[caserver] " + s);
    }

    // ---- HTTP plumbing ----

    private void dispatch(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> p = form(ex.getRequestURI().getRawQuery());
            if ("POST".equals(ex.getRequestMethod())) {
                p.putAll(form(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8)));
            }
            Object reply;
            synchronized (this) {
                if (path.startsWith(CA_PATH) && endpoints.containsKey(path.substring(CA_PATH.length()))) {
                    reply = endpoints.get(path.substring(CA_PATH.length())).handle(p);
                } else if (path.startsWith(BIZ_PATH)) {
                    reply = biz.handle(path.substring(BIZ_PATH.length()), p, ex);
                } else if (path.equals(APK_PATH)) {
                    send(ex, 200, "application/vnd.android.package-archive", apk());
                    reply = null;
                } else {
                    send(ex, 404, "text/plain; charset=UTF-8", ("no endpoint " + path).getBytes(StandardCharsets.UTF_8));
                    reply = null;
                }
            }
            String shown = reply instanceof byte[] ? ((byte[]) reply).length + " bytes" : String.valueOf(reply);
            log(ex.getRequestMethod() + " " + path + " " + p.keySet() + " -> "
                    + (shown.length() > 300 ? shown.substring(0, 300) + "..." : shown));
            if (reply instanceof JsonElement) {
                send(ex, 200, "application/json; charset=UTF-8", reply.toString().getBytes(StandardCharsets.UTF_8));
            } else if (reply instanceof byte[]) {
                send(ex, 200, "image/png", (byte[]) reply);
            } else if (reply instanceof String) {
                send(ex, 200, "text/plain; charset=UTF-8", ((String) reply).getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            log("error: " + e);
            e.printStackTrace();
            send(ex, 500, "text/plain; charset=UTF-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> form(String s) {
        Map<String, String> m = new LinkedHashMap<>();
        if (s == null || s.isEmpty()) return m;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i);
            String v = i < 0 ? "" : pair.substring(i + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        in.transferTo(bos);
        return bos.toByteArray();
    }

    /** The download UpdateService fetches: an archive naming the version the server announces. */
    private byte[] apk() throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bos)) {
            zip.putNextEntry(new ZipEntry("version.txt"));
            zip.write(String.valueOf(apkVersion).getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return bos.toByteArray();
    }
}
