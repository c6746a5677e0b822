/*
 * A dialog for choosing a recurrence rule string and an end condition, reporting their
 * concatenation to an OnRecurSetListener. newInstance normalizes the incoming rule into mRecurStr
 * and splits its end part into mEndStr. onCreateView then builds one radio button per preset, each
 * tagged with its normalized rule, and checks the one matching mRecurStr. The custom-rule and
 * end-condition child dialogs report back through onRecurSeted and onRecurEndSeted. ok() joins the
 * checked button's tag with mEndStr, while clear() sends an empty string.
 */
package com.dranozo.android.phone.thing;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.dranozo.android.phone487.R;
import com.dranozo.entity.RecurRule;
import com.dranozo.utils.DateTime;

import java.util.Calendar;

import app.ui.DensityUtil;

public class RecurSetFragment extends DialogFragment implements View.OnClickListener,
        RecurEndSetFragment.OnRecurEndSetedListener, RecurCustomFragment.OnRecurCustomListener {

    private static final String KEY_RECUR_STR = "recurStr";
    private static final String KEY_START_TIME = "startTime";
    private static final String KEY_END_STR = "endStr";
    private static final String KEY_END_FRAG = "endFrag";
    private static final String KEY_CUSTOM_FRAG = "customFrag";

    private RadioGroup mRadioGroup;
    private TextView mTextViewEnd;
    /**
     * Presets are iterated in this order, but each button is inserted at index 0, so the dialog
     * lists them bottom-up with DAILY on top and YEARLY last.
     */
    private final String rruleStr[] = {"FREQ=YEARLY;","FREQ=MONTHLY;", "FREQ=WEEKLY;", "FREQ=WEEKLY;BYDAY=MO,TU,WE,TH,FR;", "FREQ=DAILY;"};


    // 当前重复字符串
    private String mRecurStr="";

    // 当前结束字符串
    private String mEndStr="";
    /**
     * Must be set before any RecurRule is built, because setRecuStr and getRadioButton copy it
     * into each rule.
     */
    private Calendar mStartTime = null;
    /**
     * Holds 20 px only until onCreate replaces it with 10 dp converted to pixels.
     */
    private int mPadding = 20;

    private OnRecurSetListener mListener;

    /**
     * When no rule is given, the weekday preset is used and its end part comes from
     * RecurRule.extractEndStr. When editing, an unparseable rule returns early with mRecurStr and
     * mEndStr still empty. Otherwise UNTIL takes precedence over COUNT, and a rule with neither
     * leaves the end string empty.
     */
    public static RecurSetFragment newInstance(OnRecurSetListener listener, Calendar startTime, String ruleStr) {
        RecurSetFragment fragment = new RecurSetFragment();
        fragment.mListener = listener;
        // Assigned before setRecuStr runs so the parsed rule receives the start time.
        fragment.mStartTime = startTime;
        if (ruleStr == null || ruleStr.isEmpty()) {
            // 新加重复时
            fragment.setRecuStr("FREQ=WEEKLY;BYDAY=MO,TU,WE,TH,FR;");
            fragment.setEndDef("FREQ=WEEKLY;BYDAY=MO,TU,WE,TH,FR;");
        } else {
            // 编辑已设重复时
            RecurRule recur = fragment.setRecuStr(ruleStr);
            if(recur==null){
                return fragment;
            }
            if (recur.getUntil() != null) {
                fragment.mEndStr = "UNTIL=" + DateTime.formatCompact(DateTime.toUtc(recur.getUntil()), true) + ";";
            } else if (recur.getCount() > 0) {
                // For example, a count of 5 becomes "COUNT=5;", the form initEnd later strips back
                // to "5".
                fragment.mEndStr = "COUNT=" + recur.getCount() + ";";
            }
        }
        return fragment;
    }

    // 初始化重复设置选项列表
    private void initRecurRadioList() {
        // Records whether mRecurStr matched a preset, so a non-preset rule can be given its own
        // button afterwards.
        boolean isFind = false;
        ThingHelper helper = new ThingHelper();
        Context context = this.getContext();
        for (String recurStr : rruleStr) {
            if (!recurStr.trim().isEmpty()) {
                RadioButton radioButton = this.getRadioButton(recurStr, context, helper);
                if (radioButton != null) {
                    this.mRadioGroup.addView(radioButton, 0);
                    // Both the tag and mRecurStr are produced as getRuleStr(false) plus ";", so
                    // equivalent rules written differently still match.
                    if (this.mRecurStr.equals(radioButton.getTag().toString())) {
                        radioButton.setChecked(true);
                        isFind=true;
                    }
                }
            }
        }
        // An existing custom rule gets an extra button at the top, checked, so the dialog opens
        // showing it.
        if (!this.mRecurStr.isEmpty() && !isFind) {
            // 设置了不属于预设的重复
            RadioButton radioButton = this.getRadioButton(this.mRecurStr, context, helper);
            if (radioButton != null) {
                this.mRadioGroup.addView(radioButton, 0);
                radioButton.setChecked(true);
            }

        }
    }

    //根据重复rrule值获取RadioButton
    private RadioButton getRadioButton(String recurStr, Context context, ThingHelper helper) {
        // A rule that fails to parse yields null, and every caller then skips adding a button.
        RecurRule rule;
        try {
            rule = new RecurRule(recurStr);
            rule.setStartTime(this.mStartTime);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        RadioButton radioButton = new RadioButton(context);
        radioButton.setText(helper.getRecurrenceRuleExplain(context, rule, false));
        radioButton.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        radioButton.setPadding(0, mPadding, 0, mPadding);
        // The tag is the value that ok() and onSaveInstanceState read back as the chosen rule.
        radioButton.setTag(rule.getRuleStr(false)+";");
        return radioButton;
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.btn_cancel:
                dismiss();
                break;
            case R.id.btn_clear:
                clear();
                break;
            case R.id.btn_ok:
                ok();
                break;
            case R.id.ly_addCus:
                openCustomRecur();
                break;
            case R.id.ly_end:
                openEndRecur();
                break;
        }
    }

    //自定义重复
    private void openCustomRecur() {
        RecurCustomFragment fragment = RecurCustomFragment.newInstance(RecurSetFragment.this);
        fragment.show(this.getActivity().getSupportFragmentManager(), KEY_CUSTOM_FRAG);
    }


    //设置结束条件
    private void openEndRecur() {
        // Passes a calendar one year after the current moment, together with the current end
        // string, to the end-condition dialog.
        Calendar calMax = Calendar.getInstance();
        calMax.add(Calendar.YEAR, 1);
        RecurEndSetFragment fragment = RecurEndSetFragment.newInstance(RecurSetFragment.this, mEndStr, calMax);
        fragment.show(this.getActivity().getSupportFragmentManager(), KEY_END_FRAG);
    }


    /**
     * Reads the rule from the checked button's tag rather than from mRecurStr, because checking a
     * button does not update mRecurStr.
     */
    private void ok() {
        // When no button is checked the current mRecurStr is kept.
        View checked = this.mRadioGroup.findViewById(this.mRadioGroup.getCheckedRadioButtonId());
        if (checked != null) {
            this.mRecurStr = checked.getTag().toString();
        }

        if (this.mListener != null) {
            // For example, "FREQ=DAILY;" plus "COUNT=5;" is delivered as "FREQ=DAILY;COUNT=5;",
            // and with no end condition only the rule is sent.
            this.mListener.onRecurSeted(mRecurStr + this.mEndStr);
        }
        dismiss();
    }

    private void clear() {
        if (this.mListener != null) {
            // The listener receives an empty string on clear.
            this.mListener.onRecurSeted("");
        }
        dismiss();
    }


    private void setEndDef(String recurStr) {
        this.mEndStr = RecurRule.extractEndStr(recurStr);
    }


    /**
     * On a parse failure mRecurStr keeps its previous value and null is returned, which callers
     * treat as "ignore this rule".
     */
    private RecurRule setRecuStr(String ruleStr) {
        try {
            RecurRule rule = new RecurRule(ruleStr);
            rule.setStartTime(this.mStartTime);
            this.mRecurStr = rule.getRuleStr(false) + ";";
            return rule;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }


    private void initEnd() {
        if (this.mEndStr.startsWith("COUNT")) {
            // Both "COUNT=" and "UNTIL=" are 6 characters long, and the final character is assumed
            // to be ";". So substring(6, length - 1) turns "COUNT=5;" into "5".
            this.mTextViewEnd.setText(this.mEndStr.substring(6, this.mEndStr.length() - 1) + getString(R.string.numberOfTime) + getString(R.string.after));
        } else if (this.mEndStr.startsWith("UNTIL")) {
            try {
                Calendar end = DateTime.toLocal(DateTime.parseCompact(this.mEndStr.substring(6, this.mEndStr.length() - 1)));
                this.mTextViewEnd.setText(DateTime.formatDate(end));
            } catch (Exception ex) {
                // An UNTIL value that cannot be parsed is shown as the "never" text instead of
                // failing.
                this.mTextViewEnd.setText(getString(R.string.never_no));
            }
        } else {
            this.mTextViewEnd.setText(getString(R.string.never_no));
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = inflater.inflate(R.layout.recur_set_fragment, container, false);
        view.findViewById(R.id.btn_cancel).setOnClickListener(this);
        view.findViewById(R.id.btn_ok).setOnClickListener(this);
        view.findViewById(R.id.ly_addCus).setOnClickListener(this);
        view.findViewById(R.id.ly_end).setOnClickListener(this);
        view.findViewById(R.id.btn_clear).setOnClickListener(this);
        this.mTextViewEnd = (TextView) view.findViewById(R.id.textView_end);
        this.mRadioGroup = (RadioGroup) view.findViewById(R.id.radioGroup);
        // Buttons are created and checked before the change listener is attached. Otherwise the
        // initial check would run setEndDef and overwrite the end condition taken from the edited
        // rule.
        this.initRecurRadioList();
        //选择时设置结束条件为默认
        this.mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                RadioButton rb = group.findViewById(group.getCheckedRadioButtonId());

                // Any check made after this point, including one made by onRecurSeted, replaces
                // mEndStr with the default end part of the checked rule.
                setEndDef(rb.getTag().toString());
                initEnd();
            }
        });
        this.initEnd();
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        View checked = mRadioGroup.findViewById(mRadioGroup.getCheckedRadioButtonId());
        // Falls back to mRecurStr when nothing is checked, matching the behavior of ok().
        String recurr = checked != null ? checked.getTag().toString() : mRecurStr;
        outState.putString(KEY_RECUR_STR, recurr);
        // Stored as ISO text and parsed back with DateTime.parseDateTime in onCreate.
        outState.putString(KEY_START_TIME, DateTime.formatIso(mStartTime));
        outState.putString(KEY_END_STR, mEndStr);

    }

    public void setOnRecurSetListener(OnRecurSetListener listener) {
        this.mListener = listener;
    }

    /**
     * Receives the rule built in the custom dialog. Empty or unparseable rules change nothing.
     * Otherwise mRecurStr is updated first and used to find an equal existing button.
     */
    @Override
    public void onRecurSeted(String ruleStr) {
        if (ruleStr == null || ruleStr.isEmpty()) {
            return;
        }
        if (this.setRecuStr(ruleStr) == null) {
            return;
        }
        int count = this.mRadioGroup.getChildCount();
        for (int i = 0; i < count; i++) {
            View view = this.mRadioGroup.getChildAt(i);
            // Compares against the normalized rule so an existing button is checked instead of
            // adding a duplicate.
            if (view.getTag().toString().equals(this.mRecurStr)) {
                ((RadioButton) view).setChecked(true);
                return;
            }
        }

        // The raw string is passed, but getRadioButton normalizes it for the tag, so the new
        // button's tag equals mRecurStr.
        RadioButton radioButton = this.getRadioButton(ruleStr, this.getContext(), new ThingHelper());
        if (radioButton != null) {
            this.mRadioGroup.addView(radioButton, 0);
            radioButton.setChecked(true);
        }
    }

    /**
     * After recreation, this restores the saved strings and start time. It also re-registers this
     * fragment as the callback of any child dialog still present under the end or custom tags, so
     * their results reach the new instance.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            this.mRecurStr = savedInstanceState.getString(KEY_RECUR_STR);
            this.mStartTime = DateTime.parseDateTime(savedInstanceState.getString(KEY_START_TIME));
            this.mEndStr = savedInstanceState.getString(KEY_END_STR);
            RecurEndSetFragment endFragment = (RecurEndSetFragment) this.getActivity().getSupportFragmentManager().findFragmentByTag(KEY_END_FRAG);
            if (endFragment != null) {
                endFragment.setOnRecurEndSetedListener(this);
            }
            RecurCustomFragment customFragment = (RecurCustomFragment) this.getActivity().getSupportFragmentManager().findFragmentByTag(KEY_CUSTOM_FRAG);
            if (customFragment != null) {
                customFragment.setOnRecurCustomListener(this);
            }
        }
        this.mPadding = DensityUtil.dpToPx(getContext(), 10.0F);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the listener here means ok() and clear() only dismiss the dialog once it is
        // detached.
        this.mListener = null;
    }

    @Override
    public void onRecurEndSeted(String endStr) {
        // The end string is stored exactly as received and only redisplayed; it is validated
        // nowhere here.
        this.mEndStr = endStr;
        this.initEnd();
    }

    /**
     * Receives the combined rule-plus-end string, or an empty string when the user clears the
     * recurrence.
     */
    public interface OnRecurSetListener {
        void onRecurSeted(String recurStr);
    }
}
