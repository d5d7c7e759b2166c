/*
 * Startup screen that connects to the interface in the background and then opens either the
 * boot-loader view or the main view. Each onStart launches SplashScreenActivityAsynch. The task
 * runs a connection test, resolves an address, connects and does one read, and a read error keyed
 * interface_is_in_boot turns into a true boot-loader result. In onPostExecute, a generic failure
 * shows an alert and a disabled-Bluetooth error asks the system to enable it. A hardware-off error
 * continues as a normal start, and any other error shows an alert that finishes the app.
 * onActivityResult reruns the task when the user accepts a prompt and finishes when the user
 * refuses.
 */
package com.cymevan.fazmais.activities;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.cymevan.fazmais.MyApplication;
import com.cymevan.fazmais.R;
import com.cymevan.fazmais.exceptions.CymevanException;
import com.cymevan.fazmais.services.CymevanService;
import com.cymevan.fazmais.utils.AsyncTaskResult;
import com.cymevan.fazmais.utils.Utils;
import com.cymevan.fazmais.vo.ActionDialogVO;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class SplashScreenActivity extends BaseActivity{

    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult.
     */
    public static int ENABLE_BLUETOOTH = 1;
    public static int ENABLE_STORAGE = 2;
    private static final String TAG = "SPLASH_SCREEN_ACTIVITY";
    private SplashScreenActivity mSplashScreenActivity;
    private AsyncTask<Void, Void, AsyncTaskResult> splashTask;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash_screen);

        mSplashScreenActivity = this;
	}
	
	@Override
	protected void onStart() {
		super.onStart();
        // onStart also runs when the activity comes back into view, for example after the system
        // Bluetooth prompt, and each time starts a fresh task.
        splashTask = new SplashScreenActivityAsynch().execute();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Check which request we're responding to
		if (requestCode == ENABLE_BLUETOOTH || requestCode == ENABLE_STORAGE) {

			// A restart after the system prompt has already run the start again in onStart.
			if (resultCode == RESULT_OK) {
                // A task that onStart has just started is not duplicated; a new one starts only
                // when the stored task has finished.
                if (splashTask.getStatus() == AsyncTask.Status.FINISHED)
                    splashTask = new SplashScreenActivityAsynch().execute();
			} else {
				// Any result other than OK for either request closes the splash screen.
				finish();
			}
		}
	}

    private class SplashScreenActivityAsynch extends AsyncTask<Void, Void, AsyncTaskResult> {

        private CymevanService cymevanService = CymevanService.getInstance();
        @Override
        protected AsyncTaskResult doInBackground(Void... voids) {

            // Check for interface internal errors
            cymevanService.connectionTest();


            boolean bootLoader = false;
            try {
                String address = cymevanService.getAddressToConnectWith(getApplicationContext());
                // With an empty address nothing is connected, and the result is false, which leads
                // to the main view.
                if (StringUtils.isNotEmpty(address)) {
                    MyApplication.ADDRESS = address;
                    cymevanService.connect(address);

                    try {
                        // The data read is only logged; the read serves to detect whether the
                        // interface is in boot mode.
                        List<Integer> result = cymevanService.readData(null);
                        Utils.logListByte(result);
                    } catch (CymevanException ee) {
                        // Read errors with any other key are dropped, and bootLoader stays false.
                        if (R.string.interface_is_in_boot == ee.getMessageKey()) {
                            bootLoader = true;
                        }
                    }
                }
                return new AsyncTaskResult(bootLoader);
            } catch (CymevanException e) {
                // Rewrapped with the same message key so that onPostExecute can branch on it.
                return new AsyncTaskResult(new CymevanException(e.getMessageKey(), e));
            }catch (Exception e) {
                // Any other exception becomes generic_exception, which shows an alert and stops
                // routing.
                return new AsyncTaskResult(new CymevanException(R.string.generic_exception, e));
            }
        }

        @Override
        protected void onPostExecute(AsyncTaskResult result) {
            if(result.hasError()){
                if(result.getError().getMessageKey() == R.string.generic_exception){
                    // The title is a fixed Portuguese string rather than a resource, and the
                    // method returns without opening another view.
                    showAlertMessage(result.getError(), "Erro na Inicialização do APP", ActionDialogVO.NONE_ACTION);
                    return;
                }else if(result.getError().getMessageKey() == R.string.enable_bluetooth) {
                    // Ask User to turn on bluetooth
                    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(enableBtIntent, SplashScreenActivity.ENABLE_BLUETOOTH);

                    return;
                }else if(result.getError().getMessageKey() == R.string.check_hardware_turn_on){
                    // continue
                }else{
                    showAlertMessage(result.getError(), result.getError().getMessageKey(), ActionDialogVO.FINISH_APP);
                    return;
                }
            }

            // Only a true Boolean, set when boot mode was detected, opens the boot-loader view.
            if(result.getResult() != null && (Boolean)result.getResult()){
                showBootLoaderView();
            }else{
                showMainView();
            }
        }
    }
}
