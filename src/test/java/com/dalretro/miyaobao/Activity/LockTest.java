/*
 * Covers the lock features of the "my information" tab: changing and recovering the certificate
 * PIN, the fingerprint switch and the gesture lock. Tests sign up a user and open a row through
 * settingsRow, type and press with helpers from AccountTest, and check the key store's verifyPwd,
 * the encrypted PIN read back through EncryptUtil, SharedPreferences and the screens' tips, toasts
 * and dialogs. Robolectric shadows simulate fingerprint hardware and a secure lock screen. The
 * main looper is idled by hand after taps and drawings so that posted work runs before the
 * assertions.
 */
package com.dalretro.miyaobao.Activity;

import static com.dalretro.miyaobao.Activity.AccountTest.press;
import static com.dalretro.miyaobao.Activity.AccountTest.text;
import static com.dalretro.miyaobao.Activity.AccountTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Switch;

import cn.com.talvevo.mctk.cert.exception.PNXCertException;
import cn.com.talvevo.mctk.cert.support.CertSupport;
import cn.com.talvevo.mctk.common.store.SoftKeyStore;

import com.dalretro.miyaobao.AppTest;
import com.dalretro.miyaobao.R;
import com.dalretro.miyaobao.data.CertInfo;
import com.dalretro.miyaobao.util.EncryptUtil;
import com.dalretro.miyaobao.util.FingerprintUtil;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowServiceManager;

/** Change PIN, recover PIN, fingerprint on/off, gesture lock. */
public class LockTest extends AppTest {

    /**
     * The ID ends in "X", so typing it lower-cased tests that the check ignores that character's
     * case.
     */
    private static final String ID = "11010119900101201X";

    @Test
    public void changesPin() throws Exception {
        ChangePinActivity change = settingsRow("13910000201", R.id.update_pwd, ChangePinActivity.class);
        pins(change, "Aa111111", "Bb222222", "Bb222222");
        assertEquals("PIN码已修改", dialogText(R.id.content));
        // After the change the app returns to MainActivity on tab 3, the tab the test started
        // from.
        assertEquals(3, next(MainActivity.class).getIntent().getIntExtra("fragNum", 0));
        assertTrue(app.certSupport.verifyPwd("", "Bb222222"));
        // verifyPwd reports a wrong PIN by throwing PNXCertException, not by returning false.
        assertThrows(PNXCertException.class, () -> app.certSupport.verifyPwd("", "Aa111111"));
        // The app keeps its own encrypted copy of the PIN, which must follow the change.
        assertEquals("Bb222222", storedPin());
    }

    @Test
    public void changePinChecksTheRuleAndTheOldPin() throws Exception {
        ChangePinActivity change = settingsRow("13910000202", R.id.update_pwd, ChangePinActivity.class);
        // Clearing the dialogs first lets the assertNull below prove that none of the rule checks
        // opened a dialog; each one only sets an inline tip.
        ShadowDialog.reset();
        // Submitting the empty form stops at the old-PIN tip.
        press(change, R.id.btn_sure);
        assertEquals("请输入原始PIN码", text(change, R.id.oldpwdtip));
        pins(change, "Aa111111", "ab 1234", "ab 1234");
        assertEquals("PIN码不允许有空格", text(change, R.id.newpwdtip));
        pins(change, "Aa111111", "a1b2", "a1b2");
        assertEquals("PIN码长度最少6位", text(change, R.id.newpwdtip));
        pins(change, "Aa111111", "12345678", "12345678");
        assertEquals("PIN码须为字母、数字的组合", text(change, R.id.newpwdtip));
        pins(change, "Aa111111", "Bb222222", "Bb222223");
        assertEquals("两次输入的PIN码不一致", text(change, R.id.repwdtip));
        assertNull(ShadowDialog.getLatestDialog());
        CertSupport keyStore = app.certSupport;
        // An anonymous subclass whose changeJHardPin returns false without throwing; the screen
        // must report that as a wrong old PIN too.
        app.certSupport = new CertSupport(new SoftKeyStore(app)) {   // a key store that refuses without a reason
            @Override
            public boolean changeJHardPin(String oldPin, String newPin) {
                return false;
            }
        };
        pins(change, "Aa111111", "Bb222222", "Bb222222");
        assertEquals("原PIN码错误", dialogText(R.id.content));
        app.certSupport = keyStore;
        ShadowDialog.reset();
        // With the real store restored, a genuinely wrong old PIN gives the same dialog, and
        // neither the key store nor the stored copy changes.
        pins(change, "Zz999999", "Bb222222", "Bb222222");
        assertEquals("原PIN码错误", dialogText(R.id.content));
        assertTrue(keyStore.verifyPwd("", "Aa111111"));
        assertFalse("Bb222222".equals(storedPin()));
    }

