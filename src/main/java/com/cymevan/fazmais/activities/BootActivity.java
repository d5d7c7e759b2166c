/*
 * Downloads a boot-loader file from the cloud service and streams it line by line to the device
 * over Bluetooth, showing progress on screen. onCreate builds the request, network and update
 * helpers and starts DownloadBootFile, which asks for the version string, fetches the matching
 * file and splits it into lines. Its onPostExecute hands those lines to BootLoaderThread, which
 * performs a handshake, sends every line through sendFile, clears the stored firmware flag and
 * reports success or failure in a dialog. Both tasks share the activity's views, and the static
 * BluetoothDAOImpl.ATTEMPTS_TO_RESEND is changed by both the retry loop and sendFile.
 */
package com.cymevan.fazmais.activities;

import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cymevan.fazmais.MyApplication;
import com.cymevan.fazmais.R;
import com.cymevan.fazmais.dao.CymevanDAO;
import com.cymevan.fazmais.dao.impl.BluetoothDAOImpl;
import com.cymevan.fazmais.dao.impl.UpdateDAO;
import com.cymevan.fazmais.exceptions.CymevanException;
import com.cymevan.fazmais.listeners.ConfirmationDialogListener;
import com.cymevan.fazmais.models.Update;
import com.cymevan.fazmais.retrofity.FazMaisCloudRequest;
import com.cymevan.fazmais.retrofity.RetrofityGenerator;
import com.cymevan.fazmais.services.NetworkService;
import com.cymevan.fazmais.utils.AsyncTaskResult;
import com.cymevan.fazmais.utils.Utils;
import com.cymevan.fazmais.vo.ActionDialogVO;
import com.cymevan.fazmais.vo.MenuActionVO;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import retrofit2.Call;

public class BootActivity extends BaseActivity {

    /**
     * Serves as the context for NetworkService and UpdateDAO, so it is set in onCreate before
     * either is built.
     */
    private BootActivity mBootActivity;
    private static final String TAG = "BOOT_ACTIVITY";
    private FazMaisCloudRequest fazMaisRequest;
    private NetworkService networkService;
    private UpdateDAO updateDAO;
    private TextView txtProgressPercentage;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeping the screen on and fixing portrait stops the screen from sleeping, and stops a
        // rotation from recreating the activity, while the two tasks run.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_boot);
        mBootActivity = this;
        txtProgressPercentage = findViewById(R.id.bootTxtProgressPercentage);
        progressBar = findViewById(R.id.bootProgressBar);

        fazMaisRequest = RetrofityGenerator.createService(FazMaisCloudRequest.class);
        networkService = new NetworkService(mBootActivity);
        updateDAO = new UpdateDAO(mBootActivity);

