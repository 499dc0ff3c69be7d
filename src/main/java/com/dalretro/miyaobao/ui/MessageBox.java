/*
 * Shows modal message dialogs from the app's own layouts over a transparent theme, in two forms.
 * ShowDialog builds a titled one-button dialog and then blocks the calling thread in a nested
 * Looper.loop() until OK is pressed: the click dismisses the dialog and posts a message to
 * mHandler, whose handleMessage throws, unwinding out of the loop into ShowDialog's catch.
 * inputYesOrNo stores a YesDo callback and shows a confirm dialog whose OK runs the callback and
 * whose cancel dismisses. Both forms write g_dialog and builder, so one instance tracks only its
 * latest dialog.
 */
package com.dalretro.miyaobao.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalretro.miyaobao.R;
import com.dalretro.miyaobao.util.DensityUtil;

/**
 * 提示框
 */
public class MessageBox {
	private AlertDialog g_dialog = null;
	private Handler mHandler;
	private String password = null;
	private boolean flag = false;
	private AlertDialog.Builder builder = null;
	private YesDo yesDo;
	public interface YesDo {
	    void yesDo();
	}
	/**
	 * 直接关闭消息
	 *
	 */
	private void close()
	{
		// Only works after ShowDialog has set mHandler; the message content does not matter
		// because handleMessage throws on any message.
		Message message = mHandler.obtainMessage();
		mHandler.sendMessage(message);
	}

	public void inputYesOrNo(Context me,String content,YesDo y){
		// The OK listener reads this field at click time, so a second call on the same instance
		// also redirects an earlier dialog's OK.
		yesDo=y;
		createYesOrNo(me,content);
	}
	private void createYesOrNo(Context me,String content){
		View layout = View.inflate(me, R.layout.frame_messagebox2, null);
		builder = new AlertDialog.Builder(new ContextThemeWrapper(me,
				R.style.Theme_Transparent));
		g_dialog = builder.create();
		g_dialog.setView(layout, 0, 0, 0, 0);
		// Not cancelable, so back presses and outside taps cannot close it; only the buttons can.
		g_dialog.setCancelable(false);

		TextView txt_content = layout.findViewById(R.id.content);

		LinearLayout txt_ok = layout.findViewById(R.id.line_ok);

		LinearLayout txt_cancel = (LinearLayout) layout
				.findViewById(R.id.line_cancel);

		txt_content.setText(content);
		txt_ok.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {
				// The dialog is not dismissed here, so the callback runs with the dialog still
				// showing.
				yesDo.yesDo();
			}
		});

		txt_cancel.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {
				g_dialog.dismiss();
			}
		});


		g_dialog.show();
		// Applied after show(). The width is 350dp, and the height follows the content.
		g_dialog.getWindow().setLayout(DensityUtil.dp2px(me, 350), ViewGroup.LayoutParams.WRAP_CONTENT);
	}


 	public boolean getYesOrNo(){
		return flag;
	}
	/**
	 * 显示错误消息
	 *
	 * @param Title
	 *            标题
	 * @param msgData
	 *            内容
	 */
	public void ShowDialog(Context me, String Title, String msgData) {
		// Bound to the calling thread's Looper, which must exist; that is the same loop run below,
		// so close() delivers here.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message mesg) {
				throw new RuntimeException();
			}
		};

		CreateWindow(me, Title, msgData);
        try {
			// The returned main Looper is discarded; loop() re-enters the current thread's Looper,
			// so this call returns only after close() makes handleMessage throw.
			Looper.getMainLooper();
			Looper.loop();
		} catch (RuntimeException e) {
			// 关闭时由 mHandler 抛出异常以退出消息循环
		}
	}
	private void CreateWindow(Context me, String Title, String mesgData) {
		View layout = View.inflate(me, R.layout.frame_messagebox, null);
		builder = new AlertDialog.Builder(new ContextThemeWrapper(me,
				R.style.Theme_Transparent));
		g_dialog = builder.create();
		g_dialog.setView(layout, 0, 0, 0, 0);
		g_dialog.setCancelable(false);

		TextView txt_title = layout.findViewById(R.id.title);
		TextView txt_content = layout.findViewById(R.id.content);

		LinearLayout txt_ok = layout.findViewById(R.id.line_ok);

		txt_title.setText(Title);
		txt_content.setText(mesgData);
		txt_ok.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {
				// Dismiss first, then close() ends the nested loop so ShowDialog returns.
				g_dialog.dismiss();
				close();
			}
		});


		g_dialog.show();
		g_dialog.getWindow().setLayout(DensityUtil.dp2px(me, 350), ViewGroup.LayoutParams.WRAP_CONTENT);
	}
}
