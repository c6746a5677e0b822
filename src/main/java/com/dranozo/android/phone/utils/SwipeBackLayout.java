/*
 * A FrameLayout that moves the activity's decor content under itself and turns a rightward drag
 * into a swipe-to-close gesture. onInterceptTouchEvent claims a move once it is a mostly
 * horizontal rightward drag past the touch slop. It skips touches on a ViewPager that is not on
 * its first page and on a HorizontalScrollView, and it honors the swipe model. onTouchEvent then
 * scrolls the content with the finger; on release it either animates the content off screen and
 * finishes the activity, or springs it back, both through the Scroller driven by computeScroll.
 * onLayout fills the lists of scrollable children used for the skip checks.
 */
package com.dranozo.android.phone.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.Scroller;

import androidx.viewpager.widget.ViewPager;

import app.ui.DensityUtil;

import com.dranozo.android.phone487.R;

import java.util.LinkedList;
import java.util.List;

public class SwipeBackLayout extends FrameLayout {

    public Activity activity;

    /**
     * After attachToActivity this is the layout itself, the parent of the moved decor child, so
     * scrolling it shifts all activity content; a negative scrollX moves the content right.
     */
    public View contentView; // 实际是该界面根布局实例

    /**
     * 判断滑动退出边缘,单位px
     */
    public int edgeWidth = 0;

    // 默认全屏都可以触发手势
    public SwipeBackActivity.SwipeModel swipeModel = SwipeBackActivity.SwipeModel.AllSwipe;

    /**
     * Filled by findScrollViews on each changed layout and used only for hit-testing touches.
     */
    public List<ViewPager> viewPagers = new LinkedList<>();
    public List<View> scrollViews = new LinkedList<>();

    public Scroller scroller;

    /**
     * Raw screen coordinates of the ACTION_DOWN seen in onInterceptTouchEvent; onTouchEvent
     * measures drag distance from downX.
     */
    public int downX;

    public int downY;

    public int touchSlop; // 被识别为滑动的最小距离

    public int lastX; // 上一次触摸的x坐标

    public int layoutWidth; // 当前布局宽度

    /**
     * Set once the drag passes the touch slop; until then moves do not scroll the content.
     */
    public boolean isSwiping;

    public VelocityTracker velocityTracker = null;

    /**
     * Tells computeScroll to finish the activity while the outgoing animation runs.
     */
    public boolean shouldFinish;

    public Paint shadowPaint;

