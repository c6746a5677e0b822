/*
 * Wraps a resolved colour attribute in one of two shapes. A colour resource fills color and
 * colors, and anything else fills only drawable, with color 0. ofInt gives a bare colour with both
 * references null.
 */
package app.attr;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import androidx.core.content.res.ResourcesCompat;

/**
 * A colour attribute's value: a colour, a colour state list, or a drawable.
 */
public final class AttrValue {
    public final int color;
    public final ColorStateList colors;
    public final Drawable drawable;

    public AttrValue(int color, ColorStateList colors, Drawable drawable) {
        this.color = color;
        this.colors = colors;
        this.drawable = drawable;
    }

    public static AttrValue ofInt(int color) {
        return new AttrValue(color, null, null);
    }

    /**
     * Null when the id names no colour or drawable resource.
     */
    public static AttrValue resolve(Resources res, int id, Resources.Theme theme) {
        try {
            // The resource's type name picks the branch, and a colour state list also supplies its
            // default colour as the plain color.
            if ("color".equals(res.getResourceTypeName(id))) {
                ColorStateList colors = ColorResolver.resolveColorStateList(res, id, theme);
                return new AttrValue(colors.getDefaultColor(), colors, null);
            }
            return new AttrValue(0, null, ResourcesCompat.getDrawable(res, id, theme));
        } catch (Resources.NotFoundException e) {
            // A missing id is caught here and reported as null instead of being thrown.
            return null;
        }
    }
}
