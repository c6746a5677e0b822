/*
 * A dialog that lets the user pick a reminder rule and reports it through AlarmSetListener.
 * onCreateView inflates the layout and fills a radio group from the preset rules; each option is
 * described by AlarmHelper.describeTrigger and tagged with its full rule string. Checking an
 * option, clearing, or getting a rule back from the custom-rule dialog all end in confirm, which
 * passes selectedTrigger to the listener and dismisses. The selection survives recreation through
 * the saved state, and a custom-rule dialog still shown afterwards gets this fragment back as its
 * listener.
 */
package alarm.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.dranozo.android.phone.account.AlarmSetActivity;
import com.dranozo.android.phone487.R;

import app.ui.DensityUtil;

public class AlarmSetDialog extends DialogFragment implements CustomTriggerDialog.CustomTriggerListener, View.OnClickListener {

    /**
     * 定义闹钟时间设置的回调接口
     */
    public interface AlarmSetListener {
        /**
         * 当用户完成选择时返回所选的提醒规则
         */
        void onAlarmSeted(String trigger);
    }

    /**
     * Holds the full rule string in the "1#..." form used as radio tags; an empty string means no
     * rule is selected.
     */
    public String selectedTrigger = "";

    public RadioGroup radioGroup;

    public AlarmSetListener listener;

    /**
     * Vertical padding in pixels for each option; onCreate replaces this default with 12 dp
     * converted to pixels.
     */
    public int itemPadding = 20;//项目之间的间距

    @Override
    public void onCustomTrigger(String trigger) {
        //得到了自定义的提醒规则,回调给调用组件
        selectedTrigger = "1#" + trigger;
        confirm();
    }

    /**
     * 创建对话框
     *
     * @param selected 当前的提醒规则,如果没有设置,请传null
     */
    public static AlarmSetDialog newInstance(AlarmSetListener listener, String selected) {
        AlarmSetDialog mySort = new AlarmSetDialog();
        // A null selection becomes an empty string so the equals and isEmpty calls in fillOptions
        // can run.
        mySort.selectedTrigger = selected == null ? "" : selected;
        mySort.listener = listener;
        return mySort;
    }

    public final void clear() {
        selectedTrigger = "";
        confirm();
    }

    /**
     * 操作完成
     */
    public final void confirm() {
        if (listener != null) listener.onAlarmSeted(selectedTrigger);
        dismiss();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_cancel:
                dismiss();
                break;
            case R.id.btn_clear:
                clear();
                break;
            case R.id.btn_set:
                //跳转到设置
                startActivity(new Intent(getContext(), AlarmSetActivity.class));
                break;
            case R.id.ly_addCus:
                //点击添加提醒
                showCustomDialog();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        itemPadding = DensityUtil.dpToPx(getContext(), 12);
        if (savedInstanceState != null) {
            // Restores the selection before onCreateView rebuilds the options, so the restored
            // rule is checked again.
            selectedTrigger = savedInstanceState.getString("alarmStr");
            // If the custom dialog is still shown under the tag cusFragment, this fragment is set
            // as its listener again.
            Fragment prev = getFragmentManager().findFragmentByTag("cusFragment");
            if (prev != null) {
                ((CustomTriggerDialog) prev).setListener(this);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = inflater.inflate(R.layout.alarm_set_fragment, container, false);
        view.findViewById(R.id.btn_cancel).setOnClickListener(this);
        view.findViewById(R.id.ly_addCus).setOnClickListener(this);
        view.findViewById(R.id.btn_set).setOnClickListener(this);
        view.findViewById(R.id.btn_clear).setOnClickListener(this);
        radioGroup = (RadioGroup) view.findViewById(R.id.radioGroup);
        // Options are filled before the change listener is attached. Checking the current rule
        // inside fillOptions therefore does not call confirm and close the dialog at once.
        fillOptions();

        //点击选择后立即执行
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // This will get the radiobutton that has changed in its check state
                selectedTrigger = group.findViewById(checkedId).getTag().toString();
                confirm();
            }
        });
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach, so a confirm after detaching reports to nobody.
        listener = null;
    }

    @Override
    public void onResume() {
        //重新调整对话框大小
        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        // The dialog window gets a fixed width of 280 dp while its height wraps the content.
        params.width = DensityUtil.dpToPx(getContext(), 280);
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;// 设置为LayoutParams.WRAP_CONTENT
        getDialog().getWindow().setAttributes(params);

        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("alarmStr", selectedTrigger);
    }

    public final RadioButton createOption(String crule, Context context, AlarmHelper helper) {
        RadioButton rb = new RadioButton(context);
        // A rule without '#' yields null. Otherwise the text is built from the second '#' field
        // and the whole string is kept as the tag; for example, "1#TRIGGER:-PT5M" is described
        // from "TRIGGER:-PT5M".
        String[] rule = crule.split("#");
        if (rule.length < 2) return null;
        rb.setText(helper.describeTrigger(context, rule[1]));
        rb.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        rb.setPadding(0, itemPadding, 0, itemPadding);
        rb.setTag(crule);
        return rb;
    }

    /**
     * fillOptions adds each entry at index 0, so the radio group shows them in reverse order, with
     * 3 days first and now last.
     */
    public final String[] presetTriggers = {
            "1#TRIGGER:-P0M",//当前
            "1#TRIGGER:-PT5M",//5分钟
            "1#TRIGGER:-PT15M",//15分钟
            "1#TRIGGER:-PT30M",//半个小时
            "1#TRIGGER:-PT1H",//1小时
            "1#TRIGGER:-P1D",//1天
            "1#TRIGGER:-P3D",//3天
    };

    /**
     * 填充提醒选项
     */
    public final void fillOptions() {
        AlarmHelper helper = new AlarmHelper();
        //生成选项
        Context context = getContext();
        boolean isInList = false;
        RadioButton selectedRb;
        for (String rulestr : presetTriggers) {
            if (rulestr.trim().isEmpty()) continue;
            RadioButton rb = createOption(rulestr, context, helper);
            if (rb == null) continue;
            radioGroup.addView(rb, 0);
            if (selectedTrigger.equals(rb.getTag().toString())) {
                rb.setChecked(true);
                isInList = true;
            }
        }
        // A selection that matches no preset, such as a custom "1#TRIGGER:-PT10M", is added on top
        // of the list and checked.
        if (!selectedTrigger.isEmpty() && !isInList) {
            selectedRb = createOption(selectedTrigger, context, helper);
            if (selectedRb != null) {
                radioGroup.addView(selectedRb, 0);
                selectedRb.setChecked(true);
            }
        }
    }

    public final void showCustomDialog() {
        // The dialog is created with this fragment, whose onCustomTrigger handles the chosen rule.
        // It is shown under the tag cusFragment, which onCreate uses to find it after recreation.
        CustomTriggerDialog dialog = CustomTriggerDialog.create(this);
        dialog.show(getFragmentManager(), "cusFragment");
    }

    public void setListener(AlarmSetListener listener) {
        this.listener = listener;
    }
}
