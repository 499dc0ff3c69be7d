/*
 * dispatchTouchEvent keeps passing events to the children until a pull starts. It then cancels the
 * children's gesture and moves the header and content together by offset rather than by relayout.
 * movePos and animatePosTo both end in setPos, which moves the status through INIT, PREPARE,
 * LOADING, COMPLETE and back to INIT. updateHeader passes each new status or refresh-line crossing
 * to onHeaderUpdate once. Touch handling stays inactive unless both a header and content exist.
 */
package com.dalretro.miyaobao.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * 下拉刷新容器: holds a header (above the top, hidden) and the content (its last child from
 * XML). Pulling the content down, when the PtrHandler allows it, moves both down by the finger's
 * distance divided by the resistance. Released (or, with pullToRefresh, reached) past
 * headerHeight * ratioOfHeaderHeightToRefresh, the refresh begins (PtrHandler.onRefreshBegin);
 * otherwise the content goes back up. refreshComplete() closes the header.
 */
public class PtrFrameLayout extends ViewGroup {
    /**
     * INIT is at rest. PREPARE is pulled open without a refresh. LOADING runs from startRefresh
     * until refreshComplete. COMPLETE lasts until the content is back at 0.
     */
    public static final byte PTR_STATUS_INIT = 1;
    public static final byte PTR_STATUS_PREPARE = 2;
    public static final byte PTR_STATUS_LOADING = 3;
    public static final byte PTR_STATUS_COMPLETE = 4;

    private View headerView;
    private View content;
    private PtrHandler ptrHandler;
    /**
     * With 1.7, a 170 px finger move shifts the content 100 px.
     */
    private float resistance = 1.7f;
    /**
     * With a 60 px header, the refresh line is at (int)(60 * 1.2) = 72 px.
     */
    private float ratioOfHeaderHeightToRefresh = 1.2f;
    private int durationToClose = 200;
    private int durationToCloseHeader = 1000;
    private boolean pullToRefresh = false;
    private boolean keepHeaderWhenRefresh = true;

    private byte status = PTR_STATUS_INIT;
    /** How far the content is pulled down, in pixels. */
    private float pos;
    /**
     * The whole-pixel offset actually applied to the children. pos keeps the fraction so small
     * moves add up: two 1 px moves at resistance 1.7 give pos 1.18 and currentPos 1.
     */
    private int currentPos;
    private int headerHeight;
    private final int touchSlop;
    /**
     * downY measures the total drag for the slop test; lastY gives the per-move delta.
     */
    private float downY;
    private float lastY;
    /**
     * True once this frame has taken the gesture from the children.
     */
    private boolean pulling;
    private ValueAnimator animator;
    /**
     * The last values passed to onHeaderUpdate. The initial status 0 matches no constant, so the
     * first update is always reported.
     */
    private byte shownStatus;
    private boolean shownOverLine;

    public PtrFrameLayout(Context context) {
        this(context, null);
    }

