/*
 * Row that shows a system message name and time from a LogoutData. Only the single-argument
 * constructor inflates view_sysinfo and finds its views, which setSysInfo needs.
 */
package com.dalretro.miyaobao.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalretro.miyaobao.R;
import com.dalretro.miyaobao.data.LogoutData;

public class ManageSysInfoView extends RelativeLayout {
	/**
	 * Public so the caller can attach its own click handling; no listener is set here.
	 */
	public Button button;
	TextView sys_name = null;
	TextView sys_time = null;

	public ManageSysInfoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		if (isInEditMode()) {
			return;
		}
	}

	public ManageSysInfoView(Context context) {
		this(context, null);
		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.view_sysinfo, this, true);
		sys_name = findViewById(R.id.sysname);
		sys_time = findViewById(R.id.systime);
		button = findViewById(R.id.button1);
		
	}

	public ManageSysInfoView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}


	public void setSysInfo(LogoutData logoutData){
		sys_name.setText(logoutData.getSystem_info());
		sys_time.setText(logoutData.getSystime());
	}

	
}
