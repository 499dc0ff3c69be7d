/*
 * Stand-in for the app's CA server: orders, payment and invoices. Orders are opened for new,
 * white-list and renewal applications; pay hands out what each pay type's SDK needs, and payQuery
 * answers the order's payState. Nothing in this server marks an order paid. Invoices are kept per
 * order and drawn as a PNG on request.
 */
package caserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;
import java.util.Objects;

import javax.imageio.ImageIO;

class OrderApi {

    private final CaServer s;

    OrderApi(CaServer s) {
        this.s = s;
        s.on("publicProjectInfoorderQuery", p -> payState(s.findOrder("0", null, null, p.get("certSubject"))));
        s.on("getPubliInfoPayOrderInfo", this::publicOrderInfo);
        s.on("orderQuery", p -> payState(find(p)));
        s.on("getPayOrderInfo", this::payOrderInfo);
        s.on("payMethod", p -> payMethod());
        s.on("pay", this::pay);
        s.on("payQuery", this::payQuery);
        s.on("getOrderInfoList", this::orderInfoList);
        s.on("saveFpinvoice", this::saveInvoice);
        s.on("getFpInoviceByOrderNo", this::getInvoice);
        s.on("loadInvoiceImg", this::invoiceImage);
    }

    private static String nz(String v) {
        return v == null ? "" : v;
    }

    private CaServer.Order find(Map<String, String> p) {
        return s.findOrder(p.get("applyType"), p.get("certSn"), p.get("whiteListId"), p.get("certSubject"));
    }

    private Object payState(CaServer.Order o) {
        JsonObject r = CaServer.ok();
        r.addProperty("payState", o == null ? "0" : o.payState);
        return r;
    }

    private CaServer.Order open(String applyType, String certSubject, String certSn, String certType,
                                String whiteListId, String cardNum) {
        CaServer.Order o = new CaServer.Order();
        o.orderNo = "DD" + CaServer.date(new java.util.Date(), "yyyyMMddHHmmss") + s.newId(6);
        o.applyType = applyType;
        o.certSubject = certSubject;
        o.certSn = certSn;
        o.certType = certType;
        o.whiteListId = whiteListId;
        o.cardNum = cardNum;
        o.payFee = s.payFee;
        o.submitDate = CaServer.now();
        s.orders.add(o);
        return o;
    }

    private Object orderInfo(CaServer.Order o) {
        JsonObject r = CaServer.ok();
        r.addProperty("orderNo", o.orderNo);
        r.addProperty("submitDate", o.submitDate);
        r.addProperty("payFee", o.payFee);
        return r;
    }

    private Object publicOrderInfo(Map<String, String> p) {
        String subject = p.get("certSubject");
        CaServer.Order o = s.findOrder("0", null, null, subject);
        if (o == null) {
            CaServer.User u = null;
            for (CaServer.User x : s.users.values()) if (Objects.equals(x.userId, p.get("userId"))) u = x;
            if (u == null || !Objects.equals(subject, s.subjectOf(u))) return CaServer.fail("用户信息不符");
            o = open("0", subject, null, "userinfo", null, u.cardNum);
        }
        return orderInfo(o);
    }

    private Object payOrderInfo(Map<String, String> p) {
        CaServer.Order o = find(p);
        if (o != null) return orderInfo(o);
        if ("2".equals(p.get("applyType"))) {
            CaServer.Cert c = s.certs.get(p.get("certSn"));
            if (c == null || c.isRevoked()) return CaServer.fail("证书不存在或已注销");
            return orderInfo(open("2", c.subject, c.certSn, c.certType, null, c.ownerCardNum));
        }
        for (CaServer.WhiteEntry w : s.whiteList) {
            if (w.whiteId.equals(p.get("whiteListId")) && w.certSn == null) {
                return orderInfo(open("0", w.subject, null, w.certType, w.whiteId, w.cardNum));
            }
        }
        return CaServer.fail("申请记录不存在");
    }

