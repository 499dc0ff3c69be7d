/*
 * Robolectric tests of the certificate list tab and the screens its row buttons open. Each test
 * first sets up a user, certificates and server flags on the CA server (`server`, shared with
 * `AppTest`). It then opens the tab, drives row buttons, PIN dialogs and apply screens, and checks
 * the key store, the local database and the server's records. Row lookups go through the list's
 * adapter, either by position or by matching a serial against each `Item`. Drawing one row into
 * another row's cell checks that the adapter resets views it reuses. Each test passes its own
 * number to `user`, so phones, names and ID cards never clash between tests.
 */
package com.dalretro.miyaobao.fragui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import caserver.CaServer;

import cn.com.talvevo.mctk.cert.pojo.CertEntry;

import com.dalretro.miyaobao.Activity.ApplyAlterActivity;
import com.dalretro.miyaobao.Activity.PayOrderTest;
import com.dalretro.miyaobao.Activity.ApplyReissueActivity;
import com.dalretro.miyaobao.Activity.ApplyWaitAddActivity;
import com.dalretro.miyaobao.Activity.MainActivity;
import com.dalretro.miyaobao.AppTest;
import com.dalretro.miyaobao.R;
import com.dalretro.miyaobao.db.DBManager;
import com.dalretro.miyaobao.ui.Item;
import com.sun.net.httpserver.HttpServer;

import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The "my certificates" tab (FragMyCert) and the screens its rows start. */
public class MyCertTest extends AppTest {

    /**
     * The PIN the tests type wherever the app should accept it. The refusal tests type "Bb222222"
     * to get the wrong-PIN dialog and " " to get the empty-PIN toast.
     */
    public static final String PIN = "Aa111111";

    @Test
    public void listsLocalPendingAndLostCertificates() throws Exception {
        // This test builds four kinds of row: a valid certificate, an expired one, one the device
        // no longer holds, and a pre-approved one not yet downloaded.
        CaServer.User u = user(1);
        String valid = installCert(u, "RSA--2048");
        // With a validity of 0 days the next certificate is already expired. The value is set back
        // to 365 right after, so the later certificates are valid.
        server.validityDays = 0;
        String expired = installCert(u, "RSA--2048");
        server.validityDays = 365;
        String lost = lostCert(u);
        whiteEntry(u, "CN=" + u.userName + ",O=某公司,C=CN");
        MainActivity main = myCerts();

        // Four rows: valid, expired, lost and pending. This count shows the lost certificate and
        // the white entry are listed even though neither is in the key store.
        assertEquals(4, ((ListView) main.findViewById(R.id.listView)).getAdapter().getCount());
        View row = row(main, valid);
        assertEquals(valid, text(row, R.id.cert_id_num));
        assertEquals(u.userName, text(row, R.id.name));
        // "365" is the validity the server used for this certificate, shown as the days remaining.
        assertEquals("365", text(row, R.id.remaining_times));
        assertEquals("0", text(row(main, expired), R.id.remaining_times)); // expired: no day left
        // The test expects the pending white entry at index 2 and finds it by position, because it
        // has no serial to look up.
        View pending = row(main, 2);
        assertEquals(u.userName, text(pending, R.id.name));
        assertEquals(View.VISIBLE, pending.findViewById(R.id.apply_cert).getVisibility());
        View lostRow = row(main, lost);
        assertEquals(View.VISIBLE, lostRow.findViewById(R.id.my_cert_loss).getVisibility());
        assertEquals(View.VISIBLE, lostRow.findViewById(R.id.reissue_cert).getVisibility());

        // the view made again on the same fragment lists the same rows, each once
        Fragment tab = main.getSupportFragmentManager().findFragmentById(R.id.frame);
        // Detaching and reattaching the fragment rebuilds its view. The count of 4 afterwards
        // checks that the reload does not append the rows a second time.
        main.getSupportFragmentManager().beginTransaction().detach(tab).commitNow();
        main.getSupportFragmentManager().beginTransaction().attach(tab).commitNow();
        assertEquals(4, ((ListView) main.findViewById(R.id.listView)).getAdapter().getCount());
        assertEquals(u.userName, text(row(main, 2), R.id.name));
    }

