/*
 * Keeps two calendars: mDay, the chosen day that drives the list below, and mMonth, the month or
 * year the grids show. showDay sets both and refreshes grid and list; showMonth rebuilds the 42
 * day cells, the busy-day set and the title from mMonth; bindList loads the chosen day's things
 * into the adapter and tells the listener. Thing changes from ThingSys run both again on the UI
 * thread. The year grid's visibility doubles as the mode flag that moveMonth, showMonth and
 * closeAllWin read.
 */
package calendar;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dranozo.android.phone.list.ListFragmentListener;
import com.dranozo.android.phone.list.MainListAdapter;
import com.dranozo.android.phone.list.MainListDataProvider;
import com.dranozo.android.phone.list.ThingItemData;
import com.dranozo.android.phone.list.ThingListParam;
import com.dranozo.android.phone.thing.ThingHelper;
import com.dranozo.android.phone487.R;
import com.dranozo.entity.Thing;
import com.dranozo.sys.ThingSys;
import com.dranozo.utils.DateTime;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The calendar: a month of days, or the twelve months of a year, above the things of the chosen
 * day. Days with things to do get a dot, holidays (AppInfoLoader's file) their name. The day's
 * list is the Calendar list of the main list, with its rows.
 */
public class CalendarFragment extends Fragment implements MainListAdapter.MainListAdapterListener, ThingSys.ThingListener {
    /**
     * Bundle key for the chosen day, written in onSaveInstanceState and read back in onCreate.
     */
    private static final String KEY_DAY = "KEY_DAY";

    /**
     * Set only by newInstance or setListener and not kept in the arguments, so a fragment the
     * system recreates has none until setListener is called; every use checks for null.
     */
    private ListFragmentListener mListener;
    private Calendar mDay = Calendar.getInstance();
    private final Calendar mMonth = Calendar.getInstance();
    /**
     * The 42 grid days, six weeks, rebuilt by showMonth; day-grid position p maps to index p minus
     * 7 because the first seven cells are weekday headers.
     */
    private final List<Calendar> mCells = new ArrayList<>();
    /**
     * Dates, as DateTime.formatDate strings, on which at least one to-do thing starts within the
     * shown six weeks.
     */
    private final Set<String> mBusyDays = new HashSet<>();
    /**
     * Holiday names keyed by date, read once in onCreateView; a file that AppInfoLoader downloads
     * later shows only when the view is created again.
     */
    private Map<String, String> mHolidays;
    private GridView mGridDays;
    private GridView mGridMonths;
    private MainListDataProvider mData;
    private MainListAdapter mAdapter;

    public static CalendarFragment newInstance(ListFragmentListener listener) {
        CalendarFragment fragment = new CalendarFragment();
        fragment.mListener = listener;
        return fragment;
    }

    public void setListener(ListFragmentListener listener) {
        mListener = listener;
    }

    /**
     * The list is keyed by the chosen day's date string, so the adapter, the data provider and the
     * listener all see the same day.
     */
    public ThingListParam getListParam() {
        return new ThingListParam(ThingListParam.ThingListType.Calendar, DateTime.formatDate(mDay));
    }

    public void returnToToday() {
        if (mGridMonths == null) {
            return;
        }
        // Leaves the year view before jumping, so showMonth draws the day grid for today's month.
        mGridMonths.setVisibility(View.GONE);
        showDay(Calendar.getInstance());
    }

    public void toggleYearView() {
        if (mGridMonths == null) {
            return;
        }
        // Flips between year and month view; showMonth then reads the new visibility to hide or
        // show the day grid and to set the title.
        mGridMonths.setVisibility(mGridMonths.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        showMonth();
    }

    /**
     * Closes the year view first, then ends a selection; true when there was one to close.
     */
    public boolean closeAllWin(boolean isJustCloseWin) {
        // With isJustCloseWin false, closing the year view ends the call, so one back press undoes
        // one thing; with true it goes on to clear a selection too. Example: year view open and
        // two rows selected; closeAllWin(false) returns true after closing only the year view, and
        // a second call clears the selection.
        if (mGridMonths != null && mGridMonths.getVisibility() == View.VISIBLE) {
            toggleYearView();
            if (!isJustCloseWin) {
                return true;
            }
        }
        if (mData != null && mData.getSelectedSum() > 0) {
            mData.clearSelect();
            mAdapter.notifyDataSetChanged();
            return true;
        }
        return false;
    }

    public void clearSelected() {
        // Unlike closeAllWin, this tells the listener afterwards, even when nothing was selected.
        closeAllWin(true);
        mData.clearSelect();
        mAdapter.notifyDataSetChanged();
        if (mListener != null) {
            mListener.onListBindData(getListParam());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and removed only in onDestroy, so thing changes reach handleThingsEvent
        // even while the view is gone; that handler checks mGridDays for this reason.
        ThingSys.addListener(this);
        if (savedInstanceState != null) {
            // The date was saved with formatDate; when parsing yields null, mDay stays at today.
            Calendar day = DateTime.parseDateTime(savedInstanceState.getString(KEY_DAY));
            if (day != null) {
                mDay = day;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.calendar_fragment, container, false);
        mGridDays = view.findViewById(R.id.grid_days);
        mGridMonths = view.findViewById(R.id.grid_months);
        mGridDays.setAdapter(new DayAdapter());
        mGridMonths.setAdapter(new MonthAdapter());
        mGridDays.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The first seven positions are the weekday header row and carry no day.
                if (position >= 7) {
                    showDay(mCells.get(position - 7));
                }
            }
        });
        mGridMonths.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Day 1 is set first so changing the month cannot overflow: from January 31,
                // setting February alone would give a date in March.
                mMonth.set(Calendar.DAY_OF_MONTH, 1);
                mMonth.set(Calendar.MONTH, position);
                // The year grid is visible when a month is tapped, so this hides it and shows the
                // chosen month.
                toggleYearView();
            }
        });
        view.findViewById(R.id.tv_prev).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moveMonth(-1);
            }
        });
        view.findViewById(R.id.tv_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moveMonth(1);
            }
        });
        RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        mData = new MainListDataProvider();
        mAdapter = new MainListAdapter(getContext(), mData, this);
        recyclerView.setAdapter(mAdapter);
        // Read before showDay so the first drawing of the grid already has the holiday names.
        mHolidays = readHolidays();
        // Also fills the list, so the view comes up with the chosen day's things.
        showDay(mDay);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ThingSys.removeListener(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the date is saved; the shown month is rebuilt from it and the year view starts
        // closed.
        outState.putString(KEY_DAY, DateTime.formatDate(mDay));
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Hiding closes the year view and clears any selection; showing refreshes grid and title
        // and lets the listener rebind to this day.
        if (hidden) {
            closeAllWin(true);
        } else {
            showMonth();
            if (mListener != null) {
                mListener.onListBindData(getListParam());
            }
        }
    }

    /**
     * In the year view the arrows move a year, else a month.
     */
    private void moveMonth(int step) {
        // Example: in the month view of March, step -1 gives February; in the year view it gives
        // the same month of the previous year.
        mMonth.add(mGridMonths.getVisibility() == View.VISIBLE ? Calendar.YEAR : Calendar.MONTH, step);
        showMonth();
    }

    private void showDay(Calendar day) {
        // Cloned so later changes to mDay never touch the caller's Calendar, such as the fresh one
        // returnToToday passes.
        mDay = (Calendar) day.clone();
        // mMonth follows the chosen day, so tapping a gray day of a neighbouring month moves the
        // grid to that month.
        mMonth.setTimeInMillis(mDay.getTimeInMillis());
        showMonth();
        bindList();
    }

    /**
     * Six weeks from the week of the month's first day, and the days among them with things to do.
     */
    private void showMonth() {
        Calendar cell = (Calendar) mMonth.clone();
        cell.set(Calendar.DAY_OF_MONTH, 1);
        DateTime.toStartOfDay(cell);
        // Steps back to the grid's first column: with weeks from Sunday (1) and a month starting
        // Wednesday (4), (4 - 1 + 7) % 7 = 3 days back; with weeks from Monday (2) and a Sunday
        // start, (1 - 2 + 7) % 7 = 6.
        cell.add(Calendar.DAY_OF_MONTH, -((cell.get(Calendar.DAY_OF_WEEK) - cell.getFirstDayOfWeek() + 7) % 7));
        mCells.clear();
        // 42 cells fit any month, since a 31-day month starting in the last column needs 6 + 31 =
        // 37.
        for (int i = 0; i < 42; i++) {
            mCells.add((Calendar) cell.clone());
            cell.add(Calendar.DAY_OF_MONTH, 1);
        }
        mBusyDays.clear();
        // One query covers all 42 days, from the first cell's start to the end of the last cell's
        // day, taking only to-do things; each thing marks the date it starts on.
        List<Thing> things = ThingSys.getThingsBetween(mCells.get(0), DateTime.toEndOfDay((Calendar) mCells.get(41).clone()), Thing.ThingStatus.Todo);
        for (Thing thing : things) {
            mBusyDays.add(DateTime.formatDate(thing.getDtStart()));
        }
        ((BaseAdapter) mGridDays.getAdapter()).notifyDataSetChanged();
        ((BaseAdapter) mGridMonths.getAdapter()).notifyDataSetChanged();
        boolean isYear = mGridMonths.getVisibility() == View.VISIBLE;
        // The day grid is always the opposite of the year grid.
        mGridDays.setVisibility(isYear ? View.GONE : View.VISIBLE);
        // The title is set only while the fragment is shown and attached; Calendar months are
        // 0-based, so +1 gives the printed number.
        if (!isHidden() && getActivity() != null) {
            getActivity().setTitle(mMonth.get(Calendar.YEAR) + getString(R.string.year)
                    + (isYear ? "" : (mMonth.get(Calendar.MONTH) + 1) + getString(R.string.month)));
        }
    }

    private void bindList() {
        ThingListParam listParam = getListParam();
        mAdapter.setListParam(listParam);
        // A load failure is logged and the adapter is still notified, so the list shows whatever
        // the provider holds.
        try {
            mData.bindData(listParam);
        } catch (Exception e) {
            e.printStackTrace();
        }
        mAdapter.notifyDataSetChanged();
        if (mListener != null) {
            mListener.onListBindData(listParam);
        }
    }

    private Map<String, String> readHolidays() {
        Map<String, String> holidays = new HashMap<>();
        File file = new File(getContext().getFilesDir(), AppInfoLoader.HOLIDAY_FILE);
        if (!file.exists()) {
            return holidays;
        }
        // Each line is split at its first comma only, so a name may itself contain commas.
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] parts = line.trim().split(",", 2);
                // The date part must be ten characters, the length of yyyy-MM-dd; other lines are
                // skipped, and a date without a name maps to an empty string.
                if (parts[0].length() == 10) {
                    holidays.put(parts[0], parts.length > 1 ? parts[1] : "");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return holidays;
    }

    @Override
    public void handleThingsEvent(ThingSys.ThingEvent event) {
        // An event can arrive while detached, when there is no activity to post to.
        if (getActivity() == null) {
            return;
        }
        // The refresh runs on the UI thread because it touches views; mGridDays is null until
        // onCreateView has run.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mGridDays != null) {
                    showMonth();
                    bindList();
                }
            }
        });
    }

    @Override
    public void onThingItemClick(int position) {
        ThingItemData item = mData.get(position);
        // Group headers and other row types are ignored; only thing rows open.
        if (item == null || item.getViewType() != ThingItemData.VIEW_THING) {
            return;
        }
        Thing thing = item.getThing();
        // A thing with children opens its tree; others open the editor for this single occurrence.
        if (thing.getChildSum() > 0) {
            ThingHelper.openTreeList(getContext(), thing.getThingId());
        } else {
            ThingHelper.openEdit(getContext(), thing, Thing.DoRange.One);
        }
    }

    @Override
    public void onThingItemLongClick(int position) {
        // A long press does the same as a tap.
        onThingItemClick(position);
    }

    @Override
    public void onStatusCheckClick(int position) {
        ThingItemData item = mData.get(position);
        if (item == null || item.getViewType() != ThingItemData.VIEW_THING) {
            return;
        }
        List<Thing> list = new ArrayList<>();
        list.add(item.getThing());
        // A to-do thing is passed with true, any other status with false, through the batch call
        // with a one-item list.
        new ThingSys().setCompletedBatch(list, item.getThing().getStatus() == Thing.ThingStatus.Todo);
    }

    @Override
    public void onGroupClick(int position) {
        try {
            // Toggles whether the finished group is expanded; a failure is logged and the list is
            // redrawn anyway.
            mData.toggleFinishExplan();
        } catch (Exception e) {
            e.printStackTrace();
        }
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onGroupClearClick(int position) {
        new AlertDialog.Builder(getContext())
                .setMessage(getString(R.string.finishToRecycle))
                .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The finished list is read when the confirm button is pressed, not when
                        // the dialog opens.
                        new ThingSys().toRecycle(mData.getFinishList(), Thing.DoRange.One);
                    }
                })
                .setNegativeButton(getString(R.string.cancel), null)
                .show();
    }

    /**
     * Left empty, so drag requests from the adapter do nothing in this list.
     */
    @Override
    public void startDrag(RecyclerView.ViewHolder holder) {
    }

    /**
     * A recycled cell is reused as is, so callers must reset every property they vary, which is
     * why DayAdapter clears the background first.
     */
    private TextView cellView(View convertView) {
        if (convertView != null) {
            return (TextView) convertView;
        }
        TextView cell = new TextView(getContext());
        cell.setGravity(Gravity.CENTER);
        // 44 dp converted to pixels.
        cell.setMinHeight((int) (44 * getResources().getDisplayMetrics().density));
        return cell;
    }

    /**
     * The weekday names, then the 42 days.
     */
    private class DayAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return 7 + mCells.size();
        }

        @Override
        public Object getItem(int position) {
            // Header positions have no item; day positions give the Calendar in mCells.
            return position < 7 ? null : mCells.get(position - 7);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean isEnabled(int position) {
            // Header cells cannot be clicked, matching the position check in the click listener.
            return position >= 7;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView cell = cellView(convertView);
            // Reset because a recycled cell may still carry the selection tint.
            cell.setBackgroundColor(Color.TRANSPARENT);
            if (position < 7) {
                // Maps the header column to a Calendar weekday: with weeks from Monday (2), column
                // 0 gives (2 - 1 + 0) % 7 + 1 = 2 and column 6 gives 1, Sunday; getShortWeekdays
                // is indexed 1 to 7 the same way.
                int weekday = (Calendar.getInstance().getFirstDayOfWeek() - 1 + position) % 7 + 1;
                cell.setText(new DateFormatSymbols().getShortWeekdays()[weekday]);
                cell.setTextColor(Color.GRAY);
                return cell;
            }
            Calendar day = mCells.get(position - 7);
            String key = DateTime.formatDate(day);
            // A holiday name takes the place of the to-do dot; both are looked up by the formatted
            // date.
            String mark = mHolidays.containsKey(key) ? mHolidays.get(key) : (mBusyDays.contains(key) ? "\u2022" : "");
            cell.setText(day.get(Calendar.DAY_OF_MONTH) + "\n" + mark);
            boolean isThisMonth = day.get(Calendar.MONTH) == mMonth.get(Calendar.MONTH);
            // Today is drawn in the accent colour, days of the shown month dark, spill-over days
            // of neighbouring months light.
            cell.setTextColor(DateTime.isSameDay(day, Calendar.getInstance()) ? ContextCompat.getColor(getContext(), R.color.colorAccent)
                    : (isThisMonth ? Color.DKGRAY : Color.LTGRAY));
            if (DateTime.isSameDay(day, mDay)) {
                cell.setBackgroundColor(0x3300A0E0);
            }
            return cell;
        }
    }

    private class MonthAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return 12;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView cell = cellView(convertView);
            cell.setText((position + 1) + getString(R.string.month));
            // Highlights the month mMonth holds, which is the shown month, not necessarily the
            // current one.
            cell.setTextColor(position == mMonth.get(Calendar.MONTH) ? ContextCompat.getColor(getContext(), R.color.colorAccent) : Color.DKGRAY);
            return cell;
        }
    }
}
