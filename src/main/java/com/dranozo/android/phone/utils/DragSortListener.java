/*
 * Callback contract for dragging and swiping RecyclerView items. It has permission checks for a
 * cover drop and a move drop onto a target. It then gives notifications for swipe progress, swipe
 * completion, cover, move, cover cancellation and drag end.
 */
package com.dranozo.android.phone.utils;

import androidx.recyclerview.widget.RecyclerView;

public interface DragSortListener {

    enum DoType {
        Move,
        Cover,
        Null
    }

    boolean canDropCover(RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target);

    boolean canDropMove(RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target);

    void onSwipeing(RecyclerView.ViewHolder viewHolder, float dX, boolean isCurrentlyActive);

    void onSwiped(RecyclerView.ViewHolder viewHolder, int derection);

    void onDragCover(RecyclerView.ViewHolder source, RecyclerView.ViewHolder target);

    void onDragMove(RecyclerView.ViewHolder source, RecyclerView.ViewHolder target);

    void onCancleCover(RecyclerView.ViewHolder source);

    void onDragEnd(RecyclerView.ViewHolder source);
}
