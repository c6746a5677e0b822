/*
 * Lays out children left to right and wraps to a new line when the next child would overflow the
 * width. onMeasure sizes each child from its FlowLayoutParams and sums line widths and heights to
 * find the content size. onLayout then splits the children into lines again, stores each line's
 * views, height and starting x in the three shared lists, and places them. The container gravity
 * shifts whole lines horizontally and the whole block vertically. Each child's own gravity aligns
 * it within its line's height.
 */
package com.dranozo.android.phone.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class FlowLayout extends ViewGroup {

    /**
     * Always holds both a horizontal and a vertical part; setGravity fills in whichever part is
     * missing.
     */
    public int gravity = (supportsRelativeGravity() ? Gravity.START : Gravity.LEFT) | Gravity.TOP;

    /**
     * True from API 14, where START is available; below that, LEFT is used instead.
     */
    public static boolean supportsRelativeGravity() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }

    /**
     * Rebuilt from scratch on every onLayout; the three lists run in parallel, one entry per line.
     */
    public final List<List<View>> lineViews;
    public final List<Integer> lineHeights;
    /**
     * x where each line starts: the horizontal-gravity share of its free space plus the left
     * padding.
     */
    public final List<Integer> lineOffsets;

    public FlowLayout(Context context) {
        this(context, null);
    }

    public FlowLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FlowLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        lineViews = new ArrayList<List<View>>();
        lineHeights = new ArrayList<Integer>();
        lineOffsets = new ArrayList<Integer>();

        final TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.gravity}, defStyleAttr, 0);
        try {
            // Reads android:gravity with -1 as fallback. Only values above
            // 0 replace the default, so an absent attribute leaves START|TOP.
            final int index = a.getInt(0, -1);
            if (index > 0) {
                setGravity(index);
            }
        } finally {
            a.recycle();
        }
    }

    @Override
    public FlowLayoutParams generateDefaultLayoutParams() {
        // Children added without params fill both dimensions by default.
        return new FlowLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    @Override
    public FlowLayoutParams generateLayoutParams(AttributeSet attrs) {
        return new FlowLayoutParams(getContext(), attrs);
    }

    @Override
    public FlowLayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new FlowLayoutParams(p);
    }

    @Override
    public boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        // Params of any other class are rejected, so addView replaces them through
        // generateLayoutParams(ViewGroup.LayoutParams).
        return super.checkLayoutParams(p) && p instanceof FlowLayoutParams;
    }

    public int getGravity() {
        return gravity;
    }

    @Override
    public void onLayout(final boolean changed,
                            final int l, final int t, final int r, final int b) {
        lineViews.clear();
        lineHeights.clear();
        lineOffsets.clear();

        final int parentBoxWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        final int parentBoxHeight = getHeight();
        int lineWidth = 0;
        int lineHeight = 0;
        int top = getPaddingTop();
        List<View> lineViews = new ArrayList<View>();

        // Fraction of each line's leftover width placed before it: 0 for left or start, 0.5 for
        // centre, 1 for right.
        float horzontalGrivaty = 0.0f;
        switch (gravity & Gravity.HORIZONTAL_GRAVITY_MASK) {
            case Gravity.CENTER_HORIZONTAL:
                horzontalGrivaty = 0.5f;
                break;
            case Gravity.RIGHT:
                horzontalGrivaty = 1.0f;
                break;
            default:
                break;
        }

        // Split the visible children into lines that fit the width
        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            FlowLayoutParams lp = (FlowLayoutParams) child
                    .getLayoutParams();
            final int horizontalMargin = lp.leftMargin + lp.rightMargin;
            final int verticalMargin = lp.bottomMargin + lp.topMargin;
            final int width = child.getMeasuredWidth() + horizontalMargin;
            final int height = child.getMeasuredHeight() + verticalMargin;
            // A child that would push the line past the width closes the current line and starts
            // the next. A child wider than the whole width still ends up alone on a line.
            if (lineWidth + width > parentBoxWidth) {
                this.lineHeights.add(lineHeight);
                this.lineViews.add(lineViews);
                // Example: width 500 and line content 300, centred: the offset is 0.5 × 200 = 100
                // plus the left padding.
                this.lineOffsets.add((int)(horzontalGrivaty * (parentBoxWidth - lineWidth)) + getPaddingLeft());
                top += lineHeight;
                lineHeight = 0;
                lineWidth = 0;
                lineViews = new ArrayList<View>();
            }
            lineWidth += width;
            lineHeight = Math.max(lineHeight, height);
            lineViews.add(child);
        }

        // The last line is never closed inside the loop, so it is flushed here; with no visible
        // children this records one empty line of height 0.
        this.lineHeights.add(lineHeight);
        this.lineViews.add(lineViews);
        this.lineOffsets.add((int) (horzontalGrivaty * (parentBoxWidth - lineWidth)) + getPaddingLeft());
        // top now equals the top padding plus the sum of all line heights.
        top += lineHeight;

        int verticalGravityMargin = 0;
        switch (gravity & Gravity.VERTICAL_GRAVITY_MASK) {
            case Gravity.BOTTOM:
                // Example: height 400 and content ending at 250: BOTTOM shifts every line down
                // 150, and CENTER_VERTICAL shifts it by 75.
                verticalGravityMargin = parentBoxHeight - top - getPaddingBottom();
                break;
            case Gravity.CENTER_VERTICAL:
                verticalGravityMargin = (parentBoxHeight - top - getPaddingBottom()) / 2;
                break;
            default:
                break;
        }

        final int size = this.lineViews.size();
        int childLeft;
        // Second pass: walks the stored lines, advancing childLeft across each line and childTop
        // by each line's height.
        int childTop = getPaddingTop();
        for (int i = 0; i < size; i++) {
            lineHeight = this.lineHeights.get(i);
            lineViews = this.lineViews.get(i);
            childLeft = this.lineOffsets.get(i);

            final int childSize = lineViews.size();
            for (int j = 0; j < childSize; j++) {
                final View child = lineViews.get(j);
                if (child.getVisibility() == GONE) {
                    continue;
                }
                final FlowLayoutParams lp = (FlowLayoutParams) child.getLayoutParams();
                // Children asking for MATCH_PARENT height are measured again here, because only
                // now is their line's height known.
                if (lp.height == FlowLayoutParams.MATCH_PARENT) {
                    // Stretch the child to the height of its line
                    int width = lp.width;
                    int widthMode;
                    if (width == FlowLayoutParams.MATCH_PARENT) {
                        width = parentBoxWidth - lp.leftMargin - lp.rightMargin;
                        widthMode = MeasureSpec.EXACTLY;
                    } else if (width < 0) {
                        width = parentBoxWidth;
                        widthMode = MeasureSpec.AT_MOST;
                    } else {
                        widthMode = MeasureSpec.EXACTLY;
                    }

                    child.measure(View.MeasureSpec.makeMeasureSpec(width,
                                    widthMode),
                            View.MeasureSpec.makeMeasureSpec(lineHeight - lp.topMargin
                                    - lp.bottomMargin, View.MeasureSpec.EXACTLY));
                }
                final int childWidth = child.getMeasuredWidth();
                final int childHeight = child.getMeasuredHeight();

                int innerLineGravityMargin = 0;
                // lp.gravity is -1 unless set, and isVertical rejects it, so such children sit at
                // the top of their line.
                if (Gravity.isVertical(lp.gravity)) {
                    // Only the vertical part is read: BOTTOM or CENTER_VERTICAL moves the child,
                    // and any horizontal part such as LEFT in BOTTOM|LEFT is ignored.
                    switch (lp.gravity & Gravity.VERTICAL_GRAVITY_MASK) {
                        case Gravity.BOTTOM:
                            innerLineGravityMargin = lineHeight - childHeight - lp.topMargin
                                    - lp.bottomMargin;
                            break;
                        case Gravity.CENTER:
                        case Gravity.CENTER_VERTICAL:
                            innerLineGravityMargin = (lineHeight - childHeight - lp.topMargin
                                    - lp.bottomMargin) / 2;
                            break;
                        default:
                            break;
                    }
                }
                // verticalGravityMargin is added to every child, so it moves the whole block
                // rather than single lines.
                final int viewTop = childTop + lp.topMargin + innerLineGravityMargin + verticalGravityMargin;
                child.layout(childLeft + lp.leftMargin, viewTop, childLeft + childWidth
                        + lp.leftMargin, viewTop + childHeight);
                // Advances past this child's width and both margins, matching the widths summed in
                // the first pass.
                childLeft += childWidth + lp.leftMargin + lp.rightMargin;
            }
            childTop += lineHeight;
        }
    }

    @Override
    public void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // Its measured size is replaced by setMeasuredDimension at the end; the loop below
        // measures every child itself.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Width available to content once horizontal padding is removed; it is the wrap limit for
        // lines.
        final int measuredWidth = MeasureSpec.getSize(widthMeasureSpec)
                - getPaddingLeft() - getPaddingRight();
        int measuredHeight = MeasureSpec.getSize(heightMeasureSpec);

        final int specModeW = MeasureSpec.getMode(widthMeasureSpec);
        final int specModeH = MeasureSpec.getMode(heightMeasureSpec);

        int targetMeasuredWidth = 0;
        // Accumulates finished line heights, starting from the vertical padding. It also serves as
        // the height already used when measureChildWithMargins runs.
        int targetMeasuredHeight = getPaddingTop() + getPaddingBottom();

        final int count = getChildCount();

        // lineLeft is the x reached on the current line, and lineHeight is the tallest child on
        // that line so far.
        int lineLeft = 0;

        int lineHeight = 0;
        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);
            // Marks the last child, whose turn flushes the final line even when that child is
            // GONE.
            final boolean isLine = i == count - 1;
            if (child.getVisibility() == GONE) {
                if (isLine) {
                    targetMeasuredWidth = Math.max(targetMeasuredWidth, lineLeft);
                    targetMeasuredHeight += lineHeight;
                }
                continue;
            }

            // The child is measured here against the space left on the line, then measured again
            // below with specs built from its own params; the second result is the one used.
            measureChildWithMargins(child, widthMeasureSpec, lineLeft, heightMeasureSpec, targetMeasuredHeight);

            final FlowLayoutParams lp = (FlowLayoutParams) child.getLayoutParams();
            int childWidth;
            int childWidthSpec;
            // MATCH_PARENT takes the full inner width less margins exactly; other negative values
            // get the inner width as an upper bound; a fixed size is used exactly.
            if (lp.width == FlowLayoutParams.MATCH_PARENT) {
                childWidth = measuredWidth - (lp.leftMargin + lp.rightMargin);

                childWidthSpec = View.MeasureSpec.EXACTLY;
            } else if (lp.width < 0) {
                childWidth = measuredWidth;

                childWidthSpec = View.MeasureSpec.AT_MOST;
            } else {
                childWidth = lp.width;

                childWidthSpec = View.MeasureSpec.EXACTLY;
            }

            int childHeight;
            int childHeightSpec;
            // Fixed heights are exact. Otherwise an UNSPECIFIED parent leaves the child unbounded,
            // and any other mode caps it at the parent height.
            if (lp.height >= 0) {
                childHeight = lp.height;

                childHeightSpec = View.MeasureSpec.EXACTLY;
            } else {
                if (specModeH == MeasureSpec.UNSPECIFIED) {
                    childHeight = 0;

                    childHeightSpec = MeasureSpec.UNSPECIFIED;
                } else {
                    childHeight = measuredHeight;

                    childHeightSpec = View.MeasureSpec.AT_MOST;
                }
            }

            child.measure(View.MeasureSpec.makeMeasureSpec(childWidth, childWidthSpec),
                    View.MeasureSpec.makeMeasureSpec(childHeight, childHeightSpec));

            final int itemWidth = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
            lineLeft += itemWidth;
            // Example: inner width 300 and three 120px items: the third brings lineLeft to 360, so
            // the first line closes at width 240 and lineLeft restarts at 120.
            if (lineLeft > measuredWidth) {
                // The child starts a new line
                targetMeasuredWidth = Math.max(targetMeasuredWidth, lineLeft - itemWidth);
                targetMeasuredHeight += lineHeight;
                // The new line starts from this child's height rather than a max, since the
                // previous line was just closed.
                lineHeight = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
                lineLeft = itemWidth;
            } else {
                lineHeight = Math.max(lineHeight, child.getMeasuredHeight() + lp.topMargin
                        + lp.bottomMargin);
            }

            if (isLine) {
                targetMeasuredWidth = Math.max(targetMeasuredWidth, lineLeft);
                targetMeasuredHeight += lineHeight;
            }
        }

        // Padding is added only to the width here; the height already started from the vertical
        // padding.
        targetMeasuredWidth += getPaddingLeft() + getPaddingRight();

        final int widthSpecMode = specModeW == MeasureSpec.EXACTLY ? MeasureSpec.EXACTLY : MeasureSpec.AT_MOST;
        final int heightSpecMode = specModeH == MeasureSpec.EXACTLY ? MeasureSpec.EXACTLY : MeasureSpec.AT_MOST;
        // EXACTLY specs take the given size; AT_MOST and UNSPECIFIED both use the content size
        // summed above.
        final int widthToUse = widthSpecMode == MeasureSpec.EXACTLY ? MeasureSpec.getSize(widthMeasureSpec) : targetMeasuredWidth;
        final int heightToUse = heightSpecMode == MeasureSpec.EXACTLY ? measuredHeight : targetMeasuredHeight;

        setMeasuredDimension(widthToUse, heightToUse);
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public void setGravity(int gravity) {
        // Compared before the missing parts are filled in, so a layout is requested only when the
        // passed value differs from the stored one.
        if (this.gravity != gravity) {
            // Example: passing CENTER_VERTICAL alone stores CENTER_VERTICAL|START on API 14 and
            // above.
            if ((gravity & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK) == 0) {
                gravity |= (supportsRelativeGravity() ? Gravity.START : Gravity.LEFT);
            }
            if ((gravity & Gravity.VERTICAL_GRAVITY_MASK) == 0) {
                gravity |= Gravity.TOP;
            }
            this.gravity = gravity;
            // Line offsets and the vertical shift depend on gravity, so a new layout pass is
            // needed.
            requestLayout();
        }
    }

    public static class FlowLayoutParams extends MarginLayoutParams {
        /**
         * -1 means no in-line alignment, and onLayout then keeps the child at the top of its line.
         */
        public int gravity = -1;

        public FlowLayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);

            final TypedArray a = c.obtainStyledAttributes(attrs, new int[]{android.R.attr.layout_gravity});
            try {
                // Read from android:layout_gravity, falling back to -1 when it is
                // absent.
                gravity = a.getInt(0, -1);
            } finally {
                a.recycle();
            }
        }

        public FlowLayoutParams(int width, int height) {
            super(width, height);
        }

        public FlowLayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }
    }
}
