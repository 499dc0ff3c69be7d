package com.dalretro.miyaobao;

import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.content.Context;
import android.os.Handler;

import com.dalretro.miyaobao.ui.MessageBox;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

/**
 * Host adapter: MessageBox.ShowDialog blocks in a nested Looper.loop() until OK ends it by throwing from a
 * handler, which Robolectric's main looper cannot survive, and the test thread that would press OK is the
 * blocked one. Here MessageBox's own dialog is shown and the call returns; OK still dismisses it.
 */
@Implements(MessageBox.class)
public class ShadowMessageBox {

    @RealObject
    MessageBox real;

    @Implementation
    public void ShowDialog(Context me, String title, String msgData) {
        ReflectionHelpers.setField(real, "mHandler", new Handler());
        ReflectionHelpers.callInstanceMethod(real, "CreateWindow", from(Context.class, me), from(String.class, title),
                from(String.class, msgData));
    }
}
