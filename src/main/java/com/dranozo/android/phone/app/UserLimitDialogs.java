/*
 * Gates features for free-tier users. Each static check returns false without any UI when the user
 * type value is above UserTypeFree. Otherwise it shows a purchase dialog or toast and returns true
 * so the caller can stop. showBuyAlarm separately reminds users near their end date.
 */
package com.dranozo.android.phone.app;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;

import app.ui.dialog.BuyFragment;

import com.dranozo.android.phone487.R;
import com.dranozo.sys.ThingSys;
import com.dranozo.utils.DateTime;

import java.util.Calendar;

public class UserLimitDialogs {

    /**
     * There is no count for annexes: any user at or below the free tier is blocked outright.
     */
    public static boolean showAnnexLimit(Activity activity, FragmentManager fm) {
        if (ConfigCenter.getUserType().value() > ConfigCenter.UserType.UserTypeFree.value())
            return false;
        showBuyDialog(fm, activity.getString(R.string.freeUserAnnexLimit), false);
        return true;
    }

    public static boolean showCountLimit(Activity activity, FragmentManager fm) {
        if (ConfigCenter.getUserType().value() > ConfigCenter.UserType.UserTypeFree.value())
            return false;
        int maxAddCount = 500;
        // Example: 499 items of type 2 returns false, while 500 shows the dialog and returns true.
        long count = ThingSys.countByType(2);
        if (count >= maxAddCount) {
            showBuyDialog(fm, activity.getString(R.string.freeUserCountLimit, String.valueOf(maxAddCount)), false);
            return true;
        }
        return false;
    }

    /**
     * Same test as showCountLimit, reported with a Toast for callers without a FragmentManager.
     */
    public static boolean toastCountLimit(Context context) {
        if (ConfigCenter.getUserType().value() > ConfigCenter.UserType.UserTypeFree.value())
            return false;
        int maxAddCount = 500;
        long count = ThingSys.countByType(2);
        if (count >= maxAddCount) {
            Toast.makeText(context, context.getString(R.string.freeUserCountLimit, String.valueOf(maxAddCount)), Toast.LENGTH_LONG).show();
            return true;
        }
        return false;
    }

    /**
     * Scanning is blocked outright for any user at or below the free tier.
     */
    public static boolean showScanLimit(Activity activity, FragmentManager fm) {
        if (ConfigCenter.getUserType().value() > ConfigCenter.UserType.UserTypeFree.value())
            return false;
        showBuyDialog(fm, activity.getString(R.string.freeUserScanLimit), false);
        return true;

    }

    /**
     * Shown under the tag "buyFragment". The limit checks pass typeAlarm false, and the renewal
     * reminder passes true.
     */
    public static void showBuyDialog(FragmentManager fm, String tips, boolean typeAlarm) {
        final BuyFragment buyFragment = BuyFragment
                .newInstance(tips, typeAlarm);
        buyFragment.show(fm, "buyFragment");
    }

    /**
     * Unlike the others, this is an instance method. It needs a stored end date and isBuyAlarm
     * enabled.
     */
    public void showBuyAlarm(Activity activity, FragmentManager fm) {
        if (ConfigCenter.getUserEndDate() == null)
            return;
        if (new ConfigCenter().isBuyAlarm() == false)
            return;
        Calendar now = Calendar.getInstance();
        int days = DateTime.daysBetween(now, ConfigCenter.getUserEndDate());
        // The window is symmetric, so the sign from daysBetween does not matter. Example: 3 or -3
        // days shows the dialog, while 4 or -4 does not.
        if (days < 4 && days > -4)
            showBuyDialog(fm,
                    activity.getString(R.string.buyAlarmMsg,
                            DateTime.formatDate(ConfigCenter.getUserEndDate())), true);

    }

}
