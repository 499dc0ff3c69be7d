/*
 * Robolectric tests that drive the app's payment, order-list and invoice screens against the
 * in-process CA server. Each test signs up its own phone number, then changes the server's order,
 * pay-method or isPay state under the server's lock. It opens screens by tapping or by starting
 * intents, picks each new screen up with next, and reads toasts, dialogs and result intents.
 * Payment results reach the starting screen only through answer. proxy puts a local HTTP relay in
 * front of the server so a test can blank or delay chosen replies. Tests that change shared
 * statics or app.caPath put them back in finally blocks.
 */
package com.dalretro.miyaobao.Activity;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import caserver.CaServer;

import com.alipay.sdk.app.PayTask;
import com.dalretro.miyaobao.AppTest;
import com.dalretro.miyaobao.R;
import com.dalretro.miyaobao.certutil.HttpUtil;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BinaryOperator;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Pay an order, orders and invoices, and the apply menu's server checks. */
public class PayOrderTest extends AppTest {

    /**
     * An unpaid order fails under every pay method: cancelled WeChat, UnionPay and Alipay
     * payments, and an aggregate payment that the server reports as unpaid. Afterwards no
     * certificate is issued and the apply screen shows the failure dialog.
     */
    @Test
    public void unpaidOrderIssuesNoCertificate() throws Exception {
        ApplyAddActivity apply = applyScreen("13940000011");
        CaServer.Order order = order("13940000011", "0");
        installPayApps();
        // The server's pay methods are copied so that the finally block can restore them for later
        // tests after each case replaces them with a single method.
        List<CaServer.PayMethod> methods = List.copyOf(server.payMethods);
        // payType, isAggregate, what the page says
        String[][] cases = {{"0", "0", "用户取消了支付"}, {"1", "0", "用户取消支付！"}, {"2", "0", "支付失败！"},
                {"1", "1", "服务端状态为未支付,请核对"}};
        // Indexed by payType, so "0" picks unionPay, "1" tenPay and "2" aliPay; the case
        // {"1","1",…} taps tenPay with isAggregate "1".
        int[] radios = {R.id.unionPay, R.id.tenPay, R.id.aliPay};
        PayTypeActivity page = null;
        try {
            for (String[] c : cases) {
                // Server state is changed only while holding the server's monitor, as in every
                // other change this class makes.
                synchronized (server) {
                    server.payMethods.clear();
                    server.payMethods.add(new CaServer.PayMethod(c[0], c[1]));
                }
                // Each pass opens a fresh pay page for the same order; only the page from the last
                // case is handed back to the apply screen below.
                page = pay(apply, order, radios[Integer.parseInt(c[0])]);
                assertEquals(c[2], "false", result(page));
                assertEquals(c[2], toast());
            }
        } finally {
            synchronized (server) {
                server.payMethods.clear();
                server.payMethods.addAll(methods);
            }
        }
        // The apply screen gets the last page's "false" result; idling the main looper lets it
        // show its failure dialog before dialogText reads it.
        answer(apply, page);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("支付失败", dialogText(R.id.content));
        assertEquals("0", order.payState);
        assertNull(order.issuedCertSn);
        assertTrue(app.certSupport.getCertList().isEmpty());
    }

