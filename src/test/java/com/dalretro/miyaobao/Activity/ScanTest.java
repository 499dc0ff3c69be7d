/*
 * Drives the home tab's certificate card end to end against the shared CA server replacement.
 * user() issues and installs a certificate, main(0) opens the main screen, and scan() presses the
 * scan button, confirms the PIN, feeds ScanActivity a camera frame holding a QR code and returns
 * the text of the result dialog. Results are then read on the server through lastTask, assertTask,
 * assertLastLog and logsOf, and, offline, in the local BusinessLog table. The server is static and
 * keeps entries from earlier tests, so checks look at the last entry or filter by certificate
 * serial.
 */
package com.dalretro.miyaobao.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.view.ViewPager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import caserver.CaServer;

import com.dalretro.miyaobao.AppTest;
import com.dalretro.miyaobao.R;
import com.dalretro.miyaobao.data.BusinessLog;
import com.dalretro.miyaobao.db.DBManager;
import com.dalretro.miyaobao.fragui.FragCertBusBack;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

/**
 * Scan a QR code from the home tab's certificate card (scan button, PIN, ScanActivity's camera) to sign,
 * encrypt, decrypt or log in through a gateway; the business side and the CA's log are the server replacement.
 */
public class ScanTest extends AppTest {

    @Test
    public void signsScannedCodesWithPkcs7AndPkcs1() throws Exception {
        String sn = user("13930000001", "RSA--2048");
        MainActivity main = main(0);
        // The card's algorithm label shows only the family, RSA here for the RSA--2048 type passed
        // to user().
        assertEquals("RSA", text(main, R.id.cert_alg));
        // 365 days remaining follows from server.validityDays, which setUpApp resets to 365 before
        // each test.
        assertEquals("365", text(main, R.id.remaining_times));
        // scan() returns the content text of the last dialog, so this compares the screen's own
        // result message; false keeps the network up for the whole scan.
        assertEquals("签名成功", scan(main, server.signQr("bizdemo", "合同正文"), false));
        assertTask("sign", "ok", "验签成功");
        // The server verified the signature against the certificate just installed, not one from
        // an earlier test.
        assertEquals(sn, lastTask().signerCertSn);
        // A second signing request built with two extra arguments must reach the same results.
        assertEquals("签名成功", scan(main, server.signQr("bizdemo", "合同正文二", "DETACH", "P1"), false));
        assertTask("sign", "ok", "验签成功");
        assertLastLog(sn, "数字签名");
        // gateway log-in code (not a URL): QRAuth with the RSA certificate
        assertEquals("认证登录成功", scan(main, "127.0.0.1,bizdemo,TK-88", false));
        assertLastLog(sn, "身份认证");
        // The PIN dialog still gets the right PIN, then scan() swaps app.certPwd to Aa222222, so
        // the failure shows up only at the log-in step, with the PIN error appended to the failure
        // text.
        assertEquals("认证登录失败证书PIN码错误", scan(main, "127.0.0.1,bizdemo,TK-89", false, "Aa222222"));
    }

