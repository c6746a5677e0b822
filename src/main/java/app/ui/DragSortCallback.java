/*
 * ItemTouchHelper callback that turns a vertical drag into a cover (dropping one item onto
 * another) or a move (placing it beside another), and forwards swipes to a DragSortListener. Long
 * press does not start a drag, so dragging must be started elsewhere. canDropOver measures the
 * pixel offset between the dragged and target views, picks cover, move or cancel, and always
 * returns false so the helper does no swap of its own. coverPosition and movePosition remember the
 * last target, so each action fires once per position. clearView restores the backgrounds saved
 * when a swipe began.
 */
package app.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.dranozo.android.phone.utils.DragSortListener;

import java.util.List;

public class DragSortCallback extends ItemTouchHelper.Callback{

    @Override
    public boolean isItemViewSwipeEnabled() {
        return true;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return false;
    }

    public int moveThreshold = 10;
    public int coverThreshold = 100;

    public DragSortCallback(Context ctx, DragSortListener ll) {
        listener = ll;
        // moveThreshold is DensityUtil.dpToPx of 5 and coverThreshold is twice that, e.g. 10 and
        // 20.
        moveThreshold = DensityUtil.dpToPx(ctx, 5);
        coverThreshold = moveThreshold * 2;
    }

    public DragSortListener listener;

    @Override
    public float getMoveThreshold(RecyclerView.ViewHolder viewHolder) {
        // The helper treats an item as moving over a target once half of that target has been
        // crossed.
        return 0.5f;
    }

    @Override
    public float getSwipeThreshold(RecyclerView.ViewHolder viewHolder) {
        // A swipe counts as done past 35% of the item width, which then reaches onSwiped.
        return 0.35f;
    }

