/*
 * Edits the user name stored on the interface. The field starts with the name held in
 * MyApplication.INTERFACE_INFO_DTO. saveInfo checks the name locally and launches
 * RegisterUserTask, which writes the name and then reads it back. onPostExecute compares the two,
 * ignoring surrounding whitespace, and only a match counts as success and switches MENU_ACTION to
 * the read-only menu. Each tap that passes the checks starts a new task.
 */
package com.cymevan.fazmais.activities;

import android.os.AsyncTask;
import android.os.Bundle;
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

import org.apache.commons.lang3.StringUtils;

public class RegisterUserNameActivity extends BaseActivity {

    private TextView toolbarTitle;
    private CymevanService cymevanService = CymevanService.getInstance();
    private EditText txtName;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        setContentView(R.layout.activity_user);
        super.onCreate(savedInstanceState);

        txtName = (EditText) findViewById(R.id.txtName);
        // INTERFACE_INFO_DTO must already be filled when this screen opens.
        txtName.setText(MyApplication.INTERFACE_INFO_DTO.getUsername());

        toolbarTitle = (TextView) findViewById(R.id.toolbar_title);
        toolbarTitle.setText(R.string.registration_user);

        Button btnSaveUserInfo = (Button) findViewById(R.id.btnSaveUserInfo);
        btnSaveUserInfo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                saveInfo();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        enableBatteryCommunication();
    }

    /**
     * Validates the name entered in the form and registers it.
     * If the name is empty, too long or there is no bluetooth connection,
     * the error is presented and nothing is sent.
     */
    private void saveInfo() {

        String name = txtName.getText().toString();
        // Only a zero-length name fails here; a name made only of spaces passes.
        if (StringUtils.isEmpty(name)) {
            txtName.setError(getString(R.string.error_name_min_length));
            txtName.requestFocus();

            return;
        }

        // At most 24 characters: 24 is accepted and 25 is rejected.
        if(name.length() > 24){
            txtName.setError(getString(R.string.error_name_over_max_length));
            txtName.requestFocus();

            return;
        }

        // Check bluetooth connection
        if (!MyApplication.BLUETOOTH_CONNECTED) {
            txtName.setError(getString(R.string.could_not_connect_to_bluetooth));
            txtName.requestFocus();

            return;
        }

        // Kick off a background task to register the name.
        new RegisterUserTask(name).execute();
    }

    /**
     * Asynchronous task that registers the user name on the interface and
     * reads it back.
     */
    public class RegisterUserTask extends AsyncTask<Void, Void, AsyncTaskResult> {

        private final String name;

        public RegisterUserTask(String name) {

            this.name = name;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // onPreExecute runs on the main thread before doInBackground, so the dialog is up
            // before the service call starts.
            showProgressDialog();
        }

        @Override
        protected AsyncTaskResult doInBackground(Void... params) {

            try {
                // The return value of registerName is not used; success is judged only by the name
                // read back below.
                cymevanService.registerName(name);

                String result = cymevanService.getUserName();

                return new AsyncTaskResult(result);
            } catch (CymevanException e) {
                return new AsyncTaskResult(e);
            }
        }

        @Override
        protected void onPostExecute(final AsyncTaskResult result) {
            hideProgressDialog();

            if (!result.hasError()) {

                String nameRet = (String) result.getResult();
                // Whitespace at either end is ignored, so sending "Ana " and reading back "Ana"
                // counts as a match.
                if (name.trim().equals(nameRet.trim())) {
                    // Make it go to the Read Only MENU Again
                    MyApplication.MENU_ACTION = MenuActionVO.READ_ONLY_MENU;
                    showInfoMessage(
                            R.string.success,
                            R.string.success,
                            new ConfirmationDialogListener() {
                                @Override
                                public void negative(Object object) {
                                }

                                @Override
                                public void positive(Object object) {
                                    onBackPressed();
                                }
                            });
                } else {
                    // A mismatch keeps the screen open so the user can retry.
                    Toast.makeText(getApplicationContext(), getString(R.string.error_changing_name), Toast.LENGTH_LONG).show();
                }
            } else {
                showAlertMessage(result.getError(), result.getError().getMessageKey(), ActionDialogVO.CLOSE_ONLY_THIS_ACTIVITY);
            }
        }
    }
}
