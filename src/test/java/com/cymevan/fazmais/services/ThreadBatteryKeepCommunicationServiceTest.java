package com.cymevan.fazmais.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.cymevan.fazmais.FakeInterface;
import com.cymevan.fazmais.R;
import com.cymevan.fazmais.activities.SelectNewOneActivity;
import com.cymevan.fazmais.dao.impl.BluetoothDAOImpl;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Job 19: the battery poll of a screen with the interface header (icon and percentage). */
@RunWith(RobolectricTestRunner.class)
public class ThreadBatteryKeepCommunicationServiceTest {

    private static final int O = 'O', K = 'K';
    private FakeInterface fake;
    private SelectNewOneActivity activity;
    private ImageView icon;
    private TextView percentage;

    @Before
    public void setUp() throws Exception {
        fake = FakeInterface.connect();
        // The poll thread ends for good when it once runs without a link (see report); a test
        // before this one may have ended it, so a new service is made then.
        Field thread = ThreadBatteryKeepCommunicationService.class.getDeclaredField("thread");
        thread.setAccessible(true);
        Thread t = (Thread) thread.get(null);
        if (t != null && !t.isAlive()) {
            Field instance = ThreadBatteryKeepCommunicationService.class.getDeclaredField("INSTANCE");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    @After
    public void tearDown() throws Exception {
        if (activity != null) {
            stop(ThreadBatteryKeepCommunicationService.getInstance(activity));
        }
        FakeInterface.disconnect();
        BluetoothDAOImpl.RX_TIMEOUT_MS = BluetoothDAOImpl.RX_STD_TIMEOUT_MS;
        BluetoothDAOImpl.ATTEMPTS_TO_RESEND = BluetoothDAOImpl.ATTEMPTS_TO_RESEND_STD;
    }

    private static void stop(ThreadBatteryKeepCommunicationService service) throws InterruptedException {
        service.setRunning(false);
        Thread.sleep(20);
        waitFor(() -> !service.isRequestingBattery());
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
        }
        throw new AssertionError("timed out");
    }

    /** The screen starts the poll in onResume; the interface answers (percent, status). */
    private void launch(int percent, int status) throws InterruptedException {
        fake.raw(O, K).reply(0x15, 0x01, percent, status);
        activity = Robolectric.buildActivity(SelectNewOneActivity.class).setup().get();
        icon = activity.findViewById(R.id.imgBattery);
        percentage = activity.findViewById(R.id.txtPercentageBattery);
        waitFor(() -> percentage.getText().length() > 0);
    }

    /** Clears the views and has the next poll answered. */
    private void answer(int percent, int status) throws Exception {
        icon.setImageDrawable(null);
        percentage.setText("");
        pollNow(percent, status);
        waitFor(() -> percentage.getText().length() > 0);
    }

    /** Stops the poll, lets a poll in flight end, queues the answer and polls at once. */
    private void pollNow(int percent, int status) throws Exception {
        ThreadBatteryKeepCommunicationService service = ThreadBatteryKeepCommunicationService.getInstance(activity);
        stop(service);
        fake.raw(O, K).reply(0x15, 0x01, percent, status);
        Field wait = ThreadBatteryKeepCommunicationService.class.getDeclaredField("TIME_MS_TO_WAIT");
        wait.setAccessible(true);
        wait.set(null, 0);
        service.setRunning(true);
    }

    private void assertShown(int iconId, String text) {
        assertEquals(iconId, shadowOf(icon.getDrawable()).getCreatedFromResId());
        assertEquals(text, percentage.getText().toString());
    }

    @Test
    public void batteryAnswerShowsIconAndPercentage() throws Exception {
        launch(50, 0x00);
        assertShown(R.mipmap.battery47, "50%");
        assertArrayEquals(new byte[]{0x00, 0x55, (byte) 0xAA, 0x03, 0x15, 0x00, 0x00, 0x17}, fake.writes().get(0));
    }

    @Test
    public void percentageBandsAndStatusBitsPickIconAndText() throws Exception {
        launch(14, 0x00);
        assertShown(R.mipmap.battery17, "14%");
        int[][] bands = {{15, R.mipmap.battery27}, {44, R.mipmap.battery37}, {45, R.mipmap.battery47},
                {74, R.mipmap.battery57}, {75, R.mipmap.battery67}, {90, R.mipmap.battery77}};
        for (int[] band : bands) {
            answer(band[0], 0x00);
            assertShown(band[1], band[0] + "%");
        }
        answer(120, 0x00); // above 100 is shown as 100
        assertShown(R.mipmap.battery77, "100%");

        answer(40, 0x04); // charging
        assertShown(R.mipmap.battery_charging, "40%");
        answer(40, 0x0C); // charging wins over full
        assertShown(R.mipmap.battery_charging, "40%");
        answer(40, 0x08); // full
        assertShown(R.mipmap.battery77, "100%");
        answer(40, 0x10); // charging failure
        assertShown(R.mipmap.battery17, activity.getString(R.string.battery_fail));
        answer(80, 0x01); // low
        assertShown(R.mipmap.battery17, "80%");

        // Extremely low: an alert (that closes the app) and the poll stops.
        ThreadBatteryKeepCommunicationService service = ThreadBatteryKeepCommunicationService.getInstance(activity);
        pollNow(40, 0x02);
        String text = activity.getString(R.string.error_battery_extremelly_low);
        waitFor(() -> {
            Dialog alert = ShadowDialog.getLatestDialog();
            TextView message = alert == null ? null : alert.findViewById(android.R.id.message);
            return message != null && text.equals(message.getText().toString());
        });
        waitFor(() -> !service.isRunning());
        assertEquals(0, fake.pending());
    }
}
