/*
 * Lets a single child be dragged downward to dismiss it. A ViewDragHelper built in setupDragHelper
 * receives the touches passed on by onInterceptTouchEvent and onTouchEvent, and it calls back into
 * an anonymous callback. That callback holds the child still until it passes 100px down and then
 * lets it follow freely. On each move it reports a dimming black background and a shadow flag to
 * the DragListener, and it scales the child when dragScale is set. On release past 15% of the
 * layout height the listener is told to close; otherwise the helper is sent the child position
 * recorded in onLayout.
 */
package com.dranozo.android.phone.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.customview.widget.ViewDragHelper;

public class DragFrameLayout extends FrameLayout {

    /**
     * Created once from the constructor and shared by the touch handlers, computeScroll and the
     * release callback.
     */
    public ViewDragHelper dragHelper;

    /**
     * Position of child 0 after the latest layout pass, used as the return target when a drag is
     * released short of closing.
     */
    public int originTop;
    public int originLeft;
    /**
     * Must be set before the first touch reaches onInterceptTouchEvent, which calls canDrag on it.
     */
    public DragListener listener;

    public DragFrameLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        setupDragHelper();
    }

    /**
     * When true the dragged child shrinks as it moves down and is reset to full size on a release
     * that does not close.
     */
    public boolean dragScale = true;

    @Override
    public void computeScroll() {
        // Requests another draw for as long as continueSettling(true) returns true, so each new frame calls back
        // here until it reports false.
        if (dragHelper.continueSettling(true)) {
            invalidate();
        }
    }

    public final void setupDragHelper() {
        dragHelper = ViewDragHelper.create(this, 1f, new ViewDragHelper.Callback() {

            // Recomputed on every position change in onViewPositionChanged; read in onViewReleased to decide whether the release
            // closes or returns the child.
            public boolean closeReady;
            // Becomes true once the vertical drag passes 100px. From then on the clamp methods pass
            // positions through unchanged, and it is cleared only when a release returns the
            // child.
            public boolean dragLocked;

            @Override
            public int clampViewPositionHorizontal(View child, int left, int dx) {
                // Horizontal position is pinned to 0 until the vertical threshold has unlocked the
                // drag.
                return dragLocked ? left : 0;
            }

            @Override
            public int clampViewPositionVertical(View child, int top, int dy) {
                if (dragLocked) {
                    return top;
                }
                // The view only starts following once dragged more than 100px down
                if (top < 0) {
                    top = 0;
                } else if (top > 100) {
                    dragLocked = true;
                }
                // Example: top 80 returns 0 and stays unlocked; top 120 locks and returns 120, and
                // every later value is passed through as is.
                return top > 100 ? top : 0;
            }

            @Override
            public int getViewVerticalDragRange(View child) {
                return DragFrameLayout.this.getHeight() / 2;
            }

            @Override
            public void onViewPositionChanged(final View changedView, final int left, final int top, int dx, int dy) {
                super.onViewPositionChanged(changedView, left, top, dx, dy);
                final int height = DragFrameLayout.this.getHeight();
                // Example with height 1000: closeReady turns true once top exceeds 150.
                closeReady = top > (height * .15);
                // fraction falls from 1 at the laid-out top toward 0 as the child moves down a
                // full layout height; at top 200 of 1000 it is 0.8.
                final float fraction = 1f - top * 1f / height;

                if (DragFrameLayout.getListener(DragFrameLayout.this) != null) {
                    // Away from the origin alpha is halved: fraction 0.8 gives 0.8 × 255 × 0.5 =
                    // 102. Any fraction below 1 caps alpha at 127, so the shadow flag is true only
                    // when fraction is 1 or more.
                    int alpha = (int) (fraction * 255 * (fraction == 1 ? 1f : .5f));
                    // A negative top after locking makes fraction exceed 1, and alpha is then
                    // clamped to 255.
                    alpha = Math.min(alpha, 255);
                    DragFrameLayout.getListener(DragFrameLayout.this).onBackgroundColorChanged(Color.argb(alpha, 0, 0, 0));
                    DragFrameLayout.getListener(DragFrameLayout.this).onShadowChanged(alpha <= 200 ? false : true);
                }

                if (DragFrameLayout.isDragScale(DragFrameLayout.this)) {
                    // Scale follows fraction but stays between 0.5 and 1; top 300 of 1000 gives
                    // 0.7.
                    float scale = Math.max(0.5f, Math.min(fraction, 1f));
                    changedView.setScaleX(scale);
                    changedView.setScaleY(scale);
                }


            }
            @Override
            public void onViewReleased(View releasedChild, float xvel, float yvel) {
                super.onViewReleased(releasedChild, xvel, yvel);

                // The child is left where it was dropped; whatever happens next is up to
                // onDragClosed.
                if (closeReady) {
                    if (DragFrameLayout.this.getListener(DragFrameLayout.this) != null) {
                        DragFrameLayout.this.getListener(DragFrameLayout.this).onDragClosed();
                    }
                } else {
                    // Not dragged far enough: settle the view back to where it was laid out
                    dragLocked = false;
                    DragFrameLayout.getDragHelper(DragFrameLayout.this).settleCapturedViewAt(originLeft, originTop);
                    if (DragFrameLayout.isDragScale(DragFrameLayout.this)) {
                        releasedChild.setScaleX(1);
                        releasedChild.setScaleY(1);
                    }
                    DragFrameLayout.this.invalidate();
                }
            }

            @Override
            public boolean tryCaptureView(View child, int pointerId) {
                // Every child and every pointer is accepted.
                return true;
            }
        });
    }

    @Override
    public void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
    }


    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // When canDrag returns false the event is not intercepted and shouldInterceptTouchEvent is not called.
        if (!DragFrameLayout.this.listener.canDrag()) {
            return false;
        }
        return dragHelper.shouldInterceptTouchEvent(ev);
    }

    @Override
    public void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Read after super.onLayout so the values reflect the current layout; at least one child
        // is required.
        originLeft = getChildAt(0).getLeft();
        originTop = getChildAt(0).getTop();
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        dragHelper.processTouchEvent(event);
        // Always returns true, so this layout keeps receiving the rest of any gesture that reaches
        // it.
        return true;
    }

    public void setListener(final DragListener dragListener) {
        listener = dragListener;
    }

    public void setDragScale(boolean dragScale) {
        this.dragScale = dragScale;
    }


    /**
     * Implemented by the host. canDrag gates interception, and onDragClosed fires on a release
     * past 15%. The other two methods receive the dimming colour and the shadow flag on every
     * move.
     */
    public interface DragListener {
        boolean canDrag();
        void onDragClosed();

        void onBackgroundColorChanged(int color);

        void onShadowChanged(boolean hasShadow);
    }

    /**
     * Static accessors the anonymous callback uses to reach this layout's fields.
     */
    public static DragListener getListener(DragFrameLayout param) {
        return param.listener;
    }
    public static ViewDragHelper getDragHelper(DragFrameLayout param) {
        return param.dragHelper;
    }
    public static boolean isDragScale(DragFrameLayout param) {
        return param.dragScale;
    }
}
