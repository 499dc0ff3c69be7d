/*
 * A pull-to-refresh frame whose header shows the pull state as text, with a spinner while loading.
 * The base class reports status changes through onHeaderUpdate, and this class maps each status to
 * a title. When a refresh completes, it records the current time in private preferences under the
 * key set by setLastUpdateTimeRelateObject. It shows that time again when the next pull begins.
 */
package com.dalretro.miyaobao.widget;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalretro.miyaobao.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 经典下拉刷新: PtrFrameLayout with a text header ("下拉刷新" / "释放立即刷新" / "正在刷新..." /
 * "刷新完成", a spinner while refreshing, and the time of the last refresh of the related object).
 * Its only child in XML is the content.
 */
public class PtrClassicFrameLayout extends PtrFrameLayout {
    private static final String SHARED_PREFERENCE_NAME = "ptr_classic_last_update";

    private final TextView titleView;
    private final TextView lastUpdateView;
    private final ProgressBar progressBar;
    private String lastUpdateTimeKey;

    public PtrClassicFrameLayout(Context context) {
        this(context, null);
    }

    public PtrClassicFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The header is inflated without attaching, then added at index 0 by setHeaderView. This
        // runs before the XML children are added, so the base class can take the last child as the
        // content.
        View header = LayoutInflater.from(context).inflate(R.layout.ptr_classic_header, this, false);
        titleView = header.findViewById(R.id.ptr_classic_header_title);
        lastUpdateView = header.findViewById(R.id.ptr_classic_header_last_update);
        progressBar = header.findViewById(R.id.ptr_classic_header_progress);
        setHeaderView(header);
    }

    /**
     * 上次更新时间 is kept per class of this object.
     */
    public void setLastUpdateTimeRelateObject(Object object) {
        // The key is the class name, so all objects of one class share a single recorded time.
        // Until this is called, nothing is stored or shown.
        lastUpdateTimeKey = object.getClass().getName();
    }

    @Override
    protected void onHeaderUpdate(byte status, boolean overRefreshLine) {
        switch (status) {
            case PTR_STATUS_PREPARE:
                titleView.setText(overRefreshLine ? R.string.ptr_release_to_refresh : R.string.ptr_pull_down);
                progressBar.setVisibility(GONE);
                // Re-reads the stored time on each PREPARE update, which includes crossing the
                // refresh line in either direction.
                showLastUpdateTime();
                break;
            case PTR_STATUS_LOADING:
                titleView.setText(R.string.ptr_refreshing);
                progressBar.setVisibility(VISIBLE);
                break;
            case PTR_STATUS_COMPLETE:
                titleView.setText(R.string.ptr_refresh_complete);
                progressBar.setVisibility(GONE);
                if (lastUpdateTimeKey != null) {
                    // apply writes asynchronously; the time is read back at the next pull.
                    getPreferences().edit().putLong(lastUpdateTimeKey, System.currentTimeMillis()).apply();
                }
                break;
            default:
                titleView.setText(R.string.ptr_pull_down);
                progressBar.setVisibility(GONE);
                break;
        }
    }

    private void showLastUpdateTime() {
        // 0 means no key has been set or nothing is stored yet, and it hides the line.
        long time = lastUpdateTimeKey == null ? 0 : getPreferences().getLong(lastUpdateTimeKey, 0);
        if (time > 0) {
            String text = new SimpleDateFormat("MM-dd HH:mm", Locale.getDefault()).format(new Date(time));
            lastUpdateView.setText(getContext().getString(R.string.ptr_last_update, text));
            lastUpdateView.setVisibility(VISIBLE);
        } else {
            lastUpdateView.setVisibility(GONE);
        }
    }

    private SharedPreferences getPreferences() {
        return getContext().getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
    }
}
