/*
 * Asks for the current password and, if it matches the stored one while Bluetooth is connected,
 * asks the device to disable its password in a background task. onClick runs both checks on the
 * main thread and marks the field with an error when either check fails; DisablePasswordTask then
 * calls the service and shows the outcome in a dialog.
 */
package com.cymevan.fazmais.activities;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.cymevan.fazmais.MyApplication;
import com.cymevan.fazmais.R;
import com.cymevan.fazmais.exceptions.CymevanException;
import com.cymevan.fazmais.listeners.ConfirmationDialogListener;
import com.cymevan.fazmais.services.CymevanService;
import com.cymevan.fazmais.utils.AsyncTaskResult;
import com.cymevan.fazmais.vo.ActionDialogVO;
import com.cymevan.fazmais.vo.MenuActionVO;

public class DisablePasswordActivity extends BaseActivity implements View.OnClickListener {

    private DisablePasswordActivity mDisablePasswordActivity = this;
    private TextView toolbarTitle;
    private Button btnSaveInfo;
    private EditText txtCurrentPassword;
    /**
     * Shared service instance that makes the device call inside the background task.
     */
    private CymevanService cymevanService = CymevanService.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set before super.onCreate and before initUI, because findViewById in
        // initUI needs the inflated views.
        setContentView(R.layout.activity_disable_password);
        super.onCreate(savedInstanceState);
        initUI();
        setInitUI();
        setOnClickListenerUI();
    }

    private void initUI() {
        txtCurrentPassword = findViewById(R.id.txtCurrentPassword);
        toolbarTitle = findViewById(R.id.toolbar_title);
        btnSaveInfo = findViewById(R.id.btnDisablePassword);
    }

    private void setInitUI() {
        toolbarTitle.setText(R.string.disable_password);
    }

    private void setOnClickListenerUI() {
        btnSaveInfo.setOnClickListener(mDisablePasswordActivity);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnDisablePassword) {
            String password = txtCurrentPassword.getText().toString();

            // The typed text is compared with MyApplication.CURRENT_PASSWORD; equals is called on
            // the stored value, so that value must be non-null.
            if (!MyApplication.CURRENT_PASSWORD.equals(password)) {
                txtCurrentPassword.setError(getString(R.string.error_invalid_password));
                txtCurrentPassword.requestFocus();
                return;
            }

            // The connection check comes second, so a wrong password is reported even while
            // Bluetooth is disconnected.
            if (!MyApplication.BLUETOOTH_CONNECTED) {
                txtCurrentPassword.setError(getString(R.string.could_not_connect_to_bluetooth));
                txtCurrentPassword.requestFocus();
                return;
            }

            // The device call starts only after both checks pass.
            new DisablePasswordTask(password).execute();
        }
    }

    public class DisablePasswordTask extends AsyncTask<Void, Void, AsyncTaskResult> {

        private final String password;

        public DisablePasswordTask(String password) {
            this.password = password;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog();
        }

        @Override
        protected AsyncTaskResult doInBackground(Void... params) {
            try {
                boolean isDisabled = cymevanService.disablePassword();
                // MENU_ACTION is set once the call returns, whether it returned true or false; a
                // thrown exception skips it.
                MyApplication.MENU_ACTION = MenuActionVO.READ_ONLY_MENU;
                return new AsyncTaskResult<>(isDisabled);
            } catch (CymevanException e) {
                // A refusal of the interface is shown by onPostExecute and changes nothing.
                return new AsyncTaskResult<>(e);
            }
        }

        @Override
        protected void onPostExecute(final AsyncTaskResult result) {
            hideProgressDialog();

            if (result.hasError()) {
                showAlertMessage(result.getError(), result.getError().getMessageKey(), ActionDialogVO.CLOSE_ONLY_THIS_ACTIVITY);
                return;
            }

            // The result is the service's boolean; when it is false, no dialog appears and only
            // the progress dialog is closed.
            boolean isChanged = (boolean) result.getResult();

            if (isChanged) {
                showInfoMessage(R.string.success, R.string.success, new ConfirmationDialogListener() {
                    @Override
                    public void positive(Object object) {
                        // Confirming the success dialog leaves the screen through onBackPressed.
                        onBackPressed();
                    }

                    @Override
                    public void negative(Object object) {

                    }
                });
            }
        }
    }

}
