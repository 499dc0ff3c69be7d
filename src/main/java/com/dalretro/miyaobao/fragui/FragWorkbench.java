/*
 * Hosts a WebView that loads a local workbench page and exposes desk data and actions to the
 * page's JavaScript as the "android" object. onCreateView fetches the desk list and title images
 * from endpoints prefixed with app.caPath into two lists, which the bridge getters then read by
 * index. When the page calls choiceCert with a desk index, a certificate is picked and its PIN is
 * checked, either typed or released by fingerprint. The certificate subject is then posted to that
 * desk's validation URL, and a "true" reply opens WebViewActivity with dn, certSn and deskHomeUrl.
 * certItem, flag and err are fields shared by the typed-PIN and fingerprint paths, and each index
 * must be a valid position in listDeskConfig.
 */
package com.dalretro.miyaobao.fragui;

import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.security.keystore.KeyProperties;
import android.support.v4.app.Fragment;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.talvevo.mctk.cert.exception.PNXCertException;

import com.dalretro.miyaobao.Activity.WebViewActivity;
import com.dalretro.miyaobao.AppConfig;
import com.dalretro.miyaobao.R;
import com.dalretro.miyaobao.certutil.HttpUtil;
import com.dalretro.miyaobao.data.DeskConfig;
import com.dalretro.miyaobao.ui.CertView;
import com.dalretro.miyaobao.ui.DlgWait;
import com.dalretro.miyaobao.ui.MessageBox;
import com.dalretro.miyaobao.util.EncryptUtil;
import com.dalretro.miyaobao.util.FingerprintUtil;
import com.dalretro.miyaobao.vo.PNXSelectCertItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragWorkbench extends Fragment{

    View workbenchView;
    CertView view_cert;

    // 配置
    AppConfig app;
    LinearLayout layout;
    Dialog certAlert;
    Dialog pinAlert;
    private WebView webview;
    /**
     * Set to false by getWorkbenchConfig whenever a fetch or parse throws.
     */
    private boolean exceptionFlag = true;
    /**
     * Packaged asset page; its setWorkBanner function is called once loading finishes.
     */
    String url = "file:///android_asset/workbench.html";
    String pwd = null;
    /**
     * Bare endpoint names; onCreateView prefixes them with app.caPath.
     */
    String workbenchConfigPath = "getDeskConfig";
    String deskTitleImagePath = "getDeskTitleImage";
    List<DeskConfig> listDeskConfig = new ArrayList<DeskConfig>();
    List<String> listDeskTitleImage = new ArrayList<String>();
    /**
     * Copied from app.certlist in initView; null means the app has no certificates, which
     * choiceCert reports to the user.
     */
    List<PNXSelectCertItem> certlist = null;
    PNXSelectCertItem certItem = null;
    /**
     * Result of the latest PIN check; both the typed-PIN and fingerprint paths write it before
     * they branch on it.
     */
    boolean flag=false;
    /**
     * Error description from the last verifyPwd call that threw; shown when a check fails.
     */
    private String err;
    WebSettings webSettings;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        workbenchView = inflater.inflate(R.layout.frag_workbench, container, false);
        layout = workbenchView.findViewById(R.id.workbench);

        app = (AppConfig) getActivity().getApplication();
        // The contains test stops a second prefix when the view is recreated and the fields keep
        // their values. With caPath P, the first pass gives P + "getDeskConfig"; a later pass
        // finds P already there and leaves the path as it is.
        if (!workbenchConfigPath.contains(app.caPath)) {
            workbenchConfigPath = app.caPath + workbenchConfigPath;
            deskTitleImagePath = app.caPath + deskTitleImagePath;
        }
        webview = workbenchView.findViewById(R.id.webview);
        webSettings = webview.getSettings();

        // Cleared before fetching, so a recreated view does not append a second copy of every
        // desk.
        listDeskTitleImage.clear();
        listDeskConfig.clear();
        getWorkbenchConfig();

        initView();
        return workbenchView;
    }

    private void initView() {
        //设置支持缩放
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDefaultTextEncodingName("utf-8");
        //自适应屏幕
        webSettings.setDomStorageEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);

        webSettings.setJavaScriptEnabled(true);//WebView: 启用和设置JavaScript
        // Makes every @JavascriptInterface method of this fragment callable from the page as
        // android.methodName.
        webview.addJavascriptInterface(this, "android");//WebView: 注入JS类
        webview.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                //WebView: 界面加载完毕后调用js入口方法
                view.loadUrl("javascript:setWorkBanner()");
            }
        });
        webview.loadUrl(url);
        //选择证书
        if(app.certlist==null){
            app.initCert();
        }
        certlist = app.certlist;
    }


    /**
     * The getters index the lists directly, so an index outside 0..size-1 throws; the page is
     * expected to loop up to the matching size getter.
     */
    @JavascriptInterface
    public String getDeskTitleImagePath(int index) {
        return listDeskTitleImage.get(index);
    }

    @JavascriptInterface
    public int getDeskTitleImagePathSize() {
        return listDeskTitleImage.size();
    }

    @JavascriptInterface
    public DeskConfig getDeskConfig(int index) {
        return listDeskConfig.get(index);
    }

    @JavascriptInterface
    public int getListDeskConfigSize() {
        return listDeskConfig.size();
    }

    @JavascriptInterface
    public String getDeskAppType(int index)
    {
        return listDeskConfig.get(index).getDeskAppType();
    }

    @JavascriptInterface
    public String getDeskIconUrl(int index)
    {
        return listDeskConfig.get(index).getDeskIconUrl();
    }

    @JavascriptInterface
    public String getDeskName(int index)
    {
        return listDeskConfig.get(index).getDeskName();
    }

    @JavascriptInterface
    public String getNetWork(){
        // Returned as the strings "true" or "false", which is what the page receives.
        if (app.hasNet){
            return "true";
        }
        return "false";
    }

    @JavascriptInterface
    public void errorFlushView(){
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // On the UI thread, as the wait dialog must be; the page reads the lists in
                // setWorkBanner, after the load.
                if (app.hasNet){
                    listDeskTitleImage.clear();
                    listDeskConfig.clear();
                    getWorkbenchConfig();
                }
                webview.loadUrl("javascript:setWorkBanner()");
            }
        });

    }

    /** 获取工作台配置信息
     */
    public void getWorkbenchConfig(){
        // Offline, the lists stay empty, so the page sees a size of 0 from both size getters.
        if(!app.hasNet){
            return;
        }
        if(app.certlist==null){
            app.initCert();
        }
        new DlgWait().showWait(getActivity(),"正在查找工作台配置信息...",new DlgWait.WaitDo() {
            @Override
            public void waitDo() {
                try {
                    //获取工作台配置
                    Map<String,String> map = new HashMap<>();
                    // The app's certSns value goes as the only form parameter of the desk-config
                    // request.
                    map.put("certSns",app.certSns);
                    String workbench = new HttpUtil().post(workbenchConfigPath, map);
                    if (workbench != null) {
                        // The reply must be a JSON array of objects, each with the string keys
                        // deskName, deskValidateUrl, deskHomeUrl, deskIcon and deskAppType. A
                        // missing key throws JSONException, which is caught below, and entries
                        // added before the failing one are kept.
                        JSONArray jsonArray = new JSONArray(workbench);
                        for (int i = 0; i < jsonArray.length(); i++) {
                            DeskConfig dc = new DeskConfig();
                            dc.setDeskName(jsonArray.getJSONObject(i).getString("deskName"));
                            dc.setDeskValidateUrl(jsonArray.getJSONObject(i).getString("deskValidateUrl"));
                            dc.setDeskHomeUrl(jsonArray.getJSONObject(i).getString("deskHomeUrl"));
                            dc.setDeskIconUrl(jsonArray.getJSONObject(i).getString("deskIcon"));
                            dc.setDeskAppType(jsonArray.getJSONObject(i).getString("deskAppType"));
                            // Order follows the array, so the index the page later passes to
                            // choiceCert is the position here. For example, a two-element reply
                            // gives indexes 0 and 1.
                            listDeskConfig.add(dc);
                        }
                    }
                    //获取工作台标题图片
                    String deskTitleJson = new HttpUtil().post(deskTitleImagePath, new HashMap<String, String>());
                    if (deskTitleJson != null) {
                        JSONArray jArray = new JSONArray(deskTitleJson);
                        for (int i = 0; i < jArray.length(); i++) {
                            listDeskTitleImage.add((String) jArray.get(i));
                        }
                    }

                } catch (HttpException ex) {
                    exceptionFlag = false;
                    ex.printStackTrace();
                } catch (IOException ex) {
                    exceptionFlag = false;
                    ex.printStackTrace();
                } catch (JSONException ex) {
                    exceptionFlag = false;
                    ex.printStackTrace();
                } catch (Exception ex) {
                    exceptionFlag = false;
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * 选择证书
     * @param index 工作台应用的序号
     */
    @JavascriptInterface
    public void choiceCert(final int index) {
        // The page calls this on the bridge thread: dialogs and views are made on the UI thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    choiceCert(index);
                }
            });
            return;
        }
        Log.i("=========", " index:" + index);
        // certlist comes from app.certlist in initView, so this reflects the state when the view
        // was built.
        if (certlist == null){
            new MessageBox().ShowDialog(getContext(), "提示", "证书不存在，请先申请证书");
            return;
        }
        if (!app.hasNet){
            new MessageBox().ShowDialog(getContext(), "提示", "无网络连接");
            return;
        }

        View view = LayoutInflater.from(getContext()).inflate(R.layout.frame_choice, null);
        certAlert = new Dialog(getContext());

        // With exactly one certificate the chooser is skipped. The fingerprint branch runs only on
        // API 23 and above; otherwise the PIN dialog is used.
        if (certlist != null && certlist.size() == 1) {
            certItem = certlist.get(0);
            if (app.isFingerPrint){
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    FingerprintUtil finger = new FingerprintUtil(getContext());
                    finger.setCallback(new AuthenticationCallback(certItem,index));
                    // PURPOSE_DECRYPT asks the fingerprint helper for a decrypting key, matching
                    // the encrypted PIN that the callback later decrypts.
                    finger.setPurpose(KeyProperties.PURPOSE_DECRYPT);
                    finger.verifyFingerPrint(getContext());
                }
            }else {
                inputPIN(index);
            }
            // certAlert was never shown on this branch, so this only closes a dialog that was
            // built and not used.
            certAlert.dismiss();
        } else {
            view_cert = view.findViewById(R.id.view_cert);
            view_cert.setCertList(certlist);
            certAlert.setContentView(view);
            certAlert.setCanceledOnTouchOutside(true);

            view.findViewById(R.id.line_cancel).setOnClickListener(new View.OnClickListener() {//取消
                @Override
                public void onClick(View v) {
                    certAlert.dismiss();
                }
            });
            view.findViewById(R.id.line_ok).setOnClickListener(new View.OnClickListener() {//确定
                @Override
                public void onClick(View v) {
                    certAlert.dismiss();
                    // The selection is read after dismissing; with no selection nothing further
                    // happens.
                    certItem = view_cert.getSelectCert();
                    if (certItem != null) {
                        if (app.isFingerPrint){
                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                FingerprintUtil finger = new FingerprintUtil(getContext());
                                finger.setCallback(new AuthenticationCallback(certItem,index));
                                finger.setPurpose(KeyProperties.PURPOSE_DECRYPT);
                                finger.verifyFingerPrint(getContext());
                            }
                        }else {
                            inputPIN(index);
                        }
                    }
                }
            });
            //设置dialog显示位置  设置对话框背景图为空（去除默认的黑色边框）
            Window dialogWindow = certAlert.getWindow();
            dialogWindow.setBackgroundDrawableResource(android.R.color.transparent);
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            dialogWindow.setGravity(Gravity.CENTER);
            // With CENTER gravity, y is an offset from the center, so -20 raises the dialog 20
            // pixels.
            lp.y = -20;
            dialogWindow.setAttributes(lp);
            certAlert.show();
        }
    }

    /**
     * 输入pin码
     * @param index 工作台应用的序号
     */
    public void inputPIN(final int index){
        // certItem must already be set, either by choiceCert or by the fingerprint callback
        // falling back to PIN entry.
        Log.i("=========", " certItem:" + certItem.getSubject());
        // Both URLs are looked up when the dialog opens, so an out-of-range index throws here,
        // before anything is shown.
        final String deskValidateUrl = listDeskConfig.get(index).getDeskValidateUrl();
        final String deskHomeUrl = listDeskConfig.get(index).getDeskHomeUrl();
        pinAlert = new Dialog(getContext());
        View view = LayoutInflater.from(getContext()).inflate(R.layout.frame_pinma, null);
        pinAlert.setContentView(view);
        pinAlert.setCanceledOnTouchOutside(true);

        final EditText et_pwd1 = pinAlert.findViewById(R.id.et_update_pwd);
        CheckBox pinHideCheckBox = pinAlert.findViewById(R.id.pinHideCheckBox);

        pinHideCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    et_pwd1.setTransformationMethod(HideReturnsTransformationMethod
                            .getInstance());// 显示密码
                } else {
                    et_pwd1.setTransformationMethod(PasswordTransformationMethod
                            .getInstance());// 隐藏密码
                }
                // Swapping the transformation method resets the cursor, so it is moved back to the
                // end of the text.
                CharSequence text = et_pwd1.getText();
                if (text instanceof Spannable) {
                    Spannable spanText = (Spannable) text;
                    Selection.setSelection(spanText, text.length());
                }
            }
        });

        //监听输入pin码完成并执行验证登录
        et_pwd1.setOnEditorActionListener(new TextView.OnEditorActionListener(){
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // The keyboard's Done key runs the same check as the OK button. Returning false
                // leaves the default Done handling in place.
                if(actionId==EditorInfo.IME_ACTION_DONE){
                    checkPin(deskValidateUrl,deskHomeUrl);
                }
                return false;
            }
        });

        view.findViewById(R.id.line_cancel).setOnClickListener(new View.OnClickListener() {//取消
            @Override
            public void onClick(View v) {
                pinAlert.dismiss();
            }
        });
        view.findViewById(R.id.line_ok).setOnClickListener(new View.OnClickListener() {//确定
            @Override
            public void onClick(View v) {
                checkPin(deskValidateUrl,deskHomeUrl);
            }
        });
        //设置dialog显示位置  设置对话框背景图为空（去除默认的黑色边框）
        Window dialogWindow = pinAlert.getWindow();
        dialogWindow.setBackgroundDrawableResource(android.R.color.transparent);
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        dialogWindow.setGravity(Gravity.CENTER);
        lp.y = -20;
        dialogWindow.setAttributes(lp);
        pinAlert.show();
    }

    private void checkPin( final String deskValidateUrl,final String deskHomeUrl) {
        //校验pin码
        EditText et_pwd1 = pinAlert.findViewById(R.id.et_update_pwd);
        // The PIN is trimmed; if it is empty, a toast is shown and the dialog stays open.
        final String pin = et_pwd1.getText().toString().trim();
        if(pin.equals("")){
            showToast("证书PIN码不能为空");
            return;
        }

        try {
            // verifyPwd is called with an empty first argument and the PIN. err changes only when
            // the call throws.
            flag = app.certSupport.verifyPwd("", pin);
        } catch (PNXCertException e) {
            e.printStackTrace();
            flag = false;
            err = e.getErrorDesc();
        }

        if (flag) {
            pinAlert.dismiss();
            // The chosen certificate and PIN are kept on the application object for later screens.
            app.cert = certItem;
            app.certPwd = pin;

            if (!app.hasNet){
                new MessageBox().ShowDialog(getContext(), "提示", "无网络连接");
                return;
            }
            // The desk's validation URL lets the DN in, as after a fingerprint.
            final String[] success = new String[1];
            new DlgWait().showWait(getContext(), "", new DlgWait.WaitDo() {
                @Override
                public void waitDo() {
                    Map<String, String> params = new HashMap<String, String>();
                    // Only the certificate subject (DN) is sent; the server's "success" field
                    // decides access.
                    params.put("dn", app.cert.getSubject());
                    success[0] = login(deskValidateUrl, params);
                }
            });
            // A null result means login hit an error or got an empty body; any other value except
            // "true" is treated as an unknown user.
            if (!"true".equals(success[0])) {
                new MessageBox().ShowDialog(getContext(), "提示", success[0] == null ? "请求异常,请联系管理员!!!" : "用户不存在,请重新选择证书!");
                return;
            }

            // The desk's home page is handed to WebViewActivity along with the certificate's DN
            // and serial number.
            Intent intent = new Intent(getActivity(), WebViewActivity.class);
            intent.putExtra("dn", app.cert.getSubject());
            intent.putExtra("certSn",app.cert.getSerialNum());
            intent.putExtra("deskHomeUrl",deskHomeUrl);

            startActivity(intent);
        } else {
            new MessageBox().ShowDialog(getContext(), "提示", err);
        }
    }

    public void showToast(String msg) {
        Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
    }



    /**
     * Carries the certificate and desk index captured when the fingerprint prompt started, so the
     * result path uses them rather than the fragment's fields at callback time.
     */
    public class AuthenticationCallback implements FingerprintUtil.SimpleAuthenticationCallback {

        private PNXSelectCertItem certItem;
        private int index;

        public AuthenticationCallback(PNXSelectCertItem certItem, int index){
            this.certItem = certItem;
            this.index = index;
        }

        @Override
        public void onAuthenticationSucceeded() {
            flag=false;
            // The PIN is stored encrypted on the device; an empty decrypt result means no usable
            // PIN is stored.
            pwd = EncryptUtil.decrypt(EncryptUtil.getPinEncryptData(getContext()));

            if (pwd.length() == 0) {
                showToast("指纹验证成功获取PIN码失败");
                return;
            }
            try {
                flag = app.certSupport.verifyPwd("", pwd);
            } catch (PNXCertException e) {
                e.printStackTrace();
                flag = false;
                err = e.getErrorDesc();
            }
            if (flag) {
                showToast("指纹验证成功");
                app.cert = certItem;
                app.certPwd = pwd;
                // As in inputPIN, the index must be valid in listDeskConfig, or this throws.
                final String deskValidateUrl = listDeskConfig.get(index).getDeskValidateUrl();
                final String deskHomeUrl = listDeskConfig.get(index).getDeskHomeUrl();

                // login blocks on the network, so it runs on its own thread; error dialogs go
                // through myHandler, while success starts the activity directly from that thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("dn", app.cert.getSubject());
                        String success = login(deskValidateUrl, params);
                        if (success == null) {
                            // 0 means the request failed or had no usable reply; 1 means the
                            // server answered something other than "true".
                            myHandler.sendEmptyMessage(0);
                        } else if ("true".equals(success)) {
                            Intent intent = new Intent(getActivity(), WebViewActivity.class);
                            intent.putExtra("dn", app.cert.getSubject());
                            intent.putExtra("certSn",app.cert.getSerialNum());
                            intent.putExtra("deskHomeUrl",deskHomeUrl);
                            startActivity(intent);
                        } else {
                            myHandler.sendEmptyMessage(1);
                        }
                    }
                }).start();
            } else {
                new MessageBox().ShowDialog(getActivity(), "提示", err);
            }
        }
        @Override
        public void onAuthenticationFail(String value) {
            // An empty message from the helper is replaced with a generic retry prompt.
            if ("".equals(value)){
                value = "指纹验证失败，请重新尝试";
            }
            showToast(value);
        }

        /**
         * A no-argument Handler binds to the looper of the thread that builds the callback.
         * choiceCert builds it on the main thread, so these dialogs run on the UI thread.
         */
        private Handler myHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 0) {
                    new MessageBox().ShowDialog(getContext(), "提示", "请求异常,请联系管理员!!!");
                }
                if (msg.what == 1) {
                    new MessageBox().ShowDialog(getContext(), "提示", "用户不存在,请重新选择证书!");
                }
            }
        };

        @Override
        public void onAuthenticationByPin() {
            // The user chose PIN entry instead of a fingerprint; the same desk index is reused.
            inputPIN(index);
        }

    }

    /**
     * Returns the "success" field of the JSON reply as a string. It returns null for a null or
     * empty body, a missing key or any thrown exception, which callers read as a request error.
     */
    private String login(String deskValidateUrl, Map<String, String> params) {
        try {
            String jsonString = new HttpUtil().post(deskValidateUrl, params);
            if (jsonString != null && !"".equals(jsonString)) {
                return new JSONObject(jsonString).getString("success");
            }
        } catch (HttpException ex) {
            ex.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        } catch (JSONException ex) {
            ex.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    @Override
    public void onPause() {//当activity被暂停时(暂停后还可以重新回到界面)
        super.onPause();

    }

    @Override
    public void onResume() {//当activity被从新显示时(暂停后重新回到界面)
        super.onResume();

    }

    @Override
    public void onStop() {//当activity被完全覆盖后(页面被关闭)

        super.onStop();
    }

    @Override
    public void onDestroy() {//当activity从任务栈中清除时（点击退出）
        super.onDestroy();
    }

    public void selectOtherCert(PNXSelectCertItem cert) {
        certItem = cert;
        if (cert != null) {
            // Integer division truncates toward zero. A certificate expiring in 29.9 days gives 29
            // and triggers the warning; one already expired gives a negative count.
            long days = (cert.getCertEntry().getNotAfter().getTime() - new Date().getTime()) / (24 * 60 * 60 * 1000);
            // Expiry is checked first, so an expired certificate shows only the expired message,
            // not the 30-day warning.
            if (!cert.getCertEntry().getNotAfter().after(new Date())) {
                Toast.makeText(getActivity(), "证书已过期，请及时更新。", Toast.LENGTH_LONG).show();
            } else if (days < 30) {
                Toast.makeText(getActivity(), "证书有效期不足30天，请及时更新。", Toast.LENGTH_LONG).show();
            }
        }
    }
}
