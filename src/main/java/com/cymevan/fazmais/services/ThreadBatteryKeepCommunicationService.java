/*
 * Polls the device's battery state on one background thread and shows the result on the current
 * activity. getInstance creates the singleton and starts its thread once. Every call to it rebinds
 * the static activity and looks up the battery views on the UI thread. Once setRunning(true) is
 * called, each poll sends the battery request, decodes the percentage and status bits, posts an
 * icon and text to the UI thread, then counts down a shared static counter reset to 1500 ms.
 * Errors, a lost connection or an extremely low battery stop polling by clearing running.
 */
package com.cymevan.fazmais.services;

import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import com.cymevan.fazmais.R;
import com.cymevan.fazmais.activities.BaseActivity;
import com.cymevan.fazmais.exceptions.CymevanException;
import com.cymevan.fazmais.vo.ActionDialogVO;

import java.util.Arrays;
import java.util.List;

public class ThreadBatteryKeepCommunicationService implements Runnable {

    /**
     * A countdown in milliseconds that is shared and static, so restartCounter can reset it from
     * any thread. All changes happen under the class lock.
     */
    private static volatile int TIME_MS_TO_WAIT = 1500;
    private static final Integer MAX_PERCENTAGE = 100;

    /**
     * Receives UI updates and alerts. Each getInstance call replaces it, so updates go to the
     * activity passed in last.
     */
    private volatile static BaseActivity activity;
    private volatile boolean running = false;
    /**
     * True only while a battery request and its reply are in progress; isRequestingBattery exposes
     * it.
     */
    private volatile boolean requestingBattery = false;

    private static ThreadBatteryKeepCommunicationService INSTANCE;

    private CymevanService cymevanService;
    private static Thread thread;
    /**
     * Both views are assigned by the runnable posted from getInstance, so they stay null until it
     * has run on the UI thread.
     */
    private static ImageView imgBattery;
    private static TextView txtPercentageBattery;

    private ThreadBatteryKeepCommunicationService() {
        cymevanService = CymevanService.getInstance();
    }