    @Test
    public void recoversPinAfterIdAndSmsCheck() throws Exception {
        ReAuthIdentityForPinActivity auth = settingsRow("13910000203", R.id.recovery_pwd, ReAuthIdentityForPinActivity.class);
        type(auth, R.id.et_idcardnum, ID.toLowerCase());   // typed with a lowercase x
        press(auth, R.id.btn_getverify);
        // The SMS code is read from the test server, as the user would read it from the phone.
        type(auth, R.id.et_phonechecknum, server.smsCode("13910000203"));
        press(auth, R.id.btn_reauthidentity);
        RetrievePinActivity retrieve = next(RetrievePinActivity.class);
        // null because the recovery screen has no old-PIN field.
        pins(retrieve, null, "Cc333333", "Cc333333");
        assertEquals("PIN码已修改", dialogText(R.id.content));
        assertEquals(3, next(MainActivity.class).getIntent().getIntExtra("fragNum", 0));
        assertTrue(app.certSupport.verifyPwd("", "Cc333333"));
        assertEquals("Cc333333", storedPin());
    }

    @Test
    public void recoverPinRefusesAnotherIdAWrongCodeAndUnequalPins() throws Exception {
        ReAuthIdentityForPinActivity auth = settingsRow("13910000204", R.id.recovery_pwd, ReAuthIdentityForPinActivity.class);
        // An empty ID is refused with a toast.
        press(auth, R.id.btn_getverify);
        assertEquals("请填入正确的身份证号", toast());
        // A well-formed but different ID is refused, and no SMS code reaches the server.
        type(auth, R.id.et_idcardnum, "110101199001012028");
        press(auth, R.id.btn_getverify);
        assertEquals("身份证号与之前登记的不匹配", toast());
        assertNull(server.smsCode("13910000204"));
        // A five-digit code is refused locally.
        type(auth, R.id.et_phonechecknum, "12345");
        press(auth, R.id.btn_reauthidentity);
        assertEquals("请填入正确的验证码", toast());
        // A code is planted on the server so that the six-digit code typed next reaches the server
        // check and is refused there, starting no screen.
        server.smsCodes.put("13910000204", "123456");
        ShadowDialog.reset();
        type(auth, R.id.et_phonechecknum, "654321");
        press(auth, R.id.btn_reauthidentity);
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals("验证码错误", dialogText(R.id.content));
        assertNull(shadowOf(app).getNextStartedActivity());
        // The recovery screen is opened directly to check its mismatch rule; the PIN stays
        // unchanged.
        RetrievePinActivity retrieve = launch(RetrievePinActivity.class, new Intent(app, RetrievePinActivity.class));
        pins(retrieve, null, "Cc333333", "Cc333334");
        assertEquals("两次输入的PIN码不一致", text(retrieve, R.id.repwdtip));
        assertTrue(app.certSupport.verifyPwd("", "Aa111111"));
    }

