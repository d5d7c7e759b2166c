/*
 * Drives the main screen of an app that talks to an interface device over Bluetooth. onCreate
 * builds the views and checks Bluetooth, and onStart restores the last chosen item, shows the
 * connection state and, when connected, starts MenuApplicationTask. A successful full read chains
 * CheckVersions, then the update prompts, then HasPasswordTask and CheckPasswordTask, and ends in
 * showRemainingUsage, which turns battery communication back on. The steps share static state in
 * MyApplication, mainly MENU_ACTION, INTERFACE_INFO_DTO and BLUETOOTH_CONNECTED.
 * ConnectBluetoothTask either reruns onStart or opens discovery; the bonded-device snapshot taken
 * then lets onResume connect a newly paired device.
 */
package com.cymevan.fazmais.activities;

import android.Manifest;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import ar.com.daidalos.afiledialog.FileChooserDialog;

import com.cymevan.fazmais.MyApplication;
import com.cymevan.fazmais.R;
import com.cymevan.fazmais.dao.impl.BluetoothDAOImpl;
import com.cymevan.fazmais.dao.impl.MenuDAO;
import com.cymevan.fazmais.dao.impl.UpdateDAO;
import com.cymevan.fazmais.dto.InterfaceInfoDTO;
import com.cymevan.fazmais.dto.SynchronizeDTO;
import com.cymevan.fazmais.exceptions.CymevanException;
import com.cymevan.fazmais.listeners.ConfirmationDialogListener;
import com.cymevan.fazmais.models.Menu;
import com.cymevan.fazmais.models.Update;
import com.cymevan.fazmais.services.CymevanService;
import com.cymevan.fazmais.services.NetworkService;
import com.cymevan.fazmais.utils.AsyncTaskResult;
import com.cymevan.fazmais.utils.PermissionUtil;
import com.cymevan.fazmais.utils.Utils;
import com.cymevan.fazmais.vo.ActionDialogVO;
import com.cymevan.fazmais.vo.MenuActionVO;
import com.google.android.material.navigation.NavigationView;
import com.google.gson.Gson;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Dialog, progress, battery-communication and preference helpers such as showAlertMessage,
 * showProgressDialog, enableBatteryCommunication and sharedPreferences come from the superclass;
 * this class only calls them.
 */
public class MainActivity extends PermissionUtil implements NavigationView.OnNavigationItemSelectedListener, View.OnClickListener {

    private final static String TAG = "MAIN_ACTIVITY";

    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Menu restored from JSON in preferences during onStart and passed with lastTitleUsed to
     * showCargaView; it is set to null when parsing throws.
     */
    private Menu lastMenuUsed = null;
    private UpdateDAO updateDAO;
    /**
     * Title shown on the last-selected entry; an empty or null value makes that entry not
     * clickable.
     */
    private String lastTitleUsed = "";
    private TextView txtSaldo;
    private TextView txtSerial;
    private DrawerLayout drawer;
    private NetworkService networkService;
    /**
     * Reference to this activity so the inner tasks and anonymous listeners can pass it as context
     * or click listener.
     */
    private MainActivity mMainActivity;
    /**
     * Snapshot of bonded devices, taken in checkBluetooth and after a failed connect;
     * connectNewPairedDevice compares the current bonded set against it to find a device paired
     * since then.
     */
    private Set<BluetoothDevice> lastPairedDevices;
    private Toolbar toolbar;
    private TextView txtLastSelected;
    private Button btnLastSelected;
    private MenuDAO menuDAO;
    /**
     * Time of the previous logo tap; with logoImageClicks it counts quick taps that unlock the
     * hidden menu entry.
     */
    private long lastImageClickTime;
    private int logoImageClicks = 0;
    private TextView txtVersion;
    private View layoutSelectNewOne;
    private View layoutLastSelected;
    private ImageView logoImageNavView;
    private View subLayoutConectar;
    private View subLayoutRecarregar;
    private View subLayoutOpcoes;
    private TextView txtCustomer;
    private Button btnBluetoothStatus;
    private ImageView imgBluetoothStatus;
    /**
     * Kept so menuApplication can refuse to start a second read while one is still running.
     */
    private MenuApplicationTask menuApplicationTask;
    /**
     * Kept so a tap on the connect area does nothing while a connect started from there is
     * running.
     */
    private ConnectBluetoothTask connectBluetoothTask;
    private CymevanService cymevanService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        // Must be set before initUI, which registers this reference as the navigation and click
        // listener.
        mMainActivity = this;
        cymevanService = CymevanService.getInstance();
        networkService = new NetworkService(mMainActivity);
        // getDefaultAdapter returns null on hardware without Bluetooth; checkBluetooth turns that
        // case into an alert that finishes the app.
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // initUI must run first because setOnClickListenerUI attaches listeners to the views it
        // looks up.
        initUI();
        setOnClickListenerUI();

        updateDAO = new UpdateDAO(mMainActivity);
        menuDAO = new MenuDAO(MyApplication.database);