    @Test
    public void downloadsPreApprovedCertificate() throws Exception {
        CaServer.User u = user(2);
        CaServer.WhiteEntry w = whiteEntry(u, "CN=" + u.userName + ",O=某公司,C=CN");
        // The user has no installed certificate and one white entry, so row 0 is the pending entry
        // and its apply button starts the download screen.
        click(row(myCerts(), 0).findViewById(R.id.apply_cert));
        apply(next(ApplyWaitAddActivity.class), PIN);
        waitFor(() -> shows(R.id.apply_tip, "证书申请成功"));
        // The success dialog's confirm button leads back to `MainActivity`.
        click(ShadowDialog.getLatestDialog().findViewById(R.id.btn_sure));
        next(MainActivity.class);

        // The download must leave exactly one certificate in the key store. That certificate must
        // match the white entry's serial and subject, be confirmed on the server and be recorded
        // in the database under the user's ID card.
        List<CertEntry> certs = app.certSupport.getCertList();
        assertEquals(1, certs.size());
        assertEquals(w.certSn, certs.get(0).getStringSerialNumber());
        assertEquals(w.subject, certs.get(0).getSubject());
        assertTrue(server.cert(w.certSn).confirmed);
        assertEquals(w.certSn, app.getDBCertInfoByIdCard(u.cardNum).get(0).getCertSN());
    }

    @Test
    public void preApprovedDownloadRefusals() throws Exception {
        CaServer.User u = user(3);
        CaServer.WhiteEntry w = whiteEntry(u, "CN=" + u.userName + ",O=某公司,C=CN");
        click(row(myCerts(), 0).findViewById(R.id.apply_cert));
        ApplyWaitAddActivity screen = next(ApplyWaitAddActivity.class);
        // A PIN made only of a space counts as empty.
        apply(screen, " ");
        assertEquals("证书PIN码不能为空", toast());
        apply(screen, "Bb222222");
        assertEquals("证书PIN码错误", dialogText(R.id.content));
        w.certSn = "0"; // downloaded meanwhile on another device: the server refuses
        apply(screen, PIN);
        waitFor(() -> shows(R.id.content, "该证书已下载"));
        // None of the refused attempts leaves a certificate in the key store or a row in the
        // database.
        assertTrue(app.certSupport.getCertList().isEmpty());
        assertTrue(app.getDBCertInfoByIdCard(u.cardNum).isEmpty());
    }

    @Test
    public void renewsCertificate() throws Exception {
        CaServer.User u = user(4);
        // A certificate valid for only 20 days is within the renewal window. In `renewalRefusals`
        // a certificate issued before this value is lowered is refused as too early.
        server.validityDays = 20;
        String old = installCert(u, "RSA--2048");
        click(row(myCerts(), old).findViewById(R.id.update));
        pinDialog(PIN);
        waitFor(() -> "证书更新成功".equals(toast()));
        next(MainActivity.class);
        // `replaced` checks that the renewed certificate took the old one's place on the device,
        // on the server and in the database.
        replaced(u, old);
    }

    @Test
    public void renewalRefusals() throws Exception {
        CaServer.User u = user(5);
        String early = installCert(u, "RSA--2048");
        server.validityDays = 20;
        String due = installCert(u, "RSA--2048");
        String badAlg = installCert(u, "RSA--100"); // a key the key store cannot generate
        MainActivity main = myCerts();

        // `early` was issued before `validityDays` was lowered, so its update is refused with a
        // toast and no PIN dialog opens.
        click(row(main, early).findViewById(R.id.update));
        assertEquals("未到允许更新时间，不允许操作！", toast());
        click(row(main, due).findViewById(R.id.update));
        pinDialog(" ");
        assertEquals("PIN码不能为空", toast());
        // After the empty-PIN toast the PIN dialog is still the latest dialog, so the same dialog
        // receives the wrong PIN.
        pinDialog("Bb222222");
        assertEquals("证书PIN码错误", dialogText(R.id.content));

        // The wrong-PIN error ends that attempt, so the update button is clicked again to open a
        // fresh PIN dialog.
        click(row(main, due).findViewById(R.id.update));
        server.cert(due).revokedAt = new Date(); // revoked by the CA before the PIN is confirmed
        pinDialog(PIN);
        waitFor(() -> "证书不存在或已注销".equals(toast()));
        // the next renewal's key generation fails: no request is sent with the previous P10
        click(row(main, badAlg).findViewById(R.id.update));
        pinDialog(PIN);
        waitFor(() -> "产生P10申请书失败".equals(toast()));
        // Iterates the server's certificates while holding the server's monitor, since requests
        // from the app are handled on other threads.
        synchronized (server) {
            // No certificate on the server may record `badAlg` as the one it replaces. This shows
            // no renewal request went out for it.
            server.certs.values().forEach(c -> assertNotEquals(badAlg, c.replaces));
        }
        // All three certificates are still in the key store, because every refused or failed
        // renewal left the device unchanged.
        assertEquals(3, app.certSupport.getCertList().size());
    }

