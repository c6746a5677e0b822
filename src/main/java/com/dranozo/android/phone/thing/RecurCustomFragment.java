/*
 * Builds a custom recurrence rule string in a dialog and hands it to a listener on OK.
 * onCreateView finds the views and reads the display density, then init() creates the weekday and
 * month-day toggle buttons and wires the spinners. Every toggle, spinner or checkbox change calls
 * setRrecur. setRrecur picks a builder by the frequency spinner's position, rewrites the shared
 * mRecurr (for example "FREQ=WEEKLY;INTERVAL=1;BYDAY=MO,WE;"), then shows a parsed explanation or
 * the parse error. The week, month and year rows are shown or hidden by the frequency and
 * month-type spinners, and ok() passes mRecurr on as it stands.
 */
package com.dranozo.android.phone.thing;

import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.dranozo.android.phone.utils.AppUtils;
import com.dranozo.android.phone487.R;
import com.dranozo.entity.RecurRule;
import com.dranozo.utils.DateTime;

import java.text.DateFormatSymbols;
import java.util.Arrays;
import java.util.Calendar;

public class RecurCustomFragment extends DialogFragment implements View.OnClickListener {
    private OnRecurCustomListener mListener;
    private LinearLayout mLyWeekDay;
    /**
     * mLyMonthWeek and mLyMonthDay are also switched by setVisibilityByMonthType when the month
     * type changes.
     */
    private LinearLayout mLyMonthType,mLyMonthWeek,mLyMonthDay,mLyMonths;//setVisibilityByType控制
    private GridLayout mGdMonthDay;
    private TextView mTextExplain;
    private CheckBox mChkLastDay;

    /**
     * Set in onCreateView before init() so every dp size in the button builders can be multiplied
     * by it; at density 2.0 a 35 dp day button is 70 px wide.
     */
    private float scale;//尺寸密度
    /**
     * Last rule built by setRrecur; ok() sends it unchanged whether or not RecurRule accepted it.
     */
    private String mRecurr = "";//循环正则
    private Spinner mSpTypeNum, mSpType, mSpMonthWeekno, mSpMonthWeek, mSpMonthType, mSpMonthNo;

    public RecurCustomFragment() {

    }

    //每月BYMONTHDAY 取选择的每日的标签值="1"
    private String getByMonthDayStr() {
        // Grid child i stands for day i+1, so the grid must hold the 31 day views first and in
        // order, as initMonthDayBtn adds them. Days 1 and 15 tagged "1" plus the last-day box give
        // "BYMONTHDAY=1,15,-1;"; with nothing picked no BYMONTHDAY part is produced at all.
        StringBuilder bYMONTHDAY = new StringBuilder();
        for (int i = 0; i < 31; i++) {//从每月第1天到31天遍历
            View textView = mGdMonthDay.getChildAt(i);
            if ("1".equals(textView.getTag().toString())) {
                bYMONTHDAY.append((i + 1) + ",");
            }
        }
        if (mChkLastDay.isChecked()) {
            bYMONTHDAY.append("-1" + ",");
        }

        // The substring drops the trailing comma that the loop leaves after the last entry.
        String result =
                (bYMONTHDAY.length() < 1 ? "" :
                        "BYMONTHDAY=" + bYMONTHDAY.substring(0, bYMONTHDAY.length() - 1).toString() + ";");
        return result;
    }

    //每月 选择的第几周BYDAY=&第几天
    private String getByWeekStr() {
        // Spinner positions 0 to 4 become ordinals 1 to 5, and any later position becomes -1, the
        // last such weekday of the month. Position 2 with weekday position 3 gives "BYDAY=3WE;";
        // position 5 gives "BYDAY=-1WE;".
        int weekno = mSpMonthWeekno.getSelectedItemPosition();
        weekno = weekno < 5 ? ++weekno : -1;
        return "BYDAY=" + weekno + getWeekDay(mSpMonthWeek.getSelectedItemPosition()) + ";";
    }

