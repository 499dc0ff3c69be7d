/*
 * Keeps at most one PayRadioButton child checked. Each such child that is added gets a generated
 * id if it has none and is given the group's child listener. When a child becomes checked, the
 * previous child is unchecked and the new id is recorded and reported to the group's listener. A
 * guard flag makes the group ignore the callback caused by its own uncheck.
 */
package com.dalretro.miyaobao.PayRadio;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * 支付方式组: a LinearLayout that keeps at most one of its PayRadioButton children checked and
 * reports the checked child's id. Children without an id get a generated one. Vertical unless
 * android:orientation says otherwise.
 */
public class PayRadioGroup extends LinearLayout {

    public interface OnCheckedChangeListener {
        void onCheckedChanged(PayRadioGroup group, int checkedId);
    }

    private int checkedId = View.NO_ID;
    /**
     * True only while uncheckCurrent clears the old child, so that child's resulting callback is
     * ignored and cannot reset checkedId to NO_ID.
     */
    private boolean protectFromCheckedChange;
    private OnCheckedChangeListener onCheckedChangeListener;

    private final PayRadioButton.OnCheckedChangeListener childListener = new PayRadioButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(PayRadioButton button, boolean isChecked) {
            if (protectFromCheckedChange) {
                return;
            }
            if (isChecked) {
                // The old child is turned off first, then the new id is stored and reported; e.g.
                // 10 checked, 12 clicked: 10 goes off and the listener gets 12.
                uncheckCurrent(button.getId());
                setCheckedId(button.getId());
            } else if (button.getId() == checkedId) {
                setCheckedId(View.NO_ID);
            }
        }
    };

    public PayRadioGroup(Context context) {
        this(context, null);
    }

    public PayRadioGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Vertical unless the layout says otherwise.
        TypedArray a = context.obtainStyledAttributes(attrs, new int[] { android.R.attr.orientation });
        setOrientation(a.getInt(0, VERTICAL));
        a.recycle();
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        if (child instanceof PayRadioButton) {
            PayRadioButton button = (PayRadioButton) child;
            // An id is needed because the group tracks the checked child by id and finds it again
            // with findViewById.
            if (button.getId() == View.NO_ID) {
                button.setId(View.generateViewId());
            }
            // A child already checked, e.g. from XML, becomes the selection; a later checked child
            // replaces an earlier one.
            if (button.isChecked()) {
                uncheckCurrent(button.getId());
                setCheckedId(button.getId());
            }
            button.setOnCheckedChangeWidgetListener(childListener);
        }
        super.addView(child, index, params);
    }

    private void uncheckCurrent(int newId) {
        if (checkedId != View.NO_ID && checkedId != newId) {
            // If the id no longer resolves to a PayRadioButton under this group, nothing is
            // unchecked.
            View current = findViewById(checkedId);
            if (current instanceof PayRadioButton) {
                protectFromCheckedChange = true;
                ((PayRadioButton) current).setChecked(false);
                protectFromCheckedChange = false;
            }
        }
    }

    private void setCheckedId(int id) {
        checkedId = id;
        if (onCheckedChangeListener != null) {
            onCheckedChangeListener.onCheckedChanged(this, id);
        }
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        onCheckedChangeListener = listener;
    }

    /**
     * Id of the checked child, or View.NO_ID.
     */
    public int getCheckedRadioButtonId() {
        return checkedId;
    }
}