    private Object payMethod() {
        JsonArray a = new JsonArray();
        for (CaServer.PayMethod m : s.payMethods) {
            JsonObject o = new JsonObject();
            o.addProperty("isAggregate", m.isAggregate);
            o.addProperty("payType", m.payType);
            a.add(o);
        }
        JsonObject r = CaServer.ok();
        r.add("payMethodList", a);
        return r;
    }

    private CaServer.Order byNo(String orderNo) {
        for (CaServer.Order o : s.orders) if (o.orderNo.equals(orderNo)) return o;
        return null;
    }

    private String md5(String text) throws Exception {
        byte[] d = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        return String.format("%032X", new BigInteger(1, d));
    }

    /** The payment request each pay type's SDK takes: "0" UnionPay tn, "1" WeChat order, "2" Alipay order string. */
    private Object pay(Map<String, String> p) throws Exception {
        CaServer.Order o = byNo(p.get("orderNo"));
        if (o == null) return CaServer.fail("订单不存在");
        if ("1".equals(o.payState)) return CaServer.fail("订单已支付");
        o.payType = p.get("payType");
        o.isAggregate = p.get("isAggregate");
        o.payOrderNo = "PAY" + CaServer.date(new java.util.Date(), "yyyyMMddHHmmss") + s.newId(8);
        String fen = new java.math.BigDecimal(o.payFee).movePointRight(2).toBigInteger().toString();
        JsonObject r = CaServer.ok();
        r.addProperty("payOrderNo", o.payOrderNo);
        // The UnionPay tn is built here by reading the characters after "PAY" in payOrderNo as
        // hexadecimal. UnionPay instead issues the tn its SDK takes from its own gateway, so this
        // server alone knows this value.
        String tn = new BigInteger(o.payOrderNo.substring(3), 16).toString();
        if ("1".equals(o.isAggregate)) {
            JsonObject req = new JsonObject();
            if ("0".equals(o.payType)) req.addProperty("tn", tn);
            req.addProperty("merOrderId", o.payOrderNo);
            req.addProperty("totalAmount", fen);
            req.addProperty("sign", md5(o.payOrderNo + fen + s.merchantKey));
            r.addProperty("appPayRequest", req.toString());
        } else if ("0".equals(o.payType)) {
            r.addProperty("tn", tn);
        } else if ("1".equals(o.payType)) {
            String nonce = s.newId(32);
            String ts = String.valueOf(System.currentTimeMillis() / 1000);
            JsonObject w = new JsonObject();
            w.addProperty("appid", s.wxAppId);
            w.addProperty("noncestr", nonce);
            w.addProperty("package", "Sign=WXPay");
            w.addProperty("partnerid", s.merchantId);
            // The prepayid is built here from payOrderNo. WeChat Pay instead returns the prepay id
            // from its unified-order call, so the WeChat SDK gets an id that WeChat did not issue.
            w.addProperty("prepayid", "wx" + o.payOrderNo);
            w.addProperty("timestamp", ts);
            w.addProperty("sign", md5("appid=" + s.wxAppId + "&noncestr=" + nonce + "&package=Sign=WXPay&partnerid="
                    + s.merchantId + "&prepayid=wx" + o.payOrderNo + "&timestamp=" + ts + "&key=" + s.merchantKey));
            r.addProperty("tenOrderInfo", w.toString());
        } else {
            String q = "biz_content=" + CaServer.enc("{\"out_trade_no\":\"" + o.payOrderNo + "\",\"total_amount\":\""
                    + o.payFee + "\",\"subject\":\"" + o.orderNo + "\"}") + "&charset=utf-8&method=alipay.trade.app.pay"
                    + "&partner=" + s.merchantId;
            r.addProperty("aliOrderInfo", q + "&sign=" + md5(q + s.merchantKey));
        }
        return r;
    }

    private Object payQuery(Map<String, String> p) {
        for (CaServer.Order o : s.orders) {
            if (o.payOrderNo != null && o.payOrderNo.equals(p.get("payOrderNo"))) return payState(o);
        }
        return CaServer.fail("支付订单不存在");
    }

