package com.cymevan.fazmais.activities;

import static com.cymevan.fazmais.Ui.awaitDialog;
import static com.cymevan.fazmais.Ui.batteryOff;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.cymevan.fazmais.FakeInterface;
import com.cymevan.fazmais.R;
import com.cymevan.fazmais.dao.impl.UpdateDAO;
import com.cymevan.fazmais.models.Update;
import com.cymevan.fazmais.TestServer;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The firmware screen downloads the file named by the server's version, clears the
 * firmware flag, enters the interface's boot mode (00 55 AA 02 00 00 01, answered 02 00 01 then
 * 02 00 02) and sends the file line by line, each line acknowledged with "OK".
 */
@RunWith(RobolectricTestRunner.class)
public class BootActivityTest {

    private static final int[] ENTER_BOOT = {0x00, 0x55, 0xAA, 0x02, 0x00, 0x00, 0x01};

    private final Application app = RuntimeEnvironment.getApplication();
    private TestServer server;
    private FakeInterface fake;
    private BootActivity activity;

    @Before
    public void setUp() throws Exception {
        batteryOff();
        server = TestServer.start()
                // "230315" in hex, then the server's separator.
                .answer("/appfacil/verificar_atualizacao_fazmais.php", "323330333135&")
                .answer("/appfacil/ler_update_fazmais.php", "0102\r\n0304\n0506\n0708\n");
        UpdateDAO updateDAO = new UpdateDAO(app);
        Update update = updateDAO.getLast();
        update.setShouldUpdateFirmware(true);
        updateDAO.update(update);
        fake = FakeInterface.connect();
    }

    @After
    public void tearDown() throws Exception {
        FakeInterface.disconnect();
        server.stop();
        batteryOff();
    }

    @Test
    public void firmwareIsDownloadedFlagClearedAndLinesSent() throws Exception {
        fake.raw('O', 'K').reply(0x00, 0x01).reply(0x00, 0x02)
                .raw('O', 'K').raw('O', 'K').raw('O', 'K').raw('O', 'K');

        start();
        AlertDialog dialog = awaitDialog(R.string.firmware_updated_successfully);

        assertTrue(server.requests().contains("/appfacil/ler_update_fazmais.php?VersaoUpdate=230315"));
        assertFalse(new UpdateDAO(app).getLast().isShouldUpdateFirmware());
        // Boot entry, the two empty OKs of its answers, then each line as hex bytes.
        assertWrites(fake.writes(), ENTER_BOOT, new int[0], new int[0],
                new int[]{1, 2}, new int[]{3, 4}, new int[]{5, 6}, new int[]{7, 8});
        assertEquals(0, fake.pending());
        // The last line sent counts, so the progress ends at 100%.
        assertEquals(100, ((ProgressBar) activity.findViewById(R.id.bootProgressBar)).getProgress());
        assertEquals("100%", ((TextView) activity.findViewById(R.id.bootTxtProgressPercentage)).getText().toString());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void rejectedLineIsResentAndUpdateErrorRestartsTheBoot() throws Exception {
        server.answer("/appfacil/ler_update_fazmais.php", "0102\n0304");
        fake.raw('O', 'K').reply(0x00, 0x01).reply(0x00, 0x02)
                .raw('N', 'O').raw('O', 'K')                 // line 1: "NO", sent again
                .raw("ERROATUALIZACAO".chars().toArray())    // line 2: update error
                .raw('O', 'K').reply(0x00, 0x01).reply(0x00, 0x02)
                .raw('O', 'K').raw('O', 'K');

        start();
        awaitDialog(R.string.firmware_updated_successfully);

        int[] none = new int[0];
        assertWrites(fake.writes(), ENTER_BOOT, none, none, new int[]{1, 2}, new int[]{1, 2}, new int[]{3, 4},
                ENTER_BOOT, none, none, new int[]{1, 2}, new int[]{3, 4});
        assertEquals(0, fake.pending());
    }

    @Test
    public void withoutBluetoothTheBootStopsWithItsAlert() throws Exception {
        // The link was lost after a connection.
        FakeInterface.disconnect();

        start();
        AlertDialog dialog = awaitDialog(R.string.no_connection_bluetooth);

        // The file was downloaded, but the flag stays until the firmware has been sent.
        assertTrue(new UpdateDAO(app).getLast().isShouldUpdateFirmware());
        assertTrue(fake.writes().isEmpty());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void failedDownloadAlertsOnlineAndOfflineAndKeepsTheFlag() throws Exception {
        // An empty firmware file is no firmware.
        server.answer("/appfacil/ler_update_fazmais.php", "");
        start();
        awaitDialog(R.string.error_reading_boot_loader).dismiss();

        // No firmware version on the server while the phone is online.
        server.answer("/appfacil/verificar_atualizacao_fazmais.php", "");
        start();
        awaitDialog(R.string.error_reading_boot_loader);

        // Same failure without a network. The alert's button ends the app: it is not pressed.
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        start();
        awaitDialog(R.string.error_reading_boot_app_offline);

        assertTrue(new UpdateDAO(app).getLast().isShouldUpdateFirmware());
        assertTrue(fake.writes().isEmpty());
    }

    private void start() {
        Intent intent = new Intent(app, BootActivity.class);
        activity = Robolectric.buildActivity(BootActivity.class, intent).setup().get();
    }

    private static void assertWrites(List<byte[]> writes, int[]... expected) {
        assertEquals(expected.length, writes.size());
        for (int i = 0; i < expected.length; i++) {
            byte[] bytes = new byte[expected[i].length];
            for (int j = 0; j < bytes.length; j++) bytes[j] = (byte) expected[i][j];
            assertArrayEquals("write " + i, bytes, writes.get(i));
        }
    }
}
