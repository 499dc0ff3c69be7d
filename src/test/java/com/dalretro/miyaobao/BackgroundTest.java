/*
 * Covers work done around the screens: the first-run PIN tip, the update check and download, the
 * my-info tab's service phone, feedback and exit, the offline log upload service, and the network
 * watcher. Network state is driven through Robolectric's connectivity shadow and the
 * CONNECTIVITY_ACTION broadcast in netUp, which first starts the app if nothing has been started
 * yet. The tests then wait on the AppConfig fields that change (hasNet, netType, updateStatus).
 * Services are built and started by hand from the intents the app records, and results are checked
 * in the local database and on the shared CA server.
 */
package com.dalretro.miyaobao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import caserver.CaServer;

import com.dalretro.miyaobao.Activity.BindPhoneActivity;
import com.dalretro.miyaobao.Activity.FeedBackActivity;
import com.dalretro.miyaobao.Activity.MainActivity;
import com.dalretro.miyaobao.Activity.PayOrderTest;
import com.dalretro.miyaobao.Service.UpdateService;
import com.dalretro.miyaobao.Service.UploadLogService;
import com.dalretro.miyaobao.data.BusinessLog;
import com.dalretro.miyaobao.db.DBManager;
import com.dalretro.miyaobao.util.EncryptUtil;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The my-info tab's extras, the offline log upload, the network watcher, and the start-up extras. */
public class BackgroundTest extends AppTest {

    @Test
    public void firstRunPinTipStoresDefaultPin() {
        signedUpUser("13940000021", "孙七", "110101199001000021");
        main(0);
        Dialog tip = ShadowDialog.getLatestDialog();
        // Before the tip is confirmed no PIN is stored; confirming stores Aa111111 in encrypted
        // form.
        assertEquals("", EncryptUtil.getPinEncryptData(app));
        click(tip.findViewById(R.id.line_ok));
        assertFalse(tip.isShowing());
        assertEquals("Aa111111", EncryptUtil.decrypt(EncryptUtil.getPinEncryptData(app)));
        // A second start shows no further dialog, so the tip appears only on the first run.
        int shown = ShadowDialog.getShownDialogs().size();
        main(0);
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void forcedUpdateCancelledExits() {
        signedUpUser("13940000022", "孙七", "110101199001000022");
        // A newer version on the server, marked as compulsory.
        server.apkVersion = 2;
        server.mustUpdate = "1";
        try {
            // netUp starts the app and reports Wi-Fi; updateStatus 1 marks that the newer version
            // was found.
            netUp(ConnectivityManager.TYPE_WIFI, 0);
            waitFor(() -> app.updateStatus == 1);
        } finally {
            // setUpApp does not reset mustUpdate and every test shares the server, so it is reset
            // here even if the wait fails.
            server.mustUpdate = "0";
        }
        MainActivity main = next(MainActivity.class);
        Dialog update = null;
        // Keeps the last shown dialog that has a cancel button, the update prompt.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            update = d.findViewById(R.id.line_cancel) != null ? d : update;
        }
        click(update.findViewById(R.id.line_cancel));
        // Cancelling a compulsory update closes the main screen.
        assertTrue(main.isFinishing());
    }

    /** While the my-info tab waits for the service phone, the UI thread goes on with its messages. */
    @Test
    public void myInfoServicePhoneLeavesTheUiThreadFree() throws Exception {
        signedUpUser("13940000027", "冯二", "110101199001000027");
        main(0);
        CountDownLatch uiRan = new CountDownLatch(1);
        // Every reply but getCusPhone passes through; that one is held until a task posted to the
        // main looper has run, so a UI thread blocked on the request would leave the latch at one
        // and the reply would be dropped after five seconds.
        HttpServer proxy = PayOrderTest.proxy((path, body) -> {
            if (!path.endsWith("getCusPhone")) {
                return body;
            }
            new Handler(Looper.getMainLooper()).post(uiRan::countDown);
            try {
                return uiRan.await(5, TimeUnit.SECONDS) ? body : null;
            } catch (InterruptedException e) {
                return null;
            }
        });
        // Points the app at the proxy's port on the same path, so the launch below goes through
        // it.
        app.caPath = "http://127.0.0.1:" + proxy.getAddress().getPort() + CaServer.CA_PATH;
        try {
            MainActivity main = launch(MainActivity.class, new Intent(app, MainActivity.class).putExtra("fragNum", 3));
            assertEquals(server.cusPhone, ((TextView) main.findViewById(R.id.service_phone)).getText().toString());
        } finally {
            // Stopped in finally so a failed assertion does not leave the port bound.
            proxy.stop(0);
        }
    }