    /** The ID and SMS checks (recover PIN, reissue with a forgotten PIN, apply) tell the user the server is unreachable. */
    @Test
    public void identityChecksTellANetworkFailure() {
        signedUpUser("13910000210", "钱一", ID);
        app.initUserInfo();
        // Port 1 on the loopback address, so every request to the server fails to connect.
        app.caPath = "http://127.0.0.1:1/";   // nothing listens there
        CertInfo forgotten = new CertInfo();
        // The forgotten-PIN CertInfo is passed to all three screens alike.
        forgotten.setApplyType(app.OPTTYPE_OTHER_FORGET_PIN);
        for (Class<? extends Activity> screen : Arrays.<Class<? extends Activity>>asList(
                ReAuthIdentityForPinActivity.class, ReAuthIdentityActivity.class, ReAuthForOtherActivity.class)) {
            Activity check = launch(screen, new Intent(app, screen).putExtra("certInfo", forgotten));
            type(check, R.id.et_idcardnum, ID);
            // The code is typed before anything is pressed so that the second press also gets as
            // far as a server request.
            type(check, R.id.et_phonechecknum, "123456");
            press(check, R.id.btn_getverify);
            assertEquals(screen.getName(), "网络连接失败", dialogText(R.id.content));
            // Resetting lets the wait below detect the new dialog rather than the one just
            // checked.
            ShadowDialog.reset();
            press(check, R.id.btn_reauthidentity);
            waitFor(() -> ShadowDialog.getLatestDialog() != null);
            assertEquals(screen.getName(), "网络连接失败", dialogText(R.id.content));
        }
    }

