/*
 * Exercises what happens to a certificate after it is issued: revocation from the list, revocation
 * of a lost certificate behind ID and SMS checks, reissue after a forgotten PIN, the detail screen
 * with its renew and revoke menu, enterprise certificates with their operation log, and the
 * start-up sweep of certificates the CA revoked. Each test creates a numbered user, installs
 * certificates with installCert, opens the certificate list with myCerts and drives the screens by
 * clicks. It then checks the results against three places: the test CA server's records, the key
 * store (app.certSupport) and the app's database.
 */
package com.dalretro.miyaobao.Activity;

import static com.dalretro.miyaobao.fragui.MyCertTest.PIN;
import static com.dalretro.miyaobao.fragui.MyCertTest.pinDialog;
import static com.dalretro.miyaobao.fragui.MyCertTest.row;
import static com.dalretro.miyaobao.fragui.MyCertTest.shows;
import static com.dalretro.miyaobao.fragui.MyCertTest.text;
import static com.dalretro.miyaobao.fragui.MyCertTest.whiteEntry;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;

import caserver.CaServer;

import cn.com.talvevo.mctk.cert.pojo.CertEntry;

import com.dalretro.miyaobao.AppTest;
import com.dalretro.miyaobao.R;
import com.dalretro.miyaobao.data.CertInfo;
import com.dalretro.miyaobao.db.DBManager;
import com.dalretro.miyaobao.fragui.FragMyCert;

import java.math.BigInteger;
import java.util.Date;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** What follows a certificate after it is issued, and the start-up removal of revoked certificates. */
public class CertLifecycleTest extends AppTest {