    /** From the "+" menu with isPay "1": the order the server opens, a cancelled payment, then a paid one. */
    @Test
    public void paidOrderThenApplies() throws Exception {
        ApplyAddActivity apply = applyScreen("13940000012");
        installPayApps();
        PayTypeActivity page = payFromApply(apply);
        CaServer.Order order;
        synchronized (server) {
            // The order is found by the orderNo extra that the apply screen put on the pay page;
            // get() throws if the server holds no such order.
            order = server.orders.stream().filter(o -> o.orderNo.equals(page.getIntent().getStringExtra("orderNo")))
                    .findFirst().get();
        }
        assertEquals(server.users.get("13940000012").cardNum, order.cardNum);
        press(page, R.id.aliPay);
        assertEquals("false", result(page));
        answer(apply, page);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("支付失败", dialogText(R.id.content));
        assertTrue(app.certSupport.getCertList().isEmpty());

        // A second apply after the cancelled payment must reuse the same open order and not create
        // a new one.
        PayTypeActivity again = payFromApply(apply);
        assertEquals(order.orderNo, again.getIntent().getStringExtra("orderNo"));
        // With resultStatus "9000" the page reports "true" and "支付成功！"; the finally block sets
        // "6001" again so that later payments in the run still come back cancelled.
        PayTask.resultStatus = "9000";
        try {
            press(again, R.id.aliPay);
            synchronized (server) {
                // The order is marked paid after the tap but before result waits, because what the
                // payment posts back only runs at that wait and must find the order paid.
                order.payState = "1"; // what the payment does on the server
            }
            assertEquals("true", result(again));
            assertEquals("支付成功！", toast());
        } finally {
            PayTask.resultStatus = "6001";
        }
        answer(apply, again);
        // The certificate is issued asynchronously once the apply screen gets "true", so the test
        // polls until exactly one certificate is listed.
        waitFor(() -> app.certlist != null && app.certlist.size() == 1);
        assertEquals(order.issuedCertSn, app.certSupport.getCertList().get(0).getStringSerialNumber());
    }

    /**
     * Pay-page checks: no method chosen, WeChat and Alipay not installed, an order the server
     * already shows as paid, and a page opened without network, where the UnionPay option is
     * hidden.
     */
    @Test
    public void payPageChecks() throws Exception {
        ApplyAddActivity apply = applyScreen("13940000013");
        CaServer.Order order = order("13940000013", "0");
        // Radio 0 presses pay without choosing a method.
        PayTypeActivity page = pay(apply, order, 0);
        assertEquals("请选择支付方式", toast());
        choose(page.findViewById(R.id.tenPay));
        click(page.findViewById(R.id.btn_pay));
        assertEquals("请安装微信", toast());
        choose(page.findViewById(R.id.aliPay));
        click(page.findViewById(R.id.btn_pay));
        assertEquals("请安装支付宝", toast());
        // Missing-app toasts leave the page open; only the already-paid order below closes it with
        // "false".
        assertFalse(page.isFinishing());
        synchronized (server) {
            order.payState = "1";
        }
        choose(page.findViewById(R.id.unionPay));
        click(page.findViewById(R.id.btn_pay));
        assertEquals("false", result(page));
        assertEquals("订单已支付", toast());
        app.hasNet = false;
        page = pay(apply, order, 0);
        assertTrue(ShadowToast.showedToast("当前没有网络连接，请检查网络环境"));
        assertEquals(View.GONE, page.findViewById(R.id.unionPay).getVisibility());
    }

    /** A WeChat payment the user returns from before WeChat answers is checked with the server. */
    @Test
    public void weChatReturnWithoutAnswerAsksServer() throws Exception {
        ApplyAddActivity apply = applyScreen("13940000014");
        CaServer.Order order = order("13940000014", "0");
        installPayApps();
        assertEquals("false", result(pay(apply, order, R.id.tenPay)));
        assertEquals("用户取消支付！", toast());
        PayTypeActivity second = pay(apply, order, R.id.tenPay);
        app.setHandler(null); // WeChat's answer never comes (else it races the query the return starts)
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(second);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(second);
        assertEquals("false", result(second));
        assertTrue(ShadowToast.showedToast("服务端状态为未支付,请核对"));
    }

