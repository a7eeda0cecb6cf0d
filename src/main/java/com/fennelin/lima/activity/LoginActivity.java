package com.fennelin.lima.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.fennelin.lima.activity.error.ErrorUpdateActivity;
import com.fennelin.lima.activity.installation.InstallationActivity;
import com.fennelin.lima.dialog.InstallationAlertDialogFragment;
import com.fennelin.lima.events.CoreEvent;
import com.fennelin.lima.events.CountEvent;
import com.fennelin.lima.events.LoginEvent;
import com.fennelin.lima.util.AnalyticsTracker;
import com.fennelin.lima.util.Logger;
import com.fennelin.lima.service.CheckLimaService;
import com.fennelin.lima.service.CoreService;
import com.fennelin.lima.service.LoginIntentService;
import com.limatechnology.lima.android.R;
import com.valrotor.core.AESHelper;
import com.valrotor.core.exception.LimaErrorException;

public class LoginActivity extends BaseActivity {

    private static final String TAG = LoginActivity.class.getSimpleName();
    private AutoCompleteTextView emailField;
    private EditText passwordField;
    private View progressView;
    private View formView;
    private Toolbar toolbar;
    private Button signInButton;
    private TextInputLayout emailLayout;
    private TextInputLayout passwordLayout;
    private TextView progressText;
    /*
     * Is a login request already being processed?
     */
    private boolean startLogin = false;
    private boolean startHome;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (null != toolbar) {
            setSupportActionBar(toolbar);
        }
        initViews(savedInstanceState);

