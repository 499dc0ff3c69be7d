/*
 * Holds the app-wide state in the Application object: the certificate SDK handles, the current
 * user, the device's certificate list, network status and the server endpoint paths. initKeyStore
 * builds every SDK context and support object from one client instance. initApp then prefixes each
 * endpoint name with caPath, loads the stored user, prunes local key files, drops revoked
 * certificates and reads saved flags, and it ends by sending APPINIT to the caller's handler.
 * Network calls go through HttpUtil, some on background threads and some inside DlgWait, and they
 * leave their results in public fields such as beUse, isUpdate, isHaveNewVersion and updateStatus
 * for screens to read. Certificate metadata lives in a local database reached through DBManager.
 */
package com.dalretro.miyaobao;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.StrictMode;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import cn.com.talvevo.mctk.auth.PNXAuthContext;
import cn.com.talvevo.mctk.auth.manager.AuthAskSupport;
import cn.com.talvevo.mctk.auth.manager.AuthenticationSupport;
import cn.com.talvevo.mctk.cert.PNXCertContext;
import cn.com.talvevo.mctk.cert.exception.PNXCertException;
import cn.com.talvevo.mctk.cert.pojo.CertEntry;
import cn.com.talvevo.mctk.cert.support.CertSupport;
import cn.com.talvevo.mctk.common.exception.PNXClientException;
import cn.com.talvevo.mctk.common.init.PNXClientContext;
import cn.com.talvevo.mctk.common.util.CommonUtil;
import cn.com.talvevo.mctk.crypto.PNXCryptoContext;
import cn.com.talvevo.mctk.crypto.support.Enevlope;
import cn.com.talvevo.mctk.crypto.support.PKCS1Signer;
import cn.com.talvevo.mctk.crypto.support.PKCS7Signer;
import cn.com.talvevo.mctk.crypto.support.SysCrypto;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.dalretro.miyaobao.Receiver.NetworkConnectChangedReceiver;
import com.dalretro.miyaobao.Service.UpdateService;
import com.dalretro.miyaobao.Service.UploadLogService;
import com.dalretro.miyaobao.certutil.HttpUtil;
import com.dalretro.miyaobao.data.BusinessLog;
import com.dalretro.miyaobao.data.CertInfo;
import com.dalretro.miyaobao.data.SystemInfo;
import com.dalretro.miyaobao.data.UserInfo;
import com.dalretro.miyaobao.db.DBManager;
import com.dalretro.miyaobao.ui.DlgWait;
import com.dalretro.miyaobao.util.EncryptUtil;
import com.dalretro.miyaobao.util.FingerprintUtil;
import com.dalretro.miyaobao.util.NetworkUtil;
import com.dalretro.miyaobao.vo.PNXSelectCertItem;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the NetEvent listener for NetworkConnectChangedReceiver when initApp sets the static
 * event field, which happens only with startMode 1.
 */
public class AppConfig extends Application implements NetworkConnectChangedReceiver.NetEvent{

    private String tag="AppConfig";

    public String certPwd=null;//证书PIN
    /**
     * onCreate replaces this literal with the ca_path string resource. initApp appends endpoint
     * names directly to it, so the value must carry its own trailing separator.
     */
    public String caPath="http://203.0.113.10:8084/myb/f/mobile/";//CA服务器地址

    /**
     * This and hardType are passed to pnxclient.initKeyStore as the store name and hardware type.
     */
    public String keystore="SDKEY";
    public String hardType="JITMODEL";

    /**
     * The client context from which initKeyStore derives the cert, auth and crypto contexts below.
     * All of them stay null until it runs, and any created after a failing step stay null.
     */
    public PNXClientContext pnxclient = null;
    public PNXCertContext pnxCertContext = null;
    public CertSupport certSupport = null;
    public PNXAuthContext pnxAuthContext = null;
    public AuthenticationSupport authenticationSupport = null;
    public AuthAskSupport authAskSupport = null;
    public PNXCryptoContext pnxCryptoContext = null;
    public Enevlope enevlope = null;
    public PKCS1Signer pKCS1Signer = null;
    public PKCS7Signer pKCS7Signer= null;
    public SysCrypto sysCrypto = null;
    /**
     * Rebuilt by initCert and refreshCert. After refreshCert it holds only the device certificates
     * whose serials are recorded in the database under the current user's ID card.
     */
    public List<PNXSelectCertItem> certlist = null;
    public List<CertInfo> corporationCertInfoList = null;
    public PNXSelectCertItem cert=null;
    public List<CertEntry> certEntryList;//当前设备的所有证书
    /**
     * Each serial is followed by a comma, so two certificates "A1" and "B2" give "A1,B2,".
     */
    public String certSns;//当前设备上所有证书序列号集合

