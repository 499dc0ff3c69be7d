/*
 * Tests the app acting for other systems. It covers ending web log-ins listed from the local
 * database, and the CertAuthActivity screen that other apps and web pages start to log in, sign,
 * encrypt and decrypt with the user's certificate. It also covers the workbench tab, whose web
 * page opens business apps and whose JS objects sign and encrypt. Each test signs up a user with
 * an installed certificate through user() and answers the PIN dialog with pin(). Results are
 * checked cryptographically: PKCS#7 signatures are parsed and verified with Bouncy Castle, and
 * their signer serial is compared with the certificate's. Calls that the JS bridges receive from
 * the page are made on a separate thread by fromPage(), and the main looper is drained afterwards.
 */
package com.dalretro.miyaobao.Activity;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import caserver.CaServer;

import com.dalretro.miyaobao.AppTest;
import com.dalretro.miyaobao.R;
import com.dalretro.miyaobao.data.BusinessLog;
import com.dalretro.miyaobao.data.LogoutData;
import com.dalretro.miyaobao.db.DBManager;
import com.dalretro.miyaobao.fragui.FragWorkbench;
import com.dalretro.miyaobao.fragui.WorkbenchController;
import com.dalretro.miyaobao.ui.ManageSysInfoView;
import com.dalretro.miyaobao.util.MCTKUtil;
import com.dalretro.miyaobao.util.EncryptUtil;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.net.URLDecoder;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Log out of web systems, authorise another app (CertAuthActivity), the workbench (tab 4). */
public class AppAuthTest extends AppTest {

    /** After a removal the next tap still ends the log-in of the row tapped. */
    @Test
    public void logsOutOfTheChosenWebSystems() throws Exception {
        signedUpUser("13930000011", "注销", "110101199003930011");
        main(0);
        DBManager db = new DBManager(app);
        // Four web sessions are opened on the server, and each is recorded in the local database
        // with the URLs the server returned.
        CaServer.Session[] s = new CaServer.Session[4];
        for (int i = 0; i < 4; i++) {
            String[] urls = server.openSession("系统" + i);
            s[i] = server.sessions.get(server.sessions.size() - 1);
            db.add(new LogoutData(urls[1], urls[0], "系统" + i, "2026-01-01 10:00:0" + i));
        }
        s[3].loggedIn = false;   // ended on the web side: dropped when the screen checks
        // FragCertBus has no way to reach this screen, so it is started as its scan() would
        ManagerLogoutActivity screen = launch(ManagerLogoutActivity.class, new Intent(app, ManagerLogoutActivity.class));
        LinearLayout rows = screen.findViewById(R.id.manage_LinearLayout);
        // The session ended on the web side is dropped from both the list and the database when
        // the screen checks: four rows become three.
        assertEquals(3, rows.getChildCount());
        assertEquals(3, db.query().size());

        // Tapping the first row ends session 0 and removes its row.
        click(((ManageSysInfoView) rows.getChildAt(0)).button);
        waitFor(() -> rows.getChildCount() == 2);
        assertEquals("注销当前登录成功！", dialogText(R.id.content));
        // After the removal, index 1 is the row of session 2, so this tap must end that session
        // and leave session 1 logged in.
        click(((ManageSysInfoView) rows.getChildAt(1)).button);
        waitFor(() -> rows.getChildCount() == 1);
        assertEquals(Arrays.asList(false, true, false), Arrays.asList(s[0].loggedIn, s[1].loggedIn, s[2].loggedIn));
        assertEquals("系统1", ((TextView) rows.getChildAt(0).findViewById(R.id.sysname)).getText().toString());
        assertEquals("系统1", db.query().get(0).getSystem_info());
        // Ending the last remaining log-in empties the list, and the screen returns to
        // MainActivity.
        click(((ManageSysInfoView) rows.getChildAt(0)).button);
        next(MainActivity.class);
        assertFalse(s[1].loggedIn);
        assertEquals(0, db.query().size());
    }

