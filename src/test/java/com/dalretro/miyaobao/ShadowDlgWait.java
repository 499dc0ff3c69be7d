package com.dalretro.miyaobao;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.dalretro.miyaobao.ui.DlgWait;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

/**
 * Host adapter: DlgWait.showWait blocks in a nested Looper.loop() that its handler ends by throwing, as a
 * device allows; Robolectric's main looper dies when an exception leaves Looper.loop(). This runs the same
 * steps (DlgWait's own createWait, worker and close) and pumps the caller's looper instead of the nested loop.
 */
@Implements(DlgWait.class)
public class ShadowDlgWait {

    static class WaitDone extends RuntimeException {
    }

    @RealObject
    DlgWait real;

    @Implementation
    public void showWait(Context context, String waitTitle, DlgWait.WaitDo wd) {
        ReflectionHelpers.setField(real, "myHandler", new Handler() {
            @Override
            public void handleMessage(Message msg) {
                ((Dialog) ReflectionHelpers.getField(real, "mDialog")).dismiss();
                throw new WaitDone();
            }
        });
        ReflectionHelpers.setField(real, "waitTask", wd);
        ReflectionHelpers.callInstanceMethod(real, "createWait", from(Context.class, context), from(String.class, waitTitle));
        try {
            for (;;) {
                shadowOf(Looper.myLooper()).idle();
                Thread.sleep(1);
            }
        } catch (WaitDone | InterruptedException e) {
            // the worker has finished
        }
    }
}
