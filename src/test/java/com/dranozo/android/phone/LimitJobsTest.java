/*
 * Checks where free accounts are blocked and paid ones let through: adding a photo from the main
 * list's add menu, adding from the list widget once 500 notes exist, picking an image skin, buying
 * and the expiry reminder. Before each test a local SyncServer is started on the files under
 * stubs/server and the server.url system property is pointed at it; after the test the old value
 * goes back and the server stops. account sets the signed-in user and end date, so one test can
 * switch between free and paid midway. buyDialog idles the main looper before its lookup, so a
 * dialog that was just shown has been committed.
 */
package com.dranozo.android.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.dranozo.android.phone.account.MyActivity;
import com.dranozo.android.phone.account.ThemeFontSetActivity;
import com.dranozo.android.phone.app.ConfigCenter;
import com.dranozo.android.phone.app.UserLimitDialogs;
import com.dranozo.android.phone.list.MainListActivity;
import com.dranozo.android.phone.thing.ThingActivity;
import com.dranozo.android.phone.utils.SkinUtil;
import com.dranozo.android.phone.widget.ListWidget;
import com.dranozo.android.phone487.R;
import com.dranozo.entity.Thing;
import com.dranozo.sys.ThingSys;
import com.dranozo.utils.DateTime;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Calendar;

import app.ui.dialog.BuyFragment;
import server.SyncServer;

/** A free account is stopped where the code stops it; buying goes to a stand-in that never takes money. */
@RunWith(RobolectricTestRunner.class)
public class LimitJobsTest {

    @After
    public void dropListeners() {
        ListJobsTest.destroyAll();   // this test's screens stop hearing later tests' changes
    }
    private final Application app = RuntimeEnvironment.getApplication();

    private SyncServer server;

    /**
     * Holds the value server.url had before startServer overwrote it, put back in stopServer.
     */
    private final String serverUrl = System.getProperty("server.url");