        // All network and Bluetooth work starts here, after the views and helpers above exist, as
        // both tasks use them.
        new DownloadBootFile().execute();
    }

    /**
     * Background download of the boot file; its result holds either the list of file lines or a
     * CymevanException.
     */
    private class DownloadBootFile extends AsyncTask<Void, Void, AsyncTaskResult> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog();
        }

        @Override
        protected AsyncTaskResult doInBackground(Void... voids) {
            List<String> listLinesFile = new ArrayList<>();

            try {
                Call<String> call = fazMaisRequest.checkAtualization();
                String numberVersionFirmware = call.execute().body();
                // Only the text before the first '&' is kept as the boot version; a reply without
                // '&' makes indexOf return -1, substring throws, and the catch below turns that
                // into an error result.
                String bootVersion = numberVersionFirmware.substring(0, numberVersionFirmware.indexOf("&"));

                if (bootVersion == null) {
                    return new AsyncTaskResult<>(listLinesFile);
                }

                // The version text is converted from hex to ASCII before it is used to request the
                // file.
                Call<String> callBootFile = fazMaisRequest.getBootLoader(Utils.convertHexToAscii(bootVersion));
                String fileContent = callBootFile.execute().body();

                if (fileContent == null || fileContent.isEmpty()) {
                    throw new CymevanException(R.string.error_reading_boot_loader);
                }

                // Carriage returns are stripped before splitting on newlines, so CRLF and LF files
                // give the same lines, e.g. "A\r\nB" becomes [A, B].
                listLinesFile = Arrays.asList(fileContent.replaceAll("\r", "").split("\n"));

            } catch (Exception e) {

                // Any failure here, including a null response body, is reported as the offline
                // message when there is no network and as the boot-loader read error otherwise.
                if (!networkService.isOnline())
                    return new AsyncTaskResult<>(new CymevanException(R.string.error_reading_boot_app_offline, e));
                else
                    return new AsyncTaskResult<>(new CymevanException(R.string.error_reading_boot_loader, e));
            }

            return new AsyncTaskResult<>(listLinesFile);
        }

        @Override
        protected void onPostExecute(AsyncTaskResult asyncTaskResult) {
            super.onPostExecute(asyncTaskResult);
            hideProgressDialog();
            if (asyncTaskResult.hasError()) {
                // A download failure ends the app through FINISH_APP rather than closing only this
                // screen.
                showAlertMessage(asyncTaskResult.getError(), asyncTaskResult.getError().getMessageKey(), ActionDialogVO.FINISH_APP);
            } else {

                List<String> list = (List<String>) asyncTaskResult.getResult();
                // The upload task starts only after a successful download and receives the lines
                // directly.
                new BootLoaderThread(list).execute();
            }
        }
    }

    /**
     * Uploads the lines to the device and retries the whole handshake and upload when the device
     * reports an upload error; sendFile writes percentage and onProgressUpdate reads it.
     */
    private class BootLoaderThread extends AsyncTask<Void, Integer, AsyncTaskResult> {
        private int percentage;
        private List<String> listLinesFile;
        private CymevanDAO bluetoothDAO = BluetoothDAOImpl.getInstance();

        public BootLoaderThread(List<String> listLinesFile) {
            this.listLinesFile = listLinesFile;
        }

        @Override
        protected AsyncTaskResult doInBackground(Void... aVoid) {
            // Configuro para 10 tentativas
            BluetoothDAOImpl.ATTEMPTS_TO_RESEND = 10;
            MyApplication.MENU_ACTION = MenuActionVO.READ_ALL_DATA;
            for (int i = 0; i < BluetoothDAOImpl.ATTEMPTS_TO_RESEND; i++) {
                try {
                    // Leftover bytes are dropped before the handshake, so the replies read next
                    // belong to this attempt.
                    bluetoothDAO.clearReception();

                    bluetoothDAO.sendData("00 55 AA 02 00 00 01");

                    // The first reply is awaited with this expected sequence; the second reply is
                    // then read and must equal arrayBytes exactly, or the attempt fails with
                    // could_not_enter_boot.
                    bluetoothDAO.readData(Arrays.asList(0xAA, 0x55, 0x02, 0x00, 0x01, 0x02));


                    Integer[] arrayBytes = new Integer[]{0xAA, 0x55, 0x02, 0x00, 0x02, 0x03};
                    List<Integer> listBytes = bluetoothDAO.readData(null);

                    Utils.logListByte(listBytes);

                    if (!Arrays.equals(arrayBytes, listBytes.toArray()))
                        throw new CymevanException(R.string.could_not_enter_boot);

                    // A 170 ms pause separates the handshake from the first line of the file.
                    Thread.sleep(170);

                    sendFile(listLinesFile);

                    // The firmware flag is cleared only once every line has been sent.
                    Update update = updateDAO.getLast();
                    update.setShouldUpdateFirmware(false);
                    updateDAO.update(update);

                } catch (CymevanException e) {
                    Log.e(TAG, "CymevanException", e);

                    // Only an upload error is retried, and only while attempts remain: with 10
                    // attempts, failures on passes 0 to 8 continue, while a failure on pass 9 or
                    // an error with any other key returns at once.
                    if (i + 1 < BluetoothDAOImpl.ATTEMPTS_TO_RESEND && R.string.error_uploading_boot_file == e.getMessageKey())
                        continue;

                    return new AsyncTaskResult<>(new CymevanException(e.getMessageKey()));
                } catch (InterruptedException e) {
                    Log.e(TAG, "Error trying to sleep", e);
                    // An interruption ends the task with its own message and is not retried.
                    return new AsyncTaskResult<>(new CymevanException(R.string.interrupted_exception));
                } catch (Exception e) {
                    Log.e(TAG, "Generic exception", e);
                    return new AsyncTaskResult<>(new CymevanException(R.string.generic_exception));
                }

                // Reached only after a complete upload and flag update, ending the retry loop.
                break;
            }

            // The success value itself is never read; onPostExecute checks only hasError.
            return new AsyncTaskResult<>("");
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Uses the field rather than the published values; sendFile sets percentage just
            // before publishProgress, so both hold the same number.
            progressBar.setProgress(percentage);
            txtProgressPercentage.setText(String.format("%d%%", percentage));
        }

        @Override
        protected void onPostExecute(AsyncTaskResult asyncTaskResult) {
            // An upload failure closes only this screen, unlike a download failure, which ends the
            // app.
            if (asyncTaskResult.hasError())
                showAlertMessage(asyncTaskResult.getError(), asyncTaskResult.getError().getMessageKey(), ActionDialogVO.CLOSE_ONLY_THIS_ACTIVITY);
            else {
                showInfoMessage(R.string.success, R.string.firmware_updated_successfully, new ConfirmationDialogListener() {
                    @Override
                    public void positive(Object object) {
                        // The main view is shown only once the success dialog is confirmed.
                        showMainView();
                    }

                    @Override
                    public void negative(Object object) {

                    }
                });
            }

        }

        /**
         * Sends each line and inspects the reply: a line is resent while the device gives the
         * two-byte refusal, and a reply that matches the fixed 15-byte sequence throws
         * error_uploading_boot_file, which the caller retries.
         */
        private void sendFile(List<String> listLinesFile) throws CymevanException {

            // The caller's attempt count is put back afterwards, as its retry loop reads it.
            int attemptsToResend = BluetoothDAOImpl.ATTEMPTS_TO_RESEND;
            try {
                BluetoothDAOImpl.ATTEMPTS_TO_RESEND = 5000;

                for (int i = 0; i < listLinesFile.size(); i++) {
                    String oneLine = listLinesFile.get(i);

                    List<Integer> listBytes = bluetoothDAO.sendData(oneLine);

                    Utils.logListByte(listBytes);

                    // Reenvia a linha enquanto o dispositivo responder "NO"
                    while (listBytes != null && listBytes.size() == 2 && listBytes.get(0) == 0x4E && listBytes.get(1) == 0x4F) {

                        try {
                            // Each resend waits 200 ms and clears reception first; an interrupted
                            // sleep is only printed, and the resend goes on.
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        bluetoothDAO.clearReception();
                        listBytes = bluetoothDAO.sendData(oneLine);
                    }

                    // When the reply starts with the two bytes below, 13 more bytes are read
                    // within RX_TIMEOUT_MS so that the full 15-byte reply can be compared; any
                    // other reply is accepted and the next line follows.
                    if (listBytes != null && listBytes.size() >= 2) {
                        if (listBytes.get(0) == 0x45 && listBytes.get(1) == 0x52) {
                            listBytes.addAll(bluetoothDAO.readData(13, System.currentTimeMillis(), BluetoothDAOImpl.RX_TIMEOUT_MS));
                        }
                        if (Arrays.equals(listBytes.toArray(), new Integer[]{
                                0x45, 0x52, 0x52, 0x4F, 0x41, 0x54, 0x55, 0x41, 0x4C, 0x49, 0x5A, 0x41, 0x43, 0x41, 0x4F
                        })) {

                            throw new CymevanException(R.string.error_uploading_boot_file);
                        }
                    }

                    Utils.logListByte(listBytes);
                    // Progress counts finished lines, e.g. after 3 of 8 lines (3 / 8.0f) * 100 =
                    // 37.5, truncated to 37; the float cast keeps integer division from giving 0
                    // until the last line.
                    percentage = (int) (((i + 1) / (float) listLinesFile.size()) * 100);

                    publishProgress(percentage);
                }
            } finally {
                BluetoothDAOImpl.ATTEMPTS_TO_RESEND = attemptsToResend;
            }
        }
    }

}
