/*
 * Wraps FingerprintManager authentication in a modal dialog and reports the outcome through
 * SimpleAuthenticationCallback. Callers set a callback, usually check readiness with
 * checkFingerprintAvailable (which shows a toast explaining any failure) or the silent
 * checkFingerprint, then call verifyFingerPrint, which starts a sensor request and shows the
 * dialog. Each sensor result and both dialog buttons dismiss the dialog and notify the callback
 * when one is set. Most of these paths then call stopAuthenticate, which cancels the request and
 * clears the callback, so setCallback is needed again before the next verification.
 */
package com.dalretro.miyaobao.util;

import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;
import android.security.keystore.KeyProperties;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalretro.miyaobao.Activity.ApplyAddActivity;
import com.dalretro.miyaobao.Activity.ApplyAlterActivity;
import com.dalretro.miyaobao.Activity.ApplyReissueActivity;
import com.dalretro.miyaobao.Activity.ApplyWaitAddActivity;
import com.dalretro.miyaobao.Activity.FingerSettingActivity;
import com.dalretro.miyaobao.R;

public class FingerprintUtil extends FingerprintManager.AuthenticationCallback {

    private FingerprintManager fingerprintManager;  //Android6.0提供的指纹处理类
    private KeyguardManager keyguardManager;        //Keyguard管理器，负责发起请求，解锁
    private CancellationSignal mCancellationSignal; //请求取消信号
    private Dialog alert;                           //显示指纹识别对话框
    private SimpleAuthenticationCallback callback;  //回调
    private SharedPreferences preferences; //私有数据
    private int purpose = KeyProperties.PURPOSE_ENCRYPT;    //加密还是解密
    private String sourceData = "";         //加密的文本
    private String encryptData = "";        //解密的文本
    private String pinKeyname = "PIN";
    private String ivKeyname = "IV";


    public FingerprintUtil(Context c) {
        // getSystemService returns null for FingerprintManager on devices without the fingerprint
        // feature, which is why both check methods test for null first.
        fingerprintManager = c.getSystemService(FingerprintManager.class);
        keyguardManager = (KeyguardManager) c.getSystemService(Context.KEYGUARD_SERVICE);
        preferences = c.getSharedPreferences("keyPair", Context.MODE_PRIVATE);
    }

    /**
     * 检查指纹是否可用
     *
     * @param context 上下文对象
     * @return true：可用   false：不可用，会在方法内做对应不可用的提示
     */
    public boolean checkFingerprintAvailable(Context context) {

        //判断硬件是否支持指纹识别
        if (fingerprintManager == null || !fingerprintManager.isHardwareDetected()) {
            Toast.makeText(context, "该设备尚未检测到指纹硬件", Toast.LENGTH_SHORT).show();
            return false;
        }

        //判断是否开启锁屏密码
        if (!keyguardManager.isKeyguardSecure()) {
            Toast.makeText(context, "该设备未处于安全保护中，请先设置锁屏保护密码", Toast.LENGTH_SHORT).show();
            return false;
        }

        //判断是否有指纹录入
        if (!fingerprintManager.hasEnrolledFingerprints()) {
            Toast.makeText(context, "该设备未录入指纹，请去系统->设置中添加指纹", Toast.LENGTH_SHORT).show();
            return false;
        }
        // Reached only when hardware exists, a secure lock screen is set and at least one finger
        // is enrolled; the first failing check shows its toast and stops the others.
        return true;

    }
    /**
     * Applies the same three conditions without any toast; && short-circuits, so a null manager is
     * never queried.
     */
    public boolean checkFingerprint(Context context) {

        //判断硬件是否支持指纹识别
        return fingerprintManager != null &&
                fingerprintManager.isHardwareDetected() &&
                keyguardManager.isKeyguardSecure() &&
                fingerprintManager.hasEnrolledFingerprints();


    }

    /**
     * After a new key is generated the mode goes back to encryption, so a later decryption must
     * call setPurpose again.
     */
    public void generateKey() {
        GenerateKeyUtil.generateKey();
        setPurpose(KeyProperties.PURPOSE_ENCRYPT);
    }

    public void setPurpose(int purpose) {
        this.purpose = purpose;
    }

    public void setSourceData(String sourceData) {
        this.sourceData = sourceData;
    }

