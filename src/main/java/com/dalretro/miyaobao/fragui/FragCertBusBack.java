/*
 * Lets the user pick a certificate and then either start a business scan or open certificate
 * management, depending on which of two tab buttons is active. onCreateView takes the certificate
 * list from the AppConfig application and wires the left, right and scan buttons to btListener.
 * left() and right() set button_type to 1 or 2 and restyle the buttons. When the scan button
 * passes its list, network and frozen checks, scan() in mode 1 verifies the selected certificate's
 * PIN, either from fingerprint-protected storage or from a PIN typed into a dialog, then stores
 * the certificate and PIN on the application and opens ScanActivity; mode 2 opens
 * ManagerLogoutActivity. The shared flag and err fields hold the latest verification outcome.
 */
package com.dalretro.miyaobao.fragui;

import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.security.keystore.KeyProperties;
import android.support.v4.app.Fragment;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.talvevo.mctk.cert.exception.PNXCertException;
import cn.com.talvevo.mctk.common.init.PNXClientContext;

import com.dalretro.miyaobao.Activity.ApplyAlterActivity;
import com.dalretro.miyaobao.Activity.ManagerLogoutActivity;
import com.dalretro.miyaobao.Activity.ScanActivity;
import com.dalretro.miyaobao.AppConfig;
import com.dalretro.miyaobao.R;
import com.dalretro.miyaobao.data.CertInfo;
import com.dalretro.miyaobao.ui.CertView;
import com.dalretro.miyaobao.ui.MessageBox;
import com.dalretro.miyaobao.util.EncryptUtil;
import com.dalretro.miyaobao.util.FingerprintUtil;
import com.dalretro.miyaobao.vo.PNXSelectCertItem;

import java.util.Date;
import java.util.List;

/**
 * Fragment for the certificate business page; the selected certificate and the mode chosen by the
 * tab buttons together decide what the scan button does.
 */
public class FragCertBusBack extends Fragment {

    List<PNXSelectCertItem> certlist = null;
    /**
     * Certificate chosen through selectOtherCert; it stays null until a selection arrives, and
     * scan() does nothing in mode 1 while it is null.
     */
    PNXSelectCertItem certItem = null;

    /**
     * PIN recovered from fingerprint-protected storage in AuthenticationCallback; the typed-PIN
     * dialog uses its own local variable instead.
     */
    String pwd = null;
    CertView view_cert;

    AppConfig app;
    Dialog alert;

