package com.dalretro.miyaobao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import caserver.CaServer;

import com.dalretro.miyaobao.Activity.MainActivity;
import com.dalretro.miyaobao.Activity.StartActivity;
import com.dalretro.miyaobao.certutil.HttpUtil;
import com.dalretro.miyaobao.data.CertInfo;
import com.dalretro.miyaobao.db.DBManager;

import java.util.HashMap;
import java.util.Map;

import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The app as Android runs it (AppConfig, then the screens it starts) against the CA server replacement on
 * 127.0.0.1, which the tests start themselves.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowDlgWait.class, ShadowMessageBox.class})
public abstract class AppTest {

    protected static CaServer server;
    protected AppConfig app;

    @BeforeClass
    public static void startServer() {
        server = CaServer.start();
    }

    @Before
    public void setUpApp() {
        app = (AppConfig) RuntimeEnvironment.getApplication();
        server.isPay = "0";
        server.faceType = "0";
        server.secretType = "RSA--2048";
        server.validityDays = 365;
        server.apkVersion = 1;
    }

    /** Runs the main looper until the condition holds (30 s at most). */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits for the next screen the app starts and launches it as Android would. */
    protected <T extends Activity> T next(Class<T> expected) {
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(expected.getName(), started[0].getComponent().getClassName());
        return Robolectric.buildActivity(expected, started[0]).setup().get();
    }

    protected <T extends Activity> T launch(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** The launcher, as the app starts: AppConfig is up, StartActivity routes to the first screen. */
    protected StartActivity startApp() {
        return Robolectric.buildActivity(StartActivity.class).setup().get();
    }

    /** A user who bound this phone and passed the real-name check, as the server and the app keep it. */
    protected CaServer.User signedUpUser(String phone, String name, String idCard) {
        CaServer.User user = new CaServer.User();
        user.phoneNum = phone;
        user.userName = name;
        user.cardNum = idCard;
        user.deviceNum = "device-" + phone;
        user.userId = "U" + phone;
        user.faceVerified = true;
        server.users.put(phone, user);
        SharedPreferences.Editor sp = app.getSharedPreferences("SP", Context.MODE_PRIVATE).edit();
        sp.putString("phoneNum", phone).putString("userName", name).putString("idCard", idCard);
        sp.putString("deviceNum", user.deviceNum).commit();
        return user;
    }

    /**
     * A certificate issued to the user by the server from the app's own PKCS#10 request and installed in the
     * key store (PIN Aa111111) with its CertInfo row, as the apply screens leave it. Call before starting the app.
     */
    protected String installCert(CaServer.User user, String secretType) throws Exception {
        app.initKeyStore();
        String subject = "CN=" + user.userName + ",OU=" + user.cardNum + ",O=个人用户,C=CN";
        boolean sm2 = secretType.contains("SM2");
        String p10 = app.certSupport.requestP10WitchCredential(subject, "Aa111111", sm2 ? 0 : 2048, sm2 ? "SM2" : "RSA");
        Map<String, String> form = new HashMap<>();
        form.put("userId", user.userId);
        form.put("p10", p10);
        form.put("deviceNum", user.deviceNum);
        form.put("certSubject", subject);
        JSONObject reply = new JSONObject(new HttpUtil().post(server.caUrl() + "certDownOther", form));
        String certSn = reply.getString("certSn");
        assertTrue(app.certSupport.importCertWithP7b("Aa111111", sm2 ? "SM2" : "RSA", reply.getString("p7b"), "", "", "", ""));
        form.clear();
        form.put("certSn", certSn);
        form.put("oldCertSn", "");
        form.put("applyType", "0");
        new HttpUtil().post(server.caUrl() + "certapplyCallBack", form);
        CertInfo info = new CertInfo();
        info.setCertSN(certSn);
        info.setCertType("userinfo");
        info.setCertAlg(secretType);
        info.setIdCard(user.cardNum);
        new DBManager(app).addCertInfo(info);
        return certSn;
    }

    /** Starts the app for a signed-up user and opens the main screen on the given tab. */
    protected MainActivity main(int fragNum) {
        startApp();
        MainActivity main = next(MainActivity.class);
        if (fragNum != 0) {
            main = launch(MainActivity.class, new Intent(app, MainActivity.class).putExtra("fragNum", fragNum));
        }
        return main;
    }

    /** Tab 1, the first-run PIN tip confirmed (it stores the PIN the app deletes certificates with). */
    protected MainActivity myCerts() {
        MainActivity main = main(1);
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d.findViewById(R.id.line_ok) != null) {
                click(d.findViewById(R.id.line_ok));
            }
        }
        return main;
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The text of a view in the dialog shown last. */
    protected static String dialogText(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View view = dialog.findViewById(id);
        return ((TextView) view).getText().toString();
    }

    protected static void click(View view) {
        assertTrue(view.performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }
}