    /** A renewal whose certificate the key store cannot read tells the user so. */
    @Test
    public void renewalWithUnreadableCertificate() throws Exception {
        CaServer.User u = user(9);
        server.validityDays = 20;
        String old = installCert(u, "RSA--2048");
        // The proxy passes every request through but blanks the "p7b" field in `certUpdate`
        // responses. The app then gets a renewal answer with no certificate in it.
        HttpServer proxy = PayOrderTest.proxy((path, body) -> path.endsWith("certUpdate")
                ? body.replaceAll("\"p7b\":\"[^\"]*\"", "\"p7b\":\"\"") : body);
        // The app's CA path is pointed at the proxy for this test only. The `finally` block stops
        // the proxy even when the wait fails.
        app.caPath = "http://127.0.0.1:" + proxy.getAddress().getPort() + CaServer.CA_PATH;
        try {
            click(row(myCerts(), old).findViewById(R.id.update));
            pinDialog(PIN);
            waitFor(() -> "证书格式错误".equals(toast()));
        } finally {
            proxy.stop(0);
        }
        // The failed renewal leaves the old certificate first in the key store.
        assertEquals(old, app.certSupport.getCertList().get(0).getStringSerialNumber());
    }

    @Test
    public void altersFlaggedCertificate() throws Exception {
        CaServer.User u = user(6);
        String old = installCert(u, "RSA--2048");
        // The new subject differs from the installed one by an extra character in the CN, and it
        // adds an OU holding the card number.
        String changed = "CN=" + u.userName + "丰,OU=" + u.cardNum + ",O=个人用户,C=CN";
        // Setting `changeSubject` on the server flags the certificate for a change. The tab then
        // shows the change button on its row.
        server.cert(old).changeSubject = changed;
        View row = row(myCerts(), old);
        assertEquals(View.VISIBLE, row.findViewById(R.id.change_cert).getVisibility());
        click(row.findViewById(R.id.change_cert));
        ApplyAlterActivity alter = next(ApplyAlterActivity.class);
        assertEquals("证书变更", text(alter, R.id.apply_type));
        apply(alter, PIN);
        waitFor(() -> shows(R.id.apply_tip, "证书变更成功"));
        // The altered certificate replaces the old one and carries the subject the server was
        // given.
        assertEquals(changed, replaced(u, old).getSubject());
    }

    @Test
    public void changeButtonRules() throws Exception {
        CaServer.User u = user(7);
        String flagged = installCert(u, "RSA--2048");
        String other = installCert(u, "RSA--2048");
        server.cert(flagged).changeSubject = "CN=" + u.userName + "丰,OU=" + u.cardNum + ",O=个人用户,C=CN";
        MainActivity main = myCerts();
        // Only the flagged certificate gets a change button.
        assertEquals(View.GONE, row(main, other).findViewById(R.id.change_cert).getVisibility());
        // Drawing `other` into the cell that showed the flagged row's visible button checks that
        // the adapter hides the button again. Without that reset, the stale button would show on
        // the wrong row.
        View recycled = row(main, other, row(main, flagged)); // the list reuses the flagged row's cell
        assertEquals(View.GONE, recycled.findViewById(R.id.change_cert).getVisibility());

        // A frozen certificate is refused with a toast. The test clears the flag afterwards so the
        // next check reaches the network test.
        server.cert(flagged).frozen = true;
        click(row(main, flagged).findViewById(R.id.change_cert));
        assertEquals("该证书已被冻结，不能进行变更操作", toast());
        server.cert(flagged).frozen = false;
        app.hasNet = false;
        click(row(main, flagged).findViewById(R.id.change_cert));
        assertEquals("当前没有网络连接，请检查网络环境", toast());
        // With no network the click only shows a toast and starts no activity.
        assertNull(shadowOf(app).getNextStartedActivity());

        app.hasNet = true;
        server.cert(flagged).changeSubject = null; // no longer flagged: the tab shows no change button
        // After the flag is cleared on the server, clicking `lin2` must drop the button. This
        // shows the tab asks the server again instead of keeping the old flag.
        click(main.findViewById(R.id.lin2));
        assertEquals(View.GONE, row(main, flagged).findViewById(R.id.change_cert).getVisibility());
    }

    @Test
    public void reissuesLostCertificate() throws Exception {
        CaServer.User u = user(8);
        String lost = lostCert(u);
        // The second lost certificate is issued already expired, so its row offers no reissue.
        server.validityDays = 0;
        String expired = lostCert(u);
        server.validityDays = 365;
        MainActivity main = myCerts();
        // The expired lost row is drawn into the cell of the reissuable row. This checks that the
        // reissue button is hidden again when the cell is reused.
        View recycled = row(main, expired, row(main, lost)); // the list reuses the reissuable row's cell
        assertEquals(View.GONE, recycled.findViewById(R.id.reissue_cert).getVisibility());
        View row = row(main, lost);
        click(row.findViewById(R.id.reissue_cert));
        apply(next(ApplyReissueActivity.class), PIN);
        waitFor(() -> shows(R.id.apply_tip, "证书补发成功"));
        // The reissued certificate keeps the lost certificate's subject.
        assertEquals(server.cert(lost).subject, replaced(u, lost).getSubject());
    }

