/*
 * Checks the name, ID number and phone number the user types against the stored user info. On a
 * match it deletes the gesture lock password from the "lock" preferences. initData caches the
 * stored values and the "flag" extra and builds the handler, and initView wires the button to
 * verifyUserinfo. verifyUserinfo validates the input and sends message 0 on a mismatch or 1 on a
 * match. On a match, flag "forget" opens a dialog offering a gesture reset or a return home,
 * "delete" goes straight back to MainActivity, and any other flag leaves this screen open.
 */
package com.dalretro.miyaobao.Activity;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.talvevo.mctk.common.util.CommonUtil;

import com.dalretro.miyaobao.R;
import com.dalretro.miyaobao.ui.MessageBox;
import com.dalretro.miyaobao.util.AllCapTransformationMethod;

public class AuthUserinfoActivity extends BaseActivity{
    private String tag = "AuthUserinfoActivity";

    // 界面
    TextView apply_type;
    TextView apply_tip;
    EditText et_name;
    EditText et_idcardnum;
    EditText et_phonenum;
    Button btn_authuserinfo;

    // 数据
    // 传递过来的flag
    String flag;
    /**
     * Stored user values that the typed entries must equal; filled once in initData.
     */
    String userName;
    String idCard;
    String phoneNum;
    /**
     * Trimmed copies of the three inputs, refreshed on each button press.
     */
    String newName;
    String newIdcardNum;
    String newTelPhone;
    Intent intent;
    // 忘记手势，要弹出警告
    Dialog alert;

    /**
     * Receives 0 for a failed check and 1 for a passed check from verifyUserinfo.
     */
    private Handler myHandler;

    @Override
    protected void initData() {
        super.initData();

        // A snapshot taken here, so verifyUserinfo compares against the user info as it stood when
        // the screen opened, not as it is at the moment of the press.
        userName = app.getUserInfo().getUserName();
        idCard = app.getUserInfo().getIdCard();
        phoneNum = app.getUserInfo().getPhoneNum();

        intent = getIntent();
        if (intent != null){
            // flag stays null when the extra is absent; the literal-first equals checks below then
            // match neither branch instead of throwing.
            flag = intent.getStringExtra("flag");
        }

        // 消息处理
        myHandler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 0){
                    // Mismatch only; the inputs are kept so the user can correct them.
                    new MessageBox().ShowDialog(context, "提示", "请检查填写的用户信息");
                }
                if (msg.what == 1){
                    // Posting the Runnable runs the navigation in a later pass of this handler's
                    // queue rather than inside handleMessage itself.
                    myHandler.post(new Runnable() {
                        public void run() {
                            if ("forget".equals(flag)) {
                                alertTip();
                            } else if ("delete".equals(flag)){
                                showToast("手势密码已删除");

                                Intent i = new Intent();
                                Bundle bd = new Bundle();
                                // 默认设置显示第1个fragment
                                bd.putInt("fragNum",1);
                                i.putExtras(bd);
                                // MainActivity receives fragNum 1 so it opens on that fragment;
                                // finish removes this screen from the back stack.
                                i.setClass(context, MainActivity.class);
                                startActivity(i);
                                finish();
                            }
                        }
                    });
                }

            }
        };
    }

    @Override
    protected void initView() {
        super.initView();

        setContentView(R.layout.activity_authuserinfo);

        // 界面
        apply_type = findViewById(R.id.apply_type);
        apply_tip = findViewById(R.id.apply_tip);
        et_name = findViewById(R.id.et_name);
        et_idcardnum = findViewById(R.id.et_idcardnum);
        // Letters in the ID number are displayed upper-case; the comparison below ignores case, so
        // a typed "x" still matches a stored "X".
        et_idcardnum.setTransformationMethod(new AllCapTransformationMethod());
        et_phonenum = findViewById(R.id.et_phonenum);
        btn_authuserinfo = findViewById(R.id.btn_authuserinfo);

        apply_type.setText("用户信息核验");
        apply_tip.setText("请输入用户信息核验身份");

        btn_authuserinfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                verifyUserinfo();
            }
        });
    }

    // 验证用户信息
    public void verifyUserinfo(){
        newName = et_name.getText().toString().trim();
        newIdcardNum = et_idcardnum.getText().toString().trim();
        newTelPhone = et_phonenum.getText().toString().trim();

        if(CommonUtil.isEmpty(newName)){
            showToast("姓名不能为空");
            return;
        }
        if(CommonUtil.isEmpty(newIdcardNum)){
            showToast("请填入正确的身份证号");
            return;
        }
        // Only the length is checked, so any 11 characters pass, while a 10-digit entry such as
        // "1380013800" is rejected.
        if(newTelPhone.length() != 11){
            showToast("请填入正确的手机号");
            return;
        }
        // All three must match. Name and phone are compared case-sensitively and the ID
        // case-insensitively; a null stored value simply fails its comparison.
        if (newName.equals(userName) && newIdcardNum.equalsIgnoreCase(idCard) && newTelPhone.equals(phoneNum)) {

            // 如果用户信息核验通过，则清除手势密码
            SharedPreferences sp = getSharedPreferences("lock", MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.remove("lockpassword");
            // commit writes synchronously, so the password is already gone before message 1 leads
            // to the next screen.
            editor.commit();

            myHandler.sendEmptyMessage(1);
        } else {
            myHandler.sendEmptyMessage(0);
        }
    }

    // 是否重新设置手势弹窗
    public void alertTip() {
        //定义一个Dialog对象
        alert = new Dialog(this);
        View view = LayoutInflater.from(this).inflate(R.layout.frame_gesture, null);
        alert.setContentView(view);
        //监听事件
        LinearLayout lineOK = view.findViewById(R.id.line_ok);
        LinearLayout lineCancel = view.findViewById(R.id.line_cancel);
        lineCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alert.dismiss();

                //跳转到首页
                Intent i = new Intent();
                Bundle bd = new Bundle();
                // 默认设置显示第1个fragment
                bd.putInt("fragNum",1);
                i.putExtras(bd);
                i.setClass(context, MainActivity.class);
                startActivity(i);
                finish();
            }
        });
        lineOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alert.dismiss();
                //跳转到手势设置界面
                Intent i = new Intent();
                Bundle bd = new Bundle();
                bd.putString("forgetReset","true");
                i.putExtras(bd);
                i.setClass(context, GestureEditActivity.class);
                startActivity(i);
                finish();
            }
        });
        Window window = alert.getWindow();
        // A transparent window background lets the inflated layout's own shape show instead of the
        // default dialog frame.
        window.setBackgroundDrawableResource(android.R.color.transparent);
        WindowManager.LayoutParams wl = window.getAttributes();
        window.setGravity(Gravity.CENTER);
        // With CENTER gravity, y = -20 raises the dialog 20 px above the screen centre.
        wl.y = -20;
        window.setAttributes(wl);
        alert.show();
    }

    public void back(View v){
        this.finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back only closes this screen, unlike the bind-phone screen where back exits the app.
            back(null);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
