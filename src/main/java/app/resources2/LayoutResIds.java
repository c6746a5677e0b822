/*
 * Holds one fixed integer resource id for a layout, assigned in a static initializer.
 */
package app.resources2;

public final class LayoutResIds {
    public static final int layoutId;

    static {
        layoutId = 2131820749;
    }
}