    // ---- helpers ----

    /** The key store holds one certificate, confirmed, replacing old, which the CA revoked; the CertInfo row follows. */
    private CertEntry replaced(CaServer.User u, String old) throws Exception {
        // Expects exactly one certificate after the operation. The old one must have been removed
        // from the key store, not just joined by the new one.
        List<CertEntry> certs = app.certSupport.getCertList();
        assertEquals(1, certs.size());
        String sn = certs.get(0).getStringSerialNumber();
        // On the server, the new certificate must record `old` as the one it replaces and be
        // confirmed. The old certificate must be revoked.
        assertEquals(old, server.cert(sn).replaces);
        assertTrue(server.cert(sn).confirmed);
        assertTrue(server.cert(old).isRevoked());
        // The database row for the ID card must point to the new serial.
        assertEquals(sn, app.getDBCertInfoByIdCard(u.cardNum).get(0).getCertSN());
        return certs.get(0);
    }

    private CaServer.User user(int n) {
        // Pads `n` to seven digits. For `n` = 4 this gives phone "13920000004", name "张三4" and ID
        // card "11010119900000004X", which is 18 characters.
        String num = String.format("%07d", n);
        return signedUpUser("1392" + num, "张三" + n, "1101011990" + num + "X");
    }

    /** A certificate issued to the user that this device no longer holds. */
    private String lostCert(CaServer.User u) throws Exception {
        // Installs a certificate and then removes it from both the key store and the database.
        // Only the server still knows it, which is what makes it appear as lost.
        String sn = installCert(u, "RSA--2048");
        // Searches for the entry by serial so it can be deleted by its alias, using the same
        // `PIN`.
        for (CertEntry e : app.certSupport.getCertList()) {
            if (e.getStringSerialNumber().equals(sn)) {
                app.certSupport.deleteCert(e.getAilas(), PIN);
            }
        }
        new DBManager(app).deleteByCertSn(sn);
        return sn;
    }

    // the static helpers below serve CertLifecycleTest too

    /** A certificate the CA approved for the user in advance, to be downloaded with the app's own key. */
    public static CaServer.WhiteEntry whiteEntry(CaServer.User u, String subject) {
        CaServer.WhiteEntry w = new CaServer.WhiteEntry();
        // The white-list id is built from the phone number, so each user's entry gets its own id.
        w.whiteId = "W" + u.phoneNum;
        w.subject = subject;
        w.cardNum = u.cardNum;
        server.whiteList.add(w);
        return w;
    }

    /** The list row at this position, as the list's adapter draws it. */
    public static View row(MainActivity main, int i) {
        // Passing a null view makes the adapter draw a fresh row each call. The result reflects
        // the adapter's data at that moment.
        ListView list = main.findViewById(R.id.listView);
        return list.getAdapter().getView(i, null, list);
    }

    /** The list row of the certificate with this serial. */
    private static View row(MainActivity main, String sn) {
        return row(main, sn, null);
    }

    /** The same, drawn into a cell the list recycles (null: a new cell). */
    private static View row(MainActivity main, String sn, View cell) {
        ListView list = main.findViewById(R.id.listView);
        // Scans the adapter items and compares each `Item`'s certificate number with the serial.
        // It assumes every item is an `Item`.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (sn.equals(((Item) list.getAdapter().getItem(i)).getCertIdNum())) {
                return list.getAdapter().getView(i, cell, list);
            }
        }
        // Throws `AssertionError` so that a missing serial fails the test with the serial named.
        throw new AssertionError("no row for " + sn);
    }

    public static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    public static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    /** Whether the dialog shown last has this text in this view. */
    public static boolean shows(int id, String text) {
        Dialog d = ShadowDialog.getLatestDialog();
        // Returns false while no dialog is shown or the view is missing or not a `TextView`. That
        // lets `waitFor` poll this before the expected dialog appears.
        View v = d == null ? null : d.findViewById(id);
        return v instanceof TextView && text.equals(((TextView) v).getText().toString());
    }

    /** Types the PIN into the PIN dialog shown last and confirms. */
    public static void pinDialog(String pin) {
        // Assumes the latest dialog is the PIN dialog, so it must be called right after the click
        // that opens it.
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.et_update_pwd)).setText(pin);
        click(d.findViewById(R.id.line_ok));
    }

    /** Types the PIN on an apply screen and submits it. */
    private static void apply(Activity screen, String pin) {
        ((EditText) screen.findViewById(R.id.et_auth_pwd)).setText(pin);
        // Only submits. Callers then wait for the result dialog, toast or next screen.
        click(screen.findViewById(R.id.btn_apply));
    }
}
