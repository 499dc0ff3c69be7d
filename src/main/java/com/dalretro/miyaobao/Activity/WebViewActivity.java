/*
 * Hosts a web page in a WebView and lets that page ask for a digital signature made with a
 * certificate held on the device. The page is loaded with a token header built from the intent's
 * "dn" extra. The page can call sign() through the "android" bridge, which shows a PIN dialog.
 * checkPin() verifies the PIN, getSignResultByP7() signs the page's text, and signResult() hands
 * the algorithms, the certificate and the Base64 signature back to the page's JavaScript. These
 * steps share state through the activity fields and the app object, so they must run in that
 * order. Pull-to-refresh reloads the current URL, a floating dialog is shown on the first resume,
 * and the WebView is torn down in onDestroy.
 */
package com.dalretro.miyaobao.Activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Handler;
import android.text.Editable;
import android.text.Selection;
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
import android.widget.TextView;
import android.widget.Toast;

import cn.com.talvevo.ida.util.pki.encoders.Base64;
import cn.com.talvevo.mctk.cert.exception.PNXCertException;
import cn.com.talvevo.mctk.crypto.exception.PNXCryptoException;

import com.dalretro.miyaobao.R;
import com.dalretro.miyaobao.fragui.WorkbenchController;
import com.dalretro.miyaobao.ui.CertView;
import com.dalretro.miyaobao.ui.ISelectCert;
import com.dalretro.miyaobao.ui.MessageBox;
import com.dalretro.miyaobao.ui.MyFloatDialog;
import com.dalretro.miyaobao.ui.ProgressWebView;
import com.dalretro.miyaobao.ui.StatusBarUtil;
import com.dalretro.miyaobao.vo.PNXSelectCertItem;
import com.dalretro.miyaobao.widget.PtrClassicFrameLayout;
import com.dalretro.miyaobao.widget.PtrDefaultHandler;
import com.dalretro.miyaobao.widget.PtrFrameLayout;
import com.dalretro.miyaobao.widget.PtrHandler;
import com.sxca.floatmenu.FloatLogoMenu;
import com.sxca.floatmenu.customfloat.BaseFloatDailog;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 打开webview
 *
 */

public class WebViewActivity extends BaseActivity implements ISelectCert {
    /**
     * Declared as a plain WebView, but cast to ProgressWebView when the workbench bridge is
     * registered, so the layout's view must be a ProgressWebView or setWebview throws
     * ClassCastException.
     */
    private WebView webview;
    /**
     * All three come from intent extras; deskHomeUrl is also compared with the current URL in
     * onBackPressed to decide whether to ask before leaving.
     */
    public String deskHomeUrl,certSn,dn;
    FloatLogoMenu mFloatMenu;
    /**
     * secretType, digestAlg and pubCert are written by getSignResultByP7, and result is written by
     * checkPin; signResult reads all four, so it must run after signing.
     */
    String secretType,digestAlg,pubCert,result;
    BaseFloatDailog mBaseFloatDailog;
    /**
     * Holds the certificate whose serial number matches certSn, or one later passed to
     * selectOtherCert; checkPin copies it into app.cert once the PIN is accepted.
     */
    PNXSelectCertItem certItem=null;
    List<PNXSelectCertItem> certlist=null;
    CertView view_cert;
    Dialog certAlert,pinAlert;
    private PtrClassicFrameLayout mPtrFrame;
    @Override
    protected void initView() {
        super.initView();
        setContentView(R.layout.activity_webview);
        setStatusBar();
        // mPtrFrame must be found before setWebview, because setWebClient configures it.
        mPtrFrame = findViewById(R.id.rotate_header_web_view_frame);
        Intent intent=getIntent();
        dn=intent.getStringExtra("dn");
        deskHomeUrl = intent.getStringExtra("deskHomeUrl");
        certSn = intent.getStringExtra("certSn");
        Log.i("=====dn=====",dn);
        setWebview();
        // The app's certificate list is loaded lazily, only the first time any screen needs it.
        if (app.certlist==null) app.initCert();
        certlist=app.certlist;
        // The loop does not break, so if several serials match, the last one wins; if none match,
        // certItem stays null.
        for (PNXSelectCertItem item : certlist) {
            if (item.getSerialNum().equals(certSn)) certItem = item;
        }
    }

    private void setWebview() {
        webview=findViewById(R.id.webview);
        WebSettings webSettings=webview.getSettings();
        setWebClient();
        webSettings.setBuiltInZoomControls(true);//设置显示缩放按钮
        webSettings.setSupportZoom(true);//支持缩放

        // 设置编码
        webSettings.setDefaultTextEncodingName("utf-8");

        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);