    public SwipeBackLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwipeBackLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);


        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        scroller = new Scroller(context);
        shadowPaint = new Paint();
        shadowPaint.setStrokeWidth(1);
        shadowPaint.setAntiAlias(true);
        shadowPaint.setColor(Color.GRAY);

        // The edge is 70dp wide; OnlyLeftSwipe accepts gestures that start within twice this
        // width, and leftNotSwipe refuses those that start within it.
        edgeWidth = DensityUtil.dp2px(getContext(), 70f);
    }

    // 取父视图作为滚动的内容视图
    private void setContentView(View contentView) {
        this.contentView = (View) contentView.getParent();
    }

    // 将本布局插入到Activity的DecorView与其原有内容之间
    public void attachToActivity(Activity activity) {
        this.activity = activity;
        // Moves the decor's first child into this layout and puts this layout in its place, so
        // every touch and scroll of the activity content passes through here.
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView(); // 系统分配的window根布局对象
        ViewGroup decorChild = (ViewGroup) decor.getChildAt(0); // window根布局对象的第一个子项
        // Gives the moved content an opaque background, so only the area it uncovers while dragged
        // shows what lies beneath.
        decorChild.setBackgroundResource(R.color.windowBackground);// 防止背景透明
        decor.removeView(decorChild);
        addView(decorChild);
        setContentView(decorChild);
        decor.addView(this);
    }

    // 递归查找滚动子控件
    public final void findScrollViews(ViewGroup viewGroup) {
        final int childCount = viewGroup.getChildCount();
        // ViewPagers and HorizontalScrollViews are recorded but not searched inside; other groups
        // are searched recursively.
        for (int i = 0; i < childCount; ++i) {
            View child = viewGroup.getChildAt(i);
            if (child instanceof ViewPager) {
                viewPagers.add((ViewPager) child);
            } else if (child instanceof HorizontalScrollView) {
                scrollViews.add(child);
            } else if (child instanceof ViewGroup) {
                findScrollViews((ViewGroup) child);
            }
        }
    }

    // 返回手指在屏幕上所触及的横向滚动控件
    public final View getScrollViewAt(MotionEvent ev) {
        // Compares the touch's raw screen point with each view's visible rectangle in screen
        // coordinates and returns the first match.
        if (scrollViews == null || scrollViews.size() == 0) {
            return null;
        }

        Rect frame = new Rect();
        for (View v : scrollViews) {
            v.getGlobalVisibleRect(frame);
            int x = (int) ev.getRawX();
            int y = (int) ev.getRawY();
            if (frame.contains(x, y)) {
                return v;
            }
        }
        return null;
    }

    @Override
    public void computeScroll() {
        // Each frame applies the next Scroller position and requests another frame until the
        // animation ends.
        if (scroller.computeScrollOffset()) {
            // 因为滑动后scrollX 值为负数 
            contentView.scrollTo(scroller.getCurrX(), scroller.getCurrY());
            postInvalidate();
            if (shouldFinish) {
                activity.finish();
            }
        }
    }

    // 返回手指在屏幕上所触及的ViewPager
    public final ViewPager getViewPagerAt(List<ViewPager> viewPagers, MotionEvent ev) {
        if (viewPagers == null || viewPagers.size() == 0) {
            return null;
        }

        Rect rect = new Rect();
        for (ViewPager vp : viewPagers) {
            vp.getGlobalVisibleRect(rect); // 获取该ViewPager在屏幕上的可见区域
            // Uses the event's raw screen coordinates, compared with the pager's visible rectangle
            // in screen coordinates.
            int x = (int) ev.getRawX();
            int y = (int) ev.getRawY();
            if (rect.contains(x, y)) {
                return vp;
            }
        }
        return null;
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

    }

    public final void recycleVelocityTracker() {
        if (velocityTracker != null) {
            velocityTracker.clear();
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    public final void scrollBack() {
        int delta = contentView.getScrollX(); // 返回了偏移左侧的位移
        // Animates scrollX back to 0 at one ms per pixel, e.g. from -300 it scrolls by +300 over
        // 300 ms.
        scroller.startScroll(contentView.getScrollX(), 0, -delta, 0, Math.abs(delta));
        postInvalidate();
    }

    public final void scrollOutOfScreen() {
        // Animates to one pixel short of a full width: with width 1080 and scrollX -600, delta is
        // 480, the Scroller moves by -479 over 480 ms and stops at -1079.
        int delta = contentView.getScrollX() + layoutWidth;
        scroller.startScroll(contentView.getScrollX(), 0, -delta + 1, 0, Math.abs(delta));
        postInvalidate();
    }

    // 拦截的是子View的事件
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {

        // 触及的ViewPager不在首页时，不拦截侧滑退出
        ViewPager viewPager = getViewPagerAt(viewPagers, event);
        if (viewPager != null && viewPager.getCurrentItem() != 0) { // 0 为当前进入的首个tab
            return super.onInterceptTouchEvent(event);
        }

        // 如果是左右滑动控件例如：HorizontalScrollView，不拦截，直接传递
        View child = getScrollViewAt(event);
        if (child != null) {
            return super.onInterceptTouchEvent(event);
        }


        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                downX = (int) event.getRawX();
                lastX = downX;
                downY = (int) event.getRawY();
                break;
            }
            case MotionEvent.ACTION_MOVE:
                switch (swipeModel) {
                    case OnlyLeftSwipe:
                        // With OnlyLeftSwipe, a drag starting beyond 2 × edgeWidth goes to the
                        // children; with leftNotSwipe, one starting within edgeWidth is refused
                        // outright.
                        if (downX > edgeWidth * 2) {
                            return super.onInterceptTouchEvent(event);
                        }
                        break;
                    case leftNotSwipe:
                        if (downX < edgeWidth) {
                            return false;
                        }
                        break;
                    case AllSwipe:
                        break;
                }


                // 大于touchSlop时返回true，会调用onTouchEvent方式。
                if ((int) event.getRawX() - downX > touchSlop && Math.abs((int) event.getRawY() - downY) < touchSlop) {
                    // A move is claimed when the finger has gone right by more than touchSlop
                    // while staying within touchSlop vertically, e.g. with a slop of 24, a move
                    // from x 100 to 130 with 10px of vertical drift is intercepted; leftward moves
                    // never are.
                    return true;
                }
                break;
        }

        return super.onInterceptTouchEvent(event);
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed) {
            // The width is cached for the release threshold and the off-screen animation, and the
            // tree is searched again for scrollable children.
            layoutWidth = getWidth();
            getHeight();

            findScrollViews(this);
        }
    }

    // 手指在屏幕上移动的事件
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returns true for every event, so the whole gesture stays here once claimed.
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();// 该对象可以帮助我们轻松获取到手指在屏幕上滑动的速度。
        }

        velocityTracker.addMovement(event);
        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
                int moveX = (int) event.getRawX();
                // A finger moving right gives a negative deltaX, and scrollBy with it makes
                // scrollX negative, shifting content right; once the finger is back left of the
                // start point, moves stop scrolling the content.
                int deltaX = lastX - moveX;
                lastX = moveX;

                // 如果是识别到了右滑的手势，那么让contentView的滚动位置跟随手指
                if (moveX - downX > touchSlop) {
                    isSwiping = true;
                }
                if (moveX - downX >= 0 && isSwiping) {
                    contentView.scrollBy(deltaX, 0); // change the scroll position to follow the finger
                }

                // Velocity is in pixels per second; a rightward fling faster than 3000 finishes
                // the activity at once, without the slide-out animation.
                velocityTracker.computeCurrentVelocity(1000);
                float xVelocity = velocityTracker.getXVelocity();
                if (xVelocity > 3000) {
                    recycleVelocityTracker();
                    activity.finish();
                }

                break;
            case MotionEvent.ACTION_UP:
                isSwiping = false;
                // 拖动距离超过布局宽度一半时移出屏幕并结束，否则回弹
                if (contentView.getScrollX() <= -layoutWidth / 2) {
                    shouldFinish = true;
                    scrollOutOfScreen();
                } else {
                    scrollBack();
                    shouldFinish = false;
                }
                recycleVelocityTracker();
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture drops the tracker and springs the content back.
                isSwiping = false;
                shouldFinish = false;
                scrollBack();
                recycleVelocityTracker();
                break;
            default:
                break;
        }

        return true;
    }

    /**
     * 设置滑动模式
     *
     * @param swipeModel
     */
    public void setSwipeMode(SwipeBackActivity.SwipeModel swipeModel) {
        this.swipeModel = swipeModel;
    }
}
