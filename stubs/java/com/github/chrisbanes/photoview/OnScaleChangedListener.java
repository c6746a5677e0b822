package com.github.chrisbanes.photoview;

/**
 * Stand-in for the PhotoView library (no registry serves it): told when a PhotoView's scale changes.
 */
public interface OnScaleChangedListener {
    void onScaleChange(float scaleFactor, float focusX, float focusY);
}
