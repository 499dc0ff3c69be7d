/*
 * Lets another app (through intent extras) or a web page (through a link whose query carries the
 * parameters) have the user pick a certificate and run one of four operations on it: a login
 * credential, a digital signature, envelope encryption or decryption. initData reads the request
 * and initView wires the auth button. A click checks expiry and hold status and then calls
 * business, which runs checkIsUse, verifyDate and verifyPwd in that order. The PIN dialog or the
 * fingerprint callback then stores the certificate and PIN on app and dispatches on authType.
 * Every operation reports through the shared flag field, either as setResult on the incoming
 * intent or by opening redirectPath with flag and message in its query, and then finishes the
 * activity.
 */
package com.dalretro.miyaobao.Activity;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.security.keystore.KeyProperties;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.talvevo.ida.util.pki.encoders.Base64;
import cn.com.talvevo.mctk.cert.exception.PNXCertException;
import cn.com.talvevo.mctk.crypto.exception.PNXCryptoException;

import com.dalretro.miyaobao.R;
import com.dalretro.miyaobao.certutil.HttpUtil;
import com.dalretro.miyaobao.data.SystemInfo;
import com.dalretro.miyaobao.ui.CertView;
import com.dalretro.miyaobao.ui.DlgWait;
import com.dalretro.miyaobao.ui.ISelectCert;
import com.dalretro.miyaobao.ui.MessageBox;
import com.dalretro.miyaobao.util.EncryptUtil;
import com.dalretro.miyaobao.util.FingerprintUtil;
import com.dalretro.miyaobao.util.ScanUtil;
import com.dalretro.miyaobao.vo.PNXSelectCertItem;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpException;
import org.json.JSONException;
import org.json.JSONObject;

public class CertAuthActivity extends BaseActivity implements ISelectCert {
    /**
     * PIN entry dialog; inputPIN builds a new one on every call, and the button handlers dismiss
     * it.
     */
    Dialog alert;
    /**
     * Extras of the launching intent. They are reused as the reply bundle for app callers and stay
     * null for web callers, which is why every write to them is guarded by thirdAppType "0".
     */
    Bundle bundle;
    /**
     * Starts as the launching intent and carries the reply for app callers; on the web path the
     * operation methods replace it with a VIEW intent aimed at redirectPath.
     */
    Intent intent;
    ImageView imageView;//logo
    CertView view_cert;//证书列表
    Button btn_auth;

    String encryptResult;//加密结果
    String decryptResult;//解密结果
    TextView auth_tip, fingerTip;//授权提示、指纹提示信息
    TextView auth_sys;
    TextView auth_type;
    TextView pwdTip;
    /**
     * Holds failure text for most operations, but authOnWg stores the login credential here on
     * success, so its meaning depends on flag.
     */
    String resultMessage;//处理结果
    String secretType;//密钥类型
    private Handler myHandler;
    private String tag = "CertAuthActivity";
    /**
     * Only a path suffix at first; initData prefixes it with app.caPath to form the URL that
     * checkIsUse posts to.
     */
    private String getIsUse = "getIsUseByAppId";
    String saveCertappLogs = "saveCertappLogs";
    /**
     * "0" when the request came with extras, "1" when it came from a link's query, and still "" if
     * there was no intent; only "0" takes the setResult reply path.
     */
    String thirdAppType = "";//第三方应用类型  0 app 1 web页面
    String systemFlag = "";//系统标识
    String systemName = "";//系统名称
    String authType = "";//认证类型

    String busDes = "";//补充信息
    String logoPath = "";//LOGO路径
    /**
     * "P1" selects a PKCS#1 signature; any other non-null value is passed through as the PKCS#7
     * sign type. The RSA field below follows the same rule.
     */
    String sm2SignType = null;//SM2签名类型，P1 或 P7签名类型
    String rsaSignType = null;//RSA签名类型，P1 或 P7签名类型
    String srcDataString = null;//原文
    byte[] srcDataBytes = null;//原文字节数组
    /**
     * Only the exact value "1" makes srcDataString be Base64-decoded into srcDataBytes.
     */
    String isBase64 = null;//原文是否为Base64编码
    /**
     * Only filled from a link's query; the web replies append "?flag=...&message=..." to it.
     */
    String redirectPath = "";//返回应用路径
    /**
     * Certificate chosen in the list, set through selectOtherCert; the expiry check, PIN check and
     * fingerprint flow all read it.
     */
    PNXSelectCertItem certItem = null;//证书项
    String digestAlg = "";//摘要算法
    String signdata = "";//签名的值
    String pubCert = "";//签名证书
    /**
     * Pass/fail value shared by every step: business stops when a step leaves it false, and each
     * operation reads it to choose between the success and failure reply.
     */
    boolean flag = false;
    String operationName = ""; //操作名称
    /**
     * Passed unchanged to ScanUtil.handleCertAppLogs by every operation.
     */
    String optType = "1";//日志参数