    /**
     * Bare endpoint names that initApp turns into full URLs once. Later requests use the fields as
     * they are, so requests made before initApp go to the bare name.
     */
    private String validateConversation="validateConversation";
    private String getCertIsHold="getCertIsHold";//检查证书是否被持有
    private String getCertIsUpdate="getAllowUpdate";//检查证书是否应该被变更
    private String getSystemInfoPath="getAplicationList";//获取系统相关参数数据
    private String uploadLogPath="businessLogUP";//业务日志上传
    private String appUploadLogPath="getAPPUpdateLog";//应用程序升级日志上传
    private String getAPKVersionPath="getAPKTypeVersion";//获取应用程序最新版本
    private String getRevokeCertPath="getCancelCerts";//获取撤销证书列表

    public boolean isSatisfactionSDK=false;//系统版本是否不低于API 23

    public boolean isFingerPrint=false;//是否开启指纹登录
    public boolean pinTip=false;//pin码弹窗提示

    /**
     * Updated by checkcurrentNet and onNetChange. A 2G connection counts as no network in both.
     */
    public boolean hasNet=true;//当前设备是否连接到网络
    public int netType=NetworkUtil.NETWORK_NONE;//当前系统的网络类型
    public boolean version=false;//应用程序是否有新版本

    public UserInfo userInfo;//用户信息
    /**
     * Holds the last answer from checkCertBeInHold. It keeps its earlier value when the request
     * fails, returns empty or is skipped for lack of network.
     */
    boolean beUse=true;//证书是否被持有 默认为true
    /**
     * Holds the last answer from checkCertIsUpdate. It is changed only by a non-empty, parsable
     * response.
     */
    boolean isUpdate=false;//证书是否允许变更
    /**
     * Reset to "0" at the start of every checkCertIsUpdate call and read from the response only
     * when the change is allowed.
     */
    public String isPay;//证书是否允许变更需要付费

    /**
     * Read from the version response. updateTip compares it with IS_MUST_UPDATE and passes it on
     * to UpdateService.
     */
    public String must;//是否强制升级
    private String versionName;
    /**
     * Set by checkNewVersion before CheckVersionTask starts, because the task compares the server
     * version against it.
     */
    private Integer localVersion;
    private Handler handler;
    /**
     * Filled by addActivity and addFragActivity and finished by exitApp. initApp replaces both
     * lists with empty ones, so anything registered earlier is dropped.
     */
    public  List<Activity> list_activity;
    public  List<FragmentActivity> list_fragActivity;
    /**
     * Set in initApp. The fingerprint check, PIN dialog, file pruning and DB helpers all use it,
     * so they depend on initApp having run.
     */
    public  static Context mybContext;
    public int screen=1;
    public String USER_TYPE_USER="userinfo";

    public String OPTTYPE_ADD="0";
    public String OPTTYPE_ALTER="1";
    public String OPTTYPE_OTHER_UPDATE="2";
    public String OPTTYPE_OTHER_REVOKE="3";
    public String OPTTYPE_OTHER_REISSUE="4";
    public String OPTTYPE_OTHER_FORGET_PIN="5";

    public String PAY_STATE_NO_PAY="0";
    public String PAY_STATE_SUCCESS="1";
    public String PAY_STATE_FAIL="2";

    public String PAY_TYPE_UNION="0";
    public String PAY_TYPE_TEN="1";
    public String PAY_TYPE_ALI="2";

    public String PAY_AGGREGATE_NO="0";
    public String PAY_AGGREGATE_YES="1";

    public String CERTAPPLY_CN="证书申请";
    public String CERTREISSUE_CN="证书补发";
    public String CERTALTER_CN="证书变更";
    public String CERTREVOKE_CN="证书注销";
    public String CERTFORGETPIN_CN="忘记PIN码";

    /**
     * Each revoke code has a display label below with the same suffix. Codes 6 and 7 have neither
     * a code nor a label here.
     */
    public String REVOKE_TYPE_0="0";
    public String REVOKE_TYPE_1="1";
    public String REVOKE_TYPE_2="2";
    public String REVOKE_TYPE_3="3";
    public String REVOKE_TYPE_4="4";
    public String REVOKE_TYPE_5="5";
    public String REVOKE_TYPE_8="8";

    public String REVOKE_TYPE_0_CN="其他";
    public String REVOKE_TYPE_1_CN="密钥泄密";
    public String REVOKE_TYPE_2_CN="CA泄密";
    public String REVOKE_TYPE_3_CN="从属关系改变";
    public String REVOKE_TYPE_4_CN="证书被取代";
    public String REVOKE_TYPE_5_CN="操作终止";
    public String REVOKE_TYPE_8_CN="从CRL删除";

    /**
     * Each auth type value is paired with the _text label below that has the same suffix.
     */
    public String authType_login="GATEWAY_LOGIN";
    public String authType_sign="DO_SIGN";
    public String authType_verify_sign="DO_VERIFY_SIGN";
    public String authType_encrypt="DO_ENCRYPT";
    public String authType_decrypt="DO_DECRYPT";

    public String authType_login_text="身份认证";
    public String authType_sign_text="数字签名";
    public String authType_verify_sign_text="验签";
    public String authType_encrypt_text="加密";
    public String authType_decrypt_text="解密";

