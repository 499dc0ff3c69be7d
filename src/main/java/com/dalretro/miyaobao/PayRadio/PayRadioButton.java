package com.dalretro.miyaobao.PayRadio;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalretro.miyaobao.R;

/**
 * 支付方式选项: a row with the payment logo, its name and a checked/unchecked mark, used as a
 * child of PayRadioGroup. A click checks it (a checked one stays checked). XML attributes
 * (R.styleable.PayRadioButton): payLogo, payText, payChecked.
 */
public class PayRadioButton extends LinearLayout implements Checkable {

    /** Tells the group about a change of the checked state. */
    interface OnCheckedChangeListener {
        void onCheckedChanged(PayRadioButton button, boolean isChecked);
    }

    private final ImageView markView;
    private boolean checked;
    private boolean broadcasting;
    private OnCheckedChangeListener onCheckedChangeListener;
    /** 是否聚合支付 0 不聚合 1聚合 */
    private String payIsAggregate;

    public PayRadioButton(Context context) {
        this(context, null);
    }

    public PayRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.pay_radio_button, this, true);
        ImageView logoView = findViewById(R.id.payradio_logo);
        TextView textView = findViewById(R.id.payradio_text);
        markView = findViewById(R.id.payradio_mark);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PayRadioButton);
        Drawable logo = a.getDrawable(R.styleable.PayRadioButton_payLogo);
        if (logo != null) {
            logoView.setImageDrawable(logo);
        }
        textView.setText(a.getText(R.styleable.PayRadioButton_payText));
        checked = a.getBoolean(R.styleable.PayRadioButton_payChecked, false);
        a.recycle();

        setClickable(true);
        updateMark(checked);
    }

    @Override
    public boolean performClick() {
        toggle();
        return super.performClick();
    }

    /**
     * Radio behaviour: checks an unchecked button, leaves a checked one as it is.
     */
    @Override
    public void toggle() {
        if (!checked) {
            setChecked(true);
        }
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void setChecked(boolean checked) {
        if (this.checked == checked) {
            return;
        }
        this.checked = checked;
        updateMark(checked);
        if (broadcasting) {
            return;
        }
        broadcasting = true;
        if (onCheckedChangeListener != null) {
            onCheckedChangeListener.onCheckedChanged(this, checked);
        }
        broadcasting = false;
    }

    void setOnCheckedChangeWidgetListener(OnCheckedChangeListener listener) {
        onCheckedChangeListener = listener;
    }

    /**
     * 切换选中/未选中图片: the checked mark when checkedId is this button's id.
     */
    public void setChangeImg(int checkedId) {
        updateMark(checkedId == getId());
    }

    private void updateMark(boolean on) {
        markView.setImageResource(on ? R.drawable.payradio_checked : R.drawable.payradio_unchecked);
    }

    public String getPayIsAggregate() {
        return payIsAggregate;
    }

    public void setPayIsAggregate(String payIsAggregate) {
        this.payIsAggregate = payIsAggregate;
    }
}