    /** The buy dialog asks for prices at once: the stub server answers on loopback. */
    @Before
    public void startServer() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);   // no list load outlives its test
        server = new SyncServer(new File("stubs/server/files"));
        server.start(0);
        // server.url then points at loopback and the port the server reports, where the buy
        // dialog's requests go.
        System.setProperty("server.url", "http://127.0.0.1:" + server.port());
    }

    @After
    public void stopServer() {
        System.setProperty("server.url", serverUrl);
        server.stop();
    }

    /**
     * A negative daysLeft clears the end date, which the purchase test confirms reads as
     * UserTypeFree. Zero or more sets a date-only end that many days from today, e.g. account(2)
     * ends two days ahead.
     */
    private static void account(int daysLeft) {
        new ConfigCenter().setDefUser("ann@example.com");
        Calendar end = Calendar.getInstance();
        end.add(Calendar.DAY_OF_MONTH, daysLeft);
        // A test alone may make the account paid: an end date ahead of today.
        ConfigCenter.setUserEndDate(daysLeft < 0 ? "" : DateTime.formatDate(end));
    }

    /**
     * Returns null when no fragment tagged buyFragment exists, which the reminder test uses to
     * show that no dialog appeared.
     */
    private static BuyFragment buyDialog(FragmentActivity activity) {
        ShadowLooper.idleMainLooper();
        return (BuyFragment) activity.getSupportFragmentManager().findFragmentByTag("buyFragment");
    }

    @Test
    public void photoAddAsksAFreeUserToBuyAndOpensForAPaidOne() {
        account(-1);
        MainListActivity main = Robolectric.buildActivity(MainListActivity.class).setup().get();
        // Clears activities the main list started during setup, so the later null check sees only
        // what the click started.
        Shadows.shadowOf(main).clearNextStartedActivities();
        main.findViewById(R.id.bottom_menu_add).performClick();
        // The add button opens a popup window; its content view is kept and clicked again after
        // the account turns paid.
        View addMenu = Shadows.shadowOf(app).getLatestPopupWindow().getContentView();
        addMenu.findViewById(R.id.addMenuPhoto).performClick();
        assertEquals(main.getString(R.string.freeUserAnnexLimit), buyDialog(main).message);
        assertNull(Shadows.shadowOf(main).getNextStartedActivity());

        buyDialog(main).dismiss();
        // Same menu item, now paid: the click starts ThingActivity instead of showing the buy
        // dialog.
        account(30);
        addMenu.findViewById(R.id.addMenuPhoto).performClick();
        assertEquals(ThingActivity.class.getName(), Shadows.shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void freeUserAtFiveHundredThingsCannotAddFromTheWidget() {
        // Exactly 500 inbox notes reach the free limit, the count that appears in the toast text.
        for (int i = 0; i < 500; i++) {
            Thing t = new Thing();
            t.setTitle("t" + i);
            t.setParentId(Thing.INBOX_ID);
            new ThingSys().addThing(t);
        }
        account(-1);
        // The widget's addClick broadcast, for widget id 3, is delivered straight to onReceive; a
        // free user gets the count-limit toast and no activity is started.
        new ListWidget().onReceive(app, new Intent("addClick").setComponent(new ComponentName(app, ListWidget.class))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 3));
        assertEquals(app.getString(R.string.freeUserCountLimit, "500"), ShadowToast.getTextOfLatestToast());
        assertNull(Shadows.shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void imageSkinsAreForPaidUsersColoursForAll() {
        account(-1);
        ThemeFontSetActivity themes = Robolectric.buildActivity(ThemeFontSetActivity.class).setup().get();
        // img_title1 is an image skin: a free user gets the buy dialog and the skin stays
        // ColorWhite.
        themes.findViewById(R.id.img_title1).performClick();
        assertEquals(themes.getString(R.string.buyThemeMsg), buyDialog(themes).message);
        assertEquals(SkinUtil.SkinType.ColorWhite, new ConfigCenter().getSkinType());

        Robolectric.buildActivity(MainListActivity.class).setup();
        // Colour skins need no payment: pink is stored and the theme screen finishes.
        themes.findViewById(R.id.ly_color_pink).performClick();
        assertEquals(SkinUtil.SkinType.ColorPink, new ConfigCenter().getSkinType());
        assertTrue(themes.isFinishing());
    }

    @Test
    public void buyingReachesTheServerWhichTakesNoOrder() throws Exception {
        account(-1);
        MyActivity my = Robolectric.buildActivity(MyActivity.class).setup().get();
        my.findViewById(R.id.txtBuy).performClick();
        ShadowLooper.idleMainLooper();
        // This dialog, opened from the account screen, is found under the tag buyFrag rather than
        // buyFragment.
        BuyFragment buy = (BuyFragment) my.getSupportFragmentManager().findFragmentByTag("buyFrag");
        // The 12 purchase button places an order against the local server; its refusal shows up as
        // the wxpay_err toast.
        buy.getView().findViewById(R.id.btn_buy12).performClick();
        String refused = my.getString(R.string.wxpay_err);
        // Polls up to 200 times at 25 ms, about five seconds, idling the looper each round so the
        // toast posted after the server's reply can appear.
        for (int i = 0; i < 200 && !refused.equals(ShadowToast.getTextOfLatestToast()); i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(refused, ShadowToast.getTextOfLatestToast());
        // The refused order leaves the account free, and the purchase button still shows a price
        // containing 90.
        assertEquals(ConfigCenter.UserType.UserTypeFree, ConfigCenter.getUserType());
        assertTrue(((TextView) buy.getView().findViewById(R.id.btn_buy12)).getText().toString().contains("90"));
    }

    @Test
    public void expiryReminderShowsNearTheEndDateUntilTurnedOff() {
        // Two days left counts as near the end date, so showBuyAlarm shows the reminder dialog.
        account(2);
        MainListActivity main = Robolectric.buildActivity(MainListActivity.class).setup().get();
        new UserLimitDialogs().showBuyAlarm(main, main.getSupportFragmentManager());
        BuyFragment reminder = buyDialog(main);
        // txt_noRemind turns the reminder setting off, so the second showBuyAlarm call adds no
        // dialog.
        reminder.getView().findViewById(R.id.txt_noRemind).performClick();
        assertFalse(new ConfigCenter().isBuyAlarm());
        ShadowLooper.idleMainLooper();
        new UserLimitDialogs().showBuyAlarm(main, main.getSupportFragmentManager());
        assertNull(buyDialog(main));

        account(10);   // a new end date turns the reminder on again, but not yet due
        assertTrue(new ConfigCenter().isBuyAlarm());
        // Ten days left is not yet near enough, so no dialog appears even though the reminder is
        // on again.
        new UserLimitDialogs().showBuyAlarm(main, main.getSupportFragmentManager());
        assertNull(buyDialog(main));
    }
}