    public PtrFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Scans from the end for the last child other than the header. If the header is the only
        // child, content stays null and touches pass straight through.
        for (int i = getChildCount() - 1; i >= 0; i--) {
            if (getChildAt(i) != headerView) {
                content = getChildAt(i);
                break;
            }
        }
    }

    /**
     * Puts the header above the content.
     */
    protected void setHeaderView(View header) {
        if (headerView != null) {
            removeView(headerView);
        }
        headerView = header;
        addView(header, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (headerView != null) {
            // An unspecified height lets the header take its natural height, which is also how far
            // it sits above the content.
            measureChild(headerView, widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            headerHeight = headerView.getMeasuredHeight();
        }
        if (content != null) {
            measureChild(content, widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int left = getPaddingLeft();
        // Adding currentPos keeps a pulled or refreshing offset across relayouts; the header's
        // bottom edge always meets the content's top.
        int top = getPaddingTop() + currentPos;
        if (headerView != null) {
            headerView.layout(left, top - headerHeight, left + headerView.getMeasuredWidth(), top);
        }
        if (content != null) {
            content.layout(left, top, left + content.getMeasuredWidth(), top + content.getMeasuredHeight());
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent e) {
        if (!isEnabled() || content == null || headerView == null) {
            return super.dispatchTouchEvent(e);
        }
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Stopping the animation lets the finger catch content that is still moving.
                // Returning true keeps the later events of the gesture coming here.
                stopAnimation();
                downY = e.getY();
                lastY = downY;
                pulling = false;
                super.dispatchTouchEvent(e);
                return true;
            case MotionEvent.ACTION_MOVE:
                float dy = e.getY() - lastY;
                if (!pulling) {
                    float moved = e.getY() - downY;
                    // A pull starts only past the touch slop. It then also needs either an already
                    // open header, which lets pushing back up work, or a downward move the handler
                    // allows. For example, with a slop of 8, a 5 px drag stays with the children.
                    boolean canPull = Math.abs(moved) > touchSlop
                            && (currentPos > 0 || (moved > 0 && ptrHandler != null
                                    && ptrHandler.checkCanDoRefresh(this, content, headerView)));
                    if (!canPull) {
                        // Keeping lastY current means the first pulled step uses only the latest
                        // movement, not the slop distance already travelled.
                        lastY = e.getY();
                        return super.dispatchTouchEvent(e);
                    }
                    pulling = true;
                    sendCancelEvent(e);
                }
                lastY = e.getY();
                movePos(dy / resistance);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (currentPos > 0) {
                    onRelease();
                }
                // A gesture the frame took is consumed, so the already cancelled children see no
                // up event.
                if (pulling) {
                    pulling = false;
                    return true;
                }
                return super.dispatchTouchEvent(e);
            default:
                return super.dispatchTouchEvent(e);
        }
    }

    /** The children stop following this gesture once the frame takes it over. */
    private void sendCancelEvent(MotionEvent e) {
        MotionEvent cancel = MotionEvent.obtain(e);
        cancel.setAction(MotionEvent.ACTION_CANCEL);
        super.dispatchTouchEvent(cancel);
        cancel.recycle();
    }

    private int getOffsetToRefresh() {
        return (int) (headerHeight * ratioOfHeaderHeightToRefresh);
    }

    private void movePos(float delta) {
        pos = Math.max(0f, pos + delta);
        setPos((int) pos);
        // This happens only from PREPARE, so a pull that keeps going after the refresh starts does
        // not start another.
        if (pullToRefresh && status == PTR_STATUS_PREPARE && currentPos >= getOffsetToRefresh()) {
            startRefresh();
        }
    }

    private void setPos(int newPos) {
        // Offsets move the children without a layout pass, and only the change since the last call
        // is applied.
        int delta = newPos - currentPos;
        if (delta != 0) {
            currentPos = newPos;
            headerView.offsetTopAndBottom(delta);
            content.offsetTopAndBottom(delta);
            invalidate();
        }
        // LOADING is kept even at 0, so a refresh survives its header being pushed closed.
        if (currentPos > 0 && status == PTR_STATUS_INIT) {
            status = PTR_STATUS_PREPARE;
        } else if (currentPos == 0 && (status == PTR_STATUS_PREPARE || status == PTR_STATUS_COMPLETE)) {
            status = PTR_STATUS_INIT;
        }
        updateHeader();
    }

    private void onRelease() {
        if (status == PTR_STATUS_PREPARE && currentPos >= getOffsetToRefresh()) {
            startRefresh();
        }
        // If the handler already called refreshComplete inside onRefreshBegin, the status is
        // COMPLETE here and the header closes.
        if (status == PTR_STATUS_LOADING && keepHeaderWhenRefresh) {
            animatePosTo(headerHeight, durationToClose);
        } else {
            animatePosTo(0, durationToCloseHeader);
        }
    }

    private void startRefresh() {
        // The status changes before onRefreshBegin, so a handler that completes at once finds
        // LOADING.
        status = PTR_STATUS_LOADING;
        updateHeader();
        if (ptrHandler != null) {
            ptrHandler.onRefreshBegin(this);
        }
    }

    /**
     * 刷新完成: closes the header. Does nothing unless a refresh is running.
     */
    public void refreshComplete() {
        if (status != PTR_STATUS_LOADING) {
            return;
        }
        status = PTR_STATUS_COMPLETE;
        updateHeader();
        // If already closed, setPos(0) moves COMPLETE straight to INIT. With the finger still
        // down, the header stays until release, and then onRelease closes it.
        if (currentPos == 0) {
            setPos(0);
        } else if (!pulling) {
            animatePosTo(0, durationToCloseHeader);
        }
    }

    private void animatePosTo(int to, int duration) {
        // Only one animator runs at a time; a new target replaces the old one.
        stopAnimation();
        if (currentPos == to) {
            return;
        }
        animator = ValueAnimator.ofInt(currentPos, to);
        animator.setDuration(duration);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // pos follows the animation, so a finger that stops it continues from the shown
                // position.
                pos = (Integer) animation.getAnimatedValue();
                setPos((int) pos);
            }
        });
        animator.start();
    }

    private void stopAnimation() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
    }

    private void updateHeader() {
        boolean overLine = currentPos >= getOffsetToRefresh();
        if (status != shownStatus || overLine != shownOverLine) {
            shownStatus = status;
            shownOverLine = overLine;
            onHeaderUpdate(status, overLine);
        }
    }

    /**
     * Called when the status changes or the content crosses the refresh line; subclasses show
     * it in their header.
     */
    protected void onHeaderUpdate(byte status, boolean overRefreshLine) {
    }

    @Override
    protected void onDetachedFromWindow() {
        // Without this, the animator would keep moving the views of a detached layout.
        stopAnimation();
        super.onDetachedFromWindow();
    }

    public void setPtrHandler(PtrHandler ptrHandler) {
        this.ptrHandler = ptrHandler;
    }

    /** Finger distance per pixel of pull; larger is stiffer. */
    public void setResistance(float resistance) {
        this.resistance = resistance;
    }

    /** Pull distance that starts a refresh, as a multiple of the header height. */
    public void setRatioOfHeaderHeightToRefresh(float ratio) {
        this.ratioOfHeaderHeightToRefresh = ratio;
    }

    /** Milliseconds to go back to the header height when released during a refresh. */
    public void setDurationToClose(int duration) {
        this.durationToClose = duration;
    }

    /** Milliseconds to close the header. */
    public void setDurationToCloseHeader(int duration) {
        this.durationToCloseHeader = duration;
    }

    /** True: refresh as soon as the pull passes the line; false: on release past it. */
    public void setPullToRefresh(boolean pullToRefresh) {
        this.pullToRefresh = pullToRefresh;
    }

    /** Keep the header shown while refreshing. */
    public void setKeepHeaderWhenRefresh(boolean keepOrNot) {
        this.keepHeaderWhenRefresh = keepOrNot;
    }
}
