/*
 * Password prompt that confirms the user before the caller goes on. It compares the typed text
 * with the stored password from ConfigCenter and calls ExitAccountListener.onPasswordVerified on a
 * match. The listener is passed to newInstance and held only in a field, and onDetach clears it.
 */
package com.dranozo.android.phone.account;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.dranozo.android.phone.app.ConfigCenter;
import com.dranozo.android.phone487.R;

public class ExitAccountFragment extends DialogFragment implements View.OnClickListener {
    /**
     * Attempt counter that okCheck reads and then increments.
     */
    public int trys = 0;
    public EditText etPw;
    public ExitAccountListener listener;

    public ExitAccountFragment() {
    }

    public static ExitAccountFragment newInstance(ExitAccountListener listener) {
        final ExitAccountFragment fragment = new ExitAccountFragment();
        fragment.listener = listener;
        return fragment;
    }

    /**
     * trys++ > 3 compares the old value, so presses made while trys is 0 to 3 are checked and the
     * fifth press dismisses without checking. A wrong entry shows an alert, then clears the field
     * and refocuses it for another try.
     */
    public final void okCheck() {
        if (trys++ > 3) {
            dismiss();
            return;
        }
        if (etPw.getText().toString().equals(ConfigCenter.getUserPw())) {
            if (listener != null) {
                listener.onPasswordVerified();
            }
            dismiss();
        } else {
            new AlertDialog.Builder(getContext()).setMessage(getString(R.string.error_invalid_password))
                    .show();
            etPw.setText("");
            etPw.requestFocus();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_ok:
                okCheck();
                break;
            case R.id.btn_cancel:
                dismiss();
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        final View root = inflater.inflate(R.layout.exit_account_fragment, container, false);
        root.findViewById(R.id.btn_cancel).setOnClickListener(this);
        root.findViewById(R.id.btn_ok).setOnClickListener(this);
        etPw = (EditText) root.findViewById(R.id.password);
        return root;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    public interface ExitAccountListener {
        void onPasswordVerified();
    }
}
