/*
 * Tests the battery poll that SelectNewOneActivity starts on resume.
 * ThreadBatteryKeepCommunicationService sends the battery request to a FakeInterface and shows the
 * answer's percentage and status as the header icon and text. Each check queues "OK" plus the
 * battery frame, then waits with Ui.await for the percentage text to fill, having first cleared
 * the views so an old answer cannot pass. pollNow zeroes the service's private static
 * TIME_MS_TO_WAIT by reflection, so the next poll runs at once. tearDown stops the poll with
 * batteryOff before disconnecting the fake.
 */
package com.cymevan.fazmais.services;

import static com.cymevan.fazmais.Ui.await;
import static com.cymevan.fazmais.Ui.awaitDialog;
import static com.cymevan.fazmais.Ui.batteryOff;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;
import android.widget.TextView;

import com.cymevan.fazmais.FakeInterface;
import com.cymevan.fazmais.R;
import com.cymevan.fazmais.activities.SelectNewOneActivity;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The battery poll of a screen with the interface header (icon and percentage). */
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
    }

    @After
    public void tearDown() throws Exception {
        batteryOff();
        FakeInterface.disconnect();
    }

    /** The screen starts the poll in onResume; the interface answers (percent, status). */
    private void launch(int percent, int status) {
        // Queued before the activity is built, because onResume already starts the poll.
        fake.raw(O, K).reply(0x15, 0x01, percent, status);
        activity = Robolectric.buildActivity(SelectNewOneActivity.class).setup().get();
        icon = activity.findViewById(R.id.imgBattery);
        percentage = activity.findViewById(R.id.txtPercentageBattery);
        await(() -> percentage.getText().length() > 0);
    }

    /** Clears the views and has the next poll answered. */
    private void answer(int percent, int status) throws Exception {
        // Emptying both views lets the await below tell this answer from the one already shown.
        icon.setImageDrawable(null);
        percentage.setText("");
        pollNow(percent, status);
        await(() -> percentage.getText().length() > 0);
    }

    /** Stops the poll, lets a poll in flight end, queues the answer and polls at once. */
    private void pollNow(int percent, int status) throws Exception {
        ThreadBatteryKeepCommunicationService service = ThreadBatteryKeepCommunicationService.getInstance(activity);
        batteryOff();
        fake.raw(O, K).reply(0x15, 0x01, percent, status);
        Field wait = ThreadBatteryKeepCommunicationService.class.getDeclaredField("TIME_MS_TO_WAIT");
        wait.setAccessible(true);
        // The field is static, so null stands for the instance; with a zero wait the restarted
        // poll asks at once.
        wait.set(null, 0);
        // Setting the flag again resumes polling; the last test shows the thread outlives a
        // stopped poll.
        service.setRunning(true);
    }

    private void assertShown(int iconId, String text) {
        // Robolectric's shadow records which resource a drawable was made from, so the icon is
        // compared by resource id.
        assertEquals(iconId, shadowOf(icon.getDrawable()).getCreatedFromResId());
        assertEquals(text, percentage.getText().toString());
    }

    @Test
    public void batteryAnswerShowsIconAndPercentage() throws Exception {
        launch(50, 0x00);
        assertShown(R.mipmap.battery47, "50%");
        // The poll sends the same battery request as the DAO tests, ending in checksum 0x17.
        assertArrayEquals(new byte[]{0x00, 0x55, (byte) 0xAA, 0x03, 0x15, 0x00, 0x00, 0x17}, fake.writes().get(0));
    }

    @Test
    public void percentageBandsAndStatusBitsPickIconAndText() throws Exception {
        launch(14, 0x00);
        assertShown(R.mipmap.battery17, "14%");
        // The pairs straddle band edges: 14 and 15 get different icons, as do 44 and 45, and 74
        // and 75, while 90 lands in the top band.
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
        // 0x0C sets both the charging bit 0x04 and the full bit 0x08.
        answer(40, 0x0C); // charging wins over full
        assertShown(R.mipmap.battery_charging, "40%");
        answer(40, 0x08); // full
        // The full bit overrides the reported 40 in both the icon and the text.
        assertShown(R.mipmap.battery77, "100%");
        answer(40, 0x10); // charging failure
        // A charging failure replaces the percentage with the battery_fail text.
        assertShown(R.mipmap.battery17, activity.getString(R.string.battery_fail));
        answer(80, 0x01); // low
        // The low bit forces the lowest icon but keeps the reported 80%.
        assertShown(R.mipmap.battery17, "80%");

        // Extremely low: an alert (that closes the app) and the poll stops.
        ThreadBatteryKeepCommunicationService service = ThreadBatteryKeepCommunicationService.getInstance(activity);
        pollNow(40, 0x02);
        awaitDialog(R.string.error_battery_extremelly_low);
        await(() -> !service.isRunning());
        // The extreme-low answer was read, and no later poll consumed anything.
        assertEquals(0, fake.pending());
    }

    @Test
    public void aPollWithoutALinkStopsPollingButNotTheThread() throws Exception {
        // There is no link from the start, so the first poll fails and polling stops by clearing
        // the running flag.
        FakeInterface.disconnect();
        activity = Robolectric.buildActivity(SelectNewOneActivity.class).setup().get();
        icon = activity.findViewById(R.id.imgBattery);
        percentage = activity.findViewById(R.id.txtPercentageBattery);
        ThreadBatteryKeepCommunicationService service = ThreadBatteryKeepCommunicationService.getInstance(activity);
        await(() -> !service.isRunning());

        fake = FakeInterface.connect();
        fake.raw(O, K).reply(0x15, 0x01, 50, 0x00);
        // The thread survived the failed poll, so setting the flag again is enough to get an
        // answer shown.
        service.setRunning(true);
        await(() -> percentage.getText().length() > 0);
        assertShown(R.mipmap.battery47, "50%");
    }
}