    /** An empty reply to either lookup of the apply menu is a failure, whatever the last call said. */
    @Test
    public void applyMenuAfterEmptyReply() throws Exception {
        // A one-element array lets the proxy lambda see which path the loop currently blanks; with
        // "none" the replies pass through unchanged, so the first menu tap succeeds.
        String[] emptyFor = {"none"};
        HttpServer proxy = proxy((path, body) -> path.endsWith(emptyFor[0]) ? "" : body);
        app.caPath = "http://127.0.0.1:" + proxy.getAddress().getPort() + CaServer.CA_PATH;
        try {
            user("13940000015");
            MainActivity main = main(1);
            click(main.findViewById(R.id.btn_menu));
            // The apply screen that opens on the first tap is consumed here, so the loop can
            // assert that later taps start nothing.
            next(ApplyAddActivity.class);
            String[][] cases = {{"getSubjectOther", "获取主题失败"}, {"defaultProjectinfoIspay", "获取默认项目失败"}};
            for (String[] c : cases) {
                emptyFor[0] = c[0];
                click(main.findViewById(R.id.btn_menu));
                assertEquals(c[1], toast());
                // Each blanked lookup must stop the menu before any screen starts, even though the
                // same lookup succeeded on the tap before.
                assertNull(shadowOf(app).getNextStartedActivity());
            }
        } finally {
            proxy.stop(0);
        }
    }

    /**
     * A paid order's "开发票" row opens the invoice form; the company header is filled, extra fields
     * are added on the more screen, and the submit reaches the server. The reopened list then
     * shows the row as invoiced.
     */
    @Test
    public void orderListInvoiceSubmit() throws Exception {
        CaServer.Order order = order("13940000016", "1");
        OrderListActivity list = orderList();
        TextView invoice = row(list).findViewById(R.id.invoice);
        assertEquals("开发票", invoice.getText().toString());
        click(invoice);
        InvoiceActivity form = next(InvoiceActivity.class);
        choose(form.findViewById(R.id.corporationType));
        type(form, R.id.invoiceHead, "某某科技有限公司");
        type(form, R.id.taxNo, "91110000MA00000001");
        type(form, R.id.email, "fp@example.com");
        click(form.findViewById(R.id.more));
        InvoiceMoreActivity more = next(InvoiceMoreActivity.class);
        type(more, R.id.address, "北京市海淀区");
        type(more, R.id.openingBank, "某银行");
        click(more.findViewById(R.id.invoice_more_button));
        // The more screen's result goes back to the form, which counts the two fields typed there
        // (address and bank) into its summary.
        answer(form, more);
        assertEquals("共5项 已填写2项", text(form, R.id.more));
        click(form.findViewById(R.id.invoice_button));
        CaServer.Invoice saved = server.invoices.get(order.orderNo);
        assertEquals("91110000MA00000001", saved.taxNo);
        assertEquals("北京市海淀区", saved.address);
        assertEquals("开票信息提交成功", toast());
        // After submitting, the form opens the order list again, and that list's only row now
        // reads "已开票".
        invoice = row(next(OrderListActivity.class)).findViewById(R.id.invoice);
        assertEquals("已开票", invoice.getText().toString());
    }

