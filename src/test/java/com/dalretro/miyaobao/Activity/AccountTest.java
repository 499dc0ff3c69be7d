/*
 * Exercises the account screens under Robolectric against the CaServer object `server`. It covers
 * binding a phone with an SMS code, and the real-name check that ends either in MainActivity or in
 * face liveness capture. It also covers changing the bound phone in two steps, handing the
 * real-name check to an external app, and the identity check before applying. Each test drives the
 * screens through the small helpers at the bottom, typing into fields and pressing buttons. It
 * then asserts on toasts, dialog text, the SharedPreferences file "SP" and the server's user
 * records.
 */
package com.dalretro.miyaobao.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import caserver.CaServer;

import com.dalretro.miyaobao.AppTest;
import com.dalretro.miyaobao.R;
import com.megvii.zhimasdk.MGLivenessDetectActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Bind phone, real-name check, face liveness, change the bound phone. */
public class AccountTest extends AppTest {

    @Test
    public void bindPhoneThenRealNameCheckOfAKnownUserOpensMyCertificates() {
        // The server already has this user, so the real-name check below matches an existing
        // record and goes straight to MainActivity instead of face capture.
        signedUpUser("13910000101", "李四", "110101198801010011");
        app.getSharedPreferences("SP", Context.MODE_PRIVATE).edit().clear().commit();   // reinstalled: only the server knows the user
        realName(bind("13910000101"), "李四", "110101198801010011");
        MainActivity main = next(MainActivity.class);
        // fragNum 1 is the tab MainActivity is asked to open; the default of 0 would show the
        // extra was missing.
        assertEquals(1, main.getIntent().getIntExtra("fragNum", 0));
        assertEquals("13910000101", sp("phoneNum"));
        assertEquals("110101198801010011", sp("idCard"));
        assertEquals("李四", app.getUserInfo().getUserName());
        // The device number must be non-empty and match the one the server stored for this user.
        assertFalse(sp("deviceNum").isEmpty());
        assertEquals(sp("deviceNum"), server.users.get("13910000101").deviceNum);
    }

    @Test
    public void newUserPassesFaceLivenessAndIsSaved() {
        realName(bind("13910000102"), "赵六", "110101198801010022");
        LivenessDetectActivity live = next(LivenessDetectActivity.class);
        // A null bundle takes the success path of photo(), letting the SDK activity produce the
        // result.
        photo(live, null);
        assertEquals("照片采集成功", text(live, R.id.main_result_text));
        press(live, R.id.main_layout_faceauth);
        next(MainActivity.class);
        assertEquals("实名认证成功", toast());
        assertEquals("赵六", sp("userName"));
        assertEquals("13910000102", sp("phoneNum"));
        assertEquals("110101198801010022", sp("idCard"));
        assertEquals("110101198801010022", app.getUserInfo().getIdCard());
        // This path marks the server record as face-verified.
        assertTrue(server.users.get("13910000102").faceVerified);
    }

