/*
 * Runs the background loop that talks to the connected device during a carga. It reads frames
 * through the Bluetooth DAO, checks the 0xAA 0x55 header, and dispatches on the command byte at
 * index 3 to show grid messages, option lists, input and confirmation dialogs, button states, and
 * file uploads or downloads. Anything that needs the user is posted to the UI thread with
 * runOnUiThread. The worker thread then polls volatile fields (FILE_SELECTED, FOLDER_SELECTED,
 * OPTION_SELECTED, optionIndexSelected) every 50 ms until a dialog callback fills them, and sends
 * the answer frame. Input and confirmation dialogs stop the loop with KEEP_CARGA_RUNNING. Their
 * answer is sent from an ActionInputClickDialog thread, which waits for the old thread to exit and
 * starts a fresh CargaProcessThread.
 */
package com.cymevan.fazmais.activities;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import ar.com.daidalos.afiledialog.FileChooserDialog;

import com.cymevan.fazmais.MyApplication;
import com.cymevan.fazmais.R;
import com.cymevan.fazmais.dao.CymevanDAO;
import com.cymevan.fazmais.dao.impl.BluetoothDAOImpl;
import com.cymevan.fazmais.exceptions.CymevanException;
import com.cymevan.fazmais.listeners.ConfirmationDialogListener;
import com.cymevan.fazmais.services.FunctionService;
import com.cymevan.fazmais.services.CymevanService;
import com.cymevan.fazmais.services.ThreadBatteryKeepCommunicationService;
import com.cymevan.fazmais.utils.Utils;
import com.cymevan.fazmais.vo.ActionDialogVO;
import com.cymevan.fazmais.vo.CargaColorVO;
import com.cymevan.fazmais.vo.CargaDialogTypeVO;
import com.cymevan.fazmais.vo.CargaDownloadMemoryVO;
import com.cymevan.fazmais.vo.CargaFontVO;
import com.cymevan.fazmais.vo.OptionVO;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Each instance serves one run of the loop, and a dialog answer restarts the loop with a new
 * instance, so per-instance fields such as listOptions and lastTxtMessages start fresh after each
 * restart.
 */
public class CargaProcessThread implements Runnable {

    /**
     * Marks a user cancel in FILE_SELECTED or FOLDER_SELECTED. It is kept apart from the empty
     * string, which the polling loops read as no answer yet.
     */
    private static final String DOWNLOAD_UPLOAD_FILE_CANCELED = "----";
    /**
     * Value of optionIndexSelected for a cancelled or empty option list. -1 means no answer yet,
     * and positive values are the 1-based chosen item.
     */
    private static final int CHOOSE_OPTION_CANCELED = -999;

    /**
     * These statics are written by dialog callbacks on the UI thread and read by the worker's
     * polling loops; volatile makes each write visible to the polling thread without locks.
     */
    protected static volatile String FILE_SELECTED = "";
    protected static volatile String FOLDER_SELECTED = "";
    /**
     * Cleared to end run(). run() sets it back to true on start, so a restarted instance can loop
     * even though the previous one left it false.
     */
    protected static volatile boolean KEEP_CARGA_RUNNING = true;
    protected static final int REQUEST_DIRECTORY = 3333;
    /**
     * Reset to NONE before the unlock question is shown; waitUnlockResponse blocks until a
     * callback sets YES or NO.
     */
    protected static volatile OptionVO OPTION_SELECTED = OptionVO.NONE;

    private CargaActivity cargaActivity;
    /**
     * The DAO and services are singletons, and the static BluetoothDAOImpl settings changed in
     * this class apply to every caller of BluetoothDAOImpl, not only to this thread.
     */
    private CymevanDAO cymevanDAO = BluetoothDAOImpl.getInstance();
    private FunctionService functionService = FunctionService.getInstance();
    private CymevanService cymevanService = CymevanService.getInstance();
    private FileChooserDialog chooserFileDialog;
    private FileChooserDialog chooserDirectoryDialog;
    /**
     * Milliseconds copied into BluetoothDAOImpl.RX_TIMEOUT_MS when run() starts, when a download
     * starts and before each dialog answer is sent.
     */
    private final int customTimeout = 5000;

    private LinearLayout gridMessages;
    private ScrollView scrollMessages;
    /**
     * Filled by showChoiseList from the option frames and read by the single-choice dialog it
     * posts.
     */
    private List<String> listOptions = new ArrayList<>();
    /**
     * Written by the options dialog on the UI thread and polled by waitToSendResponseAfterClick,
     * hence volatile.
     */
    private volatile int optionIndexSelected = -1;
    /**
     * Set by downloadFile from the end-of-download frame and read by chooseFolder to decide
     * whether a cancel may stand.
     */
    private CargaDownloadMemoryVO cargaDownloadMemoryVO;

    /**
     * The TextView that a 0x16 frame rewrites. Each 0x0E frame replaces it with a newly appended
     * view.
     */
    private TextView lastTxtMessages;
    private TextView lastTxtMessages2;

    /**
     * Looks up the message grid and its scroll view once, so the activity's content view needs to
     * be in place before this is built.
     */
    public CargaProcessThread(CargaActivity cargaActivity) {
        this.cargaActivity = cargaActivity;
        this.gridMessages = cargaActivity.findViewById(R.id.gridMessages);
        this.scrollMessages = cargaActivity.findViewById(R.id.scrollMessage);
    }

