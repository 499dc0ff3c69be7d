package com.dalretro.miyaobao.widget;

import android.view.View;

/**
 * 下拉刷新回调 of a PtrFrameLayout.
 */
public interface PtrHandler {

    /**
     * Whether a pull-down may start now (e.g. the content is scrolled to its top).
     */
    boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header);

    /**
     * The refresh starts; call frame.refreshComplete() when it is done.
     */
    void onRefreshBegin(PtrFrameLayout frame);
}