    @Test
    public void sm2CertificateEncryptsDecryptsAndSigns() throws Exception {
        String sn = user("13930000002", "SM2--256");
        MainActivity main = main(0);
        assertEquals("SM2", text(main, R.id.cert_alg));
        // The text to encrypt has equal first and last eight characters, which is what the
        // screen's ABA check below accepts.
        assertEquals("加密成功", scan(main, server.encryptQr("bizdemo", "ABCDEFGH12345678ABCDEFGH"), false));
        assertTask("encrypt", "ok", "加密结果已接收");
        // Decryption is requested by certificate serial, and the server confirms the plaintext
        // came back correct.
        assertEquals("解密成功", scan(main, server.decryptQr("bizdemo", sn), false));
        assertTask("decrypt", "ok", "解密结果正确");
        assertEquals("签名成功", scan(main, server.signQr("bizdemo", "国密签名", "P1", "DETACH"), false));
        assertTask("sign", "ok", "验签成功");
        // Only this certificate's log rows, in order, one per successful operation, so three so
        // far.
        assertEquals(Arrays.asList("加密", "解密", "数字签名"), server.logs.stream().filter(l -> sn.equals(l.certSn))
                .map(l -> l.operationName).collect(Collectors.toList()));
        // the screen's own check of the key the business system asks to encrypt (ABA form)
        assertEquals("加密失败：原文格式错误,请调整为ABA格式",
                scan(main, server.encryptQr("bizdemo", "ABCDEFGH12345678ABCDEFGX"), false));
        assertTask("encrypt", "failed", "应用端处理失败");
        // gateway log-in code (not a URL): authLogin, then qrAuthorize, with the SM2 certificate
        assertEquals("身份认证成功", scan(main, "127.0.0.1,bizdemo,TK-88", false));
        assertLastLog(sn, "身份认证");
        assertEquals("身份认证失败证书PIN码错误", scan(main, "127.0.0.1,bizdemo,TK-89", false, "Aa222222"));
        // A two-part code naming an unknown system flag is refused with the not-registered
        // message.
        assertEquals("身份认证失败应用未在密钥宝进行登记", scan(main, "127.0.0.1,nosuch", false));
    }

    @Test
    public void refusesRsaEncryptionAndUnregisteredApps() throws Exception {
        String sn = user("13930000003", "RSA--2048");
        MainActivity main = main(0);
        // An RSA certificate is refused for encryption, and the task ends failed rather than left
        // waiting.
        assertEquals("加密失败：请选择SM2证书加密", scan(main, server.encryptQr("bizdemo", "ABCDEFGH12345678ABCDEFGH"), false));
        assertTask("encrypt", "failed", "应用端处理失败");
        // For an unknown system flag the task stays waiting with no message, and nothing is logged
        // for this certificate, as the next lines check.
        assertEquals("签名失败：应用未在密钥宝进行登记", scan(main, server.signQr("nosuch", "数据"), false));
        assertTask("sign", "waiting", null);
        assertEquals(0, logsOf(sn));
    }

    /**
     * Offline the registered apps come from the SystemInfo table that the app fills when the network comes up, and
     * the log goes to BusinessLog.
     */
    @Test
    public void offlineScanUsesSystemInfoTableAndKeepsLogLocally() throws Exception {
        String sn = user("13930000004", "RSA--2048");
        MainActivity main = main(0);
        DBManager db = new DBManager(app);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // An active Wi-Fi network plus the CONNECTIVITY_ACTION broadcast makes the app fill the
        // SystemInfo table; the wait ends once the bizdemo row is there, so the offline scan below
        // can find the app.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> "bizdemo".equals(db.querySystemInfo("bizdemo").getSystemFlag()));

        // true sets app.hasNet to false only after the home tab's own checks, so the scan itself
        // runs offline and its log goes to the local table.
        assertEquals("签名成功", scan(main, server.signQr("bizdemo", "离线签名"), true));
        assertTask("sign", "ok", "验签成功");
        List<BusinessLog> rows = db.queryBusinessLog();
        assertEquals(1, rows.size());
        // The single local row carries the serial, system flag, operation name and type 0, the
        // same fields the server's log has.
        assertEquals(Arrays.asList(sn, "bizdemo", "数字签名", "0"), Arrays.asList(rows.get(0).getCertSn(),
                rows.get(0).getSystemFlag(), rows.get(0).getOperatationName(), rows.get(0).getOptType()));
        // Nothing reached the server for this certificate while offline.
        assertEquals(0, logsOf(sn));
        // Offline the two-part log-in code succeeds and adds a second local row.
        assertEquals("认证登录成功", scan(main, "127.0.0.1,bizdemo", true));
        assertEquals("身份认证", db.queryBusinessLog().get(1).getOperatationName());
        // The unknown flag is refused offline too, as it is not in SystemInfo.
        assertEquals("认证登录失败应用未在密钥宝进行登记", scan(main, "127.0.0.1,nosuch", true));
    }