    @Override
    public void run() {

        KEEP_CARGA_RUNNING = true;
        // Every frame read in this loop uses the custom timeout and the standard resend count
        // until the loop ends.
        BluetoothDAOImpl.RX_TIMEOUT_MS = customTimeout;
        BluetoothDAOImpl.ATTEMPTS_TO_RESEND = BluetoothDAOImpl.ATTEMPTS_TO_RESEND_STD;

        while (KEEP_CARGA_RUNNING) {
            try {

                // A tag chosen in the activity is executed first and then cleared, so it runs only
                // once. The execute and option buttons stay disabled until the device sends a 0x10
                // frame.
                if (cargaActivity.tagOptionSelected != null && !"".equals(cargaActivity.tagOptionSelected)) {
                    cargaActivity.disableBatteryCommunication();
                    functionService.executeCarga(cargaActivity.tagOptionSelected);
                    cargaActivity.tagOptionSelected = "";
                    disableExecuteAndOptionButtons();
                }

                // While the battery keep-communication service reports running, no frame is read
                // here; the 3 ms sleep keeps the loop from spinning at full speed.
                if (ThreadBatteryKeepCommunicationService.getInstance(cargaActivity).isRunning()) {
                    Thread.sleep(3);
                    continue;
                }

                // A null argument reads whatever frame arrives. The flag is checked again because
                // a dialog may have stopped the loop while the read was waiting.
                List<Integer> carga = cymevanDAO.readData(null);
                if (KEEP_CARGA_RUNNING) {

                    // Only frames starting 0xAA 0x55 are dispatched. The byte at index 3 picks the
                    // handler, and unknown commands fall to the empty default.
                    if (carga != null && carga.size() >= 2 && carga.get(0) == 0xAA && carga.get(1) == 0x55) {
                        Integer action = carga.get(3);

                        switch (action) {
                            case 0x0E://0E/16. show message on the grid
                            case 0x16:
                                // Index 4 must be 0 and at least 8 values must be present, because
                                // addMessageToGrid reads the style bytes at indexes 5 to 7.
                                if (carga.size() >= 8 && carga.get(0) == 0xAA && carga.get(1) == 0x55 && (carga.get(3) == 0x0E || carga.get(3) == 0x16) && carga.get(4) == 0) {
                                    addMessageToGrid(carga);
                                }
                                break;

                            case 0x17://17. carga finished
                                // Only this exact seven-value frame counts as the finished signal.
                                if (Arrays.asList(0xAA, 0x55, 3, 0x17, 0x00, 0x00, 0x19).equals(carga))
                                    finishCargaProcess();
                                break;

                            case 0x1B://1b. show list of options
                                // A length of 4 and a zero at index 5 mark the option-list header.
                                // The handler then blocks until the user answers and the choice
                                // has been sent.
                                if (carga.size() >= 8 && carga.get(0) == 0xAA && carga.get(1) == 0x55 && carga.get(2) == 4 && carga.get(3) == 0x1B && carga.get(4) == 0 && carga.get(5) == 0x00) {
                                    showChoiseList(carga);
                                    waitToSendResponseAfterClick();
                                }
                                break;

                            case 0x0F://0F. download (00) or upload (01) file
                                // Index 5 picks the direction: 0x00 downloads a file from the
                                // device into a chosen path, 0x01 uploads a chosen file to the
                                // device.
                                if (carga.size() >= 7 && carga.get(0) == 0xAA && carga.get(1) == 0x55 && carga.get(2) == 3 && carga.get(3) == 0x0F && carga.get(4) == 0x00 && carga.get(5) == 0x00) {
                                    downloadFileCarga();
                                } else
                                    if (carga.size() >= 7 && carga.get(0) == 0xAA && carga.get(1) == 0x55 && carga.get(2) == 3 && carga.get(3) == 0x0F && carga.get(4) == 0x00 && carga.get(5) == 1) {
                                    uploadFileCarga();
                                }
                                break;

                            case 0x10://10/11. enable or disable carga buttons
                            case 0x11:
                                // A 0x10 frame also re-enables battery communication, which the
                                // tag execution above turned off, before the buttons are updated.
                                if (carga != null && carga.size() >= 6 && carga.get(0) == 0xAA && carga.get(1) == 0x55 && (carga.get(3) == 0x10 || carga.get(3) == 0x11) && carga.get(4) == 0) {
                                    if (carga.get(3) == 0x10) cargaActivity.enableBatteryCommunication();
                                    enableDisableCargaButtons(carga);
                                }
                                break;

                            case 0x18://18. input dialog
                                // Index 4 selects the sub-command. 0 with 0 at index 5 opens the
                                // input dialog, 1 with 3 closes it, and 1 with 4 shows the
                                // error_sending_data_to_carga toast.
                                if (carga.size() >= 6 && carga.get(0) == 0xAA && carga.get(1) == 0x55 && carga.get(3) == 0x18 && carga.get(4) == 0 && carga.get(5) == 0x00) {
                                    openCargaDialog(carga);
                                } else if (carga.size() >= 6 && carga.get(0) == 0xAA && carga.get(1) == 0x55 && carga.get(2) == 3 && carga.get(3) == 0x18 && carga.get(4) == 1 && carga.get(5) == 3) {
                                    cargaActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            cargaActivity.inputDialog.dismiss();
                                        }
                                    });
                                } else if (carga.size() >= 6 && carga.get(0) == 0xAA && carga.get(1) == 0x55 && carga.get(2) == 3 && carga.get(3) == 0x18 && carga.get(4) == 1 && carga.get(5) == 4) {
                                    cargaActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(cargaActivity, cargaActivity.getString(R.string.error_sending_data_to_carga), Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }

                                break;

                            case 0x19://19. ask confirm yes or no
                                if (carga.size() >= 6 && carga.get(0) == 0xAA && carga.get(1) == 0x55 && carga.get(3) == 0x19 && carga.get(4) == 0 && carga.get(5) == 0x00) {
                                    openConfirmDialog(carga);
                                }
                                break;

                            case 0x14://14. leave the screen or unlock partial data
                                // Sub-command 2 with 0xFF stops the loop and leaves the screen as
                                // if Back were pressed.
                                if (carga.size() >= 6 && carga.get(0) == 0xAA && carga.get(1) == 0x55 && carga.get(2) == 3 && carga.get(3) == 0x14 && carga.get(4) == 2 && carga.get(5) == 0xFF) {
                                    KEEP_CARGA_RUNNING = false;
                                    cargaActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            cargaActivity.onBackPressed();
                                        }
                                    });
                                }
                                // Sub-command 0 shows the unlock question, then blocks this thread
                                // until the YES or NO frame has been sent.
                                if (carga.size() >= 6 && carga.get(0) == 0xAA && carga.get(1) == 0x55 && carga.get(3) == 0x14 && carga.get(4) == 0 && carga.get(5) == 0x00) {
                                    unlockPartialData();
                                    waitUnlockResponse();
                                }
                                break;

                            default:
                                break;
                        }
                    }
                }
            } catch (CymevanException ge) {
                // Only a Bluetooth send failure ends the loop and reports the disconnect. Other
                // device errors are logged, and the loop reads the next frame.
                if (R.string.error_sending_data_to_bluetooth == ge.getMessageKey()) {
                    KEEP_CARGA_RUNNING = false;
                    cargaActivity.bluetoothDisconnectEvent();
                }

                Log.e("CYMEVAN", cargaActivity.getString(ge.getMessageKey()), ge);
                hideProgressDialog();
            } catch (Exception e) {
                Log.e("CYMEVAN", e.getMessage(), e);
                hideProgressDialog();
            }
        }

        // Restores the standard receive timeout once the loop stops, including when a dialog or
        // sub-command 0x14 stopped it.
        BluetoothDAOImpl.RX_TIMEOUT_MS = BluetoothDAOImpl.RX_STD_TIMEOUT_MS;
    }

    /**
     * Polls every 50 ms on the worker thread, so no other frame is read until the user answers.
     */
    private void waitUnlockResponse() throws InterruptedException {
        while (OptionVO.NONE == OPTION_SELECTED) {
            Thread.sleep(50);
        }

        // YES and NO map to their two answer frames; any other value sends nothing.
        switch (OPTION_SELECTED) {
            case YES: //00 55 AA 03 14 00 01 17
                cymevanDAO.sendData("00 55 AA 03 14 00 01 17");
                break;

            case NO: //00 55 AA 03 14 00 02 18
                cymevanDAO.sendData("00 55 AA 03 14 00 02 18");
                break;

            default:
                break;
        }
    }

    /**
     * The reset runs on the worker thread before the dialog is posted, so an answer left from an
     * earlier question cannot end the next wait at once.
     */
    private void unlockPartialData() {
        OPTION_SELECTED = OptionVO.NONE;

        cargaActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                cargaActivity.showConfirmationDialog(android.R.drawable.ic_dialog_info,R.string.warning,R.string.carga_unlocked_other_vehicle, R.string.yes, R.string.no, new ConfirmationDialogListener() {
                    @Override
                    public void positive(Object object) {
                        OPTION_SELECTED = OptionVO.YES;
                    }

                    @Override
                    public void negative(Object object) {
                        OPTION_SELECTED = OptionVO.NO;
                    }
                });
            }
        });
    }

    /**
     * Posted to the UI thread because the buttons belong to it.
     */
    private void enableExecuteAndOptionButtons() {
        cargaActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                cargaActivity.btnOptions.setEnabled(true);
                cargaActivity.btnExecute.setEnabled(true);

                // setBackground exists only from API 16 (Jelly Bean), so older devices use
                // setBackgroundDrawable for the same purple drawable.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    cargaActivity.btnExecute.setBackgroundDrawable(cargaActivity.getResources().getDrawable(R.drawable.daidalos_custom_purple_button));
                } else {
                    cargaActivity.btnExecute.setBackground(ContextCompat.getDrawable(cargaActivity, R.drawable.daidalos_custom_purple_button));
                }
            }
        });
    }

    /**
     * Disabling also flattens the execute button to the disabled colour;
     * enableExecuteAndOptionButtons later puts the purple drawable back.
     */
    private void disableExecuteAndOptionButtons() {
        cargaActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                cargaActivity.btnOptions.setEnabled(false);
                cargaActivity.btnExecute.setEnabled(false);
                cargaActivity.btnExecute.setBackgroundColor(cargaActivity.getResources().getColor(R.color.colorDisabled));
            }
        });
    }

    /**
     * Blocks until showChoiseList's dialog, or its empty-list shortcut, sets optionIndexSelected.
     */
    private void waitToSendResponseAfterClick() throws InterruptedException {
        while (optionIndexSelected == -1) {
            Thread.sleep(50);
        }

        // Cancel sends a fixed frame carrying 0xFF as the choice.
        if (CHOOSE_OPTION_CANCELED == optionIndexSelected) {
            cymevanDAO.sendData("00 55 AA 03 1B 00 FF 1C"); // checksum=1C
        } else {
            // The 1-based choice becomes one hex byte, and the checksum from Utils is appended.
            // Picking the third item gives 3, so the data part is 00 55 AA 03 1B 00 03.
            String data = String.format("00 55 AA 03 1B 00 %02X", optionIndexSelected);
            String checksum = data + " " + String.format("%02X", Utils.calculateChecksumSending(data));
            cymevanDAO.sendData(checksum);
        }
    }

    /**
     * Reads one frame per announced option and keeps the text of those whose index 5 is above
     * zero. It then shows the texts in a single-choice dialog whose buttons set
     * optionIndexSelected.
     */
    private void showChoiseList(List<Integer> carga) {
        // With no option to choose, the answer is the cancel.
        if(carga == null || carga.size() < 7 || carga.get(6) == 0x00){
            optionIndexSelected = CHOOSE_OPTION_CANCELED;
            return;
        }

        // Marks the answer as pending and drops options from an earlier list before the new frames
        // are read.
        optionIndexSelected = -1;
        listOptions.clear();

        Integer amountOptions = carga.get(6);
        for(int i=0; i < amountOptions; i++){
            // Option frames are read here inside the 0x1B handler, so they never reach run()'s
            // dispatcher. A missing or short frame aborts the whole list with
            // error_receiving_options_list.
            List<Integer> messageDialog = cymevanDAO.readData(null);
            if(messageDialog == null || messageDialog.size() < 7){
                throw new CymevanException(R.string.error_receiving_options_list);
            }

            // Index 2 is the frame length, and the text runs from index 6 up to length+2. A length
            // of 8 gives subList(6, 11), five characters. Frames with 0 at index 5 are read but
            // add no option.
            Integer length = messageDialog.get(2);
            if(messageDialog.get(5) > 0) {
                if(length + 3 < 6 || length + 3 > messageDialog.size()){
                    throw new CymevanException(R.string.error_receiving_options_list);
                }
                String message = Utils.toASCII(messageDialog.subList(6, length + 3));
                listOptions.add(message);
            }
        }

        cargaActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Item 0 starts checked, so pressing OK without touching the list picks the first
                // option.
                AlertDialog optionsDialog = new AlertDialog.Builder(cargaActivity).setSingleChoiceItems(listOptions.toArray(new CharSequence[listOptions.size()]), 0, null).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        optionIndexSelected = CHOOSE_OPTION_CANCELED;
                    }
                }).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        // Adding 1 turns the list position into the 1-based number sent to the
                        // device, so the first item is sent as 1.
                        optionIndexSelected = ((AlertDialog) dialog).getListView().getCheckedItemPosition() + 1;
                    }
                }).create();
                // Touching outside does not close the dialog; its two buttons are what set the
                // answer the worker is waiting for.
                optionsDialog.setCanceledOnTouchOutside(false);
                optionsDialog.show();
            }
        });
    }

    /**
     * Runs on the worker thread. The file chooser is posted to the UI thread, and the path is
     * polled every 50 ms until a file is chosen or the chooser is cancelled.
     */
    private void uploadFileCarga() throws InterruptedException {

        FILE_SELECTED = "";
        chooseFile();

        while ("".equals(FILE_SELECTED)) {
            Thread.sleep(50);
        }

        if (chooserFileDialog != null) {
            chooserFileDialog.dismiss();
            chooserFileDialog = null;
        }

        // The progress dialog is shown before the cancel check as well, so the cancel path hides
        // it again before returning.
        showProgressDialog();
        // A cancel tells the device the upload was dropped and returns without reading any file.
        if (FILE_SELECTED.equals(DOWNLOAD_UPLOAD_FILE_CANCELED)) {
            uploadFileCanceledByUser();
            hideProgressDialog();
            return;
        }

        List<Integer> content = readBytesCargaFile(FILE_SELECTED);

        // When the menu is marked inverted, the bytes pass through invertEach2Bytes before they
        // are framed.
        List<List<Integer>> fileLines = insertProtocolIntoFile(cymevanService.isInverted(cargaActivity.menu) ?
                cymevanService.invertEach2Bytes(content) : content);

        sendFile(fileLines);
        hideProgressDialog();
    }

    /**
     * Wraps each chunk from splitBytesIntoFrames in a six-byte header: 0x55 0xAA, a two-byte
     * big-endian length, 0x11 and the frame index. Empty input gives an empty list, so sendFile
     * then sends only its start and end frames.
     */
    private List<List<Integer>> insertProtocolIntoFile(List<Integer> fileLines) {

        if (fileLines == null || fileLines.size() == 0) {
            return new ArrayList<List<Integer>>();
        }
        List<List<Integer>> list = splitBytesIntoFrames(fileLines);

        for (int i = 0; i < list.size(); i++) {
            List<Integer> line = list.get(i);
            // The chunk already ends with its checksum, and the length counts one more. A full
            // chunk has 513 values, so the length is 514, sent as 0x02 0x02.
            Integer lineSize = line.size() + 1;
            Integer byte0 = (lineSize & 0xFF);
            Integer byte1 = (lineSize >> 8) & 0xFF;

            // Inserting at positions 0 to 5 shifts the data and its checksum to the right, so the
            // checksum stays in the last slot.
            line.add(0, 0x55);
            line.add(1, 0xAA);
            line.add(2, byte1);
            line.add(3, byte0);
            line.add(4, 0x11);
            line.add(5, i);
            // The chunk's own sum is the starting value and the six header bytes are added as
            // signed bytes, so the result is the sum of header and data modulo 256.
            byte checksum = line.get(line.size() - 1).byteValue();

            for (int j = 0; j < 6; j++) {
                checksum += line.get(j).byteValue();
            }

            // The combined sum replaces the chunk checksum in the last slot.
            line.set(line.size() - 1, Integer.valueOf(checksum));
        }

        return list;
    }

    /**
     * Cuts the bytes into chunks of at most 512 and appends to each chunk the byte sum of its
     * data. For example, 1100 bytes give chunks of 512, 512 and 76 data bytes, each followed by
     * one checksum value.
     */
    private List<List<Integer>> splitBytesIntoFrames(List<Integer> fileLines) {
        int totalWaitingProcess = 512;
        List<List<Integer>> list = new ArrayList<List<Integer>>();
        List<Integer> listAux = null;

        int counter = 0;
        byte checksum = 0x00;

        for (int i = 0; i < fileLines.size(); i++) {
            if (listAux == null) {
                listAux = new ArrayList<>();
                list.add(listAux);
            }

            listAux.add(fileLines.get(i));
            // The byte arithmetic makes the sum wrap modulo 256 as it goes.
            checksum += fileLines.get(i).byteValue();
            counter++;


            // A chunk closes when it reaches 512 bytes or the input ends, and the checksum and
            // counter reset for the next chunk.
            if (counter == totalWaitingProcess || i == fileLines.size() - 1) {
                listAux.add(new Integer(checksum));
                listAux = null;
                checksum = 0x00;
                counter = 0;
            }
        }
        return list;
    }

    /**
     * Asks the device to accept a write and needs the reply to start with 0x4F 0x4B before any
     * data frame goes out; any other reply throws invalid_checksum.
     */
    private void sendFile(List<List<Integer>> fileLines) {
        List<Integer> askForWriteResponse = cymevanDAO.sendData("00 55 AA 03 0F 01 01 13");
        if(askForWriteResponse ==  null || askForWriteResponse.size() < 2 || askForWriteResponse.get(0) != 0x4F || askForWriteResponse.get(1) != 0x4B){
            throw new CymevanException(R.string.invalid_checksum);
        }

        for (int i = 0; i < fileLines.size(); i++) {

            try {
                // Waits 40 ms before each frame is sent.
                TimeUnit.NANOSECONDS.sleep(40000000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            String cmd = Utils.bytesToHex(fileLines.get(i));
            cymevanDAO.sendData(cmd);

            List<Integer> writeFileResponse = cymevanDAO.readData(null);
            // Each frame needs its own reply. A seven-value reply with 0xFF at index 5 is the
            // device refusing the frame. An accepted frame is answered with a reply longer than
            // seven values that has 0x11 at index 5 and this frame's index at index 6.
            if(writeFileResponse !=  null && writeFileResponse.size() == 7 && writeFileResponse.get(0) == 0xAA && writeFileResponse.get(1) == 0x55 && writeFileResponse.get(2) == 3 && writeFileResponse.get(3) == 0x0F && writeFileResponse.get(4) == 1 && writeFileResponse.get(5) == 0xFF){
                throw new CymevanException(R.string.error_carga_sending_file);
            }else if(writeFileResponse ==  null || writeFileResponse.size() <= 7 || writeFileResponse.get(0) != 0xAA || writeFileResponse.get(1) != 0x55 || writeFileResponse.get(2) != 4 || writeFileResponse.get(3) != 0x0F || writeFileResponse.get(4) != 1 || writeFileResponse.get(5) != 0x11 || writeFileResponse.get(6) != i){

                // Unlike the refusal case, an unexpected reply is answered with the stop frame
                // before the error is raised.
                cymevanDAO.sendData("55 AA 00 02 89 FF 89");//canceled writing process
                throw new CymevanException(R.string.error_carga_sending_file);
            }
        }

        try {
            TimeUnit.NANOSECONDS.sleep(40000000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // After a last 40 ms pause, the end frame is sent and the reply is read with the expected
        // prefix passed to readData.
        cymevanDAO.sendData("55 AA 00 01 81 81");
        cymevanDAO.readData(Arrays.asList(0xAA, 0x55, 0x03, 0x0F, 0x01, 0x81));
    }

    /**
     * Reads the file one byte at a time into values 0 to 255. Any IOException, including a missing
     * file, becomes error_reading_carga_file.
     */
    private List<Integer> readBytesCargaFile(String fileArg) {
        List<Integer> fileLines = new ArrayList<Integer>();
        try {
            FileInputStream fisTargetFile = new FileInputStream(fileArg);
            int b;

            while ((b = fisTargetFile.read()) != -1) {
                fileLines.add(b);
            }
            fisTargetFile.close();
        } catch (IOException ioe) {
            throw new CymevanException(R.string.error_reading_carga_file);
        }
        return fileLines;
    }

    /**
     * The three cancel helpers send fixed frames: one when the user cancels an upload, one when a
     * download fails to save, and one when the user cancels a download.
     */
    private void uploadFileCanceledByUser(){
        cymevanDAO.sendData("00 55 AA 03 0F 01 FF 11");
    }

    private void downloadFileCanceledBySomeError(){
        cymevanDAO.sendData("00 55 AA 04 0F 01 80 80 13");
    }

    private void downloadFileCanceledByUser(){
        cymevanDAO.sendData("00 55 AA 04 0F 01 80 FF 92");
    }

    /**
     * The chooser is built on the UI thread; the worker learns the result only through
     * FILE_SELECTED.
     */
    private void chooseFile() {
        FILE_SELECTED = "";
        cargaActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                chooserFileDialog = new FileChooserDialog(cargaActivity);
                chooserFileDialog.loadFolder(MyApplication.FAZ_MAIS_FOLDER_PATH);
                // File creation is off, so only the existing-file callback sets a path and the
                // new-file callback is left empty.
                chooserFileDialog.setCanCreateFiles(false);
                chooserFileDialog.setShowCancelButton(true);
                chooserFileDialog.setCanceledOnTouchOutside(false);

                chooserFileDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Setting the sentinel lets uploadFileCarga's poll end so it can send the
                        // cancel frame.
                        FILE_SELECTED = DOWNLOAD_UPLOAD_FILE_CANCELED;
                    }
                });

                chooserFileDialog.addListener(new FileChooserDialog.OnFileSelectedListener() {
                    @Override
                    public void onFileSelected(Dialog source, File file) {
                        FILE_SELECTED = file.getPath();
                    }

                    @Override
                    public void onFileSelected(Dialog source, File folder, String name) {
                    }
                });

                chooserFileDialog.show();
            }
        });
    }

    /**
     * Shows the success message. Both listener methods are empty, so closing the message does not
     * affect the loop.
     */
    private void finishCargaProcess(){
        cargaActivity.runOnUiThread(new Runnable(){
            @Override
            public void run() {
                cargaActivity.showInfoMessage(R.string.success, R.string.finish_successfully, new ConfirmationDialogListener() {
                    @Override
                    public void positive(Object object) {
                    }

                    @Override
                    public void negative(Object object) {
                    }
                });
            }
        });
    }

    /**
     * Frame layout: index 2 is the length, index 3 the command (0x10 enable, 0x11 disable), and
     * from index 5 one tag byte per button, length-2 of them. A length of 5 gives three tags, at
     * indexes 5, 6 and 7.
     */
    private void enableDisableCargaButtons(List<Integer> carga) {
        final Integer qtyButtons = carga.get(2) - 2;
        final Integer enableDisable = carga.get(3);

        if(enableDisable == 0x10)enableExecuteAndOptionButtons();
        if(enableDisable == 0x11)disableExecuteAndOptionButtons();

        for (int i = 5, j = 0; j < qtyButtons && i < carga.size(); i++, j++) {
            // Each byte is printed as two uppercase hex digits to match the radio buttons' tags;
            // 0x0A becomes "0A".
            String tag = String.format("%02X",carga.get(i).byteValue());

            // Tag 00 stands for the buying and price fields rather than a radio button.
            if("00".equals(tag)){
                if(enableDisable == 0x10){
                    enableBuyingButtons();
                }else if(enableDisable == 0x11){
                    disableBuyingButtons();
                }
            }else{
                cargaActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        final RadioButton radioButton = cargaActivity.layoutCargaOption.findViewWithTag(tag);
                        // A tag with no matching radio button is skipped.
                        if (radioButton == null) return;

                        if (enableDisable == 0x10) {
                            radioButton.setVisibility(View.VISIBLE);
                            // When no radio button has been selected yet, the first one made
                            // visible is clicked, so an option is selected.
                            if (cargaActivity.lastRadioButtonSelected == null) radioButton.performClick();
                        } else if (enableDisable == 0x11) {
                            radioButton.setVisibility(View.GONE);
                        }
                    }
                });
            }
        }
    }

    /**
     * Reads the question text from index 6 up to length+2, and returns silently if the frame is
     * shorter than length+3.
     */
    private void openConfirmDialog(List<Integer> carga) {
        Integer length = carga.get(2);
        if (length + 3 > carga.size()) {
            return;
        }
        StringBuilder message = new StringBuilder();

        for (int i = 6; i < (length + 3); i++) {
            message.append(Character.toString((char) carga.get(i).intValue()));
        }

        // Stopping the loop here makes run() exit after this handler. The thread started by the
        // user's answer sends that answer and starts a new loop.
        BluetoothDAOImpl.RX_TIMEOUT_MS = 0;
        KEEP_CARGA_RUNNING = false;

        cargaActivity.showConfirmationDialog(android.R.drawable.ic_dialog_info,R.string.action,message.toString(),R.string.yes,R.string.no, new ConfirmationDialogListener() {
            @Override
            public void positive(Object object) {
                startActionThread(CargaDialogTypeVO.CONFIRM_FORM, true, null);
            }

            @Override
            public void negative(Object object) {
                startActionThread(CargaDialogTypeVO.CONFIRM_FORM, false, null);
            }
        });
    }

    /**
     * Frame layout from index 6: title length, title, message length, message, then the maximum
     * number of characters. Any offset past the end makes the method return without a dialog.
     */
    private void openCargaDialog(List<Integer> carga) {
        StringBuilder message = new StringBuilder();
        Integer refX = 7;
        if (carga.size() <= refX - 1) {
            return;
        }
        // With a title length of 3, the title is indexes 7 to 9, titleEnd is 10, and index 10
        // holds the message length. If that is 4, the message is indexes 11 to 14 and index 15 is
        // max_chars.
        Integer titleEnd = refX + carga.get(refX - 1);
        if (titleEnd >= carga.size()) {
            return;
        }
        Integer refY = titleEnd + 1;
        Integer messageEnd = refY + carga.get(titleEnd);
        if (messageEnd >= carga.size()) {
            return;
        }
        Integer max_chars = carga.get(messageEnd);

        final StringBuilder title = new StringBuilder();
        for (int i = refX; i < titleEnd; i++) {
            title.append(Character.toString((char) carga.get(i).intValue()));
        }

        for (int i = refY; i < messageEnd; i++) {
            message.append(Character.toString((char) carga.get(i).intValue()));
        }

        // The loop is stopped from the UI thread just before the input dialog appears; the answer
        // thread restarts it.
        cargaActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                BluetoothDAOImpl.RX_TIMEOUT_MS = 0;
                KEEP_CARGA_RUNNING = false;
                cargaActivity.showInputDialog(title.toString(), message.toString(), max_chars, false, new ConfirmationDialogListener() {
                    @Override
                    public void positive(Object messageTypedByUser) {
                        startActionThread(CargaDialogTypeVO.WRITER_FORM, true, (String) messageTypedByUser);
                    }

                    @Override
                    public void negative(Object object) {
                        startActionThread(CargaDialogTypeVO.WRITER_FORM, false, null);
                    }
                });
            }
        });
    }

    /**
     * Index 5 selects the colour, index 6 the text size and index 7 the font, and each enum index
     * is checked against its values first. The text runs from index 8 up to length+2.
     */
    private void addMessageToGrid(List<Integer> carga) {
        Integer length = carga.get(2);
        Integer command = carga.get(3);
        if (carga.get(5) < 0 || carga.get(5) >= CargaColorVO.values().length
                || carga.get(7) < 0 || carga.get(7) >= CargaFontVO.values().length
                || length + 3 > carga.size()) {
            return;
        }
        CargaColorVO color = CargaColorVO.values()[carga.get(5)];
        Integer size = carga.get(6);
        CargaFontVO font = CargaFontVO.values()[carga.get(7)];
        StringBuilder message = new StringBuilder();

        for (int i = 8; i < (length + 3); i++) {
            message.append(Character.toString((char) carga.get(i).intValue()));
        }

        cargaActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // 0x0E starts a new line in the grid, while 0x16 rewrites the newest line and does
                // nothing if there is none yet.
                if (command == 0x0E) {
                    lastTxtMessages = new TextView(cargaActivity);
                    gridMessages.addView(lastTxtMessages);
                }
                if (lastTxtMessages == null) {
                    return;
                }

                lastTxtMessages.setText(message.toString());
                lastTxtMessages.setTextColor(cargaActivity.getResources().getColor(color.value));
                lastTxtMessages.setTextSize(size);
                lastTxtMessages.setTypeface(Typeface.createFromAsset(cargaActivity.getAssets(), font.value));
                // Scrolling to the bottom keeps the newest text visible.
                scrollMessages.fullScroll(ScrollView.FOCUS_DOWN);

                // After the compatible software message, also show the application table text
                if (message.toString().equals(cargaActivity.getString(R.string.software_compativel))) {
                    lastTxtMessages2 = new TextView(cargaActivity);
                    gridMessages.addView(lastTxtMessages2);
                    lastTxtMessages2.setText(cargaActivity.getString(R.string.tabela_aplicacao));
                    lastTxtMessages2.setTextColor(0xFF000000);
                    lastTxtMessages2.setTextSize(12);
                    lastTxtMessages2.setTypeface(Typeface.createFromAsset(cargaActivity.getAssets(), font.value));
                    scrollMessages.fullScroll(ScrollView.FOCUS_DOWN);
                }
            }
        });
    }

    /**
     * The whole file is downloaded into memory first; the save location is asked only after the
     * device has sent every frame.
     */
    private void downloadFileCarga() {

        cargaDownloadMemoryVO = null;
        FOLDER_SELECTED = "";
        showProgressDialog();
        List<List<Integer>> downloadFile = downloadFile();
        chooseFolder();

        // chooseFolder reopens itself after a cancel unless the end frame selected
        // SAVE_AND_CANCEL, so this cancel branch is reached only in that mode.
        if(FOLDER_SELECTED.equals(DOWNLOAD_UPLOAD_FILE_CANCELED)){
            downloadFileCanceledByUser();
        }else{
            saveDownloadFile(downloadFile);
        }
        hideProgressDialog();
    }

    private void showProgressDialog() {
        cargaActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                cargaActivity.showProgressDialog();
            }
        });
    }

    private void hideProgressDialog() {
        cargaActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                cargaActivity.hideProgressDialog();
            }
        });
    }

    /**
     * write(int) keeps the low eight bits of each value. The success frame is sent only after the
     * stream is closed, and a failed write closes it too. The selected path is cleared whatever
     * happens.
     */
    private void saveDownloadFile(List<List<Integer>> downloadFile) throws CymevanException {
        // With the inverted menu setting, the frames pass through invertBytes before they are
        // written.
        List<List<Integer>> fileLines = cymevanService.isInverted(cargaActivity.menu) ?
                cymevanService.invertBytes(downloadFile) : downloadFile;

        // The frames are written in order, one byte per value.
        try (FileOutputStream outStream = new FileOutputStream(FOLDER_SELECTED)) {
            for(List<Integer> line : fileLines){
                for(Integer data : line){
                    outStream.write(data);
                }
            }
            outStream.close();

            cymevanDAO.sendData("00 55 AA 04 0F 01 80 00 93");
        } catch (FileNotFoundException e) {
            downloadFileCanceledBySomeError();
            showExceptionError(R.string.error_file_not_found);
        } catch (IOException e) {
            downloadFileCanceledBySomeError();
            showExceptionError(R.string.error_saving_file);
        }finally {
            FOLDER_SELECTED = "";
        }
    }

    /**
     * Shows an alert with the given message on the UI thread, with no follow-up action.
     */
    private void showExceptionError(final int messageKey){
        cargaActivity.runOnUiThread(new Runnable(){
            @Override
            public void run() {
                cargaActivity.showAlertMessage(null,messageKey,ActionDialogVO.NONE_ACTION);
            }
        });
    }

    /**
     * Blocks the calling worker thread while the chooser runs on the UI thread, polling
     * FOLDER_SELECTED every 50 ms.
     */
    private void chooseFolder() {
        FOLDER_SELECTED = "";
        cargaActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                chooserDirectoryDialog = new FileChooserDialog(cargaActivity);
                chooserDirectoryDialog.setCanCreateFiles(true);
                chooserDirectoryDialog.setShowCancelButton(true);
                chooserDirectoryDialog.setCanceledOnTouchOutside(false);
                chooserDirectoryDialog.loadFolder(MyApplication.FAZ_MAIS_FOLDER_PATH);

                chooserDirectoryDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        FOLDER_SELECTED = DOWNLOAD_UPLOAD_FILE_CANCELED;
                    }
                });

                chooserDirectoryDialog.addListener(new FileChooserDialog.OnFileSelectedListener() {
                    @Override
                    public void onFileSelected(final Dialog source, final File file) {
                        // Picking an existing file asks before overwriting it; $file_name in the
                        // string is replaced with the file's name.
                        String question = cargaActivity.getString(R.string.would_like_override_file).replace("$file_name", file.getName());
                        cargaActivity.showConfirmationDialog(android.R.drawable.ic_dialog_info,R.string.action,question,R.string.yes,R.string.no, new ConfirmationDialogListener() {
                            @Override
                            public void positive(Object object) {
                                FOLDER_SELECTED = file.getPath();
                                source.hide();
                            }

                            // Declining keeps FOLDER_SELECTED empty and the chooser open, so the
                            // poll below goes on.
                            @Override
                            public void negative(Object object) {
                            }
                        });
                    }

                    @Override
                    public void onFileSelected(Dialog source, File folder, String name) {
                        // File creation is on, so a typed name becomes a .bin path inside the
                        // shown folder: the name test in folder F gives F/test.bin.
                        FOLDER_SELECTED = folder + "/" + name + ".bin";
                        source.hide();
                    }
                });

                chooserDirectoryDialog.show();
            }
        });

        while ("".equals(FOLDER_SELECTED)) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // The chooser is dismissed and cleared, so a reopened chooser is a new instance.
        if (chooserDirectoryDialog != null) {
            chooserDirectoryDialog.dismiss();
            chooserDirectoryDialog = null;
        }

        // ask for a folder again after a cancel, unless the download mode is SAVE_AND_CANCEL
        if(DOWNLOAD_UPLOAD_FILE_CANCELED.equals(FOLDER_SELECTED) && cargaDownloadMemoryVO != CargaDownloadMemoryVO.SAVE_AND_CANCEL){
            chooseFolder();
        }
    }

    /**
     * Requests the file and collects its data frames until the device sends an end frame. Each
     * data frame is acknowledged with its sequence number before the next one is read.
     */
    private List<List<Integer>> downloadFile(){
        List<List<Integer>> downloadFile = new ArrayList<>();
        try{
            BluetoothDAOImpl.ATTEMPTS_TO_RESEND = BluetoothDAOImpl.ATTEMPTS_TO_RESEND_STD;
            BluetoothDAOImpl.RX_TIMEOUT_MS = customTimeout;
            // Frames during the download carry a two-byte length at indexes 2 and 3; the finally
            // block puts the width back to 1.
            BluetoothDAOImpl.QTY_BYTES_LENGTH = 2;
            cymevanDAO.sendData("00 55 AA 03 0F 01 00 12");
            List<Integer> listDownload = null;
            // counter is a byte, so it wraps the same way as a one-byte sequence number. Frame 199
            // is -57 here and 0xC7 on the wire, and the byteValue compare below matches the two.
            byte counter = 0x00;
            do{
                listDownload = cymevanDAO.readData(null);
                // A missing or short frame ends the download with an error, after what arrived has
                // been logged.
                if(listDownload ==  null || listDownload.size() < 6){
                    Utils.logListByte(listDownload);
                    throw new CymevanException(R.string.error_downloading_file_less_bytes_than_expected);
                }else if(listDownload !=  null && listDownload.size() == 7 && listDownload.get(0) == 0xAA && listDownload.get(1) == 0x55 && listDownload.get(2) == 0x00 && listDownload.get(3) == 0x02 && listDownload.get(4) == 0x88 && listDownload.get(5) == 0xFF){
                    // A seven-value frame with 0x00 0x02 0x88 0xFF after the header is the device
                    // reporting an error.
                    throw new CymevanException(R.string.error_carga_sending_data);
                }else if(listDownload !=  null && listDownload.size() == 7 && listDownload.get(0) == 0xAA && listDownload.get(1) == 0x55 && listDownload.get(2) == 0x00 && listDownload.get(3) == 0x02 && listDownload.get(4) == 0x80 && (listDownload.get(5) == 0x00 || listDownload.get(5) == 0x01 || listDownload.get(5) == 0x02 || listDownload.get(5) == 0x03 || listDownload.get(5) == 0x04)){
                    // An end frame 0x00 0x02 0x80 with a mode from 0 to 4 finishes the download.
                    // The mode is kept for chooseFolder and the collected frames are returned.
                    cargaDownloadMemoryVO = CargaDownloadMemoryVO.find(listDownload.get(5));
                    return downloadFile;
                }else if(listDownload.get(0) == 0xAA && listDownload.get(1) == 0x55 && listDownload.get(4) == 0x10 && counter == listDownload.get(5).byteValue()){
                    // The length is big-endian, and the data runs from index 6 up to length+3. A
                    // length of 0x0203 (515) keeps subList(6, 519), 513 values. The bound check
                    // rejects a length that would run past the frame.
                    int length = ((listDownload.get(2) & 0xFF) << 8) | (listDownload.get(3) & 0xFF);
                    if (length + 4 < 6 || length + 4 > listDownload.size()) {
                        Utils.logListByte(listDownload);
                        throw new CymevanException(R.string.error_downloading_file_less_bytes_than_expected);
                    }
                    downloadFile.add(listDownload.subList(6, length + 4));

                    // The acknowledgement repeats the sequence byte and adds the Utils checksum,
                    // and the 5 ms pause comes before it is sent.
                    String cmd = String.format("00 55 AA 04 0F 01 10 %02X",counter);
                    cmd = cmd + " " + String.format("%02X", Utils.calculateChecksumSending(cmd));
                    try {
                        Thread.sleep(5);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    cymevanDAO.sendData(cmd);
                }else{
                    Utils.logListByte(listDownload);
                    // Any other frame, including one whose sequence byte does not match counter,
                    // ends the download with a mismatch error.
                    cymevanDAO.sendData("00 55 AA 03 0F 01 FF 11");//prevent sending continuously data
                    throw new CymevanException(R.string.error_downloading_file_mismatch_sequence);
                }

                //next line
                counter++;
            }while(listDownload != null);

        }finally {
            // Runs on success and on every error, so later reads go back to a one-byte length. The
            // receive timeout is left at customTimeout.
            BluetoothDAOImpl.QTY_BYTES_LENGTH = 1;
            BluetoothDAOImpl.ATTEMPTS_TO_RESEND = BluetoothDAOImpl.ATTEMPTS_TO_RESEND_STD;
        }

        return downloadFile;
    }


    /**
     * Greys the buying and price texts, makes the two price rows unclickable and sets all five
     * texts to the regular font.
     */
    private void disableBuyingButtons() {
        cargaActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                cargaActivity.txtTotalBuying.setTextColor(cargaActivity.getResources().getColor(R.color.colorDisabled));
                cargaActivity.txtPartialBuying.setTextColor(cargaActivity.getResources().getColor(R.color.colorDisabled));
                cargaActivity.txtTotalPrice.setTextColor(cargaActivity.getResources().getColor(R.color.colorDisabled));
                cargaActivity.txtPartialPrice.setTextColor(cargaActivity.getResources().getColor(R.color.colorDisabled));
                cargaActivity.txtQtyToAllowFullyUsage.setTextColor(cargaActivity.getResources().getColor(R.color.colorDisabled));

                cargaActivity.layoutPartialPrice.setClickable(false);
                cargaActivity.layoutTotalPrice.setClickable(false);

                Typeface custom_font = Typeface.createFromAsset(cargaActivity.getAssets(), "fonts/Cairo-Regular.ttf");
                cargaActivity.txtTotalBuying.setTypeface(custom_font);
                cargaActivity.txtPartialBuying.setTypeface(custom_font);
                cargaActivity.txtTotalPrice.setTypeface(custom_font);
                cargaActivity.txtQtyToAllowFullyUsage.setTypeface(custom_font);
                cargaActivity.txtPartialPrice.setTypeface(custom_font);
            }
        });
    }

    /**
     * Reverses disableBuyingButtons: primary colour for the two buying texts, dark grey for the
     * others, clickable price rows, and bold fonts except for the quantity text.
     */
    private void enableBuyingButtons() {
        cargaActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                cargaActivity.txtTotalBuying.setTextColor(cargaActivity.getResources().getColor(R.color.colorPrimary));
                cargaActivity.txtPartialBuying.setTextColor(cargaActivity.getResources().getColor(R.color.colorPrimary));
                cargaActivity.txtTotalPrice.setTextColor(cargaActivity.getResources().getColor(R.color.colorDarkGray));
                cargaActivity.txtPartialPrice.setTextColor(cargaActivity.getResources().getColor(R.color.colorDarkGray));
                cargaActivity.txtQtyToAllowFullyUsage.setTextColor(cargaActivity.getResources().getColor(R.color.colorDarkGray));

                cargaActivity.layoutPartialPrice.setClickable(true);
                cargaActivity.layoutTotalPrice.setClickable(true);

                Typeface custom_font_bold = Typeface.createFromAsset(cargaActivity.getAssets(), "fonts/Cairo-Bold.ttf");
                Typeface custom_font_regular = Typeface.createFromAsset(cargaActivity.getAssets(), "fonts/Cairo-Regular.ttf");

                cargaActivity.txtTotalBuying.setTypeface(custom_font_bold);
                cargaActivity.txtPartialBuying.setTypeface(custom_font_bold);
                cargaActivity.txtTotalPrice.setTypeface(custom_font_bold);
                cargaActivity.txtQtyToAllowFullyUsage.setTypeface(custom_font_regular);
                cargaActivity.txtPartialPrice.setTypeface(custom_font_bold);
            }
        });
    }

    /**
     * Each dialog answer gets its own thread, so the UI callback returns at once while the send
     * and the restart happen in the background.
     */
    private void startActionThread(CargaDialogTypeVO cargaDialogType, boolean isPositiveAction, String messageTypedByUser) {
        ActionInputClickDialog actionThread = new ActionInputClickDialog(cargaDialogType, isPositiveAction, messageTypedByUser);
        new Thread(actionThread).start();
    }

    /**
     * Sends the user's answer to an input or confirmation dialog, then restarts the carga loop.
     */
    private class ActionInputClickDialog implements Runnable {
        private CargaDialogTypeVO cargaDialogType;
        private boolean isPositiveAction;
        private String messageTypeByUser;

        private ActionInputClickDialog(CargaDialogTypeVO cargaDialogType, boolean isPositiveAction, String messageTypeByUser) {
            this.cargaDialogType = cargaDialogType;
            this.isPositiveAction = isPositiveAction;
            this.messageTypeByUser = messageTypeByUser;
        }

        @Override
        public void run() {
            // The answer is sent with the custom timeout, because the stopping loop resets the
            // timeout to the standard value as it exits.
            BluetoothDAOImpl.RX_TIMEOUT_MS = customTimeout;
            switch (cargaDialogType){
                case WRITER_FORM:
                    if(isPositiveAction){
                        functionService.sendOk(messageTypeByUser);
                    }else{
                        functionService.sendCancel();
                    }
                    break;
                case CONFIRM_FORM:
                    functionService.sendConfirmButtonPressed(isPositiveAction);
                    break;
                default:
                    break;
            }

            // Waits for the old carga thread to leave run(). Starting the new one first would set
            // KEEP_CARGA_RUNNING back to true while the old loop is still checking it.
            while (cargaActivity.thread.isAlive()) {

            }

            // start a new carga thread once the current one has finished
            cargaActivity.cargaProcessThread = new CargaProcessThread(cargaActivity);
            // The new instance and its thread are stored on the activity, so a later answer waits
            // on this thread in turn.
            cargaActivity.thread = new Thread(cargaActivity.cargaProcessThread);
            cargaActivity.thread.start();
        }
    }

}