    public static ThreadBatteryKeepCommunicationService getInstance(final BaseActivity baseActivity) {
        if(INSTANCE == null) {
            INSTANCE = new ThreadBatteryKeepCommunicationService();
            thread = new Thread(INSTANCE);
            thread.start();
        }

        // The view lookup runs later on the UI thread, while activity is set at once below.
        baseActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                imgBattery = (ImageView) baseActivity.findViewById(R.id.imgBattery);
                txtPercentageBattery = (TextView) baseActivity.findViewById(R.id.txtPercentageBattery);
            }
        });

        activity = baseActivity;
        return INSTANCE;
    }

    @Override
    public void run() {
        // A lost connection stops polling until setRunning(true); the thread stays for the next
        // connection, since getInstance starts no new thread while INSTANCE is set.
        while(true) {
            if(running) {
                try {
                    // A lost connection clears running and skips the request.
                    if(!cymevanService.isConnected()) {
                        running = false;
                        continue;
                    }

                    // Resets the countdown before each request, so the pause after this poll
                    // starts from 1500.
                    restartCounter();

                    this.requestingBattery = true;
                    cymevanService.sendData("00 55 AA 03 15 00 00 17");

                    // The reply must start 170, 85, 4, 21, 1, where 21 is 0x15, the opcode sent.
                    List<Integer> readDataBattery =
                            cymevanService.readData(Arrays.asList(170, 85, 4, 21, 1));

                    this.requestingBattery = false;

                    if (readDataBattery != null && readDataBattery.size() == 8) {
                        //Valor da bateria
                        int batteryPercentage = readDataBattery.get(5);
                        if (batteryPercentage > MAX_PERCENTAGE) batteryPercentage = MAX_PERCENTAGE;

                        // Pads the status byte to 8 characters, with index 0 the highest bit, so
                        // charAt(7) is bit 0. Example: 0x04 gives "00000100", and charAt(5) is
                        // '1', meaning charging. The order of checks sets priority: charging over
                        // full, charging failure, extremely low and low.
                        final String binaryRepresentation = String.format("%8s", Integer.toBinaryString(readDataBattery.get(6) & 0xFF)).replace(' ', '0');

                        final boolean errorCharging;
                        final Integer imageId;
                        if ('1' == binaryRepresentation.charAt(5)) {// charging
                            errorCharging = false;
                            imageId = R.mipmap.battery_charging;
                        } else if ('1' == binaryRepresentation.charAt(4)) {// full battery
                            errorCharging = false;
                            imageId = R.mipmap.battery77;
                            batteryPercentage = MAX_PERCENTAGE;
                        } else if ('1' == binaryRepresentation.charAt(3)) {// charging failure
                            errorCharging = true;
                            imageId = R.mipmap.battery17;
                        } else if ('1' == binaryRepresentation.charAt(6)) {// extremely low battery
                            // The throw leads to the catch below, which shows a FINISH_APP alert
                            // and stops polling.
                            throw new CymevanException(R.string.error_battery_extremelly_low);
                        } else if ('1' == binaryRepresentation.charAt(7)) {// low battery
                            errorCharging = false;
                            imageId = R.mipmap.battery17;
                        } else {
                            errorCharging = false;
                            // Without status flags, the percentage picks one of seven icons in
                            // bands of 15 points. Example: 50 selects battery47.
                            imageId = batteryPercentage >= 0 && batteryPercentage <= 14 ? R.mipmap.battery17 :
                                    batteryPercentage >= 15 && batteryPercentage <= 29 ? R.mipmap.battery27 :
                                            batteryPercentage >= 30 && batteryPercentage <= 44 ? R.mipmap.battery37 :
                                                    batteryPercentage >= 45 && batteryPercentage <= 59 ? R.mipmap.battery47 :
                                                            batteryPercentage >= 60 && batteryPercentage <= 74 ? R.mipmap.battery57 :
                                                                    batteryPercentage >= 75 && batteryPercentage <= 89 ? R.mipmap.battery67 :
                                                                            batteryPercentage >= 90 && batteryPercentage <= 100 ? R.mipmap.battery77 :
                                                                                    0;
                        }
                        final int finalBatteryPercentage = batteryPercentage;
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Drawable drawable;
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                        // From Lollipop on, the theme-aware getDrawable overload
                                        // is used.
                                        drawable = activity.getResources().getDrawable(imageId, activity.getApplicationContext().getTheme());
                                    } else {
                                        drawable = activity.getResources().getDrawable(imageId);
                                    }
                                    if (drawable != null) imgBattery.setImageDrawable(drawable);

                                    //percentage
                                    if(errorCharging) {
                                        // A charging failure shows the battery_fail text instead
                                        // of a percentage.
                                        txtPercentageBattery.setText(R.string.battery_fail);
                                    }else if (txtPercentageBattery != null) {
                                        // Example: 85 is shown as "85%".
                                        txtPercentageBattery.setText(String.format("%d%%", finalBatteryPercentage));
                                    }
                                }catch (Exception ex) {
                                    // A failed UI update is only logged and polling goes on.
                                    Log.e("CYMEVAN", ex.getMessage());
                                }
                            }
                        });
                    } else {
                        // Unexpected answer: ask again without waiting
                        continue;
                    }

                } catch (CymevanException ex) {
                    // A send error is handled as a Bluetooth disconnect, and other keys show an
                    // alert without action. Every path through this handler stops polling.
                    if(R.string.error_sending_data_to_bluetooth == ex.getMessageKey()) {
                        activity.bluetoothDisconnectEvent();
                    } else if(R.string.error_battery_extremelly_low == ex.getMessageKey()) {
                        activity.showAlertMessage(ex, ex.getMessageKey(), ActionDialogVO.FINISH_APP);
                    } else {
                        activity.showAlertMessage(ex, ex.getMessageKey(), ActionDialogVO.NONE_ACTION);
                    }
                    running = false;
                } catch (Exception ex) {
                    Log.e("CYMEVAN", ex.getMessage(), ex);
                    activity.showAlertMessage(ex, ex.getMessage(), ActionDialogVO.NONE_ACTION);
                    running = false;
                } finally {
                    // Clears the flag even when the exchange threw.
                    this.requestingBattery = false;
                }
            }

            // Takes one step per sleep of about 1 ms, so the pause lasts roughly 1500 ms. It ends
            // early when running is cleared, and a restartCounter call from elsewhere lengthens it
            // again.
            while(getTimeMsToWait() > 0 && running) {
                try {  Thread.sleep(1);  } catch (InterruptedException e) { e.printStackTrace();  }
                // One step under the lock, so a restartCounter in between is not overwritten.
                synchronized (ThreadBatteryKeepCommunicationService.class) { TIME_MS_TO_WAIT--; }
            }
        }
    }

    /**
     * Called before each poll. Another caller can also use it to extend the pause currently
     * running.
     */
    public synchronized static void restartCounter() {
        setTimeMsToWait(1500);
    }

    private synchronized static int getTimeMsToWait() {
        return TIME_MS_TO_WAIT;
    }

    private synchronized static void setTimeMsToWait(int timeMsToWait) {
        TIME_MS_TO_WAIT = timeMsToWait;
    }


    public synchronized boolean isRequestingBattery() {
        return this.requestingBattery;
    }


    /**
     * true starts or resumes polling; false stops it after the current exchange and ends any pause
     * in progress.
     */
    public synchronized void setRunning(boolean running) {
        this.running = running;
    }

    public synchronized boolean isRunning() {
        return this.running;
    }
}
