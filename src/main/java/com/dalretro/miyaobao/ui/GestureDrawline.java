package com.dalretro.miyaobao.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.dalretro.miyaobao.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 手势连线: lies over the nine points of a GestureContentView, follows the finger and draws the
 * lines between the touched points. The points are numbered 1..9 row by row; a drawing gives
 * the numbers of the touched points in order, each point once. On lifting the finger, in edit
 * mode the code goes to onGestureCodeInput; in verify mode it is compared with the password,
 * giving checkedSuccess or checkedFail.
 */
public class GestureDrawline extends View {

    /**
     * 手势回调
     */
    public interface GestureCallBack {
        /** Edit mode: a drawing has ended with this code. */
        void onGestureCodeInput(String inputCode);

        /** Verify mode: the drawing matches the password. */
        void checkedSuccess();

        /** Verify mode: the drawing does not match the password. */
        void checkedFail();
    }

    private final List<ImageView> points;
    private final boolean isVerify;
    private final String passWord;
    private final GestureCallBack callBack;
    /** Indexes (0..8) of the touched points, in order. */
    private final List<Integer> selected = new ArrayList<Integer>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int lineColor;
    private final int errorColor;
    private boolean drawing;
    private boolean error;
    private float touchX;
    private float touchY;

    private final Runnable clearTask = new Runnable() {
        @Override
        public void run() {
            clearState();
        }
    };

    /**
     * @param points the nine point views, in the same parent coordinates as this view
     */
    public GestureDrawline(Context context, List<ImageView> points, boolean isVerify, String passWord,
            GestureCallBack callBack) {
        super(context);
        this.points = points;
        this.isVerify = isVerify;
        this.passWord = passWord;
        this.callBack = callBack;
        lineColor = context.getResources().getColor(R.color.gesture_line);
        errorColor = context.getResources().getColor(R.color.gesture_line_error);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeWidth(5 * context.getResources().getDisplayMetrics().density);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A new drawing replaces whatever is still shown.
                removeCallbacks(clearTask);
                clearState();
                drawing = true;
                track(event.getX(), event.getY());
                return true;
            case MotionEvent.ACTION_MOVE:
                if (drawing) {
                    for (int i = 0; i < event.getHistorySize(); i++) {
                        track(event.getHistoricalX(i), event.getHistoricalY(i));
                    }
                    track(event.getX(), event.getY());
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (drawing) {
                    track(event.getX(), event.getY());
                    drawing = false;
                    invalidate();
                    if (!selected.isEmpty()) {
                        finishInput();
                    }
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                drawing = false;
                clearState();
                return true;
            default:
                return true;
        }
    }

    private void track(float x, float y) {
        touchX = x;
        touchY = y;
        int index = pointAt(x, y);
        if (index >= 0 && !selected.contains(index)) {
            selected.add(index);
            points.get(index).setImageResource(R.drawable.gesture_point_selected);
        }
        invalidate();
    }

    /** Index of the point whose circle holds (x, y), or -1. */
    private int pointAt(float x, float y) {
        for (int i = 0; i < points.size(); i++) {
            View p = points.get(i);
            float radius = Math.max(p.getWidth(), p.getHeight()) / 2f;
            float dx = x - (p.getLeft() + p.getWidth() / 2f);
            float dy = y - (p.getTop() + p.getHeight() / 2f);
            if (dx * dx + dy * dy <= radius * radius) {
                return i;
            }
        }
        return -1;
    }

    private void finishInput() {
        StringBuilder code = new StringBuilder();
        for (int index : selected) {
            code.append(index + 1);
        }
        String inputCode = code.toString();
        if (isVerify) {
            if (inputCode.equals(passWord)) {
                callBack.checkedSuccess();
            } else {
                callBack.checkedFail();
            }
        } else {
            callBack.onGestureCodeInput(inputCode);
        }
    }

    /**
     * Clears the drawing now (delayTime 0), or shows it as wrong and clears it after delayTime
     * milliseconds.
     */
    public void clearDrawlineState(long delayTime) {
        removeCallbacks(clearTask);
        if (delayTime > 0) {
            error = true;
            for (int index : selected) {
                points.get(index).setImageResource(R.drawable.gesture_point_error);
            }
            invalidate();
            postDelayed(clearTask, delayTime);
        } else {
            clearState();
        }
    }

    private void clearState() {
        for (int index : selected) {
            points.get(index).setImageResource(R.drawable.gesture_point_normal);
        }
        selected.clear();
        error = false;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (selected.isEmpty()) {
            return;
        }
        paint.setColor(error ? errorColor : lineColor);
        float lastX = 0;
        float lastY = 0;
        for (int i = 0; i < selected.size(); i++) {
            View p = points.get(selected.get(i));
            float x = p.getLeft() + p.getWidth() / 2f;
            float y = p.getTop() + p.getHeight() / 2f;
            if (i > 0) {
                canvas.drawLine(lastX, lastY, x, y, paint);
            }
            lastX = x;
            lastY = y;
        }
        if (drawing) {
            canvas.drawLine(lastX, lastY, touchX, touchY, paint);
        }
    }
}
