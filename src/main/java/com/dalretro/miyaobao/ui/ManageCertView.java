/*
 * Certificate card with two ways to fill it. The first setCertInfo overload builds a CertInfo from
 * a PNXSelectCertItem and formats its validity dates. It also shows a change button, in place of
 * the details arrow, when the serial number matches one of the given local CertInfo entries. A
 * click needs network access and a true result from checkCertBeInHold before it opens
 * ApplyAlterActivity. The second overload shows an existing CertInfo and always uses the
 * enterprise icon. Only the single-argument constructor inflates the layout.
 */
package com.dalretro.miyaobao.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalretro.miyaobao.Activity.ApplyAlterActivity;
import com.dalretro.miyaobao.AppConfig;
import com.dalretro.miyaobao.R;
import com.dalretro.miyaobao.data.CertInfo;
import com.dalretro.miyaobao.vo.PNXSelectCertItem;

import java.util.List;

public class ManageCertView extends RelativeLayout {
    TextView manage_name = null;
    TextView manage_time = null;
    TextView manage_cn = null;
    ImageView toCertInfo;
    Button button;
    CertInfo certInfo;
    ImageView imageView;

    public ManageCertView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (isInEditMode()) {
            return;
        }
    }

    public ManageCertView(Context context) {
        this(context, null);
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.view_manage, this, true);
        manage_name = findViewById(R.id.manage_cert1);
        manage_time = findViewById(R.id.manage_cert2);
        manage_cn = findViewById(R.id.manage_cert3);
        button = findViewById(R.id.button1);
        toCertInfo = findViewById(R.id.tocertinfo);
        imageView = findViewById(R.id.ImageView1);
    }

    public ManageCertView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    AppConfig app;

    public CertInfo getCertInfo() {
        return certInfo;
    }

    /**
     * The subject, serial, start and end time must be non-null. The start and end times must have
     * at least 8 characters once dashes are removed, or substring throws.
     */
    public void setCertInfo(final PNXSelectCertItem cert, final List<CertInfo> certAlgContent) {

        String subject = cert.getSubject();
        String certSN = cert.getSerialNum();
        certInfo = new CertInfo();
        certInfo.setCertType(cert.getCertType());
        certInfo.setCertSN(cert.getSerialNum());
        certInfo.setCertCN(cert.getSubject());
        // Every matching entry overwrites CN and algorithm and re-registers the listener, so the
        // last match wins. With no match, the button and arrow keep the layout's visibility.
        for (int i = 0; i < certAlgContent.size(); i++) {
            if (certSN.equals(certAlgContent.get(i).getCertSN())){
                button.setVisibility(View.VISIBLE);
                toCertInfo.setVisibility(View.INVISIBLE);
                certInfo.setCertCN(certAlgContent.get(i).getCertCN());
                certInfo.setCertAlg(certAlgContent.get(i).getCertAlg());

                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        app = (AppConfig) v.getContext().getApplicationContext();
                        if (app.hasNet) {
                            // A false result shows a toast saying the certificate is frozen and
                            // cannot be changed; with no network, only the app's network tip is
                            // shown.
                            boolean flag = app.checkCertBeInHold(v.getContext(), cert.getSerialNum());
                            if (flag) {
                                Intent intent = new Intent();
                                intent.setClass(v.getContext(), ApplyAlterActivity.class);
                                Bundle bundle = new Bundle();
                                certInfo.setApplyType(app.OPTTYPE_ALTER);
                                bundle.putSerializable("certInfo", certInfo);
                                intent.putExtras(bundle);
                                v.getContext().startActivity(intent);
                            } else {
                                Toast.makeText(v.getContext(), "该证书已被冻结，不能进行变更操作", Toast.LENGTH_LONG).show();
                            }
                        } else {
                            app.showNetTip();
                        }
                    }
                });

            }
        }
        // The null check comes first, so a missing type leaves the default icon.
        if(cert.getCertType()!=null && cert.getCertType().equals("corporation_info")){
            imageView.setBackground(getResources().getDrawable(R.mipmap.qiye));
        }
        String startTime = cert.getStartTime();
        // Dashes are removed, then the first 8 characters are split as year, month and day:
        // "YYYY-MM-DD..." becomes "YYYY/MM/DD".
        startTime = startTime.replace("-", "");
        String startYear = startTime.substring(0, 4);
        String startMonth = startTime.substring(4, 6);
        String startDay = startTime.substring(6, 8);
        startTime = startYear + "/" + startMonth + "/" + startDay;

        String endTime = cert.getEndTime();
        endTime = endTime.replace("-", "");
        String endYear = endTime.substring(0, 4);
        String endMonth = endTime.substring(4, 6);
        String endDay = endTime.substring(6, 8);
        endTime = endYear + "/" + endMonth + "/" + endDay;
        String caName = subject;
        String certPerson = "";
        String[] apply = caName.split(",");
        // The first segment containing "CN=" gives the holder name, since the loop breaks there;
        // the full subject is shown below it.
        for (int j = 0; j < apply.length; j++) {
            if (apply[j].contains("CN=")) {
                certPerson = apply[j].replace("CN=", "");
                break;
            }
        }
        String itemTime = startTime + "至" + endTime;
        manage_name.setText(certPerson);
        manage_time.setText(itemTime);
        manage_cn.setText(caName);

    }
    /**
     * Unlike the other overload, this leaves the button untouched and sets the enterprise icon
     * whatever the certificate type.
     */
    public void setCertInfo(CertInfo certInfo) {
        this.certInfo = certInfo;
        String caName = certInfo.getCertCN();
        String time = certInfo.getTime();
        String certPerson = "";
        String[] apply = caName.split(",");
        for (int j = 0; j < apply.length; j++) {
            if (apply[j].contains("CN=")) {
                certPerson = apply[j].replace("CN=", "");
                break;
            }
        }
        manage_name.setText(certPerson);
        manage_time.setText(time);
        manage_cn.setText(caName);

        imageView.setBackground(getResources().getDrawable(R.mipmap.qiye));
    }
}
