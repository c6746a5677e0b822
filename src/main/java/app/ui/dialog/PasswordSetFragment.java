/*
 * Dialog for changing the note password: the user enters the current password, then a new one
 * twice. onCreateView pre-fills both new-password fields with the stored note password. ok() runs
 * the checks in order, stops at the first failure and moves focus to the field that failed.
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

public class PasswordSetFragment extends DialogFragment implements View.OnClickListener {

    public EditText passwordInput;
    public EditText passwordConfirmInput;
    public EditText passwordRepeatInput;
    public int failedAttempts = 0;

    /// 保存安全密码
    public final void ok() {
        // The counter rises on every press and is checked before it increments: presses one to
        // four run the checks, and the fifth sees 4 > 3 and closes the dialog.
        if (failedAttempts++ > 3) {
            dismiss();
            return;
        }
        //1、判断原安全密码是否正确
        String originalPwd = ConfigCenter.getUserPw();
        String inputPwd = passwordInput.getText().toString();
        if (!inputPwd.equals(originalPwd)) {
            Toast.makeText(getContext(), getString(R.string.error_invalid_password),
                    Toast.LENGTH_SHORT).show();
            //失败后重置PWD文本框，并重新获取焦点
            passwordInput.setText("");
            passwordInput.requestFocus();
            return;
        }
        //2、验证安全密码的有效性
        String password = passwordConfirmInput.getText().toString().trim();
        // After trimming, at least 4 characters are required, so "abc" is rejected.
        if (password.length() < 4) {
            Toast.makeText(getContext(), getString(R.string.error_invalid_password),
                    Toast.LENGTH_SHORT).show();
            passwordConfirmInput.requestFocus();
            return;
        }
        //3、判断两次安全密码输入的是否一致
        String passwordRep = passwordRepeatInput.getText().toString().trim();
        if (!password.equals(passwordRep)) {
            Toast.makeText(getContext(), getString(R.string.repeatPasswordError),
                    Toast.LENGTH_SHORT).show();
            passwordRepeatInput.requestFocus();
            return;
        }
        //4、保存新安全密码
        new ConfigCenter().setNotePassword(password);
        Toast.makeText(getContext(), getString(R.string.saveSucceed), Toast.LENGTH_SHORT).show();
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
        // This must run here, before the dialog's content is set, because window features cannot
        // be requested after that.
        getDialog().requestWindowFeature(1);
        final View view = inflater.inflate(R.layout.encry_pw_set_fragment, container, false);
        view.findViewById(R.id.btn_cancel).setOnClickListener(this);
        view.findViewById(R.id.btn_ok).setOnClickListener(this);

        passwordInput = (EditText) view.findViewById(R.id.password);
        passwordConfirmInput = (EditText) view.findViewById(R.id.et_notePw);
        passwordRepeatInput = (EditText) view.findViewById(R.id.et_notePwRe);
        //初始化安全密码
        String notePwd = ConfigCenter.getNotePassword();
        passwordConfirmInput.setText(notePwd);
        passwordRepeatInput.setText(notePwd);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Dismisses at once when ConfigCenter reports the host activity closed.
        if (ConfigCenter.isActivityClosed(getActivity())) {
            dismiss();
            return;
        }
    }
}
