/*
 * Turns a ColorStateList and a blend mode into a color filter for a drawable's current state.
 */
package ui.tint;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;

/**
 * A class for retrieving color tints for stateful drawables.
 */
public class TintHelper {
    /**
     * Returns null when either the tint or the mode is null; otherwise picks the color for the
     * drawable's present state, falling back to transparent when no state in the list matches.
     */
    public static PorterDuffColorFilter tintFilter(Drawable d, ColorStateList c, PorterDuff.Mode mode) {
        if (c == null || mode == null) {
            return null;
        }
        int[] stateSet = d.getState();
        int color = c.getColorForState(stateSet, Color.TRANSPARENT);
        return new PorterDuffColorFilter(color, mode);
    }
}
