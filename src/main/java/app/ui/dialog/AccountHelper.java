/*
 * Checks the format of account input, sends the user back to the login screen, and offers a
 * trial-mode dialog that can set up a temporary user before opening the main list.
 */
package app.ui.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import app.service.SettingsService;

import com.dranozo.android.phone.account.LoginActivity;
import com.dranozo.android.phone.app.AThinkThingApp;
import com.dranozo.android.phone.app.ConfigCenter;
import com.dranozo.android.phone.list.MainListActivity;
import com.dranozo.android.phone487.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AccountHelper {

    public Pattern pattern = Pattern.compile("^(\\w)+(\\.\\w+)*@(\\w)+((\\.\\w+)+)$");
    public Matcher matcher;


    /**
     * Reuses the compiled pattern but overwrites the shared matcher field on every call.
     */
    public boolean isValidEmail(String email) {
        matcher = pattern.matcher(email);
        return matcher.matches();
    }

    public boolean isValidPassword(String password) {
        // The length must be above 5, so the shortest accepted password has 6 characters.
        return password.length() > 5;
    }

    public boolean isValidPhone(String phone) {
        Pattern pattern = Pattern.compile("^\\d{11}$");
        Matcher matcher = pattern.matcher(phone);
        return matcher.matches();
    }

    public void logoutAndOpenLogin(Context context, boolean mustWebAuth) {
        if (null != AThinkThingApp.currentActivity) {
            AThinkThingApp.currentActivity.finish();
        }

        Intent intent = new Intent(context, LoginActivity.class);
        // NEW_TASK is set because the context may not be an Activity, and starting an activity
        // from a non-Activity context requires this flag.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Bundle bundle = new Bundle();
        bundle.putBoolean("mustWebVerify", mustWebAuth);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    public void showTrialDialog(Activity context) {
        new AlertDialog.Builder(context).setMessage(context
                .getString(R.string.tryAlert))
                .setPositiveButton(context.getString(R.string.confirm),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Only a first-open user has their settings wiped and is switched
                                // to the temporary trial account; other user types go straight to
                                // the list.
                                if (ConfigCenter.getUserType() == ConfigCenter.UserType.UserTypeFirstOpen) {
                                    new SettingsService().clearAll();
                                    new ConfigCenter().setDefUser("TempTryUser");
                                }
                                dialog.dismiss();
                                context.startActivity(new Intent(context, MainListActivity.class));
                                // The calling activity is finished after the list is started, so
                                // Back does not return to it.
                                context.finish();
                            }
                        })
                .setNegativeButton(context.getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).show();
    }
}