    @Override
    protected void initData() {
        super.initData();
        myHandler = new Handler();

        app.initKeyStore(); // 初始化 密钥管理接口
        app.initApp(myHandler, 2); // 初始化应用支持接口
        // Prefixed once per initData call; a second call would prepend caPath again.
        getIsUse = app.caPath + getIsUse;

        //获得界面参数
        intent = getIntent();
        if (intent != null) {
            // Extras present means the caller is another app.
            bundle = intent.getExtras();
            if (bundle != null) {
                thirdAppType = "0";
                systemFlag = bundle.getString("systemFlag");
                systemName = bundle.getString("systemName");
                authType = bundle.getString("authType");
                busDes = bundle.getString("busDes");
                logoPath = bundle.getString("logoPath");

                sm2SignType = bundle.getString("sm2");
                rsaSignType = bundle.getString("rsa");
                srcDataString = bundle.getString("srcDataString");
                isBase64 = bundle.getString("isBase64");
                srcDataBytes = bundle.getByteArray("srcDataBytes");

                // A byte array extra takes precedence. Otherwise srcDataString is Base64-decoded
                // when isBase64 is "1", or else encoded with the platform default charset; if both
                // are missing, srcDataBytes stays null.
                if (srcDataBytes == null) {
                    if ("1".equals(isBase64)) {
                        srcDataBytes = Base64.decode(srcDataString);
                    } else {
                        if (srcDataString != null) {
                            srcDataBytes = srcDataString.getBytes();
                        }
                    }
                }

            } else {
                // With no extras, the parameters are read from the data URI of the launching
                // intent.
                thirdAppType = "1";//web
                Uri uri = intent.getData();
                if (uri != null) {
                    String query = uri.getQuery();
                    // Each parameter value is the raw text after its first "=". For example,
                    // "systemFlag=abc&authType=2" yields systemFlag "abc" and authType "2".
                    String[] arr = query.split("&");
                    for (String item : arr) {
                        if (item.contains("systemFlag=")) {
                            systemFlag = item.substring(item.indexOf("=") + 1);
                        }
                        if (item.contains("systemName=")) {
                            systemName = item.substring(item.indexOf("=") + 1);
                        }
                        if (item.contains("authType=")) {
                            authType = item.substring(item.indexOf("=") + 1);
                        }
                        if (item.contains("busDes=")) {
                            busDes = item.substring(item.indexOf("=") + 1);
                        }
                        if (item.contains("redirectPath=")) {
                            redirectPath = item.substring(item.indexOf("=") + 1);
                        }
                        if (item.contains("srcDataString=")) {
                            srcDataString = item.substring(item.indexOf("=") + 1);
                        }
                        if (item.contains("isBase64=")) {
                            isBase64 = item.substring(item.indexOf("=") + 1);
                        }

                        if (item.contains("logoPath=")) {
                            logoPath = item.substring(item.indexOf("=") + 1);
                        }
                        if (item.contains("sm2=")) {
                            sm2SignType = item.substring(item.indexOf("=") + 1);
                        }
                        if (item.contains("rsa=")) {
                            rsaSignType = item.substring(item.indexOf("=") + 1);
                        }
                    }
                    // No byte array arrives on this path, so srcDataBytes always comes from
                    // srcDataString here, following the same Base64 rule as the app path.
                    if (srcDataBytes == null) {
                        if ("1".equals(isBase64)) {
                            srcDataBytes = Base64.decode(srcDataString);
                        } else {
                            if (srcDataString != null) {
                                srcDataBytes = srcDataString.getBytes();
                            } else {
                                srcDataBytes = null;
                            }

                        }
                    }
                }
            }
        }

        // Certificates are refreshed only when some are already loaded and app.checkcurrentNet
        // reports a connection.
        if (app.certlist != null && app.certlist.size() > 0) {
            if (app.checkcurrentNet()) {
                //刷新证书
                app.refreshCert();
            }
        }
    }

