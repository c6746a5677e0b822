/*
 * Holds one integer constant named as a layout identifier.
 */
package app.resources;

public final class LayoutIds {
    public static final int layoutId = 0x7f0c0025;
}