    public boolean swiping = false;
    public Drawable savedBackground;
    public Drawable savedChildBackground;

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        super.onSelectedChanged(viewHolder, actionState);
        // Both remembered targets are cleared on every selection change, so a new gesture starts
        // fresh.
        coverPosition = -1;
        movePosition = -1;
        if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
            swiping = false;

        } else if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
            swiping = true;
            if (viewHolder != null) {
                // The item's and first child's backgrounds are kept for clearView. The item view
                // must be a ViewGroup with at least one child.
                savedBackground = viewHolder.itemView.getBackground();
                ViewGroup itemLayout = (ViewGroup) viewHolder.itemView;
                savedChildBackground = itemLayout.getChildAt(0).getBackground();
            }
        }
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {
        listener.onSwiped(viewHolder, swipeDir);
    }

    public final void applyCover(final RecyclerView.ViewHolder moveViewHolder,
                            RecyclerView.ViewHolder targetViewHolder, int targetPos) {
        // Clearing the move target lets a later move to the same position fire again.
        movePosition = -1;
        //判断是否满足覆盖条件
        coverPosition = targetPos;
        // coverPosition is recorded even when the listener refuses, so the same target is not
        // asked again until the position changes.
        if (listener.canDropCover(moveViewHolder, targetViewHolder)) {
            listener.onDragCover(moveViewHolder, targetViewHolder);
        }
    }

    public final void applyMove(final RecyclerView.ViewHolder moveViewHolder,
                           RecyclerView.ViewHolder targetViewHolder, int targetPos) {
        movePosition = targetPos;
        coverPosition = -1;
        // A refused move sends onCancleCover, the same call used when a cover is abandoned.
        if (listener.canDropMove(moveViewHolder, targetViewHolder)) {
            listener.onDragMove(moveViewHolder, targetViewHolder);
        } else
            listener.onCancleCover(moveViewHolder);
    }

    public int coverPosition = -1;
    public int movePosition = -1;

    @Override
    public boolean onMove(RecyclerView recyclerView,
                          RecyclerView.ViewHolder current, RecyclerView.ViewHolder target) {
        // Returning false means onMoved is never triggered; all reordering goes through
        // canDropOver.
        return false;
    }


    // Decides between covering and moving from the vertical offset of the dragged item;
    // the default drop is always refused.
    @Override
    public boolean canDropOver(RecyclerView recyclerView,
                               final RecyclerView.ViewHolder moveViewHolder,
                               RecyclerView.ViewHolder targetViewHolder) {
        int fromPos = moveViewHolder.getLayoutPosition();
        int toPos = targetViewHolder.getLayoutPosition();
        View movedView = moveViewHolder.itemView;
        View targetView = targetViewHolder.itemView;
        int[] movedViewLoc = new int[2];
        movedView.getLocationInWindow(movedViewLoc);
        int[] targetViewLoc = new int[2];
        targetView.getLocationInWindow(targetViewLoc);

        // Upward drag: y compares top edges. With thresholds 10 and 20, y = 4 covers, and y = -30
        // moves. y = 30 cancels an active cover, while y = -150 lies beyond 5 × 20 and does
        // nothing.
        if (fromPos > toPos) {
            int y = movedViewLoc[1] - targetViewLoc[1];
            if (coverPosition != toPos && Math.abs(y) < moveThreshold) {
                applyCover(moveViewHolder, targetViewHolder, toPos);
            } else {
                if (movePosition != toPos && y < -coverThreshold && y > -5 * coverThreshold) {
                    applyMove(moveViewHolder, targetViewHolder, toPos);
                } else if (coverPosition != -1 && y > coverThreshold && y < 5 * coverThreshold) {
                    coverPosition = -1;
                    listener.onCancleCover(moveViewHolder);
                }
            }
        } else {
            // Downward drag compares bottom edges and the signs flip: y = 30 moves, and y = -30
            // cancels an active cover.
            int y = movedViewLoc[1] + movedView.getHeight() - (targetViewLoc[1] + targetView.getHeight());
            if (coverPosition != toPos && Math.abs(y) < moveThreshold) {
                applyCover(moveViewHolder, targetViewHolder, toPos);
            } else {
                if (movePosition != toPos && y > coverThreshold && y < 5 * coverThreshold) {
                    applyMove(moveViewHolder, targetViewHolder, toPos);
                } else if (coverPosition != -1 && y < -coverThreshold && y > -5 * coverThreshold) {
                    coverPosition = -1;
                    listener.onCancleCover(moveViewHolder);
                }
            }
        }
        // Always false, so the helper never picks a drop target and never calls onMove.
        return false;
    }

    @Override
    public RecyclerView.ViewHolder chooseDropTarget(RecyclerView.ViewHolder selected, List<RecyclerView.ViewHolder> dropTargets, int curX, int curY) {
        return super.chooseDropTarget(selected, dropTargets, curX, curY);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        // After a swipe the item is scrolled back and its saved backgrounds are restored; after a
        // drag the listener is told the drag ended.
        if (swiping) {
            viewHolder.itemView.setScrollX(0);
            viewHolder.itemView.setBackground(savedBackground);
            ViewGroup itemLayout = (ViewGroup) viewHolder.itemView;
            itemLayout.getChildAt(0).setBackground(savedChildBackground);
        } else {
            listener.onDragEnd(viewHolder);
        }
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
        int swipeFlags = ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
        return makeMovementFlags(dragFlags, swipeFlags);
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView,
                            RecyclerView.ViewHolder viewHolder, float dX, float dY,
                            int actionState, boolean isCurrentlyActive) {
        // During a swipe the default translation is skipped and the listener draws the feedback
        // from dX.
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
            listener.onSwipeing(viewHolder, dX, isCurrentlyActive);
        } else
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
    }

    @Override
    public void onMoved(RecyclerView recyclerView,
                        RecyclerView.ViewHolder viewHolder, int fromPos,
                        RecyclerView.ViewHolder target, int toPos, int x, int y) {
        super.onMoved(recyclerView, viewHolder, fromPos, target, toPos, x, y);
    }

}
