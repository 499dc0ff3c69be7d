/*
 * Shows each certificate in AppConfig.certlist as a swipeable card and starts ScanActivity with
 * the chosen one. onCreateView inflates one page per certificate, pointing the user_name,
 * remaining_times and cert_alg fields at that page's views so choseCert fills them before the next
 * page replaces them, then init hands the finished pages to a ViewPager adapter. A card's button
 * runs btListener's checks and then scan, which verifies the certificate PIN either with a
 * fingerprint-decrypted stored PIN or through the inputPIN dialog. On success the certificate and
 * PIN are stored in AppConfig before ScanActivity starts. With no certificates, a prompt links to
 * MainActivity instead.
 */
package com.dalretro.miyaobao.fragui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.security.keystore.KeyProperties;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.CardView;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.DisplayMetrics;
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
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.talvevo.mctk.cert.exception.PNXCertException;

import com.dalretro.miyaobao.Activity.MainActivity;
import com.dalretro.miyaobao.Activity.ManagerLogoutActivity;
import com.dalretro.miyaobao.Activity.ScanActivity;
import com.dalretro.miyaobao.AppConfig;
import com.dalretro.miyaobao.R;
import com.dalretro.miyaobao.ui.MessageBox;
import com.dalretro.miyaobao.util.EncryptUtil;
import com.dalretro.miyaobao.util.FingerprintUtil;
import com.dalretro.miyaobao.vo.PNXSelectCertItem;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FragCertBus extends Fragment{

   TextView user_name;
   TextView remaining_times;
   TextView cert_alg;
   Button bt_left;
   Button bt_right;
   Button bt_scan;
   ViewPager viewpager;
    List<PNXSelectCertItem> certlist = null;
    String pwd = null;
   /**
    * 1 routes scan to PIN verification and 2 to ManagerLogoutActivity; left and right switch
    * between them, and onCreateView resets it to 1.
    */
   int button_type = 0;
    AppConfig app;
    Dialog alert;
    boolean flag = false;
    String err = "";
    /**
     * Pages built in onCreateView, indexed the same as certlist; the adapter in init serves them
     * by position.
     */
    private List<View> viewList;  // view数组

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      View view = inflater.inflate(R.layout.frag_certbus, container, false);

       viewpager = view.findViewById(R.id.viewpager);
       app = (AppConfig) getActivity().getApplication();
       certlist = app.certlist;
       button_type = 1;
       viewList = new ArrayList<View>();
       if(certlist!=null&&certlist.size()>0) {
           for (int i = 0; i < certlist.size(); i++) {
               View page = inflater.inflate(R.layout.frag_certbus_view, container, false);
               CardView cv = page.findViewById(R.id.cardView_main);
               DisplayMetrics metric = getResources().getDisplayMetrics();
               int currentHeight = metric.heightPixels;
               int currentWidth = metric.widthPixels;
               int goalHeight = px2dip(1500);
               int goalWidth = px2dip(800);
               // goalHeight goes through px2dip and then dip2px(int), landing back near 1500 px
               // (at density 3: 500, then 1500). Screen size is divided by 192 or 108 with integer
               // division and scaled by 0.1, so 1920x1080 gives 10x1500x0.1 = 1500 px high and
               // 10x800x0.1 = 800 px wide, while a 2340 px height truncates to 12 and gives 1800.
               int height = currentHeight / 192 * dip2px(goalHeight);
               int width = currentWidth / 108 * dip2px(goalWidth);
               cv.getLayoutParams().height = (int) (height * 0.1);
               cv.getLayoutParams().width = (int) (width * 0.1);
               // 证书持有人名称
               user_name = page.findViewById(R.id.user_name);
               // 剩余时间
               remaining_times = page.findViewById(R.id.remaining_times);
               // 证书签名算法
               cert_alg = page.findViewById(R.id.cert_alg);
               bt_scan = page.findViewById(R.id.button111);
               // Each listener keeps its own certificate, so the button acts on its own card even
               // though the view fields are overwritten by later pages.
               bt_scan.setOnClickListener(new btListener(certlist.get(i)));
               choseCert(certlist.get(i));
               viewList.add(page);
           }
       }else {
           // With no certificates the pager is hidden and the empty-state layout shown; viewList
           // stays empty, so the adapter reports 0 pages.
           viewpager.setVisibility(View.GONE);
           RelativeLayout rl = view.findViewById(R.id.no_cert_relativeLayout);
           rl.setVisibility(View.VISIBLE);
           TextView tv = view.findViewById(R.id.apply_cert);
           tv.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View view) {
                   //跳转到MainActivity的第二个fragment
                   Intent intent = new Intent();
                   Bundle bundle = new Bundle();
                   bundle.putInt("fragNum", 1);
                   intent.putExtras(bundle);
                   intent.setClass(getContext(), MainActivity.class);
                   startActivity(intent);
               }
           });
       }

       // init runs in both branches, so the pager always gets an adapter, even an empty one.
       init();

       return view;
   }

    /**
     * Adding 0.5 before the int cast rounds to nearest: 500 dp at density 3 gives 1500.5, cast to
     * 1500. An int argument selects this overload rather than the private float one below.
     */
    public int dip2px(int dpValue) {
        return (int) (dpValue * getContext().getResources().getDisplayMetrics().density + 0.5);
    }

    /**
     * Inverse of dip2px with the same rounding: 1500 px at density 2.75 is 545.45, plus 0.5 gives
     * 545.95, cast to 545.
     */
    public int px2dip( int pxValue) {
        return (int) ((pxValue / getContext().getResources().getDisplayMetrics().density+0.5f));
    }

    // 初始化view数组适配器
    public void init() {
        // PagerAdapter属性
        PagerAdapter adapter = new PagerAdapter() {
            // 页面数量
            @Override
            public int getCount() {
                return viewList.size();
            }

            /**
             * 显示的view占ViewPager页面的百分比，0不显示,1全显示
             */
            @Override
            public float getPageWidth(int position) {
                // A single card fills the pager; with more, each page takes 90% of the width so
                // the edge of the next card stays visible.
                if(viewList.size()==1) {
                    return 1f;
                }else {
                    return 0.9f;
                }
            }

            /**
             * 当我们滑到前面或后面的页面时，用来移除前面或后面的页面，
             * 不移除的直接跳转会出现警告java.lang.IllegalStateException，
             * 所以这里我们要移除所有不是当前页的View
             */
            @Override
            public void destroyItem(ViewGroup container, int currentPage, Object object) {
                // Only detaches the view; it stays in viewList, and instantiateItem re-adds the
                // same object later.
                container.removeView(viewList.get(currentPage));
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            /**
             * 初始化每个页面
             */
            @Override
            public Object instantiateItem(ViewGroup container, int currentPage) {
                // The page view itself is returned as the key, which is why isViewFromObject can
                // compare by identity.
                container.addView(viewList.get(currentPage));
                return viewList.get(currentPage);
            }
        };

        // 设置适配器
        viewpager.setAdapter(adapter);
    }
    private int dip2px(float dpValue) {
        final float scale = getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

   public static int dpToPixels(int dp, Context context) {
      Resources r = context.getResources();
      return (int) (dp * r.getDisplayMetrics().density);
   }

   public void choseCert(PNXSelectCertItem cp) {
      // Whole days left plus one: 12 hours left shows 1. Once notAfter has passed it shows 0.
      int days = (int) ((cp.getCertEntry().getNotAfter().getTime() - new Date().getTime()) / (1000 * 60 * 60 * 24) + 1);
       if (!cp.getCertEntry().getNotAfter().after(new Date())) {
           days = 0;
       }
      remaining_times.setText(days+"");
      // Red marks any count below 30, including 0 for an expired certificate.
      if(days<30){
         remaining_times.setTextColor(Color.RED);
      }

      // Every comma-separated part containing CN= overwrites the name, so the last such part wins;
      // for "O=Org, CN=test" the part " CN=test" becomes " test", keeping its leading space.
      String[] ss = cp.getSubject().split(",");

      for (int i=0; i < ss.length; i++) {
         if(ss[i].contains("CN=")) {
            user_name.setText(ss[i].replace("CN=",""));
         }
      }
      String sign = "";
      // RSA is checked first; an algorithm string matching neither leaves the label empty.
      if(cp.getCertAlg().contains("RSA")){
         sign = "RSA";
      } else if(cp.getCertAlg().contains("SM2")){
         sign = "SM2";
      }
      cert_alg.setText(sign);
   }

    public void showToast(String info) {
        Toast.makeText(getActivity(), info, Toast.LENGTH_LONG).show();
    }

    public void scan(PNXSelectCertItem cp) {
       // Mode 1 needs a certificate; the fingerprint path only runs on API 23 (M) and later, and
       // its callback goes on to verifyPwd or falls back to inputPIN.
       if (this.button_type==1) {
          if(cp == null){
              return;
          }
          if(app.isFingerPrint){
              if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                  FingerprintUtil fp = new FingerprintUtil(getContext());
                  fp.setCallback(new AuthenticationCallback(cp));
                  fp.setPurpose(KeyProperties.PURPOSE_DECRYPT);
                  fp.verifyFingerPrint(getContext());
              }
          }else{
              inputPIN(cp);
          }
          
      }
       if (this.button_type==2) {
          Intent it = new Intent(getActivity(), ManagerLogoutActivity.class);
          startActivity(it);
      }
   }

   /**
    * Sets mode 1 and the check_scan icon, clearing the left button's background and restoring the
    * right one's.
    */
   public void left() {
       bt_left.setBackground(null);
       bt_right
       .setBackground(this.getResources().getDrawable(R.mipmap.main_right));
       bt_scan.setBackground(this.getResources().getDrawable(
          R.mipmap.check_scan));
       this.button_type = 1;
   }

   /**
    * Mirror of left: mode 2 with the managelog icon.
    */
   public void right() {
      bt_right.setBackground(null);
      bt_left
      .setBackground(this.getResources().getDrawable(R.mipmap.main_left));
      bt_scan.setBackground(this.getResources().getDrawable(
         R.mipmap.managelog));
      this.button_type = 2;
   }

    /**
     * Only warns: it shows at most one toast and blocks nothing, and a null item does nothing.
     */
    public void selectOtherCert(PNXSelectCertItem cp) {

        if (cp != null) {
            // Without the +1 used in choseCert, this count is one lower. For example, 29.5 days
            // left gives 29 here and 30 on the card. Expired once notAfter has passed.
            int days = (int) ((cp.getCertEntry().getNotAfter().getTime() - new Date().getTime()) / (1000 * 60 * 60 * 24));
            if (!cp.getCertEntry().getNotAfter().after(new Date())) {
                Toast.makeText(getActivity(), "证书已过期，请及时更新。",
                        Toast.LENGTH_LONG).show();
            } else if (days < 30) {
                Toast.makeText(getActivity(), "证书有效期不足30天，请及时更新。",
                        Toast.LENGTH_LONG).show();
            }
        }
    }

   @Override
   public void onPause() {
      super.onPause();
   }

   @Override
   public void onResume() {
      super.onResume();
   }

   @Override
   public void onStop() {
      super.onStop();
   }

   public void inputPIN(final PNXSelectCertItem certItem){
       // A new Dialog is built on every call and stored in alert, which the cancel and OK handlers
       // dismiss.
       alert = new Dialog(getContext());
       LayoutInflater inflater = LayoutInflater.from(getContext());
       View rootView = inflater.inflate(R.layout.frame_pinma, null);
       alert.setContentView(rootView);

       // Tapping outside closes the dialog without any verification.
       alert.setCanceledOnTouchOutside(true);

       rootView.findViewById(R.id.line_cancel).setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View view) {
               alert.dismiss();
           }
       });
       final EditText et_pwd = alert.findViewById(R.id.et_update_pwd);

       CheckBox cBox = alert.findViewById(R.id.pinHideCheckBox);
       //给CheckBox添加监听
       cBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
           @Override
           public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
               //如果选中，那么将EditText文本内容的样式改为显示编辑文本框中的内容
               if(isChecked) {
                   et_pwd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
               }
               //否则将内容的样式改为隐藏EditText编辑框中的内容
               else{
                   et_pwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
               }
               //将光标移至文字末尾
               et_pwd.setSelection(et_pwd.getText().length());
           }
       });

       rootView.findViewById(R.id.line_ok).setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View view) {
               // Leading and trailing spaces are trimmed before the empty check and before
               // verification, so " 1234 " is checked as 1234.
               String pin = et_pwd.getText().toString().trim();
               if (pin.equals("")) {
                   showToast("证书PIN码不能为空");
                   return;
               }
               // flag and err are fields shared with the fingerprint path. If verifyPwd returns
               // false without throwing, this text is shown.
               err = "证书PIN码错误";
               try {
                   // keyContainer为空串，返回true表示PIN码验证成功
                   flag = app.certSupport.verifyPwd("", pin);
               } catch (PNXCertException e) {
                   e.printStackTrace();
                   flag = false;
                   err = e.getErrorDesc();
               }
               if (flag) {
                   alert.dismiss();

                   // The certificate and plain PIN are set in AppConfig before ScanActivity
                   // starts.
                   app.cert = certItem;
                   app.certPwd = pin;
                   startActivity(new Intent(getActivity(), ScanActivity.class));
               } else {
                   // On failure the field is cleared and the dialog stays open for another
                   // attempt.
                   et_pwd.getText().clear();
                   MessageBox mbox = new MessageBox();
                   mbox.ShowDialog(getContext(), "提示", err);
               }
           }
       });

       // 修改对话框出现的位置
       Window window = alert.getWindow();
       //设置背景透明
       window.setBackgroundDrawableResource(android.R.color.transparent);
       //修改居中
       WindowManager.LayoutParams params = window.getAttributes();
       window.setGravity(Gravity.CENTER);

       //距离x,y轴的距离
       params.y = -20;
       window.setAttributes(params);
       alert.show();
   }

    public class btListener implements View.OnClickListener {
        private PNXSelectCertItem certItem;
        public btListener(PNXSelectCertItem certItem) {
            this.certItem = certItem;
        }
        @Override
        public void onClick(View v) {
            int id = v.getId();
            switch (id) {
                case R.id.button111:
                    // Refused once notAfter has passed, exactly when the card shows 0.
                    if(!certItem.getCertEntry().getNotAfter().after(new Date())){
                        Toast.makeText(v.getContext(), "该证书已过期，不能进行业务操作", Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Checks run in order (expiry, network, then hold status), so
                    // checkCertBeInHold is called only when hasNet is true, and the first failing
                    // check returns before scan.
                    if(!app.hasNet){
                        app.showNetTip();
                        return;
                    }
                    if(!app.checkCertBeInHold(v.getContext(), certItem.getSerialNum())){
                        Toast.makeText(v.getContext(), "该证书已被冻结，不能进行业务操作", Toast.LENGTH_LONG).show();
                        return;
                    }
                    scan(certItem);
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

    public class AuthenticationCallback implements FingerprintUtil.SimpleAuthenticationCallback {

        private PNXSelectCertItem certItem;

        public AuthenticationCallback(PNXSelectCertItem certItem) {
            this.certItem = certItem;
        }

        @Override
        public void onAuthenticationSucceeded() {
            // Reset first so a true left over from an earlier attempt cannot carry over.
            flag = false;
            pwd = EncryptUtil.decrypt(EncryptUtil.getPinEncryptData(getContext()));
            // An empty decrypted PIN is reported and stops here, before any verifyPwd call.
            if(pwd.length()==0){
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
            // Same outcome as the dialog's OK button, except that no field is cleared and no
            // dialog is dismissed.
            if (!flag) {
                MessageBox mbox = new MessageBox();
                mbox.ShowDialog(getActivity(), "提示", err);
            } else {
                showToast("验证成功");
                app.cert = certItem;
                app.certPwd = pwd;

                startActivity(new Intent(getActivity(), ScanActivity.class));
            }
        }

        @Override
        public void onAuthenticationFail(String errorCode) {
            // An empty error code is replaced by a generic retry message, so the toast is never
            // blank.
            if ("".equals(errorCode)){
                errorCode = "指纹验证失败，请重新尝试";
            }
            showToast(errorCode);
        }

        @Override
        public void onAuthenticationByPin() {
            // Lets the user skip the fingerprint and enter the PIN for the same certificate.
            inputPIN(certItem);
        }
    }

}
