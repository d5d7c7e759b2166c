/*
 * Reads the device's statement of movements over Bluetooth and shows the movements sorted in a
 * list. onCreate starts ExtractAsynch only when Bluetooth is connected. Its doInBackground sends
 * the statement command, collects reply frames until an empty or end frame arrives, then decodes
 * up to two 14-byte movements from each frame with retrieveExtractDTO. onPostExecute sorts the
 * movements and either shows them in the list or tells the user the statement is empty. The resend
 * count in BluetoothDAOImpl is lowered to 1 for the read and is set back to its standard value
 * afterwards, on success or failure.
 */
package com.cymevan.fazmais.activities;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.ListView;
import android.widget.TextView;

import com.cymevan.fazmais.MyApplication;
import com.cymevan.fazmais.R;
import com.cymevan.fazmais.adapters.ExtractListViewAdapter;
import com.cymevan.fazmais.dao.impl.BluetoothDAOImpl;
import com.cymevan.fazmais.dto.ExtractDTO;
import com.cymevan.fazmais.exceptions.CymevanException;
import com.cymevan.fazmais.listeners.ConfirmationDialogListener;
import com.cymevan.fazmais.services.CymevanService;
import com.cymevan.fazmais.utils.AsyncTaskResult;
import com.cymevan.fazmais.vo.ActionDialogVO;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class ExtractActivity extends BaseActivity {

    /**
     * Context for the list adapter, set in onCreate.
     */
    private Activity activity;

    private ListView listViewExtract;
    private ExtractListViewAdapter listViewAdapter;
    private TextView toolbarTitle;
    private CymevanService cymevanService = CymevanService.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_extract);
        super.onCreate(savedInstanceState);
        activity = this;
        listViewExtract = findViewById(R.id.listExtract);
        toolbarTitle = findViewById(R.id.toolbar_title);
        toolbarTitle.setText(R.string.extract);

        // When Bluetooth is not connected, no read is started and the list stays empty.
        if (MyApplication.BLUETOOTH_CONNECTED)
            new ExtractAsynch().execute();
    }

    @Override
    protected void onResume() {
        super.onResume();
        enableBatteryCommunication();
    }

    private class ExtractAsynch extends AsyncTask<Void, Void, AsyncTaskResult> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog();
        }

        @Override
        protected AsyncTaskResult doInBackground(Void... voids) {

            try {
                BluetoothDAOImpl.ATTEMPTS_TO_RESEND = 1;
                //Envio o comando de extrato
                cymevanService.sendData("00 55 AA 03 02 00 03 07");

                List<List<Integer>> listBytesList = new ArrayList<>();

                List<Integer> listBytes;

                List<ExtractDTO> extractDTOS = new ArrayList<>();

                // Frames are read until a null or empty read or an end frame; the frame that stops
                // the loop is itself added, so the decode loop below must cope with it.
                do {
                    listBytes = cymevanService.readData(Arrays.asList(0xAA, 0x55,
                            null, 0x02, 0x01, 0x03));
                    listBytesList.add(listBytes);
                } while (listBytes != null && listBytes.size() > 0 && !eofExtract(listBytes));

                // Decoding stops at the first missing movement: a null at offset 6 or 20 ends the
                // whole loop, so any later frames are ignored.
                for (int i = 0; i < listBytesList.size(); i++) {
                    listBytes = listBytesList.get(i);

                    //valido se eh um valor valido e extraio as informacoes do primeiro extrato
                    ExtractDTO extract = retrieveExtractDTO(listBytes, 6);

                    if (extract == null)
                        break;

                    //Insiro o primeiro extrato na lista
                    extractDTOS.add(extract);

                    extract = retrieveExtractDTO(listBytes, 20);

                    if (extract == null)
                        break;

                    extractDTOS.add(extract);
                }

                return new AsyncTaskResult<>(extractDTOS);
            } catch (CymevanException e) {
                // On a Bluetooth error the device is sent back to its menu before the error is
                // returned.
                cymevanService.enterMenu();
                return new AsyncTaskResult<>(e);
            } finally {
                // Runs after both success and error, so later reads use the standard count again.
                BluetoothDAOImpl.ATTEMPTS_TO_RESEND = BluetoothDAOImpl.ATTEMPTS_TO_RESEND_STD;
            }
        }

        /**
         * Verifica se eh o final do extrato
         */
        private boolean eofExtract(final List<Integer> listBytes) {
            //Se todas as posicoes de 0x06 ate 0x13 estiverem com valor 0xFF, entao indica o final do extrato
            boolean firstMovementEmpty = listBytes.get(6).byteValue() == -1 &&
                    listBytes.get(7).byteValue() == -1 &&
                    listBytes.get(8).byteValue() == -1 &&
                    listBytes.get(9).byteValue() == -1 &&
                    listBytes.get(10).byteValue() == -1 &&
                    listBytes.get(11).byteValue() == -1 &&
                    listBytes.get(12).byteValue() == -1 &&
                    listBytes.get(13).byteValue() == -1 &&
                    listBytes.get(14).byteValue() == -1 &&
                    listBytes.get(15).byteValue() == -1 &&
                    listBytes.get(16).byteValue() == -1 &&
                    listBytes.get(17).byteValue() == -1 &&
                    listBytes.get(18).byteValue() == -1 &&
                    listBytes.get(19).byteValue() == -1;

            //Tambem eh o final do extrato se todas as posicoes de 0x14 ate 0x21 estiverem com valor 0xFF
            return (listBytes.get(20).byteValue() == -1 &&
                    listBytes.get(21).byteValue() == -1 &&
                    listBytes.get(22).byteValue() == -1 &&
                    listBytes.get(23).byteValue() == -1 &&
                    listBytes.get(24).byteValue() == -1 &&
                    listBytes.get(25).byteValue() == -1 &&
                    listBytes.get(26).byteValue() == -1 &&
                    listBytes.get(27).byteValue() == -1 &&
                    listBytes.get(28).byteValue() == -1 &&
                    listBytes.get(29).byteValue() == -1 &&
                    listBytes.get(30).byteValue() == -1 &&
                    listBytes.get(31).byteValue() == -1 &&
                    listBytes.get(32).byteValue() == -1 &&
                    listBytes.get(33).byteValue() == -1) ||
                    firstMovementEmpty;
        }

        /**
         * Decodes one 14-byte movement starting at initPos and returns null when the frame is too
         * short or all 14 bytes are 0xFF.
         */
        private ExtractDTO retrieveExtractDTO(List<Integer> listBytes, int initPos) {
            // A missing or empty read holds no movement.
            if (listBytes == null || listBytes.size() < initPos + 14)
                return null;
            // byteValue() == -1 tests for 0xFF, because 0xFF cast to a signed byte is -1.
            if (listBytes.get(initPos).byteValue() == -1 &&
                    listBytes.get(initPos + 1).byteValue() == -1 &&
                    listBytes.get(initPos + 2).byteValue() == -1 &&
                    listBytes.get(initPos + 3).byteValue() == -1 &&
                    listBytes.get(initPos + 4).byteValue() == -1 &&
                    listBytes.get(initPos + 5).byteValue() == -1 &&
                    listBytes.get(initPos + 6).byteValue() == -1 &&
                    listBytes.get(initPos + 7).byteValue() == -1 &&
                    listBytes.get(initPos + 8).byteValue() == -1 &&
                    listBytes.get(initPos + 9).byteValue() == -1 &&
                    listBytes.get(initPos + 10).byteValue() == -1 &&
                    listBytes.get(initPos + 11).byteValue() == -1 &&
                    listBytes.get(initPos + 12).byteValue() == -1 &&
                    listBytes.get(initPos + 13).byteValue() == -1)
                return null;

            // The DTO is filled from fixed offsets: five date bytes from initPos, type bytes from
            // initPos + 5, and a two-byte value at initPos + 12.
            ExtractDTO extractDTO = new ExtractDTO();
            StringBuilder dateTimeExtract = new StringBuilder();

            // Each date byte is printed as two hex digits and then parsed as decimal text, so the
            // byte 0x25 becomes "25" and is read as the number 25.
            dateTimeExtract.append(String.format("%02X/%02X/%02X %02X:%02X",
                    listBytes.get(initPos),
                    listBytes.get(initPos + 1),
                    listBytes.get(initPos + 2),
                    listBytes.get(initPos + 3),
                    listBytes.get(initPos + 4)));

            try {
                SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yy HH:mm");
                Date date = formatter.parse(dateTimeExtract.toString());

                extractDTO.setDateTime(date);
            } catch (ParseException e) {
                Log.e("CYMEVAN", "Erro ao tentar parsear a data do extrato : " + dateTimeExtract);
                e.printStackTrace();
            }

            /*
             * Informacoes em relacao ao tipo da transacao
             */
            if (85 == listBytes.get(initPos + 5) && 83 == listBytes.get(initPos + 6)) {
                extractDTO.setDescription(getString(R.string.software_usage));
            } else if (82 == listBytes.get(initPos + 5) && 69 == listBytes.get(initPos + 6) && 67 == listBytes.get(initPos + 7) && 65 == listBytes.get(initPos + 8)) {
                extractDTO.setDescription(getString(R.string.credit_recharge));
            } else if (67 == listBytes.get(initPos + 5) && 80 == listBytes.get(initPos + 6) && 0 == listBytes.get(initPos + 7) && 17 == listBytes.get(initPos + 8)) {
                extractDTO.setDescription(getString(R.string.form_partial_buying));
            } else {
                // Type bytes that match none of the three patterns above get the not-found
                // description.
                extractDTO.setDescription(getString(R.string.description_not_found));
            }

            //Setando o valor desta movimentacao
            byte[] bytes = new byte[2];
            bytes[0] = listBytes.get(initPos + 12).byteValue();
            bytes[1] = listBytes.get(initPos + 13).byteValue();
            // The two bytes form an unsigned big-endian number; masking with 0xFF undoes sign
            // extension, e.g. 0x01, 0x2C gives 256 + 44 = 300.
            int val = (0x00000000000000FF & (bytes[0])) << 8
                    | (0x00000000000000FF & (bytes[1]));
            extractDTO.setValue(val);
            return extractDTO;
        }

        @Override
        protected void onPostExecute(AsyncTaskResult asyncTaskResult) {
            super.onPostExecute(asyncTaskResult);
            hideProgressDialog();
            if (asyncTaskResult.hasError()) {

                // A read failure closes only this screen.
                showAlertMessage(asyncTaskResult.getError(), asyncTaskResult.getError().getMessageKey(),
                        ActionDialogVO.CLOSE_ONLY_THIS_ACTIVITY);
                return;
            }

            List<ExtractDTO> extractDTOS = (ArrayList<ExtractDTO>) asyncTaskResult.getResult();
            //Ordeno os extratos
            Collections.sort(extractDTOS);

            // An empty result shows a dialog whose confirmation closes the screen instead of
            // showing an empty list.
            if (extractDTOS == null || extractDTOS.size() == 0) {
                showInfoMessage(R.string.extract, R.string.extract_empty, new ConfirmationDialogListener() {
                    @Override
                    public void positive(Object object) {
                        finish();
                    }

                    @Override
                    public void negative(Object object) {

                    }
                });
                return;
            }

            listViewAdapter = new ExtractListViewAdapter(activity, extractDTOS);
            listViewExtract.setAdapter(listViewAdapter);
            listViewAdapter.notifyDataSetChanged();
        }
    }

}
