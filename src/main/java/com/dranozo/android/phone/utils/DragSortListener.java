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

    boolean canDropCover(RecyclerView.c0_2 viewHolder, RecyclerView.c0_2 target);

    boolean canDropMove(RecyclerView.c0_2 viewHolder, RecyclerView.c0_2 target);

    void onSwipeing(RecyclerView.c0_2 viewHolder, float dX, boolean isCurrentlyActive);

    void onSwiped(RecyclerView.c0_2 viewHolder, int derection);

    void onDragCover(RecyclerView.c0_2 source, RecyclerView.c0_2 target);

    void onDragMove(RecyclerView.c0_2 source, RecyclerView.c0_2 target);

    void onCancleCover(RecyclerView.c0_2 source);

    void onDragEnd(RecyclerView.c0_2 source);
}
