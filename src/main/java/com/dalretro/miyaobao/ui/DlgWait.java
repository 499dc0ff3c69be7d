/*
 * Runs a task on a background thread while a non-cancelable loading dialog is shown, and blocks
 * the caller until the task ends. showWait nests Looper.loop() so the calling thread keeps
 * handling messages meanwhile. When the worker finishes it calls close, and the handler then
 * dismisses the dialog and throws to leave the nested loop.
 */
package com.dalretro.miyaobao.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * 等待提示框
 */
public class DlgWait {

    // 工作接口
    public static interface WaitDo {

        /**
         * 执行操作
         */
        void waitDo();
    }

    // 等待框
    private Dialog mDialog;
    // 进行操作
    private WaitDo waitTask;
    // 处理者
    private Handler myHandler;

    /**
     * 显示等待框，并等待其执行结束
     * 
     * @param context
     *            上下文
     * @param waitTitle
     *            提示信息
     * @param wd
     *            工作接口
     */
    public void showWait(Context context, String waitTitle, WaitDo wd) {
        // 建立处理者Handler
        myHandler = new Handler() {

            // The no-argument Handler binds to the thread that called showWait, so that thread
            // needs a Looper and the dismiss runs there.
            @Override
            public void handleMessage(Message msg) {
                // 取消提示框
                mDialog.dismiss();
                // 退出消息循环
                throw new RuntimeException();
            }
        };
        // 设置工作
        this.waitTask = wd;
        // 建立提示框
        createWait(context, waitTitle);

        // Any RuntimeException reaching this loop ends the wait, including one thrown by another
        // message handled meanwhile.
        try {
            // 消息循环
            Looper.loop();
        } catch (RuntimeException e) {
            // 这里用来退出消息循环捕获退出RuntimeException，无需处理。
        }

    }

    /**
     * 创建提示框
     * 
     * @param context
     *            context
     * @param waitTitle
     *            提示信息
     */
    private void createWait(Context context, String waitTitle) {
        mDialog = CustomProgressDialog.createLoadingDialog(context, waitTitle);
        mDialog.setCancelable(false);
        // 显示提示框
        mDialog.show();
        // 新建工作线程
        Thread t = new Thread(new Runnable() {
            // close is reached only when waitDo returns normally.
            @Override
            public void run() {
                // 准备线程的消息循环
                Looper.prepare();
                // 进行工作，阻塞
                waitTask.waitDo();
                // 关闭提示框
                close();
            }
        });
        // 线程开始
        t.start();
    }

    /**
     * 结束提示框
     */
    private void close() {
        // 给myHandler发送信号，结束提示框
        myHandler.sendMessage(myHandler.obtainMessage());
    }
}
