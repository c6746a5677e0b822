/*
 * Holds one fixed integer resource id for a dimension, assigned in a static initializer.
 */
package app.resources2;

public final class DimenResIds {
    public static final int dimenId;

    static {
        dimenId = 2131165269;
    }
}