    @Test
    public void homeTabChecksNetworkFreezeAndPinBeforeScanning() throws Exception {
        String sn = user("13930000005", "RSA--2048");
        MainActivity main = main(0);
        // Turning app.hasNet off is enough for the button to refuse with the no-network toast.
        app.hasNet = false;
        click(scanButton(main));
        assertEquals("当前没有网络连接，请检查网络环境", toast());
        app.hasNet = true;
        // Freezing is read from the server's certificate record; the flag is cleared right after
        // so the PIN checks below can run.
        server.cert(sn).frozen = true;
        click(scanButton(main));
        assertEquals("该证书已被冻结，不能进行业务操作", toast());
        server.cert(sn).frozen = false;
        // Neither refusal opened ScanActivity.
        assertNull(shadowOf(app).getNextStartedActivity());

        // An empty PIN is refused with a toast, a wrong one with a dialog, and in both cases no
        // screen is started.
        enterPin(main, "");
        assertEquals("证书PIN码不能为空", toast());
        enterPin(main, "Aa222222");
        assertEquals("证书PIN码错误", dialogText(R.id.content));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** Refused, and the card shows 0 days, as soon as notAfter has passed (here less than a day ago). */
    @Test
    public void expiredCertificateIsRefusedOnHomeTab() throws Exception {
        // Set before user() so the certificate is issued with zero days of validity.
        server.validityDays = 0;
        user("13930000006", "RSA--2048");
        MainActivity main = main(0);
        assertEquals("0", text(main, R.id.remaining_times));
        click(scanButton(main));
        assertEquals("该证书已过期，不能进行业务操作", toast());
        // The latest dialog has no PIN field, so the refusal came before PIN entry.
        assertNull(ShadowDialog.getLatestDialog().findViewById(R.id.et_update_pwd));
    }

    /**
     * FragCertBusBack, which the main screen tells no choice of certificate, scans nothing and does not crash; its
     * log-out mode opens the list.
     */
    @Test
    public void certBusBackScanButtonWithoutChosenCertificate() throws Exception {
        user("13930000007", "RSA--2048");
        MainActivity main = main(0);
        FragCertBusBack back = new FragCertBusBack();
        // commitNow attaches the fragment and creates its view at once, so getView() below is not
        // null.
        main.getSupportFragmentManager().beginTransaction().add(R.id.frame, back).commitNow();
        // With no certificate chosen, the scan button starts nothing.
        click(back.getView().findViewById(R.id.button111));
        assertNull(shadowOf(app).getNextStartedActivity());
        // R.id.right switches the fragment into its log-out mode, where the same button opens
        // ManagerLogoutActivity.
        click(back.getView().findViewById(R.id.right));
        click(back.getView().findViewById(R.id.button111));
        assertEquals(ManagerLogoutActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    private String user(String phone, String alg) throws Exception {
        // The name is a fixed prefix plus the phone's last two digits, and the ID card is ten
        // fixed digits plus the phone from its fourth digit: 13930000001 gives the suffix 01 and
        // 110101199030000001, 18 digits. Returns the installed certificate's serial.
        return installCert(signedUpUser(phone, "扫码" + phone.substring(9), "1101011990" + phone.substring(3)), alg);
    }

    /** A view of the certificate card (the pager's page; FragCertBus's hidden layout has a button111 too). */
    private static View card(MainActivity main, int id) {
        // findViewById searches only the pager's subtree and returns the first match there.
        return ((ViewPager) main.findViewById(R.id.viewpager)).findViewById(id);
    }

    private static String text(MainActivity main, int id) {
        return ((TextView) card(main, id)).getText().toString();
    }

    private static View scanButton(MainActivity main) {
        return card(main, R.id.button111);
    }

    private static void enterPin(MainActivity main, String pin) {
        click(scanButton(main));
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.et_update_pwd)).setText(pin);
        click(ShadowDialog.getLatestDialog().findViewById(R.id.line_ok));
    }

    private String scan(MainActivity main, String qrText, boolean offline) throws Exception {
        // Aa111111 is the PIN installCert sets, so the default scan uses the right PIN throughout.
        return scan(main, qrText, offline, "Aa111111");
    }

    /**
     * Scan button, PIN, the camera's surface; the QR code in a preview frame; the dialog text at the end. The
     * screen works with pin, as if the key store's PIN had changed since it was typed.
     */
    private String scan(MainActivity main, String qrText, boolean offline, String pin) throws Exception {
        enterPin(main, "Aa111111");
        // next() waits for the start the accepted PIN caused and builds the activity through
        // setup.
        ScanActivity scan = next(ScanActivity.class);
        // Changed only after the PIN dialog has accepted the right PIN, so a different pin affects
        // just the operation after the scan.
        app.certPwd = pin;
        SurfaceView preview = scan.findViewById(R.id.capture_preview);
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) shadowOf(preview)).getFakeSurfaceHolder();
        // Robolectric never creates the surface itself, so each registered callback is told by
        // hand; a copy is iterated because a callback may change the list while it runs.
        for (SurfaceHolder.Callback cb : new ArrayList<>(holder.getCallbacks())) {
            cb.surfaceCreated(holder);
        }
        // Set after the home tab's network check has passed, so offline affects only the handling
        // of the scanned code.
        app.hasNet = !offline;
        // an NV21 frame of the camera's (landscape) size holding the code, through the camera's preview callback
        Point size = scan.getCameraManager().getCameraResolution();
        // The code takes three fifths of the shorter edge; for a 1920x1080 resolution, side is
        // 1080*3/5 = 648.
        int w = size.x, h = size.y, side = Math.min(w, h) * 3 / 5;
        BitMatrix qr = new QRCodeWriter().encode(qrText, BarcodeFormat.QR_CODE, side, side);
        // NV21 holds a full w*h luminance plane followed by w*h/2 bytes of interleaved chroma:
        // 3110400 bytes for 1920x1080.
        byte[] frame = new byte[w * h * 3 / 2];
        // 0xFF everywhere makes a white luminance plane around the code; the chroma half is not
        // touched again.
        Arrays.fill(frame, (byte) 0xFF);
        for (int y = 0; y < side; y++) {
            for (int x = 0; x < side; x++) {
                // Only the luminance plane is written, centred: for 1920x1080 and side 648 the row
                // offset is (1080-648)/2 = 216 and the column offset (1920-648)/2 = 636; dark
                // modules become 0.
                frame[(y + (h - side) / 2) * w + x + (w - side) / 2] = qr.get(x, y) ? 0 : (byte) 0xFF;
            }
        }
        // The camera is read by reflection from the camera manager's private field so its shadow
        // can be reached.
        Camera camera = ReflectionHelpers.getField(scan.getCameraManager(), "camera");
        // Delivers the frame as if the preview had produced it.
        shadowOf(camera).invokePreviewCallback(frame);
        // Waiting runs the main looper, so decoding and the result handling complete before the
        // activity's finish ends the wait.
        waitFor(scan::isFinishing);
        // Restored so later steps of the test start online.
        app.hasNet = true;
        return dialogText(R.id.content);
    }

    private static void assertLastLog(String sn, String operationName) {
        // The server's list is static and spans the whole class, so the entry just added is the
        // last one.
        CaServer.OperationLog log = server.logs.get(server.logs.size() - 1);
        assertEquals(Arrays.asList(sn, "bizdemo", operationName, "0"),
                Arrays.asList(log.certSn, log.systemFlag, log.operationName, log.optType));
    }

    private static long logsOf(String sn) {
        // Counts over all tests, but each test has its own phone and so its own certificate.
        return server.logs.stream().filter(l -> sn.equals(l.certSn)).count();
    }

    private static CaServer.BizTask lastTask() {
        return server.bizTasks.get(server.bizTasks.size() - 1);
    }

    /**
     * message may be null, as for a task still waiting.
     */
    private static void assertTask(String kind, String status, String message) {
        CaServer.BizTask task = lastTask();
        assertEquals(kind, task.kind);
        assertEquals(status, task.status);
        assertEquals(message, task.message);
    }
}
