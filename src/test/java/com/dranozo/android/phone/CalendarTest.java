/*
 * Robolectric tests of CalendarFragment's month grid, day list and year view. The first test
 * serves a holiday file from a local SyncServer, loads it through AppInfoLoader and stores a thing
 * for today. It then checks that the grid marks today as busy and tomorrow as a holiday, that the
 * day list is bound to today and that it shows the thing. The second test moves to a month whose
 * grid holds a 31st, selects that day and picks February in the year view, then checks the
 * activity title. The helpers cell and shows read text back out of the rendered views.
 */
package com.dranozo.android.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.dranozo.android.phone.app.ConfigCenter;
import com.dranozo.android.phone.list.ListFragmentListener;
import com.dranozo.android.phone.list.ThingListParam;
import com.dranozo.android.phone487.R;
import com.dranozo.entity.Thing;
import com.dranozo.sys.ThingSys;
import com.dranozo.utils.DateTime;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import calendar.AppInfoLoader;
import calendar.CalendarFragment;
import server.SyncServer;

/**
 * The calendar: the holiday list is fetched from the server, and the month marks holidays and
 * days with things to do above the list of the chosen day.
 */
@RunWith(RobolectricTestRunner.class)
public class CalendarTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Scans adapter positions from 7 up, skipping the first seven, and compares each item as a
     * Calendar with the wanted day. It returns the text of a freshly built cell view, or null when
     * no cell holds that day.
     */
    private static String cell(GridView grid, Calendar day) {
        for (int i = 7; i < grid.getAdapter().getCount(); i++) {
            if (DateTime.isSameDay((Calendar) grid.getAdapter().getItem(i), day)) {
                return ((TextView) grid.getAdapter().getView(i, null, grid)).getText().toString();
            }
        }
        return null;
    }

    /**
     * Depth-first search of the view tree for a TextView whose whole text equals the given string.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    @Test
    public void monthShowsHolidaysAndBusyDaysAndTheDaysThings() throws Exception {
        Calendar today = Calendar.getInstance();
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        // The temporary directory is what SyncServer serves; NationalHoliday.txt holds one line of
        // tomorrow's formatted date, a comma and the name "Feast".
        File files = Files.createTempDirectory("server").toFile();
        Files.write(new File(files, "NationalHoliday.txt").toPath(), (DateTime.formatDate(tomorrow) + ",Feast\n").getBytes("UTF-8"));
        SyncServer server = new SyncServer(files);
        server.start(0);
        // setProperty returns the old value, which the finally block puts back after the server is
        // stopped, even if loading the holidays throws.
        String serverUrl = System.setProperty("server.url", "http://127.0.0.1:" + server.port());
        try {
            new AppInfoLoader().loadHolidays(app);
        } finally {
            server.stop();
            System.setProperty("server.url", serverUrl);
        }
        // A finished download records today's date as the holiday download date.
        assertTrue(DateTime.isSameDay(today, new ConfigCenter().getDownNationalHolidayDate()));

        Thing thing = new Thing();
        thing.setTitle("Dentist");
        thing.setParentId(Thing.INBOX_ID);
        thing.setDtStart(DateTime.setDefaultTime(Calendar.getInstance()));
        thing.setDtEnd(DateTime.toEndOfDay(Calendar.getInstance()));
        // addThing returns 0 here for a thing that was stored; the thing spans today from its
        // default time to the end of the day.
        assertEquals(0, new ThingSys().addThing(thing));

        final List<ThingListParam> bound = new ArrayList<>();
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        CalendarFragment calendar = CalendarFragment.newInstance(new ListFragmentListener() {
            public void onListBindData(ThingListParam param) {
                bound.add(param);
            }

            public void onMoreSelectChanged(boolean isMoreSelect) {
            }

            public void setBottomMenuVisable(boolean visable) {
            }
        });
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, calendar).commitNow();

        GridView days = calendar.getView().findViewById(R.id.grid_days);
        // A day with things shows its number, a newline and a bullet, e.g. "14\n•" on the 14th,
        // while a holiday shows its name under the number instead.
        assertEquals(today.get(Calendar.DAY_OF_MONTH) + "\n\u2022", cell(days, today));
        assertEquals(tomorrow.get(Calendar.DAY_OF_MONTH) + "\nFeast", cell(days, tomorrow));
        // The day list starts on today, keyed by the formatted date, and the listener's last bound
        // parameter has the Calendar list type.
        assertEquals(DateTime.formatDate(today), calendar.getListParam().getFactor());
        assertEquals(ThingListParam.ThingListType.Calendar, bound.get(bound.size() - 1).getType());
        // Measuring and laying out the fragment's view before the recycler view is searched for
        // the thing's title.
        calendar.getView().measure(0, 0);
        calendar.getView().layout(0, 0, 1000, 2000);
        assertTrue(shows(calendar.getView().findViewById(R.id.recycler_view), "Dentist"));
    }

    @Test
    public void pickingFebruaryInTheYearViewFromThe31stShowsFebruary() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        CalendarFragment calendar = CalendarFragment.newInstance(null);
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, calendar).commitNow();
        GridView days = calendar.getView().findViewById(R.id.grid_days);
        // Walks the day cells from 7 until one holds a 31st; at the end of the grid it taps next
        // month and starts again at 7.
        int i = 7;
        while (((Calendar) days.getAdapter().getItem(i)).get(Calendar.DAY_OF_MONTH) != 31) {
            if (++i == days.getAdapter().getCount()) {   // a month whose grid holds no 31st
                calendar.getView().findViewById(R.id.tv_next).performClick();
                i = 7;
            }
        }
        int year = ((Calendar) days.getAdapter().getItem(i)).get(Calendar.YEAR);
        // Selecting the 31st before picking February makes the month switch start from a day that
        // February does not have.
        days.performItemClick(null, i, i);
        calendar.toggleYearView();   // as a tap on the main screen's title does
        ((GridView) calendar.getView().findViewById(R.id.grid_months)).performItemClick(null, Calendar.FEBRUARY, Calendar.FEBRUARY);
        // The title is the year, the year word, 2 and the month word, e.g. for 2026 it is "2026",
        // then the year string, "2", then the month string.
        assertEquals(year + activity.getString(R.string.year) + 2 + activity.getString(R.string.month), activity.getTitle().toString());
    }
}
