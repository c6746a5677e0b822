package photo;

/**
 * Told when a photo view's scale changes.
 */
public interface ScaleChangeListener {
    void onScaleChange(float scaleFactor, float focusX, float focusY);
}
