/*
 * Compound view that shows how many days a selected certificate has left, inflating view_time into
 * itself. setTime turns the certificate's notAfter into whole days from now, and showTime picks
 * the label, number and colour: expired in red with the days overdue, under 30 days in orange,
 * otherwise a pale green, with the tip shown in the first two cases.
 */
package com.dalretro.miyaobao.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalretro.miyaobao.R;
import com.dalretro.miyaobao.vo.PNXSelectCertItem;

import java.util.Date;

public class TimerView extends RelativeLayout {
	int time = 0;

	TextView tv_time = null;
	TextView tv_note = null;
	TextView tv_tip = null;

	public TimerView(Context context) {
		this(context, null);
	}

	public TimerView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public TimerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		// In the layout editor nothing is inflated, so the TextViews stay null there.
		if (isInEditMode())
			return;

		LayoutInflater.from(context).inflate(R.layout.view_time, this, true);

		tv_time = findViewById(R.id.tv_time);
		tv_note = findViewById(R.id.tv_note);
		tv_tip = findViewById(R.id.tv_tip);

		// 默认隐藏提醒
		tv_tip.setVisibility(View.INVISIBLE);
	}

	public void setTime(PNXSelectCertItem select){
		// No selection counts as 0 days, which shows as 1 in the orange warning style.
		if (select == null)
			time = 0;
		else{
			long leftTime = select.getCertEntry().getNotAfter().getTime()
					- new Date().getTime();

			// Whole days, rounded down: 1.5 days gives 1, and -0.5 days gives -1, so a
			// certificate counts as expired once notAfter has passed.
			time = (int) Math.floorDiv(leftTime, 24 * 60 * 60 * 1000L);

		}
		showTime();
	}

	/**
	 * 显示时间
	 *
	 */
	private void showTime() {

		if (time < 0) {
			tv_note.setText("证书已过期 ");
			// time -1 shows 1 day overdue; abs removes the sign.
			tv_time.setText("" + Math.abs(time));
			tv_time.setTextColor(Color.parseColor("#da4242"));

			tv_tip.setVisibility(View.VISIBLE);
		} else if (time < 30) {
			tv_note.setText("证书有效期 ");
			// Shows time + 1, so 0 whole days left reads 1 and 29 reads 30; 29 whole days is the
			// last value in this branch.
			tv_time.setText("" + (time + 1));
			tv_time.setTextColor(Color.parseColor("#ea7414"));

			tv_tip.setVisibility(View.VISIBLE);
		} else {
			tv_note.setText("证书有效期 ");
			tv_time.setText("" + (time + 1));
			tv_time.setTextColor(Color.parseColor("#d1f8c8"));

			tv_tip.setVisibility(View.INVISIBLE);
		}

	}

}
