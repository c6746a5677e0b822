/*
 * Holds one fixed integer resource id, assigned once in a static initializer.
 */
package app.resources2;

public final class MiscResIds {
    public static final int miscId;

    static {
        miscId = 2130968701;
    }
}
