/*
 * Runs the registration screen: the user enters an email twice and a password, and the form is
 * checked locally before an "add" request is posted to the registration URL from ConfigCenter.
 * When the email field loses focus, an "email" request to the same URL flags an address that is
 * already taken. Both requests are handled in the HttpHandler's onFailure callback, which switches
 * on the server's result string; onSuccess only shows a server-error toast. On code "1" the
 * account is stored in ConfigCenter and LoginActivity is opened with the credentials. showProgress
 * hides the register button while a request is in flight, and every error toast goes through
 * showErrorToast, which turns the button back on.
 */
package com.dranozo.android.phone.account;

import app.http.AnnexFileCrypto;
import app.net.CloudClient;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import app.ui.dialog.AccountHelper;
import app.ui.dialog.ServerTermsFragment;
import app.service.SettingsService;

import com.dranozo.android.phone.app.BaseActivity;
import com.dranozo.android.phone.app.ConfigCenter;
import com.dranozo.android.phone487.R;
import com.dranozo.utils.DateTime;
import com.dranozo.utils.HttpHandler;

import androidx.core.content.ContextCompat;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * 注册
 */

public class RegistActivity extends BaseActivity implements View.OnClickListener {
    // 界面控件
    public View progressView;
    /**
     * The three form fields read by attemptRegister; emailField is also read by checkEmailExists
     * and written with errors from both server callbacks.
     */
    public EditText emailField, reEmailField, passwordField;
    /**
     * Tracks whether the password is currently shown as plain text; togglePasswordVisibility flips
     * it and chooses the eye icon's tint and the field's transformation from it.
     */
    public boolean B_ShowPw = false;

    /**
     * Wires every clickable view to onClick, caches the form fields, and shows the terms dialog if
     * the user has not agreed yet.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.regist_activity);

        findViewById(R.id.txt_sign).setOnClickListener(this);// 跳转至登录
        findViewById(R.id.btn_regist).setOnClickListener(this);
        findViewById(R.id.txt_registNote).setOnClickListener(this);// 隐私说明
        findViewById(R.id.img_eye).setOnClickListener(this);// 密码可见性
        findViewById(R.id.txt_try).setOnClickListener(this);// 免费试用

        // 控件初始化
        emailField = findViewById(R.id.email);
        reEmailField = findViewById(R.id.reEmail);
        passwordField = findViewById(R.id.password1);
        progressView = findViewById(R.id.login_progress);

        // 输入框失去焦点时检测邮箱是否已注册
        emailField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {// 失去焦点
                    checkEmailExists();// 检查邮箱是否已注册
                }
            }
        });

        // Keeps the soft keyboard closed when the screen opens, so the user taps a field before
        // typing.
        this.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // 如果还没同意服务条款
        if (!new ConfigCenter().isAgreeTerm()) {
            // The terms dialog is not cancelable, so it cannot be dismissed by back or an outside
            // tap; it stays until its own buttons close it.
            ServerTermsFragment serverFrag = new ServerTermsFragment();
            serverFrag.setCancelable(false);
            serverFrag.show(getSupportFragmentManager(), "serverFrag");
        }
    }

    // 在这个页面网络必须是好的，否则增加一些提示。联网才能注册。
    @Override
    public void onStart() {
        super.onStart();
        // Only warns here; registerAccount checks the network again and stops before posting if it
        // is still down.
        if (!CloudClient.isNetworkAvailable(this)) {
            showErrorToast(getString(R.string.not_connect));
        }
    }

    /**
     * 注册按钮的点击逻辑
     */
    public final void attemptRegister() {
        String email = emailField.getText().toString().trim();
        String reEmail = reEmailField.getText().toString().trim();
        String password = passwordField.getText().toString().trim();

        // Checks run in order (password, email, confirmation) and each failure overwrites
        // focusView, so the last failing field gets focus. Example: a bad password plus mismatched
        // emails sets errors on both, but focus lands on reEmailField.
        boolean cancel = false;
        View focusView = null;

        // Check for a valid password.
        if (!new AccountHelper().isValidPassword(password)) {
            passwordField.setError(getString(R.string.error_invalid_password));
            focusView = passwordField;
            cancel = true;
        }
        // Check for a valid email address.
        if (TextUtils.isEmpty(email) || !new AccountHelper().isValidEmail(email)) {
            emailField.setError(getString(R.string.error_invalid_email));
            focusView = emailField;
            cancel = true;
        }
        // 两次输入的邮箱必须一致
        if (!email.equals(reEmail)) {
            // Only a mismatch clears the confirmation field. Two empty emails are equal, so they
            // pass this check, but the email check above has already flagged them.
            reEmailField.setError(getString(R.string.reEmailError));
            focusView = reEmailField;
            cancel = true;
            reEmailField.setText("");
        }

        // Nothing is sent while any field has an error; cancel is true only if focusView was set,
        // so requestFocus never runs on null.
        if (cancel) {
            // There was an error; don't attempt to register and focus the field with the error
            focusView.requestFocus();
        } else {
            // The keyboard is hidden and the progress shown before the request; the progress stays
            // up until an error toast or the switch to LoginActivity.
            hideKeyboard();
            showProgress(true);
            // 发送用户注册请求
            registerAccount(email, password);
        }
    }

