/*
 * Lets the user end a recurrence either after a number of occurrences or at a date, and sends the
 * chosen end clause to a listener. A tab row switches between a date picker and a number picker.
 * On OK the visible one decides between "COUNT=n;" and "UNTIL=<UTC time>;", while clear sends an
 * empty clause. mEndStr and mInitTime come from newInstance and are saved and restored across
 * recreation through the instance state bundle.
 */
package com.dranozo.android.phone.thing;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.NumberPicker;

import androidx.fragment.app.DialogFragment;

import com.dranozo.android.phone487.R;
import com.dranozo.utils.DateTime;
import com.google.android.material.tabs.TabLayout;

import java.util.Calendar;

public class RecurEndSetFragment extends DialogFragment implements View.OnClickListener {
    private static final String KEY_END_STR = "endStr";
    private static final String KEY_INIT_TIME = "initTime";

    private OnRecurEndSetedListener mListener;
    private String mEndStr = "";
    /**
     * The until date being edited; null means onCreateView fills it with one year from now.
     */
    private Calendar mInitTime = null;

    private DatePicker mDatePicker;
    private View mNumLayte;
    private NumberPicker numPicker;

    public RecurEndSetFragment() {

    }

    public static RecurEndSetFragment newInstance(OnRecurEndSetedListener listen, String endStr, Calendar initTime) {
        RecurEndSetFragment fragment = new RecurEndSetFragment();
        fragment.mListener = listen;
        fragment.mEndStr = endStr;
        fragment.mInitTime = initTime;
        return fragment;
    }

    private void ok() {
        if (mListener != null) {
            mListener.onRecurEndSeted(mEndStr);
        }

        dismiss();
    }

    public interface OnRecurEndSetedListener {
        void onRecurEndSeted(String endStr);
    }

    public void setOnRecurEndSetedListener(OnRecurEndSetedListener listen) {
        mListener = listen;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            // Restored values replace the field defaults, since a recreated fragment is built
            // through the empty constructor rather than newInstance.
            mEndStr = savedInstanceState.getString(KEY_END_STR);
            mInitTime = DateTime.parseDateTime(savedInstanceState.getString(KEY_INIT_TIME));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = inflater.inflate(R.layout.recur_end_set_fragment, container, false);

        mDatePicker = (DatePicker) view.findViewById(R.id.datepicker);
        mNumLayte = view.findViewById(R.id.ly_number);

        TabLayout tabLayout = (TabLayout) view.findViewById(R.id.tably_main);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // The two views are toggled opposite each other, so one of them is visible;
                // onClick relies on the date picker's visibility to choose COUNT or UNTIL.
                boolean isTag2Selected = tab.getPosition() == 1;
                mDatePicker.setVisibility(isTag2Selected ? View.VISIBLE : View.GONE);
                mNumLayte.setVisibility(isTag2Selected ? View.GONE : View.VISIBLE);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        // With no date given, the end date defaults to one year after the current time.
        if (mInitTime == null) {
            mInitTime = Calendar.getInstance();
            mInitTime.add(Calendar.YEAR, 1);
        }

        mDatePicker.init(mInitTime.get(Calendar.YEAR),
                mInitTime.get(Calendar.MONTH),
                mInitTime.get(Calendar.DATE),
                new DatePicker.OnDateChangedListener() {
                    public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        // Each picked date is written into mInitTime and passed through
                        // DateTime.toEndOfDay; an untouched picker leaves mInitTime with its
                        // original time of day.
                        mInitTime.set(Calendar.YEAR, year);
                        mInitTime.set(Calendar.MONTH, monthOfYear);
                        mInitTime.set(Calendar.DATE, dayOfMonth);
                        DateTime.toEndOfDay(mInitTime);
                    }
                });

        numPicker = (NumberPicker) view.findViewById(R.id.numberPicker_num);
        // The count ranges from 1 to 365 and starts at 10, so pressing OK on that side without a
        // change gives "COUNT=10;".
        numPicker.setMaxValue(365);
        numPicker.setMinValue(1);
        numPicker.setValue(10);

        view.findViewById(R.id.btn_clear).setOnClickListener(this);
        view.findViewById(R.id.btn_cancel).setOnClickListener(this);
        view.findViewById(R.id.btn_ok).setOnClickListener(this);

        return view;
    }

    @Override
    public void onClick(View view) {
        final int id = view.getId();

        // Clear sends an empty end clause through ok(); cancel closes without calling the
        // listener.
        if (id == R.id.btn_clear) {
            mEndStr = "";
            ok();
        } else if (id == R.id.btn_cancel) {
            dismiss();
        } else if (id == R.id.btn_ok) {
            // A hidden date picker means the count side is showing.
            if (mDatePicker.getVisibility() == View.GONE) {
                mEndStr = "COUNT=" + numPicker.getValue() + ";";
            } else {
                // The date is converted to UTC and written in DateTime's compact form inside the
                // UNTIL clause.
                mEndStr = "UNTIL=" + DateTime.formatCompact(DateTime.toUtc(mInitTime), true) + ";";
            }
            ok();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // After detach, ok() still dismisses but reports nothing.
        mListener = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString(KEY_END_STR, mEndStr);
        // mInitTime is stored as ISO text and parsed back by DateTime.parseDateTime in onCreate.
        outState.putString(KEY_INIT_TIME, DateTime.formatIso(mInitTime));
    }
}
