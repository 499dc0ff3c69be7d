package com.dalretro.miyaobao.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dalretro.miyaobao.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 手势密码容器: fills its container with a 3x3 grid of points (numbered 1..9 row by row, each
 * centred in its third of the width and of the height) and a GestureDrawline over them that
 * takes the touches. isVerify false: each drawing is reported through onGestureCodeInput
 * (setting a gesture); true: it is compared with passWord (checkedSuccess / checkedFail).
 */
public class GestureContentView extends ViewGroup {
    private final List<ImageView> points = new ArrayList<ImageView>(9);
    private final GestureDrawline gestureDrawline;

    public GestureContentView(Context context, boolean isVerify, String passWord,
            GestureDrawline.GestureCallBack callBack) {
        super(context);
        for (int i = 0; i < 9; i++) {
            ImageView point = new ImageView(context);
            point.setImageResource(R.drawable.gesture_point_normal);
            addView(point);
            points.add(point);
        }
        gestureDrawline = new GestureDrawline(context, points, isVerify, passWord, callBack);
        addView(gestureDrawline);
    }

    /**
     * 将手势view添加到容器中: the pad fills the container.
     */
    public void setParentView(ViewGroup parent) {
        parent.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * 清除连线: at once (0), or after showing the drawing as wrong for delayTime ms.
     */
    public void clearDrawlineState(long delayTime) {
        gestureDrawline.clearDrawlineState(delayTime);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? width : MeasureSpec.getSize(heightMeasureSpec);
        int pointSize = Math.min(width, height) / 5;
        int pointSpec = MeasureSpec.makeMeasureSpec(pointSize, MeasureSpec.EXACTLY);
        for (View point : points) {
            point.measure(pointSpec, pointSpec);
        }
        gestureDrawline.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;
        for (int i = 0; i < points.size(); i++) {
            View point = points.get(i);
            int cx = (2 * (i % 3) + 1) * width / 6;
            int cy = (2 * (i / 3) + 1) * height / 6;
            int half = point.getMeasuredWidth() / 2;
            point.layout(cx - half, cy - half, cx - half + point.getMeasuredWidth(), cy - half + point.getMeasuredHeight());
        }
        gestureDrawline.layout(0, 0, width, height);
    }
}
