/*
 * Shows a dialog for editing a to-do's time range, alarm and recurrence, and hands the three
 * strings to an OnTimesSetListener when the user confirms. The range is held in mTimes as
 * "start~end". Every editing path (quick date buttons, time-span buttons, postpone buttons, the
 * date picker and the time picker) rewrites mTimes and then calls initDateTime, which re-parses it
 * into mStart and mEnd and refreshes the labels. Alarm and recurrence are edited in child dialogs
 * whose callbacks store the returned string and redraw their row. The strings and display flags go
 * into the saved instance state and are read back in onCreateView, where reopened child dialogs
 * are re-pointed at this instance.
 */
package com.dranozo.android.phone.thing;

import android.app.TimePickerDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import alarm.ui.AlarmHelper;
import alarm.ui.AlarmSetDialog;
import app.ui.DateTimeSetFragment;

import com.dranozo.android.phone487.R;
import com.dranozo.entity.RecurRule;
import com.dranozo.utils.DateTime;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * 待办时间设置界面
 */
public class ThingTimeSetFragment extends DialogFragment implements View.OnClickListener,
        DateTimeSetFragment.OnDateTimeSetListener, AlarmSetDialog.AlarmSetListener, RecurSetFragment.OnRecurSetListener {

    /**
     * Time range as "start~end", each part in DateTime.formatDateMinute form. Empty means no time
     * is set, and this exact string is what sumbit passes back.
     */
    private String mTimes = "";
    /**
     * Alarm value made of '#'-separated parts; only the second part is read, as the trigger text
     * shown in the alarm row.
     */
    private String mAlarm = "";
    /**
     * Recurrence rule text parsed by RecurRule; initRecur resets it to empty when parsing fails,
     * so an unreadable rule is never submitted.
     */
    private String mRecur = "";
    /**
     * Whether the alarm row is shown; together with mDisRecur it also decides the dialog title and
     * the separator above the rows.
     */
    private boolean mDisAlarm = true;
    private boolean mDisRecur = true;
    /**
     * Receives the result in sumbit. It is not saved in the instance state and is cleared in
     * onDetach, so after recreation it stays null until setTimesSetListener is called.
     */
    private OnTimesSetListener mCallBack;
    private View mRootView;
    private TextView mTvStartTime;
    private TextView mTvEndTime;
    private TextView mTvAlarm;
    private TextView mTvRepeat;
    private CheckBox mChkStart;
    private CheckBox mChkEnd;
    /**
     * Parsed halves of mTimes, rebuilt by initDateTime and null when that half is absent. Editors
     * change these Calendars and then rewrite mTimes from them.
     */
    private Calendar mStart = null;
    private Calendar mEnd = null;
    /**
     * Bundle keys for onSaveInstanceState, plus fragment tags used both to show child dialogs and
     * to find them again after recreation, so each show call and its lookup must use the same tag.
     */
    private static final String KEY_TIMES = "times";
    private static final String KEY_ALARM = "alarm";
    private static final String KEY_ALARM_FRAG = "alarmSetFragment";
    private static final String KEY_RECUR = "recur";
    private static final String KEY_RECU_FRAG = "recuSetFragment";
    private static final String KEY_IS_START = "IsStart";
    private static final String KEY_DIS_ALARM = "disAlarm";
    private static final String KEY_DIS_RECUR = "disRecur";
    private static final String KEY_DATE_TIME_FRAG = "DateTimeFragment";
    /**
     * Short weekday name in the default locale, appended after each date label.
     */
    private SimpleDateFormat weekFormat = new SimpleDateFormat("E");
    /**
     * Which half the open date picker edits; onDateTimeSet only receives a string, so this flag
     * routes it, and it is saved across recreation.
     */
    private boolean mIsSetDateTimeStart = false;

    /**
     * 清除所有时间
     */
    private void clearTime() {
        // Clearing submits at once: the listener receives an empty range and the dialog closes.
        mTimes = "";
        sumbit();
    }

    /**
     * 删除闹钟
     */
    private void delAlarm() {
        mAlarm = "";
        // Redraws the row with the placeholder text and hides the delete icon.
        initAlarm();
    }

    /**
     * 删除循环
     */
    private void delRepeat() {
        mRecur = "";
        initRecur();
    }

    private void initAlarm() {
        //加载闹钟
        if (mAlarm.isEmpty()) {
            mTvAlarm.setText(getString(R.string.setAlarm));
        } else {
            // A non-empty value must contain '#', because index 1 of the split is read and passed
            // to AlarmHelper for display.
            mTvAlarm.setText(new AlarmHelper().describeTrigger(getContext(), mAlarm.split("#")[1]));
        }
        //取消闹钟按钮
        mRootView.findViewById(R.id.img_delAlarm).setVisibility(mAlarm.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * 初始化时间
     */
    private void initDateTime() {
        // Labels and both Calendars are reset first, so a missing half leaves a blank label and a
        // null field rather than a stale value.
        mTvStartTime.setText("");
        mTvEndTime.setText("");
        mEnd = null;
        mStart = null;
        String[] times = mTimes.split("~");
        if (times.length < 1) {
            return;
        }
        // Text without "~" splits into one part, so only the start is set and the method returns
        // before touching the end.
        mStart = DateTime.parseDateTime(times[0]);
        // The label is the stored date text followed by a space and the short weekday name.
        mTvStartTime.setText(times[0] + " " + weekFormat.format(mStart.getTime()));
        if (times.length < 2) {
            return;
        }
        mEnd = DateTime.parseDateTime(times[1]);
        mTvEndTime.setText(times[1] + " " + weekFormat.format(mEnd.getTime()));
    }

    private void initRecur() {
        //加载循环
        if (!mRecur.isEmpty()) {
            try {
                // Any exception from parsing or describing the rule drops the rule entirely and
                // shows the placeholder instead.
                RecurRule recurRule = new RecurRule(mRecur);
                mTvRepeat.setText(getString(R.string.recur) + ":" + new ThingHelper().getRecurrenceRuleExplain(getContext(), recurRule, true));
            } catch (Exception ex) {
                ex.printStackTrace();
                mRecur = "";
                mTvRepeat.setText(getString(R.string.repeatSet));
            }
        } else {
            mTvRepeat.setText(getString(R.string.repeatSet));
        }
        //取消循环按钮
        mRootView.findViewById(R.id.img_delRepeat).setVisibility(mRecur.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * 构造方法
     *
     * @param callBack  回调对象
     * @param times     时间段值
     * @param alarm     闹钟值
     * @param recur     循环值
     * @param disAlarm  是否显示闹钟
     * @param disRecury 是否显示循环
     * @return 新的设置窗口
     */
    public static ThingTimeSetFragment newInstance(OnTimesSetListener callBack, String times, String alarm, String recur, boolean disAlarm, boolean disRecury) {
        ThingTimeSetFragment dateTimeSetDialog = new ThingTimeSetFragment();
        dateTimeSetDialog.mCallBack = callBack;
        // An empty range is replaced by the range from the expression "0d~1d", with the start
        // moved to DateTime's default hour and minute, so the dialog always opens with a range.
        if (times.isEmpty()) {
            Calendar[] timeRangs = new ThingHelper().getDateTimeByExpr("0d~1d");
            timeRangs[0].set(Calendar.HOUR_OF_DAY, DateTime.defaultHour);
            timeRangs[0].set(Calendar.MINUTE, DateTime.defaultMinute);
            times = DateTime.formatDateMinute(timeRangs[0]) + "~" + DateTime.formatDateMinute(timeRangs[1]);
        }

        // Values go into fields, not fragment arguments; after recreation they come back only
        // through onSaveInstanceState.
        dateTimeSetDialog.mTimes = times;
        dateTimeSetDialog.mAlarm = alarm;
        dateTimeSetDialog.mRecur = recur;
        dateTimeSetDialog.mDisAlarm = disAlarm;
        dateTimeSetDialog.mDisRecur = disRecury;
        return dateTimeSetDialog;
    }

    /**
     * 打开闹钟设置窗口
     */
    private void openAlarmWin() {
        AlarmSetDialog dialog=AlarmSetDialog.newInstance(this,mAlarm);
        // The tag lets onCreateView find this dialog again and reattach the listener.
        dialog.show(getFragmentManager(),KEY_ALARM_FRAG);
    }

    /**
     * 打开修改日期窗口
     */
    private void openDateSetWin(boolean isStart) {
        // Recorded before showing, because the picker's result carries no indication of which half
        // it belongs to.
        mIsSetDateTimeStart = isStart;
        DateTimeSetFragment dateTimeSetFragment = DateTimeSetFragment.newInstance(DateTime.formatDateMinute(isStart ? mStart : mEnd), this);
        dateTimeSetFragment.show(getFragmentManager(), KEY_DATE_TIME_FRAG);
    }

    /**
     * 打开循环设置窗口
     */
    private void openRepeatWin() {
        RecurSetFragment.newInstance(this, mStart, mRecur).show(getFragmentManager(), KEY_RECU_FRAG);
    }

    /**
     * 打开时间设置窗口
     */
    private void openTimeSetWin(final boolean isStart) {
        // The picker opens at the current hour and minute when that half is not set.
        Calendar time = isStart ? mStart : mEnd;
        if (time == null) {
            time = Calendar.getInstance();
        }
        // The final argument true opens the picker in 24-hour mode.
        TimePickerDialog dialog = new TimePickerDialog(getContext(), new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                // The fields are read again at callback time, since they may have been replaced
                // while the picker was open.
                Calendar time = isStart ? mStart : mEnd;
                if (time == null) {
                    time = Calendar.getInstance();
                    time = isStart ? DateTime.setDefaultTime(time) : DateTime.toEndOfDay(time);
                }
                // When the field exists, its Calendar is changed in place, so
                // setDateTimeOfterPicker sees the new hour and minute.
                time.set(Calendar.HOUR_OF_DAY, hourOfDay);
                time.set(Calendar.MINUTE, minute);
                setDateTimeOfterPicker();
            }
        }, time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE), true);
        dialog.show();
    }

    /**
     * 分解时间字符串
     *
     * @return 时间数组
     */
    private String[] paseTimeStr(Calendar[] timeRang) {
        // Fills the caller's two-element array as an out-parameter and returns the text parts. A
        // slot stays null when that half is missing: "" leaves both null, and a value without "~"
        // fills only the first.
        String[] times = {"", ""};
        if (mTimes.isEmpty()) {
            return times;
        }
        times = mTimes.split("~");
        if (times.length < 1) {
            return new String[]{"", ""};
        }
        timeRang[0] = DateTime.parseDateTime(times[0]);
        if (times.length < 2) {
            return new String[]{times[0], ""};
        }
        timeRang[1] = DateTime.parseDateTime(times[1]);
        return times;
    }

    /**
     * 推迟日期
     *
     * @param day       天数
     * @param isPostMon 是否推迟月
     */
    private void postDate(int day, boolean isPostMon) {
        Calendar[] timeRang = {null, null};
        // Only the parsed Calendars are used; the returned text is ignored.
        paseTimeStr(timeRang);
        if (timeRang[0] == null) {
            return;
        }
        // Only halves whose checkbox is ticked move; a day count uses addDays and the month flag
        // uses addMonths with the same count.
        if (mChkStart.isChecked() && timeRang[0] != null) {
            timeRang[0] = isPostMon ? DateTime.addMonths(timeRang[0], day) : DateTime.addDays(timeRang[0], day);
        }
        if (mChkEnd.isChecked() && timeRang[1] != null) {
            timeRang[1] = isPostMon ? DateTime.addMonths(timeRang[1], day) : DateTime.addDays(timeRang[1], day);
        }
        // Keeps start before end. Example: start day 1 09:00, end day 1 18:00, only start ticked,
        // postpone 2 days gives start day 3 09:00, which is not before the end, so the end is set
        // to day 3 and passed to DateTime.toEndOfDay.
        if (timeRang[0].compareTo(timeRang[1]) >= 0) {
            timeRang[1].setTime(timeRang[0].getTime());
            DateTime.toEndOfDay(timeRang[1]);
        }
        mTimes = DateTime.formatDateMinute(timeRang[0]) + "~" + DateTime.formatDateMinute(timeRang[1]);
    }

    /**
     * 推迟时间
     *
     * @param time 时间文本
     */
    private void postTime(String time) {
        // Postponing needs an existing range; blank or whitespace-only times are left untouched.
        if (mTimes.trim().isEmpty()) {
            return;
        }
        switch (time) {
            case "1d":
            case "2d":
            case "3d":
            case "4d":
            case "5d":
            case "6d":
            case "7d":
                // The leading digit is the count, which holds for the single-digit tags listed:
                // "3d" calls postDate(3, false).
                postDate(Integer.parseInt(time.substring(0, 1)), false);
                break;
            case "5m":
            case "10m":
            case "30m":
            case "60m":
                postponeMinute(time);
                break;
            case "1mm":
                // "1mm" means one month: postDate(1, true).
                postDate(Integer.parseInt(time.substring(0, 1)), true);
                break;
        }
        // Tags outside the listed cases change nothing but still redraw.
        initDateTime();
    }

    /**
     * 推迟分钟
     *
     * @param minStr 分钟文本
     */
    private void postponeMinute(String minStr) {
        Calendar[] timeRang = {null, null};
        paseTimeStr(timeRang);
        if (timeRang[0] == null) {
            return;
        }
        // "30m" adds 30 minutes to the start only; unlike postDate, the checkboxes are not
        // consulted.
        int min = Integer.valueOf(minStr.replace("m", ""));
        timeRang[0].add(Calendar.MINUTE, min);
        // Same rule as postDate: a start that reaches or passes the end drags the end to the
        // start's date at end of day.
        if (timeRang[0].compareTo(timeRang[1]) >= 0) {
            timeRang[1].setTime(timeRang[0].getTime());
            DateTime.toEndOfDay(timeRang[1]);
        }
        mTimes = DateTime.formatDateMinute(timeRang[0]) + "~" + DateTime.formatDateMinute(timeRang[1]);
    }

    /**
     * 设置日期
     *
     * @param dateExpr 日期表达式
     */
    private void setDateTime(String dateExpr) {
        // The expression comes from the button's tag; the end returned for it is kept as is, and
        // only the start's time of day is reset to the default.
        Calendar[] timeRang = new ThingHelper().getDateTimeByExpr(dateExpr);
        timeRang[0].set(Calendar.HOUR_OF_DAY, DateTime.defaultHour);
        timeRang[0].set(Calendar.MINUTE, DateTime.defaultMinute);
        mTimes = DateTime.formatDateMinute(timeRang[0]) + "~" + DateTime.formatDateMinute(timeRang[1]);
        initDateTime();
    }

    /**
     * 设置开始和结束时间
     */
    private void setDateTimeOfterPicker() {
        // Fills whichever half is missing from the other. No start gives a copy of the end at the
        // default time of day; no end gives one day after the start, at end of day, e.g. start day
        // 1 10:00 yields an end on day 2.
        if (mStart == null) {
            mStart = (Calendar) mEnd.clone();
            DateTime.setDefaultTime(mStart);
        }
        if (mEnd == null) {
            mEnd = DateTime.addDays(mStart, 1);
            DateTime.toEndOfDay(mEnd);
        }
        // Only a strictly later start moves the end to the start's own day at end of day; equal
        // values are kept, unlike the >= checks in the other editors.
        if (mStart.compareTo(mEnd) > 0) {
            mEnd = (Calendar) mStart.clone();
            DateTime.toEndOfDay(mEnd);
        }
        // Rewriting and re-parsing mTimes replaces mStart and mEnd with fresh Calendars built from
        // the minute-precision text.
        mTimes = DateTime.formatDateMinute(mStart) + "~" + DateTime.formatDateMinute(mEnd);
        initDateTime();
    }

    /**
     * 设置时间
     *
     * @param timeRangView 时间范围
     */
    private void setTimeSpan(View timeRangView) {
        // Precondition: the button text is "H:mm" and both mStart and mEnd are set. For example
        // "14:30" moves the start to 14:30 on its current date.
        String time = ((TextView) timeRangView).getText().toString();
        String[] timeData = time.split(":");
        mStart.set(Calendar.HOUR_OF_DAY, Integer.parseInt(timeData[0]));
        mStart.set(Calendar.MINUTE, Integer.parseInt(timeData[1]));
        if (mStart.compareTo(mEnd) >= 0) {
            mEnd.setTime(mStart.getTime());
            DateTime.toEndOfDay(mEnd);
        }
        mTimes = DateTime.formatDateMinute(mStart) + "~" + DateTime.formatDateMinute(mEnd);
        initDateTime();
    }

    /**
     * 提交设置的时间、闹钟和重复
     */
    private void sumbit() {
        // Parsing here only validates; the Calendars are discarded and mTimes is passed on
        // unchanged.
        Calendar[] timeRang = {null, null};
        paseTimeStr(timeRang);
        // An end without a start is rejected with a toast and the dialog stays open; a wholly
        // empty range passes.
        if (timeRang[0] == null && timeRang[1] != null) {
            Toast.makeText(getActivity(), getString(R.string.startTime) + getString(R.string.notIsNull), Toast.LENGTH_LONG).show();
            return;
        }
        if (timeRang[0] != null && timeRang[1] != null && timeRang[0].compareTo(timeRang[1]) > 0) {
            Toast.makeText(getActivity(), getString(R.string.startAfterEnd), Toast.LENGTH_LONG).show();
            return;
        }
        if (mCallBack != null) {
            // Argument order is times, recur, alarm, unlike newInstance's times, alarm, recur.
            mCallBack.onTimesSet(mTimes, mRecur, mAlarm);
        }
        // Dismisses whether or not a listener is bound.
        dismiss();
    }

    /**
     * 绑定回调对象
     *
     * @param callBack 回调对象
     */
    public void setTimesSetListener(OnTimesSetListener callBack) {
        mCallBack = callBack;
    }

    @Override
    public void onAlarmSeted(String alarmStr) {
        // Stores the string returned by the alarm dialog and redraws the alarm row and its delete
        // icon.
        mAlarm = alarmStr;
        initAlarm();
    }

    @Override
    public void onClick(View v) {
        // btnTime buttons carry a date expression in their tag, btn_post buttons a postpone tag
        // such as "3d" or "30m", and btnTs buttons a time of day in their text.
        switch (v.getId()) {
            case R.id.img_close:
            case R.id.img_close_bot:
                dismiss();
                break;
            case R.id.img_delAlarm:
                delAlarm();
                break;
            case R.id.img_delRepeat:
                delRepeat();
                break;
            case R.id.button_clear:
                clearTime();
                break;
            case R.id.button_ok:
                sumbit();
                break;
            case R.id.tv_from:
                openDateSetWin(true);
                break;
            case R.id.tv_to:
                openDateSetWin(false);
                break;
            case R.id.tv_alarm:
                openAlarmWin();
                break;
            case R.id.tv_repeat:
                openRepeatWin();
                break;
            case R.id.img_stratTime:
                openTimeSetWin(true);
                break;
            case R.id.img_endTime:
                openTimeSetWin(false);
                break;
            case R.id.btnTs0:
            case R.id.btnTs1:
            case R.id.btnTs2:
            case R.id.btnTs3:
            case R.id.btnTs4:
                setTimeSpan(v);
                break;
            case R.id.btnTime1:
            case R.id.btnTime2:
            case R.id.btnTime3:
            case R.id.btnTime4:
            case R.id.btnTime5:
            case R.id.btnTime6:
            case R.id.btnTime7:
            case R.id.btnTime8:
            case R.id.btnTime9:
            case R.id.btnTime10:
                setDateTime(v.getTag().toString());
                break;
            case R.id.btn_post1:
            case R.id.btn_post2:
            case R.id.btn_post3:
            case R.id.btn_post4:
            case R.id.btn_post5:
            case R.id.btn_post6:
            case R.id.btn_post7:
            case R.id.btn_post8:
            case R.id.btn_post9:
            case R.id.btn_post10:
                postTime(v.getTag().toString());
                break;
        }
    }

    /**
     * 创建dialog的View
     *
     * @param inflater 配制对象
     * @return 创建好的View
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //去除Dialog标题
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        mRootView = inflater.inflate(R.layout.thing_time_set_fragment, container, false);

        //页面控件绑定事件
        mRootView.findViewById(R.id.img_close).setOnClickListener(this);
        mRootView.findViewById(R.id.img_close_bot).setOnClickListener(this);
        mRootView.findViewById(R.id.button_clear).setOnClickListener(this);
        mRootView.findViewById(R.id.button_ok).setOnClickListener(this);
        mRootView.findViewById(R.id.img_endTime).setOnClickListener(this);
        mRootView.findViewById(R.id.img_stratTime).setOnClickListener(this);
        mTvStartTime = (TextView) mRootView.findViewById(R.id.tv_from);
        mTvStartTime.setOnClickListener(this);
        mTvEndTime = (TextView) mRootView.findViewById(R.id.tv_to);
        mTvEndTime.setOnClickListener(this);
        //时间
        mRootView.findViewById(R.id.btnTime1).setOnClickListener(this);
        mRootView.findViewById(R.id.btnTime2).setOnClickListener(this);
        mRootView.findViewById(R.id.btnTime3).setOnClickListener(this);
        mRootView.findViewById(R.id.btnTime4).setOnClickListener(this);
        mRootView.findViewById(R.id.btnTime5).setOnClickListener(this);
        mRootView.findViewById(R.id.btnTime6).setOnClickListener(this);
        mRootView.findViewById(R.id.btnTime7).setOnClickListener(this);
        mRootView.findViewById(R.id.btnTime8).setOnClickListener(this);
        mRootView.findViewById(R.id.btnTime9).setOnClickListener(this);
        mRootView.findViewById(R.id.btnTime10).setOnClickListener(this);
        //时段
        mRootView.findViewById(R.id.btnTs0).setOnClickListener(this);
        mRootView.findViewById(R.id.btnTs1).setOnClickListener(this);
        mRootView.findViewById(R.id.btnTs2).setOnClickListener(this);
        mRootView.findViewById(R.id.btnTs3).setOnClickListener(this);
        mRootView.findViewById(R.id.btnTs4).setOnClickListener(this);
        //推迟
        mChkStart = (CheckBox) mRootView.findViewById(R.id.checkBox_start);
        mChkEnd = (CheckBox) mRootView.findViewById(R.id.checkBox_end);
        mRootView.findViewById(R.id.btn_post1).setOnClickListener(this);
        mRootView.findViewById(R.id.btn_post2).setOnClickListener(this);
        mRootView.findViewById(R.id.btn_post3).setOnClickListener(this);
        mRootView.findViewById(R.id.btn_post4).setOnClickListener(this);
        mRootView.findViewById(R.id.btn_post5).setOnClickListener(this);
        mRootView.findViewById(R.id.btn_post6).setOnClickListener(this);
        mRootView.findViewById(R.id.btn_post7).setOnClickListener(this);
        mRootView.findViewById(R.id.btn_post8).setOnClickListener(this);
        mRootView.findViewById(R.id.btn_post9).setOnClickListener(this);
        mRootView.findViewById(R.id.btn_post10).setOnClickListener(this);
        //闹钟
        mRootView.findViewById(R.id.img_delAlarm).setOnClickListener(this);
        mRootView.findViewById(R.id.img_delRepeat).setOnClickListener(this);
        mTvAlarm = (TextView) mRootView.findViewById(R.id.tv_alarm);
        mTvAlarm.setOnClickListener(this);
        //循环
        mTvRepeat = (TextView) mRootView.findViewById(R.id.tv_repeat);
        mTvRepeat.setOnClickListener(this);

        // Restored values override those given to newInstance; mCallBack is not part of the saved
        // state.
        if (savedInstanceState != null) {
            mTimes = savedInstanceState.getString(KEY_TIMES);
            mRecur = savedInstanceState.getString(KEY_RECUR);
            mAlarm = savedInstanceState.getString(KEY_ALARM);
            mIsSetDateTimeStart = savedInstanceState.getBoolean(KEY_IS_START);
            mDisAlarm = savedInstanceState.getBoolean(KEY_DIS_ALARM);
            mDisRecur = savedInstanceState.getBoolean(KEY_DIS_RECUR);
            // Child dialogs reopened by the fragment manager are found by the tags used in show
            // and pointed at this instance, so their results reach it.
            Fragment dateTimeFrag = getFragmentManager().findFragmentByTag(KEY_DATE_TIME_FRAG);
            if (dateTimeFrag != null) {
                ((DateTimeSetFragment) dateTimeFrag).setListener(this);
            }
            Fragment alarmFrag = getFragmentManager().findFragmentByTag(KEY_ALARM_FRAG);
            if (alarmFrag != null) {
                ((AlarmSetDialog) alarmFrag).setListener(this);
            }
            Fragment recurFrag = getFragmentManager().findFragmentByTag(KEY_RECU_FRAG);
            if (recurFrag != null) {
                ((RecurSetFragment) recurFrag).setOnRecurSetListener(this);
            }
        }

        // Runs after restoration so the labels match the restored strings.
        initDateTime();
        // When neither row is shown, their text is never loaded and the title switches to the
        // start/end heading.
        if (mDisAlarm || mDisRecur) {
            if (mDisAlarm) {
                initAlarm();
            }
            if (mDisRecur) {
                initRecur();
            }
        } else {
            ((TextView) mRootView.findViewById(R.id.tv_title)).setText(R.string.startEndTime);
        }
        // The separator is shown when at least one of the two rows is.
        mRootView.findViewById(R.id.v_alarm).setVisibility(mDisAlarm || mDisRecur ? View.VISIBLE : View.GONE);
        mRootView.findViewById(R.id.ly_alarm).setVisibility(mDisAlarm ? View.VISIBLE : View.GONE);
        mRootView.findViewById(R.id.ly_recur).setVisibility(mDisRecur ? View.VISIBLE : View.GONE);
        return mRootView;
    }

    @Override
    public void onDateTimeSet(String dateTimeStr) {
        if (mIsSetDateTimeStart) {
            // The flag set in openDateSetWin decides which half the picked string replaces;
            // setDateTimeOfterPicker then fills the other half and keeps the order.
            mStart = DateTime.parseDateTime(dateTimeStr);
        } else {
            mEnd = DateTime.parseDateTime(dateTimeStr);
        }
        setDateTimeOfterPicker();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // With the listener dropped, a later sumbit calls nothing instead of a listener from the
        // old host.
        mCallBack = null;
    }

    @Override
    public void onRecurSeted(String valueStr) {
        mRecur = valueStr;
        initRecur();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves everything onCreateView reads back; mStart and mEnd are rebuilt from mTimes
        // instead.
        outState.putString(KEY_TIMES, mTimes);
        outState.putString(KEY_ALARM, mAlarm);
        outState.putString(KEY_RECUR, mRecur);
        outState.putBoolean(KEY_IS_START, mIsSetDateTimeStart);
        outState.putBoolean(KEY_DIS_ALARM, mDisAlarm);
        outState.putBoolean(KEY_DIS_RECUR, mDisRecur);
    }

    /**
     * 定义时间段设置回调接口
     */
    public interface OnTimesSetListener {
        /**
         * times is the "start~end" string or empty; recur and alarm are empty when none is set.
         */
        void onTimesSet(String times, String recur, String alarm);
    }

}