        webSettings.setDomStorageEnabled(true);//如果要使用HTML5的storage API，就必须打开下面的开关
        //通过addJavascriptInterface()将Java对象映射到JS对象
        //参数1：Java对象
        //参数2：Javascript对象名
        webview.addJavascriptInterface(this,"android");
        webview.addJavascriptInterface(new WorkbenchController(this, (ProgressWebView) webview), "workbench");
        // 如果您想打开或关闭JavaScript，您可以设置此值。
        webSettings.setJavaScriptEnabled(true);

        loadHome();
    }

    /**
     * The extra headers go only with this first request; link loads through
     * shouldOverrideUrlLoading and pull-to-refresh reloads use loadUrl without them.
     */
    private void loadHome() {
        Map<String,String> map=new HashMap<String,String>();
        try {
            map.put("x-access-token", URLEncoder.encode(dn,"utf-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        map.put("Content-Type","application/x-www-form-urlencoded;charset=utf-8");
        webview.loadUrl(deskHomeUrl,map);
    }

    private void setWebClient() {
        webview.setWebViewClient(new WebViewClient(){
            public boolean shouldOverrideUrlLoading (WebView view, String
            url) {
                // Every link is loaded inside this WebView, and returning true keeps the system
                // from opening another app for it.
                view.loadUrl(url);
                return true;
            }
            public void onPageFinished(WebView view,String url){
                // The refresh header is closed one second after a page finishes, so it stays
                // visible for at least that long.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        mPtrFrame.refreshComplete();
                    }
                }, 1000);
            }
        });
        mPtrFrame.setLastUpdateTimeRelateObject(this);
        mPtrFrame.setPtrHandler(new PtrHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                updateData();
            }
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // A pull starts a refresh only when the WebView itself can no longer scroll up, so
                // normal scrolling inside the page is not taken over.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, webview, header);
            }
        });
        mPtrFrame.setResistance(1.7f);
        mPtrFrame.setRatioOfHeaderHeightToRefresh(1.2f);
        mPtrFrame.setDurationToClose(200);
        mPtrFrame.setDurationToCloseHeader(1000);
        mPtrFrame.setPullToRefresh(false);
        mPtrFrame.setKeepHeaderWhenRefresh(true);
    }

    private void updateData() {
        // Reloads whatever URL is showing now, which may be a page reached after the home URL.
        webview.loadUrl(webview.getUrl());
    }

    @Override
    public void selectOtherCert(PNXSelectCertItem cert) {
        certItem=cert;
        if (cert!=null) {
            // Whole days left until expiry, truncated by integer division: 29.9 days gives 29 and
            // triggers the warning. An expired certificate gives a negative value, but the after()
            // test below catches that case first.
            int d= (int) (( cert.getCertEntry().getNotAfter().getTime()-new Date().getTime())/(1000*60*60*24));
            if (!cert.getCertEntry().getNotAfter().after(new Date())) Toast.makeText(this,"证书已过期，请及时更新。",Toast.LENGTH_LONG).show();
            else if (d<30) Toast.makeText(this,"证书有效期不足30天，请及时更新。",Toast.LENGTH_LONG).show();
        }
    }
    /**
     * android调用签名，然后 本地会调用js
     */
    @JavascriptInterface   //仍然必不可少
    public void sign(final String sealRes){
        // Bridge methods run on a WebView background thread, so the dialog is built on the UI
        // thread through post().
        webview.post(new Runnable() {
            @Override
            public void run() {
                inputPIN(sealRes);
            }
        });
    }
    public void inputPIN(String sealRes){
        // A new dialog is built on every request and replaces pinAlert; checkPin reads the PIN
        // field from whichever dialog is current.
        pinAlert=new Dialog(this);
        View view =  LayoutInflater.from(getApplicationContext()).inflate(R.layout.frame_pinma, null);
        pinAlert.setContentView(view);
        pinAlert.setCanceledOnTouchOutside(true);
        final EditText et_pwd1 = pinAlert.findViewById(R.id.et_update_pwd);
        final CheckBox showpin = pinAlert.findViewById(R.id.pinHideCheckBox);
        showpin.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    et_pwd1.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                }else{
                    et_pwd1.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
                Editable editable = et_pwd1.getText();
                // Changing the transformation method resets the cursor, so it is put back at the
                // end of the text.
                Selection.setSelection(editable, editable.length());
            }
        });
        et_pwd1.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    checkPin(sealRes);
                }
                // Returning false lets the keyboard's own handling of the action go on after the
                // PIN check.
                return false;
            }
        });
        view.findViewById(R.id.line_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pinAlert.dismiss();
            }
        });
        view.findViewById(R.id.line_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkPin(sealRes);
            }
        });

        //get dialog window
        Window dlgWindow = pinAlert.getWindow();
        //set the background transparent
        dlgWindow.setBackgroundDrawableResource(android.R.color.transparent);
        //set layout para
        WindowManager.LayoutParams layoutParams = dlgWindow.getAttributes();
        //set view position on screen
        dlgWindow.setGravity(Gravity.CENTER);
        // Shifts the dialog 20 pixels up from the centred position.
        layoutParams.y = -20;
        dlgWindow.setAttributes(layoutParams);
        pinAlert.show();
    }

    private void checkPin(final String sealRes) {
        String pin=((EditText) pinAlert.findViewById(R.id.et_update_pwd)).getText().toString().trim();
        if (pin.equals("")) showToast("证书PIN码不能为空");
        else {
            // If verifyPwd throws, verified stays false and the exception's description is shown
            // in the message box.
            Boolean verified=false;
            String exception=null;
            try {
                verified = app.certSupport.verifyPwd("", pin);
            } catch (PNXCertException e) {
                e.printStackTrace();
                exception=e.getErrorDesc();
            }
            if (verified) {
                pinAlert.dismiss();
                // getSignResultByP7 reads the certificate and PIN from app, not from this
                // activity, so both are stored there before signing.
                app.cert = certItem;
                app.certPwd=pin;
                if (!app.hasNet) new MessageBox().ShowDialog(getApplicationContext(),"提示","无网络连接");
                else {
                    // If signing throws, result is null, and the callback still runs; string
                    // concatenation then passes the text null to the page.
                    result = getSignResultByP7(sealRes);
                    signResult();
                }
            } else new MessageBox().ShowDialog(getApplicationContext(),"提示",exception);
        }
    }

    public String getSignResultByP7(String sealRes) {
        String signature = null;
        try {
            // Picks the algorithms from the key type: a type containing "SM2" gives SM2 with SM3,
            // and any other type gives RSA with SHA256.
            if (app.cert.getCertEntry().getKeyType().indexOf("SM2") != -1) {
                secretType = "SM2";
                digestAlg = "SM3";
            } else {
                secretType = "RSA";
                digestAlg = "SHA256";
            }
            app.pKCS1Signer.setDigestAlg(digestAlg);
            app.pKCS1Signer.setCertPwd(app.certPwd);
            // The page's text is signed as bytes in the platform default charset, using the key
            // found under the certificate's alias.
            byte[] p7signData = app.pKCS1Signer.sign(sealRes.getBytes(), app.cert.getAilas());
            //签名结果
            byte[] base64SignMsg = Base64.encode(p7signData);
            signature = new String(base64SignMsg);
            pubCert = app.cert.getCertEntry().getBase64Cert();
            // The stored PIN is cleared only after a successful signature, so each new signature
            // needs the PIN typed again.
            app.certPwd=null;
        } catch (PNXCryptoException e) {
            e.printStackTrace();
        }
        return signature;
    }
    public void signResult(){
        // Calls the page's global signResult function with four single-quoted string arguments
        // through a javascript: URL.
        webview.loadUrl("javascript:signResult('" + secretType + "','" + digestAlg + "','" + pubCert + "','" + result + "')");
    }
    @Override
    public void onBackPressed() {
        if (webview.canGoBack()) webview.goBack();
        else {
            // On the home page with no history left, a confirmation asks before finishing; on any
            // other page the default back action runs.
            if (webview.getUrl().equals(deskHomeUrl)) new MessageBox().inputYesOrNo(this, "确定退出页面吗？", new MessageBox.YesDo() {
                @Override
                public void yesDo() {
                    finish();
                }
            });
            else super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The floating dialog is created and shown once per activity instance; later resumes keep
        // the existing one.
        if (null!=mBaseFloatDailog)return;
        mBaseFloatDailog = new MyFloatDialog(this,deskHomeUrl,webview);
        mBaseFloatDailog.show();
    }

    @Override
    public void finish() {
        super.finish();
    }
    @Override
    protected void onPause() {
        super.onPause();
        hideFloat();
    }
    public void hideFloat() {
        if (mFloatMenu != null) mFloatMenu.hide();
    }

    /**
     * 销毁悬浮菜单
     */
    public void destroyFloat() {
        if (mFloatMenu != null) mFloatMenu.destoryFloat();
        // Setting the field to null makes hideFloat and later destroyFloat calls do nothing.
        mFloatMenu = null;
    }
    @Override
    protected void onDestroy() {
        destroyFloat();
        super.onDestroy();
        // The floating dialog is dismissed here so its window does not outlive the activity.
        if(null!=mBaseFloatDailog) mBaseFloatDailog.dismiss();
        if(webview!=null) {
            webview.clearHistory();
            ((ViewGroup)webview.getParent()).removeView(webview);
            webview.loadUrl("about:blank");
            webview.stopLoading();
            webview.setWebChromeClient(null);
            webview.setWebViewClient(null);
            webview.destroy();
            webview = null;
        }
    }
    @Override
    protected void setStatusBar()
    {
        // Makes the status bar transparent so the page can draw beneath it.
        StatusBarUtil.setTransparent(this);
    }
}
