package com.dalretro.miyaobao.widget;

import android.view.View;

/**
 * PtrHandler that allows a pull-down whenever the content is at its top.
 */
public abstract class PtrDefaultHandler implements PtrHandler {

    /**
     * True when the content cannot scroll further up, i.e. it shows its top.
     */
    public static boolean checkContentCanBePulledDown(PtrFrameLayout frame, View content, View header) {
        return !content.canScrollVertically(-1);
    }

    @Override
    public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
        return checkContentCanBePulledDown(frame, content, header);
    }
}
