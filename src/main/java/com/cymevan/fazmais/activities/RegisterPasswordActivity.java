/*
 * Lets the user set a new password on the connected interface after local checks. The
 * current-password field is shown only when MyApplication.HAS_PASSWORD is set. attemptSaveInfo
 * checks every field, marks each failing one and focuses the last, or else shows a progress dialog
 * and starts RegisterPasswordTask. The task calls the service off the main thread and wraps either
 * a Boolean or the CymevanException in AsyncTaskResult. onPostExecute then shows a success dialog,
 * a toast or an alert. mAuthTask is non-null while a request runs and blocks a second submit.
 */
package com.cymevan.fazmais.activities;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.cymevan.fazmais.MyApplication;
import com.cymevan.fazmais.R;
import com.cymevan.fazmais.exceptions.CymevanException;
import com.cymevan.fazmais.listeners.ConfirmationDialogListener;
import com.cymevan.fazmais.services.CymevanService;
import com.cymevan.fazmais.utils.AsyncTaskResult;
import com.cymevan.fazmais.vo.ActionDialogVO;
import com.cymevan.fazmais.vo.MenuActionVO;

public class RegisterPasswordActivity extends BaseActivity {

    // UI references.
    private EditText txtOldPassword;
    private EditText txtPassword;
    private EditText txtRepeatPassword;
    private TextView toolbarTitle;
    /**
     * Set when a registration starts and cleared in onPostExecute; attemptSaveInfo uses it as the
     * in-flight flag.
     */
    private RegisterPasswordTask mAuthTask = null;
    private CymevanService cymevanService = CymevanService.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        setContentView(R.layout.activity_register_password);
        super.onCreate(savedInstanceState);

        txtOldPassword = (EditText) findViewById(R.id.txtOldPassword);
        txtPassword = (EditText) findViewById(R.id.txtPassword);
        txtRepeatPassword = (EditText) findViewById(R.id.txtRepeatPassword);

        Button btnSaveInfo = (Button) findViewById(R.id.btnSaveInfo);
        btnSaveInfo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                attemptSaveInfo();
            }
        });

        toolbarTitle = (TextView) findViewById(R.id.toolbar_title);
        toolbarTitle.setText(R.string.registration_password);


        if(MyApplication.HAS_PASSWORD){
            txtOldPassword.setVisibility(View.VISIBLE);
        }else{
            txtOldPassword.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        enableBatteryCommunication();
    }


    /**
     * Attempts to register the new password entered in the form.
     * If there are form errors (wrong current password, invalid or
     * mismatching new password, no bluetooth connection), the errors
     * are presented and nothing is sent.
     */
    private void attemptSaveInfo() {
        // Ignore taps while a registration is already running.
        if (mAuthTask != null) {
            return;
        }

        // Reset errors.
        txtOldPassword.setError(null);
        txtPassword.setError(null);
        txtRepeatPassword.setError(null);

        // Store values at the time of the attempt.
        String oldPass = txtOldPassword.getText().toString();
        String pass = txtPassword.getText().toString();
        String repeatPass = txtRepeatPassword.getText().toString();

        boolean cancel = false;
        View focusView = null;

        // The check is against the in-memory MyApplication.CURRENT_PASSWORD, not against the
        // interface.
        if (!oldPass.equals(MyApplication.CURRENT_PASSWORD)) {
            txtOldPassword.setError(getString(R.string.error_current_password_does_not_mactch));
            focusView = txtOldPassword;
            cancel = true;
        }

        // Check for a valid password
        if (TextUtils.isEmpty(pass) || !isPasswordValid(pass)) {
            txtPassword.setError(getString(R.string.error_password_min_length));
            focusView = txtPassword;
            cancel = true;
        }

        // Check password match
        if (!pass.equals(repeatPass)) {
            txtPassword.setError(getString(R.string.error_password_does_not_match));
            txtRepeatPassword.setError(getString(R.string.error_password_does_not_match));
            focusView = txtPassword;
            cancel = true;
        }

        // Check bluetooth connection
        if (!MyApplication.BLUETOOTH_CONNECTED) {
            txtPassword.setError(getString(R.string.could_not_connect_to_bluetooth));
            txtRepeatPassword.setError(getString(R.string.could_not_connect_to_bluetooth));
            focusView = txtPassword;
            cancel = true;
        }

        // focusView is never null here, because every check that sets cancel also sets focusView.
        if (cancel) {
            // There was an error; don't send anything and focus the
            // last form field with an error.
            focusView.requestFocus();
        } else {
            // Show a progress spinner, and kick off a background task to
            // register the password.
            showProgressDialog();
            // Only the new password is sent; oldPass is used only for the local check.
            mAuthTask = new RegisterPasswordTask(pass);
            mAuthTask.execute();
        }
    }

    /**
     * Inclusive bounds: lengths 1 through 8 pass, and 0 or 9 and above fail.
     */
    private boolean isPasswordValid(String password) {
        return password.length() >= 1 && password.length() <= 8;
    }

    /**
     * Asynchronous task that registers the new password on the interface.
     */
    public class RegisterPasswordTask extends AsyncTask<Void, Void, AsyncTaskResult> {

        private final String password;

        public RegisterPasswordTask(String password) {

            this.password = password;
        }

        @Override
        protected AsyncTaskResult doInBackground(Void... params) {
            try {
                // Runs on the background thread. MENU_ACTION is switched after any call that does
                // not throw, even when the service returns false.
                Boolean result = cymevanService.registerPassword(password);
                // Make it go to the Read Only MENU Again
                MyApplication.MENU_ACTION = MenuActionVO.READ_ONLY_MENU;
                return new AsyncTaskResult(result);
            } catch (CymevanException e) {
                return new AsyncTaskResult(e);
            }
        }

        @Override
        protected void onPostExecute(final AsyncTaskResult result) {
            // Cleared before anything else so that a new attempt is possible after any outcome.
            mAuthTask = null;
            hideProgressDialog();

            if (!result.hasError()) {
                // True means the interface accepted the password. False keeps the screen open and
                // shows a toast.
                if ((Boolean) result.getResult()) {
                    showInfoMessage(
                            R.string.success,
                            R.string.success,
                            new ConfirmationDialogListener() {
                                @Override
                                public void negative(Object object) {
                                }

                                @Override
                                public void positive(Object object) {
                                    // Confirming the success dialog closes this screen through the
                                    // back path.
                                    onBackPressed();
                                }
                            });
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.error_creating_password), Toast.LENGTH_LONG).show();
                }
            } else {
                // Service errors show the exception's message key and close only this activity.
                showAlertMessage(result.getError(), result.getError().getMessageKey(), ActionDialogVO.CLOSE_ONLY_THIS_ACTIVITY);
            }
        }
    }
}
