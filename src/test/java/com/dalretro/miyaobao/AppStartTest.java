/*
 * Starts the app from its launcher on a fresh install and checks that it routes to
 * BindPhoneActivity, whose visible texts include the get-code text, and that the app's CA path
 * points at the local server. texts() collects a view tree's visible texts for that check and for
 * the printed listing.
 */
package com.dalretro.miyaobao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalretro.miyaobao.Activity.BindPhoneActivity;

import org.junit.Test;

/** The app starts as Android starts it and shows its first screen (the README's start command runs this). */
public class AppStartTest extends AppTest {

    @Test
    public void freshInstallOpensBindPhone() {
        startApp();
        BindPhoneActivity first = next(BindPhoneActivity.class);
        String texts = texts(first.getWindow().getDecorView());
        System.out.println("First screen: " + first.getClass().getSimpleName() + "\n" + texts);
        assertTrue(texts, texts.contains("获取验证码"));
        // caPath must already equal the server's URL, so requests go to the local replacement.
        assertEquals(app.caPath, server.caUrl());
    }

    /**
     * Depth first: an invisible view yields nothing, children included; a TextView gives its text
     * or, when empty, its hint in brackets, one indented line each, so an empty field hinted code
     * gives "  [code]".
     */
    static String texts(View view) {
        StringBuilder sb = new StringBuilder();
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            String s = tv.getText().length() > 0 ? tv.getText().toString() : String.valueOf(tv.getHint() == null ? "" : "[" + tv.getHint() + "]");
            if (!s.isEmpty()) {
                sb.append("  ").append(s).append('\n');
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                sb.append(texts(group.getChildAt(i)));
            }
        }
        return sb.toString();
    }
}
