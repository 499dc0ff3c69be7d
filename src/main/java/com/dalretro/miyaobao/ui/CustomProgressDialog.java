package com.dalretro.miyaobao.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.dalretro.miyaobao.R;

/**
 * 加载对话框: a modal dialog with a spinner and a message, shown by DlgWait while its task runs.
 */
public class CustomProgressDialog {

    /**
     * 创建加载对话框
     *
     * @param context 上下文
     * @param msg     提示信息
     */
    public static Dialog createLoadingDialog(Context context, String msg) {
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_loading, null);
        TextView msgView = view.findViewById(R.id.dialog_loading_msg);
        msgView.setText(msg);
        Dialog dialog = new Dialog(context, R.style.CustomProgressDialog);
        dialog.setContentView(view);
        return dialog;
    }
}
