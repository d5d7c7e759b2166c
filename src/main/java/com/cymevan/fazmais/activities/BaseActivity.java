/*
 * Shared base for the app's screens. onCreate keeps the screen on, locks portrait, installs the
 * default font through ViewPump, and fills the optional version, balance, serial, customer and
 * server-connection views from the static INTERFACE_INFO_DTO and IS_CONNECTED_DATABASE values.
 * Subclasses call the protected helpers to show loading, info, confirmation, error and text-input
 * dialogs; the info, confirmation and error dialogs post themselves with runOnUiThread, so
 * background tasks can call them. Every navigation helper first clears the battery communication
 * service's running flag and then starts the next activity, while onResume only makes sure that
 * service instance exists.
 */
package com.cymevan.fazmais.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.res.ResourcesCompat;

import com.cymevan.fazmais.R;
import com.cymevan.fazmais.dao.CymevanDAO;
import com.cymevan.fazmais.dao.impl.BluetoothDAOImpl;
import com.cymevan.fazmais.listeners.ConfirmationDialogListener;
import com.cymevan.fazmais.models.Menu;
import com.cymevan.fazmais.services.ThreadBatteryKeepCommunicationService;
import com.cymevan.fazmais.vo.ActionDialogVO;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;
import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import org.apache.commons.lang3.StringUtils;

import static com.cymevan.fazmais.MyApplication.INTERFACE_INFO_DTO;
import static com.cymevan.fazmais.MyApplication.IS_CONNECTED_DATABASE;

public abstract class BaseActivity extends AppCompatActivity {

    private static final String TAG = "BASE_ACTIVITY";

    /**
     * Holds this activity so anonymous listeners and Runnables can use it as the Context for
     * dialogs, intents and the battery service; it is set at the start of onCreate, so it is null
     * before that.
     */
    public BaseActivity mBaseActivity;
    /**
     * Filled in onCreate only when the current layout contains these views, so each may stay null.
     */
    protected TextView txtVersion, txtSaldo, txtSerial, txtCustomer;
    protected ImageView imgServerConnection;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets ViewPump intercept inflation, so the font configured in
        // onCreate reaches views inflated later.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    /**
     * Opened in onCreate under the name held in R.string.preference_last_title_used, private to
     * the app, and null until then.
     */
    protected SharedPreferences sharedPreferences;

    /**
     * Used here only to close the Bluetooth connection when the link drops and before exiting the
     * app from an error dialog.
     */
    private CymevanDAO cymevanDAO = BluetoothDAOImpl.getInstance();
    /**
     * Holds the most recent confirmation dialog or five-argument input dialog; each new one
     * replaces the reference without dismissing the older dialog.
     */
    protected AlertDialog inputDialog;
    protected View infoInterface;
    /**
     * Created once, on first use by showProgressDialog, and reused afterwards.
     */
    private ProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before anything else so the steps below and subclass code can rely on mBaseActivity.
        mBaseActivity = this;
        sharedPreferences = getSharedPreferences(getString(R.string.preference_last_title_used), MODE_PRIVATE);

        //Mantendo a tela ligada
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        //Mantendo em modo retrato.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Installs the default font interceptor before the subclass calls setContentView, so the
        // views it inflates get Cairo-Regular unless they set their own fontPath attribute.
        ViewPump.init(ViewPump.builder()
                .addInterceptor(new CalligraphyInterceptor(
                        new CalligraphyConfig.Builder()
                                .setDefaultFontPath("fonts/Cairo-Regular.ttf")
                                .setFontAttrId(R.attr.fontPath)
                                .build()))
                .build());

        // These lookups return null when the current layout lacks the ids, and each use below is
        // null-checked, so screens without these views are simply skipped.
        txtVersion = (TextView) findViewById(R.id.txtVersao);
        infoInterface = findViewById(R.id.include_info_interface);
        imgServerConnection = findViewById(R.id.imgServerConnection);

        if (txtVersion != null) {
            txtVersion.setText(getFormattedHardwareVersion(INTERFACE_INFO_DTO.getHardwareVersion()));
        }