    /** Authorising by intent extras: a gateway credential, then an envelope and its opening, handed back by setResult. */
    @Test
    public void authorisesAnotherAppByIntentExtras() throws Exception {
        String sn = user("13930000012", "RSA--2048");
        // No data is given; the gateway login returns a signature over JSON that carries the
        // systemFlag.
        CertAuthActivity login = auth(request("GATEWAY_LOGIN", null), "Aa111111");
        // Result code 0 is the platform's RESULT_CANCELED value; success is carried by the flag
        // extra "0".
        assertEquals(0, shadowOf(login).getResultCode());
        Intent result = shadowOf(login).getResultIntent();
        assertEquals("0", result.getStringExtra("flag"));
        assertEquals("bizdemo", new JSONObject(signedText(result.getStringExtra("message"), sn)).getString("systemFlag"));
        // The server logs the operation with the certificate serial, the system, the operation
        // name and the type "1".
        CaServer.OperationLog log = server.logs.get(server.logs.size() - 1);
        assertEquals(Arrays.asList(sn, "bizdemo", "身份认证", "1"),
                Arrays.asList(log.certSn, log.systemFlag, log.operationName, log.optType));

        // The envelope from an encryption is fed back for decryption; isBase64 "1" makes the
        // opened text come back Base64-encoded.
        String envelope = shadowOf(auth(request("DO_ENCRYPT", "机密数据"), "Aa111111")).getResultIntent().getStringExtra("message");
        Intent opened = shadowOf(auth(request("DO_DECRYPT", envelope).putExtra("isBase64", "1"), "Aa111111")).getResultIntent();
        assertEquals("0", opened.getStringExtra("flag"));
        assertEquals("机密数据", new String(Base64.getDecoder().decode(opened.getStringExtra("message")), UTF_8));

        CertAuthActivity screen = launch(CertAuthActivity.class, request("DO_ENCRYPT", "机密数据"));
        app.caPath = server.caUrl() + "down/"; // the log endpoint fails: the log waits for the offline upload
        click(screen.findViewById(R.id.btn_auth));
        pin("Aa111111");
        // The log kept for later upload holds the certificate serial and the encryption operation
        // name.
        BusinessLog kept = new DBManager(app).queryBusinessLog().get(0);
        assertEquals(Arrays.asList(sn, "加密"), Arrays.asList(kept.getCertSn(), kept.getOperatationName()));
    }

    /** Authorising from a web page: a VIEW uri, and the result sent to its redirectPath, as the page reads its query. */
    @Test
    public void signsAndDecryptsForWebPageThroughViewUri() throws Exception {
        String sn = user("13930000013", "SM2--256");
        // The same kind of request as a VIEW uri: the result is not set on the activity but sent
        // as a VIEW intent to redirectPath, with flag and message in its query.
        Uri uri = Uri.parse("miyaobao://certauth?systemFlag=bizdemo&systemName=demo&authType=DO_SIGN"
                + "&srcDataString=hello&redirectPath=http://127.0.0.1:8084/biz/back");
        CertAuthActivity sign = auth(new Intent(Intent.ACTION_VIEW, uri), "Aa111111");
        assertTrue(sign.isFinishing());
        Uri back = viewedUri();
        assertEquals("127.0.0.1", back.getHost());
        assertEquals("0", back.getQueryParameter("flag"));
        assertEquals("hello", signedText(back.getQueryParameter("message"), sn));
        // The query ends with the algorithm fields for an SM2 certificate; pubCert is empty in
        // this result.
        assertTrue(back.toString(), back.getEncodedQuery().endsWith("&secretType=SM2&pubCert=&digestAlg=SM3"));

        String envelope = shadowOf(auth(request("DO_ENCRYPT", "机密数据"), "Aa111111")).getResultIntent().getStringExtra("message");
        // Uri.encode keeps the Base64 envelope's '+', '/' and '=' intact through the query.
        uri = Uri.parse("miyaobao://certauth?systemFlag=bizdemo&systemName=demo&authType=DO_DECRYPT&srcDataString="
                + Uri.encode(envelope) + "&isBase64=1&redirectPath=http://127.0.0.1:8084/biz/back");
        auth(new Intent(Intent.ACTION_VIEW, uri), "Aa111111");
        back = viewedUri();
        assertEquals("0", back.getQueryParameter("flag"));
        assertEquals("机密数据", new String(Base64.getDecoder().decode(back.getQueryParameter("message")), UTF_8));
    }