        // The saved "start_login" flag is restored after initViews. A reconnect then shows the
        // progress view instead of reloading credentials and sending a second request.
        if ((null != savedInstanceState) && savedInstanceState.containsKey("start_login")) {
            startLogin = savedInstanceState.getBoolean("start_login");
        }
        // check to see if the home activity should be shown
        startHome = !getIntent().hasExtra("start_home") || getIntent().getExtras().getBoolean("start_home", true);
    }

    @Override
    protected void initCoreConnection() {
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder iBinder) {
                coreService = ((CoreService.LocalBinder) iBinder).getService();
                /*
                 * Did we start the service? Is it running?
                 */
                if ((null != coreService) && coreService.isRunning()) {
                    launchNextScreen();
                } else if (startLogin) {
                    showProgress(true);
                } else {
                    /*
                     * Service is not running and there is not a login request processing.
                     * Try to load credentials from SharedPreferences
                     */
                    loadSavedCredentials();
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                coreService = null;
                bound = false;
            }
        };
    }

    /**
     * Check if this is the first instance a user has run lima, then we should
     * lead them through the installation.
     * <p/>
     * Note: when started with start_home set to false the activity will not
     * start the Home Screen
     */
    private void launchNextScreen() {
        // While isFirstLaunch is unset or true, installation is shown regardless of startHome.
        if (PreferenceManager.getDefaultSharedPreferences(LoginActivity.this).getBoolean("isFirstLaunch", true)) {
            PreferenceManager.getDefaultSharedPreferences(LoginActivity.this).edit().
                    putBoolean("isFirstLaunch", true).apply();
            Intent install = new Intent(LoginActivity.this, InstallationActivity.class);
            startActivity(install);
        } else if (startHome) {
            CheckLimaService.startLaunchCheck(getApplicationContext());
            Intent home = new Intent(LoginActivity.this, HomeActivity.class);
            startActivity(home);
        }
        // The login screen always finishes, even when startHome is false and nothing else is
        // started.
        finish();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void showProgress(final boolean show) {
        // On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
        // for very easy animations. If available, use these APIs to fade-in
        // the progress spinner.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
            formView.setVisibility(show ? View.GONE : View.VISIBLE);
            formView.animate().setDuration(shortAnimTime).alpha(
                    show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    formView.setVisibility(show ? View.GONE : View.VISIBLE);
                }
            });
            progressView.setVisibility(show ? View.VISIBLE : View.GONE);
            progressView.animate().setDuration(shortAnimTime).alpha(
                    show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    progressView.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });
        } else {
            // The ViewPropertyAnimator APIs are not available, so simply show
            // and hide the relevant UI components.
            progressView.setVisibility(show ? View.VISIBLE : View.GONE);
            formView.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Attempt to load credentials if they have previously been stored
     */
    private void loadSavedCredentials() {

        String lastLogin = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).
                getString("login", "");
        if (!lastLogin.isEmpty()) {
            emailField.setText(lastLogin);
        }
        String lastPass = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).
                getString("password", "");
        String encodedPass = "";

        // A decryption exception is swallowed. The password field simply stays blank.
        if (!lastPass.isEmpty()) {
            try {
                encodedPass = AESHelper.decrypt(lastPass);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (!lastPass.isEmpty() && !encodedPass.isEmpty()) {
            passwordField.setText(encodedPass);
        }

        // Auto-login runs only when both a saved login and a password that decrypts to non-empty
        // are present. A decryption failure leaves encodedPass empty and the form unsubmitted.
        if (!lastLogin.isEmpty() && !lastPass.isEmpty() && !encodedPass.isEmpty()) {
            attemptLogin();
        }
    }

    /**
     * Attempts to sign in the account specified by the login form.
     * If there are form errors (invalid email, missing fields, etc.), the
     * errors are presented and no actual login attempt is made.
     */
    private void attemptLogin() {

        // Reset errors.
        emailField.setError(null);
        passwordField.setError(null);
        emailLayout.setError(null);
        passwordLayout.setError(null);

        // Store values at the time of the login attempt.
        String email = emailField.getText().toString().toLowerCase();
        String password = passwordField.getText().toString();

        boolean cancel = false;
        View focusView = null;
        int white = Color.WHITE;

        ForegroundColorSpan whiteSpan = new ForegroundColorSpan(white);

        // Check for a valid password.
        if (!isPasswordValid(password)) {
            cancel = true;
            String errorText = getString(R.string.error_invalid_password);
            SpannableStringBuilder passError = new SpannableStringBuilder(errorText);
            passError.setSpan(whiteSpan, 0, errorText.length(), 0);
            passwordLayout.setError(passError);
            focusView = passwordField;
        }

        // Check for a valid email address.
        if (TextUtils.isEmpty(email)) {
            cancel = true;
            String errorText = getString(R.string.error_field_required);
            SpannableStringBuilder emailError = new SpannableStringBuilder(errorText);
            emailError.setSpan(whiteSpan, 0, errorText.length(), 0);
            emailLayout.setError(emailError);
            focusView = emailField;
        } else if (!isEmailValid(email)) {
            cancel = true;
            String errorText = getString(R.string.error_invalid_email);
            SpannableStringBuilder emailError = new SpannableStringBuilder(errorText);
            emailError.setSpan(whiteSpan, 0, errorText.length(), 0);
            emailLayout.setError(emailError);
            focusView = emailField;
        }

        if (cancel) {
            // There was an error; don't attempt login and focus the first
            // form field with an error.
            focusView.requestFocus();
        } else {
            // Show a progress spinner, and kick off a background task to
            // perform the user login attempt.
            hideKeyboard(passwordField);
            showProgress(true);

            /*
             * Bind the core service if it is not bound yet.
             */
            if (null == coreService) {
                bindCoreService();
            }

            /*
             * Try to log in only if there is not another request already been processed.
             */
            if (!startLogin) {
                if (LoginIntentService.loginAsync(LoginActivity.this, email, password)) {
                    // The next screen opens only if the core service already reports running.
                    // Otherwise a later LoginEvent with status 1 retries this check.
                    proceedIfCoreReady();
                } else {
                    startLogin = true;
                }
            }
        }
    }

    /**
     * Check if password is valid
     *
     * @param password password to evaluate, not currently validated with any length
     * @return true if not empty, else false
     */
    private boolean isPasswordValid(String password) {
        return !TextUtils.isEmpty(password);
    }

    /**
     * check if email address is valid
     *
     * @param email address to evaluate
     * @return true if not empty and a valid email address
     */
    private boolean isEmailValid(String email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Hide keyboard based on input method manager
     * and setting the input type to none to manually
     * re-enable it
     */
    private void hideKeyboard(EditText field) {
        field.setInputType(InputType.TYPE_NULL);
        InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(field.getWindowToken(), 0);
    }

    private void proceedIfCoreReady() {
        if ((null != coreService) && coreService.isRunning()) {
            launchNextScreen();
        }
    }

    @Override
    protected void bindCoreService() {
        // serviceConnection is built by initCoreConnection. If it is missing, binding is skipped
        // and only logged.
        if (null != serviceConnection) {
            Intent intent = new Intent(this, CoreService.class);
            this.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            // bound is set as soon as the bind is requested, not when onServiceConnected fires.
            bound = true;
        } else {
            Logger.log(Log.ERROR, TAG, "coreService connection is null");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        AnalyticsTracker.trackScreen(this,
                getString(R.string.screen_activity_login), getString(R.string.screen_activity_login));
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(CountEvent event) {
        // A count of -1 is the only value that opens the database error screen.
        if (event.getCount() == -1) {
            showDatabaseErrorScreen();
        }
    }

    private void showDatabaseErrorScreen() {
        Crashlytics.logException(new LimaErrorException(-4, "error updating db"));
        Intent intent = new Intent(this, ErrorUpdateActivity.class);
        startActivity(intent);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The keys "start_login" and "message_login" must match those read in onCreate and
        // initViews.
        outState.putBoolean("start_login", startLogin);
        // An empty progress text is not saved, so after recreation the text view starts hidden.
        if (null != progressText && progressText.getText().length() > 0) {
            outState.putString("message_login", progressText.getText().toString());
        }
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(LoginEvent event) {
        Logger.log(Log.INFO, "Login", "Login received -" + event.getStatus() + "-" + event.getMessage());
        // Status 1 means success, -1 means failure and 2 means a progress message. Any other
        // status is ignored.
        switch (event.getStatus()) {
            case 1:
                proceedIfCoreReady();
                break;
            case -1:
                // Clearing startLogin here is what allows the user to submit again after a
                // failure.
                startLogin = false;
                showLoginError(event.getCode(), event.getMessage());
                break;
            case 2:
                showMessage(event.getMessage());
                break;
        }
    }

    /**
     * Show login error to user
     *
     * If the lima application is not found
     * show dialog with options to take appropriate action
     *
     * @param code    indicating the type of error
     * @param message associated with the error
     */
    private void showLoginError(int code, String message) {
        showProgress(false);
        passwordField.clearComposingText();
        passwordField.setText("");
        passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        ForegroundColorSpan whiteSpan = new ForegroundColorSpan(Color.WHITE);
        // Server messages are tinted white to match the form-validation errors built in
        // attemptLogin.
        SpannableStringBuilder userError = new SpannableStringBuilder(message);
        // message must be non-null, because its length sets the span range.
        userError.setSpan(whiteSpan, 0, message.length(), 0);

        // Code -125 opens the installation dialog instead of a field error. The dialog is skipped
        // while the activity is finishing, because there would be no live activity to attach it
        // to.
        if (code == -125) {
            if (!isFinishing()) {
                FragmentManager fm = getSupportFragmentManager();
                InstallationAlertDialogFragment limaNotInstalledDialog =
                        new InstallationAlertDialogFragment();
                limaNotInstalledDialog.show(fm, "fragment_not_installed");
                AnalyticsTracker.trackScreen(this,
                        getString(R.string.login_lima_not_found), getString(R.string.login_lima_not_found));
            }
        } else if (code == -13) {
            passwordField.requestFocus();
            passwordLayout.setError(userError);
        } else if (code == -2) {
            emailField.requestFocus();
            emailLayout.setError(userError);
        } else {
            emailField.requestFocus();
            emailLayout.setError(userError);
        }
    }

    /**
     * Show message to the user
     *
     * @param message to be displayed to the user
     */
    private void showMessage(final String message) {
        // Posted to the UI thread so it is safe even if the event arrives on another thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // message must be non-null. An empty string hides the progress text instead of
                // showing a blank line.
                if (message.isEmpty()) {
                    progressText.setVisibility(View.GONE);
                } else {
                    progressText.setVisibility(View.VISIBLE);
                    progressText.setText(message);
                }
            }
        });
    }

    /**
     * Show keyboard based on input method manager
     * and requesting focus
     *
     * @param field to focus on
     */
    private void showKeyboard(EditText field) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.showSoftInput(field, InputMethodManager.SHOW_FORCED);
        field.requestFocus();
    }

    /**
     * Initialize views and attach listeners, also
     * need to check if screen configuration is the result of a
     * rotation or due to first launch
     *
     * @param savedInstanceState to retrieve saved states
     */
    private void initViews(Bundle savedInstanceState) {
        // Set up the login form.
        emailField = (AutoCompleteTextView) findViewById(R.id.email);
        passwordField = (EditText) findViewById(R.id.password);
        emailLayout = (TextInputLayout) findViewById(R.id.til);
        passwordLayout = (TextInputLayout) findViewById(R.id.til_password);
        progressText = (TextView) findViewById(R.id.progress_state);

        emailField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                boolean available = false;

                // IME_NULL covers the hardware Enter key. Returning true consumes the action after
                // moving focus to the password field.
                if (id == R.id.email || id == EditorInfo.IME_NULL) {
                    passwordField.requestFocus();
                    available = true;
                }
                return available;
            }
        });

        passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                boolean availableLogin = false;

                // Enter or the login IME action on the password field submits the form, the same
                // as the sign-in button.
                if (id == R.id.login || id == EditorInfo.IME_NULL) {
                    attemptLogin();
                    availableLogin = true;
                }
                return availableLogin;
            }
        });

        signInButton = (Button) findViewById(R.id.email_sign_in_button);
        signInButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptLogin();
            }
        });

        // Landscape and portrait use different form containers. showProgress fades whichever one
        // is picked here.
        if (Configuration.ORIENTATION_LANDSCAPE == getResources().getConfiguration().orientation) {
            formView = findViewById(R.id.login_form_land);
        } else {
            formView = findViewById(R.id.login_form);
        }

        progressView = findViewById(R.id.login_progress);

        // This uses the toolbar assigned in onCreate, so initViews must run after it is looked up.
        toolbar.setBackgroundColor(ContextCompat.getColor(this, android.R.color.transparent));

        if (null != getSupportActionBar()) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayShowHomeEnabled(false);
        }

        // A progress message saved before recreation is shown again. Otherwise the text starts
        // hidden and empty.
        if ((null != savedInstanceState) && savedInstanceState.containsKey("message_login")) {
            progressText.setVisibility(View.VISIBLE);
            progressText.setText(savedInstanceState.getString("message_login"));
        } else {
            progressText.setVisibility(View.GONE);
            progressText.setText("");
        }

        /*
         * Check if this is the intro screen
         */
        boolean firstLaunch = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                .getBoolean("isFirstLaunch", true);

        updateLayoutForFirstLaunch(firstLaunch);
    }

    @Override
    public void onEventMainThread(CoreEvent event) {
        // Event type 21 shows the recovery text and type 22 clears it. Other types leave the text
        // unchanged.
        if (event.getCode() == 21) {
            progressText.setVisibility(View.VISIBLE);
            progressText.setText(R.string.sync_recovery_title);
        }
        if (event.getCode() == 22) {
            progressText.setVisibility(View.GONE);
            progressText.setText("");
        }
    }


    /**
     * Show or hide views as required for the login screen
     * return to normal login or show first time login screen
     *
     * @param firstLaunch used to indicate first time users or normal users
     */
    private void updateLayoutForFirstLaunch(boolean firstLaunch) {
        View needAccount = findViewById(R.id.need_account);
        View continueButton = findViewById(R.id.continue_button);
        View spaceLogo = findViewById(android.support.design.R.id.title);
        TextView needHelp = (TextView) findViewById(R.id.need_help);
        TextView whatsLima = (TextView) findViewById(R.id.what_is_lima);
        TextView needAccountText = (TextView) findViewById(R.id.dont_have_account);

        if (firstLaunch) {
            continueButton.setVisibility(View.VISIBLE);
            needAccount.setVisibility(View.VISIBLE);
            spaceLogo.setVisibility(View.VISIBLE);

            whatsLima.setVisibility(View.VISIBLE);

            needHelp.setVisibility(View.GONE);
            needAccountText.setVisibility(View.GONE);
            passwordField.setVisibility(View.GONE);
            emailField.setVisibility(View.GONE);
            signInButton.setVisibility(View.GONE);

            // Continue only swaps this layout to the normal form. The isFirstLaunch preference is
            // left unchanged.
            continueButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    updateLayoutForFirstLaunch(false);
                }
            });
        } else {
            continueButton.setVisibility(View.GONE);
            needAccount.setVisibility(View.GONE);
            spaceLogo.setVisibility(View.GONE);
            emailField.requestFocus();

            passwordField.setVisibility(View.VISIBLE);
            emailField.setVisibility(View.VISIBLE);
            signInButton.setVisibility(View.VISIBLE);

            whatsLima.setVisibility(View.GONE);

            needHelp.setVisibility(View.VISIBLE);
            needAccountText.setVisibility(View.VISIBLE);
            // The keyboard is forced open only in normal mode, after the email field becomes
            // visible.
            showKeyboard(emailField);
        }
    }


}