    @Test
    public void myInfoServicePhoneAndUpdateCheck() throws Exception {
        signedUpUser("13940000023", "周八", "110101199001000023");
        server.apkVersion = 2;
        // Going online with apkVersion 2 makes the check find an update, which the later click
        // acts on.
        netUp(ConnectivityManager.TYPE_WIFI, 0);
        waitFor(() -> app.updateStatus == 1);
        next(MainActivity.class);
        MainActivity main = launch(MainActivity.class, new Intent(app, MainActivity.class).putExtra("fragNum", 3));
        assertEquals(server.cusPhone, ((TextView) main.findViewById(R.id.service_phone)).getText().toString());
        // the view made again on the same fragment asks the server again
        server.cusPhone = "400-100-8085";
        Fragment tab = main.getSupportFragmentManager().findFragmentById(R.id.frame);
        // Detach and attach rebuild the fragment's view without a new fragment, and the new view
        // shows the changed phone.
        main.getSupportFragmentManager().beginTransaction().detach(tab).commitNow();
        main.getSupportFragmentManager().beginTransaction().attach(tab).commitNow();
        assertEquals("400-100-8085", ((TextView) main.findViewById(R.id.service_phone)).getText().toString());
        server.cusPhone = "400-100-8084";
        click(main.findViewById(R.id.check_update_relativeLayout));
        // With a newer version known, the click starts UpdateService and tells the user so.
        assertEquals("正在下载新版本，可通过通知栏查看", toast());
        Intent download = shadowOf(app).getNextStartedService();
        assertEquals(UpdateService.class.getName(), download.getComponent().getClassName());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // a phone with its storage in
        // Created and started by hand, since Robolectric only records the started service.
        Robolectric.buildService(UpdateService.class, download).create().startCommand(0, 1);
        Intent[] install = new Intent[1];
        // When the download completes, the service opens the package installer intent, checked
        // below for action, MIME type and a non-empty file.
        waitFor(() -> (install[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, install[0].getAction());
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        assertTrue(new File(install[0].getData().getPath()).length() > 0);
        // Back to the current version; the broadcast makes the app check again, and updateStatus 0
        // means no update.
        server.apkVersion = 1;
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> app.updateStatus == 0);
        click(main.findViewById(R.id.check_update_relativeLayout));
        assertEquals("已是最新版本", toast());
        // Without a network the button refuses with its own toast.
        app.hasNet = false;
        click(main.findViewById(R.id.check_update_relativeLayout));
        assertEquals("未检测到网络", toast());
    }

    @Test
    public void myInfoFeedbackAndExit() throws Exception {
        signedUpUser("13940000024", "吴九", "110101199001000024");
        MainActivity main = main(3);
        click(main.findViewById(R.id.problem_relativeLayout));
        next(FeedBackActivity.class);
        // The key store PIN is changed so the exit below can be seen to put it back.
        assertTrue(app.certSupport.changeJHardPin("Aa111111", "Bb222222"));
        click(main.findViewById(R.id.exit_relativeLayout));
        assertEquals("确定要退出应用吗？", dialogText(R.id.content));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.line_ok));
        next(BindPhoneActivity.class);
        // After exit the phone number is cleared, the key store accepts Aa111111 again and the
        // stored PIN decrypts to it.
        assertTrue(app.getSharedPreferences("SP", Context.MODE_PRIVATE).getString("phoneNum", "").isEmpty());
        assertTrue(app.certSupport.verifyPwd("", "Aa111111"));
        assertEquals("Aa111111", EncryptUtil.decrypt(EncryptUtil.getPinEncryptData(app)));
    }

    /** Each batch deletes the rows it uploaded and keeps those still waiting for the next one. */
    @Test
    public void uploadsOfflineLog() {
        signedUpUser("13940000025", "郑十", "110101199001000025");
        startApp();
        // Waits until the start screen has routed on; peek leaves the intent in place.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        DBManager db = new DBManager(app);
        // 101 rows, more than one batch, which the empty-reply case below counts as two.
        for (int i = 0; i < 101; i++) {
            db.addBusinessLog(log("LOG13940000025", i));
        }
        // startUpLog only records an UploadLogService intent; the services below are built from it
        // with different paths.
        app.startUpLog(app);
        Intent upload = shadowOf(app).getNextStartedService();
        assertEquals(server.caUrl() + "businessLogUP", upload.getStringExtra("uploadLogPath"));
        // a server that does not answer the upload: the rows stay
        Intent broken = new Intent(upload).putExtra("uploadLogPath", server.caUrl() + "noSuchEndpoint");
        ServiceController<UploadLogService> failed = Robolectric.buildService(UploadLogService.class, broken).create();
        failed.startCommand(0, 1);
        waitFor(() -> shadowOf(failed.get()).isStoppedBySelf());
        assertEquals(101, db.queryBusinessLogCount());
        // a server answering each of the two batches with an empty body: each failure restarts the upload
        Intent empty = new Intent(upload).putExtra("uploadLogPath", server.caUrl() + "getCancelCerts");
        Robolectric.buildService(UploadLogService.class, empty).create().startCommand(0, 1);
        int[] restarts = {0};
        // Each failed batch makes the service start itself again; the counter adds each newly
        // recorded start, and the wait ends at two, one per batch.
        waitFor(() -> (restarts[0] += shadowOf(app).getNextStartedService() != null ? 1 : 0) == 2);
        // restarted by the system after its process was killed (no intent): it stops
        UploadLogService restarted = Robolectric.buildService(UploadLogService.class).create().get();
        // A null intent, as after a process restart, makes the service stop without uploading.
        restarted.onStartCommand(null, 0, 1);
        waitFor(() -> shadowOf(restarted).isStoppedBySelf());
        assertEquals(101, db.queryBusinessLogCount());
        // The real endpoint removes every row, and the server then holds all 101 under this
        // serial.
        ServiceController<UploadLogService> ok = Robolectric.buildService(UploadLogService.class, upload).create();
        ok.startCommand(0, 1);
        waitFor(() -> shadowOf(ok.get()).isStoppedBySelf());
        assertEquals(0, db.queryBusinessLogCount());
        assertEquals(101, server.logs.stream().filter(l -> "LOG13940000025".equals(l.certSn)).count());
    }

    @Test
    public void networkWatcher() {
        signedUpUser("13940000026", "钱一", "110101199001000026");
        DBManager db = new DBManager(app);
        // One row waiting, so going online has something to upload.
        db.addBusinessLog(log("LOG13940000026", 0));
        server.apkVersion = 2;
        // A mobile EDGE connection sets netType to 1 but leaves hasNet false, and no upload
        // service starts.
        netUp(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE);
        waitFor(() -> app.netType == 1 && !app.hasNet);
        assertNull(shadowOf(app).peekNextStartedService());
        netUp(ConnectivityManager.TYPE_WIFI, 0);
        // Wi-Fi brings all of it: hasNet, the update found, SystemInfo rows from the server, and
        // the upload service started.
        waitFor(() -> app.hasNet && app.updateStatus == 1 && db.querySystemInfoCount() > 0
                && shadowOf(app).peekNextStartedService() != null);
        assertTrue(app.isHaveNewVersion);
        // searchSystemInfo reads the row stored when the network came up.
        assertEquals("业务演示系统", app.searchSystemInfo("bizdemo").getSystemName());
        Intent upload = shadowOf(app).getNextStartedService();
        assertEquals(UploadLogService.class.getName(), upload.getComponent().getClassName());

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null); // the network lost, before the watcher hears of it
        // checkcurrentNet asks the connectivity service directly, so it sees the loss before any
        // broadcast.
        assertFalse(app.checkcurrentNet());
        netUp(ConnectivityManager.TYPE_WIFI, 0);
        waitFor(() -> app.hasNet);
        shadowOf(cm).setActiveNetworkInfo(null); // lost again, and the watcher hears of it
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // After the broadcast hasNet is cleared and netType is set to -1 for no network.
        waitFor(() -> !app.hasNet && app.netType == -1);
    }

    /** The app started (once), then Android's CONNECTIVITY_CHANGE broadcast for an active network of this type. */
    private void netUp(int type, int subtype) {
        // A pending started activity means the app was already started here; the check keeps netUp
        // from starting it twice.
        if (shadowOf(app).peekNextStartedActivity() == null) {
            startApp();
            waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        }
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type,
                subtype, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    private static BusinessLog log(String certSn, int i) {
        BusinessLog log = new BusinessLog();
        // The id is the serial plus the index, so the 101 rows in uploadsOfflineLog stay distinct.
        log.setId(certSn + "-" + i);
        log.setCertSn(certSn);
        log.setSystemFlag("bizdemo");
        log.setOperatationName("签名");
        log.setBusDes("业务" + i);
        log.setOptType("0");
        // The index gives minutes i / 60 and seconds i % 60, so i = 75 gives 01:15, distinct for
        // each i below 3600.
        log.setOptTime(String.format("2026-01-05 10:%02d:%02d", i / 60, i % 60));
        log.setIsUp("0");
        return log;
    }
}
