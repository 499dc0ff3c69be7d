/*
 * Shows the settings screen and handles its actions: opening activities for PIN change, PIN reset,
 * gesture lock, feedback, orders and phone change, plus checking for updates, enabling fingerprint
 * unlock and logging out. onCreateView binds each row layout to one shared click listener, fetches
 * the service phone behind a wait dialog and masks the user's phone number. Enabling fingerprint
 * runs setFingerPrint, then the PIN dialog in verifyPIN, then FingerprintUtil, which reports back
 * through AuthenticationCallback. The refusal and failure branches uncheck the switch and save
 * isFingerPrint as false through AppConfig, which holds the state other screens share.
 */
package com.dalretro.miyaobao.fragui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.security.keystore.KeyProperties;
import android.support.v4.app.Fragment;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.talvevo.android.ida.util.ini.PKIConstant;
import cn.com.talvevo.mctk.cert.exception.PNXCertException;
import cn.com.talvevo.mctk.common.util.CommonUtil;

import com.dalretro.miyaobao.Activity.BindPhoneActivity;
import com.dalretro.miyaobao.Activity.ChangePhoneS1Activity;
import com.dalretro.miyaobao.Activity.ChangePinActivity;
import com.dalretro.miyaobao.Activity.FeedBackActivity;
import com.dalretro.miyaobao.Activity.GestureEditActivity;
import com.dalretro.miyaobao.Activity.GestureVerifyActivity;
import com.dalretro.miyaobao.Activity.OrderListActivity;
import com.dalretro.miyaobao.Activity.ReAuthIdentityForPinActivity;
import com.dalretro.miyaobao.AppConfig;
import com.dalretro.miyaobao.R;
import com.dalretro.miyaobao.Service.UpdateService;
import com.dalretro.miyaobao.certutil.HttpUtil;
import com.dalretro.miyaobao.ui.DlgWait;
import com.dalretro.miyaobao.ui.MessageBox;
import com.dalretro.miyaobao.util.EncryptUtil;
import com.dalretro.miyaobao.util.FingerprintUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.http.HttpException;
import org.json.JSONException;
import org.json.JSONObject;

