/*
 * Shows one certificate at a time from a list, with previous and next buttons that wrap around.
 * Each setCertList variant stores the list and picks a starting index in certno. selectCert then
 * parses that entry's subject for its CN and O values, formats its validity dates, fills the text
 * views and reports the entry to the hosting Context through ISelectCert. certno is the shared
 * state: -1 means no list is shown, and otherwise it indexes items. The hosting Context must
 * implement ISelectCert.
 */
package com.dalretro.miyaobao.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.talvevo.mctk.common.util.CommonUtil;

import com.dalretro.miyaobao.R;
import com.dalretro.miyaobao.vo.PNXSelectCertItem;

import java.util.List;

/**
 * 证书展示View
 */
public class CertView extends RelativeLayout{
    ISelectCert selectCallback = null;
    List<PNXSelectCertItem> items = null;
    /**
     * Starts at -1. The click listener only moves it when items is non-empty, so once a list with
     * a valid start index is set it stays within 0 to size-1.
     */
    int certno = -1;
    /**
     * Filled by selectCert and returned by getCertInfo.
     */
    String commonName = null;
    String organizationName = null;
    View btn_pre;
    View btn_later;
    TextView tv_nocert;
    TextView tv_cert_1;
    TextView tv_cert_2;
    TextView tv_cert_3;
    ImageView imageView_left;
    ImageView imageView_right;

    private OnClickListener myListener = new OnClickListener(){

        /**
         * 证书切换
         */
        @Override
        public void onClick(View v) {
            // 列表为空的情况
            if(items==null||items.size()==0) {
                return;
            }

            // Both directions wrap. With 3 items, pressing previous at index 0 moves to 2, and
            // pressing next at index 2 moves to 0.
            int size = items.size();
            // 处理切换
            if(v.getId()==btn_pre.getId()){
                // 上一个
                if((certno-1)<0) {
                    certno = size-1;
                }else {
                    certno--;
                }
                selectCert();
            }else if(v.getId()==btn_later.getId()){
                // 后一个
                if((certno+1)==size) {
                    certno = 0;
                }else {
                    certno++;
                }
                selectCert();
            }
        }
    };
    /**
     * 构造函数
     */
    public CertView(final Context context) {
        this(context, null);
    }

    /**
     * 构造函数
     */
    public CertView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * 构造函数
     */
    public CertView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        // In the layout editor the constructor stops here, so no layout is inflated and the
        // Context need not implement ISelectCert. At runtime the cast below throws
        // ClassCastException if the Context does not implement it.
        if (isInEditMode()) {
            return;
        }
        // 取得回调对象
        selectCallback = (ISelectCert)context;
        // 创建View
        LayoutInflater.from(context).inflate(R.layout.view_cert, this, true);

        btn_pre = findViewById(R.id.btn_pre);
        btn_later = findViewById(R.id.btn_later);
        tv_nocert = findViewById(R.id.tv_nocert);
        tv_cert_1 = findViewById(R.id.tv_cert_1);
        tv_cert_2 = findViewById(R.id.tv_cert_2);
        tv_cert_3 = findViewById(R.id.tv_cert_3);
        imageView_left = findViewById(R.id.image_left);
        imageView_right = findViewById(R.id.image_right);