        //Verificando se tem as informacoes do usuario (Saldo / Serial / Username).
        if (infoInterface != null) {
            txtSaldo = infoInterface.findViewById(R.id.txtSaldo);
            txtSerial = infoInterface.findViewById(R.id.txtSerial);
            txtCustomer = infoInterface.findViewById(R.id.txtCustomer);

            if (txtSaldo != null && INTERFACE_INFO_DTO != null && INTERFACE_INFO_DTO.getBalance() != null) {
                // currency_symbol acts as a format string, and the balance is inserted into it.
                txtSaldo.setText(String.format(getString(R.string.currency_symbol), INTERFACE_INFO_DTO.getBalance()));
            }
            if (txtSerial != null && INTERFACE_INFO_DTO != null && INTERFACE_INFO_DTO.getSerial() != null) {
                txtSerial.setText(INTERFACE_INFO_DTO.getSerial());
            }

            if (txtCustomer != null && INTERFACE_INFO_DTO != null && INTERFACE_INFO_DTO.getUsername() != null) {
                txtCustomer.setText(INTERFACE_INFO_DTO.getUsername());
            }
        }

        //Verifica se conectou com o banco de dados, se sim, mostra um icone de "conectado".
        if (imgServerConnection != null) {
            // INVISIBLE rather than GONE keeps the icon's space in the layout in both states.
            if (IS_CONNECTED_DATABASE) {
                imgServerConnection.setVisibility(View.VISIBLE);
            } else {
                imgServerConnection.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Inserts a dot before the last character of the raw version, so "12" becomes "1.2" and "103"
     * becomes "10.3"; null or empty input gives an empty string.
     */
    protected String getFormattedHardwareVersion(String hardWareVersion) {
        if (StringUtils.isEmpty(hardWareVersion)) {
            return "";
        } else {
            StringBuilder sbVersion = new StringBuilder();
            sbVersion.append(hardWareVersion);
            sbVersion.insert(sbVersion.length() - 1, ".");
            return sbVersion.toString();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        //Garante que o serviço de comunicação com a bateria exista.
        ThreadBatteryKeepCommunicationService.getInstance(mBaseActivity);
    }

    //Caso haja uma desconexão.
    public void bluetoothDisconnectEvent() {
        // Disconnects before the alert appears. The alert is posted with runOnUiThread, so this
        // can be called from a worker thread, and confirming it opens MainActivity unless this
        // already is MainActivity.
        cymevanDAO.disconnect();
        showAlertMessage(null, R.string.bluetooth_disconnected, ActionDialogVO.OPEN_MAIN_ACTIVITY);
        Log.e(TAG, getString(R.string.bluetooth_disconnected));
    }

    protected void showProgressDialog() {
        //Mostra um Dialog de carregamento (Loading cicle).
        if (mProgressDialog == null) {
            // mBaseActivity is the Context here, so the dialog belongs to this activity.
            mProgressDialog = new ProgressDialog(mBaseActivity);
            mProgressDialog.setMessage(getString(R.string.loading));
            mProgressDialog.setIndeterminate(true);
            mProgressDialog.setCanceledOnTouchOutside(false);
        }

        // Because the single instance is reused, repeated calls do not stack several loading
        // dialogs.
        mProgressDialog.show();
    }

    protected void hideProgressDialog() {
        //Esconde o Dialog de carregamento (Loading cicle).
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    /**
     * Takes resource ids for title and message and posts the dialog to the UI thread, so
     * background code can call it. A null listener is allowed, and the button then just closes the
     * dialog.
     */
    protected void showInfoMessage(int title, int message, ConfirmationDialogListener onCustomListener) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(mBaseActivity);
                builder.setTitle(getString(title))
                        .setIcon(ResourcesCompat.getDrawable(getResources(), android.R.drawable.ic_dialog_info, null))
                        .setMessage(getString(message))
                        .setPositiveButton(getString(R.string.gotIt), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (onCustomListener != null) {
                                    onCustomListener.positive(null);
                                }
                            }
                        });

                AlertDialog dialog = builder.create();
                // Only touches outside are ignored; Back can still cancel the dialog, and then the
                // listener is not called.
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
            }
        });
    }

    /**
     * Same as the overload above, but the message is already a string, such as text built at run
     * time.
     */
    protected void showInfoMessage(int title, String message, ConfirmationDialogListener onCustomListener) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(mBaseActivity);
                builder.setTitle(getString(title))
                        .setIcon(ResourcesCompat.getDrawable(getResources(), android.R.drawable.ic_dialog_info, null))
                        .setMessage(message)
                        .setPositiveButton(getString(R.string.gotIt), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (onCustomListener != null) {
                                    onCustomListener.positive(null);
                                }
                            }
                        });

                AlertDialog dialog = builder.create();
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
            }
        });
    }

    /**
     * Both public overloads funnel into the private version, passing null for whichever message
     * form they did not receive.
     */
    protected void showConfirmationDialog(final int icon, final Integer title, final int message, final Integer positiveBtnMsg, final Integer negativeBtnMsg, final ConfirmationDialogListener onCustomListener) {
        showConfirmationDialog(icon, title, message, null, positiveBtnMsg, negativeBtnMsg, onCustomListener);
    }

    protected void showConfirmationDialog(final int icon, final Integer title, final String message, final Integer positiveBtnMsg, final Integer negativeBtnMsg, final ConfirmationDialogListener onCustomListener) {
        showConfirmationDialog(icon, title, null, message, positiveBtnMsg, negativeBtnMsg, onCustomListener);
    }

    /**
     * Title must be a non-null resource id, since getString unboxes it. A button is added only
     * when its label id is non-null, and an added button calls onCustomListener directly, so the
     * listener must be non-null then. The message resource id wins over messageString; if both are
     * absent or the string is empty, no message is set.
     */
    private void showConfirmationDialog(final int icon, final Integer title, final Integer message, final String messageString, final Integer positiveBtnMsg, final Integer negativeBtnMsg, final ConfirmationDialogListener onCustomListener) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(mBaseActivity);
                builder.setTitle(getString(title))
                        .setIcon(ResourcesCompat.getDrawable(getResources(), icon, null));

                if (positiveBtnMsg != null) {
                    builder.setPositiveButton(getString(positiveBtnMsg), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            onCustomListener.positive(null);
                        }
                    });
                }

                if (negativeBtnMsg != null) {
                    builder.setNegativeButton(getString(negativeBtnMsg), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            onCustomListener.negative(null);
                        }
                    });
                }

                if (message != null) {
                    builder.setMessage(getString(message));
                } else if (StringUtils.isNotEmpty(messageString)) {
                    builder.setMessage(messageString);
                }

                // Stored in the shared inputDialog field so subclasses can reach the latest
                // dialog.
                inputDialog = builder.create();
                inputDialog.setCanceledOnTouchOutside(false);
                inputDialog.show();
            }
        });
    }

    /**
     * Resolves the resource id on the calling thread, then delegates to the string version.
     */
    public void showAlertMessage(final Exception ex, final int errorMessage, final ActionDialogVO actionDialogVO) {
        showAlertMessage(ex, getString(errorMessage), actionDialogVO);
    }

    /**
     * The dialog is always titled as an error. On confirm, actionDialogVO decides what follows, so
     * it must be non-null, because switching on a null enum throws.
     */
    public void showAlertMessage(final Exception ex, final String errorMessage, final ActionDialogVO actionDialogVO) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(mBaseActivity);
                builder.setTitle(getString(R.string.error))
                        .setIcon(ResourcesCompat.getDrawable(getResources(), android.R.drawable.ic_dialog_alert, null))
                        .setMessage(errorMessage)

                        .setPositiveButton(getString(R.string.understood), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Any value without a case here only closes the dialog.
                                switch (actionDialogVO) {
                                    case CLOSE_ONLY_THIS_ACTIVITY:
                                        finish();
                                        break;
                                    case OPEN_MAIN_ACTIVITY:
                                        // Skipped on MainActivity so confirming there does not
                                        // stack a second MainActivity on top.
                                        if (!(mBaseActivity instanceof MainActivity)) {
                                            showMainView();
                                        }
                                        break;
                                    case FINISH_APP:
                                        // Disconnects before finishing every activity in the task
                                        // and ending the process, so the Bluetooth link is closed
                                        // first.
                                        cymevanDAO.disconnect();
                                        ActivityCompat.finishAffinity(mBaseActivity);
                                        System.exit(0);
                                        break;
                                }
                            }
                        });


                AlertDialog alert = builder.create();

                alert.setCanceledOnTouchOutside(false);
                alert.show();
            }
        });
    }

    /**
     * Both toggles only change the running flag on the same service instance that onResume obtains
     * through getInstance.
     */
    protected void enableBatteryCommunication() {
        ThreadBatteryKeepCommunicationService.getInstance(mBaseActivity).setRunning(true);
    }

    protected void disableBatteryCommunication() {
        ThreadBatteryKeepCommunicationService.getInstance(mBaseActivity).setRunning(false);
    }

    /**
     * Reads the service's current battery-request state from that same instance.
     */
    protected boolean isRequestingBatterry() {
        return ThreadBatteryKeepCommunicationService.getInstance(mBaseActivity).isRequestingBattery();
    }

    /**
     * Each navigation helper stops battery communication before leaving, and nothing here turns it
     * back on, so the next screen must call enableBatteryCommunication if it needs it.
     */
    public void showBootLoaderView() {
        disableBatteryCommunication();
        startActivity(new Intent(mBaseActivity, BootActivity.class));
    }

    public void showMainView() {
        disableBatteryCommunication();
        startActivity(new Intent(mBaseActivity, MainActivity.class));
    }

    protected void showMenuView(String title, String menuId) {
        disableBatteryCommunication();
        Intent intent = new Intent(mBaseActivity, MenuListActivity.class);
        intent.putExtra("menuId", menuId);
        intent.putExtra("title", title);
        startActivity(intent);
    }

    protected void showExtractView() {
        disableBatteryCommunication();
        startActivity(new Intent(mBaseActivity, ExtractActivity.class));
    }

    protected void showChangePasswordView() {
        disableBatteryCommunication();
        startActivity(new Intent(mBaseActivity, RegisterPasswordActivity.class));
    }

    protected void showChangeUserNameView() {
        disableBatteryCommunication();
        startActivity(new Intent(mBaseActivity, RegisterUserNameActivity.class));
    }

    protected void showDisablePasswordView() {
        disableBatteryCommunication();
        startActivity(new Intent(mBaseActivity, DisablePasswordActivity.class));
    }

    /**
     * menu goes into the intent as an extra, so Menu must be Serializable or Parcelable for
     * putExtra to accept it.
     */
    protected void showCargaView(String title, Menu menu) {
        disableBatteryCommunication();
        Intent intent = new Intent(mBaseActivity, CargaActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("menu", menu);
        startActivity(intent);
    }

    protected void showSelectNewOne() {
        disableBatteryCommunication();
        startActivity(new Intent(mBaseActivity, SelectNewOneActivity.class));
    }

    protected void showPlayStoreUpdateApp() {
        disableBatteryCommunication();
        // ACTION_VIEW on the store URL lets the system open it in the Play Store app or a browser.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.cymevan.fazmais")));
        //Após o direcionamento para a Play Store, a aplicação fecha totalmente.
        finish();
        System.exit(0);
    }


    /**
     * Unlike the message dialogs, this builds and shows the dialog on the calling thread, so it
     * must be called on the UI thread. The field accepts at most maxLength characters. OK passes
     * the typed text to positive, Cancel calls negative with null, and both buttons close the
     * dialog.
     */
    protected void showInputDialog(final int message, final int maxLength, final ConfirmationDialogListener onCustomListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mBaseActivity);
        builder.setTitle(getString(message));
        final EditText input = new EditText(mBaseActivity);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        builder.setView(input);
        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onCustomListener.positive(input.getText().toString());
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onCustomListener.negative(null);
            }
        });
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Unlike the other overload, this keeps the dialog open after a click unless
     * wantToCloseDialogAfterClick is true, and Cancel also passes the typed text. The title is
     * optional, but the message is always set.
     */
    protected void showInputDialog(final String title, final String message, final int maxLength, final boolean wantToCloseDialogAfterClick, final ConfirmationDialogListener onCustomListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mBaseActivity);
        builder.setMessage(message);
        if (title != null) {
            builder.setTitle(title);
        }
        final EditText input = new EditText(mBaseActivity);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        builder.setView(input);
        // The empty listeners still make the buttons exist; their behaviour is replaced after
        // show().
        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        inputDialog = builder.create();
        inputDialog.setCanceledOnTouchOutside(false);
        inputDialog.show();
        // The listeners dismiss this dialog, even if inputDialog holds a newer one by then.
        final AlertDialog thisInputDialog = inputDialog;

        // getButton returns the buttons only after show(), hence this order. A View click listener
        // set here replaces AlertDialog's automatic dismiss, which is why closing depends on
        // wantToCloseDialogAfterClick.
        inputDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCustomListener.positive(input.getText().toString());
                if (wantToCloseDialogAfterClick) {
                    thisInputDialog.dismiss();
                }
            }
        });
        inputDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCustomListener.negative(input.getText().toString());
                if (wantToCloseDialogAfterClick) {
                    thisInputDialog.dismiss();
                }
            }
        });
    }
}