    private void authenticate() {
        try {
            /**
             *   第一个参数，    指纹加密对象，可以为null
             *   第二个参数，    取消信号对象，调用cancel方法可以取消此次请求
             *   第三个参数，    设置为0
             *   第四个参数,     响应回调，通过实现自定义回调函数来响应此次请求，是重点了
             *   第五个参数,     handler，可以设置为null
             */
            mCancellationSignal = new CancellationSignal();
            // A null crypto object asks only for the user's finger, with no key tied to the
            // result, and passing this object routes results to the overrides below. A new
            // CancellationSignal is made for each request because a cancelled signal stays
            // cancelled.
            fingerprintManager.authenticate(null, mCancellationSignal, 0, this, null);
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    /**
     * The null check makes a second call harmless, which matters because several paths below end
     * with this call.
     */
    private void stopAuthenticate() {
        // 取消此次请求
        if (mCancellationSignal != null) {
            mCancellationSignal.cancel();
            mCancellationSignal = null;
        }
        // 释放回调
        callback = null;
    }

    // 认证成功的回调
    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        alert.dismiss();
        // With no callback set, this returns before stopAuthenticate, so the cancellation signal
        // is kept.
        if (callback == null) {
            return;
        }
        callback.onAuthenticationSucceeded();

        stopAuthenticate();

    }

    // 错误回调，超过错误次数、或者内部错误
    @Override
    public void onAuthenticationError(int errMsgId, CharSequence errString) {
        alert.dismiss();
        if (callback != null) {
            callback.onAuthenticationFail(errString.toString());
        }
        stopAuthenticate();
    }

    // 认证失败的回调，指纹和内置人不匹配
    @Override
    public void onAuthenticationFailed() {
        // The framework calls this for a finger it does not recognise while still listening; here
        // one mismatch closes the dialog and ends the request, so the user gets no retry.
        alert.dismiss();
        if (callback != null) {
            callback.onAuthenticationFail("指纹验证失败");
        }
        stopAuthenticate();
    }

    /**
     * Must be set before verifyFingerPrint, and again after each finished attempt, because
     * stopAuthenticate sets it back to null.
     */
    public void setCallback(SimpleAuthenticationCallback callback) {
        this.callback = callback;
    }

    /*
     * 获取私有数据，根据自己需求进行存储
     */
    private String getData(String keyName) {
        return preferences.getString(keyName, "");
    }

    /*
     * 存储数据，根据自己需求存储
     */
    private boolean storeData(String keyname, String data) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(keyname, data);
        return editor.commit();
    }

    public void verifyFingerPrint(Context ctx) {

        this.authenticate();
        alert = new Dialog(ctx);
        // The back key cannot close the dialog, so the cancel button or a sensor result is the
        // only way out.
        alert.setCancelable(false);
        final View v = LayoutInflater.from(ctx).inflate(R.layout.frame_finger,null);
        alert.setContentView(v);
        final ImageView btn_cancel = v.findViewById(R.id.btn_cancel);
        final TextView pin_input = v.findViewById(R.id.pin_input);
        final LinearLayout verfinger = v.findViewById(R.id.verfinger);
        final LinearLayout verfingerorpin = v.findViewById(R.id.verfingerorpin);
        // For these activities only the fingerprint path is offered: the finger-or-PIN panel is
        // hidden and the PIN link is disabled, so onAuthenticationByPin cannot fire from them.
        if(ctx instanceof FingerSettingActivity
                || ctx instanceof ApplyWaitAddActivity
                || ctx instanceof ApplyAlterActivity
                || ctx instanceof ApplyReissueActivity
                || ctx instanceof ApplyAddActivity
                ) {
            verfingerorpin.setVisibility(View.INVISIBLE);
            verfinger.setVisibility(View.VISIBLE);
            pin_input.setEnabled(false);
        }
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alert.dismiss();
                if (callback != null) {
                    callback.onAuthenticationFail("指纹认证已取消");
                }
                stopAuthenticate();
            }
        });
        // Choosing PIN entry ends the fingerprint request and hands control to the caller through
        // onAuthenticationByPin.
        pin_input.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alert.dismiss();
                if (callback != null) {
                    callback.onAuthenticationByPin();
                }
                stopAuthenticate();
            }
        });
        Window window = alert.getWindow();
        window.setBackgroundDrawableResource(android.R.color.transparent);
        WindowManager.LayoutParams attributes = window.getAttributes();
        window.setGravity(Gravity.CENTER);
        // With CENTER gravity, y is an offset from the centre, so -20 raises the dialog 20 pixels.
        attributes.y = -20;
        window.setAttributes(attributes);
        alert.show();
    }


    /**
     * 自定义认证回调接口
     *
     * @see FingerprintUtil#setCallback(SimpleAuthenticationCallback)
     */
    public interface SimpleAuthenticationCallback {

        /**
         * 成功
         */
        void onAuthenticationSucceeded();

        /**
         * 失败
         */
        void onAuthenticationFail(String message);

        /**
         * Called when the user taps the PIN link to verify with a PIN instead of a finger.
         */
        void onAuthenticationByPin();
    }

}