    @Test
    public void certAuthRefusesUnknownAppFrozenCertOfflineAndWrongPin() throws Exception {
        String sn = user("13930000014", "RSA--2048");
        // An unregistered systemFlag is refused in a dialog before any PIN is asked.
        CertAuthActivity screen = auth(request("DO_SIGN", "数据").putExtra("systemFlag", "nosuch"), null);
        assertEquals("应用未在密钥宝进行登记", dialogText(R.id.content));
        // Pressing again on the same screen: first a frozen certificate, then no network, each
        // stopped with a toast.
        server.cert(sn).frozen = true;
        click(screen.findViewById(R.id.btn_auth));
        assertEquals("该证书已被冻结，不能进行业务操作", toast());
        app.hasNet = false;
        click(screen.findViewById(R.id.btn_auth));
        assertEquals("当前无网络", toast());
        server.cert(sn).frozen = false;

        // A wrong PIN leaves the screen open with no result set.
        screen = auth(request("DO_SIGN", "数据"), "Aa000000");
        assertEquals("证书PIN码错误", dialogText(R.id.content));
        assertFalse(screen.isFinishing());
        assertNull(shadowOf(screen).getResultIntent());
        app.exitApp(); // started by another app here, so without a network watcher to unregister
    }

    @Test
    public void certAuthWithoutACertificateAsksToDownloadOne() {
        // No user and no certificate are installed.
        CertAuthActivity screen = auth(request("DO_SIGN", "数据"), null);
        assertEquals("当前无证书，请先下载证书", dialogText(R.id.content));
        assertFalse(screen.isFinishing());
    }

    @Test
    public void certAuthRefusesExpiredCertificate() throws Exception {
        // A validity of zero days makes the installed certificate expire at once; it is refused by
        // a toast, with no dialog.
        server.validityDays = 0;
        user("13930000015", "RSA--2048");
        CertAuthActivity screen = auth(request("DO_SIGN", "数据"), null);
        assertEquals("该证书已过期，不能进行业务操作", toast());
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(screen.isFinishing());
    }

    /**
     * Tab 4's page (JS object "android") lists the server's apps; choosing one with the PIN opens it, and the
     * opened page's android.sign signs with the certificate chosen and the PIN typed.
     */
    @Test
    public void workbenchOpensTheChosenAppWithTheCertificateDn() throws Exception {
        String sn = user("13930000016", "RSA--2048");
        // The wrong-PIN path also tries offline first; the chosen app's page then loads with the
        // certificate subject, URL-encoded, in the x-access-token header.
        WebView page = workbench("Aa000000").findViewById(R.id.webview);
        assertEquals("http://127.0.0.1:8084/biz/desk/home?app=1", shadowOf(page).getLastLoadedUrl());
        String token = shadowOf(page).getLastAdditionalHttpHeaders().get("x-access-token");
        assertEquals(server.cert(sn).subject, URLDecoder.decode(token, "utf-8"));

        // A second certificate, SM2, is installed and the list reloaded; after the PIN change the
        // chooser's second certificate is used with the new PIN.
        String sm2 = installCert(server.users.get("13930000016"), "SM2--256");
        app.initCert();
        assertTrue(app.certSupport.changeJHardPin("Aa111111", "Bb222222"));
        WebViewActivity web = workbench(null, true, "Bb222222");
        assertEquals(sm2, web.getIntent().getStringExtra("certSn"));
        // The page's sign call shows the PIN dialog through the main looper, which is run before
        // the PIN is typed.
        web.sign("合同");
        shadowOf(Looper.getMainLooper()).idle();
        pin("Bb222222");
        String url = shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl();
        assertTrue(url, url.startsWith("javascript:signResult('SM2','SM3','"));
        // The prefix "javascript:signResult('SM2','SM3','" is 35 characters long (11 + 11 + 6 + 6
        // + 1) and the trailing "')" is 2, leaving pubCert and the signature joined by "','".
        String[] result = url.substring(35, url.length() - 2).split("','"); // pubCert, signature
        X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509", new BouncyCastleProvider())
                .generateCertificate(new ByteArrayInputStream(Base64.getMimeDecoder().decode(result[0])));
        // The certificate in the result is the chosen SM2 one, and its signature verifies over the
        // UTF-8 bytes of the signed text.
        assertEquals(sm2, cert.getSerialNumber().toString(16).toUpperCase());
        Signature signature = Signature.getInstance("SM3withSM2", new BouncyCastleProvider());
        signature.initVerify(cert.getPublicKey());
        signature.update("合同".getBytes(UTF_8));
        assertTrue(signature.verify(Base64.getMimeDecoder().decode(result[1])));
    }