    /**
     * Mode of the scan button: 1 after left() (business scan) and 2 after right() (certificate
     * management); it is 0 only until onCreateView sets it to 1.
     */
    int button_type = 0;
    Button bt_left, bt_right, bt_scan;
    TextView fingerTip;
    TextView pwdTip;
    PNXClientContext pnxclient = null;
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.frag_certbus, container, false);
        app = (AppConfig) getActivity().getApplication();

        pnxclient = PNXClientContext.getInstance(this.getActivity(), "0");
        certlist = app.certlist;


        // Start in business mode, which matches the cleared left background set just before the
        // return.
        button_type = 1;
        view_cert = view.findViewById(R.id.view_cert);

        fingerTip = view.findViewById(R.id.finger_tip);
        pwdTip = view.findViewById(R.id.pwd_tip);

        bt_left = view.findViewById(R.id.left);
        bt_left.setOnClickListener(new btListener());
        bt_right = view.findViewById(R.id.right);
        bt_right.setOnClickListener(new btListener());
        bt_scan = view.findViewById(R.id.button111);
        bt_scan.setOnClickListener(new btListener());

        // With fingerprint login enabled, the fingerprint hint replaces the PIN hint; otherwise
        // the layout's default visibility is kept.
        if (app.isFingerPrint) {
            pwdTip.setVisibility(View.INVISIBLE);
            fingerTip.setVisibility(View.VISIBLE);
        }

        view_cert.setCertList(certlist);

        // A null background marks the left tab as the active one; left() and right() swap which
        // tab has it.
        bt_left.setBackground(null);
        return view;
    }

    /**
     * Opens ApplyAlterActivity for a forgotten PIN, passing the selected certificate's serial,
     * subject, type and algorithm as a serialized CertInfo under "certInfo"; certItem must be
     * non-null, because its getters are called directly.
     */
    private void toForgetPIN()
    {
        Intent intent = new Intent();
        intent.setClass(getActivity(), ApplyAlterActivity.class);
        Bundle bundle = new Bundle();

        CertInfo ci = new CertInfo();
        ci.setCertSN(certItem.getSerialNum());
        ci.setCertCN(certItem.getSubject());
        ci.setCertType(certItem.getCertType());
        ci.setCertAlg(certItem.getCertAlg());
        ci.setApplyType(app.OPTTYPE_OTHER_FORGET_PIN);
        bundle.putSerializable("certInfo", ci);
        intent.putExtras(bundle);
        startActivity(intent);

    }

    public void showToast(String msg)
    {
        Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
    }

    /**
     * In mode 1, routes PIN verification either through FingerprintUtil, whose results land in
     * AuthenticationCallback, or through the inputPIN dialog; in mode 2 it opens
     * ManagerLogoutActivity without needing a certificate.
     */
    public void scan()
    {

        if (button_type == 1)
        {
            if(certItem == null) {
                return;
            }
            if (app.isFingerPrint) {
                // Fingerprint verification needs API 23 (M) or later; on older systems with
                // fingerprint enabled, this branch does nothing.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    FingerprintUtil fpu = new FingerprintUtil(getContext());
                    fpu.setCallback(new AuthenticationCallback());
                    fpu.setPurpose(KeyProperties.PURPOSE_DECRYPT);
                    fpu.verifyFingerPrint(getContext());
                }
            } else {
                inputPIN();
            }
        }
        if (button_type == 2)
        {
            Intent intent = new Intent(getActivity(),
                    ManagerLogoutActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Switches to business mode: the left tab becomes active, and the right tab and scan button
     * show the business-scan images.
     */
    public void left()
    {
        bt_left.setBackground(null);
        bt_right.setBackground(getResources().getDrawable(
                R.mipmap.main_right));
        bt_scan.setBackground(getResources().getDrawable(
                R.mipmap.check_scan));
        button_type = 1;

    }

    /**
     * Switches to management mode: the right tab becomes active, and the scan button shows the
     * management image.
     */
    public void right()
    {

        bt_right.setBackground(null);
        bt_left.setBackground(getResources().getDrawable(
                R.mipmap.main_left));
        bt_scan.setBackground(getResources().getDrawable(
                R.mipmap.managelog));
        button_type = 2;
    }

    /**
     * Records the chosen certificate before the null check, so a null argument clears the
     * selection; otherwise it warns when the remaining validity is short.
     */
    public void selectOtherCert(PNXSelectCertItem cert) {
        certItem = cert;
        if (cert == null) return;
        Date now = new Date();
        // remaining validity in whole days
        long days = (cert.getCertEntry().getNotAfter().getTime() - now.getTime()) / 24 / 60 / 60 / 1000;
        // Integer division truncates toward zero: 29.9 days left gives 29 and the under-30
        // warning, 30.5 days gives 30 and no warning, and a certificate that ended 12 hours ago
        // gives 0, which takes the under-30 branch.
        if (days < 0) {
            Toast.makeText(getActivity(), "证书已过期，请及时更新。", Toast.LENGTH_LONG).show();
        } else if (days < 30) {
            Toast.makeText(getActivity(), "证书有效期不足30天，请及时更新。", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    /**
     * Outcome of the latest PIN check, written by both the dialog's OK handler and the fingerprint
     * callback.
     */
    boolean flag = false;

    /**
     * Builds and shows a PIN entry dialog whose OK handler checks the PIN with
     * app.certSupport.verifyPwd. On success, the handler publishes certItem and the PIN on the
     * application and opens ScanActivity. Each call creates a new Dialog and replaces the one held
     * in alert.
     */
    public void inputPIN(){
        alert = new Dialog(getContext());
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View layout = inflater.inflate(R.layout.frame_pinma, null);
        alert.setContentView(layout);
        // Touching outside the dialog dismisses it, the same as the cancel line.
        alert.setCanceledOnTouchOutside(true);
        View cancel = layout.findViewById(R.id.line_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                alert.dismiss();
            }
        });
        final EditText et_pwd = (EditText) alert
                .findViewById(R.id.et_update_pwd);
        CheckBox passwordHideCheck = alert.findViewById(R.id.pinHideCheckBox);
        passwordHideCheck
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        // A checked box shows the PIN as plain text; an unchecked box masks it.
                        if (isChecked) {
                            et_pwd
                                    .setTransformationMethod(HideReturnsTransformationMethod
                                            .getInstance());
                        } else {
                            et_pwd
                                    .setTransformationMethod(PasswordTransformationMethod
                                            .getInstance());
                        }

                        // Puts the cursor after the last character once the display mode changes,
                        // so typing continues at the end.
                        et_pwd.setSelection(et_pwd.getText().length());
                    }
                });


        View ok = layout.findViewById(R.id.line_ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Surrounding whitespace is trimmed, so a PIN of only spaces counts as empty.
                String pwd = et_pwd.getText().toString().trim();
                if (pwd.equals("")) {
                    showToast("证书PIN码不能为空");
                    return;
                }
                try {
                    // Any PNXCertException counts as a failed check; its description is kept in
                    // err, but this dialog shows a fixed message on failure.
                    flag = app.certSupport.verifyPwd("", pwd);
                }
                catch (PNXCertException e) {
                    e.printStackTrace();
                    flag=false;
                    err=e.getErrorDesc();
                }
                if (flag) {
                    alert.dismiss();
                    // The certificate and PIN are handed on through application fields; the intent
                    // carries no extras.
                    app.cert = certItem;
                    app.certPwd = pwd;

                    Intent intent = new Intent(getActivity(),ScanActivity.class);
                    startActivity(intent);

                } else {
                    new MessageBox().ShowDialog(getContext(), "提示",
                            "内部异常，稍后重试!");
                }
            }
        });


        Window dialogWindow = alert.getWindow();
        // A transparent window background lets the inflated layout's own background show.
        dialogWindow.setBackgroundDrawableResource(android.R.color.transparent);

        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        dialogWindow.setGravity(Gravity.CENTER_HORIZONTAL
                | Gravity.CENTER_VERTICAL);
        // With centered gravity, y is an offset from the center, so -20 lifts the dialog 20 pixels
        // above it.
        lp.y = -20;
        dialogWindow.setAttributes(lp);
        alert.show();
    }

    /**
     * Description of the last PNXCertException from a PIN check; the fingerprint path shows it
     * when verification fails.
     */
    private String err="";

    /**
     * Receives FingerprintUtil's results; on success it recovers the stored PIN and runs the same
     * verify-and-open-ScanActivity steps as the PIN dialog.
     */
    public class AuthenticationCallback implements FingerprintUtil.SimpleAuthenticationCallback {
        @Override
        public void onAuthenticationSucceeded() {
            flag = false;
            // The stored encrypted PIN is read through EncryptUtil and decrypted; an empty result
            // is treated as a failure to obtain the PIN.
            pwd = EncryptUtil.decrypt(EncryptUtil.getPinEncryptData(getContext()));
            if(pwd.length() == 0) {
                showToast("指纹验证成功获取PIN码失败");
                return ;
            } else {
                try {
                    flag = app.certSupport.verifyPwd("", pwd);
                } catch (PNXCertException e) {
                    e.printStackTrace();
                    flag = false;
                    err = e.getErrorDesc();
                }
                if (!flag) {
                    new MessageBox().ShowDialog(getActivity(), "提示", err);
                    return ;
                } else {
                    showToast("指纹验证成功");
                    app.cert = certItem;
                    app.certPwd = pwd;
                    Intent intent = new Intent(getActivity(), ScanActivity.class);
                    startActivity(intent);
                }
            }
        }

        @Override
        public void onAuthenticationFail(String errorMsg) {
            String msg = "";
            // An empty message from FingerprintUtil falls back to a generic retry prompt; any
            // other message is shown as given.
            if("".equals(errorMsg)) {
                msg = "指纹验证失败，请重新尝试";
            } else {
                msg = errorMsg;
            }
            showToast(msg);
        }

        @Override
        public void onAuthenticationByPin() {
            inputPIN();
        }
    }

    /**
     * Handles all three buttons, dispatching on the clicked view's id.
     */
    public class btListener implements View.OnClickListener
    {

        @Override
        public void onClick(View v)
        {
            switch (v.getId())
            {
                // Checks run in order (no certificate list, no network, then a frozen selected
                // certificate), and the first that applies stops the click before scan().
                case R.id.button111:

                    if (certlist == null) {
                        new MessageBox().ShowDialog(getContext(), "提示",
                                "当前无证书，请先下载证书");
                        return;
                    }

                    if(!app.hasNet){
                        app.showNetTip();
                        return;
                    }

                    // A false result blocks business use with the frozen-certificate toast. With no
                    // certificate chosen, scan() decides: mode 1 needs one, mode 2 does not.
                    if(certItem != null && !app.checkCertBeInHold(v.getContext(),certItem.getSerialNum())){
                        Toast.makeText(v.getContext(), "该证书已被冻结，不能进行业务操作",
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    scan();
                    break;
                case R.id.left:
                    left();
                    break;
                case R.id.right:
                    right();
                    break;
            }

        }

    }

}
