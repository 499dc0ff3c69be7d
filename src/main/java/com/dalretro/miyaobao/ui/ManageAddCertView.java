/*
 * A layout that shows one line of text. Only the single-argument constructor inflates
 * view_manage_add and finds textView, so setTextView works only on views built that way; otherwise
 * textView is null.
 */
package com.dalretro.miyaobao.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalretro.miyaobao.R;

public class ManageAddCertView extends RelativeLayout {
	TextView textView = null;

	public ManageAddCertView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		if (isInEditMode()) {
			return;
		}
	}

	public ManageAddCertView(Context context) {
		this(context, null);
		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.view_manage_add, this, true);
		textView = findViewById(R.id.textView1);
	}

	public ManageAddCertView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public void setTextView(String str){
		textView.setText(str);
	}

}
