/*
 * Carries the button texts, message, theme, request code and permission names of a rationale
 * dialog, turns them into a framework or AppCompat alert dialog, and round-trips them through a
 * Bundle. toBundle and the Bundle constructor use the same six keys, so renaming a key in only one
 * of them breaks restoring a saved config.
 */
package app.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Holds the button texts, message, theme and request data of a permission rationale dialog.
 */
public class PermissionDialogConfig {
    public String positiveButton;
    public String negativeButton;
    public String rationaleMessage;
    public int theme;
    public int requestCode;
    public String[] permissions;

    public PermissionDialogConfig(String positiveButton, String negativeButton, String rationaleMessage, int theme,
                           int requestCode, String[] permissions) {
        this.positiveButton = positiveButton;
        this.negativeButton = negativeButton;
        this.rationaleMessage = rationaleMessage;
        this.theme = theme;
        this.requestCode = requestCode;
        this.permissions = permissions;
    }

    /**
     * Both buttons share one listener, which tells them apart by its button argument;
     * setCancelable(false) leaves those buttons as the only way to close the dialog.
     */
    public AlertDialog buildDialog(Context context, DialogInterface.OnClickListener listener) {
        // A theme of zero or below, including the 0 that getInt gives for a missing key, falls
        // back to the context's default dialog theme.
        AlertDialog.Builder builder = theme > 0 ? new AlertDialog.Builder(context, theme) : new AlertDialog.Builder(context);
        return builder.setCancelable(false)
                .setPositiveButton(positiveButton, listener)
                .setNegativeButton(negativeButton, listener)
                .setMessage(rationaleMessage)
                .create();
    }

    public androidx.appcompat.app.AlertDialog buildAppCompatDialog(Context context, DialogInterface.OnClickListener listener) {
        androidx.appcompat.app.AlertDialog.Builder dialog = theme > 0 ? new androidx.appcompat.app.AlertDialog.Builder(context, theme) : new androidx.appcompat.app.AlertDialog.Builder(context);
        return dialog.setCancelable(false)
                     .setPositiveButton(positiveButton, listener)
                     .setNegativeButton(negativeButton, listener)
                     .setMessage(rationaleMessage)
                     .create();
    }

    public Bundle toBundle() {
        Bundle bundle = new Bundle();

        bundle.putString("positiveButton", positiveButton);
        bundle.putString("negativeButton", negativeButton);
        bundle.putString("rationaleMsg", rationaleMessage);
        bundle.putInt("theme", theme);
        bundle.putInt("requestCode", requestCode);
        bundle.putStringArray("permissions", permissions);

        return bundle;
    }

    /**
     * Missing string keys come back as null and missing int keys as 0, so an empty Bundle yields
     * no texts, the default theme and request code 0.
     */
    public PermissionDialogConfig(Bundle bundle) {
        positiveButton = bundle.getString("positiveButton");
        negativeButton = bundle.getString("negativeButton");
        rationaleMessage = bundle.getString("rationaleMsg");
        theme = bundle.getInt("theme");
        requestCode = bundle.getInt("requestCode");
        permissions = bundle.getStringArray("permissions");
    }
}
