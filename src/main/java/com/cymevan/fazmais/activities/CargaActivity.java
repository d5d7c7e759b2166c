/*
 * Runs the screen for one menu function: on open it asks FunctionService to enter that function,
 * shows whether the software is enabled or blocked (with prices and usage count when blocked), and
 * starts a CargaProcessThread worker on its own thread. The user picks an option in a radio-button
 * dialog, and the execute button stores that option's tag in the volatile tagOptionSelected; the
 * worker is built with a reference to this activity. Buying stops the worker through the static
 * KEEP_CARGA_RUNNING flag, waits for it to end, buys, refreshes the balance and relaunches this
 * activity with the same intent. The info icon lists links loaded from CargaInfoDAO, and the last
 * title and menu are saved to preferences. State is shared through static fields on
 * CargaProcessThread and BluetoothDAOImpl and the MyApplication globals.
 */
package com.cymevan.fazmais.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.cymevan.fazmais.MyApplication;
import com.cymevan.fazmais.R;
import com.cymevan.fazmais.dao.impl.BluetoothDAOImpl;
import com.cymevan.fazmais.dao.impl.CargaInfoDAO;
import com.cymevan.fazmais.dto.BuyCargaDTO;
import com.cymevan.fazmais.dto.CargaDTO;
import com.cymevan.fazmais.exceptions.CymevanException;
import com.cymevan.fazmais.listeners.ConfirmationDialogListener;
import com.cymevan.fazmais.models.CargaInfoItem;
import com.cymevan.fazmais.models.Menu;
import com.cymevan.fazmais.services.FunctionService;
import com.cymevan.fazmais.services.CymevanService;
import com.cymevan.fazmais.utils.AsyncTaskResult;
import com.cymevan.fazmais.vo.ActionDialogVO;
import com.cymevan.fazmais.vo.BuyingResultVO;
import com.cymevan.fazmais.vo.CargaReleaseVO;
import com.cymevan.fazmais.vo.MenuActionVO;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

/**
 * The activity is the click listener for all five clickable views, and the single onClick
 * dispatches on the view id.
 */
public class CargaActivity extends BaseActivity implements View.OnClickListener{

    /**
     * Shared singleton, used both from CargaTask and from BuyTask background threads for
     * enterCarga and buy.
     */
    private FunctionService functionService = FunctionService.getInstance();

    /**
     * Alias of this, so anonymous and inner classes can pass the activity as a Context or listener
     * without writing CargaActivity.this.
     */
    private CargaActivity mCargaActivity = this;

    private TextView txtState;
    private ImageView imgInfo;
    protected TextView txtPartialPrice;
    protected TextView txtQtyToAllowFullyUsage;
    protected TextView txtTotalPrice;
    protected Button btnOptions;
    protected Button btnExecute;
    /**
     * Constraint params of the two buttons, changed in place by
     * setBotoesCompraCargaRecebidoParametro to anchor the buttons under whichever price layout
     * stays visible.
     */
    protected ConstraintLayout.LayoutParams layoutParamsBtnOptions, layoutParamsBtnExecute;

    protected View layoutCargaOption;
    /**
     * Null until the user taps a radio button in the options dialog; the execute button does
     * nothing while it is null.
     */
    protected RadioButton lastRadioButtonSelected;
    protected AlertDialog optionsDialog;
    protected View optionsView;
    protected Menu menu;

    protected String title;
    protected ConstraintLayout layoutPartialPrice;
    protected ConstraintLayout layoutTotalPrice;
    protected TextView txtPartialBuying, txtTotalBuying;
    /**
     * Set only by CargaTask after enterCarga succeeds, so thread stays null if entering failed.
     */
    protected CargaProcessThread cargaProcessThread;
    protected Thread thread;
    protected CargaTask cargaTask;
    /**
     * Written on the UI thread when the user executes an option; volatile makes the new value
     * visible to other threads without locking.
     */
    protected volatile String tagOptionSelected;

    private TextView toolbarTitle;
    private TextView txtVersion;

    private CymevanService cymevanService = CymevanService.getInstance();

    /**
     * Set only in CargaTask.onPostExecute when enterCarga returned a result.
     */
    private CargaDTO cargaDTO;
    /**
     * Field initializers run in textual order, so mCargaActivity is already non-null when this DAO
     * is built.
     */
    private CargaInfoDAO cargaInfoDAO = new CargaInfoDAO(mCargaActivity);

    private View infoInterface;
    