    /** WebViewActivity's "workbench" JS object (WorkbenchController) as the business page calls it, from a thread of its own. */
    @Test
    public void workbenchJsApiSignsVerifiesEncryptsAndDecrypts() throws Exception {
        String sn = user("13930000017", "RSA--2048");
        WebView page = workbench(null).findViewById(R.id.webview);
        // The page's workbench object: calls that need a PIN answer flag "0" at once and deliver
        // their result later through a javascript: callback URL.
        WorkbenchController js = (WorkbenchController) shadowOf(page).getJavascriptInterface("workbench");
        // Empty data fails at once with flag "-1", and an unregistered system is refused in the
        // reply message.
        assertEquals("-1", new JSONObject(js.sign("", "0", "bizdemo", "签署")).getString("flag"));
        assertEquals("应用未在密钥宝进行登记", new JSONObject(js.sign("合同", "0", "nosuch", "签署")).getString("message"));

        // A one-element array, so the lambda run on the bridge thread can hand back the reply.
        String[] reply = new String[1];
        fromPage(() -> reply[0] = js.sign("合同", "0", "bizdemo", "签署"));
        JSONObject signed = call(page, reply[0], "signCallback");
        assertEquals("合同", signedText(signed.getString("signResultData"), sn));
        EncryptUtil.savePinEncryptData(app, EncryptUtil.encrypt("Aa111111")); // as the PIN tip stores it
        // simpleSign takes the PIN as an argument and returns the signature in its reply, with no
        // dialog or callback.
        fromPage(() -> reply[0] = js.simpleSign("合同", "0", "bizdemo", "签署", "Aa111111"));
        assertEquals("合同", signedText(new JSONObject(reply[0]).getString("signResultData"), sn));
        // The signature from sign() verifies against the original text ("true") and not against a
        // changed one ("false").
        assertEquals("true", call(page, js.verify("合同", "0", signed.getString("signResultData"), "bizdemo", "验签"),
                "verifyCallback").getString("message"));
        assertEquals("false", call(page, js.verify("合约", "0", signed.getString("signResultData"), "bizdemo", "验签"),
                "verifyCallback").getString("message"));
        // Encrypt with isBase64 "false", then decrypt; the opened message comes back
        // Base64-encoded, and the last server log is the decryption, with type "2".
        String envelope = call(page, js.encrypt("机密", "false", "bizdemo", "加密"), "encryptCallback").getString("message");
        String opened = call(page, js.decrypt(envelope), "decryptCallback").getString("message");
        assertEquals("机密", new String(Base64.getDecoder().decode(opened), UTF_8));
        CaServer.OperationLog log = server.logs.get(server.logs.size() - 1);
        assertEquals(Arrays.asList(sn, "bizdemo", "解密", "2"),
                Arrays.asList(log.certSn, log.systemFlag, log.operationName, log.optType));

        // With the certificate frozen, sign is refused in a dialog instead of asking for the PIN.
        server.cert(sn).frozen = true;
        js.sign("合同", "0", "bizdemo", "签署");
        assertEquals("该证书已被冻结，不能进行业务操作", dialogText(R.id.content));
    }

    /** The workbench's signer (MCTKUtil) on an RSA certificate: the SM2 type alone means attached; a failed signing fails. */
    @Test
    public void workbenchSignerDefaultsToAttachedAndReportsFailure() throws Exception {
        user("13930000018", "RSA--2048");
        app.initCert();
        app.cert = app.certlist.get(0);
        MCTKUtil signer = new MCTKUtil(app, app);
        byte[] data = "合同".getBytes(UTF_8);
        // With a null or "P1" RSA type the signature verifies; certPwd is set again on each pass
        // because the sign after it fails with flag "-1".
        for (String rsaType : new String[] {null, "P1"}) {
            app.certPwd = "Aa111111";
            byte[] signature = Base64.getMimeDecoder().decode(new JSONObject(signer.sign("P1", rsaType, data)).getString("signResultData"));
            assertEquals("true", new JSONObject(signer.verify("P1", rsaType, data, signature)).getString("message"));
            assertEquals("-1", new JSONObject(signer.sign("P1", rsaType, data)).getString("flag")); // the PIN was used up
        }
    }

