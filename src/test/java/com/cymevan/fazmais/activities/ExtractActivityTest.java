package com.cymevan.fazmais.activities;

import static com.cymevan.fazmais.Ui.await;
import static com.cymevan.fazmais.Ui.awaitDialog;
import static com.cymevan.fazmais.Ui.batteryOff;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.cymevan.fazmais.FakeInterface;
import com.cymevan.fazmais.R;
import com.cymevan.fazmais.dao.impl.BluetoothDAOImpl;
import com.cymevan.fazmais.dto.ExtractDTO;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The statement read from the interface. Each statement frame is AA 55 len 02 01 03
 * followed by two 14-byte movements (BCD date dd MM yy HH mm, 4 type bytes, 3 unused, 16-bit
 * value) and the checksum; a movement of fourteen FF bytes ends the statement.
 * The activity is created and started but not resumed: onResume only turns on battery polling,
 * which would share the link with the statement.
 */
@RunWith(RobolectricTestRunner.class)
public class ExtractActivityTest {

    private static final int[] EOF = {0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF};

    private FakeInterface fake;
    private ExtractActivity activity;

    @Before
    public void setUp() throws Exception {
        batteryOff();
        fake = FakeInterface.connect();
    }

    @After
    public void tearDown() throws Exception {
        FakeInterface.disconnect();
        batteryOff();
    }

    @Test
    public void statementIsReadParsedSortedAndListed() throws Exception {
        fake.raw('O', 'K')
                .reply(frame(movement(0x15, 0x03, 0x24, 0x10, 0x30, 'U', 'S', 0, 0, 0x00, 0x78),
                        movement(0xAB, 0x03, 0x24, 0x10, 0x30, 'R', 'E', 'C', 'A', 0x03, 0xE8)))
                .reply(frame(movement(0x20, 0x03, 0x24, 0x08, 0x00, 'C', 'P', 0, 17, 0x01, 0x2C),
                        movement(0x01, 0x01, 0x23, 0x00, 0x00, 'X', 'Y', 0, 0, 0x00, 0x05)))
                .reply(frame(movement(0x02, 0x01, 0x23, 0x12, 0x00, 'U', 'S', 0, 0, 0x00, 0x01), EOF));

        start();
        ListView list = activity.findViewById(R.id.listExtract);
        await(() -> list.getAdapter() != null);

        // The statement command is written as it is, each frame is acknowledged by an empty
        // (hidden) frame, and every queued byte is read.
        List<byte[]> writes = fake.writes();
        assertArrayEquals(new byte[]{0x00, 0x55, (byte) 0xAA, 0x03, 0x02, 0x00, 0x03, 0x07}, writes.get(0));
        assertEquals(4, writes.size());
        for (int i = 1; i < writes.size(); i++) assertEquals(0, writes.get(i).length);
        assertEquals(0, fake.pending());

        // Newest first, the undated movement last; the end marker adds no movement.
        ListAdapter adapter = list.getAdapter();
        assertEquals(5, adapter.getCount());
        String[][] rows = {
                {"20/03/2024 08:00", activity.getString(R.string.form_partial_buying)},
                {"15/03/2024 10:30", activity.getString(R.string.software_usage)},
                {"02/01/2023 12:00", activity.getString(R.string.software_usage)},
                {"01/01/2023 00:00", activity.getString(R.string.description_not_found)},
                {"---", activity.getString(R.string.credit_recharge)}};
        int[] values = {300, 120, 1, 5, 1000};
        for (int i = 0; i < rows.length; i++) {
            android.view.View row = adapter.getView(i, null, list);
            assertEquals(rows[i][0], text(row, R.id.txtDateTime));
            assertEquals(rows[i][1], text(row, R.id.txtDescription));
            // The price format is a hidden string, so the price shows nothing.
            assertEquals("", text(row, R.id.txtPrice));
            assertEquals(values[i], (int) ((ExtractDTO) adapter.getItem(i)).getValue());
        }
        assertNull(((ExtractDTO) adapter.getItem(4)).getDateTime());
    }

    @Test
    public void emptyStatementShowsNoticeAndCloses() throws Exception {
        // No statement frame at all (the read times out): empty as well.
        fake.raw('O', 'K');
        start();
        awaitDialog(R.string.extract_empty).dismiss();

        fake.raw('O', 'K').reply(frame(EOF, EOF));

        start();
        AlertDialog dialog = awaitDialog(R.string.extract_empty);
        assertEquals(0, fake.pending());
        assertNull(((ListView) activity.findViewById(R.id.listExtract)).getAdapter());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void interfaceErrorShowsItsMessageAfterReturningToMenu() throws Exception {
        // Error 0x0B, then the interface's answers to the (hidden) enter-menu frame.
        fake.raw('O', 'K').error(0x0B)
                .reply(0x04, 0x01).reply(0x04, 0x02).reply(0x04, 0x03).reply(0x04, 0x04);

        start();
        AlertDialog dialog = awaitDialog(R.string.error_interface_error_read_extract);
        assertEquals(0, fake.pending());
        // After the OK of the error frame comes the empty enter-menu frame and the OKs of its answers.
        assertEquals(7, fake.writes().size());
        assertEquals(BluetoothDAOImpl.ATTEMPTS_TO_RESEND_STD, BluetoothDAOImpl.ATTEMPTS_TO_RESEND);

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    private void start() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExtractActivity.class);
        activity = Robolectric.buildActivity(ExtractActivity.class, intent).create().start().get();
    }

    /** One statement frame: header bytes 02 01 03 and two movements. */
    private static int[] frame(int[] first, int[] second) {
        int[] body = new int[3 + 28];
        body[0] = 0x02;
        body[1] = 0x01;
        body[2] = 0x03;
        System.arraycopy(first, 0, body, 3, 14);
        System.arraycopy(second, 0, body, 17, 14);
        return body;
    }

    private static int[] movement(int day, int month, int year, int hour, int minute,
                                  int t0, int t1, int t2, int t3, int valueHigh, int valueLow) {
        return new int[]{day, month, year, hour, minute, t0, t1, t2, t3, 0, 0, 0, valueHigh, valueLow};
    }

    private static String text(android.view.View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