    //正则类型&间隔
    private String getFreqInterval(RecurRule.FreqType freqType) {
        // The interval is the spinner position plus one, because initSpin fills it with 1 to 365;
        // position 1 with WEEKLY gives "FREQ=WEEKLY;INTERVAL=2;".
        return "FREQ=" + freqType.name() + ";" + "INTERVAL=" + (mSpTypeNum.getSelectedItemPosition() + 1) + ";";
    }

    private void init() {
        // The toggle builders need scale and the containers from onCreateView. Their preselects
        // already call setRrecur before initSpin gives the spinners adapters, and any parse error
        // at that point only lands in the explanation text.
        initWeekDaytn();
        initMonthDayBtn();
        initSpin();
    }

    //每月每一天
    private void initMonthDayBtn() {
        // Sizes are dp times scale. Each tag starts as "0", and today's day of month is toggled to
        // "1" so the grid opens with today picked.
        int btn_width = (int) (35 * scale);
        int margin = (int) (5 * scale);
        int crtDay = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        //循环添加每一天选择按钮
        for (int i = 1; i < 31 + 1; i++) {
            TextView textView = new TextView(getContext());
            textView.setText("" + i);
            //标签为1-在选中，=0-未选中
            textView.setTag("0");
            textView.setTextSize(13);
            textView.setClickable(true);
            textView.setTextColor(Color.BLACK);
            textView.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(btn_width, btn_width);
            GridLayout.LayoutParams params = new GridLayout.LayoutParams(lp);
            params.rightMargin = margin;
            params.topMargin = margin;
            params.bottomMargin = margin;
            textView.setLayoutParams(params);
            textView.setOnClickListener((new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onWeekMonthDayClick(v, false);
                }
            }));
            // Children are added in day order, which getByMonthDayStr relies on to map a child
            // index to its day number.
            mGdMonthDay.addView(textView);
            //当前日被选中
            if (i == crtDay) {
                // Toggling through onWeekMonthDayClick rather than setting the tag directly keeps
                // the background, text colour and tag in step.
                onWeekMonthDayClick(textView, false);
            }
        }
    }

    //初始下拉框
    private void initSpin() {
        //类型下拉-适配变换
        mSpType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                setRrecur();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        //间隔下拉
        String[] strings_type_num = new String[365];
        // Interval choices run from 1 to 365; getFreqInterval adds one to the position to get the
        // value.
        for (int i = 0; i < 365; i++) {
            strings_type_num[i] = String.valueOf(i + 1);
        }

        ArrayAdapter<String> adapterTypeNum =
                new AppUtils().createSpinnerAdapter(this.getContext(), strings_type_num, false);
        adapterTypeNum.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpTypeNum.setAdapter(adapterTypeNum);
        mSpTypeNum.setSelection(0);
        mSpTypeNum.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                setRrecur();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        //时间类型下拉
        Resources res = getResources();
        ArrayAdapter<String> adapterType =
                new AppUtils().createSpinnerAdapter(this.getContext(), res.getStringArray(R.array.date_type),
                        false);
        adapterType.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpType.setAdapter(adapterType);
        //时间类型变换
        mSpType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                setVisibilityByType(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        //每月类型下拉-适配变换
        ArrayAdapter<String> adapterMonthType =
                new AppUtils().createSpinnerAdapter(this.getContext(), res.getStringArray(R.array.month_type),
                        false);
        adapterMonthType.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpMonthType.setAdapter(adapterMonthType);
        // Month type position 0 means nth weekday and any other position means day of month, as
        // setMonthFreq and setYearFreq read it.
        mSpMonthType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                setVisibilityByMonthType(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        //每月第几周
        ArrayAdapter<String> adapterWeekno =
                new AppUtils().createSpinnerAdapter(this.getContext(), res.getStringArray(R.array.week_no),
                        false);
        adapterWeekno.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpMonthWeekno.setAdapter(adapterWeekno);
        mSpMonthWeekno.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                setRrecur();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        //每月星期几
        DateFormatSymbols dfs = new DateFormatSymbols();
        // getWeekdays is indexed from Calendar.SUNDAY (1) to Calendar.SATURDAY (7). Copying
        // indices 1 to 7 makes spinner position 0 Sunday, matching getWeekDay's SU at 0.
        String[] weeks = dfs.getWeekdays();
        String[] zhWeeks = new String[]{weeks[1], weeks[2], weeks[3], weeks[4], weeks[5], weeks[6], weeks[7]};
        ArrayAdapter<String> adapterWeek =
                new AppUtils().createSpinnerAdapter(this.getContext(), zhWeeks, false);
        adapterWeek.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpMonthWeek.setAdapter(adapterWeek);
        mSpMonthWeek.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                setRrecur();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        //几月
        DateFormatSymbols dfsm = new DateFormatSymbols();
        // Position 0 is January, so setYearFreq adds one to form BYMONTH.
        String[] months = Arrays.copyOf(dfsm.getMonths(), 12);
        ArrayAdapter<String> adapterMonthNo =
                new AppUtils().createSpinnerAdapter(this.getContext(), months, false);
        adapterMonthNo.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpMonthNo.setAdapter(adapterMonthNo);
        mSpMonthNo.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                setRrecur();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    //每周星期
    private void initWeekDaytn() {
        // Buttons follow the order of R.array.calendar_week, and setWeekFreq maps child i to
        // getWeekDay(i) starting with Sunday, so that array must begin on Sunday for the codes to
        // be right.
        int width = (int) (33 * scale);

        Calendar c = Calendar.getInstance();
        // The button whose index equals this value for today starts selected.
        int weekdayIdx = DateTime.getDayOfWeek(c).value();

        String[] week_name = getResources().getStringArray(R.array.calendar_week);
        int margin = (int) (4 * scale);

        for (int i = 0; i < week_name.length; i++) {
            TextView textView = new TextView(getContext());
            textView.setText(week_name[i]);
            textView.setTag("0");
            textView.setTextSize(13);
            textView.setClickable(true);
            textView.setTextColor(Color.BLACK);
            textView.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams LParams =
                    new LinearLayout.LayoutParams(width, width);
            LParams.setMargins(margin, margin, margin, margin);//4个参数按顺序分别是左上右下
            textView.setLayoutParams(LParams);
            textView.setOnClickListener((new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onWeekMonthDayClick(v, true);
                }
            }));
            mLyWeekDay.addView(textView);
            if (i == weekdayIdx) {
                onWeekMonthDayClick(textView, true);
            }
        }
    }

    public static RecurCustomFragment newInstance(OnRecurCustomListener listen) {
        // Stores the listener that ok() will call; setOnRecurCustomListener can replace it later.
        RecurCustomFragment fragment = new RecurCustomFragment();
        fragment.mListener = listen;
        return fragment;
    }

    private void ok() {
        // With no listener, or after onDetach has cleared it, the rule is dropped and the dialog
        // only closes.
        if (mListener != null) {
            mListener.onRecurSeted(mRecurr);
        }
        dismiss();
    }

    //选择星期几&每月的哪一天-点击事件
    private void onWeekMonthDayClick(View v, boolean isWeekDay) {
        // The tag is the selection state that setWeekFreq and getByMonthDayStr read. "1" means
        // selected, so a second tap removes the round background, restores black text and sets
        // "0"; the rule is rebuilt after every toggle.
        TextView textView = (TextView) v;
        boolean twoClicked = ("1".equals(textView.getTag().toString()));

        textView.setBackgroundResource(twoClicked ? 0 : R.drawable.round);
        textView.setTextColor(twoClicked ? Color.BLACK : Color.WHITE);
        textView.setTag(twoClicked ? "0" : "1");
        setRrecur();
    }

    //设置每月正则：一个月几号&每几月还是第几周  BYDAY,BYMONTHDAY
    private void setMonthFreq() {
        // Month type position 0 builds an nth-weekday part and any other position builds a
        // day-of-month list. Interval 1 with days 5 and 20 gives
        // "FREQ=MONTHLY;INTERVAL=1;BYMONTHDAY=5,20;".
        String byPart = (mSpMonthType.getSelectedItemPosition() == 0)
                ?
                getByWeekStr()
                :
                getByMonthDayStr();
        mRecurr = getFreqInterval(RecurRule.FreqType.MONTHLY) + byPart;
    }

    //日期正则设置
    private void setRrecur() {
        // Positions 0 to 3 of the frequency spinner are daily, weekly, monthly and yearly; any
        // other position leaves mRecurr as it was.
        switch (mSpType.getSelectedItemPosition()) {
            case 0:
                mRecurr = getFreqInterval(RecurRule.FreqType.DAILY);
                break;
            case 1:
                setWeekFreq();
                break;
            case 2:
                setMonthFreq();
                break;
            case 3:
                setYearFreq();
                break;
            default:
                break;
        }
        //判断是否可用的正则
        try {
            RecurRule recurRule = new RecurRule(mRecurr);
            ThingHelper helper = new ThingHelper();
            String explain = helper.getRecurrenceRuleExplain(getContext(), recurRule, false);
            mTextExplain.setText(explain);
        } catch (Exception e) {
            mTextExplain.setText(e.getMessage());
        }
    }

    //隐藏每月or每的时间输入
    private void setVisibilityByMonthType(int typeight) {
        // Frequency positions above 1 (monthly and yearly) are the only ones that use these rows;
        // at daily or weekly both stay hidden whatever the month type.
        boolean is_everyMonth = mSpType.getSelectedItemPosition() > 1;
        mLyMonthWeek.setVisibility(is_everyMonth && typeight == 0 ? View.VISIBLE : View.GONE);
        mLyMonthDay.setVisibility(is_everyMonth && typeight == 1 ? View.VISIBLE : View.GONE);
        setRrecur();
    }

    //显示每周或每月或每年控件
    private void setVisibilityByType(int type) {
        // Position 1 shows the weekday row, 2 and 3 show the month-type row, and only 3 shows the
        // month-of-year row. The two month rows follow the current month type, so switching
        // frequency keeps them consistent.
        mLyWeekDay.setVisibility(type == 1 ? View.VISIBLE : View.GONE);
        mLyMonthType.setVisibility(type > 1 ? View.VISIBLE : View.GONE);
        mLyMonths.setVisibility(type == 3 ? View.VISIBLE : View.GONE);
        boolean bymonth = mSpMonthType.getSelectedItemPosition() > 0;
        mLyMonthWeek.setVisibility(!bymonth && type > 1 ? View.VISIBLE : View.GONE);
        mLyMonthDay.setVisibility(bymonth && type > 1 ? View.VISIBLE : View.GONE);
        setRrecur();
    }

    //每周正则设置
    private void setWeekFreq() {
        StringBuilder bYDAY = new StringBuilder();
        // Only the first seven children are read, child i giving getWeekDay(i). Monday and
        // Wednesday selected with interval 1 give "FREQ=WEEKLY;INTERVAL=1;BYDAY=MO,WE;"; with none
        // selected no BYDAY part is added.
        for (int i = 0; i < 7; i++) {
            View textView = mLyWeekDay.getChildAt(i);
            if ("1".equals(textView.getTag().toString())) {
                bYDAY.append(getWeekDay(i) + ",");
            }
        }
        mRecurr = getFreqInterval(RecurRule.FreqType.WEEKLY)
                + (bYDAY.length() > 0
                ? ("BYDAY=" + bYDAY.substring(0, bYDAY.length() - 1) + ";")
                : "");
    }

    //每年
    private void setYearFreq() {
        // Uses the same by-part choice as setMonthFreq, preceded by BYMONTH from the month
        // spinner. March with the 2nd Sunday gives "FREQ=YEARLY;INTERVAL=1;BYMONTH=3;BYDAY=2SU;".
        String byPart = (mSpMonthType.getSelectedItemPosition() == 0)
                ?
                getByWeekStr()
                :
                getByMonthDayStr();
        mRecurr = getFreqInterval(RecurRule.FreqType.YEARLY)
                +
                "BYMONTH=" + (mSpMonthNo.getSelectedItemPosition() + 1) + ";" + byPart;
    }

    //星期序号转英文缩写
    private String getWeekDay(int index) {
        // Index 0 is Sunday through 6 for Saturday, the order shared by the weekday buttons and
        // the weekday spinner; any other index yields an empty code.
        switch (index) {
            case 0:
                return "SU";
            case 1:
                return "MO";
            case 2:
                return "TU";
            case 3:
                return "WE";
            case 4:
                return "TH";
            case 5:
                return "FR";
            case 6:
                return "SA";
            default:
                return "";
        }
    }

    public void setOnRecurCustomListener(OnRecurCustomListener listen) {
        mListener = listen;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // The title bar is removed before inflating; the layout's own title text is built from two
        // strings.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = inflater.inflate(R.layout.recur_custom_fragment, container, false);

        TextView tvTitle = (TextView) view.findViewById(R.id.textView_title);
        tvTitle.setText(getString(R.string.custom) + getString(R.string.recur));
        mLyWeekDay = (LinearLayout) view.findViewById(R.id.ly_week_day);
        mLyMonthType = (LinearLayout) view.findViewById(R.id.ly_month_type);
        mLyMonthWeek = (LinearLayout) view.findViewById(R.id.ly_month_week);
        mLyMonthDay = (LinearLayout) view.findViewById(R.id.ly_month_day);
        mLyMonths = (LinearLayout) view.findViewById(R.id.ly_months);
        mGdMonthDay = (GridLayout) view.findViewById(R.id.gd_month_day);
        mTextExplain = (TextView) view.findViewById(R.id.textView_explain);
        mChkLastDay = (CheckBox) view.findViewById(R.id.chk_last_day);
        mChkLastDay.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setRrecur();
            }
        });
        view.findViewById(R.id.btn_cancel).setOnClickListener(this);
        view.findViewById(R.id.btn_ok).setOnClickListener(this);

        // The spinners must be found before init(), because the toggle preselects there already
        // call setRrecur, which reads them.
        mSpTypeNum = (Spinner) view.findViewById(R.id.sp_type_num);
        mSpType = (Spinner) view.findViewById(R.id.sp_type);
        mSpMonthWeekno = (Spinner) view.findViewById(R.id.sp_month_weekno);
        mSpMonthWeek = (Spinner) view.findViewById(R.id.sp_month_week);
        mSpMonthType = (Spinner) view.findViewById(R.id.sp_month_type);
        mSpMonthNo = (Spinner) view.findViewById(R.id.sp_month_no);

        // Density is read here because init() sizes every generated button with it.
        DisplayMetrics dm = new DisplayMetrics();
        this.getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        scale = dm.density;
        init();

        return view;
    }

    @Override
    public void onClick(View view) {
        // Cancel closes without calling the listener; OK sends the current rule.
        int id = view.getId();
        if (id == R.id.btn_cancel) {
            dismiss();
        } else if (id == R.id.btn_ok) {
            ok();
        }

    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Once the listener is cleared on detach, a later ok() only dismisses.
        mListener = null;
    }

    /**
     * Receives the rule text that ok() hands over, in the FREQ=...;INTERVAL=...; form built by
     * setRrecur.
     */
    public interface OnRecurCustomListener {
        void onRecurSeted(String rrStr);
    }
}