    /**
     * The tab's page made again, and refreshed by the page, lists each app once; a PIN log-in that the app's
     * validation URL refuses opens nothing.
     */
    @Test
    public void workbenchReloadsAndAsksTheAppToLetTheCertificateIn() throws Exception {
        String sn = user("13930000018", "RSA--2048");
        MainActivity main = main(0);
        click(main.findViewById(R.id.lin5));
        FragWorkbench bridge = (FragWorkbench) shadowOf((WebView) main.findViewById(R.id.webview)).getJavascriptInterface("android");
        // Detaching and attaching the fragment rebuilds its view, and errorFlushView refreshes the
        // page; each list must still hold one entry, not duplicates.
        main.getSupportFragmentManager().beginTransaction().detach(bridge).commitNow();
        main.getSupportFragmentManager().beginTransaction().attach(bridge).commitNow();
        fromPage(bridge::errorFlushView);
        assertEquals("javascript:setWorkBanner()", shadowOf((WebView) main.findViewById(R.id.webview)).getLastLoadedUrl());
        assertEquals(Arrays.asList(1, 1), Arrays.asList(bridge.getListDeskConfigSize(), bridge.getDeskTitleImagePathSize()));

        // A frozen certificate makes the app's validation refuse the log-in, giving a dialog and
        // no started activity.
        server.cert(sn).frozen = true;
        fromPage(() -> bridge.choiceCert(0));
        pin("Aa111111");
        assertEquals("用户不存在,请重新选择证书!", dialogText(R.id.content));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /**
     * A sign whose operation log the server fails still reaches the page; a simpleSign once the page's certificate
     * is gone is refused.
     */
    @Test
    public void workbenchJsApiWhenTheLogFailsOrTheCertificateIsGone() throws Exception {
        String sn = user("13930000019", "RSA--2048");
        // A proxy in front of the CA server answers the saveCertappLogs path with null, so the log
        // call fails while other calls pass through.
        HttpServer proxy = PayOrderTest.proxy((path, body) -> path.endsWith("saveCertappLogs") ? null : body);
        app.caPath = "http://127.0.0.1:" + proxy.getAddress().getPort() + CaServer.CA_PATH;
        try {
            WebView page = workbench(null).findViewById(R.id.webview);
            WorkbenchController js = (WorkbenchController) shadowOf(page).getJavascriptInterface("workbench");
            JSONObject signed = call(page, js.sign("合同", "0", "bizdemo", "签署"), "signCallback");
            assertEquals("合同", signedText(signed.getString("signResultData"), sn));

            // Deleting the only certificate and reloading leaves the page's JS object without one,
            // so simpleSign is then refused.
            app.certSupport.deleteCert(app.certSupport.getCertList().get(0).getAilas(), "Aa111111");
            app.initCert();
            JSONObject refused = new JSONObject(js.simpleSign("合同", "0", "bizdemo", "签署", "Aa111111"));
            assertEquals("证书不存在，请先申请证书", refused.getString("message"));
        } finally {
            // Stopped in finally, so a failing assertion does not leave the port bound.
            proxy.stop(0);
        }
    }

    private String user(String phone, String alg) throws Exception {
        // Name and ID are derived from the phone: an 11-digit number gives the name 授权 plus its
        // last two digits, and an ID of 1101011990 plus its last eight, 18 characters in all.
        String sn = installCert(signedUpUser(phone, "授权" + phone.substring(9), "1101011990" + phone.substring(3)), alg);
        // Wi-Fi (Robolectric's default network counts as 2G, which the app treats as offline)
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        return sn;
    }

    private Intent request(String authType, String data) {
        // A request as another app sends it, for the registered system bizdemo; data becomes
        // srcDataString and may be null.
        return new Intent(app, CertAuthActivity.class).putExtra("systemFlag", "bizdemo").putExtra("systemName", "业务演示系统")
                .putExtra("authType", authType).putExtra("busDes", "第三方应用").putExtra("srcDataString", data);
    }

    /** CertAuthActivity as another app starts it; the auth button, and the PIN when given. */
    private CertAuthActivity auth(Intent intent, String pin) {
        CertAuthActivity screen = launch(CertAuthActivity.class, intent);
        // With pin null only the button is pressed, leaving any dialog or toast for the caller to
        // check.
        click(screen.findViewById(R.id.btn_auth));
        if (pin != null) {
            pin(pin);
        }
        return screen;
    }

    /** The uri of the VIEW intent the screen sent to the page's redirectPath. */
    private Uri viewedUri() {
        Intent back = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, back.getAction());
        return back.getData();
    }