    @Test
    public void bindPhoneChecksInputAndRefusesAWrongCode() {
        startApp();
        BindPhoneActivity bind = next(BindPhoneActivity.class);
        // The client checks run in order: an empty number first, then its length, which the
        // ten-digit number fails.
        press(bind, R.id.btn_getverify);
        assertEquals("手机号不能为空", toast());
        type(bind, R.id.et_phonenum, "1391000010");
        press(bind, R.id.btn_getverify);
        assertEquals("请填入正确的手机号", toast());
        type(bind, R.id.et_phonenum, "13910000103");
        press(bind, R.id.btn_checkverify);
        assertEquals("验证码不能为空", toast());
        // A five-digit code is refused on the client before any request, unlike the wrong
        // six-digit code below, which the server refuses in a dialog.
        type(bind, R.id.et_phonechecknum, "12345");
        press(bind, R.id.btn_checkverify);
        assertEquals("请填入正确的验证码", toast());
        // Seeds the code the server expects, so the next attempt reaches the server's comparison.
        server.smsCodes.put("13910000103", "123456");
        type(bind, R.id.et_phonechecknum, "654321");
        press(bind, R.id.btn_checkverify);
        assertEquals("验证码错误", dialogText(R.id.content));
        // With hasNet false the correct code is never sent: the server still holds it, has not
        // marked the phone verified, and no screen is started.
        app.hasNet = false;
        type(bind, R.id.et_phonechecknum, "123456");
        press(bind, R.id.btn_checkverify);
        assertEquals("当前没有网络连接，请检查网络环境", toast());
        assertEquals("123456", server.smsCode("13910000103"));
        assertFalse(server.verifiedPhones.contains("13910000103"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void realNameCheckRefusesMissingNameOrIdAndAnotherIdForABoundPhone() {
        signedUpUser("13910000104", "王五", "110101198801010033");
        AuthIdentityActivity auth = launch(AuthIdentityActivity.class,
                new Intent(app, AuthIdentityActivity.class).putExtra("phoneNum", "13910000104"));
        // With nothing typed, the name is checked first; once a name is given, the empty ID number
        // fails the format check.
        press(auth, R.id.btn_authidentity);
        assertEquals("姓名不能为空", toast());
        type(auth, R.id.et_name, "王五");
        press(auth, R.id.btn_authidentity);
        assertEquals("请填入正确的身份证号", toast());
        // A well-formed ID that differs from the one the server holds for this phone is refused by
        // the server.
        type(auth, R.id.et_idcardnum, "110101198801010044");
        press(auth, R.id.btn_authidentity);
        assertEquals("该手机号已绑定其他实名信息", dialogText(R.id.content));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void livenessShowsWhyCaptureFailedAndAFaceRefusedByTheServerSavesNothing() {
        // Started directly with the extras the real-name screen would pass, skipping binding; the
        // server has no user for this phone.
        LivenessDetectActivity live = launch(LivenessDetectActivity.class, new Intent(app, LivenessDetectActivity.class)
                .putExtra("userName", "孙七").putExtra("phoneNum", "13910000105").putExtra("idCard", "110101198801010055"));
        Bundle failed = new Bundle();
        failed.putBoolean("check_pass", false);
        // A failed capture: the screen maps the reason code to the text asserted below and hides
        // the upload button.
        failed.putString("check_nopass_reason", "005");
        photo(live, failed);
        assertEquals("照片采集失败，请重试", text(live, R.id.main_result_text));
        assertEquals("失败原因：光线过暗", text(live, R.id.main_result_failReasonText));
        assertEquals(View.INVISIBLE, live.findViewById(R.id.main_layout_faceauth).getVisibility());
        photo(live, null);
        press(live, R.id.main_layout_faceauth);   // the server knows no such user
        click(ShadowDialog.getLatestDialog().findViewById(R.id.line_ok));   // the retry dialog
        // After the retry dialog the capture button is shown again, and no name was written to SP.
        assertEquals(View.VISIBLE, live.findViewById(R.id.main_layout_getface).getVisibility());
        assertEquals("", sp("userName"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void changesBoundPhone() {
        // The stored ID ends in an uppercase X, yet step one accepts it typed with a lowercase x.
        signedUpUser("13912341234", "周八", "11010119880101006X");
        ChangePhoneS1Activity s1 = phoneRow();
        type(s1, R.id.et_name, "周八");
        type(s1, R.id.et_idcardnum, "11010119880101006x");   // typed with a lowercase x
        press(s1, R.id.btn_next);
        ChangePhoneS2Activity s2 = next(ChangePhoneS2Activity.class);
        // The current number is masked, keeping its first three and last four digits: 13912341234
        // becomes 139****1234.
        assertEquals("手机号:139****1234", text(s2, R.id.apply_tip));
        type(s2, R.id.et_phonenum, "13910000106");
        press(s2, R.id.btn_getverify);
        // The code is read back from the server after it was sent, as a user would read the SMS.
        type(s2, R.id.et_phonechecknum, server.smsCode("13910000106"));
        press(s2, R.id.btn_next);
        assertEquals("手机号更换成功", dialogText(R.id.apply_tip));
        assertEquals("13910000106", sp("phoneNum"));
        assertEquals("13910000106", app.getUserInfo().getPhoneNum());
        // The server moves the record to the new number, keeps the ID as stored and drops the old
        // key.
        assertEquals("11010119880101006X", server.users.get("13910000106").cardNum);
        assertFalse(server.users.containsKey("13912341234"));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.btn_sure));
        next(MainActivity.class);
    }

    @Test
    public void changePhoneChecksIdentityNumberAndServerRefusals() {
        // Two users; step one checks against the later one signed up, so the first user's name is
        // refused.
        signedUpUser("13910000108", "吴九", "110101198801010088");
        signedUpUser("13910000107", "郑十", "110101198801010077");
        ChangePhoneS1Activity s1 = phoneRow();
        type(s1, R.id.et_name, "吴九");
        press(s1, R.id.btn_next);
        assertEquals("请输入正确的姓名", toast());
        type(s1, R.id.et_name, "郑十");
        // The other user's ID is refused even with the right name.
        type(s1, R.id.et_idcardnum, "110101198801010088");
        press(s1, R.id.btn_next);
        assertEquals("请输入正确的身份证号", toast());
        type(s1, R.id.et_idcardnum, "110101198801010077");
        press(s1, R.id.btn_next);
        ChangePhoneS2Activity s2 = next(ChangePhoneS2Activity.class);
        press(s2, R.id.btn_getverify);
        assertEquals("手机号不能为空", toast());
        type(s2, R.id.et_phonenum, "139100001");
        press(s2, R.id.btn_getverify);
        assertEquals("请填入正确的手机号", toast());
        type(s2, R.id.et_phonenum, "13910000107");
        press(s2, R.id.btn_getverify);
        // Entering the current bound number is refused on the client.
        assertEquals("填入号码与原号码相同", toast());
        type(s2, R.id.et_phonenum, "13910000109");
        // Pressing next without a code fails before the server is asked.
        press(s2, R.id.btn_next);
        assertEquals("验证码不能为空", toast());
        server.smsCodes.put("13910000109", "111111");
        type(s2, R.id.et_phonechecknum, "222222");
        press(s2, R.id.btn_next);
        assertEquals("验证码错误", dialogText(R.id.content));
        server.smsCodes.put("13910000108", "333333");   // the number of another bound user
        type(s2, R.id.et_phonenum, "13910000108");
        type(s2, R.id.et_phonechecknum, "333333");
        press(s2, R.id.btn_next);
        // A number bound to another user is refused by the server even with its correct code, and
        // the current user's phone and ID stay unchanged.
        assertEquals("该手机号已被其他用户绑定", dialogText(R.id.content));
        assertEquals("13910000107", sp("phoneNum"));
        assertEquals("110101198801010077", server.users.get("13910000107").cardNum);
    }

    /** The real-name check done through Zhima in Alipay: the app, opened again by its VIEW uri, keeps the server's isTurn. */
    @Test
    public void zhimaCheckFinishedInAlipayKeepsIsTurn() {
        // The server is set up so that the real-name check for this user is handed to the external
        // app rather than to face capture.
        CaServer.User u = new CaServer.User();
        u.phoneNum = "13910000111";
        u.isTurn = "1";
        server.users.put(u.phoneNum, u);
        server.faceType = "1";
        // Makes a VIEW intent of that scheme resolve, so the screen has a handler to start.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("alipays://")), new ResolveInfo());
        realName(launch(AuthIdentityActivity.class, new Intent(app, AuthIdentityActivity.class).putExtra("phoneNum", u.phoneNum)),
                "冯二", "110101198801010066");
        // The hand-off is asynchronous; it shows up as the next started activity.
        waitFor(() -> shadowOf(app).getNextStartedActivity() != null);   // Alipay
        // The latest record is the check just opened; marking it passed stands for the user
        // finishing it in the external app.
        CaServer.ZhimaRecord check = server.zhima.get(server.zhima.size() - 1);
        check.passed = true;
        // The app is reopened by the VIEW uri carrying that record's bizNo, and the check
        // completes from it.
        launch(AuthIdentityActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("miyaobao://zmxy?bizNo=" + check.bizNo)));
        next(MainActivity.class);
        // isTurn in SP keeps the server's value, and the user is marked face-verified.
        assertEquals("1", sp("isTurn"));
        assertTrue(u.faceVerified);
    }

    /** The identity check before applying (ReAuthForOtherActivity) opens the apply screen for the right ID and code only. */
    @Test
    public void applyIdentityCheckNeedsTheRightIdAndSmsCode() {
        signedUpUser("13910000110", "陈一", "11010119880101011X");
        // Loads the signed-up user into the app, which the check screen compares against.
        app.initUserInfo();
        ReAuthForOtherActivity check = launch(ReAuthForOtherActivity.class, new Intent(app, ReAuthForOtherActivity.class));
        type(check, R.id.et_idcardnum, "11010119880101011x");
        press(check, R.id.btn_getverify);
        String sent = server.smsCode("13910000110");
        // Changes only the first digit to make a wrong code of the same length: a sent 123456
        // becomes 223456, and any other first digit becomes 1.
        type(check, R.id.et_phonechecknum, sent.startsWith("1") ? "2" + sent.substring(1) : "1" + sent.substring(1));
        // Cleared so the wait below sees the dialog from this press, not an earlier one.
        ShadowDialog.reset();
        press(check, R.id.btn_reauthidentity);
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals("验证码错误", dialogText(R.id.content));
        // With the right code but the wrong ID, the client refuses with a mismatch toast and
        // nothing is started.
        type(check, R.id.et_idcardnum, "110101198801010111");
        type(check, R.id.et_phonechecknum, sent);
        press(check, R.id.btn_reauthidentity);
        assertEquals("身份证号与之前的不匹配", toast());
        assertNull(shadowOf(app).getNextStartedActivity());
        // The lowercase x matches the stored uppercase X here too; the apply screen gets the user
        // id U followed by the phone number.
        type(check, R.id.et_idcardnum, "11010119880101011x");
        press(check, R.id.btn_reauthidentity);
        assertEquals("U13910000110", next(ApplyAddActivity.class).getIntent().getStringExtra("userId"));
    }

    /** Binding the phone as the app starts it: the launcher opens BindPhoneActivity, the SMS code is asked and typed. */
    private AuthIdentityActivity bind(String phone) {
        ConnectivityManager net = app.getSystemService(ConnectivityManager.class);   // on Wi-Fi (Robolectric's default is 2G)
        shadowOf(net).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        startApp();
        BindPhoneActivity bind = next(BindPhoneActivity.class);
        type(bind, R.id.et_phonenum, phone);
        press(bind, R.id.btn_getverify);
        // The code is read from the server only once the sent toast appears, since sending
        // completes asynchronously.
        waitFor(() -> "验证码已发送".equals(toast()));
        type(bind, R.id.et_phonechecknum, server.smsCode(phone));
        press(bind, R.id.btn_checkverify);
        AuthIdentityActivity auth = next(AuthIdentityActivity.class);
        // The bound number is passed on to the real-name screen as an extra.
        assertEquals(phone, auth.getIntent().getStringExtra("phoneNum"));
        return auth;
    }

    /** Takes a photo: the liveness SDK stand-in's answer, or a failed check's result bundle. */
    private void photo(LivenessDetectActivity live, Bundle failed) {
        press(live, R.id.main_layout_getface);
        Intent request = shadowOf(app).getNextStartedActivity();
        // With a failure bundle the result carries it under "result" unchanged; otherwise the SDK
        // activity is launched with the captured request, and its own result intent replaces this
        // one.
        Intent result = new Intent().putExtra("result", failed);
        if (failed == null) {
            MGLivenessDetectActivity sdk = launch(MGLivenessDetectActivity.class, request);
            assertEquals(Activity.RESULT_OK, shadowOf(sdk).getResultCode());
            result = shadowOf(sdk).getResultIntent();
        }
        // Delivered with RESULT_OK in both cases; success or failure is read from the bundle.
        shadowOf(live).receiveResult(request, Activity.RESULT_OK, result);
    }

    /** The phone row of the "my information" tab opens the first step. */
    private ChangePhoneS1Activity phoneRow() {
        // Tab index 3 is the my-information tab; the row's click starts step one.
        click(main(3).findViewById(R.id.relativeLayout3));
        return next(ChangePhoneS1Activity.class);
    }

    private static void realName(AuthIdentityActivity auth, String name, String idCard) {
        type(auth, R.id.et_name, name);
        type(auth, R.id.et_idcardnum, idCard);
        press(auth, R.id.btn_authidentity);
    }

    private String sp(String key) {
        // Missing keys read as "", which is what the no-save assertions compare against.
        return app.getSharedPreferences("SP", Context.MODE_PRIVATE).getString(key, "");
    }

    static void press(Activity screen, int id) {
        click(screen.findViewById(id));
    }

    static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
