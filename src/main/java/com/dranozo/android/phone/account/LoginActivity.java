/*
 * Sign-in screen. It validates the email-or-phone and password fields, then verifies them either
 * through the server or, for the saved account, against locally stored credentials. It falls back
 * to the server after repeated local tries. A server reply of the form "1&<end date>&..." stores
 * the user, password and end date, then syncs and opens the main list. Other replies map to
 * numbered error codes, which showLoginError turns into a toast and hides the spinner. Launch
 * extras can switch off mandatory web verification, prefill the fields and submit at once. The
 * field counters failCount, attemptCount and lastEmail persist across attempts for the life of the
 * activity.
 */
package com.dranozo.android.phone.account;

import app.http.AnnexFileCrypto;
import app.net.CloudClient;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import app.ui.dialog.AccountHelper;
import app.ui.dialog.ServerTermsFragment;

import com.dranozo.android.phone.app.BaseActivity;
import com.dranozo.android.phone.app.ConfigCenter;
import com.dranozo.android.phone.list.MainListActivity;
import com.dranozo.android.phone487.R;
import com.dranozo.utils.HttpHandler;

import androidx.core.content.ContextCompat;

import java.util.HashMap;
import java.util.Map;

public class LoginActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Extra keys read in onCreate from the launching intent.
     */
    private static final String KEY_MUST_WEB_VERIFY = "mustWebVerify";
    private static final String KEY_EMAIL = "email";
    private static final String KEY_PASSWORD = "password";

    /**
     * Defaults to true, so every attempt goes to the server unless the launching intent explicitly
     * supplies false.
     */
    public boolean mustWebVerify = true;

    // UI references.
    public EditText emailInput;
    public EditText passwordInput;
    public View progressView;
    public Button signInButton;

    /**
     * Current show/hide state of the password text, flipped by togglePasswordVisibility.
     */
    public boolean passwordVisible = false;

    /**
     * Local tries for the email in lastEmail; it is reset to 0 when the email changes. Once it
     * exceeds 2, checkLocalCredentials sends the attempt to the server.
     */
    public int failCount = 0;
    /**
     * Counts server replies that came back through onSuccess or as "-3". Once it exceeds 2,
     * requestLogin lets a saved user with a matching stored password in without contacting the
     * server.
     */
    public int attemptCount = 0;
    /**
     * Compared case-insensitively against each new email to decide whether failCount starts over.
     */
    public String lastEmail = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_activity);

        // Set up the login form.
        emailInput = findViewById(R.id.email);
        passwordInput = findViewById(R.id.password);

        findViewById(R.id.img_eye).setOnClickListener(this);
        findViewById(R.id.txt_try).setOnClickListener(this);

        // Accounts whose type ranks above the trial type are bound to the saved user. The email
        // field is filled with that user and made non-editable; tapping it shows a toast.
        // Registration and trial entries are hidden.
        if (ConfigCenter.getUserType().value() > ConfigCenter.UserType.UserTypeTry.value()) {
            emailInput.setText(ConfigCenter.getDefUser());
            emailInput.setFocusable(false);
            emailInput.setFocusableInTouchMode(false);
            emailInput.setOnClickListener(this);
            passwordInput.requestFocus();
            findViewById(R.id.reg).setVisibility(View.GONE);
            findViewById(R.id.txt_try).setVisibility(View.GONE);
        } else {
            emailInput.requestFocus();
            // Places the cursor after any prefilled text.
            emailInput.setSelection(emailInput.getText().length());
        }

        signInButton = findViewById(R.id.email_sign_in_button);
        signInButton.setOnClickListener(this);

        progressView = findViewById(R.id.login_progress);

        findViewById(R.id.forgetPassword).setOnClickListener(this);
        findViewById(R.id.reg).setOnClickListener(this);

        Bundle mExtra = getIntent().getExtras();
        if (mExtra != null) {
            // Presence is tested with get() because getBoolean returns false for a missing key,
            // which would silently override the default of true.
            if (mExtra.get(KEY_MUST_WEB_VERIFY) != null) {
                mustWebVerify = mExtra.getBoolean(KEY_MUST_WEB_VERIFY);
            }

            // An email extra means the caller already has credentials. The form is filled and
            // submitted at once, with the button hidden while the automatic attempt runs.
            if (mExtra.get(KEY_EMAIL) != null) {
                emailInput.setText(mExtra.getString(KEY_EMAIL));
                passwordInput.setText(mExtra.getString(KEY_PASSWORD));
                signInButton.requestFocus();
                signInButton.setVisibility(View.INVISIBLE);
                // Safe at this point because signInButton and progressView were assigned above,
                // and attemptSignIn and showProgress use them.
                this.attemptSignIn();
            }
        }

        // Keeps the soft keyboard closed when the screen opens, even though a field has focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Until the terms are accepted, a non-cancelable terms dialog covers the screen on every
        // creation.
        boolean isAgree = new ConfigCenter().isAgreeTerm();
        if (!isAgree) {
            ServerTermsFragment serverTermsFragFragment = new ServerTermsFragment();
            serverTermsFragFragment.setCancelable(false);
            serverTermsFragFragment.show(getSupportFragmentManager(), "serverFrag");
        }
    }

    public final void attemptSignIn() {
        // Store values at the time of the login attempt.
        String email = emailInput.getText().toString().trim();
        // Both values are trimmed, so surrounding spaces are neither validated nor sent.
        String password = passwordInput.getText().toString().trim();

        boolean cancel = false;
        View focusView = null;
        AccountHelper accountHelper = new AccountHelper();
        // Check for a valid password.
        if (!accountHelper.isValidPassword(password)) {
            passwordInput.setError(getString(R.string.error_invalid_password));
            focusView = passwordInput;
            cancel = true;
        }

        // Check for a valid email address or phone number.
        if (TextUtils.isEmpty(email) || !accountHelper.isValidEmail(email)) {
            if (!accountHelper.isValidPhone(email)) {
                emailInput.setError(getString(R.string.error_invalid_emailPhone));
                focusView = emailInput;
                cancel = true;
            }
        }

        if (cancel) {
            // There was an error; don't attempt login and focus the first
            // form field with an error.
            focusView.requestFocus();
        } else {
            // Show a progress spinner and perform the user login attempt.
            hideKeyboard();
            // The spinner stays up until a result path either opens the main list or calls
            // showLoginError, which hides it again.
            showProgress(true);
            this.dispatchSignIn(email, password);
        }
    }

    public final void dispatchSignIn(String email, String password) {
        // Chooses between server-only verification and the local-first check for the saved
        // account.
        if (mustWebVerify) {
            requestLogin(email, password);
        } else {
            checkLocalCredentials(email, password);
        }
    }

    public final boolean isSavedEmail(String content) {
        // Null or empty input is never the saved email. Otherwise the match is exact and
        // case-sensitive.
        if (TextUtils.isEmpty(content)) {
            return false;
        }
        if (ConfigCenter.getDefUser().equals(content)) {
            return true;
        }
        return false;
    }

    public final void checkLocalCredentials(String email, String password) {
        // Emails other than the saved one cannot be checked locally, so they always go to the
        // server.
        if (!isSavedEmail(email)) {
            requestLogin(email, password);
        } else {
            // A different email, ignoring case, restarts the local try count for that email.
            if (!lastEmail.equalsIgnoreCase(email)) {
                //email改变了
                lastEmail = email;
                failCount = 0;
            }

            // Pre-increment means the first and second tries for an email are checked locally and
            // the third goes to the server. For example: 0→1 local, 1→2 local, 2→3 and 3 > 2 goes
            // to the server.
            if (++failCount > 2) {
                requestLogin(email, password);
            } else {
                if (!email.equalsIgnoreCase(ConfigCenter.getDefUser())) {
                    showLoginError(0);
                } else {
                    ConfigCenter configTool = new ConfigCenter();
                    // Exact comparison with the password stored after the last successful server
                    // sign-in.
                    if (!password.equals(ConfigCenter.getUserPw())) {
                        showLoginError(0);
                    } else {
                        openMainList();
                    }
                }
            }
        }
    }

    public final void togglePasswordVisibility() {
        ImageView imgEye = findViewById(R.id.img_eye);
        // Switches between plain and masked text, and tints the eye icon accent or gray to match
        // the new state.
        if (!passwordVisible) {
            passwordVisible = true;
            imgEye.setColorFilter(ContextCompat.getColor(this, R.color.colorAccent));
            passwordInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        } else {
            passwordVisible = false;
            imgEye.setColorFilter(ContextCompat.getColor(this, R.color.toolColorGray));
            passwordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
        // Refocuses the password field and puts the cursor at its end after the display change.
        passwordInput.requestFocus();
        passwordInput.setSelection(passwordInput.getText().length());
    }

    public final void requestLogin(final String email, final String password) {
        // With no network, error -11 is reported before any request is built.
        if (!CloudClient.isNetworkAvailable(this)) {
            showLoginError(-11);
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("em", email);
        try {
            // The password is sent only in encrypted form under "pw". If encryption throws, error
            // -21 is shown and nothing is sent.
            AnnexFileCrypto aesTool = new AnnexFileCrypto();
            String aesPwd = aesTool.encrypt(password, AnnexFileCrypto.getKey());
            params.put("pw", aesPwd);
        } catch (Exception e) {
            showLoginError(-21);
            return;
        }

        // After more than two counted server replies, for example attemptCount 3, the saved user
        // with the matching stored password is let in without a request.
        if (attemptCount > 2 && isSavedEmail(email) && password.equals(ConfigCenter.getUserPw())) {
            openMainList();
            return;
        }
        // Identifies the client to the server with the app's version name.
        params.put("client", "note android:ver " + ConfigCenter.getVersionName());
        CloudClient ct = new CloudClient();
        ConfigCenter tool = new ConfigCenter();
        ct.post(tool.getUserVerifyUrl(), params, new HttpHandler() {

            @Override
            public void onSuccess(String message) {
                // A reply through onSuccess counts as an attempt and is shown as a web server
                // error. Successful sign-in is recognised only in onFailure below.
                ++attemptCount;
                showLoginError(-2);
            }

            @Override
            public void onFailure(String message) {
                String[] strArr;
                // Reply codes: "-1" and "-5" mean wrong credentials, shown as code 0 with the
                // password cleared. "-3" counts an attempt and shows a server error. Anything else
                // is parsed as '&'-separated fields.
                switch (message) {
                    case "-1":
                    case "-5":
                        showLoginError(0);
                        break;
                    case "-3":
                        ++attemptCount;
                        showLoginError(-1);
                        break;
                    default:
                        strArr = message.split("&");
                        // split always returns at least one element, so strArr[0] exists. Success
                        // needs "1" first and at least three fields. For example, "1&A&B" stores A
                        // as the end date.
                        if (!strArr[0].equals("1") || strArr.length < 3) {
                            showLoginError(-2);
                        } else {
                            ConfigCenter configTool = new ConfigCenter();
                            // Credentials are stored only after the server accepts them. This is
                            // what later enables the local check and the attemptCount shortcut.
                            configTool.setDefUser(email);
                            configTool.setUserPw(password);
                            ConfigCenter.setUserEndDate(strArr[1]);
                            openMainList();
                        }
                        break;
                }
            }

        });

    }

    /**
     * 隐藏键盘
     */
    public final void hideKeyboard() {
        // Only acts when some view has focus, because the window token comes from that view.
        // Failures are only logged.
        View view = getCurrentFocus();
        if (view != null) {
            try {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public final void showLoginError(int code) {
        // Hides the spinner first, so every error path ends the busy state and brings the sign-in
        // button back.
        showProgress(false);
        String message;
        switch (code) {
            case 0:
                message = getString(R.string.error_Email_password);
                // On wrong credentials the password is cleared and focused for retyping, while the
                // email is kept.
                passwordInput.setText("");
                passwordInput.requestFocus();
                break;
            case -11:
                message = getString(R.string.not_connect);
                break;
            case -21:
                message = "password encrypt error.";
                break;
            case -1:
            case -2:
                message = getString(R.string.web_server_error);
                break;
            default:
                // Unrecognised codes end here: the spinner is hidden, but no toast is shown.
                return;
        }

        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Shows the progress UI and hides the sign-in button.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    public final void showProgress(final boolean show) {
        // On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
        // for very easy animations. If available, use these APIs to fade-in
        // the progress spinner.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            // Uses the platform's short animation duration for the spinner fade.
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            // The view is made visible before fading, so a fade-in can be seen. After a fade-out,
            // the listener below sets the final visibility.
            progressView.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
            progressView.animate().setDuration(shortAnimTime).alpha(
                    show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    progressView.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
                }
            });
        } else {
            // The ViewPropertyAnimator APIs are not available, so simply show
            // and hide the relevant UI components.
            progressView.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        }

        // The sign-in button is always the opposite of the spinner, so the user cannot submit
        // twice while a request is pending.
        signInButton.setVisibility(show ? View.INVISIBLE : View.VISIBLE);
    }

    public final void openMainList() {
        ConfigCenter mConfig = new ConfigCenter();
        // Starts a sync with the server before switching screens.
        mConfig.syncWithServer(this);
        startActivity(new Intent(this, MainListActivity.class));
        // Finishing the activity removes the login screen from the back stack, so Back does not
        // return to it.
        this.finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.email:
                Toast.makeText(this, getString(R.string.bindUserNote), Toast.LENGTH_SHORT).show();
                break;
            case R.id.img_eye:
                this.togglePasswordVisibility();
                break;
            case R.id.email_sign_in_button:
                this.attemptSignIn();
                break;
            case R.id.reg:
                this.startActivity(new Intent(this, RegistActivity.class));
                // The login screen is closed when registration opens.
                this.finish();
                break;
            case R.id.forgetPassword:
                ConfigCenter configCenter = new ConfigCenter();
                openForgetPasswordPage(configCenter.getLostPwUrl());
                break;
            case R.id.txt_try:
                AccountHelper accountHelper = new AccountHelper();
                accountHelper.showTrialDialog(this);
                break;
        }
    }

    /**
     * Opens the URL with ACTION_VIEW in whatever app handles it. If none does, startActivity
     * throws ActivityNotFoundException.
     */
    public final void openForgetPasswordPage(String forgetPwdUrl) {
        Uri uri = Uri.parse(forgetPwdUrl);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }
}