    /**
     * 收起虚拟键盘
     */
    public final void hideKeyboard() {
        // With no focused view there is no window token to pass, so nothing is hidden; any
        // exception from the input service is only printed.
        View view = this.getCurrentFocus();
        if (view != null) {
            try {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * 发送用户注册请求
     *
     * @param email
     * @param password
     */
    public final void registerAccount(final String email, String password) {
        // Sends the "add" request with the email, the password encrypted by AnnexFileCrypto under
        // its default key, and a client tag carrying the app version name. A lost connection or an
        // encryption exception ends the method with a toast, and showErrorToast also hides the
        // progress started by attemptRegister.
        if (!CloudClient.isNetworkAvailable(this)) {
            showErrorToast(getString(R.string.not_connect));
            return;
        }
        Map<String, Object> param = new HashMap<String, Object>();
        // type 为 add 表示添加用户
        param.put("t", "add");
        // 登录用用户的邮箱
        param.put("em", email);
        try {
            // 密码，把密码加密后在发送出去
            String encryptStr = new AnnexFileCrypto().encrypt(password, AnnexFileCrypto.getDefaultKey());
            param.put("pw", encryptStr);
        } catch (Exception ee) {
            showErrorToast("encrypt password error!");
            return;
        }
        // Client tag sent with the request, e.g. "note android:ver " followed by
        // ConfigCenter.getVersionName().
        param.put("client", "note android:ver " + ConfigCenter.getVersionName());

        new CloudClient();
        ConfigCenter cc = new ConfigCenter();
        String url = cc.getUserRegistUrl();

        // The result comes back through the HttpHandler; the switch in onFailure decides what
        // happens for each code the server returns.
        CloudClient.post(url, param, new HttpHandler() {
            @Override
            public void onSuccess(String msg) {
                // Reaching onSuccess is treated as a server error here; the toast also hides the
                // progress so the user can retry.
                showErrorMessage(RegistActivity.this, getString(R.string.web_server_error));
            }

            @Override
            public void onFailure(String msg) {
                // "1" means the account was created, "-2" that the email is already registered;
                // any other string is a general registration failure.
                switch (msg) {
                    case "1":// 成功
                        // 如果是第一次打开，则清空数据
                        if (ConfigCenter.getUserType() == ConfigCenter.UserType.UserTypeFirstOpen)
                            new SettingsService().clearAll();

                        // 清空用户过期时间
                        ConfigCenter.setUserEndDate("");

                        // 设置申请服务器同步的条件
                        Calendar c = Calendar.getInstance();
                        // Sets the server sync time to now minus one day, formatted by
                        // DateTime.formatMillis, so the stored time is already a day old when the
                        // user logs in.
                        c.add(Calendar.DATE, -1);
                        ConfigCenter.setServerSyncTime(DateTime.formatMillis(c));
                        // 当作正式注册用户
                        ConfigCenter cc = new ConfigCenter();
                        // Stores the plain password (the variable passed in, not the encrypted
                        // string) as the default user's credentials in ConfigCenter.
                        cc.setDefUser(email);
                        cc.setUserPw(password);

                        // LoginActivity receives the same email and password together with
                        // mustWebVerify=false, then this screen finishes. The progress is not
                        // hidden on this path because the activity closes.
                        Intent loginIntent = new Intent(RegistActivity.this, LoginActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("mustWebVerify", false);
                        bundle.putString("email", email);
                        bundle.putString("password", password);
                        loginIntent.putExtras(bundle);
                        startActivity(loginIntent);
                        finish();
                        break;
                    case "-2":// 该邮箱已注册
                        // Flags the email field, shows a toast (which hides the progress and
                        // brings back the register button) and moves focus to the email so it can
                        // be corrected.
                        emailField.setError(getString(R.string.emailRegisted));
                        showErrorMessage(RegistActivity.this, getString(R.string.emailRegisted));
                        emailField.requestFocus();
                        break;
                    default:// 注册失败
                        showErrorMessage(RegistActivity.this, getString(R.string.registFail));
                        break;
                }
            }
        });
    }

    /**
     * 切换密码可见性
     */
    public final void togglePasswordVisibility() {
        // Switches between plain and masked password: the accent tint with
        // HideReturnsTransformationMethod when shown, the gray tint with
        // PasswordTransformationMethod when hidden.
        ImageView iv = (ImageView) findViewById(R.id.img_eye);
        if (!B_ShowPw) {
            B_ShowPw = true;
            iv.setColorFilter(ContextCompat.getColor(this, R.color.colorAccent));
            passwordField.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        } else {
            B_ShowPw = false;
            iv.setColorFilter(ContextCompat.getColor(this, R.color.toolColorGray));
            passwordField.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
        passwordField.requestFocus();
        // Changing the transformation method resets the cursor, so focus is requested and the
        // cursor is put back at the end of the text.
        passwordField.setSelection(passwordField.getText().length());
    }

    /**
     * 显示错误提示
     *
     * @param msg
     */
    public final void showErrorToast(String msg) {
        // Every toast also hides the progress and brings back the register button, so each error
        // path leaves the form usable again.
        showProgress(false);
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }

    /**
     * Shows the progress UI and hides the register button.
     */
    public final void showProgress(final boolean show) {
        // On API 13 and above the progress view is made visible, faded to alpha 1 or 0, and given
        // its final visibility again when the fade ends; older versions only switch visibility.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            int shortAnimTime = getResources().getInteger(
                    android.R.integer.config_shortAnimTime);

            progressView.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
            progressView.animate().setDuration(shortAnimTime)
                    .alpha(show ? 1 : 0)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // Reads the progress view through the static getter because this runs
                            // in the anonymous listener after the animation.
                            getProgressView(RegistActivity.this).setVisibility(show ? View.VISIBLE
                                    : View.INVISIBLE);
                        }
                    });
        } else {
            progressView.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        }

        // The register button is always the inverse of the progress view, so a second tap cannot
        // send a duplicate request while one is pending.
        findViewById(R.id.btn_regist).setVisibility(show ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * 检查邮箱是否已注册，该功能在邮箱输入框失去焦点时调用触发。
     */
    public final void checkEmailExists() {
        // An empty field sends no request; an invalid address gets a field error and also sends
        // none. Only a well-formed email reaches the server.
        String email = emailField.getText().toString().trim();
        if (TextUtils.isEmpty(email)) {
            return;
        }
        AccountHelper helper = new AccountHelper();
        if (!helper.isValidEmail(email)) {
            emailField.setError(getString(R.string.error_invalid_email));
            return;
        }

        final String finalEmail = email;

        Map<String, Object> param = new HashMap<String, Object>();
        // type 为 email 表示检查邮箱
        param.put("t", "email");
        // 登录用用户的邮箱
        param.put("em", finalEmail);

        new CloudClient();
        ConfigCenter cc = new ConfigCenter();
        String url = cc.getUserRegistUrl();

        // Like registerAccount, the reply is read in onFailure; onSuccess shows only a generic
        // server-error toast.
        CloudClient.post(url, param, new HttpHandler() {
            @Override
            public void onSuccess(String msg) {
                showErrorMessage(RegistActivity.this, getString(R.string.web_server_error));
            }

            @Override
            public void onFailure(String msg) {
                switch (msg) {
                    // Both "1" and "-3" mark the email as already registered; every other code
                    // leaves the field without an error.
                    case "1":
                    case "-3":// 该邮箱已注册
                        emailField.setError(getString(R.string.emailRegisted));
                        showErrorMessage(RegistActivity.this, getString(R.string.emailRegisted));
                        break;
                    default:
                        break;
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Dispatches the clicks registered in onCreate by view id; ids not listed are ignored.
        switch (v.getId()) {
            case R.id.btn_regist:// 注册按钮
                attemptRegister();
                break;
            case R.id.txt_sign:// 跳转到登录界面
                // Going to login finishes this screen, so back from LoginActivity does not return
                // here.
                Intent loginIntent = new Intent(RegistActivity.this, LoginActivity.class);
                startActivity(loginIntent);
                finish();
                break;
            case R.id.txt_registNote:// 登录/注册说明文本
                // Opens the help URL from ConfigCenter in whatever app handles ACTION_VIEW for it.
                Uri uri = Uri
                        .parse(new ConfigCenter().getAskUrl());
                Intent mInIntent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(mInIntent);
                break;
            case R.id.img_eye:
                togglePasswordVisibility();
                break;
            case R.id.txt_try:
                // The trial dialog is shown by AccountHelper with this activity as its host.
                new AccountHelper().showTrialDialog(RegistActivity.this);
                break;
            default:
                break;
        }
    }

    /**
     * Static forwarders to the instance's members; showErrorMessage is how the anonymous HTTP
     * handlers reach showErrorToast.
     */
    public static void checkEmailOnFocusLost(RegistActivity c) {
        c.checkEmailExists();
    }

    public static void showErrorMessage(RegistActivity c, String msg) {
        c.showErrorToast(msg);
    }

    public static EditText getEmailField(RegistActivity c) {
        return c.emailField;
    }

    /**
     * Used by the fade listener in showProgress to set the final visibility once the animation
     * ends.
     */
    public static View getProgressView(RegistActivity c) {
        return c.progressView;
    }
}
