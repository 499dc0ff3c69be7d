/*
 * Certificate card with two action buttons. setCertInfo fills the name, time and subject text and
 * records a type that decides what the buttons do. Each click stamps an apply type on the shared
 * certInfo and passes it serialized to the chosen Activity. Type 1 hides button1 and turns button2
 * into an apply button. Any other type hides button1 only when the notAfter time has passed. Only
 * the single-argument constructor inflates the layout and wires the buttons, and setCertInfo must
 * run before any click because the listeners read certInfo and type.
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

import com.dalretro.miyaobao.Activity.ApplyReissueActivity;
import com.dalretro.miyaobao.Activity.ApplyRevokeLoseActivity;
import com.dalretro.miyaobao.Activity.ApplyWaitAddActivity;
import com.dalretro.miyaobao.AppConfig;
import com.dalretro.miyaobao.R;
import com.dalretro.miyaobao.data.CertInfo;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ManageCertButtonView extends RelativeLayout {
	TextView manage_name = null;
	TextView manage_time = null;
	TextView manage_cn = null;
	CertInfo certInfo;
	Button button1,button2;
	ImageView imageView;
	public ManageCertButtonView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		if (isInEditMode()) {
			return;
		}
	}

	public ManageCertButtonView(Context context) {
		this(context, null);
		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.view_managebutton, this, true);
		manage_name = findViewById(R.id.manage_cert1);
		manage_time = findViewById(R.id.manage_cert2);
		manage_cn = findViewById(R.id.manage_cert3);
		button1 = findViewById(R.id.button1);
		button1.setOnClickListener(new OnClickListener() {		
			@Override
			public void onClick(View v) {
				
				// The AppConfig is fetched again on each click from the view's application
				// context.
				app = (AppConfig) v.getContext().getApplicationContext();
			
				Intent intent = new Intent();
				intent.setClass(v.getContext(), ApplyReissueActivity.class);
				Bundle bundle = new Bundle();
				// This mutates the same certInfo held by the view before it is serialized into the
				// intent.
				certInfo.setApplyType(app.OPTTYPE_OTHER_REISSUE);
				bundle.putSerializable("certInfo", certInfo);
				intent.putExtras(bundle);
				v.getContext().startActivity(intent);

			}
		});
		button2 = findViewById(R.id.button2);
		button2.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				
				app = (AppConfig) v.getContext().getApplicationContext();
				// Type 0, the default before setCertInfo, and any value other than 1 or 2 make
				// button2 do nothing.
				if (type==1) {
					Intent intent = new Intent();
					intent.setClass(v.getContext(), ApplyWaitAddActivity.class);
					Bundle bundle = new Bundle();
					certInfo.setApplyType(app.OPTTYPE_ADD);
					bundle.putSerializable("certInfo", certInfo);
					intent.putExtras(bundle);
					v.getContext().startActivity(intent);
				}
				if (type == 2){				
					Intent intent = new Intent();
					intent.setClass(v.getContext(), ApplyRevokeLoseActivity.class);
					Bundle bundle = new Bundle();
					certInfo.setApplyType(app.OPTTYPE_OTHER_REVOKE);
					bundle.putSerializable("certInfo", certInfo);
					intent.putExtras(bundle);
					v.getContext().startActivity(intent);
				}
		}
		});
		
		imageView=findViewById(R.id.ImageView1);
			
	}

	public ManageCertButtonView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	AppConfig app;
	/**
	 * Set by setCertInfo: 1 means apply-to-add and 2 means revoke; both click handlers read it.
	 */
	int type=0;
	public CertInfo getCertInfo() {
		return certInfo;
	}

	public void setCertInfo(CertInfo certInfo, int type) {
		this.certInfo = certInfo;
		this.type=type;
		String caName = certInfo.getCertCN();
		String time = certInfo.getTime();
		String certPerson = "";
		// The loop breaks on the first segment containing "CN=", and a space after a comma is
		// kept; with no match the name shows "".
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
		
		
		
		if (type == 1) {
			button1.setVisibility(View.INVISIBLE);
			button2.setText("申请");
			button2.setBackground(getResources().getDrawable(R.mipmap.lanjuxing));
		} else {
			String certNotAfter=certInfo.getNotAfter();
			// notAfter must be a 17-digit timestamp in this pattern. If parsing fails, the stack
			// trace is printed and button1 keeps its current visibility.
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");
			try {
				Date date2=simpleDateFormat.parse(certNotAfter);
				long time2=date2.getTime();
				Date date=new Date();
				long time1=date.getTime();
				long timeOut=time2-time1;
				if(timeOut<=0){
					button1.setVisibility(View.INVISIBLE);
				}
			} catch (ParseException e) {
				e.printStackTrace();
			}

		}
		// Only "corporation_info" changes the icon; other types keep the layout's default
		// background.
		if("corporation_info".equals(certInfo.getCertType())){
			imageView.setBackground(getResources().getDrawable(R.mipmap.qiye));
		}
	}
}