        // The server indicator only mirrors a flag set when the app started; it is not refreshed
        // later on this screen.
        if(MyApplication.IS_CONNECTED_DATABASE) {

            imgServerConnection.setVisibility(View.VISIBLE);
        } else {

            imgServerConnection.setVisibility(View.INVISIBLE);
        }

        // The data folder and the bonded-device snapshot are only set up once permissions have
        // passed, so lastPairedDevices stays null otherwise and connectNewPairedDevice then does
        // nothing.
        if (isPermissionPassed()) {

            Utils.createDirIfNotExists(MyApplication.FAZ_MAIS_FOLDER_PATH);
            Log.e(TAG, "createDirIfNotExists");
            checkBluetooth();
        }
    }

    @Override
    protected void showInfoMessage(int title, int message, ConfirmationDialogListener onCustomListener) {

        super.showInfoMessage(title, message, onCustomListener);
    }

    @Override
    public void onStart() {

        super.onStart();

        try {
            // The stored title and menu are only reread when the inherited preferences field is
            // already non-null; it is then replaced by the preferences file named by the
            // last-title key.
            if(sharedPreferences != null) {

                sharedPreferences =
                        getSharedPreferences(
                                getString(R.string.preference_last_title_used),
                                Context.MODE_PRIVATE
                        );

                lastTitleUsed = sharedPreferences.getString(
                        getString(R.string.preference_last_title_used),
                        ""
                );

                try {

                    // The menu is stored as JSON; any parse failure clears both the menu and the
                    // title, which sends the code below into the disabled branch.
                    lastMenuUsed = new Gson().fromJson(sharedPreferences.getString(getString(R.string.preference_last_menu_used), ""), Menu.class);
                } catch (Exception e) {

                    Log.e("CYMEVAN", e.getMessage(), e);
                    lastMenuUsed = null;
                    lastTitleUsed = null;
                }

                // A non-empty title makes the entry clickable in the primary color; otherwise it
                // is greyed out and its clicks are turned off.
                if (lastTitleUsed != null && !StringUtils.isEmpty(lastTitleUsed)) {

                    txtLastSelected.setText(lastTitleUsed);
                    btnLastSelected.setTextColor(
                        ContextCompat.getColor(
                            mMainActivity,
                            R.color.colorPrimary
                        )
                    );
                    layoutLastSelected.setClickable(true);
                } else {

                    layoutLastSelected.setClickable(false);
                    btnLastSelected.setTextColor(
                            ContextCompat.getColor(mMainActivity, R.color.colorDisabled)
                    );
                }
            }
        } catch (Exception e) {

            // Failures reading preferences are only logged, so the connection state and the menu
            // read below still run.
            Log.e("CYMEVAN", "Erro ao buscar pelas preferencias", e);
        }

        // The connect button reflects the service's live connection state, not the
        // BLUETOOTH_CONNECTED flag that menuApplication checks.
        if(this.cymevanService.isConnected()) {

            showConnectedBluetooth();
        } else {

            showDisconnectedBluetooth();
        }

        // Runs on every onStart, including the explicit call made after ConnectBluetoothTask
        // succeeds, so each reconnect triggers a new read.
        menuApplication();
    }

    private void showDisconnectedBluetooth() {

        // Posted to the UI thread so it can be called from bluetoothDisconnectEvent as well as
        // from onStart.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                btnBluetoothStatus.setText(R.string.connect);
                imgBluetoothStatus.setImageDrawable(
                        getResources().getDrawable(R.mipmap.ic_bluetooth_disconnected)
                );
                btnBluetoothStatus.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.colorPrimary));

                // Reattaching the listener makes the connect area start ConnectBluetoothTask
                // again; showConnectedBluetooth removes it so taps do nothing while connected.
                subLayoutConectar.setOnClickListener(mMainActivity);
            }
        });
    }

    /**
     * Changes views directly without posting, so callers must already be on the UI thread, as
     * onStart is.
     */
    private void showConnectedBluetooth() {

        btnBluetoothStatus.setText(R.string.connected);
        imgBluetoothStatus.setImageDrawable(
                getResources().getDrawable(R.mipmap.ic_bluetooth_connected)
        );
        btnBluetoothStatus.setTextColor(ContextCompat.getColor(this, R.color.colorDisabled));

        subLayoutConectar.setOnClickListener(null);
    }

    @Override
    protected void onResume() {

        super.onResume();

        // The flag is cleared before connecting so the new-device connect is attempted once per
        // pairing, not on every resume.
        if (MyApplication.performedNewPairingButton) {

            MyApplication.performedNewPairingButton = false;
            connectNewPairedDevice();
        }
    }

    @Override
    public void bluetoothDisconnectEvent() {

        super.bluetoothDisconnectEvent();
        // Resetting MENU_ACTION makes the next menuApplication run do a full read instead of
        // skipping, since a successful read leaves it at DONT_DO_ANYTHING.
        MyApplication.MENU_ACTION = MenuActionVO.READ_ALL_DATA;
        showDisconnectedBluetooth();
    }

    /**
     * Connects the first bonded device that was not in the last snapshot, and only that one.
     * Without BLUETOOTH_CONNECT permission (Android 12 on, where it exists), or without a
     * snapshot, it does nothing.
     */
    private void connectNewPairedDevice() {

        if (
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) !=
                PackageManager.PERMISSION_GRANTED
        ) {
            return;
        }

        Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();

        if (pairedDevices != null && lastPairedDevices != null) {

            // "First" is the first device in the bonded set's iteration order; the loop stops
            // after starting one connection.
            for (Iterator<BluetoothDevice> iterator = pairedDevices.iterator(); iterator.hasNext(); ) {

                BluetoothDevice device = iterator.next();

                // contains relies on BluetoothDevice equality, which compares hardware addresses,
                // so a device already in the snapshot is never reconnected here.
                if (! lastPairedDevices.contains(device)) {

                    // This task is not stored in connectBluetoothTask, so the guard on the connect
                    // area does not see it.
                    new ConnectBluetoothTask(device.getAddress()).execute();
                    break;
                }
            }
        }
    }

    private void showDiscoverBluetoothDevice() {

        startActivity(new Intent(mMainActivity, BluetoothDiscoverActivity.class));
    }

    @Override
    public void onBackPressed() {

        // Back closes an open drawer first and only leaves the screen when the drawer is already
        // closed.
        if(drawer.isDrawerOpen(GravityCompat.START))
            drawer.closeDrawer(GravityCompat.START);
        else
            super.onBackPressed();
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.nav_password_registration:
                showChangePasswordView();
                break;
            case R.id.nav_user_registration:
                showChangeUserNameView();
                break;
            case R.id.nav_disable_password:
                showDisablePasswordView();
                break;
            case R.id.nav_extract:
                showExtractView();
                break;
            case R.id.nav_synchronize:

                // Synchronisation only starts when MyApplication reports a connection; otherwise
                // the item just closes the drawer.
                if(MyApplication.BLUETOOTH_CONNECTED) {

                    new SinchronismTask().execute();
                }
                break;
            case R.id.nav_open_carga_folder:

                openCargaFolder();
                break;
        }

        // Every item, handled or not, closes the drawer and is reported as handled.
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    private void openCargaFolder() {

        // The chooser opens on the app's data folder, cannot create files, and can only be closed
        // with its cancel button.
        final FileChooserDialog dialog = new FileChooserDialog(mMainActivity);
        dialog.setCanCreateFiles(false);
        dialog.setShowCancelButton(true);
        dialog.setCanceledOnTouchOutside(false);
        dialog.loadFolder(MyApplication.FAZ_MAIS_FOLDER_PATH);
        dialog.addListener(new FileChooserDialog.OnFileSelectedListener() {

            @Override
            public void onFileSelected(Dialog source, File folder, String name) {
            }

            @Override
            public void onFileSelected(final Dialog source, final File file) {

                // The chosen file is shared as a FileProvider content URI under the app's
                // authority string rather than as a raw file path.
                final Uri uri = FileProvider.getUriForFile(
                    mMainActivity, getString(R.string.authority), file
                );

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType(getString(R.string.type));
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                // The read grant on the intent lets the receiving app open the content URI.
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                // On KitKat and older, read permission is also granted explicitly to every package
                // that can handle the share, instead of relying only on the intent flag.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {

                    List<ResolveInfo> resInfoList =
                        mMainActivity.getPackageManager().queryIntentActivities(
                            intent, PackageManager.MATCH_DEFAULT_ONLY
                        );

                    for (ResolveInfo resolveInfo : resInfoList) {
                        String packageName = resolveInfo.activityInfo.packageName;
                        mMainActivity.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }
                }

                // The share only starts if some activity can handle it, which avoids
                // ActivityNotFoundException; either way the chooser is hidden.
                if (intent.resolveActivity(mMainActivity.getPackageManager()) != null) {
                    startActivity(intent);
                }

                source.hide();
            }
        });

        dialog.show();
    }

    private void menuApplication() {

        // Nothing is read while MyApplication reports no Bluetooth connection.
        if(MyApplication.BLUETOOTH_CONNECTED) {

            // A new task starts only when none exists or the last one has finished, so repeated
            // onStart calls never run two reads at once.
            if(
                menuApplicationTask == null ||
                menuApplicationTask.getStatus() == AsyncTask.Status.FINISHED
            ) {

                menuApplicationTask = new MenuApplicationTask();
                menuApplicationTask.execute();
            }
        }
    }

    private void showRemainingUsage() {

        // Warns when two or fewer offline uses remain: a count of 2 shows the warning, a count of
        // 3 does not.
        if(MyApplication.INTERFACE_INFO_DTO.getRemainingOfflineUsage() <= 2) {

            showInfoMessage(
                R.string.warning,
                String.format(
                    getString(R.string.remaining_off_usage),
                    MyApplication.INTERFACE_INFO_DTO.getRemainingOfflineUsage()
                ),
                null
            );
        }

        // Battery communication is turned back on here in every case, as the last step of the
        // startup chain.
        enableBatteryCommunication();
    }

    private void clickInputDialogPositive(String object) {

        Log.v(TAG, "Executando método sobrescrito quando usuário clica no botão sim da senha do usuário");
        // The typed text is checked in the background; CheckPasswordTask either continues the
        // chain or asks again.
        new CheckPasswordTask().execute(object);
        Log.v(TAG, "Saindo do método sobrescrito quando usuário clica no botão sim da senha do usuário");
    }

    private void clickInputDialogNegative() {

        // Cancelling the password prompt closes this screen, so the app cannot be used without the
        // password.
        this.finish();
    }

    /**
     * @param v View
     */
    @Override
    public void onClick(View v) {

        switch(v.getId()) {
            case R.id.layoutSelectNewOne:

                showSelectNewOne();
                break;
            case R.id.layoutLastSelected:

                // Passes the menu restored in onStart, which may be null when parsing failed; the
                // entry is then not clickable anyway.
                showCargaView(lastTitleUsed, lastMenuUsed);
                break;
            case R.id.sublayout_conectar:

                // A new connect starts only when no task from this button is running; the address
                // comes from the service.
                if(
                    connectBluetoothTask == null ||
                    connectBluetoothTask.getStatus() != AsyncTask.Status.RUNNING
                ){

                    String address = this.cymevanService.getAddressToConnectWith(getApplicationContext());
                    connectBluetoothTask = new ConnectBluetoothTask(address);
                    connectBluetoothTask.execute();
                }
                break;
            case R.id.sublayout_recarregar:

                // Opens the recharge web page in a browser, with the interface serial from the
                // last read added as a query parameter.
                startActivity(
                    new Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse(
                            "https://shop.example/recargas/?d=2&serial=" +
                            MyApplication.INTERFACE_INFO_DTO.getSerial()
                        )
                    )
                );
                break;
            case R.id.sublayout_opcoes:
                drawer.openDrawer(GravityCompat.START);
                break;
            case R.id.logoImageNavView:

                // Taps more than one second apart reset the count to 0, and quicker taps add one.
                // With taps 0.5 s apart, the first tap gives 0 and the eleventh gives 10.
                if((System.currentTimeMillis() - lastImageClickTime) > 1000) {

                    logoImageClicks = 0;
                } else {

                    logoImageClicks = logoImageClicks + 1;
                }

                lastImageClickTime = System.currentTimeMillis();

                // The equality test fires once per quick-tap streak: an eleventh quick tap adds
                // the hidden menu entry, and a twelfth reaches 11 and does not add it again.
                if(logoImageClicks == 10) {

                    menuDAO.addSecretMenu();
                    Toast.makeText(getApplicationContext(), R.string.enabled_secret_carga, Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    /**
     * Função para inicialização da tela
     */
    private void initUI() {

        // drawer / menu lateral
        drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The toggle gets no toolbar, and the toolbar is hidden below, so the drawer is opened
        // through the options area (sublayout_opcoes) in onClick.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
            mMainActivity, drawer, null, R.string.navigation_drawer_open, R.string.navigation_drawer_close
        );
        drawer.addDrawerListener(toggle);
        toggle.syncState();
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(mMainActivity);

        layoutSelectNewOne = findViewById(R.id.layoutSelectNewOne);
        layoutLastSelected = findViewById(R.id.layoutLastSelected);

        btnLastSelected = (Button) findViewById(R.id.btnLastSelected);
        txtLastSelected = (TextView) findViewById(R.id.txtLastSelected);

        subLayoutConectar = findViewById(R.id.sublayout_conectar);
        btnBluetoothStatus = (Button) findViewById(R.id.btnBluetoothStatus);
        imgBluetoothStatus = (ImageView) findViewById(R.id.imgBluetoothStatus);

        subLayoutRecarregar = findViewById(R.id.sublayout_recarregar);
        subLayoutOpcoes = findViewById(R.id.sublayout_opcoes);

        // The logo sits in the navigation view's first header view, not in the activity layout.
        logoImageNavView = (ImageView) navigationView.getHeaderView(0).findViewById(R.id.logoImageNavView);

        txtSaldo = (TextView) findViewById(R.id.txtSaldo);
        txtSerial = (TextView) findViewById(R.id.txtSerial);
        txtVersion = (TextView) findViewById(R.id.txtVersao);
        txtCustomer = (TextView) findViewById(R.id.txtCustomer);
        // Assigns the inherited indicator field that onCreate then shows or hides.
        imgServerConnection = (ImageView) findViewById(R.id.imgServerConnection);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setVisibility(View.GONE);
    }

    /**
     * Função para adicionar observadores aos elementos que precisarem
     */
    private void setOnClickListenerUI() {

        // The connect area is left out on purpose; its listener is switched by
        // showConnectedBluetooth and showDisconnectedBluetooth.
        layoutSelectNewOne.setOnClickListener(mMainActivity);
        layoutLastSelected.setOnClickListener(mMainActivity);

        subLayoutRecarregar.setOnClickListener(mMainActivity);
        subLayoutOpcoes.setOnClickListener(mMainActivity);

        logoImageNavView.setOnClickListener(mMainActivity);
    }

    private void checkBluetooth() {

        if (mBluetoothAdapter == null) {

            // Without a Bluetooth adapter the alert finishes the app, and no bonded-device
            // snapshot is taken.
            showAlertMessage(null, R.string.bluetooth_not_supported, ActionDialogVO.FINISH_APP);
            Log.e(TAG, getString(R.string.bluetooth_not_supported));
        } else {

            // The snapshot is compared later by connectNewPairedDevice.
            lastPairedDevices = mBluetoothAdapter.getBondedDevices();
        }
    }

    /**
     * Asks the interface in the background whether a password is set; it is the step after the
     * version checks.
     */
    private class HasPasswordTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... voids) {

            return cymevanService.hasPassword();
        }

        @Override
        protected void onPostExecute(Boolean hasPassword) {

            super.onPostExecute(hasPassword);

            // Hides the progress dialog that MenuApplicationTask left open for the whole startup
            // chain.
            hideProgressDialog();
            // A password is only asked for when one is set and none is cached in CURRENT_PASSWORD;
            // a null answer counts as no password and skips to showRemainingUsage.
            if(hasPassword != null && hasPassword && StringUtils.isEmpty(MyApplication.CURRENT_PASSWORD)) {

                showInputDialog(
                    R.string.enter_password,
                    8,
                    new ConfirmationDialogListener() {

                        @Override
                        public void positive(Object object) {

                            clickInputDialogPositive((String) object);
                        }

                        @Override
                        public void negative(Object object) {

                            clickInputDialogNegative();
                        }
                    }
                );
            } else {

                showRemainingUsage();
            }
        }
    }

    /**
     * Checks the typed password in the background; a wrong or null answer shows a toast and asks
     * again, repeating until the password matches or the user cancels.
     */
    private class CheckPasswordTask extends AsyncTask<String, Void, Boolean> {

        @Override
        protected Boolean doInBackground(String... strings) {

            return cymevanService.isCorrectPassword(strings[0]);
        }

        @Override
        protected void onPostExecute(Boolean isValidPassword) {

            super.onPostExecute(isValidPassword);

            if(isValidPassword != null && isValidPassword) {

                showRemainingUsage();
            } else {

                Toast.makeText(
                    getApplicationContext(),
                    getString(R.string.error_invalid_password),
                    Toast.LENGTH_LONG
                ).show();

                showInputDialog(
                    R.string.enter_password,
                    8,
                    new ConfirmationDialogListener() {

                        @Override
                        public void positive(Object object) {

                            clickInputDialogPositive((String) object);
                        }

                        @Override
                        public void negative(Object object) {

                            clickInputDialogNegative();
                        }
                    }
                );
            }
        }
    }

    /**
     * Runs only after a successful full read; it decides between firmware and app update prompts
     * before the password step.
     */
    private class CheckVersions extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... voids) {

            // Uses the hardware version stored in INTERFACE_INFO_DTO by MenuApplicationTask.
            return cymevanService.shouldUpdateFirmware(MyApplication.INTERFACE_INFO_DTO.getHardwareVersion());
        }

        @Override
        protected void onPostExecute(Boolean shouldUpdateFirmware) {

            super.onPostExecute(shouldUpdateFirmware);

            // The stored Update record remembers whether each update has already been offered; a
            // missing record is treated like an update that must be done.
            Update update = updateDAO.getLast();

            if(shouldUpdateFirmware) {

                // This is the mandatory path. Online, it goes straight to the bootloader screen;
                // offline, it tells the user to update and then goes on to the password check.
                if(update == null || update.isShouldUpdateFirmware()) {

                    if(networkService.isOnline()) {

                        showBootLoaderView();
                    } else {

                        showInfoMessage(
                            R.string.warning,
                            R.string.update_your_firmware,
                            new ConfirmationDialogListener() {

                                @Override
                                public void positive(Object object) {

                                    // Após pop-up informando que deve atualizar o
                                    // firmware, chama a função que valida a senha atual
                                    new HasPasswordTask().execute();
                                }

                                @Override
                                public void negative(Object object) {

                                }
                            }
                        );
                    }
                } else {

                    // This is the first, optional offer. The flag is set and saved before asking,
                    // so the next check takes the mandatory path whatever the answer.
                    if(!update.isShouldUpdateFirmware()) {

                        update.setShouldUpdateFirmware(true);
                        updateDAO.update(update);

                        showConfirmationDialog(
                            android.R.drawable.ic_dialog_info,
                            R.string.warning,
                            R.string.would_like_update_firmware,
                            R.string.yes,
                            R.string.no,
                            new ConfirmationDialogListener() {

                                @Override
                                public void positive(Object object) {

                                    showBootLoaderView();
                                }

                                @Override
                                public void negative(Object object) {

                                    // Após pop-up informando que deve atualizar o
                                    // firmware, chama a Função que valida a senha atual
                                    new HasPasswordTask().execute();
                                }
                            }
                        );
                    }
                }
            } else {

                // The app version is only checked when no firmware update is needed.
                if(cymevanService.shouldUpdateApp()) {

                    // Online with no record, or with the flag already set, the user is sent to the
                    // store page; closing that prompt does not go on to the password check.
                    if(networkService.isOnline() && (update == null || update.isShouldUpdateApp())) {

                        showInfoMessage(
                            R.string.warning,
                            R.string.update_your_app,
                            new ConfirmationDialogListener() {

                                @Override
                                public void positive(Object object) {

                                    showPlayStoreUpdateApp();
                                }

                                @Override
                                public void negative(Object object) {

                                }
                            }
                        );
                    } else {

                        // Same one-time optional prompt as for firmware. It sets and saves the
                        // flag, so later checks insist. When the flag is already set, or there is
                        // no record, and the device is offline, the flow goes on to the password
                        // check.
                        if(update != null && !update.isShouldUpdateApp()) {

                            update.setShouldUpdateApp(true);
                            updateDAO.update(update);

                            showConfirmationDialog(
                                android.R.drawable.ic_dialog_info,
                                R.string.warning,
                                R.string.would_like_update_app,
                                R.string.yes,
                                R.string.no,
                                new ConfirmationDialogListener() {

                                    @Override
                                    public void positive(Object object) {

                                        showPlayStoreUpdateApp();
                                    }

                                    @Override
                                    public void negative(Object object) {

                                        // Após pop-up informando que deve atualizar o
                                        // aplicativo, chama a função que valida a senha atual
                                        new HasPasswordTask().execute();
                                    }
                                }
                            );
                        } else {

                            new HasPasswordTask().execute();
                        }
                    }
                } else {

                    // Chama a função que valida a senha atual
                    new HasPasswordTask().execute();
                }
            }
        }
    }

    /**
     * Reads the interface over Bluetooth according to MyApplication.MENU_ACTION and fills
     * INTERFACE_INFO_DTO; errors come back as a message key inside AsyncTaskResult.
     */
    private class MenuApplicationTask extends AsyncTask<Void, Void, AsyncTaskResult> {

        @Override
        protected void onPreExecute() {

            super.onPreExecute();

            // The progress dialog stays open after this task; the READ_ONLY_MENU path or the later
            // HasPasswordTask hides it.
            showProgressDialog();
            // Restores the standard receive timeout and resend count, because the download step
            // below raises the resend count for a while.
            BluetoothDAOImpl.RX_TIMEOUT_MS = BluetoothDAOImpl.RX_STD_TIMEOUT_MS;
            BluetoothDAOImpl.ATTEMPTS_TO_RESEND = BluetoothDAOImpl.ATTEMPTS_TO_RESEND_STD;
        }

        /**
         * Returns 0 when readData succeeds; otherwise returns the message key of the
         * CymevanException it threw. The data read is discarded; only the error key matters.
         */
        private int hasError() {

            int messageKey = 0;

            try {

                cymevanService.readData(null);
            } catch (CymevanException ge) {

                messageKey = ge.getMessageKey();
            }

            return messageKey;
        }

        @Override
        protected AsyncTaskResult doInBackground(Void... voids) {

            try {

                // READ_ONLY_MENU only re-enters the menu; any other action value, such as
                // DONT_DO_ANYTHING, skips both branches and reports success.
                if(MenuActionVO.READ_ONLY_MENU == MyApplication.MENU_ACTION) {

                    cymevanService.enterMenu();

                    enableBatteryCommunication();
                } else if(MenuActionVO.READ_ALL_DATA == MyApplication.MENU_ACTION) {

                    // Replaced at once so data from an earlier read cannot be shown if this read
                    // fails.
                    MyApplication.INTERFACE_INFO_DTO = new InterfaceInfoDTO();
                    int messageKey = 0;
                    String serial = "";
                    String functionPackageVersion = "";
                    String username = "";
                    Integer balance = 0;
                    SynchronizeDTO synchronizeDTO;

                    // Clears the receive buffer before the first read so leftover bytes are not
                    // parsed as this reply.
                    cymevanService.clearReception();
                    messageKey = hasError();

                    // A sync-required error makes the code fetch the serial, sync with the server
                    // and read again, so a later error key replaces the first.
                    if(R.string.error_interface_should_synchronize == messageKey) {

                        serial = cymevanService.getSerial();
                        MyApplication.INTERFACE_INFO_DTO.setSerial(serial);

                        cymevanService.checkIfNeedsToSynchronize(
                            networkService.isOnline(), serial
                        );
                        messageKey = hasError();
                    }

                    // The menu is only entered when the read left no error.
                    if(messageKey == 0) {

                        cymevanService.enterMenu();
                    }

                    // The serial is fetched here when the sync branch above did not already fetch
                    // it.
                    if("".equals(serial)) {

                        serial = cymevanService.getSerial();
                        MyApplication.INTERFACE_INFO_DTO.setSerial(serial);
                    }

                    // While online, a function download is tried unless the interface is reported
                    // stolen; after an error the resend count is raised to 15 and restored
                    // afterwards.
                    if(networkService.isOnline() && messageKey != R.string.error_interface_stolen) {

                        if(messageKey != 0) {

                            BluetoothDAOImpl.ATTEMPTS_TO_RESEND = 15;
                        }

                        // The data is read again only when downloadFunction returns true, so its
                        // error key replaces the earlier one.
                        if(cymevanService.downloadFunction(serial)) {

                            messageKey = hasError();
                        }

                        BluetoothDAOImpl.ATTEMPTS_TO_RESEND = BluetoothDAOImpl.ATTEMPTS_TO_RESEND_STD;
                    }

                    // Version, user name and balance are only read without an error; otherwise
                    // they stay "", "" and 0.
                    if(messageKey == 0) {

                        functionPackageVersion = cymevanService.getHardwareVersion();
                        username = cymevanService.getUserName();
                        balance = cymevanService.getBalance();
                    }

                    // Any error other than sync-required gives an empty SynchronizeDTO; otherwise
                    // the sync check supplies the remaining offline usage.
                    if(messageKey != 0 && messageKey != R.string.error_interface_should_synchronize) {

                        synchronizeDTO = new SynchronizeDTO();
                    } else {

                        synchronizeDTO =
                            cymevanService.checkIfNeedsToSynchronize(
                                networkService.isOnline(), serial
                            );
                    }

                    // The interface version is reported to the server only when online and
                    // error-free.
                    if(networkService.isOnline() && messageKey == 0) {

                        cymevanService.updateInterfaceVersion(serial, functionPackageVersion);
                    }

                    // The DTO is rebuilt even when there is an error, so onPostExecute can still
                    // show the serial.
                    MyApplication.INTERFACE_INFO_DTO =
                        new InterfaceInfoDTO(
                            serial,
                            functionPackageVersion,
                            balance,
                            username,
                            synchronizeDTO.getRemainingOfflineUsage()
                        );

                    // An error key left over from the steps above becomes the task result, even
                    // though no exception reached the catch blocks.
                    if(messageKey != 0) {

                        return new AsyncTaskResult(new CymevanException(messageKey));
                    }
                }

                return new AsyncTaskResult("");
            } catch (CymevanException ge) {

                Log.e(TAG, ge.getMessage(), ge);
                return new AsyncTaskResult(
                    new CymevanException(
                        ge.getMessageKey(),
                        ge
                    )
                );
            } catch (Exception e) {

                Log.e(TAG, e.getMessage(), e);
                return new AsyncTaskResult(
                    new CymevanException (
                        R.string.generic_exception,
                        e
                    )
                );
            }
        }

        @Override
        protected void onPostExecute(AsyncTaskResult mResult) {

            super.onPostExecute(mResult);

            // The serial is shown whether or not the read failed.
            txtSerial.setText(MyApplication.INTERFACE_INFO_DTO.getSerial());

            if(mResult.hasError()) {

                // An interface in boot mode goes to the bootloader screen instead of an alert.
                if(mResult.getError().getMessageKey() == R.string.interface_is_in_boot) {

                    showBootLoaderView();
                } else if(mResult.getError().getMessageKey() == R.string.generic_exception){

                    showAlertMessage(
                        mResult.getError(),
                        "Erro ao Abrir Menu de Aplicações",
                        ActionDialogVO.NONE_ACTION
                    );
                } else {

                    // A sync-required error while offline is replaced by a message that sync
                    // cannot happen offline; this branch's alert then finishes the app.
                    if(
                        !networkService.isOnline() &&
                        mResult.getError().getMessageKey() == R.string.error_interface_should_synchronize
                    ) {

                        mResult.setError(
                            new CymevanException(R.string.could_not_sync_offline_network)
                        );
                    }
                    showAlertMessage(
                        mResult.getError(),
                        mResult.getError().getMessageKey(),
                        ActionDialogVO.FINISH_APP
                    );
                }
            } else {

                txtSaldo.setText(
                    String.format(
                        getString(R.string.currency_symbol),
                        MyApplication.INTERFACE_INFO_DTO.getBalance()
                    )
                );

                txtVersion.setText(
                    getFormattedHardwareVersion(MyApplication.INTERFACE_INFO_DTO.getHardwareVersion())
                );

                txtCustomer.setText(
                    MyApplication.INTERFACE_INFO_DTO.getUsername()
                );

                // A full read goes on to CheckVersions, which keeps the progress dialog open;
                // other actions close it here.
                if(MyApplication.MENU_ACTION == MenuActionVO.READ_ALL_DATA) {

                    new CheckVersions().execute();
                } else {

                    hideProgressDialog();
                }

                // MENU_ACTION becomes DONT_DO_ANYTHING only after success, so after an error the
                // next onStart repeats the same action.
                MyApplication.MENU_ACTION = MenuActionVO.DONT_DO_ANYTHING;
            }
        }
    }

    /**
     * Classe responsável por realizar o sincronismo
     */
    private class SinchronismTask extends AsyncTask<Void, Void, AsyncTaskResult> {

        @Override
        protected void onPreExecute() {

            super.onPreExecute();

            // Battery communication is stopped before the dialog, and the background step waits
            // for any battery request still running.
            disableBatteryCommunication();
            showProgressDialog();
        }

        @Override
        protected AsyncTaskResult doInBackground(Void... voids) {

            try {

                while(isRequestingBatterry());

                // The loop before this line waits until no battery request is running; then the
                // sync runs with the serial from the last full read.
                SynchronizeDTO synchronizeDTO =
                    cymevanService.synchronize(
                        networkService.isOnline(),
                        MyApplication.INTERFACE_INFO_DTO.getSerial(),
                        new SynchronizeDTO()
                    );

                return new AsyncTaskResult<SynchronizeDTO>(synchronizeDTO);
            } catch (CymevanException ge) {

                return new AsyncTaskResult(ge);
            } catch (Exception e) {

                // Other exceptions become generic_exception without their cause, so they show the
                // fixed sync error text.
                return new AsyncTaskResult(
                    new CymevanException(
                        R.string.generic_exception
                    )
                );
            }
        }

        @Override
        protected void onPostExecute(AsyncTaskResult mResult) {

            super.onPostExecute(mResult);

            hideProgressDialog();
            // Battery communication is turned back on whatever the outcome.
            enableBatteryCommunication();

            if(mResult == null) {

                showAlertMessage(null, R.string.error_null, ActionDialogVO.NONE_ACTION);
            } else {

                if(mResult.hasError()) {

                    if(mResult.getError().getMessageKey() == R.string.generic_exception) {

                        showAlertMessage(mResult.getError(), "Erro Durante o Sincronismo", ActionDialogVO.NONE_ACTION);
                    } else {

                        showAlertMessage(mResult.getError(), mResult.getError().getMessageKey(), ActionDialogVO.NONE_ACTION);
                    }
                } else {

                    SynchronizeDTO synchronizeDTO = (SynchronizeDTO) mResult.getResult();

                    // A success uses the DTO's own message key when it is positive, otherwise the
                    // default success text.
                    if(synchronizeDTO.isSynchronizedSuccessfully()) {

                        if(synchronizeDTO.getSucessMessage() > 0) {

                            showInfoMessage(R.string.success, synchronizeDTO.getSucessMessage(), null);
                        } else {

                            showInfoMessage(R.string.success, R.string.successfully_sinchronized, null);
                        }
                    } else {

                        // A sync that ran but failed shows the error message carried in the DTO.
                        showAlertMessage(null, synchronizeDTO.getErrorMessage(), ActionDialogVO.NONE_ACTION);
                    }
                }
            }
        }
    }

    /**
     * Connects to one address in the background; the outcome is judged by the service's connection
     * state, not by the task result.
     */
    private class ConnectBluetoothTask extends AsyncTask<Void, Void, AsyncTaskResult> {

        private String address;

        /**
         * @param address String
         */
        public ConnectBluetoothTask(String address){

            this.address = address;
        }

        @Override
        protected void onPreExecute() {

            super.onPreExecute();

            showProgressDialog();
        }

        /**
         * @param voids Void[]
         * @return AsyncTaskResult
         */
        @Override
        protected AsyncTaskResult doInBackground(Void... voids) {

            try {

                // A null or empty address skips the connect, and the task still returns a plain
                // success result.
                if(StringUtils.isNotEmpty(this.address)) {

                    // The address is stored in MyApplication before connecting, even if the
                    // connect then fails.
                    MyApplication.ADDRESS = this.address;
                    cymevanService.connect(this.address);
                }
            } catch (Exception e) {

                // Connect failures are only logged; onPostExecute finds them through isConnected.
                Log.e("CYMEVAN", e.getMessage(), e);
            }

            return new AsyncTaskResult("");
        }

        /**
         * @param asyncTaskResult AsyncTaskResult
         */
        @Override
        protected void onPostExecute(AsyncTaskResult asyncTaskResult) {

            super.onPostExecute(asyncTaskResult);

            // When not connected, the bonded set is saved again before discovery opens, so a
            // device paired there can be found by connectNewPairedDevice in onResume.
            if(!cymevanService.isConnected()) {

                lastPairedDevices = mBluetoothAdapter.getBondedDevices();

                hideProgressDialog();
                showDiscoverBluetoothDevice();

            } else {

                // When connected, onStart runs again to refresh the connection state and start the
                // menu read.
                onStart();
            }
        }

    }
}