    @Override
    protected void initView() {
        super.initView();
        setContentView(R.layout.activity_certauth);

        imageView = findViewById(R.id.ImageView);
        auth_tip = findViewById(R.id.auth_tip);
        auth_sys = findViewById(R.id.auth_sys);
        auth_type = findViewById(R.id.auth_type);
        view_cert = findViewById(R.id.view_cert1);
        pwdTip = findViewById(R.id.pwd_tip);
        btn_auth = findViewById(R.id.btn_auth);
        fingerTip = findViewById(R.id.finger_tip);

        // With fingerprint enabled, the fingerprint hint replaces the PIN hint.
        if (app.isFingerPrint) {
            pwdTip.setVisibility(View.INVISIBLE);
            fingerTip.setVisibility(View.VISIBLE);
        }
        auth_sys.setText(systemName);
        // Gives the list the application's certificates; the user's choice comes back through
        // selectOtherCert.
        view_cert.setCertList(app.certlist);
        // The logo is shown only when a non-empty path was supplied; it is parsed as a URI.
        if (logoPath != null && !"".equals(logoPath)) {
            imageView.setImageURI(Uri.parse(logoPath));
        }
        // authType is matched against the four app constants. An unmatched value leaves the
        // layout's default texts, and the later dispatch then runs no operation.
        if (app.authType_login.equals(authType)) {
            auth_type.setText(app.authType_login_text);
            btn_auth.setText(app.authType_login_text);
        } else if (app.authType_sign.equals(authType)) {
            auth_type.setText(app.authType_sign_text);
            btn_auth.setText(app.authType_sign_text);
        } else if (app.authType_encrypt.equals(authType)) {
            auth_type.setText(app.authType_encrypt_text);
            btn_auth.setText(app.authType_encrypt_text);
        } else if (app.authType_decrypt.equals(authType)) {
            auth_type.setText(app.authType_decrypt_text);
            btn_auth.setText(app.authType_decrypt_text);
        }

        //认证操作
        btn_auth.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                //获得证书剩余有效期天数
                PNXSelectCertItem item = certItem;
                //当前时间
                Date currTime = new Date();
                // A certificate whose notAfter is not after the current time counts as expired,
                // including one that ends exactly now. A null selection skips this test.
                if (item != null && !item.getCertEntry().getNotAfter().after(currTime)) {
                    Toast.makeText(view.getContext(), "该证书已过期，不能进行业务操作", Toast.LENGTH_LONG).show();
                    return;
                }

                // The hold-status query needs the network, so without a connection the operation
                // is refused.
                if (app.certlist != null && app.certlist.size() > 0) {
                    //判断网络，联网才能判断证书状态
                    if (app.hasNet) {
                        // A true result continues into business; a false result shows the
                        // frozen-certificate toast.
                        if (app.checkCertBeInHold(view.getContext(), certItem.getSerialNum())) {
                            business();
                        } else {
                            Toast.makeText(view.getContext(), "该证书已被冻结，不能进行业务操作", Toast.LENGTH_LONG).show();
                        }
                    } else {
                        showToast("当前无网络");
                    }

                } else {
                    // No certificates are loaded, so the user is asked to download one first.
                    MessageBox msg = new MessageBox();
                    msg.ShowDialog(context, "提示", "当前无证书，请先下载证书");
                }

            }
        });

    }

    //处理业务
    public void business() {
        //判断系统是否可用
        checkIsUse();
        // Each check sets flag, and the chain stops at the first check that leaves it false.
        if (!flag) {
            return;
        }
        //验证证书是否在有效期内
        verifyDate();
        // verifyDate leaves flag unchanged when certItem is null; verifyPwd then returns at once
        // for the same reason.
        if (!flag) {
            return;
        }
        //验证证书PIN
        verifyPwd();
    }

    //加密
    public void encrypt() {
        // Seals srcDataBytes in an envelope for the selected certificate's key. The content is
        // Base64-encoded before encryption, and the envelope is Base64-encoded again for the
        // reply.
        new DlgWait().showWait(this, "正在进行加密", new DlgWait.WaitDo() {
            @Override
            public void waitDo() {

                try {
                    String keyName = app.cert.getAilas();           //密钥名称
                    byte[] contentBytes = srcDataBytes;               //加密包裹信息
                    byte envelopByte[] = null;
                    // Keys whose type contains "SM2" use the sm4 symmetric cipher; all other keys
                    // use des3.
                    if (app.cert.getCertEntry().getKeyType().indexOf("SM2") != -1) {
                        envelopByte = app.enevlope.encrypt(new String(Base64.encode(contentBytes)), new String[]{keyName}, "sm4");
                    } else {
                        envelopByte = app.enevlope.encrypt(new String(Base64.encode(contentBytes)), new String[]{keyName}, "des3");

                    }

                    encryptResult = new String(Base64.encode(envelopByte));
                    operationName = "加密";
                    // The PIN is cleared after a successful encryption; the failure branch leaves
                    // it on app.
                    app.certPwd = null;
                } catch (Exception e) {
                    e.printStackTrace();
                    resultMessage = "加密错误";
                    flag = false;
                }
            }
        });


        if (flag) {
            //记录日志 只记录成功的方式。
            ScanUtil.handleCertAppLogs(context, app, systemFlag, operationName, busDes, optType);

            //加密成功
            if ("0".equals(thirdAppType)) {
                //app
                bundle.putString("flag", "0");//成功
                // The reply for an app caller goes back through the extras it supplied: result
                // code 0 with flag "0" and the Base64 envelope in message.
                bundle.putString("message", encryptResult);
                intent.putExtras(bundle);
                //回传
                setResult(0, intent);
            } else {
                //web
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(redirectPath + "?flag=0&message=" + urlEncode(encryptResult)));
                startActivity(intent);
            }

        } else {
            //加密失败
            if ("0".equals(thirdAppType)) {
                //app
                bundle.putString("flag", "1");//失败
                // resultMessage is appended to a fixed failure prefix, and result code 1 marks the
                // failure.
                bundle.putString("message", "加密失败" + resultMessage);
                intent.putExtras(bundle);
                //回传
                setResult(1, intent);
            } else {
                //web
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(redirectPath + "?flag=1&message=" + urlEncode("加密失败" + resultMessage)));
                startActivity(intent);
            }
        }
        //销毁AuthActivity
        finish();


    }

    //解密
    public void decrypt() {
        // Opens the envelope in srcDataBytes with the selected certificate's alias and the PIN
        // held on app.
        new DlgWait().showWait(this, "正在进行解密", new DlgWait.WaitDo() {
            @Override
            public void waitDo() {
                try {
                    byte[] decsb = app.enevlope.decrypt(srcDataBytes, app.cert.getAilas(), app.certPwd);
                    // Decrypted bytes become text with the platform default charset.
                    decryptResult = new String(decsb);
                    operationName = "解密";
                    app.certPwd = null;
                } catch (Exception e) {
                    e.printStackTrace();
                    resultMessage = "解密错误";
                    // As in encrypt, the success branch depends on flag already being true from
                    // the PIN verification.
                    flag = false;
                }
            }
        });


        if (flag) {
            //记录日志 只记录成功的方式。
            ScanUtil.handleCertAppLogs(context, app, systemFlag, operationName, busDes, optType);

            //解密成功
            if ("0".equals(thirdAppType)) {
                //app
                bundle.putString("flag", "0");//成功
                bundle.putString("message", decryptResult);
                intent.putExtras(bundle);
                //回传
                setResult(0, intent);
            } else {
                //web
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(redirectPath + "?flag=0&message=" + urlEncode(decryptResult)));
                startActivity(intent);
            }

        } else {
            //解密失败
            if ("0".equals(thirdAppType)) {
                //app
                bundle.putString("flag", "1");//失败
                bundle.putString("message", "解密失败" + resultMessage);
                intent.putExtras(bundle);
                //回传
                setResult(1, intent);
            } else {
                //web
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(redirectPath + "?flag=1&message=" + urlEncode("解密失败" + resultMessage)));
                startActivity(intent);
            }
        }
        //销毁AuthActivity
        finish();


    }

    //身份认证
    public void authOnWg() {
        // Builds the login credential from the certificate alias, the PIN and systemFlag; the
        // credential is returned to the caller as the message.
        new DlgWait().showWait(this, "正在获取认证报文", new DlgWait.WaitDo() {
            @Override
            public void waitDo() {
                try {
                    resultMessage = app.authenticationSupport.createAuthCredential(app.cert.getAilas(), app.certPwd, systemFlag);
                    operationName = "身份认证";
                    app.certPwd = null;//清空PIN码
                    // Unlike encrypt and decrypt, this operation sets flag to true explicitly on
                    // success.
                    flag = true;
                } catch (Exception e) {
                    e.printStackTrace();
                    // The exception text becomes the failure detail; a null message shows up as
                    // "null" after the prefix, because string concatenation turns null into that
                    // text.
                    resultMessage = e.getMessage();
                    flag = false;
                }
            }
        });


        if (flag) {
            //记录日志 只记录成功的方式。
            ScanUtil.handleCertAppLogs(context, app, systemFlag, operationName, busDes, optType);

            //身份认证成功
            if ("0".equals(thirdAppType)) {
                //app
                bundle.putString("flag", "0");//认证成功
                bundle.putString("message", resultMessage);//用户认证报文
                intent.putExtras(bundle);
                setResult(0, intent);
            } else {
                //web
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(redirectPath + "?flag=0&message=" + urlEncode(resultMessage)));
                startActivity(intent);
            }
        } else {
            //身份认证失败
            if ("0".equals(thirdAppType)) {
                //app
                bundle.putString("flag", "1");//认证失败
                bundle.putString("message", "身份认证失败" + resultMessage);//失败信息
                intent.putExtras(bundle);
                setResult(1, intent);
            } else {
                //web
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(redirectPath + "?flag=1&message=" + urlEncode("身份认证失败" + resultMessage)));
                startActivity(intent);
            }

        }
        //销毁AuthActivity
        finish();

    }

    // P1签名
    public void getSignResultByP1() {
        // Makes a PKCS#1 signature with the digest chosen in getSign. Only this path fills pubCert
        // with the Base64 signing certificate; the PKCS#7 path leaves it as it was.
        try {
            app.pKCS1Signer.setDigestAlg(digestAlg);
            app.pKCS1Signer.setCertPwd(app.certPwd);
            // The signer reads the PIN set just before it, which is why the PIN is cleared only
            // after signing.
            byte[] signbytes = app.pKCS1Signer.sign(srcDataBytes, app.cert.getAilas());
            pubCert = app.cert.getCertEntry().getBase64Cert();
            signdata = new String(Base64.encode(signbytes));
            operationName = "数字签名";
            app.certPwd = null;
            flag = true;
        } catch (PNXCryptoException e) {
            e.printStackTrace();
            flag = false;
            // Failures use the library's error description as the reply text.
            resultMessage = e.getErrorDesc();
        }
    }

    // P7签名
    public void getSignResultByP7(String signType) {
        // Makes a PKCS#7 signature of the given type over srcDataBytes.
        try {
            /**
             * 设置P7签名类型
             */
            app.pKCS7Signer.setSignType(signType);
            app.pKCS7Signer.setDigestAlg(digestAlg);
            app.pKCS7Signer.setCertPwd(app.certPwd);
            byte[] signbytes = app.pKCS7Signer.sign(srcDataBytes, app.cert.getAilas());
            signdata = new String(Base64.encode(signbytes));
            operationName = "数字签名";
            app.certPwd = null;//清空PIN码
            flag = true;
        } catch (PNXCryptoException e) {
            e.printStackTrace();
            flag = false;
            resultMessage = e.getErrorDesc();
        }
    }

    public void getSign() {

        //如果SM2类型签名和RSA签名类型都没有。默认P7 ATTACH
        if (sm2SignType == null && rsaSignType == null) {
            if (app.cert.getCertEntry().getKeyType().indexOf("SM2") != -1) {
                secretType = "SM2";
                digestAlg = "SM3";
            } else {
                secretType = "RSA";
                digestAlg = "SHA256";
            }
            getSignResultByP7("ATTACH");

        } else if ((sm2SignType != null) && (rsaSignType != null)) {
            if (app.cert.getCertEntry().getKeyType().indexOf("SM2") != -1) {
                secretType = "SM2";
                digestAlg = "SM3";
                if ("P1".equals(sm2SignType)) {
                    getSignResultByP1();
                } else {
                    getSignResultByP7(sm2SignType);
                }
            } else {
                secretType = "RSA";
                digestAlg = "SHA256";//sha256
                if ("P1".equals(rsaSignType)) {
                    getSignResultByP1();
                } else {
                    getSignResultByP7(rsaSignType);
                }
            }

        } else {
            //设置的参数不正确，请检查
            flag = false;
            resultMessage = "SM2和RSA签名类型参数错误";

        }
    }

    //数字签名
    public void sign() {
        new DlgWait().showWait(this, "正在进行签名操作", new DlgWait.WaitDo() {
            @Override
            public void waitDo() {
                // Chooses the algorithm and runs the signature; getSign sets flag and the result
                // fields that the code below reads.
                getSign();
            }
        });

        //如果签名成功
        if (flag) {
            //记录日志 只记录成功的方式。
            ScanUtil.handleCertAppLogs(context, app, systemFlag, operationName, busDes, optType);

            if ("0".equals(thirdAppType)) {
                //app
                bundle.putString("flag", "0");//签名成功
                // An app caller receives the signature together with the key type, the certificate
                // and the digest, so it can verify the result.
                bundle.putString("message", signdata);//签名结果
                bundle.putString("secretType", secretType);//密钥类型
                bundle.putString("pubCert", pubCert);//签名证书
                bundle.putString("digestAlg", digestAlg);//摘要算法
                intent.putExtras(bundle);
                setResult(0, intent);
            } else {
                //web
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(redirectPath
                        + "?flag=0&message=" + urlEncode(signdata) + "&secretType=" + urlEncode(secretType) + "&pubCert=" + urlEncode(pubCert) + "&digestAlg=" + urlEncode(digestAlg)));
                this.startActivity(intent);
            }

        } else {
            //失败
            if ("0".equals(thirdAppType)) {
                //app
                bundle.putString("flag", "1");//签名失败
                bundle.putString("message", resultMessage);//失败信息
                // The failure reply still carries the key type, certificate and digest fields;
                // they hold whatever getSign set, or empty values when it stopped before choosing
                // them.
                bundle.putString("secretType", secretType);//密钥类型
                bundle.putString("pubCert", pubCert);//签名证书
                bundle.putString("digestAlg", digestAlg);//摘要算法
                intent.putExtras(bundle);
                setResult(1, intent);
            } else {
                //web
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(redirectPath
                        + "?flag=1&message=" + urlEncode(resultMessage) + "&secretType=" + urlEncode(secretType) + "&pubCert=" + urlEncode(pubCert) + "&digestAlg=" + urlEncode(digestAlg)));
                this.startActivity(intent);

            }
        }
        //销毁AuthActivity
        finish();
    }

    /**
     * A value of the redirectPath query, URL-encoded (UTF-8).
     */
    private static String urlEncode(String value) {
        try {
            // String.valueOf turns a null value into the text "null" before it is encoded.
            return URLEncoder.encode(String.valueOf(value), "utf-8");
        } catch (UnsupportedEncodingException e) {
            // The raw value is returned only if the platform rejects the charset name.
            return value;
        }
    }

    /**
     * 检查系统是否可用
     */
    public void checkIsUse() {
        // Online, the server decides whether this systemFlag may use the service; offline, the
        // decision comes from locally stored system entries.
        if (app.hasNet) {
            //网络检查授权
            new DlgWait().showWait(this, "正在查询操作权限", new DlgWait.WaitDo() {
                @Override
                public void waitDo() {
                    try {
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("systemFlag", systemFlag);
                        // Posts systemFlag as a form parameter; the JSON reply must have flag "0"
                        // to allow the operation.
                        String result = new HttpUtil().post(getIsUse, params);

                        // An empty or missing response counts as refusal.
                        if (result == null || "".equals(result)) {
                            MessageBox msg = new MessageBox();
                            msg.ShowDialog(context, "提示", "网络传输错误");
                            flag = false;
                        } else {
                            JSONObject json = new JSONObject(result);
                            if (json.getString("flag").equals("0")) {
                                flag = true;
                            } else {
                                // On refusal, the server's message text is shown to the user.
                                String message = new JSONObject(result).getString("message");
                                MessageBox msg = new MessageBox();
                                msg.ShowDialog(context, "提示", message);
                                flag = false;
                            }
                        }
                    } catch (HttpException e) {
                        showToast("网络连接失败");
                        Log.e(tag, "网络连接失败", e);

                    } catch (IOException e) {
                        showToast("网络连接失败");
                        Log.e(tag, "网络连接失败", e);
                    } catch (JSONException e) {
                        showToast("解析失败");
                        Log.e(tag, "解析失败", e);
                    }
                }

            });
        } else {

            // Offline, the system is allowed only if a stored entry exists and its flag equals
            // systemFlag exactly. If not, a toast is shown and flag is left unchanged.
            SystemInfo info = app.searchSystemInfo(systemFlag);

            if (info != null && systemFlag.equals(info.getSystemFlag())) {
                flag = true;
            } else {
                showToast("应用未添加");
            }

        }
    }

    //验证PIN码
    public void verifyPwd() {

        // Without a selected certificate this returns silently, and no operation runs.
        if (certItem == null) {
            return;
        }
        if (app.isFingerPrint) {
            //支持指纹接口
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                FingerprintUtil mFingerPrint = new FingerprintUtil(context);
                AuthenticationCallback authenticationCallback = new AuthenticationCallback();
                mFingerPrint.setCallback(authenticationCallback);
                // The fingerprint unlocks the stored PIN, which AuthenticationCallback then
                // decrypts and verifies like a typed one.
                mFingerPrint.setPurpose(KeyProperties.PURPOSE_DECRYPT);
                mFingerPrint.verifyFingerPrint(context);

            }
        } else {
            inputPIN();
        }

    }

    //验证证书有效期
    public void verifyDate() {
        //判断证书项是否为空
        if (certItem == null) {
            return;
        }
        //如果发现证书过期直接返回错误标志
        //当前时间
        Date currTime = new Date();
        //获得证书剩余有效期天数
        if (!certItem.getCertEntry().getNotAfter().after(currTime)) {
            showToast("证书已过期，请及时更新");
            flag = false;
        } else {
            flag = true;
        }
    }

    //点击返回按钮
    public void back(View v) {
        // Only app callers receive the cancel reply (result code 1 with flag "1"); web callers get
        // no redirect and the activity simply closes.
        if ("0".equals(thirdAppType)) {
            //app
            bundle.putString("flag", "1");//取消操作
            bundle.putString("message", "操作取消");//取消操作
            intent.putExtras(bundle);
            setResult(1, intent);

        }

        finish();
    }

    /**
     * 点击返回键，取消操作并关闭界面
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed and goes through back, so an app caller always gets the cancel
        // reply.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            back(null);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    //选择证书
    @Override
    public void selectOtherCert(PNXSelectCertItem item) {
        // Stored even when null, so clearing the selection also clears certItem.
        certItem = item;
        if (item != null) {
            //当前时间
            Date currTime = new Date();
            //获得证书剩余有效期天数
            long lastDay = (item.getCertEntry().getNotAfter().getTime() - currTime.getTime()) / (1000 * 60 * 60 * 24);
            // The expiry test is checked first, so an expired certificate gets only the expiry
            // toast.
            if (!item.getCertEntry().getNotAfter().after(currTime)) {
                Toast.makeText(this, "证书已过期，请及时更新。", Toast.LENGTH_LONG).show();
            } else if (lastDay < 30) {
                Toast.makeText(this, "证书有效期不足30天，请及时更新。", Toast.LENGTH_LONG).show();
            }
        }
    }

    //显示提示
    @Override
    public void showToast(String str) {
        Toast.makeText(context, str, Toast.LENGTH_LONG).show();
    }

    public void inputPIN() {
        // A fresh dialog and view are built on every call, including the fallback from the
        // fingerprint flow.
        alert = new Dialog(context);
        View frm_view = LayoutInflater.from(context).inflate(R.layout.frame_pinma, null);
        alert.setContentView(frm_view);
        // Touching outside the dialog or pressing its cancel row closes it without a reply; the
        // activity stays open for another attempt.
        alert.setCanceledOnTouchOutside(true);
        frm_view.findViewById(R.id.line_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alert.dismiss();
            }
        });
        final EditText et_pwd = alert.findViewById(R.id.et_update_pwd);
        final CheckBox checkBox = alert.findViewById(R.id.pinHideCheckBox);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            //设置选择框监听事件
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                //判断设置的状态做出相应的情况
                if (isChecked) {
                    et_pwd.setTransformationMethod(HideReturnsTransformationMethod
                            .getInstance());// EditText密码可见
                } else {
                    et_pwd.setTransformationMethod(PasswordTransformationMethod
                            .getInstance());// EditText密码不可见
                }
                // Moves the cursor back to the end after the transformation changes.
                et_pwd.setSelection(et_pwd.getText().length());
            }
        });
        frm_view.findViewById(R.id.line_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leading and trailing spaces are removed; a PIN left empty after trimming is
                // rejected before any verification.
                String certPwd = et_pwd.getText().toString().trim();
                if (certPwd.equals("")) {
                    showToast("证书PIN码不能为空");
                    return;
                }
                String errMsg = null;
                try {
                    // The verification result goes straight into flag, which the operation methods
                    // rely on later.
                    flag = app.certSupport.verifyPwd("", certPwd);
                } catch (PNXCertException e) {
                    e.printStackTrace();
                    flag = false;
                    // errMsg stays null when verifyPwd returns false without throwing.
                    errMsg = e.getErrorDesc();
                }
                if (!flag) {
                    MessageBox msg = new MessageBox();
                    msg.ShowDialog(context, "提示", errMsg);
                    // On a wrong PIN the input is cleared and the dialog stays open for another
                    // try.
                    et_pwd.getText().clear();
                } else {
                    alert.dismiss();
                    // The operations read the certificate and PIN from app, so both must be set
                    // before the dispatch below.
                    app.cert = certItem;
                    app.certPwd = certPwd;

                    // Dispatch on authType; an unmatched value runs nothing and leaves the
                    // activity open.
                    if (app.authType_login.equals(authType)) {
                        authOnWg();
                    } else if (app.authType_sign.equals(authType)) {
                        sign();
                    } else if (app.authType_encrypt.equals(authType)) {
                        encrypt();
                    } else if (app.authType_decrypt.equals(authType)) {
                        decrypt();
                    }
                }
            }
        });
        Window window = alert.getWindow();
        window.setBackgroundDrawableResource(android.R.color.transparent);
        WindowManager.LayoutParams params = window.getAttributes();
        window.setGravity(Gravity.CENTER);
        // Shifts the centered dialog 20 pixels up.
        params.y = -20;
        window.setAttributes(params);

        alert.show();
    }


    /***
     * 调用指纹验证后触发的回调方法内容
     */
    public class AuthenticationCallback implements FingerprintUtil.SimpleAuthenticationCallback {
        @Override
        public void onAuthenticationSucceeded() {
            // Runs after a fingerprint match; flag is set false first so that every early return
            // leaves it false.
            String certPwd = "";

            flag = false;
            //指纹验证成功获取PIN码
            certPwd = EncryptUtil.decrypt(EncryptUtil.getPinEncryptData(context));
            //判断是否获取到PIN
            if (certPwd.length() == 0) {
                showToast("指纹验证成功获取PIN码失败");
                return;
            }
            //验证PIN码是否正确
            String errMsg = null;
            try {
                // The recovered PIN goes through the same certificate verification as a typed one.
                flag = app.certSupport.verifyPwd("", certPwd);
            } catch (PNXCertException e) {
                e.printStackTrace();
                flag = false;
                errMsg = e.getErrorDesc();
            }
            //如果验证失败
            if (!flag) {
                MessageBox msg = new MessageBox();
                msg.ShowDialog(context, "提示", errMsg);
                return;
            }
            //PIN码验证成功，继续处理业务
            showToast("指纹验证成功");
            //认证成功后的业务处理
            app.cert = certItem;
            // Same hand-off and dispatch as the PIN dialog's confirm button.
            app.certPwd = certPwd;
            if (app.authType_login.equals(authType)) {
                authOnWg();
            } else if (app.authType_sign.equals(authType)) {
                sign();
            } else if (app.authType_encrypt.equals(authType)) {
                encrypt();
            } else if (app.authType_decrypt.equals(authType)) {
                decrypt();
            }
        }

        @Override
        public void onAuthenticationFail(String message) {
            String tempMsg = "指纹验证失败，请重新尝试";
            //验证失败则直接提示即可
            if (!"".equals(message)) {
                tempMsg = message;
            }
            showToast(tempMsg);
        }

        @Override
        public void onAuthenticationByPin() {
            inputPIN();
        }
    }
}
