/*
 * Scans QR codes with the camera and, based on the decoded text, runs one of four flows: a
 * password-free login when the text is not a URL, or an encrypt, decrypt or sign exchange when it
 * is. Camera setup follows the surface lifecycle. onResume either opens the camera at once or
 * waits for surfaceCreated, and initCamera builds the decode handler and the crop rectangle. For
 * URL flows, a convert method fetches job details from the scanned address, checkIsUse checks that
 * the application is registered, and then a crypto step and a send step post the outcome back. The
 * steps pass results through instance fields, chiefly flag and errmsg, which each step sets and
 * the next reads, and every branch of handleDecode finishes the activity.
 */
package com.dalretro.miyaobao.Activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import cn.com.talvevo.ida.util.pki.cert.X509Cert;
import cn.com.talvevo.ida.util.pki.encoders.Base64;
import cn.com.talvevo.mctk.crypto.exception.PNXCryptoException;

import com.google.zxing.Result;
import com.dalretro.miyaobao.R;
import com.dalretro.miyaobao.certutil.HttpUtil;
import com.dalretro.miyaobao.data.SystemInfo;
import com.dalretro.miyaobao.ui.DlgWait;
import com.dalretro.miyaobao.ui.MessageBox;
import com.dalretro.miyaobao.util.ScanUtil;
import com.dalretro.miyaobao.vo.Permission;
import com.dalretro.miyaobao.vo.ResultValue;
import com.dalretro.miyaobao.zxing.camera.CameraManager;
import com.dalretro.miyaobao.zxing.utils.BeepManager;
import com.dalretro.miyaobao.zxing.utils.CaptureActivityHandler;
import com.dalretro.miyaobao.zxing.utils.InactivityTimer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements SurfaceHolder.Callback so that the camera driver is opened only once the preview
 * surface exists.
 */
public class ScanActivity extends BaseActivity implements SurfaceHolder.Callback {
    private SurfaceView scanPreview = null;//预览区域
    private RelativeLayout scanContainer;//整个扫描框布局区域
    private RelativeLayout scanCropView;//扫描框布局区域
    private ImageView scanLine;//扫描线
    /**
     * Drives the decode loop. It is created in initCamera, stopped and cleared in onPause, and
     * handed out by getHandler, so it is null whenever the camera is not running.
     */
    private CaptureActivityHandler handler;
    private InactivityTimer inactivityTimer;
    private BeepManager beepManager;
    private CameraManager cameraManager;//用于处理相机硬件逻辑的工具类,方便其他类的调用来控制相机
    private static final String TAG = ScanActivity.class.getSimpleName();

    private String gateway_ip;  //网关地址

    /**
     * Filled by convertUrlData, either Base64-decoded from the job text or taken as its raw bytes,
     * and then signed by the P1 or P7 signing method.
     */
    byte[] srcDataBytes = null;//需要签名的源文数据
    String rs;//签名结果信息

    /**
     * Both sign types stay null until convertUrlData copies them from the fetched job, and getSign
     * compares them against the empty string to pick a signing format.
     */
    String sm2SignType = null;
    String rsaSignType = null;
    /**
     * Set to SM3 in initData for SM2 keys and set again by getSign before each signature, so the
     * signers always see the value chosen for the current key.
     */
    String digestAlg = "";
    String pubCert = "";

    String operationName = "";
    String busDes = "";
    /**
     * Passed unchanged to ScanUtil.handleCertAppLogs by every successful flow; nothing in this
     * class assigns it another value.
     */
    String optType = "0";       //操作结果

    private Rect mCropRect = null;

    private boolean isHasSurface = false;

    /**
     * Holds the callback address returned by a fetch step, which the send methods post to.
     * handleDecode uses a local variable of the same name for the scanned address itself.
     */
    String url = null;

    /**
     * uniqueId, key and cipher carry the encrypt and decrypt jobs: convert methods fill them from
     * the server reply, getCipher and getKey transform them, and the send methods post them back.
     */
    String uniqueId = "";
    String key = "";
    String cipher = "";
    /**
     * Shared outcome of the most recent step. Fetch, registration check, crypto and send steps
     * each set it, and handleDecode branches on it after each stage.
     */
    boolean flag = false;
    /**
     * Reset to empty at the start of every decode so that failure dialogs show only the message
     * from the current scan.
     */
    String errmsg = "";

    /**
     * Parsed sign job. It is set to null on every fetch failure in convertUrlData, which is what
     * the sign branch of handleDecode checks before going on.
     */
    Permission permission = null;
    String saveCertappLogs = "saveCertappLogs";

    String QRStr = "";      //二维码解析出的字符串
    String msg = "";        //扫码免密登录成功，失败返回信息

    String systemFlag = ""; //应用名称
    /**
     * Holds only a relative name until initData prefixes it with app.caPath; running initData
     * again would prefix it a second time.
     */
    private String getIsUse = "getIsUseByAppId"; //查询应用是否注册

