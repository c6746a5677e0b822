/*
 * Drives MyActivity, the settings screen, through clicks, dialogs and a folder callback. It then
 * checks the values ConfigCenter returns and the text the screen shows. AsyncTask work runs on the
 * calling thread, and ListJobsTest.destroyAll runs after each test. The logout tests set the
 * account up with freeUser. Because a successful logout ends the process, that test blocks
 * System.exit with a temporary SecurityManager.
 */
package com.dranozo.android.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;

import com.dranozo.android.phone.account.ExitAccountFragment;
import com.dranozo.android.phone.account.MyActivity;
import com.dranozo.android.phone.account.RegistActivity;
import com.dranozo.android.phone.app.ConfigCenter;
import com.dranozo.android.phone.list.MainListActivity;
import com.dranozo.android.phone.thing.ThingHelper;
import com.dranozo.android.phone487.R;
import com.dranozo.entity.Thing;
import com.dranozo.sys.ThingSys;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.security.Permission;

/** The settings hub "My": each switch and choice lands in the prefs ConfigCenter reads. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    @After
    public void dropListeners() {
        ListJobsTest.destroyAll();   // this test's screens stop hearing later tests' changes
    }

    @Before
    public void loadListsInTurn() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);   // no list load outlives its test
    }

    private MyActivity open() {
        return Robolectric.buildActivity(MyActivity.class).setup().get();
    }

    /**
     * Stores a user name and password and clears the end date; the trial test passes an empty
     * password, the logout test a real one.
     */
    private static void freeUser(String user, String pw) {
        new ConfigCenter().setDefUser(user);
        new ConfigCenter().setUserPw(pw);
        ConfigCenter.setUserEndDate("");
    }

    @Test
    public void switchesStoreAutoLoginScanAndNightMode() {
        Robolectric.buildActivity(MainListActivity.class).setup();
        MyActivity my = open();
        my.findViewById(R.id.switch_autoLogin).performClick();
        // One click on each switch is expected to leave its setting off.
        assertFalse(ConfigCenter.isAutoLogin());
        my.findViewById(R.id.switch_scan).performClick();
        assertFalse(new ConfigCenter().isDisScanSet());
        my.findViewById(R.id.switch_night).performClick();
        assertFalse(ConfigCenter.isLightMode());
        // Night mode also changes AppCompat's default night mode, and the settings screen is
        // expected to be finishing afterwards.
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        assertTrue(my.isFinishing());
    }

    @Test
    public void defaultFolderTimeAndBottomButtonAreStoredAndShown() {
        Thing folder = new Thing();
        folder.setTitle("Work");
        folder.setThingType(Thing.ThingType.Folder);
        folder.setParentId("0");
        assertEquals(0, new ThingSys().addThing(folder));
        MyActivity my = open();
        // The folder picker's callback is called directly; it stores the folder id and shows the
        // title.
        my.onFolderSelected(folder);
        assertEquals(folder.getThingId(), ConfigCenter.getDefaultFolderId());
        assertEquals("Work", ((TextView) my.findViewById(R.id.tv_defFolder)).getText().toString());

        my.findViewById(R.id.ly_def_time).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // 14:05 is both stored and shown as "14:05".
        picker.updateTime(14, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("14:05", new ConfigCenter().getDefaultTime());
        assertEquals("14:05", ((TextView) my.findViewById(R.id.tv_defAddTime)).getText().toString());

        my.findViewById(R.id.ly_tool_menu_set).performClick();
        // Item 1 of the bottom-button list is expected to be Calendar.
        Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals(ThingHelper.MainBottomMenuButton.Calendar, ConfigCenter.getMainBottomMenuButton());
        assertEquals(my.getString(R.string.calendar), ((TextView) my.findViewById(R.id.tv_bottom_menu)).getText().toString());
    }

    @Test
    public void trialUserCannotLogOutButIsAskedToRegister() {
        freeUser("trial-device", "");
        MyActivity my = open();
        my.findViewById(R.id.ly_exit).performClick();
        // For this account no exit fragment appears; an AppCompat dialog is shown instead, and its
        // positive button leads to RegistActivity.
        assertNull(my.getSupportFragmentManager().findFragmentByTag("ExitAccountFrag"));
        androidx.appcompat.app.AlertDialog ask = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idled so the activity start queued by the button has happened before it is read.
        ShadowLooper.idleMainLooper();
        assertEquals(RegistActivity.class.getName(),
                Shadows.shadowOf(my).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void logoutAsksForThePasswordThenClearsTheAccount() {
        freeUser("ann@example.com", "secret");
        MyActivity my = open();
        my.findViewById(R.id.ly_exit).performClick();
        ShadowLooper.idleMainLooper();
        ExitAccountFragment exit = (ExitAccountFragment) my.getSupportFragmentManager().findFragmentByTag("ExitAccountFrag");
        assertNotNull(exit);
        EditText pw = exit.getView().findViewById(R.id.password);
        pw.setText("wrong");
        exit.getView().findViewById(R.id.btn_ok).performClick();
        // A wrong password keeps the account and clears the field.
        assertEquals("ann@example.com", ConfigCenter.getDefUser());
        assertEquals("", pw.getText().toString());

        pw.setText("secret");
        SecurityManager old = System.getSecurityManager();
        // checkPermission allows everything so only checkExit blocks; the process exit at the end
        // of logout becomes a SecurityException caught below.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit");
            }
        });
        try {
            exit.getView().findViewById(R.id.btn_ok).performClick();
        } catch (SecurityException expected) {
            // logout ends the process last
        } finally {
            // Restored in finally so the blocking manager never stays installed for later tests.
            System.setSecurityManager(old);
        }
        // After logout the user and password are empty and the user type is back to first open.
        assertEquals("", ConfigCenter.getDefUser());
        assertEquals("", ConfigCenter.getUserPw());
        assertEquals(ConfigCenter.UserType.UserTypeFirstOpen, ConfigCenter.getUserType());
    }
}
