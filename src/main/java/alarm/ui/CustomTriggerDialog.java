package alarm.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.fragment.app.DialogFragment;

import com.dranozo.android.phone487.R;

/**
 * Lets the user set a reminder of an amount of minutes, hours, days, weeks or months before the
 * start, and returns it as a trigger such as "TRIGGER:-PT15M" or "TRIGGER:-P1D".
 */
public class CustomTriggerDialog extends DialogFragment implements View.OnClickListener {

    public interface CustomTriggerListener {
        void onCustomTrigger(String trigger);
    }

    /**
     * The ISO 8601 duration form of each unit in the spinner, in the spinner's order.
     */
    public static final String[][] UNITS = {{"T", "M"}, {"T", "H"}, {"", "D"}, {"", "W"}, {"", "M"}};

    public CustomTriggerListener listener;
    public EditText amountInput;
    public Spinner unitSpinner;

    public static CustomTriggerDialog create(CustomTriggerListener listener) {
        CustomTriggerDialog dialog = new CustomTriggerDialog();
        dialog.listener = listener;
        return dialog;
    }

    public void setListener(CustomTriggerListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = inflater.inflate(R.layout.custom_trigger_dialog, container, false);
        amountInput = (EditText) view.findViewById(R.id.et_amount);
        unitSpinner = (Spinner) view.findViewById(R.id.sp_unit);
        unitSpinner.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_dropdown_item, new String[]{
                getString(R.string.minute), getString(R.string.hour), getString(R.string.day), getString(R.string.week), getString(R.string.month)}));
        view.findViewById(R.id.btn_ok).setOnClickListener(this);
        view.findViewById(R.id.btn_cancel).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_ok) {
            String amount = amountInput.getText().toString().trim();
            // An empty amount gives a reminder at the start.
            String[] unit = UNITS[unitSpinner.getSelectedItemPosition()];
            String trigger = "TRIGGER:-P" + (amount.isEmpty() ? "0M" : unit[0] + Integer.parseInt(amount) + unit[1]);
            if (listener != null) listener.onCustomTrigger(trigger);
        }
        dismiss();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }
}
