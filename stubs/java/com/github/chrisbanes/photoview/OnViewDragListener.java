package com.github.chrisbanes.photoview;

/**
 * Stand-in for the PhotoView library (no registry serves it): told when a PhotoView is dragged.
 */
public interface OnViewDragListener {
    void onDrag(float dx, float dy);
}
