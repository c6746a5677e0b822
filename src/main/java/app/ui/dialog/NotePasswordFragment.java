/*
 * Shows a password box with OK and Cancel; OK compares the entry with
 * ConfigCenter.getNotePassword() and, on a match, calls the listener's onEncryPwOk before
 * dismissing. A wrong entry shows a toast, clears the box and keeps the dialog open for another
 * try. The listener is dropped on detach, and the dialog closes itself on start when ConfigCenter
 * reports the activity closed.
 */
package app.ui.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.dranozo.android.phone.app.ConfigCenter;
import com.dranozo.android.phone487.R;

/**
 * Asks for the note (encryption) password and tells the listener when it matches the stored one.
 */
public class NotePasswordFragment extends DialogFragment implements View.OnClickListener {

    public interface NotePasswordListener {
        void onEncryPwOk();
    }

    public EditText passwordInput;
    public NotePasswordListener listener;
    public int failedAttempts = 0;

    public void setListener(NotePasswordListener listener) {
        this.listener = listener;
    }

    /**
     * Every press of OK raises failedAttempts before any check, whether or not the entry matches;
     * a match dismisses anyway, so only wrong tries build up the count.
     */
    public final void ok() {
        // As in PasswordSetFragment, the fifth try closes the dialog whatever was entered.
        if (failedAttempts++ > 3) {
            dismiss();
            return;
        }
        // The comparison is an exact, case-sensitive equals on the raw text; nothing is trimmed,
        // so a trailing space fails.
        if (!passwordInput.getText().toString().equals(ConfigCenter.getNotePassword())) {
            Toast.makeText(getContext(), getString(R.string.error_invalid_password), Toast.LENGTH_SHORT).show();
            passwordInput.setText("");
            passwordInput.requestFocus();
            return;
        }
        // The listener is null after onDetach or when setListener was never called; a match then
        // only closes the dialog.
        if (listener != null) listener.onEncryPwOk();
        dismiss();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_cancel:
                dismiss();
                break;
            case R.id.btn_ok:
                ok();
                break;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        getDialog().requestWindowFeature(1);
        View view = inflater.inflate(R.layout.note_password_fragment, container, false);
        view.findViewById(R.id.btn_cancel).setOnClickListener(this);
        view.findViewById(R.id.btn_ok).setOnClickListener(this);
        passwordInput = (EditText) view.findViewById(R.id.password);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (ConfigCenter.isActivityClosed(getActivity())) {
            dismiss();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // After this a match in ok() only dismisses, with no call back into the old host.
        listener = null;
    }
}