    @Test
    public void fingerprintSwitchTurnsOnAfterPinAndFingerAndOff() throws Exception {
        // Hardware is set up before the tab opens; without it the fingerprint row is hidden, as
        // the next test shows.
        ShadowFingerprintManager finger = fingerprintHardware();
        MainActivity main = settingsRow("13910000205", 0, null);
        Dialog tip = null;   // the first-run PIN tip (the my-info tab's wait dialog came after it)
        // Keeps the last shown dialog that is still showing and has a line_ok button, which is the
        // first-run PIN tip.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            tip = d.isShowing() && d.findViewById(R.id.line_ok) != null ? d : tip;
        }
        click(tip.findViewById(R.id.line_ok));
        Switch sw = main.findViewById(R.id.finger_switch);
        tap(sw);
        // The right PIN starts fingerprint authentication; the shadow then reports a matching
        // finger.
        pinDialog("Aa111111");
        finger.authenticationSucceeds();
        idle();
        assertEquals("指纹验证开启成功", toast());
        assertTrue(sw.isChecked());
        assertFinger(true);
        assertTrue(app.certSupport.verifyPwd("", storedPin()));   // the PIN a fingerprint stands for
        tap(sw);
        assertFinger(false);
    }

    @Test
    public void fingerprintNeedsHardwareAndTheRightPinAndFinger() throws Exception {
        // Without the fingerprint service, checkFingerprintAvailable returns false and shows the
        // no-hardware toast.
        ShadowServiceManager.setServiceAvailability(Context.FINGERPRINT_SERVICE, false); // a phone without the service
        assertFalse(new FingerprintUtil(app).checkFingerprintAvailable(app));
        assertEquals("该设备尚未检测到指纹硬件", toast());
        ShadowServiceManager.setServiceAvailability(Context.FINGERPRINT_SERVICE, true);
        MainActivity main = settingsRow("13910000206", 0, null);
        assertEquals(View.GONE, main.findViewById(R.id.fingerprint_relativeLayout).getVisibility());
        ShadowFingerprintManager finger = fingerprintHardware();
        // Hardware is enabled only now, so the tab is opened again on tab 3 to show the
        // fingerprint row.
        main = launch(MainActivity.class, new Intent(app, MainActivity.class).putExtra("fragNum", 3));
        Switch sw = main.findViewById(R.id.finger_switch);
        tap(sw);
        // An empty PIN, a wrong PIN and then a failed finger each leave the switch off and the
        // setting unsaved.
        pinDialog("");
        assertEquals("证书PIN码不能为空", dialogText(R.id.content));
        tap(sw);
        pinDialog("Zz999999");
        assertEquals("证书PIN码错误", dialogText(R.id.content));
        assertFalse(sw.isChecked());
        tap(sw);
        pinDialog("Aa111111");
        finger.authenticationFails();
        idle();
        assertEquals("指纹验证失败", toast());
        assertFalse(sw.isChecked());
        assertFinger(false);
    }

    @Test
    public void gestureLockIsSetTwiceAndOpensTheAppOnlyWhenRight() {
        GestureEditActivity edit = settingsRow("13910000207", R.id.finger_pwd, GestureEditActivity.class);
        // The same four points are drawn twice, the second time as the confirmation; the gesture
        // is stored as the digits of the points in order.
        draw(edit, 1, 2, 3, 6);
        draw(edit, 1, 2, 3, 6);
        assertEquals("设置成功", toast());
        assertEquals("1236", app.getLockPassword());
        assertEquals(3, next(MainActivity.class).getIntent().getIntExtra("fragNum", 0));
        // With a gesture set, a restart opens the verify screen; a wrong drawing shows a tip and
        // opens nothing, the right one reaches MainActivity.
        startApp();
        GestureVerifyActivity verify = next(GestureVerifyActivity.class);
        draw(verify, 1, 4, 7, 8);
        assertEquals("密码错误", text(verify, R.id.text_tip));
        assertNull(shadowOf(app).getNextStartedActivity());
        draw(verify, 1, 2, 3, 6);
        next(MainActivity.class);
    }

    @Test
    public void gestureLockRefusesShortOrDifferentDrawings() {
        GestureEditActivity edit = settingsRow("13910000208", R.id.finger_pwd, GestureEditActivity.class);
        // Three points are too few; at least four are needed.
        draw(edit, 1, 2, 3);
        assertEquals("最少链接4个点, 请重新绘制", text(edit, R.id.text_tip));
        draw(edit, 1, 2, 3, 6);
        // The confirmation differs from the first drawing by one extra point, so nothing is saved
        // and no screen opens.
        draw(edit, 1, 2, 3, 6, 9);
        assertEquals("与上一次绘制不一致，请重新绘制", text(edit, R.id.text_tip));
        assertEquals("", app.getLockPassword());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void forgottenGestureIsClearedByTheUsersInfo() {
        signedUpUser("13910000209", "钱一", ID);
        lockedApp();
        // The "forgot" link leads to a user-info check that clears the gesture only when name, ID
        // and phone all match.
        click(next(GestureVerifyActivity.class).findViewById(R.id.text_forget));
        AuthUserinfoActivity info = next(AuthUserinfoActivity.class);
        press(info, R.id.btn_authuserinfo);
        assertEquals("姓名不能为空", toast());
        type(info, R.id.et_name, "钱一");
        type(info, R.id.et_idcardnum, ID.toLowerCase());
        type(info, R.id.et_phonenum, "13910000200");
        press(info, R.id.btn_authuserinfo);
        // A wrong phone number is refused and the gesture is kept.
        assertEquals("请检查填写的用户信息", dialogText(R.id.content));
        assertEquals("1236", app.getLockPassword());
        type(info, R.id.et_phonenum, "13910000209");
        press(info, R.id.btn_authuserinfo);
        assertEquals("", app.getLockPassword());
        click(ShadowDialog.getLatestDialog().findViewById(R.id.line_ok));
        // After the check the edit screen opens with forgetReset "true".
        assertEquals("true", next(GestureEditActivity.class).getIntent().getStringExtra("forgetReset"));
    }

    @Test
    public void rightGestureWithoutUserInfoOpensBindPhone() {
        // No user has signed up here, so the right gesture leads to BindPhoneActivity instead of
        // the main screen.
        lockedApp();
        draw(next(GestureVerifyActivity.class), 1, 2, 3, 6);
        next(BindPhoneActivity.class);
    }

    /** The gesture 1236 is set, and the app starts. */
    private void lockedApp() {
        // commit writes synchronously, so the gesture is in the "lock" prefs before the app starts
        // and reads them.
        app.getSharedPreferences("lock", Context.MODE_PRIVATE).edit().putString("lockpassword", "1236").commit();
        startApp();
    }

    /** A signed-up user's "my information" tab: clicks the row (0: none) and returns the screen it opens, or the tab. */
    @SuppressWarnings("unchecked")
    private <T extends Activity> T settingsRow(String phone, int row, Class<T> screen) {
        signedUpUser(phone, "钱一", ID);
        MainActivity main = main(3);
        // row 0 means no row is clicked and the tab itself is returned.
        if (row != 0) {
            click(main.findViewById(row));
        }
        // The cast is unchecked; callers must pass null for screen only when T is MainActivity.
        return screen == null ? (T) main : next(screen);
    }

    /** A tap on the switch: it toggles, and has no click listener of its own. */
    private static void tap(Switch sw) {
        sw.performClick();
        idle();
    }

    /** Types the old PIN (ChangePinActivity; null on RetrievePinActivity), the new one and its repeat, and confirms. */
    private static void pins(Activity screen, String old, String pin, String repeat) {
        if (old != null) {
            type(screen, R.id.et_oldpwd, old);
        }
        type(screen, R.id.et_newpwd, pin);
        type(screen, R.id.et_repwd, repeat);
        press(screen, R.id.btn_sure);
    }

    /** Fingerprint hardware with one finger enrolled and a secure lock screen. */
    private ShadowFingerprintManager fingerprintHardware() {
        // Shadow.extract gives the Robolectric shadow behind the app's FingerprintManager, so the
        // test can set its state.
        ShadowFingerprintManager finger = Shadow.extract(app.getSystemService(FingerprintManager.class));
        finger.setIsHardwareDetected(true);
        // One enrolled fingerprint, and a secure keyguard below, are both set so the switch gets
        // past its availability checks.
        finger.setDefaultFingerprints(1);
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
        return finger;
    }

    /** Types the PIN into the "verify the PIN first" dialog the switch opened and confirms it. */
    private static void pinDialog(String pin) {
        // The latest dialog is the PIN dialog, since it opened last.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_update_pwd)).setText(pin);
        click(dialog.findViewById(R.id.line_ok));
    }

    /** Draws through the pad's points (1..9, row by row) with one finger. */
    private static void draw(Activity screen, int... points) {
        // Idling first lets layout finish, so each point has a size and a position to aim at.
        idle();
        ViewGroup container = screen.findViewById(R.id.gesture_container);
        // The touch pad is the container's last child.
        ViewGroup pad = (ViewGroup) container.getChildAt(container.getChildCount() - 1);
        long t = SystemClock.uptimeMillis();
        // Runs one step more than there are points: step 0 is DOWN on the first point, the middle
        // steps MOVE over the rest, and the last step is UP on the last point again, since
        // Math.min clamps the index. Points 1,2,3,6 give DOWN@1, MOVE@2, MOVE@3, MOVE@6, UP@6,
        // with event times t to t+4.
        for (int i = 0; i <= points.length; i++) {
            // Points are numbered from 1, row by row, so point p is the pad's child p-1; point 6
            // is the end of the second row.
            View point = pad.getChildAt(points[Math.min(i, points.length - 1)] - 1);
            assertTrue(point.getWidth() > 0);
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == points.length ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            pad.dispatchTouchEvent(MotionEvent.obtain(t, t + i, action, point.getLeft() + point.getWidth() / 2f,
                    point.getTop() + point.getHeight() / 2f, 0));
        }
        idle();
    }

    /** The switch's state as the app keeps it, in memory and in SharedPreferences. */
    private void assertFinger(boolean on) {
        assertEquals(on, app.isFingerPrint);
        // The default is the opposite of the expected value, so a missing preference fails the
        // check.
        assertEquals(on, app.getSharedPreferences("isFingerPrint", Context.MODE_PRIVATE).getBoolean("isFingerPrint", !on));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String storedPin() {
        // Decrypts the PIN copy the app stored, for comparison with the PIN typed.
        return EncryptUtil.decrypt(EncryptUtil.getPinEncryptData(app));
    }
}