    /** The invoice, its image and the hot line; the screen handles its messages while the service phone loads. */
    @Test
    public void invoiceDetailImageAndServicePhone() throws Exception {
        CaServer.Order order = order("13940000017", "1");
        // The invoice is saved directly on the server beforehand, so the detail screen has
        // something to load.
        new HttpUtil().post(server.caUrl() + "saveFpinvoice", Map.of("orderNo", order.orderNo, "headType", "user",
                "invoiceType", "general", "invoiceHead", "个人发票"));
        OrderListActivity list = orderList();
        CountDownLatch handled = new CountDownLatch(1);
        AtomicBoolean beforeReply = new AtomicBoolean();
        // The proxy holds back the getCusPhone reply until a task posted to the main looper has
        // run. The task can run only if the main thread keeps handling messages while the phone
        // request is pending.
        HttpServer proxy = proxy((path, body) -> {
            if (path.endsWith("getCusPhone")) {
                new Handler(Looper.getMainLooper()).post(handled::countDown);
                try {
                    // Waits at most 5 seconds; beforeReply is false if the main thread never ran
                    // the posted task in that time.
                    beforeReply.set(handled.await(5, TimeUnit.SECONDS));
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
            return body;
        });
        app.caPath = "http://127.0.0.1:" + proxy.getAddress().getPort() + CaServer.CA_PATH;
        try {
            click(row(list).findViewById(R.id.invoice));
            InvoiceDetailActivity detail = next(InvoiceDetailActivity.class);
            assertTrue(beforeReply.get());
            assertEquals("个人发票", text(detail, R.id.invoiceHead));
            assertEquals("100.00元", text(detail, R.id.invoiceFee));
            click(detail.findViewById(R.id.showInvoice));
            View bar = ShadowDialog.getLatestDialog().findViewById(R.id.pb);
            // The progress bar in the image dialog is hidden once the invoice image has arrived.
            waitFor(() -> bar.getVisibility() == View.GONE); // the invoice image arrived
            click(detail.findViewById(R.id.hotLine));
            Intent dial = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_DIAL, dial.getAction());
            assertEquals("tel:" + server.cusPhone, dial.getDataString());
        } finally {
            proxy.stop(0);
        }
    }

    /** Scrolled to the end, the unpaid order's row reuses a view that showed an invoiced order. */
    @Test
    public void orderListRecycledRowShowsItsOwnOrder() throws Exception {
        CaServer.Order unpaid = order("13940000019", "0");
        synchronized (server) {
            // The unpaid order is moved behind eight paid, invoiced orders, so it lands at adapter
            // position 8, the last row.
            server.orders.remove(unpaid);
            for (int i = 0; i < 8; i++) {
                CaServer.Order o = new CaServer.Order();
                // Appending the index keeps the eight order numbers distinct from one another and
                // from the unpaid one.
                o.orderNo = unpaid.orderNo + i;
                o.cardNum = unpaid.cardNum;
                o.payFee = unpaid.payFee;
                o.payState = "1";
                o.invoiceStatus = "1";
                server.orders.add(o);
            }
            server.orders.add(unpaid);
        }
        RecyclerView view = orderList().findViewById(R.id.orderlistView);
        // A scroll far past the end brings the last row into view, binding it to a view holder
        // first used by an invoiced row.
        view.scrollBy(0, 100000);
        TextView invoice = view.findViewHolderForAdapterPosition(8).itemView.findViewById(R.id.invoice);
        // An unpaid row must clear both the label and the click listener left over from the
        // invoiced order.
        assertEquals("", invoice.getText().toString());
        assertFalse(invoice.hasOnClickListeners());
    }

    /**
     * Invoice form checks in order: header type, tax number, header, empty email, email format,
     * then an unpaid order. After payment, a personal header submits without the tax number.
     * Without network, the order list stays empty.
     */
    @Test
    public void invoiceChecks() throws Exception {
        CaServer.Order order = order("13940000018", "0");
        // an unpaid order has no invoice action in the list: the form opens with the extras the list sends
        InvoiceActivity form = launch(InvoiceActivity.class, new Intent(app, InvoiceActivity.class)
                .putExtra("orderNo", order.orderNo).putExtra("payFee", order.payFee));
        View submit = form.findViewById(R.id.invoice_button);
        click(submit);
        assertEquals("请选择抬头类型", toast());
        choose(form.findViewById(R.id.corporationType));
        click(submit);
        assertEquals("税号不能为空", toast());
        type(form, R.id.taxNo, "91110000MA00000001");
        click(submit);
        assertEquals("发票抬头不能为空", toast());
        type(form, R.id.invoiceHead, "某某科技有限公司");
        click(submit);
        assertEquals("电子邮箱不能为空", toast());
        // An address with no dot after the "@" fails the format check.
        type(form, R.id.email, "fp@example");
        click(submit);
        assertEquals("请输入正确的电子邮箱", toast());
        type(form, R.id.email, "fp@example.com");
        // Switching to a personal header, after the company tax number was typed, is what makes
        // the submitted taxNo empty below.
        choose(form.findViewById(R.id.userType));
        click(submit);
        assertEquals("订单未支付，不能开票", toast());
        assertFalse(form.isFinishing());
        assertFalse(server.invoices.containsKey(order.orderNo));
        synchronized (server) {
            order.payState = "1";
        }
        click(submit);
        assertEquals("开票信息提交成功", toast());
        assertEquals("", server.invoices.get(order.orderNo).taxNo); // the company's, typed before, is not sent
        app.hasNet = false;
        OrderListActivity list = launch(OrderListActivity.class, new Intent(app, OrderListActivity.class));
        assertEquals("当前没有网络连接，请检查网络环境", toast());
        assertEquals(0, ((RecyclerView) list.findViewById(R.id.orderlistView)).getAdapter().getItemCount());
    }

    /** The apply screen as the menu of the "my certificates" tab opens it, with payment required. */
    private ApplyAddActivity applyScreen(String phone) {
        user(phone);
        // isPay "1" makes the server require payment, so the apply flow goes through the pay page.
        server.isPay = "1";
        MainActivity main = main(1);
        click(main.findViewById(R.id.btn_menu));
        return next(ApplyAddActivity.class);
    }

    private CaServer.User user(String phone) {
        // The ID number is built from the phone number, so each test user is distinct:
        // "13940000011" gives "1101011990010" + "00011", an 18-character number.
        return signedUpUser(phone, "王五", "1101011990010" + phone.substring(6));
    }

    /** The order the server opens for a new certificate of this phone's user. */
    private CaServer.Order order(String phone, String payState) throws Exception {
        // A phone number already signed up is reused, so order can follow applyScreen for the same
        // number without signing up twice.
        CaServer.User u = server.users.containsKey(phone) ? server.users.get(phone) : user(phone);
        new HttpUtil().post(server.caUrl() + "getPubliInfoPayOrderInfo", Map.of("userId", u.userId,
                "certSubject", "CN=" + u.userName + ",OU=" + u.cardNum + ",O=个人用户,C=CN"));
        synchronized (server) {
            // The first order whose cardNum matches the user's is taken and its payState set;
            // get() throws if the post created no order.
            CaServer.Order o = server.orders.stream().filter(x -> u.cardNum.equals(x.cardNum)).findFirst().get();
            o.payState = payState;
            return o;
        }
    }

    /** WeChat and Alipay present on the phone, as PayTypeActivity looks for them. */
    private void installPayApps() {
        // WeChat is detected by its installed package, and Alipay by an activity that resolves its
        // alipays: scheme intent.
        PackageInfo wx = new PackageInfo();
        wx.packageName = "com.tencent.mm";
        shadowOf(app.getPackageManager()).installPackage(wx);
        ResolveInfo ali = new ResolveInfo();
        ali.activityInfo = new ActivityInfo();
        ali.activityInfo.packageName = "com.eg.android.AlipayGphone";
        ali.activityInfo.name = "com.alipay.PayEntry";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("alipays://platformapi/startApp")), ali);
    }

    /** The pay page that the apply button opens once the right PIN is typed (the order still unpaid). */
    private PayTypeActivity payFromApply(ApplyAddActivity apply) {
        // The PIN must match the one that signedUpUser sets for the user, or no pay page opens.
        type(apply, R.id.et_auth_pwd, "Aa111111");
        click(apply.findViewById(R.id.btn_apply));
        return next(PayTypeActivity.class);
    }

    /**
     * The pay page opened for an order as ApplyAddActivity opens it, a method (0: none) picked and pay pressed;
     * what the payment SDK posts back runs at the next wait.
     */
    private PayTypeActivity pay(Activity from, CaServer.Order o, int radio) {
        // PAY_STATE_CODE is the request code, so answer can later deliver the result as the apply
        // screen expects it.
        from.startActivityForResult(new Intent(from, PayTypeActivity.class).putExtra("orderNo", o.orderNo)
                .putExtra("submitDate", o.submitDate).putExtra("payFee", o.payFee), ApplyAddActivity.PAY_STATE_CODE);
        PayTypeActivity page = next(PayTypeActivity.class);
        press(page, radio);
        return page;
    }

    private static void press(PayTypeActivity page, int radio) {
        // Radio 0 means no method is chosen before pay is pressed.
        if (radio != 0) {
            choose(page.findViewById(radio));
        }
        page.findViewById(R.id.btn_pay).performClick();
    }

    /** The payStateResult the pay page hands back when it closes. */
    private static String result(PayTypeActivity page) {
        // The page sets its result only as it closes, so the method polls until it is finishing
        // and then checks the result code.
        waitFor(page::isFinishing);
        assertEquals(PayTypeActivity.PAY_STATE_RESULT_CODE, shadowOf(page).getResultCode());
        return shadowOf(page).getResultIntent().getStringExtra("payStateResult");
    }

    /** The order list as FragSet's order row opens it; it loads the list once (one wait dialog). */
    private OrderListActivity orderList() {
        MainActivity main = main(3);
        click(main.findViewById(R.id.orderInfoListLayout));
        // The number of shown dialogs is counted before the list opens, so exactly one new wait
        // dialog proves that the list loads once.
        int dialogs = ShadowDialog.getShownDialogs().size();
        OrderListActivity list = next(OrderListActivity.class);
        assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size());
        return list;
    }

    /** The only row of the list. */
    private static View row(OrderListActivity list) {
        RecyclerView view = list.findViewById(R.id.orderlistView);
        // The test fails unless the adapter holds exactly one order; the row is then the first
        // laid-out child.
        assertEquals(1, view.getAdapter().getItemCount());
        return view.getChildAt(0);
    }

    /** A tap on a radio (it has no click listener, so performClick answers false). */
    private static void choose(View radio) {
        radio.performClick();
        // Idling runs the main-thread work queued by the tap, so the choice takes effect before
        // the next step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Hands the result of a closed screen to the one that started it for a result. */
    private static void answer(Activity caller, Activity called) {
        Intent result = shadowOf(called).getResultIntent();
        // The called screen's start intent is passed so that Robolectric can match the result to
        // the pending startActivityForResult request.
        shadowOf(caller).receiveResult(called.getIntent(), shadowOf(called).getResultCode(), result);
    }

    private static void type(Activity a, int id, String s) {
        ((EditText) a.findViewById(id)).setText(s);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * An address for app.caPath (stop it at the end): each request goes on to the CA server, and the answer is
     * what reply makes of the path and the server's answer (null: an HTTP 500).
     */
    public static HttpServer proxy(BinaryOperator<String> reply) throws IOException {
        // Port 0 binds any free local port; callers read it back from getAddress() to build
        // app.caPath.
        HttpServer proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        proxy.createContext("/", ex -> {
            // The relay forwards the request URI, method and POST body to the CA server's fixed
            // host and port; request headers are not copied.
            HttpURLConnection c = (HttpURLConnection) new URL("http://" + CaServer.HOST + ":" + CaServer.PORT
                    + ex.getRequestURI()).openConnection();
            c.setRequestMethod(ex.getRequestMethod());
            if ("POST".equals(ex.getRequestMethod())) {
                c.setDoOutput(true);
                ex.getRequestBody().transferTo(c.getOutputStream());
            }
            // The whole upstream reply is read as UTF-8 and passed, with the request path, to
            // reply, which may return it unchanged, replace it, or return null.
            String body = reply.apply(ex.getRequestURI().getPath(), new String(c.getInputStream().readAllBytes(), UTF_8));
            byte[] bytes = body == null ? new byte[0] : body.getBytes(UTF_8);
            // A null body gives status 500 with no body; an empty body gives 200 with length -1,
            // which HttpExchange treats as having no response body.
            ex.sendResponseHeaders(body == null ? 500 : 200, bytes.length == 0 ? -1 : bytes.length);
            ex.getResponseBody().write(bytes);
            // Closing the exchange completes the response so the client's read can finish.
            ex.close();
        });
        proxy.start();
        return proxy;
    }
}
