/*
 * Dialog fragment for picking a date on one tab and a time on another, handing the result to
 * OnDateTimeSetListener as a string. The string arrives in the argument bundle under "argDateTime"
 * and is replaced by saved state after recreation. initDateTime pushes it into the pickers, and
 * readPickers pulls it back before saving or confirming. The listener lives only in a field, so a
 * recreated fragment has none until setListener is called; onDetach also clears it.
 */
package app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TimePicker;

import androidx.fragment.app.DialogFragment;

import com.dranozo.android.phone487.R;
import com.dranozo.utils.DateTime;
import com.google.android.material.tabs.TabLayout;

import java.util.Calendar;

public class DateTimeSetFragment extends DialogFragment implements View.OnClickListener {

    public DatePicker datePicker;
    public TimePicker timePicker;

    public String dateTime;

    public OnDateTimeSetListener listener;

    public static DateTimeSetFragment newInstance(String dateTime, OnDateTimeSetListener listener) {
        DateTimeSetFragment fragment = new DateTimeSetFragment();
        Bundle args = new Bundle();
        args.putString("argDateTime", dateTime);
        fragment.setArguments(args);
        fragment.listener = listener;
        return fragment;
    }



    /**
     * Clears the listener reference when the fragment is detached.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    public final void initDateTime() {
        // An empty string falls back to the current moment.
        if (dateTime.isEmpty()) {
            dateTime = DateTime.formatDate(Calendar.getInstance());
        }
        Calendar calendar = DateTime.parseDateTime(dateTime);
        // No change listener is attached; picker values are only collected by readPickers.
        datePicker.init(
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH), null);
        timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
        timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
        timePicker.setIs24HourView(true);
    }


    public final void ok() {
        // The pickers are read first, so the listener gets the user's current choice rather than
        // the initial string.
        readPickers();
        if (listener != null) {
            listener.onDateTimeSet(dateTime);
        }
        dismiss();
    }

    @Override
    public void onClick(View v) {
        // Clicks from any other view are ignored.
        switch (v.getId()) {
            case R.id.btn_ok:
                ok();
                break;
            case R.id.btn_cancel:
                dismiss();
                break;
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            dateTime = getArguments().getString("argDateTime");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.date_time_picker_dialog, container, false);

        datePicker = (DatePicker) view.findViewById(R.id.datepicker);
        timePicker = (TimePicker) view.findViewById(R.id.timepicker);

        TabLayout tably = (TabLayout) view.findViewById(R.id.tably_main);
        tably.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Tab 0 shows the date picker and hides the time picker; any other tab does the
                // reverse.
                boolean isDate = tab.getPosition() == 0;
                getDatePicker(DateTimeSetFragment.this).setVisibility(isDate? View.VISIBLE : View.GONE);
                getTimePicker(DateTimeSetFragment.this).setVisibility(isDate? View.GONE : View.VISIBLE);

            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        view.findViewById(R.id.btn_cancel).setOnClickListener(this);
        view.findViewById(R.id.btn_ok).setOnClickListener(this);
        // Saved state wins over the original argument, so edits made before recreation are
        // restored.
        if (savedInstanceState != null) {
            dateTime = savedInstanceState.getString("argDateTime");
        }
        initDateTime();
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Reading the pickers here keeps unconfirmed edits across recreation.
        readPickers();
        outState.putString("argDateTime", dateTime);
    }

    public final void readPickers() {
        // Starts from the current instant and overwrites year through minute. DatePicker months
        // are zero-based like Calendar.MONTH, so the month is copied without adjustment.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, datePicker.getYear());
        calendar.set(Calendar.MONTH, datePicker.getMonth());
        calendar.set(Calendar.DAY_OF_MONTH, datePicker.getDayOfMonth());
        calendar.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
        calendar.set(Calendar.MINUTE, timePicker.getCurrentMinute());
        dateTime = DateTime.formatDateMinute(calendar);
    }

    public interface OnDateTimeSetListener {
        void onDateTimeSet(String dateTime);
    }

    public void setListener(OnDateTimeSetListener listener) {
        this.listener = listener;
    }

    /**
     * These static accessors let the anonymous tab listener reach the enclosing fragment's
     * pickers.
     */
    public static TimePicker getTimePicker(DateTimeSetFragment dts) {
        return dts.timePicker;
    }

    public static DatePicker getDatePicker(DateTimeSetFragment dts) {
        return dts.datePicker;
    }
}
