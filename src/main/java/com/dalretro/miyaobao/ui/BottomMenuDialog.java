/*
 * Builds a dialog anchored to the bottom of the screen. The Builder collects item texts and click
 * listeners in two parallel lists. create inflates one row per item in insertion order, wires a
 * cancel row that dismisses, and sizes the window to full width and content height.
 */
package com.dalretro.miyaobao.ui;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalretro.miyaobao.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 底部菜单: a dialog at the bottom of the screen with one row per menu item and a cancel row.
 * The item listeners are called as given (they dismiss the dialog themselves); cancel dismisses.
 */
public class BottomMenuDialog extends android.app.Dialog {

    public BottomMenuDialog(Context context) {
        super(context, R.style.BottomMenuDialog);
    }

    public static class Builder {
        private final Context context;
        /**
         * texts and listeners always have the same length because addMenu is their only writer, so
         * index i pairs a text with its listener.
         */
        private final List<String> texts = new ArrayList<String>();
        private final List<View.OnClickListener> listeners = new ArrayList<View.OnClickListener>();

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * 添加菜单项
         */
        public Builder addMenu(String text, View.OnClickListener listener) {
            texts.add(text);
            listeners.add(listener);
            return this;
        }

        public BottomMenuDialog create() {
            final BottomMenuDialog dialog = new BottomMenuDialog(context);
            LayoutInflater inflater = LayoutInflater.from(context);
            // Inflated with no parent because setContentView attaches it; each row instead gets
            // items as parent with attach false, so its layout params are built for that
            // LinearLayout.
            View root = inflater.inflate(R.layout.bottom_menu_dialog, null);
            LinearLayout items = root.findViewById(R.id.bottom_menu_items);
            for (int i = 0; i < texts.size(); i++) {
                TextView item = (TextView) inflater.inflate(R.layout.bottom_menu_item, items, false);
                item.setText(texts.get(i));
                // The listener is attached as given, so the dialog stays open unless the listener
                // dismisses it.
                item.setOnClickListener(listeners.get(i));
                items.addView(item);
            }
            root.findViewById(R.id.bottom_menu_cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.setContentView(root);
            // Tapping outside the dialog also cancels it.
            dialog.setCanceledOnTouchOutside(true);
            Window window = dialog.getWindow();
            // Window settings follow setContentView; gravity pins the dialog to the bottom edge,
            // and the layout spans the full width with content height.
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            return dialog;
        }
    }
}