        // The same listener serves both buttons and tells them apart by view id.
        btn_pre.setOnClickListener(myListener);
        btn_later.setOnClickListener(myListener);
    }

    /**
     * setImageView1 and setImageView swap the arrow backgrounds between two drawable sets,
     * left1/right1 and left/right.
     */
    public void setImageView1(){
        Resources resources = getResources();
        Drawable drawable1 = resources.getDrawable(R.mipmap.left1);
        Drawable drawable2 = resources.getDrawable(R.mipmap.right1);
        imageView_left.setBackground(drawable1);
        imageView_right.setBackground(drawable2);
    }
    public void setImageView(){
        Resources resources = getResources();
        Drawable drawable1 = resources.getDrawable(R.mipmap.left);
        Drawable drawable2 = resources.getDrawable(R.mipmap.right);
        imageView_left.setBackground(drawable1);
        imageView_right.setBackground(drawable2);
    }
    /**
     * Sets all three certificate text lines to white.
     */
    public void setTextColor(){
        tv_cert_1.setTextColor(Color.parseColor("#FFFFFF"));
        tv_cert_2.setTextColor(Color.parseColor("#FFFFFF"));
        tv_cert_3.setTextColor(Color.parseColor("#FFFFFF"));
    }
    /**
     * 设置证书列表
     */
    public void setCertList(final List<PNXSelectCertItem> items) {
        this.items = items;
        // Null and empty lists are treated alike. The two text lines are cleared, the
        // no-certificate label is shown, and the callback receives null so the host knows nothing
        // is selected.
        if (items == null || items.size() <= 0) {
            tv_cert_1.setText("");
            tv_cert_2.setText("");
            tv_nocert.setVisibility(View.VISIBLE);
            certno = -1;
            selectCallback.selectOtherCert(null);
        } else {
            tv_nocert.setVisibility(View.GONE);
            certno = 0;
            selectCert();
        }
    }

    /**
     * 设置证书列表
     */
    public void setCertList(final List<PNXSelectCertItem> items, int certnum) {
        this.items = items;
        if (items == null || items.size() <= 0) {
            tv_cert_1.setText("");
            tv_cert_2.setText("");
            tv_nocert.setVisibility(View.VISIBLE);
            certno = -1;
            selectCallback.selectOtherCert(null);
        } else {
            tv_nocert.setVisibility(View.GONE);
            // certnum is used as given. selectCert reads items.get(certnum), so it must be a valid
            // index into items.
            certno = certnum;
            selectCert();
        }
    }
    /**
     * 设置证书列表
     */
    public void setCertList(final List<PNXSelectCertItem> items, PNXSelectCertItem certItem) {
        this.items = items;
        if (items == null || items.size() <= 0) {
            tv_cert_1.setText("");
            tv_cert_2.setText("");
            tv_nocert.setVisibility(View.VISIBLE);
            certno = -1;
            selectCallback.selectOtherCert(null);
        } else {
            tv_nocert.setVisibility(View.GONE);
            // Matches by serial number and copies the cert type onto the matching list item. If
            // several match, the last wins. If none match, it falls back to the first certificate.
            // certItem must be non-null.
            certno = 0;
            for (int i = 0; i < items.size(); i++) {
                if (certItem.getSerialNum().equals(items.get(i).getSerialNum())){
                    items.get(i).setCertType(certItem.getCertType());
                    certno = i;
                }
            }
            selectCert();
        }
    }

    /**
     * 选中某个证书
     */
    private void selectCert() {
        // Both names are cleared first so values from the previously shown certificate never carry
        // over.
        commonName = null;
        organizationName = null;
        // 取得证书主题项
        String subject = items.get(certno).getSubject();
        // 证书主题分割
        String[] ss = subject.split(",");
        // 取得通用名|组织名 (the first O= is kept; the loop goes on until a CN= is found too)
        for (int icnt = 0; icnt < ss.length; icnt++) {
            // Matching uses contains, not a prefix check, and split keeps surrounding spaces. For
            // "CN=Alice, O=Acme", commonName becomes "Alice" and organizationName becomes " Acme"
            // with a leading space.
            if (ss[icnt].contains("CN=")) {
                commonName = ss[icnt].replace("CN=", "");
            }
            if (organizationName == null && ss[icnt].contains("O=")) {
                organizationName = ss[icnt].replace("O=", "");
            }
            if (commonName != null && organizationName != null) {
                break;
            }
        }
        // 如果没有认证单位，设为默认值
        if (CommonUtil.isEmpty(organizationName)) {
            // The default is used when this certificate has no O=.
            organizationName = "示例机构";
        }

        // 取得证书有效期
        String startTime = items.get(certno).getStartTime().replace("-", "");
        // The dashes are dropped and the first eight characters are regrouped, so "YYYY-MM-DD..."
        // becomes "YYYY/MM/DD". A value with fewer than eight characters left throws
        // StringIndexOutOfBoundsException.
        String startDate = startTime.substring(0, 4) + "/" + startTime.substring(4, 6) + "/"
                + startTime.substring(6, 8);
        String endTime = items.get(certno).getEndTime().replace("-", "");
        String endDate = endTime.substring(0, 4) + "/" + endTime.substring(4, 6) + "/"
                + endTime.substring(6, 8);
        // The shown period is the start and end dates joined by 至.
        String time = startDate + "至" + endDate;
        // 设置表示
        tv_cert_1.setText(commonName);
        tv_cert_2.setText(time);
        tv_cert_3.setText(subject);
        // 回调
        selectCallback.selectOtherCert(items.get(certno));
    }

    /**
     * 如果未选中证书，返回null
     */
    public PNXSelectCertItem getSelectCert() {
        // certno is -1 while no non-empty list is set.
        if(certno<0) return null;
        return items.get(certno);
    }

    /**
     * Returns the common and organization names parsed by the most recent selectCert call.
     * commonName stays null when the subject had no CN=.
     */
    public String[] getCertInfo() {
        return new String[] { commonName, organizationName };
    }

    /**
     * Only attaches or detaches the shared listener on the two buttons, so disabling stops
     * certificate switching.
     */
    @Override
    public void setEnabled(boolean enable){
        if(enable){
            btn_pre.setOnClickListener(myListener);
            btn_later.setOnClickListener(myListener);
        }else{
            btn_pre.setOnClickListener(null);
            btn_later.setOnClickListener(null);
        }
    }
}