    @Test
    public void revokesCertificateFromList() throws Exception {
        CaServer.User u = user(101);
        String sn = installCert(u, "RSA--2048");
        ApplyRevokeActivity revoke = revokeScreen(myCerts());
        ListView reasons = revoke.findViewById(R.id.revoke_reason);
        // The list position picked here comes back from the server as the cancel reason: position
        // 1 gives "1" below.
        reasons.performItemClick(reasons.getAdapter().getView(1, null, reasons), 1, 1); // 密钥泄密
        ((EditText) revoke.findViewById(R.id.revoke_des2)).setText("手机丢失");
        click(revoke.findViewById(R.id.btn_revokeapply));
        // line_ok confirms the revoke request; the server call is asynchronous, so the test waits
        // for the success dialog's btn_sure before clicking it.
        click(ShadowDialog.getLatestDialog().findViewById(R.id.line_ok));
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.btn_sure) != null);
        click(ShadowDialog.getLatestDialog().findViewById(R.id.btn_sure));
        next(MainActivity.class);

        // After success, the certificate must be gone from the key store and the database, and
        // marked revoked on the server with the reason and description entered.
        assertTrue(app.certSupport.getCertList().isEmpty());
        assertTrue(app.getDBCertInfoByIdCard(u.cardNum).isEmpty());
        assertTrue(server.cert(sn).isRevoked());
        assertEquals("1", server.cert(sn).cancelReason);
        assertEquals("手机丢失", server.cert(sn).cancelDes);
    }

    @Test
    public void revokeRefusals() throws Exception {
        CaServer.User u = user(102);
        String sn = installCert(u, "RSA--2048");
        MainActivity main = myCerts();
        // A wrong PIN in the row's PIN dialog is refused before the revoke screen opens.
        click(row(main, 0).findViewById(R.id.revoke));
        pinDialog("Bb222222");
        assertEquals("证书PIN码错误", dialogText(R.id.content));

        ApplyRevokeActivity revoke = revokeScreen(main);
        // The screen's network check is driven through app.hasNet, so clearing it makes the submit
        // stop at the no-network toast before any request.
        app.hasNet = false;
        click(revoke.findViewById(R.id.btn_revokeapply));
        assertEquals("当前没有网络连接，请检查网络环境", toast());
        app.hasNet = true;
        server.cert(sn).revokedAt = new Date(); // the CA revoked it meanwhile: the server refuses
        click(revoke.findViewById(R.id.btn_revokeapply));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.line_ok));
        // With the certificate already revoked on the server, the request is refused and the
        // server's "already revoked" message is shown.
        waitFor(() -> shows(R.id.content, "证书已注销"));
    }

    @Test
    public void revokesLostCertificateWithSmsCheck() throws Exception {
        CaServer.User u = user(103);
        String lost = installCert(u, "RSA--2048");
        // Every key store entry is deleted, and the database row too, so the app knows the lost
        // certificate only from the CertInfo passed in the intent.
        for (CertEntry e : app.certSupport.getCertList()) {
            app.certSupport.deleteCert(e.getAilas(), PIN); // the phone that held it is lost
        }
        new DBManager(app).deleteByCertSn(lost);
        myCerts();
        ApplyRevokeLoseActivity screen = launch(ApplyRevokeLoseActivity.class, new Intent(app,
                ApplyRevokeLoseActivity.class).putExtra("certInfo", certInfo(lost, app.OPTTYPE_OTHER_REVOKE)));

        EditText idCard = screen.findViewById(R.id.et_idcardnum);
        // An ID number that differs from the one on record is refused locally, before any SMS is
        // sent.
        idCard.setText("110101199001234567");
        click(screen.findViewById(R.id.btn_getverify));
        assertEquals("身份证号与之前的不匹配", toast());
        // The stored ID ends in "X" (see user), so the lower-cased copy tests that the comparison
        // ignores the case of that last character.
        idCard.setText(u.cardNum.toLowerCase());
        click(screen.findViewById(R.id.btn_getverify));
        waitFor(() -> "验证码已发送".equals(toast()));
        ((Spinner) screen.findViewById(R.id.revoke_reason)).setSelection(2); // CA泄密
        click(screen.findViewById(R.id.btn_revoke));
        // The confirm dialog is captured once and reused for all three attempts, so it must stay
        // open after each refusal.
        Dialog confirm = ShadowDialog.getLatestDialog();
        click(confirm.findViewById(R.id.line_ok));
        // An empty code is refused with a toast before anything reaches the server.
        assertEquals("验证码不能为空", toast());
        EditText code = screen.findViewById(R.id.et_phonechecknum);
        String sent = server.smsCode(u.phoneNum);
        // Changes only the first digit so the code is surely wrong: "1…" becomes "2…" and any
        // other first digit becomes "1", e.g. "654321" becomes "154321".
        code.setText(sent.startsWith("1") ? "2" + sent.substring(1) : "1" + sent.substring(1));
        click(confirm.findViewById(R.id.line_ok));
        waitFor(() -> shows(R.id.content, "验证码错误"));
        // A wrong code must leave the certificate unrevoked on the server.
        assertFalse(server.cert(lost).isRevoked());

        code.setText(sent);
        click(confirm.findViewById(R.id.line_ok));
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.btn_sure) != null);
        assertFalse(screen.isFinishing()); // the success dialog stays until it is confirmed
        click(ShadowDialog.getLatestDialog().findViewById(R.id.btn_sure));
        assertEquals("证书注销成功", toast());
        next(MainActivity.class);
        assertTrue(server.cert(lost).isRevoked());
        assertEquals("2", server.cert(lost).cancelReason);
    }

    @Test
    public void reissuesWithForgottenPinAfterIdentityCheck() throws Exception {
        CaServer.User u = user(104);
        String old = installCert(u, "RSA--2048");
        myCerts();
        // The identity check screen is launched directly with a CertInfo whose apply type is the
        // forgotten-PIN case.
        ReAuthIdentityActivity check = launch(ReAuthIdentityActivity.class, new Intent(app,
                ReAuthIdentityActivity.class).putExtra("certInfo", certInfo(old, app.OPTTYPE_OTHER_FORGET_PIN)));
        ((EditText) check.findViewById(R.id.et_idcardnum)).setText(u.cardNum.toLowerCase());
        click(check.findViewById(R.id.btn_getverify));
        // Sending the SMS is asynchronous; the code is read from the server only once it exists.
        waitFor(() -> server.smsCode(u.phoneNum) != null);
        ((EditText) check.findViewById(R.id.et_phonechecknum)).setText(server.smsCode(u.phoneNum));
        click(check.findViewById(R.id.btn_reauthidentity));

        ApplyAlterActivity reset = next(ApplyAlterActivity.class);
        // The forgotten-PIN apply type from the CertInfo carries through to the reset screen's
        // label.
        assertEquals("忘记PIN码", text(reset, R.id.apply_type));
        ((EditText) reset.findViewById(R.id.et_auth_pwd)).setText(PIN);
        click(reset.findViewById(R.id.btn_apply));
        waitFor(() -> shows(R.id.apply_tip, "重置PIN码成功"));
        assertEquals(1, app.certSupport.getCertList().size());
        String sn = app.getDBCertInfoByIdCard(u.cardNum).get(0).getCertSN();
        // The database and the key store both hold the new certificate; the server links it to the
        // old serial through replaces and has revoked the old one.
        assertEquals(sn, app.certSupport.getCertList().get(0).getStringSerialNumber());
        assertEquals(old, server.cert(sn).replaces);
        assertTrue(server.cert(old).isRevoked());
    }

    @Test
    public void certificateDetailAndRenewalRequest() throws Exception {
        CaServer.User u = user(105);
        server.validityDays = 20;
        String first = installCert(u, "RSA--2048");
        String second = installCert(u, "RSA--2048");
        MainActivity main = myCerts();
        ((FragMyCert) main.getSupportFragmentManager().findFragmentById(R.id.frame)).certContent(1);
        ManagerActivity detail = next(ManagerActivity.class);
        assertEquals(second, text(detail, R.id.tv_certno));
        assertEquals(server.cert(second).subject, text(detail, R.id.tv_certsub));
        assertEquals(u.userName, text(detail, R.id.tv_cert_1));
        click(detail.findViewById(R.id.btn_later));
        assertEquals(first, text(detail, R.id.tv_certno));

        click(detail.findViewById(R.id.btn_operate));
        click(((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.bottom_menu_items)).getChildAt(0)); // 更新证书
        pinDialog(PIN);
        waitFor(() -> shows(R.id.apply_tip, "证书更新成功"));
        // The renewal is found as the server certificate whose replaces is the old serial; it must
        // be confirmed and must now be the first database row.
        CaServer.Cert renewed = server.certs.values().stream().filter(c -> first.equals(c.replaces)).findFirst().get();
        assertTrue(renewed.confirmed);
        assertEquals(renewed.certSn, app.getDBCertInfoByIdCard(u.cardNum).get(0).getCertSN());
        click(ShadowDialog.getLatestDialog().findViewById(R.id.btn_sure));
        // Confirming the success dialog refreshes the detail screen to the renewed serial.
        assertEquals(renewed.certSn, text(detail, R.id.tv_certno));

        click(detail.findViewById(R.id.btn_operate));
        click(((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.bottom_menu_items)).getChildAt(1)); // 证书吊销
        pinDialog(PIN);
        ApplyRevokeActivity revoke = next(ApplyRevokeActivity.class);
        // The revoke screen receives the CertInfo of the certificate now shown, i.e. the renewed
        // one.
        assertEquals(renewed.certSn, ((CertInfo) revoke.getIntent().getSerializableExtra("certInfo")).getCertSN());
    }

    @Test
    public void detailScreenRules() throws Exception {
        CaServer.User u = user(106);
        String personal = installCert(u, "RSA--2048");
        // whiteEntry prepares two pending certificates; they are listed after the personal one at
        // rows 1 and 2, and each is downloaded with the PIN in the loop below.
        CaServer.WhiteEntry w = whiteEntry(u, "O=某公司,C=CN"); // an organisation's certificate: no CN
        CaServer.WhiteEntry staff = whiteEntry(u, "O=某公司,CN=某公司员工,C=CN"); // O before CN
        staff.whiteId += "2";
        MainActivity main = myCerts();
        ListView list = main.findViewById(R.id.listView);
        for (int i = 1; i <= 2; i++) {
            click(list.getAdapter().getView(i, null, list).findViewById(R.id.apply_cert));
            ApplyWaitAddActivity download = next(ApplyWaitAddActivity.class);
            ((EditText) download.findViewById(R.id.et_auth_pwd)).setText(PIN);
            // The dialog count is taken before the click so the wait needs a new dialog; the
            // success tip left by the previous loop pass would otherwise satisfy shows at once.
            int shown = ShadowDialog.getShownDialogs().size();
            click(download.findViewById(R.id.btn_apply));
            waitFor(() -> ShadowDialog.getShownDialogs().size() > shown && shows(R.id.apply_tip, "证书申请成功"));
        }

        // another certificate's serial that contains this one's does not hide its operations
        ManagerActivity detail = launch(ManagerActivity.class, new Intent(app, ManagerActivity.class)
                .putExtra("num", 0).putExtra("changeCertSn", "1" + personal + ","));
        // changeCertSn is a comma-separated list of serials; "1"+personal contains personal only
        // as a substring, so the operate button stays visible.
        assertEquals(personal, text(detail, R.id.tv_certno));
        assertEquals(u.userName, text(detail, R.id.tv_cert_1));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.btn_operate).getVisibility());
        click(detail.findViewById(R.id.btn_later));
        assertEquals(w.certSn, text(detail, R.id.tv_certno));
        assertEquals("", text(detail, R.id.tv_cert_1)); // no CN: the previous name is not kept
        click(detail.findViewById(R.id.btn_later));
        assertEquals(staff.certSn, text(detail, R.id.tv_certno));
        // The CN is found even though O comes before it in the subject.
        assertEquals("某公司员工", text(detail, R.id.tv_cert_1));
        ManagerActivity flagged = launch(ManagerActivity.class, new Intent(app, ManagerActivity.class)
                .putExtra("num", 0).putExtra("changeCertSn", w.certSn + "," + personal + ","));
        // Here personal appears as a whole element of the list, so the operate button is hidden.
        assertEquals(View.INVISIBLE, flagged.findViewById(R.id.btn_operate).getVisibility());
    }

    @Test
    public void enterpriseCertificatesAndTheirLog() throws Exception {
        CaServer.User u = user(107);
        // The server registers an enterprise certificate bound to the user's ID number, and one
        // operation log entry for it is added, which the detail screen must list.
        CaServer.Cert corp = server.registerEnterpriseCert("CN=某公司管理员,O=某公司,C=CN", u.cardNum);
        CaServer.OperationLog log = new CaServer.OperationLog();
        log.certSn = corp.certSn;
        log.operationName = "签名";
        log.optName = "某公司管理员";
        log.systemFlag = "bizdemo";
        log.optDate = "2024-05-01 10:00:00";
        server.logs.add(log);
        MainActivity main = main(2);
        // the view made again on the same fragment lists the same certificates
        main.getSupportFragmentManager().beginTransaction().detach(main.fragCertManage).commitNow();
        main.getSupportFragmentManager().beginTransaction().attach(main.fragCertManage).commitNow();
        LinearLayout certs = main.findViewById(R.id.manage_LinearLayout1);
        assertEquals(2, certs.getChildCount()); // the header, then one view per certificate
        click(certs.getChildAt(1));

        ManagerQiYeCertActivity detail = next(ManagerQiYeCertActivity.class);
        assertEquals(corp.certSn, text(detail, R.id.tv_certno));
        assertEquals(corp.subject, text(detail, R.id.tv_certsub));
        assertEquals("某公司管理员", text(detail, R.id.tv_cert_1));
        ListView logs = detail.findViewById(R.id.listView);
        assertEquals(1, logs.getAdapter().getCount());
        View entry = logs.getAdapter().getView(0, null, logs);
        assertEquals("签名", text(entry, R.id.business));
        assertEquals("某公司管理员", text(entry, R.id.operator));
        assertEquals("bizdemo", text(entry, R.id.sys));

        ViewGroup root = detail.findViewById(R.id.main);
        // The last child of the detail screen's root is the revoke entry.
        click(root.getChildAt(root.getChildCount() - 1)); // 注销证书
        ApplyRevokeActivity revoke = next(ApplyRevokeActivity.class);
        // The enterprise revoke is submitted without choosing a reason or typing a description.
        click(revoke.findViewById(R.id.btn_revokeapply));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.line_ok));
        waitFor(() -> server.cert(corp.certSn).isRevoked());
    }

    @Test
    public void startUpRemovesCertificateTheCaRevoked() throws Exception {
        CaServer.User u = user(108);
        // In hex the two serials are A108 and 1A108, so the kept serial's text is contained in the
        // revoked one's; the sweep must match whole serials.
        server.ca.nextSerial = new BigInteger("A108", 16);
        String kept = installCert(u, "RSA--2048");
        server.ca.nextSerial = new BigInteger("1A108", 16); // the kept serial is a part of this one
        String sn = installCert(u, "RSA--2048");
        myCerts();
        server.cert(sn).revokedAt = new Date();
        // Restarting the app runs the sweep, which removes only the revoked certificate from both
        // the key store and the database.
        startApp();
        next(MainActivity.class);
        assertEquals(1, app.certSupport.getCertList().size());
        assertEquals(kept, app.certSupport.getCertList().get(0).getStringSerialNumber());
        assertEquals(1, app.getDBCertInfoByIdCard(u.cardNum).size());
        assertEquals(kept, app.getDBCertInfoByIdCard(u.cardNum).get(0).getCertSN());
    }

    // ---- helpers ----

    private CaServer.User user(int n) {
        // Pads n to seven digits so each user gets a distinct, fixed-length phone and ID: n=101
        // gives "0000101", an 11-digit phone and an 18-character ID ending in "X".
        String num = String.format("%07d", n);
        return signedUpUser("1392" + num, "李四" + n, "1101011990" + num + "X");
    }

    /** The CertInfo the app's screens pass on. */
    private CertInfo certInfo(String sn, String applyType) {
        // The CN field is filled with the server's full subject; the type and algorithm are fixed
        // to the values installCert used.
        CertInfo info = new CertInfo();
        info.setCertSN(sn);
        info.setCertCN(server.cert(sn).subject);
        info.setCertType("userinfo");
        info.setCertAlg("RSA--2048");
        info.setApplyType(applyType);
        return info;
    }

    /** The revoke screen, from the first row of tab 1 with the right PIN. */
    private ApplyRevokeActivity revokeScreen(MainActivity main) {
        // The row's revoke button opens the PIN dialog; the correct PIN leads on to the revoke
        // screen.
        click(row(main, 0).findViewById(R.id.revoke));
        pinDialog(PIN);
        return next(ApplyRevokeActivity.class);
    }
}
