/*
 * Lists the certificates held in app.certlist as clickable rows, followed by one row for adding a
 * certificate. A row's view id encodes its list index, and the shared click listener uses it to
 * open ManagerActivity with that index. The add row opens BindPhoneActivity. Back returns to
 * MainActivity, and each of these paths finishes this screen.
 */
package com.dalretro.miyaobao.Activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.dalretro.miyaobao.R;
import com.dalretro.miyaobao.ui.ISelectCert;
import com.dalretro.miyaobao.ui.ManageAddCertView;
import com.dalretro.miyaobao.ui.ManageCertView;
import com.dalretro.miyaobao.vo.PNXSelectCertItem;

import java.util.ArrayList;
import java.util.List;

public class ManagerCertActivity extends BaseActivity implements ISelectCert {
	private final String tag="ManagerCertActivity";

	Dialog alert;
	PNXSelectCertItem cert=null;

	List<PNXSelectCertItem> itemsList = null;
	List<ManageCertView> certViewList=new ArrayList<ManageCertView>();

	@Override
	protected void initData() {
		super.initData();
		// initView builds rows from this list, so it must be filled before initView runs; if it is
		// null, only the add row appears.
		itemsList = app.certlist;
			
	}

	

	@Override
	protected void initView() {
		super.initView();
		setContentView(R.layout.activity_manager_cert);

		LinearLayout manageLinearLayout=this.findViewById(R.id.manage_LinearLayout);
		if (itemsList != null) {
			for (int i = 0; i < itemsList.size(); i++) {
				ManageCertView certview = new ManageCertView(this);
				// Ids start one above manage_line_tex_view: row 0 gets base+1 and row 2 gets
				// base+3. The click listener finds a row's index by comparing ids against
				// certViewList.
				certview.setId(R.id.manage_line_tex_view + i + 1);
				certview.setOnClickListener(myListener);
				manageLinearLayout.addView(certview);
				certViewList.add(certview);
			}
		}

		ManageAddCertView addcertview=new ManageAddCertView(this);
		addcertview.setId(R.id.posplugin_smsverify_layout);
		addcertview.setOnClickListener(myListener);
		manageLinearLayout.addView(addcertview);

		ScrollView sView=this.findViewById(R.id.manage_scrollView);
		sView.refreshDrawableState();
		
	}

	//重写物理返回键实现代码
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	   if(keyCode==KeyEvent.KEYCODE_BACK){
	       back(null);
	       return true;
	   }
	return super.onKeyDown(keyCode, event);
	}
	
	public void back(View v) {
		startActivity(new Intent(this, MainActivity.class));
		finish();
	}

	private View.OnClickListener myListener=new View.OnClickListener(){

		@Override
		public void onClick(View v) {

			// The add row has its own id, so it never matches a certificate row in the loop below.
			if(v.getId()==R.id.posplugin_smsverify_layout){
				skipFirst();
			}

			if (certViewList != null) {
					for (int i = 0; i < certViewList.size(); i++) {
						if (certViewList.get(i).getId() ==v.getId()) {
							certContent(i);
					}
				}

			}
		}
	};

	/**
	 * Passes the row index as "num" to ManagerActivity and closes this list.
	 */
	public void certContent(int i) {
		Bundle bundle = new Bundle();
		bundle.putInt("num", i);
		Intent intent = new Intent();
		intent.setClass(this, ManagerActivity.class);
		intent.putExtras(bundle);
		startActivity(intent);
		finish();
	}

	private void skipFirst() {
		startActivity(new Intent(context,BindPhoneActivity.class));
		finish();
	}

	@Override
	public void selectOtherCert(PNXSelectCertItem cert) {
		// The chosen certificate is only stored here.
		this.cert = cert;
	}
}
