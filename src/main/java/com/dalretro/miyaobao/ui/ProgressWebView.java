/*
 * Shows page-load progress as a thin horizontal bar laid over the top of this WebView. The
 * constructor adds the bar as a child view and installs a WebChromeClient whose progress callback
 * shows, fills and hides it. onScrollChanged moves the bar on every scroll, so it stays at the
 * visible top instead of scrolling away with the page.
 */
package com.dalretro.miyaobao.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;
import android.widget.ProgressBar;

/**
 * 带进度条的WebView: a thin horizontal progress line at the top of the page while it loads,
 * driven by its own WebChromeClient.
 */
public class ProgressWebView extends WebView {
    private final ProgressBar progressBar;

    public ProgressWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        // 3 dp rounded to pixels: at density 2.0, 3 * 2.0 + 0.5 = 6.5, which truncates to 6 px.
        int height = (int) (3 * context.getResources().getDisplayMetrics().density + 0.5f);
        progressBar.setLayoutParams(new AbsoluteLayout.LayoutParams(LayoutParams.MATCH_PARENT, height, 0, 0));
        progressBar.setMax(100);
        progressBar.setVisibility(GONE);
        addView(progressBar);
        // A later setWebChromeClient call replaces this client, and then the bar stops updating.
        setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                if (newProgress >= 100) {
                    progressBar.setVisibility(GONE);
                } else {
                    progressBar.setVisibility(VISIBLE);
                    progressBar.setProgress(newProgress);
                }
                super.onProgressChanged(view, newProgress);
            }
        });
    }

    /**
     * Keeps the line at the top of the visible part of the page.
     */
    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams) progressBar.getLayoutParams();
        lp.x = l;
        lp.y = t;
        progressBar.setLayoutParams(lp);
        super.onScrollChanged(l, t, oldl, oldt);
    }
}