    /**
     * CheckVersionTask stores UPDATE_NONEED, UPDATE_CLIENT or INTERNET_ERROR in updateStatus.
     */
    public final int UPDATE_NONEED = 0;//不需要更新
    public final int UPDATE_CLIENT = 1;//需要更新
    public final int INTERNET_ERROR = 2;//网络错误
    public final int DOWN_ERROR = 3;//下载错误
    public String updateUrl;//下载地址
    public boolean isHaveNewVersion=false;//是否有新版本
    /**
     * Loaded from the "isUpdateVision" preference and true by default, so the upgrade log is sent
     * until an upload succeeds and clears it.
     */
    public boolean isUpdateVersion=true;//是否发送应用程序升级日志
    public int updateStatus=0;//应用程序更新返回状态参数
    /**
     * Set to 1 when the user taps the upgrade button in updateTip.
     */
    public int updateTipNum=0;//判断应用程序更新提示时选择升级按钮标记
    public String IS_MUST_UPDATE="1";
    Dialog alert;//弹框控件
    Dialog pinTipAlert;//pin码密码复杂度弹框

    public String wxAppId;

    /**
     * The message code initApp sends to the caller's handler once every synchronous init step has
     * finished.
     */
    public static final int APPINIT = 89756483;
    /**
     * Static, so the receiver can reach the application instance. Both fields are assigned only
     * when initApp runs with flag 1.
     */
    public static NetworkConnectChangedReceiver.NetEvent event;
    public static NetworkConnectChangedReceiver myReceiver;
    /**
     * exitApp unregisters the receiver only when this is 1, and onNetChange starts background work
     * only when it is 1.
     */
    public int startMode;//为1时注册网络监听，联网后启动相关组件

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs before any caller can reach initApp, so the endpoint prefixing there uses the
        // resource value rather than the literal.
        caPath = getString(R.string.ca_path);//CA服务器地址取自设置
    }

    //初始化证书容器
    public void initKeyStore(){
        try {
            // Every context below is derived from this one client. The keystore has to be
            // initialised on it before the cert, auth and crypto contexts are created.
            pnxclient = PNXClientContext.getInstance(this,"0");
            pnxclient.initKeyStore(keystore, hardType);
            pnxCertContext = PNXCertContext.getInstance(pnxclient);
            certSupport = pnxCertContext.createCertSupport();//证书相关操作方法获取
            pnxAuthContext = PNXAuthContext.getInstance(pnxclient);
            authenticationSupport = pnxAuthContext.createAuthenticationSupport();//认证相关操作方法获取
            authAskSupport = pnxAuthContext.createAuthAskSupport();//认证票据相关操作方法获取
            pnxCryptoContext = PNXCryptoContext.getInstance(pnxclient);
            enevlope = pnxCryptoContext.createEnevlope();//数字信封相关操作方法获取
            pKCS1Signer = pnxCryptoContext.createPKCS1Signer();//PKCS1相关操作方法获取
            pKCS7Signer = pnxCryptoContext.createPKCS7Signer();//PKCS7相关操作方法获取
            sysCrypto = pnxCryptoContext.createSysCrypto();//原始算法相关操作方法获取
        } catch (PNXClientException e) {
            e.printStackTrace();
            Log.i(tag, "==容器初始化失败==");
        }
    }

    //初始化APP
    public void initApp(Handler mHandler,int flag) {

        // The contains check keeps the prefixing from repeating. "getCertIsHold" becomes caPath +
        // "getCertIsHold" on the first call, and a second call finds caPath inside it and leaves
        // it unchanged.
        if(!validateConversation.contains(caPath)){
            validateConversation=caPath+validateConversation;
        }
        if(!getCertIsHold.contains(caPath)) {
            getCertIsHold = caPath + getCertIsHold;
        }
        if(!getCertIsUpdate.contains(caPath)) {
            getCertIsUpdate = caPath + getCertIsUpdate;
        }
        if(!getAPKVersionPath.contains(caPath)){
            getAPKVersionPath=caPath+getAPKVersionPath;
        }
        if(!getSystemInfoPath.contains(caPath)){
            getSystemInfoPath=caPath+getSystemInfoPath;
        }
        if(!uploadLogPath.contains(caPath)){
            uploadLogPath=caPath+uploadLogPath;
        }
        if(!appUploadLogPath.contains(caPath)){
            appUploadLogPath=caPath+appUploadLogPath;
        }
        if(!getRevokeCertPath.contains(caPath)){
            getRevokeCertPath=caPath+getRevokeCertPath;
        }

        list_activity=new ArrayList<Activity>();
        list_fragActivity=new ArrayList<FragmentActivity>();
        // Must come before deleteErrorFile, refreshCert and checkFingerPrint, all of which read
        // mybContext.
        mybContext = getApplicationContext(); // 获取上下文对象

        deleteErrorFile();//删除异常数据

        // Must run before refreshCert, which uses the loaded user's ID card to backfill and filter
        // certificate records.
        initUserInfo();//初始化用户信息

        // Runs on the calling thread, including the revocation lookup over HTTP, so APPINIT is
        // sent only after that request returns or fails.
        refreshCert();//初始化证书

        getPinTip();//判断是否需要提示pin码注意事项

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            isSatisfactionSDK = true;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            StrictMode.setVmPolicy(builder.build());
        }

        // The stored fingerprint preference is read only when the device passes the check.
        // Otherwise the flag is forced to false in memory while the stored value stays unchanged.
        if(checkFingerPrint()){
            getIsFingerPrint();
        }else {
            isFingerPrint=false;
        }

        startMode=flag;

        // Registers for CONNECTIVITY_ACTION broadcasts. The receiver calls back through the static
        // event field into onNetChange.
        if(flag==1){
            event = this;
            myReceiver = new NetworkConnectChangedReceiver();
            IntentFilter filter=new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            this.registerReceiver(myReceiver, filter);
        }

        Log.i(tag, "初始化app结束");
        mHandler.sendEmptyMessage(APPINIT);
    }

    /**
     * Persists the current isFingerPrint field in its own "isFingerPrint" preferences file. commit
     * writes synchronously before returning.
     */
    public void saveIsFingerPrint(){
        SharedPreferences sharedPreferences=getSharedPreferences("isFingerPrint", Context.MODE_PRIVATE);
        Editor editor=sharedPreferences.edit();
        editor.putBoolean("isFingerPrint", isFingerPrint);
        editor.commit();
    }

    public void getIsFingerPrint(){
        SharedPreferences sharedPreferences=getSharedPreferences("isFingerPrint", Context.MODE_PRIVATE);
        isFingerPrint=sharedPreferences.getBoolean("isFingerPrint", false);
    }

    /**
     * The local variable shadows the field, so this only reports capability and never changes
     * isFingerPrint. Below API 23 it returns false without creating FingerprintUtil.
     */
    public boolean checkFingerPrint(){

        boolean isFingerPrint=false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            FingerprintUtil fingerprintUtil=new FingerprintUtil(mybContext);
            isFingerPrint=fingerprintUtil.checkFingerprint(mybContext);
        }

        return isFingerPrint;
    }

    /**
     * Defaults to false. Only savePinTip changes the stored value, and it only sets it to true.
     */
    public void getPinTip(){
        SharedPreferences sharedPreferences=getSharedPreferences("SP", Context.MODE_PRIVATE);
        pinTip=sharedPreferences.getBoolean("pinTip",false);
    }

    public void savePinTip(){

        SharedPreferences sharedPreferences=getSharedPreferences("SP", Context.MODE_PRIVATE);
        Editor editor=sharedPreferences.edit();
        editor.putBoolean("pinTip",true);
        editor.commit();
        pinTip=true;
    }

    /**
     * This method and saveUpdateVersionFlag share the "isUpdateVision" key in the "SP" file, so
     * the two must keep the same spelling.
     */
    public void getUpdateVersionFlag(){

        SharedPreferences sharedPreferences=getSharedPreferences("SP", Context.MODE_PRIVATE);
        isUpdateVersion=sharedPreferences.getBoolean("isUpdateVision",true);
    }

    public void saveUpdateVersionFlag(boolean flag){

        SharedPreferences sharedPreferences=getSharedPreferences("SP", Context.MODE_PRIVATE);
        Editor editor=sharedPreferences.edit();
        editor.putBoolean("isUpdateVision",flag);
        editor.commit();
    }

    /**
     * The dialog cannot be cancelled and closes only through the confirm button. That button
     * encrypts the init_pin string resource and saves it as the stored PIN data, which refreshCert
     * and deleteCert later decrypt to delete certificates.
     */
    public void setPinTip(final Context context){

        pinTipAlert = new Dialog(context);
        View view = LayoutInflater.from(context).inflate(R.layout.frame_pintip, null);
        pinTipAlert.setContentView(view);
        LinearLayout linearLayout =view.findViewById(R.id.line_ok);
        pinTipAlert.setCancelable(false);
        linearLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                String encodePin= EncryptUtil.encrypt(mybContext.getString(R.string.init_pin));
                EncryptUtil.savePinEncryptData(mybContext,encodePin);
                pinTipAlert.dismiss();
            }
        });
        Window window = pinTipAlert.getWindow();
        window.setBackgroundDrawableResource(android.R.color.transparent);
        WindowManager.LayoutParams params = window.getAttributes();
        window.setGravity(Gravity.CENTER);
        // With centre gravity, y is an offset from the centre, so -20 places the dialog 20 pixels
        // above it.
        params.y=-20;
        window.setAttributes(params);
        pinTipAlert.show();
    }

    //判断当前网络情况
    public boolean checkcurrentNet() {
        // Example: an active 2G connection shows a toast and returns false, the same result as
        // having no connection. In both cases the hasNet field is updated as well as returned.
        ConnectivityManager connectivityManager = (ConnectivityManager) this
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeInfo = connectivityManager.getActiveNetworkInfo();
        if (activeInfo != null && activeInfo.isAvailable()) {
            netType = NetworkUtil.getNetType(getApplicationContext(), connectivityManager);
        } else {
            netType = NetworkUtil.NETWORK_NONE;
        }
        // This local shadows the field and is copied into it at the end.
        boolean hasNet = true;
        if (netType == NetworkUtil.NETWORK_NONE) {
            Toast.makeText(this, "应用未连接到互联网，请检查网络情况！", Toast.LENGTH_LONG).show();
            hasNet = false;
        } else if (netType == NetworkUtil.NETWORK_2G) {
            Toast.makeText(this, "当前网络为2G网络，为保证正常使用，请更换网络！", Toast.LENGTH_LONG).show();
            hasNet = false;
        }

        this.hasNet = hasNet;
        return hasNet;
    }

    //获取用户信息
    public void initUserInfo(){

        // A new UserInfo is created on every call. Missing keys read as empty strings, while
        // useFaceVerify and isTurn default to "0".
        SharedPreferences sharedPreferences=getSharedPreferences("SP",Context.MODE_PRIVATE);

        userInfo =new UserInfo();

        if(sharedPreferences!=null){

            this.userInfo.setDeviceName(sharedPreferences.getString("deviceName", ""));
            this.userInfo.setDeviceOsVersion(sharedPreferences.getString("deviceOsVersion", ""));
            this.userInfo.setDeviceNum(sharedPreferences.getString("deviceNum", ""));
            this.userInfo.setUserName(sharedPreferences.getString("userName", ""));
            this.userInfo.setIdCard(sharedPreferences.getString("idCard", ""));
            this.userInfo.setPhoneNum(sharedPreferences.getString("phoneNum", ""));
            this.userInfo.setUseFaceVerify(sharedPreferences.getString("useFaceVerify", "0"));
            this.userInfo.setIsTurn(sharedPreferences.getString("isTurn","0"));
        }
    }

    //应用升级信息上传
    public void sendAppUpdateLog(){

        getUpdateVersionFlag();

        if(isUpdateVersion) {
            if(!isHaveNewVersion) {//当前已是最新版本
                try {
                    UpdateVersionThread updateVersionThread = new UpdateVersionThread();
                    Thread thread = new Thread(updateVersionThread);
                    thread.start();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Posts the installed version code and name with the user's phone, ID card and device fields.
     * The flag is cleared only after post returns without an exception, so a failed upload is
     * tried again on the next call.
     */
    public class UpdateVersionThread implements Runnable {//上传应用程序升级日志

        @Override
        public void run() {
            try {

                versionName =getVersionName();
                localVersion=getVersionCode();

                Map<String, String> params = new HashMap<String, String>();

                params.put("phoneNum",userInfo.getPhoneNum());
                params.put("idCard", userInfo.getIdCard());
                params.put("deviceName",userInfo.getDeviceName());
                params.put("deviceOS",userInfo.getDeviceOsVersion());
                // 应用版本号
                params.put("updateNum", localVersion.toString());
                // 应用版本名
                params.put("versionNum", versionName);

                String path = appUploadLogPath;
                HttpUtil httpUtil = new HttpUtil();
                httpUtil.post(path, params);

                saveUpdateVersionFlag(false);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    //获取用户信息
    public UserInfo getUserInfo(){
        return userInfo;
    }

    public String getLockPassword(){

        SharedPreferences sharedPreferences=getSharedPreferences("lock",Context.MODE_PRIVATE);

        return sharedPreferences.getString("lockpassword", "");
    }

    /**
     * The request runs inside DlgWait. A "flag" of "0" sets beUse to false and any other value
     * sets it to true. The method returns beUse as it stands once showWait returns. Without
     * network it returns the previous value and shows no tip.
     */
    public boolean checkCertBeInHold(Context context, final String certSN){

        if (hasNet){

            new DlgWait().showWait(context, "正在加载数据", new DlgWait.WaitDo() {
                @Override
                public void waitDo(){
                    try {
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("certSn",certSN);
                        String path = getCertIsHold;
                        HttpUtil httpUtil = new HttpUtil();
                        String strResult = httpUtil.post(path, params);

                        if(strResult!=null&&!"".equals(strResult)) {

                            JSONObject jsonObject = new JSONObject(strResult);

                            // getString throws JSONException when "flag" is absent. That exception
                            // is caught below and leaves beUse unchanged.
                            if (jsonObject.getString("flag").equals("0")){
                                beUse = false;
                            }else {
                                beUse = true;
                            }
                        }

                    } catch (HttpException e) {
                        Log.e(tag, "网络连接失败", e);
                    } catch (IOException e) {
                        Log.e(tag, "网络连接失败", e);
                    } catch (JSONException e) {
                        Log.e(tag, "json解析失败", e);
                    }
                }
            });

        }

        return beUse;
    }

    /**
     * Like checkCertBeInHold, but a "flag" of "0" means the change is allowed. Without network it
     * shows the connection tip and returns the previous isUpdate.
     */
    public boolean checkCertIsUpdate(Context context, final String certSN){

        isPay="0";

        if(hasNet) {

            new DlgWait().showWait(context, "正在加载数据", new DlgWait.WaitDo() {

                @Override
                public void waitDo() {
                    try {
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("certSn", certSN);
                        String path = getCertIsUpdate;
                        HttpUtil httpUtil = new HttpUtil();
                        String strResult = httpUtil.post(path, params);

                        if(strResult!=null&&!"".equals(strResult)) {

                            JSONObject jsonObject=new JSONObject(strResult);

                            if(jsonObject.getString("flag").equals("0")){
                                isUpdate=true;
                                isPay=jsonObject.getString("isPay");
                            }else {
                                isUpdate=false;
                            }
                        }

                    } catch (HttpException e) {
                        Log.e(tag, "网络连接失败", e);
                    } catch (IOException e) {
                        Log.e(tag, "网络连接失败", e);
                    } catch (JSONException e) {
                        Log.e(tag, "json解析失败", e);
                    }
                }
            });

        }else{
            showNetTip();
        }

        return isUpdate;
    }

    /**
     * Posts the comma-joined serials and returns the raw response body, or "" after a network
     * failure. It runs on the caller's thread.
     */
    public String searchRevokeCertSn(String certSns){

        try {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("certSns", certSns);
            HttpUtil httpUtil = new HttpUtil();
            return httpUtil.post(getRevokeCertPath, params);

        } catch (HttpException e) {
            Log.e(tag, "网络连接失败", e);
        } catch (IOException e) {
            Log.e(tag, "网络连接失败", e);
        }

        return "";
    }

    //初始化证书列表
    public void initCert(){

        try {
            certEntryList=certSupport.getCertList();
            certlist = new ArrayList<PNXSelectCertItem>();
            certSns="";

            for (CertEntry certEntry:certEntryList) {
                PNXSelectCertItem pnxSelectCertItem = new PNXSelectCertItem(certEntry);
                certlist.add(pnxSelectCertItem);
                certSns+=certEntry.getStringSerialNumber()+",";
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.i(tag, "证书初始化失败");
        }
    }

    //更新证书列表
    public void refreshCert(){

        try {
            initCert();

            String strRevoke=searchRevokeCertSn(certSns);

            if(strRevoke!=null&&!"".equals(strRevoke)){

               for(CertEntry certEntry:certEntryList) {

                   // Matches whole serials because the split list compares elements with equals.
                   // For "A1,B2", "A1" matches but "A" does not.
                   if(Arrays.asList(strRevoke.split(",")).contains(certEntry.getStringSerialNumber())){

                       // Uses the stored PIN saved from setPinTip, decrypted, as the password for
                       // deleting the certificate.
                       String decodePin=EncryptUtil.decrypt(EncryptUtil.getPinEncryptData(mybContext));

                       certSupport.deleteCert(certEntry.getAilas(),decodePin);

                       // Removes the database record as well, so the revoked serial no longer
                       // appears in the rebuild pass.
                       deleteDBCertInfo(certEntry.getStringSerialNumber());
                   }
               }
            }

            // Records with a null or empty ID card receive the current user's ID card, so the
            // query below includes them.
            List<CertInfo> certInfoList=getDBCertInfo();

            for (CertInfo certInfo:certInfoList) {

                String certIdCard=certInfo.getIdCard();
                if(certIdCard==null||certIdCard.equals("")){
                    updateDBCertInfoAddIdCard(certInfo.getCertSN(),getUserInfo().getIdCard());
                }
            }

            List<CertInfo> certInfos=getDBCertInfoByIdCard(getUserInfo().getIdCard());
            // The SDK list is read again because the revocation pass may have deleted entries.
            // Type and algorithm come from the database record, and every listed certificate is
            // marked with status "0".
            certEntryList=certSupport.getCertList();
            certlist = new ArrayList<PNXSelectCertItem>();
            certSns="";

            for (CertInfo certInfo:certInfos) {

                for(CertEntry certEntry:certEntryList){

                    if(certInfo.getCertSN().equals(certEntry.getStringSerialNumber())){
                        PNXSelectCertItem pnxSelectCertItem = new PNXSelectCertItem(certEntry);
                        pnxSelectCertItem.setCertType(certInfo.getCertType());
                        pnxSelectCertItem.getCertEntry().setKeyType(certInfo.getCertAlg());
                        pnxSelectCertItem.setCertStatus("0");
                        certlist.add(pnxSelectCertItem);
                        certSns+=certEntry.getStringSerialNumber()+",";
                    }
                }
            }

        } catch (Exception e) {
            Log.i(tag, "证书列表获取失败");
        }
    }

    //删除证书
    public void deleteCert(String certSN){

        try {
            if(certEntryList!=null&&certEntryList.size()>0){
                for (CertEntry certEntry:certEntryList) {

                    if(certSN.equals(certEntry.getStringSerialNumber())){

                        String decodePin=EncryptUtil.decrypt(EncryptUtil.getPinEncryptData(mybContext));

                        certSupport.deleteCert(certEntry.getAilas(),decodePin);
                    }
                }
            }

        } catch (PNXCertException e) {
            e.printStackTrace();
            Log.i(tag, "证书删除失败"+e.getMessage());
        }
    }

    //将activity压入集合
    public void  addActivity(Activity activity) {

        if(list_activity==null){
            list_activity=new ArrayList<Activity>();
        }
        if (activity != null) {
            list_activity.add(activity);
        }
    }

    //将fragActivity压入集合
    public void  addFragActivity(FragmentActivity fragActivity) {

        if(list_fragActivity==null){
            list_fragActivity=new ArrayList<FragmentActivity>();
        }
        if (fragActivity != null) {
            list_fragActivity.add(fragActivity);
        }
    }

    //退出应用
    public void exitApp(){

        if(startMode==1) {
            unregisterReceiver(myReceiver);
        }

        if(list_activity!=null) {
            for (int i = 0; i < list_activity.size(); i++) {
                Activity activity = list_activity.get(i);
                if (activity != null) {
                    activity.finish();
                }
            }
        }
        if(list_fragActivity!=null) {
            for (int i = 0; i < list_fragActivity.size(); i++) {
                FragmentActivity fragActivity = list_fragActivity.get(i);
                if (fragActivity != null) {
                    fragActivity.finish();
                }
            }
        }
    }

    /**
     * Each DB helper opens its own DBManager on mybContext for one operation.
     */
    public void addDBCertInfo(String certSN,String certType,String certAlg,String userIdCard){

        CertInfo certInfo=new CertInfo();
        certInfo.setCertSN(certSN);
        certInfo.setCertType(certType);
        certInfo.setCertAlg(certAlg);
        certInfo.setIdCard(userIdCard);
        DBManager dbManager=new DBManager(mybContext);
        dbManager.addCertInfo(certInfo);
        dbManager.closeDB();
    }

    public void deleteDBCertInfo(String certSN){

        DBManager dbManager=new DBManager(mybContext);
        dbManager.deleteByCertSn(certSN);
        dbManager.closeDB();
    }

    public void updateDBCertInfo(String certSN,String oldCertSN){
        DBManager dbManager=new DBManager(mybContext);
        dbManager.updateCertInfo(certSN,oldCertSN);
        dbManager.closeDB();
    }

    public void updateDBCertInfoAddIdCard(String certSN,String idCard){
        DBManager dbManager=new DBManager(mybContext);
        dbManager.updateCertInfoAddIdCard(certSN,idCard);
        dbManager.closeDB();
    }

    public List<CertInfo> getDBCertInfoByIdCard(String userIdCard){
        DBManager dbManager=new DBManager(mybContext);
        return dbManager.queryCertInfoByIdCard(userIdCard);
    }

    public List<CertInfo> getDBCertInfo(){

        DBManager dbManager=new DBManager(mybContext);
        return dbManager.queryCertInfo();
    }

    //检查应用程序更新
    public void checkNewVersion() {
        try {
            localVersion=getVersionCode();
            CheckVersionTask cv = new CheckVersionTask();
            new Thread(cv).start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //获取应用程序版本号
    private Integer getVersionCode() throws Exception {
        PackageManager pm = getPackageManager();// 当前的包管理者对象
        PackageInfo packInfo = pm.getPackageInfo(getPackageName(), 0);
        return packInfo.versionCode;
    }

    //获取应用程序版本名字
    private String getVersionName() throws Exception {
        PackageManager pm = getPackageManager();// 当前的包管理者对象
        PackageInfo packInfo = pm.getPackageInfo(getPackageName(), 0);
        return packInfo.versionName;
    }

    /**
     * Sends a GET with no parameters and compares the integer "version" with localVersion. A
     * server "12" against local 11 stores url and must and sets UPDATE_CLIENT, while "11" sets
     * UPDATE_NONEED. An empty response changes nothing. Any exception, including a non-numeric
     * version, sets INTERNET_ERROR.
     */
    public class CheckVersionTask implements Runnable {

        public void run() {

            try {
                HashMap<String, String> params = new HashMap<String, String>();

                String path = getAPKVersionPath;
                HttpUtil httpUtil = new HttpUtil();
                String json = httpUtil.get(path, params);

                if (!CommonUtil.isEmpty(json)) {
                    JSONObject jsonObject = new JSONObject(json);
                    // 检查是否有新版本
                    if (Integer.parseInt(jsonObject.getString("version")) > localVersion) {

                        isHaveNewVersion=true;
                        updateUrl = jsonObject.getString("url");
                        must = jsonObject.getString("must");
                        updateStatus = UPDATE_CLIENT;

                    } else {

                        isHaveNewVersion=false;
                        updateStatus = UPDATE_NONEED;
                    }
                }

            } catch (Exception e) {
                isHaveNewVersion=false;
                updateStatus = INTERNET_ERROR;
                e.printStackTrace();
            }
        }
    }

    //弹出升级信息
    public void updateTip(Context context){

        alert = new Dialog(context);
        View view = LayoutInflater.from(context).inflate(R.layout.frame_updateapk, null);
        alert.setContentView(view);
        alert.setCanceledOnTouchOutside(false);//点击界面其他区域弹框不取消消失
        alert.setCancelable(false);

        LinearLayout linearLayout =view.findViewById(R.id.line_ok);
        LinearLayout lineCancel=view.findViewById(R.id.line_cancel);

        linearLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                updateTipNum=1;

                alert.dismiss();

                Toast.makeText(getApplicationContext(), "正在下载新版本", Toast.LENGTH_LONG).show();

                Intent updateIntent = new Intent(getApplicationContext(),
                        UpdateService.class);

                updateIntent.putExtra("Key_App_Name",
                        getString(R.string.app_name));

                updateIntent.putExtra("Key_Down_Url", updateUrl);

                updateIntent.putExtra("must",must);

                startService(updateIntent);
            }
        });

        lineCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                alert.dismiss();
                // 强制升级时退出应用
                if(IS_MUST_UPDATE.equals(must)) {
                    exitApp();
                }
            }
        });

        Window window = alert.getWindow();
        window.setBackgroundDrawableResource(android.R.color.transparent);
        WindowManager.LayoutParams params = window.getAttributes();
        window.setGravity(Gravity.CENTER);
        params.y=-20;
        window.setAttributes(params);
        alert.show();
    }

    //删除缺少证书文件的密钥文件及.hardpub文件
    public void deleteErrorFile(){

        File parentFile= mybContext.getExternalFilesDir("");
        if(!parentFile.exists()){
            return;
        }

        String parentPath=parentFile.getPath();
        List<String> certSnList=new ArrayList<String>();
        File[] files=new File(parentPath).listFiles();

        for(File file:files){

            if(file.getName().contains("_0_rsakey.dat")){

                String certSn=file.getName().substring(0,file.getName().indexOf("_0_rsakey.dat"));

                File certFile=new File(parentPath+"/"+certSn+"_0_cert.dat");

                if(!certFile.exists()){
                    certSnList.add(certSn);
                }
            }
        }

        for(File file:files){

            if(file.getName().contains(".hardpub")){
                file.delete();
            }else {
                for (String certSn : certSnList) {

                    // Matching is by substring, so any file name that contains the serial is
                    // deleted.
                    if(file.getName().contains(certSn)){
                        file.delete();
                    }
                }
            }
        }
    }

    //获取系统参数信息
    public void getSystemInfo(){

        // The request and the database write both run on a new thread. The Gson list replaces the
        // stored parameters only when the response is non-empty.
        Runnable r = new Runnable() {
            List<SystemInfo> systemInfos=null;
            @Override
            public void run() {
                try{

                    Map<String, String> params = new HashMap<String, String>();

                    String path = getSystemInfoPath;
                    HttpUtil httpUtil = new HttpUtil();
                    String strResult = httpUtil.post(path, params);

                    if(!CommonUtil.isEmpty(strResult)){

                        Gson gson = new Gson();
                        // JSON to Java Object
                        systemInfos=gson.fromJson(strResult, new TypeToken<List<SystemInfo>>(){}.getType());

                        updateSystemInfo(systemInfos);

                    }

                } catch (HttpException e) {
                    Log.e(tag, "网络连接失败", e);
                } catch (IOException e) {
                    Log.e(tag, "网络连接失败", e);
                } catch (JsonParseException e) {
                    Log.e(tag, "json解析失败", e);
                }
            }
        };

        new Thread(r).start();
    }

    //存储系统参数信息
    public void updateSystemInfo(List<SystemInfo> systemInfos){

        DBManager dbManager=new DBManager(mybContext);

        if(dbManager.querySystemInfoCount()>0){
            dbManager.deleteSystemInfo();
        }

        for(SystemInfo systemInfo:systemInfos){
            dbManager.addSystemInfo(systemInfo);
        }

        dbManager.closeDB();
    }

    //查询系统参数
    public SystemInfo searchSystemInfo(String systemFlag){

        DBManager dbManager=new DBManager(mybContext);
        return dbManager.querySystemInfo(systemFlag);
    }

    public void saveBusinessLog(Context context, BusinessLog businessLog){

        DBManager dbManager=new DBManager(context);
        dbManager.addBusinessLog(businessLog);
        dbManager.closeDB();
    }

    /**
     * Starts UploadLogService only when logs are queued, passing the full upload URL. That URL is
     * complete only after initApp has prefixed it.
     */
    public void startUpLog(Context context){

        DBManager dbManager=new DBManager(context);
        if(dbManager.queryBusinessLogCount()>0) {

            Intent intent=new Intent(context, UploadLogService.class);
            intent.putExtra("uploadLogPath",this.uploadLogPath);
            startService(intent);
        }
    }

    /**
     * Reports the hasNet field as last recorded and does not query the network again.
     */
    public void showNetTip(){

        if(hasNet){
            Toast.makeText(this, "网络已连接", Toast.LENGTH_LONG).show();
        }else {
            Toast.makeText(this, "当前没有网络连接，请检查网络环境", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onNetChange(int netType) {

        this.netType=netType;

        // 0、2、3为可用网络，1（2G）和-1视为无网络
        if(netType==NetworkUtil.NETWORK_WIFI||netType==NetworkUtil.NETWORK_4G||netType==NetworkUtil.NETWORK_3G){
            this.hasNet=true;
            if(startMode==1) {
                checkNewVersion();
                getSystemInfo();
                startUpLog(this);
            }
        }else if(netType==NetworkUtil.NETWORK_2G||netType==NetworkUtil.NETWORK_NONE){
            this.hasNet=false;
        }
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public Handler getHandler() {
        return handler;
    }

}