public class FragSet extends Fragment {
    AppConfig app;
    RelativeLayout update_pwd;
    RelativeLayout check_update_relativeLayout;
    RelativeLayout recovery_pwd;
    RelativeLayout finger_pwd;
    RelativeLayout problem_relativeLayout;
    RelativeLayout exitLayout;
    RelativeLayout orderInfoListLayout;
    RelativeLayout relativeLayout3;
    RelativeLayout fingerprint_relativeLayout;
    Switch fingerSwitch;
    String currentVersion;
    String servicePhone;
    TextView service_phone;
    TextView textView;
    TextView version;
    TextView user_name;
    ImageView updateTip;
    private String tag = "FragSet";
    private String getCusPhonePath = "getCusPhone";
    Dialog alert;
    /**
     * Dispatches on the clicked view's id. An id with no case, such as the fingerprint row's, does
     * nothing here, since that row acts only through its switch.
     */
    private View.OnClickListener myListener = new View.OnClickListener() {
        public void onClick(View v) {
            Intent intent;
            switch (v.getId()) {
                case R.id.update_pwd:
                    //修改pin
                    intent = new Intent(getActivity(), ChangePinActivity.class);
                    startActivity(intent);
                    break;
                case R.id.check_update_relativeLayout:
                    checkUpdateVersion();
                    break;
                case R.id.recovery_pwd:
                    //重置pin
                    intent = new Intent(getActivity(), ReAuthIdentityForPinActivity.class);
                    startActivity(intent);
                    break;
                case R.id.finger_pwd:
                    //设置手势
                    setGesture();
                    break;
                case R.id.problem_relativeLayout:
                    //咨询与投诉
                    intent = new Intent(getActivity(), FeedBackActivity.class);
                    startActivity(intent);
                    break;
                case R.id.exit_relativeLayout:
                    exit();
                    break;
                case R.id.orderInfoListLayout:
                    intent = new Intent(getActivity(), OrderListActivity.class);
                    startActivity(intent);
                    break;
                case R.id.relativeLayout3:
                    intent = new Intent(getActivity(), ChangePhoneS1Activity.class);
                    startActivity(intent);
                    break;
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.frag_set, container, false);
        app = (AppConfig) getActivity().getApplication();
        // Adds the prefix only once, so a rebuilt view on the same fragment does not prefix twice;
        // with caPath "api/" the path becomes "api/getCusPhone" and stays that way.
        if (!getCusPhonePath.contains(app.caPath)) {
            getCusPhonePath = app.caPath + getCusPhonePath;
        }
        update_pwd = v.findViewById(R.id.update_pwd);
        update_pwd.setOnClickListener(myListener);
        recovery_pwd = v.findViewById(R.id.recovery_pwd);
        recovery_pwd.setOnClickListener(myListener);
        finger_pwd = v.findViewById(R.id.finger_pwd);
        finger_pwd.setOnClickListener(myListener);
        problem_relativeLayout = v.findViewById(R.id.problem_relativeLayout);
        problem_relativeLayout.setOnClickListener(myListener);
        check_update_relativeLayout = v.findViewById(R.id.check_update_relativeLayout);
        check_update_relativeLayout.setOnClickListener(myListener);
        service_phone = v.findViewById(R.id.service_phone);
        version = v.findViewById(R.id.version);
        exitLayout = v.findViewById(R.id.exit_relativeLayout);
        exitLayout.setOnClickListener(myListener);
        orderInfoListLayout = v.findViewById(R.id.orderInfoListLayout);
        orderInfoListLayout.setOnClickListener(myListener);
        relativeLayout3 = v.findViewById(R.id.relativeLayout3);
        relativeLayout3.setOnClickListener(myListener);
        fingerprint_relativeLayout = v.findViewById(R.id.fingerprint_relativeLayout);
        fingerprint_relativeLayout.setOnClickListener(myListener);
        // When the device check fails the whole fingerprint row is hidden, and fingerSwitch is
        // never looked up.
        if (app.checkFingerPrint()) {
            fingerSwitch=v.findViewById(R.id.finger_switch);

            // Without the SDK flag the switch keeps its layout state and gets no listener, so
            // toggling it changes nothing.
            if(app.isSatisfactionSDK) {
                if (app.isFingerPrint) {
                    // This runs before the listener is attached, so restoring the saved state does
                    // not start enrolment again.
                    fingerSwitch.setChecked(true);
                }
                //指纹开关控件
                fingerSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Turning on only starts the PIN-then-fingerprint flow; the flag is saved
                        // as true only later, in onAuthenticationSucceeded. Turning off saves
                        // false at once.
                        if (isChecked) {
                            setFingerPrint();
                        } else {
                            app.isFingerPrint = false;
                            app.saveIsFingerPrint();
                        }
                    }
                });
            }
        } else {
            fingerprint_relativeLayout.setVisibility(View.GONE);
        }

        textView = v.findViewById(R.id.tex222);
        user_name=v.findViewById(R.id.user_name);
        updateTip=v.findViewById(R.id.update_tip);
        if(app.isHaveNewVersion)updateTip.setVisibility(View.VISIBLE);


        // This waits, behind a wait dialog, until the request returns, so servicePhone is already
        // filled, or still holds its previous value, when the next line reads it.
        getServicePhone();
        service_phone.setText(servicePhone);

        getVersion();
        version.setText(currentVersion);

        String phoneNum = app.getUserInfo().getPhoneNum();
        // Keeps the first three and the last four of eleven digits, so "13800001234" shows as
        // "138****1234"; the number must have at least 11 characters.
        phoneNum = phoneNum.substring(0, 3) + "****" + phoneNum.substring(7, 11);

        textView.setText(phoneNum);
        user_name.setText(app.getUserInfo().getUserName());

        return v;
    }
    /**
     * 开启指纹：先验证PIN码，再验证指纹
     */
    public void setFingerPrint(){
        // If the sensor or enrolled fingers are unavailable, no dialog is shown and the switch is
        // reset at once.
        FingerprintUtil fingerprintUtil = new FingerprintUtil(getContext());
        if(fingerprintUtil.checkFingerprintAvailable(getContext())) {
            fingerprintUtil.setCallback(new AuthenticationCallback());
            verifyPIN(getContext(), fingerprintUtil);
        } else{
            // Because the switch state really changes here, this also fires the listener's off
            // branch, so the stored flag ends false either way.
            fingerSwitch.setChecked(false);
            app.isFingerPrint = false;
            app.saveIsFingerPrint();
        }
    }

    /**
     * Builds a centred PIN dialog and stores it in the alert field so the fingerprint callback can
     * close it. Only a PIN that verifies is passed on to FingerprintUtil; the other outcomes reset
     * the switch.
     */
    public void verifyPIN(final Context context, final FingerprintUtil fingerprintUtil) {
        alert = new Dialog(context);
        View v = LayoutInflater.from(context).inflate(R.layout.frame_pinma, null);
        alert.setContentView(v);
        TextView textView = v.findViewById(R.id.textView1);
        final EditText et_pin = v.findViewById(R.id.et_update_pwd);
        LinearLayout ok = v.findViewById(R.id.line_ok);
        LinearLayout cancel = v.findViewById(R.id.line_cancel);
        // Found through the dialog, which works only because setContentView has already run.
        CheckBox pinHideCheckBox = alert.findViewById(R.id.pinHideCheckBox);
        pinHideCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    et_pin.setTransformationMethod(HideReturnsTransformationMethod.getInstance());// 显示密码
                } else {
                    et_pin.setTransformationMethod(PasswordTransformationMethod.getInstance());// 隐藏密码
                }
                // Changing the transformation moves the cursor, so this puts it back at the end of
                // the typed text.
                et_pin.setSelection(et_pin.getText().length());
            }
        });
        textView.setText("为保证安全，请先验证PIN码");

        ok.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                String pin = et_pin.getText().toString();
                // 验证PIN码不可为空
                if (!"".equals(pin)) {
                    // Starts as a failure with a generic message, so a false result without an
                    // exception still shows an error.
                    boolean pinVerify = false;
                    String error = "证书PIN码错误";
                    try {
                        pinVerify = app.certSupport.verifyPwd("",pin);
                    } catch (PNXCertException e) {
                        e.printStackTrace();
                        // The certificate library's own description replaces the generic text when
                        // verification throws.
                        error=e.getErrorDesc();
                    }
                    if(pinVerify) {
                        alert.dismiss();
                        // The verified PIN becomes the data to encrypt under the fingerprint key,
                        // and enabling only finishes when the callback reports success.
                        fingerprintUtil.setSourceData(pin);
                        fingerprintUtil.setPurpose(KeyProperties.PURPOSE_ENCRYPT);
                        fingerprintUtil.verifyFingerPrint(context);
                    }else{
                        alert.dismiss();
                        fingerSwitch.setChecked(false);
                        app.isFingerPrint = false;
                        app.saveIsFingerPrint();
                        new MessageBox().ShowDialog(context, "提示", error);
                    }
                } else {
                    // An empty PIN leaves the dialog open so the user can retype, but the switch
                    // is already reset, so a later correct PIN still needs the switch turned on
                    // again.
                    fingerSwitch.setChecked(false);
                    app.isFingerPrint = false;
                    app.saveIsFingerPrint();
                    new MessageBox().ShowDialog(context, "提示", "证书PIN码不能为空");
                }

            }
        });

        // Cancelling counts as a refusal: the switch and saved flag go back to off before the
        // dialog closes.
        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                fingerSwitch.setChecked(false);
                app.isFingerPrint = false;
                app.saveIsFingerPrint();
                alert.dismiss();
            }
        });
        Window window = alert.getWindow();
        window.setBackgroundDrawableResource(android.R.color.transparent);
        WindowManager.LayoutParams params = window.getAttributes();
        window.setGravity(Gravity.CENTER);
        // With centre gravity, y is an offset from the centre, so -20 lifts the dialog 20 pixels
        // up.
        params.y = -20;
        window.setAttributes(params);

        alert.show();
    }


    /**
     * Receives FingerprintUtil's outcome for the enrolment started in verifyPIN, and is the only
     * place where isFingerPrint is saved as true.
     */
    public class AuthenticationCallback implements FingerprintUtil.SimpleAuthenticationCallback {
        @Override
        public void onAuthenticationSucceeded() {
            // The switch is already checked at this point, so this call causes no state change and
            // does not fire the listener again.
            fingerSwitch.setChecked(true);
            app.isFingerPrint = true;
            app.saveIsFingerPrint();
            showToast("指纹验证开启成功");
            // The OK branch closed the dialog before fingerprint verification began; this only
            // makes sure it is closed.
            if(alert!=null){
                alert.dismiss();
            }
        }

        @Override
        public void onAuthenticationFail(String msg) {
            fingerSwitch.setChecked(false);
            app.isFingerPrint = false;
            app.saveIsFingerPrint();
            // An empty message from the utility is replaced with a default, so the toast is never
            // blank.
            if("".equals(msg)){
                msg="指纹验证开启失败，请重新尝试";
            }
            showToast(msg);
        }

        @Override
        public void onAuthenticationByPin() {

        }
    }


    /**
     * 检查软件版本更新
     */
    public void checkUpdateVersion() {
        // Without a network nothing is checked or downloaded.
        if (app.hasNet == false) {
            showToast("未检测到网络");
            return;
        }
        // The status comes from AppConfig; 1 starts UpdateService with the app name and the
        // download URL, 0 and 2 only show a toast, and any other value does nothing.
        if (app.updateStatus == 1) {
            Intent i = new Intent(getContext(), UpdateService.class);
            //添加参数 App的名字
            i.putExtra("Key_App_Name", getString(R.string.app_name));
            i.putExtra("Key_Down_Url", app.updateUrl);
            getContext().startService(i);
            showToast("正在下载新版本，可通过通知栏查看");
        } else if (app.updateStatus == 0) {
            showToast("已是最新版本");
        } else if (app.updateStatus == 2) {
            showToast("获取版本信息失败");
        }
    }


    public void showToast(String str) {
        Toast.makeText(getContext(), str, Toast.LENGTH_LONG).show();
    }

    /**
     * 设置手势密码
     */
    public void setGesture() {
        Intent gestureIntent;
        // An existing lock password must be verified first, with the "verify" extra set; with
        // none, the user goes straight to drawing a new one.
        if (!CommonUtil.isEmpty(app.getLockPassword())) {
            gestureIntent = new Intent(getActivity(), GestureVerifyActivity.class);
            gestureIntent.putExtra("verify","true");
        } else {
            gestureIntent = new Intent(getActivity(), GestureEditActivity.class);
        }
        startActivity(gestureIntent);
    }

    /**
     * 获取客服电话
     */
    public void getServicePhone() {
        // A single worker thread runs the one request, so the network call stays off the UI thread
        // while the wait dialog blocks on its result.
        final ExecutorService exec = Executors.newSingleThreadExecutor();

        // 将请求加入到线程池里执行
        final Future future = exec.submit(new Callable<String>() {
            @Override
            public String call() throws Exception {
                // The returned string is not read by the caller; the result reaches the UI only
                // through the servicePhone field this call sets.
                return getServicePhoneRequest();
            }
        });

        // 获取返回值，如果还没有获取到结果，就会等着
        // It waits behind a wait dialog, whose loop keeps the UI thread's messages going.
        new DlgWait().showWait(getContext(), "", new DlgWait.WaitDo() {
            @Override
            public void waitDo() {
                try {
                    future.get();
                    exec.shutdown();

                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (ExecutionException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 获取客服电话更新请求
     */
    public String getServicePhoneRequest() {
        try {
            HttpUtil h = new HttpUtil();
            // Posts an empty parameter map, so the request carries only its path.
            String result = h.post(getCusPhonePath, new HashMap<String, String>());
            if (result != null && !"".equals(result)) {
                JSONObject jsonObject = new JSONObject(result);
                // Only flag "0" updates the field; any other flag, an empty reply or an exception
                // leaves servicePhone at its previous value, which is null on first load.
                if (jsonObject.getString("flag").equals("0")) {
                    servicePhone = jsonObject.getString("cusPhone");
                }
            } else {
                Log.i(tag, "获取客服电话失败");
            }
        } catch (HttpException e) {
            Log.e(tag, "网络连接失败", e);
        } catch (IOException e) {
            Log.e(tag, "网络连接失败", e);
        } catch (JSONException e) {
            Log.e(tag, "json字符串解析失败", e);
        }
        // Returns the field rather than a local value, so a failed call returns the previous
        // number.
        return servicePhone;

    }

    public void getVersion() {
        PackageManager manager = getActivity().getPackageManager();
        PackageInfo info=null;
        try {
            // Flags 0 ask for no extra package data; only versionName is used.
            info = manager.getPackageInfo(getActivity().getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        currentVersion = info.versionName;
    }


    public void exit() {

        // Nothing is cleared unless the user confirms in the yes/no box.
        new MessageBox().inputYesOrNo(getContext(), "确定要退出应用吗？", new MessageBox.YesDo() {
            @Override
            public void yesDo() {
                SharedPreferences sp = getContext().getSharedPreferences("SP", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();
                // commit writes synchronously, so both preference files are empty before the next
                // screen starts and reads them.
                editor.clear();
                editor.commit();
                SharedPreferences sp2 = getContext().getSharedPreferences("isFingerPrint", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor2 = sp2.edit();
                editor2.clear();
                editor2.commit();

                //重置初始密码
                try {
                    // The initial PIN from the settings is written as the admin password, used to
                    // unlock the user PIN and stored encrypted, so all three stay in step. A failure in any
                    // of them is ignored and logout continues.
                    String initPin = getString(R.string.init_pin);
                    // The same initial PIN goes to three places, in this order.
                    PKIConstant.setJAdminPassword(initPin);
                    app.certSupport.unLockUserPin(initPin);
                    EncryptUtil.savePinEncryptData(getContext(), EncryptUtil.encrypt(initPin));
                } catch (Exception e) {

                }
                // These in-memory flags are reset as well, because AppConfig outlives this
                // fragment and would otherwise keep the old session's values.
                app.pinTip = false;
                app.isFingerPrint = false;
                // After logout the user is sent to phone binding to set up a session again.
                Intent ba = new Intent(getContext(), BindPhoneActivity.class);
                startActivity(ba);
            }
        });
    }


}
