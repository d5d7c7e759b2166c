/*
 * Lists the phone's already paired Bluetooth devices plus a final entry for pairing a new one, and
 * connects to whichever the user picks. onCreate stops with an exit-app alert when there is no
 * Bluetooth adapter. Otherwise it wires the list click handler and starts
 * DiscoverBluetoothDeviceAsyncTask, which rebuilds listDTO off the UI thread and hands that same
 * list to the adapter. A tap on the pairing entry opens the system Bluetooth settings, while any
 * other entry starts ConnectBluetoothDeviceAsyncTask, which shows the loading dialog, connects
 * through the DAO and reports success or failure.
 */
package com.cymevan.fazmais.activities;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.cymevan.fazmais.MyApplication;
import com.cymevan.fazmais.R;
import com.cymevan.fazmais.adapters.BluetoothDiscoverAdapter;
import com.cymevan.fazmais.dao.CymevanDAO;
import com.cymevan.fazmais.dao.impl.BluetoothDAOImpl;
import com.cymevan.fazmais.dto.BluetoothDiscoverDTO;
import com.cymevan.fazmais.exceptions.CymevanException;
import com.cymevan.fazmais.listeners.ConfirmationDialogListener;
import com.cymevan.fazmais.utils.AsyncTaskResult;
import com.cymevan.fazmais.vo.ActionDialogVO;
import com.cymevan.fazmais.vo.MenuActionVO;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class BluetoothDiscoverActivity extends BaseActivity {
    private CymevanDAO cymevanDAO = BluetoothDAOImpl.getInstance();
    private BluetoothAdapter mBluetoothAdapter;
    private ListView listView;
    private BluetoothDiscoverAdapter listViewAdapter;
    /**
     * Replaced by the discovery task. The click handler indexes it by adapter position, which
     * lines up because the adapter is built from this same list.
     */
    private List<BluetoothDiscoverDTO> listDTO = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bluetooth_discover);

        //Quando o celular não conter bluetooth (Qualquer smartphone / tablet)
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter == null) {
            showAlertMessage(null, R.string.bluetooth_not_supported, ActionDialogVO.FINISH_APP);
            // Returning here leaves listView unset and starts no discovery; the alert's button
            // closes the app.
            return;
        }

        listView = findViewById(R.id.listBluetoothDiscover);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                BluetoothDiscoverDTO dto = listDTO.get(position);
                if (dto == null) {
                    return;
                }

                //Seleciona um novo dispositivo Bluetooth que não esteja na lista (Emparelhando).
                if (getString(R.string.pair_new_device).equals(dto.getDescription())) {
                    MyApplication.performedNewPairingButton = true;

                    Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
                    BluetoothDiscoverActivity.this.startActivity(intent);
                } else {
                    new ConnectBluetoothDeviceAsyncTask(dto).execute();
                }
            }
        });

        new DiscoverBluetoothDeviceAsyncTask().execute();
    }

    private class DiscoverBluetoothDeviceAsyncTask extends AsyncTask<Void, Void, AsyncTaskResult> {

        @Override
        protected AsyncTaskResult doInBackground(Void... voids) {
            // A fresh list on each run, so items from an earlier run do not remain.
            listDTO = new ArrayList<>();

            // Only bonded devices are listed, and no scan is started here. With none bonded, the
            // list holds just the pairing entry.
            Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
            if (pairedDevices.size() > 0) {
                for (BluetoothDevice device : pairedDevices) {
                    BluetoothDiscoverDTO dto = new BluetoothDiscoverDTO();
                    dto.setDescription(device.getName());
                    dto.setMac(device.getAddress());
                    listDTO.add(dto);
                }
            }

            //Item da lista para emparelhar um novo dispositivo.
            BluetoothDiscoverDTO dto = new BluetoothDiscoverDTO();
            dto.setDescription(getString(R.string.pair_new_device));
            // Always appended last, so the list is never empty.
            listDTO.add(dto);

            return new AsyncTaskResult<>(listDTO);
        }

        @Override
        protected void onPostExecute(AsyncTaskResult asyncTaskResult) {
            super.onPostExecute(asyncTaskResult);
            // The result is the listDTO built above, so this raw cast holds.
            ArrayList<BluetoothDiscoverDTO> result = (ArrayList<BluetoothDiscoverDTO>) asyncTaskResult.getResult();

            listViewAdapter = new BluetoothDiscoverAdapter(getApplicationContext(), result);
            listView.setAdapter(listViewAdapter);
            listViewAdapter.notifyDataSetChanged();
        }
    }

    private class ConnectBluetoothDeviceAsyncTask extends AsyncTask<Void, Void, Boolean> {

        private BluetoothDiscoverDTO mBluetoothDiscoverDTO;

        public ConnectBluetoothDeviceAsyncTask(BluetoothDiscoverDTO bluetoothDiscoverDTO) {
            mBluetoothDiscoverDTO = bluetoothDiscoverDTO;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog();
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            boolean isConnected = false;

            try {
                // An entry without a MAC, such as the pairing entry, returns false without trying
                // to connect.
                if (mBluetoothDiscoverDTO == null || !StringUtils.isNoneEmpty(mBluetoothDiscoverDTO.getMac())) {
                    return isConnected;
                }

                //Conectando com o dispositivo Bluetooth selecionado.
                cymevanDAO.connect(mBluetoothDiscoverDTO.getMac());
                // Success is read back from the DAO rather than assumed once connect returns.
                isConnected = cymevanDAO.isConnected();
            } catch (CymevanException e) {
                // A failed connection is logged and reported as false, so onPostExecute shows the
                // error dialog.
                Log.e("CYMEVAN", "Não foi possível conectar com o bluetooth", e);
            }

            return isConnected;
        }

        @Override
        protected void onPostExecute(final Boolean isConnected) {
            super.onPostExecute(isConnected);

            hideProgressDialog();

            if (isConnected) {
                //Define a próxima ação como leitura de todos os dados do leitor.
                MyApplication.MENU_ACTION = MenuActionVO.READ_ALL_DATA;
                // The activity closes only after the user confirms this dialog; on failure it
                // stays open so another device can be chosen.
                showInfoMessage(R.string.success, R.string.connected, new ConfirmationDialogListener() {
                    @Override
                    public void positive(Object object) {
                        finish();
                    }

                    @Override
                    public void negative(Object object) {
                    }
                });
            } else {
                showInfoMessage(R.string.error, R.string.could_not_connect_to_bluetooth, null);
            }
        }
    }
}