    Handler sealHandler = null;
    /**
     * Picks SM3 as the default digest for SM2 keys, builds the full address of the registration
     * query, and creates sealHandler.
     */
    @Override
    protected void initData() {
        super.initData();
        // indexOf returning anything other than -1 means the key type string contains "SM2"
        // anywhere in it.
        if (app.cert.getCertEntry().getKeyType().indexOf("SM2") != -1) {
            digestAlg = "SM3";
        }

        getIsUse = app.caPath +  getIsUse;
        //签章消息发送状态框
        sealHandler = new Handler() {
            // Ignores the message contents. It posts to the UI thread a toast whose text depends
            // on flag and errmsg, then closes the activity.
            public void handleMessage(Message msg) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        if (flag) {
                            Toast.makeText(context, "消息已发送!" + errmsg, Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(context, "消息发送发送失败，错误信息：" + errmsg, Toast.LENGTH_LONG).show();
                        }
                        finish();
                    }
                });
            }
        };
    }

    /**
     * Sets the layout, makes the crop box a square sized from the screen width, and starts the
     * looping scan-line animation.
     */
    @Override
    protected void initView() {
        super.initView();

        //该Activity下常亮
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_scan);

        scanPreview = findViewById(R.id.capture_preview);
        scanContainer = findViewById(R.id.capture_container);
        scanCropView = findViewById(R.id.capture_crop_view);
        ViewGroup.LayoutParams layoutParams = scanCropView.getLayoutParams();
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        //这里是获取扫描区域的比例
        int width = (int) (metrics.widthPixels * 0.68);
        // The same value is used for width and height, so the crop box is square. For example, a
        // 1080-pixel-wide screen gives (int)(1080 × 0.68) = 734 pixels per side.
        layoutParams.width = width;
        layoutParams.height = width;
        scanLine = findViewById(R.id.capture_scan_line);

        //监听扫描的生命周期
        inactivityTimer = new InactivityTimer(this);
        //绑定扫描播放声音和震动
        beepManager = new BeepManager(this);
        //扫描线动画效果
        TranslateAnimation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.90f);
        // The line moves from the top of its parent down to 90% of the parent's height over 4.5
        // seconds, then jumps back to the top and repeats forever.
        animation.setDuration(4500);
        animation.setRepeatCount(Animation.INFINITE);
        animation.setRepeatMode(Animation.RESTART);
        scanLine.startAnimation(animation);
    }


    /**
     * A new CameraManager is built on every resume, and handler is cleared so that initCamera
     * creates a fresh decode handler for it.
     */
    @Override
    protected void onResume() {
        super.onResume();

        cameraManager = new CameraManager(getApplication());//这个方法做相机的硬件监听
        handler = null;

        //相机初始化的操作
        if (isHasSurface) {
            //surface已存在时直接初始化相机
            initCamera(scanPreview.getHolder());
        } else {
            //增加SurfaceHolder接口回调
            scanPreview.getHolder().addCallback(this);
        }

        // The inactivity timer is resumed after the camera path is chosen, pairing with the
        // onPause call below.
        inactivityTimer.onResume();
    }


    @Override
    protected void onPause() {
        // The decode handler is stopped and cleared first, before the timer, the beep player and
        // the camera driver are shut down.
        if (handler != null) {
            handler.quitSynchronously();
            handler = null;
        }
        inactivityTimer.onPause();
        beepManager.close();
        cameraManager.closeDriver();
        // The callback is removed only while no surface exists, which mirrors the case where
        // onResume registered it instead of opening the camera.
        if (!isHasSurface) {
            scanPreview.getHolder().removeCallback(this);
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Shuts the inactivity timer down fully here, whereas onPause only pauses it.
        inactivityTimer.shutdown();
        super.onDestroy();
    }


    /**
     * 处理扫描结果
     * @param result
     * @param barcode
     */
    public void handleDecode(final Result result, Bundle barcode) {
        // Handles one decoded result. It first signals activity and plays the beep, then picks a
        // flow from the decoded text.
        inactivityTimer.onActivity();
        beepManager.playBeepSoundAndVibrate();
        errmsg = "";
        // A null from ScanUtil.getUrl selects the login path below. Otherwise a keyword inside the
        // URL picks the encrypt, decrypt or sign path.
        final String url = ScanUtil.getUrl(result.getText());//获取相关url地址，后续进行分析
        if (url == null) {
            //二维码扫描信息不是url地址格式
            QRStr = result.getText();

            // Empty decoded text skips every network step and just reports that the scan was not
            // valid.
            if(!QRStr.isEmpty()){
                // With an RSA certificate, one wait step parses the code, looks up the application
                // name, checks registration and calls QRAuth with the certificate alias and
                // password.
                if (app.cert.getCertAlg().contains("RSA")) {
                    //证书为RSA格式
                    new DlgWait().showWait(context, "扫描完成，正在获取信息", new DlgWait.WaitDo() {
                        public void waitDo() {
                            try {
                                app.authAskSupport.ScanedQRcode(QRStr);                                 //二维码扫描解析
                                systemFlag = app.authAskSupport.GetAppNameFromQRStr(QRStr);    //获取应用名称
                                // checkIsUse sets flag. When the application is unregistered,
                                // returning here leaves flag false and msg set, and the dialog
                                // below reports the failure.
                                checkIsUse();//查询是否注册应用
                                if(!flag){
                                    msg = "应用未在密钥宝进行登记";
                                    return;
                                }

                                app.authAskSupport.QRAuth(QRStr, app.cert.getAilas(), app.certPwd, "");  //密钥宝免密登录
                                msg = "认证登录成功";        //免密登录成功返回信息
                                operationName = "身份认证";  //操作名称
                                busDes = "网关登录";         //操作描述
                                flag = true;
                            }catch (Exception e){
                                msg = e.getLocalizedMessage();
                                flag = false;
                            }
                        }
                    });
                    // Reads the flag and msg values that waitDo set. Only a successful login is
                    // written to the application log.
                    if(flag){
                        ScanUtil.handleCertAppLogs(context,app, systemFlag, operationName, busDes, optType);
                        new MessageBox().ShowDialog(context, "提示",msg);
                    }else{
                        new MessageBox().ShowDialog(context, "提示", "认证登录失败"+msg);
                    }
                }else {
                    //证书非RSA格式，先进行网关身份认证
                    new DlgWait().showWait(context, "扫描完成，正在身份认证", new DlgWait.WaitDo() {
                        public void waitDo() {
                            try {
                                // The gateway address is the text before the first comma, so
                                // "abc,def" gives "abc". Text with no comma makes substring throw,
                                // and the catch below turns that into a failed authentication
                                // carrying the exception message.
                                gateway_ip = QRStr.substring(0, QRStr.indexOf(","));                    //获取网关地址
                                // The gateway port is fixed at 443.
                                app.authAskSupport.authLogin(gateway_ip, 443, app.cert.getAilas(), app.certPwd);  //网关地址、端口、证书别名、证书密码
                                systemFlag = app.authAskSupport.GetAppNameFromQRStr(QRStr);    //获取应用名称
                                checkIsUse();//查询是否注册应用
                                if(!flag){
                                    msg = "应用未在密钥宝进行登记";
                                    return;
                                }
                                msg = "身份认证成功";   //免密登录成功返回信息
                                operationName = "身份认证";  //操作名称
                                busDes = "网关登录";         //操作描述
                                flag = true;
                            }catch (Exception e){
                                msg = e.getLocalizedMessage();
                                flag = false;
                            }
                        }
                    });
                    //身份认证通过后进行免密登录
                    if(flag){
                        // The second wait step runs only after gateway authentication and the
                        // registration check have both succeeded. It keeps the msg and operation
                        // names set by the first step.
                        new DlgWait().showWait(context, "扫描完成，正在获取信息", new DlgWait.WaitDo() {
                            public void waitDo() {
                                try {
                                    app.authAskSupport.ScanedQRcode(QRStr);                                 //二维码扫描解析
                                    app.authAskSupport.qrAuthorize(QRStr, "");                              //密钥宝免密登录
                                    flag = true;
                                }catch (Exception e){
                                    msg = e.getLocalizedMessage();
                                    flag = false;
                                }
                            }
                        });
                        if(flag){
                            ScanUtil.handleCertAppLogs(context,app, systemFlag, operationName, busDes, optType);
                            new MessageBox().ShowDialog(context, "提示",msg);
                        }else{
                            new MessageBox().ShowDialog(context, "提示", "应用登录失败"+msg);
                        }
                    }else {
                        new MessageBox().ShowDialog(context, "提示", "身份认证失败"+msg);
                    }
                }
            }else {
                new MessageBox().ShowDialog(context, "提示", "扫描信息非指定有效信息!");
            }
            // Every login outcome, including an empty scan, closes the scanner after its dialog is
            // shown.
            finish();
            return;
        } else if (url.indexOf("mGetEncryptInfoUrl") > 0) {//扫描加密地址
            // Fills url, uniqueId, systemFlag, busDes and key from the server before the
            // registration check uses systemFlag.
            convertEncryptUrlData(url);
            checkIsUse();
            if(flag){
                // Encryption and posting the result happen inside one wait step, and only when the
                // application is registered.
                new DlgWait().showWait(context, "扫描完成，正在加密", new DlgWait.WaitDo() {
                    public void waitDo() {
                        getCipher();
                        sendEncryptResult();
                    }
                });
            }

            if(flag){
                ScanUtil.handleCertAppLogs(context,app, systemFlag, operationName, busDes, optType);
                new MessageBox().ShowDialog(context, "提示", msg);
            }else{
                new MessageBox().ShowDialog(context, "提示", "加密失败："+errmsg);
            }
            finish();
        } else if (url.indexOf("mGetDecryptInfoUrl") > 0) {//扫描解密地址
            // Fills url, uniqueId, systemFlag, busDes and cipher, which getKey then decrypts.
            convertDecryptUrlData(url);
            checkIsUse();
            if(flag){
                new DlgWait().showWait(context, "扫描完成，正在解密", new DlgWait.WaitDo() {
                    public void waitDo() {
                        getKey();
                        sendDecryptResult();
                    }
                });
            }

            if(flag){
                ScanUtil.handleCertAppLogs(context,app, systemFlag, operationName, busDes, optType);
                new MessageBox().ShowDialog(context, "提示", msg);
            }else{
                new MessageBox().ShowDialog(context, "提示", "解密失败："+errmsg);
            }
            finish();
        } else {//扫描签名地址
            // Any URL without the encrypt or decrypt keyword is treated as a sign job.
            convertUrlData(url);
            // permission is null when the fetch failed, and in that case no registration check or
            // signing is attempted.
            if (permission != null) {
                checkIsUse();
                if(flag){
                    new DlgWait().showWait(context, "扫描完成，正在签名", new DlgWait.WaitDo() {
                        public void waitDo() {
                            getSign();
                            sendSignResult();
                        }
                    });
                }
            }

            if(flag){
                ScanUtil.handleCertAppLogs(context,app, systemFlag, operationName, busDes, optType);
                new MessageBox().ShowDialog(context, "提示", msg);
            }else{
                new MessageBox().ShowDialog(context, "提示", "签名失败："+errmsg);
            }
            finish();
        }
    }


    //签名方法
    public void getSign() {
        // Two empty sign types give an attached PKCS#7-style signature with the key's default
        // digest. Two non-empty types pick the type matching the key, where "P1" selects the P1
        // signer. Exactly one empty type is rejected. null does not equal "", so types that were
        // never set count as non-empty here.
        if ("".equals(sm2SignType) && "".equals(rsaSignType)) {//未指定签名类型
            if (app.cert.getCertEntry().getKeyType().indexOf("SM2") != -1) {
                permission.secretType = "SM2";
                digestAlg = "SM3";
            } else {
                permission.secretType = "RSA";
                digestAlg = "SHA256";
            }
            getSignResultByP7("ATTACH");
            // The digest name is recorded on the job after signing, while the signer already
            // received it through the digestAlg field.
            permission.digestAlg = digestAlg;
        } else if (!"".equals(sm2SignType) && !"".equals(rsaSignType)) {
            if (app.cert.getCertEntry().getKeyType().indexOf("SM2") != -1) {
                permission.secretType = "SM2";
                digestAlg = "SM3";
                if ("P1".equals(sm2SignType)) {
                    getSignResultByP1();
                } else {
                    getSignResultByP7(sm2SignType);
                }
            } else {
                permission.secretType = "RSA";
                digestAlg = "SHA256";
                if ("P1".equals(rsaSignType)) {
                    getSignResultByP1();
                } else {
                    getSignResultByP7(rsaSignType);
                }
            }
            permission.digestAlg = digestAlg;
        } else {
            // Signing is skipped, so the send step reports failure with this message.
            flag = false;
            errmsg = "SM2和RSA签名类型参数错误";
        }
    }

    //加密密钥
    public void getCipher() {
        // Encrypts key only for SM2 certificates, and the key must be 24 characters whose first 8
        // equal its last 8. For example, "AAAAAAAABBBBBBBB" followed by "AAAAAAAA" passes, and its
        // first 16 characters "AAAAAAAABBBBBBBB" are encrypted.
        try {
            if (app.cert.getCertEntry().getKeyType().indexOf("SM2") != -1) {
                if (key.length() == 24) {
                    if (key.substring(0, 8).equals(key.substring(16))) {
                        key = key.substring(0, 16);

                        //解析加密证书
                        X509Cert x509Cert = new X509Cert(app.cert.getCertEntry().getBase64EncCert().getBytes());
                        byte[] pbKey = x509Cert.getPublicKey().getKey();
                        //密钥宝的SM2加密，传入公钥
                        byte[] secureBytes = app.sysCrypto.asySMEncrpt(key.getBytes(), pbKey);
                        // The encrypted bytes are Base64-encoded to text so they can be posted as
                        // a form value.
                        cipher = new String(Base64.encode(secureBytes));

                        // The cached certificate password is cleared once it is no longer needed,
                        // here and after each private-key operation below.
                        app.certPwd = null;      //清除证书密码
                        flag = true;
                    } else {
                        flag = false;
                        errmsg = "原文格式错误,请调整为ABA格式";
                    }
                } else {
                    flag = false;
                    errmsg = "原文长度错误，请确认长度为24";
                }
            } else {
                flag = false;
                errmsg = "请选择SM2证书加密";
            }
        } catch (Exception e) {
            e.printStackTrace();
            flag = false;
            errmsg = "加密失败";
        }
    }

    //解密
    public void getKey() {
        // Reverses getCipher. It decrypts cipher with the certificate's private key and then
        // appends the first 8 characters back, so a 16-character result "AAAAAAAABBBBBBBB" becomes
        // the 24-character form. A result shorter than 8 characters throws and is reported as a
        // decryption failure.
        try {
            byte[] secureBytes = app.sysCrypto.asyDecrypt(cipher, app.cert.getAilas(), app.certPwd);
            key = new String(secureBytes);
            key = key + key.substring(0, 8);
            app.certPwd = null;
            flag = true;
        } catch (Exception e) {
            e.printStackTrace();
            flag = false;
            errmsg = "解密失败";
        }
    }


    /**
     * Signs srcDataBytes through app.pKCS1Signer with the current digestAlg and cached password.
     * It stores the Base64 signature and the Base64 signer certificate in permission, then clears
     * the password. A PNXCryptoException sets flag to false and errmsg to the exception's
     * description.
     */
    public void getSignResultByP1() {
        try {
            app.pKCS1Signer.setDigestAlg(digestAlg);
            app.pKCS1Signer.setCertPwd(app.certPwd);
            byte[] sign = app.pKCS1Signer.sign(srcDataBytes, app.cert.getAilas());
            pubCert = app.cert.getCertEntry().getBase64Cert();
            rs = new String(Base64.encode(sign));
            permission.sign = rs;
            permission.pubCert = pubCert;
            app.certPwd = null;
            flag = true;
        } catch (PNXCryptoException e) {
            e.printStackTrace();
            flag = false;
            errmsg = e.getErrorDesc();
        }
    }

    /**
     * Signs srcDataBytes through app.pKCS7Signer using the given sign type ("ATTACH" or the type
     * from the job), the current digestAlg and the cached password. Only the Base64 signature is
     * stored in permission, with no separate certificate. Crypto errors set flag to false and
     * errmsg from the exception.
     */
    public void getSignResultByP7(String signType) {
        try {
            app.pKCS7Signer.setSignType(signType);
            app.pKCS7Signer.setDigestAlg(digestAlg);
            app.pKCS7Signer.setCertPwd(app.certPwd);
            byte[] sign = app.pKCS7Signer.sign(srcDataBytes, app.cert.getAilas());
            rs = new String(Base64.encode(sign));
            permission.sign = rs;
            app.certPwd = null;
            flag = true;
        } catch (PNXCryptoException e) {
            e.printStackTrace();
            flag = false;
            errmsg = e.getErrorDesc();
        }
    }

    /**
     * Posts the serialized job as "data" to the callback url, with resultCode "0" if signing
     * succeeded and "1" if it did not. On success the reply is parsed, and a server resultCode of
     * "0" sets the operation name and success message; other replies or errors set flag to false.
     * On the failure path the reply is ignored, and the method itself shows errmsg and closes the
     * activity.
     */
    public void sendSignResult() {
        if (flag) {
            Map<String, String> map = new HashMap<String, String>();
            map.put("resultCode", "0");
            map.put("data", permission.toString());
            try {
                String data = new HttpUtil().post(url, map);
                if (data != null && data.length() != 0) {
                    ResultValue result = new ResultValue(data);
                    if (result.getResultCode().equals("0")) {
                        flag = true;
                        errmsg = result.getErrMsg();
                        operationName = "数字签名";
                        msg = "签名成功";
                    } else {
                        flag = false;
                        errmsg = result.getErrMsg();
                    }
                } else {
                    flag = false;
                    errmsg = "网络传输错误！";
                }
            } catch (HttpException e) {
                e.printStackTrace();
                flag = false;
                errmsg = "网络传输错误!";
            } catch (IOException e) {
                e.printStackTrace();
                flag = false;
                errmsg = "IO错误!";
            } catch (JSONException e) {
                e.printStackTrace();
                flag = false;
                errmsg = "JSON解析异常!";
            }
        } else {
            Map<String, String> map = new HashMap<String, String>();
            map.put("resultCode", "1");
            map.put("data", permission.toString());
            try {
                new HttpUtil().post(url, map);
            } catch (HttpException e) {
                e.printStackTrace();
                flag = false;
                errmsg = "网络传输错误!";
            } catch (IOException e) {
                e.printStackTrace();
                flag = false;
                errmsg = "IO错误!";
            }
            new MessageBox().ShowDialog(context, "提示", errmsg);
            finish();
        }

    }

    /**
     * Same protocol as sendSignResult but posts cipher and uniqueId. A server resultCode of "0"
     * records an encryption success; every other outcome leaves flag false with a message. When
     * encryption had already failed, it reports resultCode "1", shows errmsg and closes the
     * activity.
     */
    public void sendEncryptResult() {
        if (flag) {
            Map<String, String> map = new HashMap<String, String>();
            map.put("resultCode", "0");
            map.put("cipher", cipher);
            map.put("uniqueId", uniqueId);
            try {
                String data = new HttpUtil().post(url, map);
                if (data != null && data.length() != 0) {
                    ResultValue result = new ResultValue(data);
                    if (result.getResultCode().equals("0")) {
                        flag = true;
                        errmsg = result.getErrMsg();
                        operationName = "加密";
                        msg = "加密成功";
                    } else {
                        flag = false;
                        errmsg = result.getErrMsg();
                    }
                } else {
                    flag = false;
                    errmsg = "网络传输错误！";
                }
            } catch (HttpException e) {
                e.printStackTrace();
                flag = false;
                errmsg = "网络传输错误!";
            } catch (IOException e) {
                e.printStackTrace();
                flag = false;
                errmsg = "IO错误!";
            } catch (JSONException e) {
                e.printStackTrace();
                flag = false;
                errmsg = "JSON解析异常!";
            }

        } else {
            Map<String, String> map = new HashMap<String, String>();
            map.put("resultCode", "1");
            map.put("cipher", cipher);
            map.put("uniqueId", uniqueId);
            try {
                new HttpUtil().post(url, map);
            } catch (HttpException e) {
                e.printStackTrace();
                flag = false;
                errmsg = "网络传输错误!";
            } catch (IOException e) {
                e.printStackTrace();
                flag = false;
                errmsg = "IO错误!";
            }
            new MessageBox().ShowDialog(context, "提示", errmsg);
            finish();
        }

    }

    /**
     * Same protocol as sendEncryptResult but posts the rebuilt 24-character key with uniqueId. A
     * server resultCode of "0" records a decryption success. When decryption had failed, it
     * reports resultCode "1", shows errmsg and closes the activity.
     */
    public void sendDecryptResult() {
        if (flag) {
            Map<String, String> map = new HashMap<String, String>();
            map.put("resultCode", "0");
            map.put("key", key);
            map.put("uniqueId", uniqueId);
            try {
                String data = new HttpUtil().post(url, map);
                if (data != null && data.length() != 0) {
                    ResultValue result = new ResultValue(data);
                    if (result.getResultCode().equals("0")) {
                        flag = true;
                        errmsg = result.getErrMsg();
                        operationName = "解密";
                        msg = "解密成功";
                    } else {
                        flag = false;
                        errmsg = result.getErrMsg();
                    }
                } else {
                    flag = false;
                    errmsg = "网络传输错误！";
                }
            } catch (HttpException e) {
                e.printStackTrace();
                flag = false;
                errmsg = "网络传输错误!";
            } catch (IOException e) {
                e.printStackTrace();
                flag = false;
                errmsg = "IO错误!";
            } catch (JSONException e) {
                e.printStackTrace();
                flag = false;
                errmsg = "JSON解析异常!";
            }
        } else {
            Map<String, String> map = new HashMap<String, String>();
            map.put("resultCode", "1");
            map.put("key", key);
            map.put("uniqueId", uniqueId);
            try {
                new HttpUtil().post(url, map);
            } catch (HttpException e) {
                e.printStackTrace();
                flag = false;
                errmsg = "网络传输错误!";
            } catch (IOException e) {
                e.printStackTrace();
                flag = false;
                errmsg = "IO错误!";
            }
            new MessageBox().ShowDialog(context, "提示", errmsg);
            finish();
        }

    }

    //url连接分析
    public void convertUrlData(final String getDataUrl) {
        // Fetches the sign job from the scanned address with no form values. The errMsg field of a
        // reply with resultCode "0" carries the job, which is parsed into Permission, and its url
        // then replaces the callback address. Success leaves flag unchanged, because checkIsUse
        // sets it next.
        new DlgWait().showWait(context, "扫描完成，正在获取信息", new DlgWait.WaitDo() {
            public void waitDo() {
                String data = null;
                try {
                    data = new HttpUtil().post(getDataUrl, null);
                    if (data != null) {
                        ResultValue result = new ResultValue(data);
                        if (result.getResultCode().equals("0")) {
                            permission = new Permission(result.getErrMsg());
                            url = permission.url;
                            systemFlag = permission.systemFlag;
                            busDes = permission.busDes;
                            sm2SignType = permission.sm2;
                            rsaSignType = permission.rsa;
                            // isBase64 "1" means the job text is Base64 and must be decoded to the
                            // bytes to sign. Any other value signs the text's own bytes.
                            if ("1".equals(permission.isBase64)) {
                                srcDataBytes = Base64.decode(permission.txt);
                            } else {
                                srcDataBytes = permission.txt.getBytes();
                            }
                        } else {
                            flag = false;
                            errmsg = result.getErrMsg();
                            permission = null;
                        }
                    } else {
                        // A null reply is reported as an expired code, and permission is cleared
                        // so that the sign branch stops.
                        flag = false;
                        errmsg = "签名数据为空<二维码超时>";
                        permission = null;
                    }
                } catch (HttpException e) {
                    e.printStackTrace();
                    flag = false;
                    errmsg = "网络通信异常";
                    permission = null;
                } catch (IOException e) {
                    e.printStackTrace();
                    flag = false;
                    errmsg = "网络通信异常";
                    permission = null;
                } catch (JSONException e) {
                    e.printStackTrace();
                    flag = false;
                    errmsg = "数据转换异常";
                    permission = null;
                }
            }
        });
    }

    /**
     * Fetches an encrypt job from the scanned address. On resultCode "0" the errMsg field is
     * parsed as JSON, and url, uniqueId, systemFlag, busDes and key are read from it, with a
     * missing field raising JSONException. A null reply is treated as an expired code, and network
     * or JSON errors set flag to false with a message.
     */
    public void convertEncryptUrlData(final String getDataUrl) {
        new DlgWait().showWait(context, "扫描完成，正在获取信息", new DlgWait.WaitDo() {
            public void waitDo() {
                String data = null;
                try {
                    data = new HttpUtil().post(getDataUrl, null);
                    if (data != null) {
                        ResultValue result = new ResultValue(data);
                        if (result.getResultCode().equals("0")) {
                            JSONObject jsonObject = new JSONObject(result.getErrMsg());
                            url = jsonObject.getString("url");
                            uniqueId = jsonObject.getString("uniqueId");
                            systemFlag = jsonObject.getString("systemFlag");
                            busDes = jsonObject.getString("busDes");
                            key = jsonObject.getString("key");
                        } else {
                            flag = false;
                            errmsg = result.getErrMsg();
                        }
                    } else {
                        flag = false;
                        errmsg = "<二维码超时>";
                        permission = null;
                    }
                } catch (HttpException e) {
                    e.printStackTrace();
                    flag = false;
                    errmsg = "网络通信异常";
                } catch (IOException e) {
                    e.printStackTrace();
                    flag = false;
                    errmsg = "网络通信异常";
                } catch (JSONException e) {
                    e.printStackTrace();
                    flag = false;
                    errmsg = "数据转换异常";
                }
            }
        });
    }

    /**
     * Same as convertEncryptUrlData except that the reply supplies cipher instead of key, ready
     * for getKey to decrypt.
     */
    public void convertDecryptUrlData(final String getDataUrl) {
        new DlgWait().showWait(context, "扫描完成，正在获取信息", new DlgWait.WaitDo() {
            public void waitDo() {
                String data = null;
                try {
                    data = new HttpUtil().post(getDataUrl, null);

                    if (data != null) {
                        ResultValue result = new ResultValue(data);
                        if (result.getResultCode().equals("0")) {
                            JSONObject jsonObject = new JSONObject(result.getErrMsg());
                            url = jsonObject.getString("url");
                            uniqueId = jsonObject.getString("uniqueId");
                            systemFlag = jsonObject.getString("systemFlag");
                            busDes = jsonObject.getString("busDes");
                            cipher = jsonObject.getString("cipher");
                        } else {
                            flag = false;
                            errmsg = result.getErrMsg();
                        }
                    } else {
                        flag = false;
                        errmsg = "<二维码超时>";
                        permission = null;
                    }
                } catch (HttpException e) {
                    e.printStackTrace();
                    flag = false;
                    errmsg = "网络通信异常";
                } catch (IOException e) {
                    e.printStackTrace();
                    flag = false;
                    errmsg = "网络通信异常";
                } catch (JSONException e) {
                    e.printStackTrace();
                    flag = false;
                    errmsg = "数据转换异常";
                }
            }
        });
    }


    /**
     * 查询是否可以进行签名认证
     */
    public void checkIsUse() {
        // Online, it posts systemFlag to the registration query. A JSON "flag" of "0" sets flag to
        // true, and any other value copies "message" into errmsg and sets flag to false. Network
        // and JSON exceptions are only logged, leaving flag unchanged. Offline, a local lookup can
        // only set flag to true, on a matching record, and never sets it to false.
        if (app.hasNet) {
            new DlgWait().showWait(this, "正在查询操作权限", new DlgWait.WaitDo() {
                public void waitDo() {
                    try {
                        Map<String, String> map = new HashMap<String, String>();
                        map.put("systemFlag", systemFlag);
                        String data = new HttpUtil().post(getIsUse, map);
                        if (data != null && !"".equals(data)) {
                            JSONObject jsonObject = new JSONObject(data);
                            if (jsonObject.getString("flag").equals("0")) {

                                flag = true;
                            } else {
                                errmsg = new JSONObject(data).getString("message");
                                flag = false;
                            }
                        } else {
                            // An empty or null reply counts as a transport error.
                            showToast("网络传输错误");
                            flag = false;
                        }
                    } catch (HttpException e) {
                        Log.e(TAG, "网络连接失败", e);
                    } catch (IOException e) {
                        Log.e(TAG, "网络连接失败", e);
                    } catch (JSONException e) {
                        Log.e(TAG, "json解析失败", e);
                    }
                }
            });
        } else {
            SystemInfo systemInfo = app.searchSystemInfo(systemFlag);
            if (systemInfo != null) {
                if (systemFlag.equals(systemInfo.getSystemFlag())) {
                    flag = true;
                }
            }
        }

    }




    /**
     * 初始化相机
     * @param surfaceHolder
     */
    private void initCamera(SurfaceHolder surfaceHolder) {
        // A null holder is rejected outright, and an already open camera is left as it is so that
        // a late surface callback cannot open it twice.
        if (surfaceHolder == null) {
            throw new IllegalStateException("No SurfaceHolder provided");
        }
        //检查相机状态
        if (cameraManager.isOpen()) {
            Log.w(TAG, "initCamera() while already open -- late SurfaceView callback?");
            return;
        }

        try {
            //打开相机驱动，初始化相机
            cameraManager.openDriver(surfaceHolder);
            // An existing handler is reused, but onResume clears it, so each resume normally
            // builds a new one.
            if (handler == null) {
                handler = new CaptureActivityHandler(this, cameraManager, 768);
            }
            // The crop rectangle is computed only after the driver is open, because it needs the
            // camera resolution.
            initCrop();
        } catch (IOException ioe) {
            Log.w(TAG, ioe);
            // Both I/O and runtime failures while opening the camera lead to the same
            // permission-hint dialog.
            displayFrameworkBugMessageAndExit();
        } catch (RuntimeException e) {
            Log.w(TAG, "Unexpected error initializing camera", e);
            displayFrameworkBugMessageAndExit();
        }
    }

    /**
     * Shows an alert about camera access. Pressing OK or cancelling the dialog both return to
     * MainActivity and close this screen.
     */
    private void displayFrameworkBugMessageAndExit() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.app_name));
        builder.setMessage("相机打开出错，请在应用权限中设置允许访问相机");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startActivity(new Intent(context, MainActivity.class));
                finish();
            }
        });

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                startActivity(new Intent(context, MainActivity.class));
                finish();
            }
        });
        builder.show();
    }

    //延迟后重新开始预览
    public void restartPreviewAfterDelay(long delayMS) {
        // Does nothing while the camera is not running, because then there is no handler to
        // receive the restart message.
        if (handler != null) {
            handler.sendEmptyMessageDelayed(R.id.restart_preview, delayMS);
        }
    }


    /**
     * Returns null until initCrop has run after the camera opened.
     */
    public Rect getCropRect() {
        return mCropRect;
    }


    /**
     * 初始化截取的矩形区域
     */
    private void initCrop() {
        // The resolution's y is used as the width and its x as the height, so the two axes are
        // swapped when mapping the on-screen box.
        int cameraWidth = cameraManager.getCameraResolution().y;
        int cameraHeight = cameraManager.getCameraResolution().x;

        /** 获取布局中扫描框的位置信息 */
        int[] location = new int[2];
        scanCropView.getLocationInWindow(location);

        int cropLeft = location[0];
        // Subtracting the status bar height changes the window-based position so that it is
        // measured from the area below the status bar.
        int cropTop = location[1] - getStatusBarHeight();

        int cropWidth = scanCropView.getWidth();
        int cropHeight = scanCropView.getHeight();

        /** 获取布局容器的宽高 */
        int containerWidth = scanContainer.getWidth();
        int containerHeight = scanContainer.getHeight();

        /** 计算最终截取的矩形的左上角顶点x坐标 */
        int x = cropLeft * cameraWidth / containerWidth;
        /** 计算最终截取的矩形的左上角顶点y坐标 */
        int y = cropTop * cameraHeight / containerHeight;

        /** 计算最终截取的矩形的宽度 */
        int width = cropWidth * cameraWidth / containerWidth;
        /** 计算最终截取的矩形的高度 */
        int height = cropHeight * cameraHeight / containerHeight;

        /** 生成最终的截取的矩形 */
        mCropRect = new Rect(x, y, width + x, height + y);
    }

    /**
     * Reads the status bar height resource by reflection on the platform's internal dimension
     * class. Any failure is printed and treated as a height of 0.
     */
    private int getStatusBarHeight() {
        try {
            Class<?> c = Class.forName("com.android.internal.R$dimen");
            Object obj = c.newInstance();
            Field field = c.getField("status_bar_height");
            int x = Integer.parseInt(field.get(obj).toString());
            return getResources().getDimensionPixelSize(x);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }


    //返回按钮
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back asks for confirmation before closing, and returning true consumes the key so the
        // activity stays open until the user confirms.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            MessageBox msgbox = new MessageBox();
            msgbox.inputYesOrNo(this, "确定要取消扫描吗？", new MessageBox.YesDo() {
                public void yesDo() {
                    finish();
                }
            });
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }



    /**
     * SurfaceHolder接口回调方法
     * @param holder
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // A null holder is only logged here, and initCamera then throws IllegalStateException for
        // it.
        if (holder == null) {
            Log.e(TAG, "*** WARNING *** surfaceCreated() gave us a null surface!");
        }
        // Guards against opening the camera again if the callback fires more than once while a
        // surface is already recorded.
        if (!isHasSurface) {
            isHasSurface = true;
            //初始化相机
            initCamera(holder);
        }
    }

    /**
     * Size and format changes need no action.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    /**
     * Clearing the flag makes the next onResume register this callback instead of opening the
     * camera on a surface that no longer exists.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        isHasSurface = false;
    }


    /**
     * Returns null while the camera is not running.
     */
    public Handler getHandler() {
        return handler;
    }

    /**
     * Returns the instance created by the latest onResume, which is replaced each time the
     * activity resumes.
     */
    public CameraManager getCameraManager() {
        return cameraManager;
    }
}
