package photo;

/**
 * Told when a photo view is dragged.
 */
public interface ViewDragListener {
    void onDrag(float dx, float dy);
}
