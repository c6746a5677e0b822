/*
 * Fixed integer constants named for a dialog's buttons and rationale.
 */
package app.dialog;

public final class DialogResIds {
    public static final int positiveButtonRes = 2131755358;
    public static final int negativeButtonRes = 2131755359;
    public static final int rationaleRes = 2131755492;
}