    private Object orderInfoList(Map<String, String> p) {
        JsonArray a = new JsonArray();
        String card = p.get("cardNum");
        for (CaServer.Order o : s.orders) {
            if (CaServer.empty(card) || !card.equals(o.cardNum)) continue;
            JsonObject j = new JsonObject();
            j.addProperty("orderNo", o.orderNo);
            j.addProperty("certSn", nz(o.certSn));
            j.addProperty("certSubject", nz(o.certSubject));
            j.addProperty("certType", nz(o.certType));
            j.addProperty("payFee", o.payFee);
            j.addProperty("payTime", o.payTime);
            j.addProperty("payState", o.payState);
            j.addProperty("applyType", o.applyType);
            j.addProperty("invoiceStatus", o.invoiceStatus);
            j.addProperty("isRefund", o.isRefund);
            j.addProperty("refundType", o.refundType);
            a.add(j);
        }
        JsonObject r = CaServer.ok();
        r.add("orderInfoList", a);
        return r;
    }

    private Object saveInvoice(Map<String, String> p) {
        CaServer.Order o = byNo(p.get("orderNo"));
        if (o == null) return CaServer.fail("订单不存在");
        if (!"1".equals(o.payState)) return CaServer.fail("订单未支付，不能开票");
        if (CaServer.empty(p.get("invoiceHead"))) return CaServer.fail("发票抬头不能为空");
        CaServer.Invoice i = new CaServer.Invoice();
        i.orderNo = o.orderNo;
        i.headType = p.get("headType");
        i.invoiceType = p.get("invoiceType");
        i.invoiceHead = p.get("invoiceHead");
        i.taxNo = nz(p.get("taxNo"));
        i.email = nz(p.get("email"));
        i.address = nz(p.get("address"));
        i.phone = nz(p.get("phone"));
        i.openingBank = nz(p.get("openingBank"));
        i.accountNumber = nz(p.get("accountNumber"));
        i.remarks = nz(p.get("remarks"));
        i.invoiceFee = o.payFee;
        i.createDate = CaServer.now();
        i.fileUrl = "FP" + o.orderNo;
        s.invoices.put(o.orderNo, i);
        o.invoiceStatus = "1";
        return CaServer.ok();
    }

    private Object getInvoice(Map<String, String> p) {
        CaServer.Invoice i = s.invoices.get(p.get("orderNo"));
        if (i == null) return CaServer.fail("发票不存在");
        JsonObject f = new JsonObject();
        f.addProperty("invoiceHead", i.invoiceHead);
        f.addProperty("taxNo", i.taxNo);
        f.addProperty("invoiceFee", i.invoiceFee);
        f.addProperty("email", i.email);
        f.addProperty("openingBank", i.openingBank);
        f.addProperty("accountNumber", i.accountNumber);
        f.addProperty("address", i.address);
        f.addProperty("phone", i.phone);
        f.addProperty("fileUrl", i.fileUrl);
        f.addProperty("createDate", i.createDate);
        JsonObject r = CaServer.ok();
        r.add("fpInvoice", f);
        return r;
    }

    /** GET ?pdfPath=<fileUrl>: the invoice drawn as a PNG. */
    private Object invoiceImage(Map<String, String> p) throws Exception {
        for (CaServer.Invoice i : s.invoices.values()) {
            if (i.fileUrl.equals(p.get("pdfPath"))) {
                return png("电子发票 " + i.fileUrl, "订单号: " + i.orderNo, "抬头: " + i.invoiceHead,
                        "税号: " + i.taxNo, "金额: " + i.invoiceFee + " 元", "开票日期: " + i.createDate, "邮箱: " + i.email);
            }
        }
        return CaServer.fail("发票不存在");
    }

    /** Draws lines of text into a PNG (also used for the workbench icons and banners). */
    static byte[] png(String... lines) throws Exception {
        BufferedImage img = new BufferedImage(640, 60 + 36 * lines.length, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        g.setColor(new Color(0xB00000));
        g.drawRect(8, 8, img.getWidth() - 17, img.getHeight() - 17);
        g.setColor(Color.BLACK);
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 22));
        for (int i = 0; i < lines.length; i++) g.drawString(lines[i], 30, 50 + 36 * i);
        g.dispose();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ImageIO.write(img, "png", bos);
        return bos.toByteArray();
    }
}
