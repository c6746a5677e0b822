/*
 * A thin static bridge that resolves a colour state list through ResourcesCompat with the given
 * theme, for AttrValue.resolve.
 */
package app.attr;

import android.content.res.ColorStateList;
import android.content.res.Resources;

import androidx.core.content.res.ResourcesCompat;

public final class ColorResolver {
    public static ColorStateList resolveColorStateList(Resources res, int id, Resources.Theme theme) {
        return ResourcesCompat.getColorStateList(res, id, theme);
    }
}