    private static void pin(String pin) {
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.et_update_pwd)).setText(pin);
        // Types into the latest dialog's PIN field and confirms, so the latest dialog must be the
        // PIN dialog.
        click(ShadowDialog.getLatestDialog().findViewById(R.id.line_ok));
    }

    /** A call of the page on the bridge, which runs it on a thread of its own, the main looper running meanwhile. */
    private static void fromPage(Runnable call) {
        Throwable[] failed = {null};
        // Any throwable is kept and rethrown on the test thread as an AssertionError, so a failure
        // on the worker fails the test.
        Thread bridge = new Thread(() -> {
            try {
                call.run();
            } catch (Throwable e) {
                failed[0] = e;
            }
        });
        bridge.start();
        waitFor(() -> !bridge.isAlive());
        if (failed[0] != null) {
            throw new AssertionError(failed[0]);
        }
        // Drains what the call posted to the main looper, such as the PIN dialog, before the
        // caller looks for it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private WebViewActivity workbench(String wrongPin) {
        return workbench(wrongPin, false, "Aa111111");
    }

    /**
     * Tab 4, the first app chosen through the page's bridge ("android", called on a thread of its own), the PIN (a
     * wrong one first, if given); with second, the chooser of two certificates moves on to the second.
     */
    private WebViewActivity workbench(String wrongPin, boolean second, String pin) {
        MainActivity main = main(0);
        click(main.findViewById(R.id.lin5));
        FragWorkbench bridge = (FragWorkbench) shadowOf((WebView) main.findViewById(R.id.webview)).getJavascriptInterface("android");
        assertEquals(1, bridge.getListDeskConfigSize());
        assertEquals("业务演示系统", bridge.getDeskName(0));
        // With a wrong PIN given, the choice is first made offline and refused by a dialog, then
        // online with the wrong PIN and refused too, before the real choice below.
        if (wrongPin != null) {
            app.hasNet = false;
            fromPage(() -> bridge.choiceCert(0));
            assertEquals("无网络连接", dialogText(R.id.content));
            app.hasNet = true;
            fromPage(() -> bridge.choiceCert(0));
            pin(wrongPin);
            assertEquals("证书PIN码错误", dialogText(R.id.content));
        }
        fromPage(() -> bridge.choiceCert(0));
        // With two certificates, the chooser's btn_later moves to the second one and line_ok
        // confirms it.
        if (second) {
            click(ShadowDialog.getLatestDialog().findViewById(R.id.btn_later));
            click(ShadowDialog.getLatestDialog().findViewById(R.id.line_ok));
        }
        pin(pin);
        return next(WebViewActivity.class);
    }

    /** A call of the JS API that asks for the PIN; the JSON its page callback receives. */
    private static JSONObject call(WebView page, String reply, String callback) throws Exception {
        // If flag is not "0", the reply itself is shown as the failure message.
        assertEquals(reply, "0", new JSONObject(reply).getString("flag"));
        pin("Aa111111");
        String url = shadowOf(page).getLastLoadedUrl();
        assertTrue(url, url.startsWith("javascript:" + callback + "("));
        // Skips the callback name plus 12 characters for "javascript:" and "(", and drops the
        // closing ")": for signCallback the JSON starts at index 24.
        return new JSONObject(url.substring(callback.length() + 12, url.length() - 1));
    }

    /** The content of a Base64 PKCS#7 signature, checked to be valid and made with the certificate sn. */
    private static String signedText(String p7, String sn) throws Exception {
        CMSSignedData data = new CMSSignedData(Base64.getMimeDecoder().decode(p7));
        // The first signer's certificate is found among those embedded, the signature is verified
        // with it, and its serial is compared in uppercase hex; the content must be attached for
        // the text to be returned.
        SignerInformation signer = data.getSignerInfos().getSigners().iterator().next();
        X509CertificateHolder cert = (X509CertificateHolder) data.getCertificates().getMatches(signer.getSID()).iterator().next();
        assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(new BouncyCastleProvider()).build(cert)));
        assertEquals(sn, cert.getSerialNumber().toString(16).toUpperCase());
        return new String((byte[]) data.getSignedContent().getContent(), UTF_8);
    }
}