    /**
     * Parallel lists: the description at index i belongs to the item at index i, so a row chosen
     * in the info dialog maps straight back to its link.
     */
    private List<CargaInfoItem> listImgInfoOptions = new ArrayList<>();
    private List<String> listImgInfoOptionsDescription = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before initUI, because every findViewById there needs it.
        setContentView(R.layout.activity_carga);
        super.onCreate(savedInstanceState);
        initUI();
        setOnClickListenerUI();
        setValuesUI();
        // Depends on setValuesUI having loaded menu and the button layout params, so the order of
        // these calls matters.
        setBotoesCompraCargaRecebidoParametro();
        txtVersion.setText(MyApplication.INTERFACE_INFO_DTO.getHardwareVersion());
        // title comes from the intent extras read in setValuesUI.
        toolbarTitle.setText(title);
        // readCargaInfoOptions, setPreferenciasUsuario and verificaCodeIdentTransponder all read
        // menu, which setValuesUI loaded.
        readCargaInfoOptions();
        setPreferenciasUsuario();
        // Only shows an alert when the function is not supported; onCreate carries on with the
        // following steps either way.
        verificaCodeIdentTransponder();
        // The task runs enterCarga off the UI thread and starts the worker; its result fills
        // txtState and the prices.
        cargaTask = new CargaTask();
        cargaTask.execute();
        MyApplication.MENU_ACTION = MenuActionVO.READ_ONLY_MENU;
        // The dialog is built once here and reused each time btnOptions is tapped; onCreate runs
        // on the UI thread, so no tap can arrive before it exists.
        createOptionsDialog();
    }

    private void initUI(){
        infoInterface = findViewById(R.id.include_info_interface);

        txtPartialPrice = (TextView) findViewById(R.id.txtPartialPrice);
        txtQtyToAllowFullyUsage = (TextView) findViewById(R.id.txtQtyToAllowFullyUsage);
        txtTotalPrice = (TextView) findViewById(R.id.txtTotalPrice);
        // txtSaldo, txtSerial and txtCustomer are inherited fields and are looked up inside the
        // included info panel rather than the whole layout.
        txtSaldo = (TextView) infoInterface.findViewById(R.id.txtSaldo);
        txtSerial = (TextView) infoInterface.findViewById(R.id.txtSerial);
        txtCustomer = (TextView) infoInterface.findViewById(R.id.txtCustomer);
        txtState = findViewById(R.id.txtState);
        txtPartialBuying = (TextView) findViewById(R.id.txtPartialBuying);
        txtTotalBuying = (TextView) findViewById(R.id.txtTotalBuying);
        btnOptions = (Button) findViewById(R.id.btnOptions);
        btnExecute = (Button) findViewById(R.id.btnExecute);
        layoutPartialPrice = (ConstraintLayout) findViewById(R.id.layoutPartialPrice);
        layoutTotalPrice = (ConstraintLayout) findViewById(R.id.layoutTotalPrice);
        imgInfo = findViewById(R.id.imgInfo);
        txtVersion = findViewById(R.id.txtVersao);
        toolbarTitle = findViewById(R.id.toolbar_title);
    }

    /**
     * setOnClickListener also makes a view clickable, so setValuesUI must run after this for its
     * setClickable(false) calls to stick.
     */
    private void setOnClickListenerUI(){
        btnOptions.setOnClickListener(mCargaActivity);
        btnExecute.setOnClickListener(mCargaActivity);
        layoutPartialPrice.setOnClickListener(mCargaActivity);
        layoutTotalPrice.setOnClickListener(mCargaActivity);
        imgInfo.setOnClickListener(mCargaActivity);
    }

    private void setValuesUI(){
        imgInfo.setVisibility(View.VISIBLE);

        // Both price layouts start unclickable; the order with setOnClickListenerUI decides this,
        // since the later call wins.
        layoutPartialPrice.setClickable(false);
        layoutTotalPrice.setClickable(false);

        // The launching intent must carry a "title" string and a serializable "menu";
        // restartViewFromBegining reuses that same intent, so the extras survive a restart.
        Bundle bundle = getIntent().getExtras();
        title = bundle.getString("title");
        menu = (Menu) bundle.getSerializable("menu");

        layoutParamsBtnOptions = (ConstraintLayout.LayoutParams) btnOptions.getLayoutParams();
        layoutParamsBtnExecute = (ConstraintLayout.LayoutParams) btnExecute.getLayoutParams();
    }

    /**
     * Shows one or both price layouts according to the menu's buying mode. GONE removes a layout
     * from the constraint chain, so in the single-price cases the buttons are re-anchored below
     * the layout that remains. In the both-buttons case the constraints from the XML stay as they
     * are.
     */
    private void setBotoesCompraCargaRecebidoParametro(){
        switch (menu.getCargaBuyingButton()) {
            case ONLY_TOTAL_BUYING:
                layoutPartialPrice.setVisibility(View.GONE);
                layoutTotalPrice.setVisibility(View.VISIBLE);
                // The params objects are changed in place without setLayoutParams; this runs
                // inside onCreate, before the first layout pass.
                layoutParamsBtnOptions.topToBottom = R.id.layoutTotalPrice;
                layoutParamsBtnExecute.topToBottom = R.id.layoutTotalPrice;
                break;
            case ONLY_PARTIALL_BUYING:
                layoutTotalPrice.setVisibility(View.GONE);
                layoutPartialPrice.setVisibility(View.VISIBLE);
                // These calls re-read the params into the same fields that setValuesUI had already
                // filled from the same buttons.
                layoutParamsBtnOptions = (ConstraintLayout.LayoutParams) btnOptions.getLayoutParams();
                layoutParamsBtnExecute = (ConstraintLayout.LayoutParams) btnExecute.getLayoutParams();
                layoutParamsBtnOptions.topToBottom = R.id.layoutPartialPrice;
                layoutParamsBtnExecute.topToBottom = R.id.layoutPartialPrice;
                break;
            case BOTH_BUYING_BUTTONS:
                layoutTotalPrice.setVisibility(View.VISIBLE);
                layoutPartialPrice.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Saves the current title and the menu serialized to JSON with Gson under the last-used
     * preference keys. Any exception is logged and swallowed, so a failure here never stops the
     * screen from opening.
     */
    private void setPreferenciasUsuario(){
        try {
            final Gson gson = new Gson();
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(getString(R.string.preference_last_title_used), title);
            editor.putString(getString(R.string.preference_last_menu_used), gson.toJson(menu));
            // apply writes the changes to disk in the background and does not report failure.
            editor.apply();
        } catch (Exception e) {
            Log.e("CYMEVAN", "Erro ao salvar as preferencias de ultima seleção", e);
        }
    }

    /**
     * Allows only the function codes listed in the condition; a function equal to none of them,
     * for example "80 04", which is not in the list, gets the unavailable-function alert, which
     * closes this activity. The comparison is exact string equality, so spacing and letter case
     * must match the listed codes.
     */
    private void verificaCodeIdentTransponder() {
        if(!"80 02".equals(menu.getFunction()) &&
                !"80 03".equals(menu.getFunction()) &&
                !"80 05".equals(menu.getFunction()) &&
                !"80 06".equals(menu.getFunction()) &&
                !"80 07".equals(menu.getFunction()) &&
                !"80 08".equals(menu.getFunction()) &&
                !"80 09".equals(menu.getFunction()) &&
                !"80 0A".equals(menu.getFunction()) &&
                !"80 0B".equals(menu.getFunction()) &&
                !"80 0C".equals(menu.getFunction()) &&
                !"80 0D".equals(menu.getFunction()) &&
                !"80 0E".equals(menu.getFunction()) &&
                !"80 10".equals(menu.getFunction()) &&
                !"80 11".equals(menu.getFunction()) &&
                !"80 12".equals(menu.getFunction()) &&
                !"80 13".equals(menu.getFunction()) &&
                !"80 14".equals(menu.getFunction()) &&
                !"80 15".equals(menu.getFunction()) &&
                !"80 16".equals(menu.getFunction()) &&
                !"80 17".equals(menu.getFunction()) &&
                !"80 18".equals(menu.getFunction()) &&
                !"80 19".equals(menu.getFunction()) &&
                !"80 1A".equals(menu.getFunction()) &&
                !"80 1B".equals(menu.getFunction()) &&
                !"80 1C".equals(menu.getFunction()) &&
                !"80 1D".equals(menu.getFunction()) &&
                !"80 1E".equals(menu.getFunction()) &&
                !"80 0F".equals(menu.getFunction()) &&
                !"80 1F".equals(menu.getFunction()) &&
                !"80 20".equals(menu.getFunction()) &&
                !"80 22".equals(menu.getFunction()) &&
                !"80 23".equals(menu.getFunction()) &&
                !"80 24".equals(menu.getFunction()) &&
                !"80 25".equals(menu.getFunction()) &&
                !"80 26".equals(menu.getFunction()) &&
                !"80 27".equals(menu.getFunction()) &&
                !"80 28".equals(menu.getFunction()) &&
                !"80 29".equals(menu.getFunction()) &&
                !"80 2A".equals(menu.getFunction()) &&
                !"80 2B".equals(menu.getFunction()) &&
                !"80 2C".equals(menu.getFunction()) &&
                !"80 2D".equals(menu.getFunction()) &&
                !"80 2E".equals(menu.getFunction()) &&
                !"80 2F".equals(menu.getFunction()) &&
                !"80 30".equals(menu.getFunction()) &&
                !"80 31".equals(menu.getFunction()) &&
                !"80 32".equals(menu.getFunction()) &&
                !"80 33".equals(menu.getFunction()) &&
                !"80 34".equals(menu.getFunction()) &&
                !"80 35".equals(menu.getFunction()) &&
                !"80 36".equals(menu.getFunction()) &&
                !"80 37".equals(menu.getFunction()) &&
                !"80 38".equals(menu.getFunction()) &&
                !"80 3C".equals(menu.getFunction()) &&
                !"80 3B".equals(menu.getFunction()) &&
                !"80 39".equals(menu.getFunction()) &&
                !"80 3A".equals(menu.getFunction()) &&
                !"80 3D".equals(menu.getFunction()) &&
                !"80 3E".equals(menu.getFunction()) &&
                !"80 3F".equals(menu.getFunction()) &&
                !"80 40".equals(menu.getFunction()) &&
                !"80 41".equals(menu.getFunction()) &&
                !"80 42".equals(menu.getFunction()) &&
                !"80 43".equals(menu.getFunction()) &&
                !"80 44".equals(menu.getFunction()) &&
                !"80 45".equals(menu.getFunction()) &&
                !"80 46".equals(menu.getFunction()) &&
                !"80 47".equals(menu.getFunction()) &&
                !"80 48".equals(menu.getFunction()) &&
                !"80 49".equals(menu.getFunction()) &&
                !"80 4A".equals(menu.getFunction()) &&
                !"80 4B".equals(menu.getFunction()) &&
                !"80 4C".equals(menu.getFunction()) &&
                !"80 4D".equals(menu.getFunction()) &&
                !"80 4E".equals(menu.getFunction()) &&
                !"80 4F".equals(menu.getFunction()) &&
                !"80 50".equals(menu.getFunction()) &&
                !"80 51".equals(menu.getFunction()) &&
                !"80 52".equals(menu.getFunction()) &&
                !"80 53".equals(menu.getFunction()) &&
                !"80 54".equals(menu.getFunction()) &&
                !"80 55".equals(menu.getFunction()) &&
                !"80 56".equals(menu.getFunction()) &&
                !"80 57".equals(menu.getFunction()) &&
                !"80 58".equals(menu.getFunction()) &&
                !"80 59".equals(menu.getFunction()) &&
                !"80 5A".equals(menu.getFunction()) &&
                !"80 5B".equals(menu.getFunction()) &&
                !"80 5C".equals(menu.getFunction()) &&
                !"80 5D".equals(menu.getFunction()) &&
                !"80 5E".equals(menu.getFunction()) &&
                !"80 5F".equals(menu.getFunction()) &&
                !"80 60".equals(menu.getFunction()) &&
                !"80 61".equals(menu.getFunction()) &&
                !"80 62".equals(menu.getFunction()) &&
                !"80 63".equals(menu.getFunction()) &&
                !"80 64".equals(menu.getFunction()) &&
                !"80 65".equals(menu.getFunction()) &&
                !"80 66".equals(menu.getFunction()) &&
                !"80 67".equals(menu.getFunction()) &&
                !"80 68".equals(menu.getFunction()) &&
                !"80 69".equals(menu.getFunction()) &&
                !"80 6A".equals(menu.getFunction()) &&
                !"80 6B".equals(menu.getFunction()) &&
                !"80 6C".equals(menu.getFunction()) &&
                !"80 6D".equals(menu.getFunction()) &&
                !"80 6E".equals(menu.getFunction())){
            showAlertMessage(null, R.string.unavailable_function, ActionDialogVO.CLOSE_ONLY_THIS_ACTIVITY);
        }
    }

    /**
     * Loads the info links for this function. When the DAO returns null, listImgInfoOptions
     * becomes null and the descriptions list stays empty, so a tap on the info icon shows the
     * unavailable-function alert instead of a list.
     */
    private void readCargaInfoOptions(){
        listImgInfoOptions = cargaInfoDAO.getInfosByCarga(menu.getFunction());
        if(listImgInfoOptions != null){
            for (CargaInfoItem item : listImgInfoOptions) {
                // The descriptions are appended, so if this method ran twice the descriptions
                // would no longer line up with the items.
                listImgInfoOptionsDescription.add(item.getDescription());
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // REQUEST_DIRECTORY is the request code for the folder choice. On RESULT_OK the "data"
        // extra is required. The folder is kept in a static field on CargaProcessThread, so it
        // outlives this activity.
        if (requestCode == CargaProcessThread.REQUEST_DIRECTORY && resultCode == RESULT_OK) {
            CargaProcessThread.FOLDER_SELECTED = data.getExtras().getString("data");
            Log.i("Pasta escolhida", CargaProcessThread.FOLDER_SELECTED);
        }
    }

    /**
     * Shared by every radio button in the options dialog. A tap records the chosen button, shows
     * its label on btnOptions and closes the dialog; nothing runs until btnExecute is tapped.
     */
    protected View.OnClickListener optionSelectedClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The view is always one of the radio buttons wired in createOptionsDialog, so the
            // cast holds.
            lastRadioButtonSelected = (RadioButton) v;
            btnOptions.setText(lastRadioButtonSelected.getText());
            optionsDialog.dismiss();
        }
    };

    /**
     * Inflates the option list once and wires all twenty-five radio buttons to the same listener.
     * The tag of the chosen button is what the execute button later copies into tagOptionSelected.
     * Taps outside the dialog do not dismiss it, so it closes through a choice or the back key.
     */
    private void createOptionsDialog() {
        this.optionsView = getLayoutInflater().inflate(R.layout.line_option_adapter, null);
        this.layoutCargaOption = this.optionsView.findViewById(R.id.layoutCargaOption);
        RadioButton btn01 = (RadioButton) this.optionsView.findViewById(R.id.btn01);
        RadioButton btn12 = (RadioButton) this.optionsView.findViewById(R.id.btn12);
        RadioButton btn02 = (RadioButton) this.optionsView.findViewById(R.id.btn02);
        RadioButton btn03 = (RadioButton) this.optionsView.findViewById(R.id.btn03);
        RadioButton btn04 = (RadioButton) this.optionsView.findViewById(R.id.btn04);
        RadioButton btn05 = (RadioButton) this.optionsView.findViewById(R.id.btn05);
        RadioButton btn06 = (RadioButton) this.optionsView.findViewById(R.id.btn06);
        RadioButton btn07 = (RadioButton) this.optionsView.findViewById(R.id.btn07);
        RadioButton btn08 = (RadioButton) this.optionsView.findViewById(R.id.btn08);
        RadioButton btn09 = (RadioButton) this.optionsView.findViewById(R.id.btn09);
        RadioButton btn0A = (RadioButton) this.optionsView.findViewById(R.id.btn0A);
        RadioButton btn0B = (RadioButton) this.optionsView.findViewById(R.id.btn0B);
        RadioButton btn0C = (RadioButton) this.optionsView.findViewById(R.id.btn0C);
        RadioButton btn0D = (RadioButton) this.optionsView.findViewById(R.id.btn0D);
        RadioButton btn0E = (RadioButton) this.optionsView.findViewById(R.id.btn0E);
        RadioButton btn0F = (RadioButton) this.optionsView.findViewById(R.id.btn0F);
        RadioButton btn10 = (RadioButton) this.optionsView.findViewById(R.id.btn10);
        RadioButton btn11 = (RadioButton) this.optionsView.findViewById(R.id.btn11);
        RadioButton btn13 = (RadioButton) this.optionsView.findViewById(R.id.btn13);
        RadioButton btn14 = (RadioButton) this.optionsView.findViewById(R.id.btn14);
        RadioButton btn15 = (RadioButton) this.optionsView.findViewById(R.id.btn15);
        RadioButton btn16 = (RadioButton) this.optionsView.findViewById(R.id.btn16);
        RadioButton btn17 = (RadioButton) this.optionsView.findViewById(R.id.btn17);
        RadioButton btn1A = (RadioButton) this.optionsView.findViewById(R.id.btn1A);
        RadioButton btn1B = (RadioButton) this.optionsView.findViewById(R.id.btn1B);
        btn01.setOnClickListener(optionSelectedClickListener);
        btn12.setOnClickListener(optionSelectedClickListener);
        btn02.setOnClickListener(optionSelectedClickListener);
        btn03.setOnClickListener(optionSelectedClickListener);
        btn04.setOnClickListener(optionSelectedClickListener);
        btn05.setOnClickListener(optionSelectedClickListener);
        btn06.setOnClickListener(optionSelectedClickListener);
        btn07.setOnClickListener(optionSelectedClickListener);
        btn08.setOnClickListener(optionSelectedClickListener);
        btn09.setOnClickListener(optionSelectedClickListener);
        btn0A.setOnClickListener(optionSelectedClickListener);
        btn0B.setOnClickListener(optionSelectedClickListener);
        btn0C.setOnClickListener(optionSelectedClickListener);
        btn0D.setOnClickListener(optionSelectedClickListener);
        btn0E.setOnClickListener(optionSelectedClickListener);
        btn0F.setOnClickListener(optionSelectedClickListener);
        btn10.setOnClickListener(optionSelectedClickListener);
        btn11.setOnClickListener(optionSelectedClickListener);
        btn13.setOnClickListener(optionSelectedClickListener);
        btn14.setOnClickListener(optionSelectedClickListener);
        btn15.setOnClickListener(optionSelectedClickListener);
        btn16.setOnClickListener(optionSelectedClickListener);
        btn1A.setOnClickListener(optionSelectedClickListener);
        btn17.setOnClickListener(optionSelectedClickListener);
        btn1B.setOnClickListener(optionSelectedClickListener);
        AlertDialog.Builder builder = new AlertDialog.Builder(mCargaActivity);
        builder.setTitle(R.string.dialog_carga_title_functions);
        builder.setView(this.optionsView);
        this.optionsDialog = builder.create();
        this.optionsDialog.setCanceledOnTouchOutside(false);
    }

    /**
     * The worker loop flag is static, so it must be cleared both here and in onDestroy; the
     * activity can be destroyed without a back press, for example after finish in
     * restartViewFromBegining or after an alert closes it.
     */
    @Override
    public void onBackPressed() {
       super.onBackPressed();
        CargaProcessThread.KEEP_CARGA_RUNNING = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        CargaProcessThread.KEEP_CARGA_RUNNING = false;
    }

    /**
     * The button labels are resource ids boxed as Integer, passed to showConfirmationDialog for
     * its yes, no and title strings.
     */
    @Override
    public void onClick(View v) {
        final Integer yes = R.string.yes,
                      no = R.string.no,
                      buying = R.string.buying;
        switch (v.getId()){
            case R.id.imgInfo:
                // With a null or empty link list there is nothing to show, so the user gets the
                // unavailable-function alert.
                if(listImgInfoOptions != null && listImgInfoOptions.size()!=0){
                    AlertDialog optionsLList;
                    // The first row is preselected (checked item 0), so when OK is tapped the
                    // checked position always points into the list. Example: with descriptions A
                    // and B, choosing B gives position 1, and the link of
                    // listImgInfoOptions.get(1) is opened.
                    AlertDialog.Builder builder = new AlertDialog.Builder(mCargaActivity)
                            .setSingleChoiceItems(listImgInfoOptionsDescription.toArray(new CharSequence[listImgInfoOptionsDescription.size()]), 0, null)
                            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    int position = ((AlertDialog)dialog).getListView().getCheckedItemPosition();
                                    CargaInfoItem item = listImgInfoOptions.get(position);
                                    // ACTION_VIEW with the parsed link lets the system choose the
                                    // app that handles it.
                                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(item.getLink()));
                                    startActivity(i);
                                    dialog.dismiss();
                                }
                            });
                    optionsLList = builder.create();
                    optionsLList.setCanceledOnTouchOutside(false);
                    optionsLList.show();
                }else {
                    showAlertMessage(null, R.string.unavailable_function, ActionDialogVO.NONE_ACTION);
                    return;
                }

                break;
            case R.id.btnOptions:
                optionsDialog.show();
                break;
            case R.id.btnExecute:
                // The compatibility check and TPD check options are allowed even when the software
                // is blocked. Every other option needs a state other than blocked. The blocked
                // state is read from txtState's text, which CargaTask sets; until it does,
                // execution is allowed. With no option chosen yet there is nothing to execute.
                if(lastRadioButtonSelected == null){
                    break;
                }
                if(lastRadioButtonSelected.getText().equals(getString(R.string.carga_check_compability)) ||
                        lastRadioButtonSelected.getText().equals(getString(R.string.verificar_tpd))){
                    tagOptionSelected = lastRadioButtonSelected.getTag().toString();
                    break;
                }
                if(txtState.getText().equals(getString(R.string.form_software_blocked))){
                    showInfoMessage(R.string.warning, R.string.carga_software_locked, null);
                }else{
                    tagOptionSelected = lastRadioButtonSelected.getTag().toString();
                }
                break;
            // Both purchase paths ask for confirmation with the displayed price formatted into the
            // would_like_buy text. On yes a new BuyTask starts with the matching release kind; on
            // no nothing happens.
            case R.id.layoutPartialPrice:
                showConfirmationDialog(android.R.drawable.ic_dialog_info, buying,
                        String.format(getString(R.string.would_like_buy), txtPartialPrice.getText().toString()),
                        yes, no, new ConfirmationDialogListener() {
                            @Override
                            public void positive(Object result) {
                                new BuyTask(CargaReleaseVO.PARTIAL).execute();
                            }

                            @Override
                            public void negative(Object result) {

                            }
                        }
                );
                break;
            case R.id.layoutTotalPrice:
                showConfirmationDialog(android.R.drawable.ic_dialog_info, buying,
                        String.format(getString(R.string.would_like_buy), txtTotalPrice.getText().toString()),
                        yes, no, new ConfirmationDialogListener() {
                            @Override
                            public void positive(Object result) {
                                new BuyTask(CargaReleaseVO.TOTALLY).execute();
                            }

                            @Override
                            public void negative(Object result) {

                            }
                        }
                );
                break;
        }
    }

    /**
     * Relaunches this screen with its original intent, so title and menu are kept and the new
     * instance goes through onCreate again, including a fresh enterCarga and worker. CLEAR_TOP
     * removes this instance from the stack, and NO_ANIMATION hides the swap.
     */
    private void restartViewFromBegining(){
        Intent intent = getIntent();
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        // finish is called before startActivity; together with CLEAR_TOP this keeps only one copy
        // of the screen on the back stack.
        finish();
        startActivity(intent);
        disableBatteryCommunication();
    }

    //----------------
    //     TASKS
    //----------------

    private class CargaTask extends AsyncTask<Void, Void, AsyncTaskResult<CargaDTO>>{

        /**
         * Shows the progress dialog on the UI thread before enterCarga runs in the background;
         * onPostExecute hides it on every path.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog();
        }

        @Override
        protected AsyncTaskResult<CargaDTO> doInBackground(Void... params) {
            // enterCarga must succeed before the worker thread starts, so a failure leaves thread
            // null and only reports the error. Other exceptions become a generic CymevanException,
            // so onPostExecute always has a message key.
            AsyncTaskResult<CargaDTO> asyncTaskResult = null;
            try {
                CargaDTO result = functionService.enterCarga(menu.getFunction(), menu.getData());
                cargaProcessThread = new CargaProcessThread(mCargaActivity);
                thread = new Thread(cargaProcessThread);
                thread.start();
                asyncTaskResult = new AsyncTaskResult<>(result);
            } catch (CymevanException e) {
                asyncTaskResult = new AsyncTaskResult<>(e);
            } catch (Exception e){
                asyncTaskResult = new AsyncTaskResult<>(new CymevanException(R.string.generic_exception));
            }
            return asyncTaskResult;
        }

        @Override
        protected void onPostExecute(AsyncTaskResult<CargaDTO> result) {
            super.onPostExecute(result);
            hideProgressDialog();
            // doInBackground always returns a result, so an error leads to an alert that closes
            // the activity, and a success fills the state view.
            if(result != null && result.hasError()){
                showAlertMessage(result.getError(), result.getError().getMessageKey(), ActionDialogVO.CLOSE_ONLY_THIS_ACTIVITY);
            }else if(result != null && result.getResult() != null) {
                cargaDTO = result.getResult();
                // ENABLED shows the release kind with a green icon; a release that is neither
                // PARTIAL nor TOTALLY leaves the text as it was but still sets the icon. BLOCKED
                // sets the exact text that btnExecute compares against, so from then on only the
                // two check options can be executed.
                switch (cargaDTO.getCargaStateVO()) {
                    case ENABLED:
                        if (CargaReleaseVO.PARTIAL == cargaDTO.getCargaReleaseVO()) {
                            txtState.setText(getString(R.string.form_software_enabled_partially));
                        } else if (CargaReleaseVO.TOTALLY == cargaDTO.getCargaReleaseVO()) {
                            txtState.setText(getString(R.string.form_software_enabled_totally));
                        }
                        txtState.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_ok_circle_green_24dp), null, null, null);
                        break;
                    case BLOCKED:
                        txtState.setText(getString(R.string.form_software_blocked));
                        // The prices are formatted through the currency_symbol string; the usage
                        // count is shown as used over allowed, for example 3 used of 10 gives
                        // "3/10".
                        txtPartialPrice.setText(String.format(getString(R.string.currency_symbol), cargaDTO.getPriceToAllowPartially()));
                        txtTotalPrice.setText(String.format(getString(R.string.currency_symbol), cargaDTO.getPriceToAllowTotally()));
                        txtQtyToAllowFullyUsage.setText(String.format("%d/%d", cargaDTO.getQtyUsed(), cargaDTO.getQtyToAllowUsage()));
                        txtState.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_block_orange_24dp), null, null, null);
                        break;
                }
            }
        }
    }

    // -------------- Tasks -----------------------
    private class BuyTask extends AsyncTask<Void, Void, AsyncTaskResult<BuyCargaDTO>> {

        /**
         * Which release to buy, PARTIAL or TOTALLY, chosen by the price layout that was tapped.
         */
        private CargaReleaseVO cargaReleaseVO;

        public BuyTask(CargaReleaseVO cargaReleaseVO){
            this.cargaReleaseVO = cargaReleaseVO;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog();
        }

        /**
         * Runs entirely on the background thread. The worker has to be stopped and fully ended
         * before the purchase starts, then the balance is read again and stored in the global
         * interface info, so onPostExecute and later screens see the new value.
         */
        @Override
        protected AsyncTaskResult<BuyCargaDTO> doInBackground(Void... params) {
            BuyingResultVO result = null;
            BuyCargaDTO buyCargaDTO = new BuyCargaDTO();
            // Clearing the static flag asks the worker loop to stop; this relies on thread having
            // been set by a successful CargaTask.
            CargaProcessThread.KEEP_CARGA_RUNNING = false;
            // RX_TIMEOUT_MS is static, so setting it to 0 affects every BluetoothDAOImpl user in
            // the process, including the worker's last reads; it is set back to 5000 once the
            // worker has ended and before buy runs.
            BluetoothDAOImpl.RX_TIMEOUT_MS = 0;
            // Spins on this background thread, not the UI thread, until the worker's run method
            // returns.
            while(thread.isAlive()){}
            BluetoothDAOImpl.RX_TIMEOUT_MS = 5000;
            try {
                result = functionService.buy(cargaReleaseVO);
                Integer balance = cymevanService.getBalance();
                // The new balance goes into the global interface info first; onPostExecute reads
                // it back from there to refresh txtSaldo.
                MyApplication.INTERFACE_INFO_DTO.setBalance(balance);
                buyCargaDTO.setBuyingResultVO(result);
                buyCargaDTO.setNewBalance(balance);
            } catch (CymevanException e) {
                // Only CymevanException is caught here.
                return new AsyncTaskResult<>(e);
            }
            return new AsyncTaskResult<>(buyCargaDTO);
        }

        @Override
        protected void onPostExecute(AsyncTaskResult<BuyCargaDTO> result) {
            super.onPostExecute(result);
            hideProgressDialog();
            if(result == null){
                return;
            }
            // On error the method returns before restartViewFromBegining, so the worker stopped in
            // doInBackground is not started again here.
            if(result.hasError()){
                showAlertMessage(result.getError(), result.getError().getMessageKey(), ActionDialogVO.NONE_ACTION);
                return;
            }

            BuyCargaDTO r = result.getResult();
            if(r == null) return;
            // The balance label and the currency format are joined into one format string, filled
            // with the balance stored in doInBackground.
            txtSaldo.setText(String.format(getString(R.string.balance) + getString(R.string.currency_symbol), MyApplication.INTERFACE_INFO_DTO.getBalance()));

            // Only SUCCESS and INSUFFICIENT_CREDITS show a toast; any other result shows none, but
            // the screen still restarts below.
            switch (r.getBuyingResultVO()) {
                case SUCCESS:
                    Toast.makeText(mCargaActivity, R.string.buying_successfull, Toast.LENGTH_LONG).show();
                    break;
                case INSUFFICIENT_CREDITS:
                   Toast.makeText(mCargaActivity, R.string.carga_insufficient_credits, Toast.LENGTH_LONG).show();
                    break;
            }

           // Every result that reaches this point relaunches the screen, which re-enters the
           // function and shows its updated state.
           restartViewFromBegining();
        }
    }

}
