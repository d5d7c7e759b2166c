package com.cymevan.fazmais.activities;

import static com.cymevan.fazmais.Ui.awaitDialog;
import static com.cymevan.fazmais.Ui.batteryOff;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.cymevan.fazmais.FakeInterface;
import com.cymevan.fazmais.MyApplication;
import com.cymevan.fazmais.R;
import com.cymevan.fazmais.TestServer;
import com.cymevan.fazmais.dto.InterfaceInfoDTO;
import com.cymevan.fazmais.services.CymevanService;
import com.cymevan.fazmais.vo.MenuActionVO;
import com.google.android.material.navigation.NavigationView;

import java.util.concurrent.locks.LockSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * MenuApplicationTask after connecting, and the drawer's "synchronize": MainActivity
 * with the interface on a fake link and the server on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityInterfaceTest {

    private static final int O = 'O', K = 'K';
    private FakeInterface fake;
    private TestServer server;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        fake = FakeInterface.connect();
        server = TestServer.start();
        MyApplication.INTERFACE_INFO_DTO = new InterfaceInfoDTO();
    }

    @After
    public void tearDown() throws Exception {
        batteryOff();
        FakeInterface.disconnect();
        server.stop();
        MyApplication.MENU_ACTION = MenuActionVO.READ_ALL_DATA;
        MyApplication.INTERFACE_INFO_DTO = new InterfaceInfoDTO();
    }

    private void launch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    // ---- MenuApplicationTask ----

    @Test
    public void readAllDataEntersTheMenuAndStopsAtTheSerialItCannotRecognise() throws Exception {
        MyApplication.MENU_ACTION = MenuActionVO.READ_ALL_DATA;
        // No pending error (the first read times out); the interface answers the app's first
        // request (enter menu, a hidden frame) with the menu frames, then the serial.
        Thread interfaceSide = new Thread(() -> {
            long end = System.currentTimeMillis() + 10000;
            while (fake.writes().isEmpty() && System.currentTimeMillis() < end) LockSupport.parkNanos(1_000_000L);
            fake.reply(0x04, 0x01).reply(0x04, 0x02).reply(0x04, 0x08).reply(0x04, 0x08)
                    .reply(0x02, 0x01, 0x00, '1', '2', '3', '4', '5', '6', '7', '8');
        });
        interfaceSide.start();
        launch();
        // The serial's format is a hidden string: the serial read is "", which is no known
        // interface, so the task ends there with its alert, before the server is asked.
        awaitDialog(R.string.error_interface_not_known);
        interfaceSide.join(10000);
        assertEquals(0, fake.pending());
        // Menu request, 4 acks, serial request, ack: all hidden frames, no resend.
        assertEquals(7, fake.writes().size());
        for (byte[] w : fake.writes()) assertEquals(0, w.length);
        assertTrue(server.requests().isEmpty());
        assertEquals(MenuActionVO.READ_ALL_DATA, MyApplication.MENU_ACTION);
    }

    @Test
    public void pendingInterfaceErrorEndsInItsAlert() throws Exception {
        int[][] cases = {
                // code, online, alert
                {0x0A, 1, R.string.error_interface_stolen},
                {0x09, 0, R.string.could_not_sync_offline_network},
        };
        for (int[] c : cases) {
            MyApplication.MENU_ACTION = MenuActionVO.READ_ALL_DATA;
            // The last visible frame sent before is the battery poll, which the app sends again.
            fake.raw(O, K);
            CymevanService.getInstance().sendData("00 55 AA 03 15 00 00 17");
            // The interface answers every request with its error frame: once for the pending
            // error, then 20 times to the serial request (19 resends, each answered "OK").
            fake.error(c[0]).error(c[0]);
            for (int i = 0; i < 19; i++) fake.raw(O, K).error(c[0]);
            if (c[1] == 0) {
                ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
                shadowOf(cm).setActiveNetworkInfo(null);
            }
            launch();
            awaitDialog(c[2]);
            assertEquals(0, fake.pending());
        }
        assertTrue(server.requests().isEmpty());
    }

    // ---- Synchronize ----

    /** A block of the synchronisation: AA 55, its 2-byte length low byte first, the bytes
     *  (the last one the checksum). */
    private void queueBlock(int length) {
        int[] frame = new int[4 + length];
        frame[0] = 0xAA;
        frame[1] = 0x55;
        frame[2] = length & 0xFF;
        frame[3] = length >> 8;
        int sum = 0xAA + 0x55 + frame[2] + frame[3];
        for (int i = 4; i < frame.length - 1; i++) sum += (frame[i] = i & 0x7F);
        frame[frame.length - 1] = sum & 0xFF;
        fake.raw(frame);
    }

    private void queueSynchronisation() {
        fake.reply(0x0B, 0x01); // step 1
        queueBlock(257); // consumptions, 01 01
        queueBlock(258); // users, 02 01: read and decoded as 258
        queueBlock(3); // cards, 03 00
        fake.reply(0x0B, 0x02, 0x00, 30).reply(0x0B, 0x02, 0x00, 30).reply(0x0B, 0x03); // autosync
    }

    private void synchronize() {
        NavigationView nav = activity.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(R.id.nav_synchronize, 0);
    }

    @Test
    public void synchronizeRunsOnlyWhenConnectedAndSendsTheInterfaceDataToTheServer() throws Exception {
        MyApplication.BLUETOOTH_CONNECTED = false;
        MyApplication.INTERFACE_INFO_DTO.setSerial("12345678");
        server.answer("/appfacil/sincronismo.php", "OK");
        launch();
        synchronize();
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(fake.writes().isEmpty());
        assertTrue(server.requests().isEmpty());

        MyApplication.BLUETOOTH_CONNECTED = true;
        queueSynchronisation();
        synchronize();
        awaitDialog(R.string.successfully_sinchronized);
        assertEquals(0, fake.pending());
        // The data's format is a hidden string, so "dados" is empty.
        assertEquals("/appfacil/sincronismo.php?serial=12345678&dados=", server.requests().get(0));
        assertEquals(0, fake.writes().get(0).length);
    }

    @Test
    public void synchronizeRefusedByTheServerShowsItsError() throws Exception {
        MyApplication.BLUETOOTH_CONNECTED = false;
        launch();
        MyApplication.BLUETOOTH_CONNECTED = true;
        queueSynchronisation();
        synchronize();
        awaitDialog(R.string.could_not_sync_server).dismiss();
        assertEquals(1, server.requests().size());

        // A bad request is a refusal too.
        server.answer("/appfacil/sincronismo.php", 400, "OK");
        queueSynchronisation();
        synchronize();
        awaitDialog(R.string.could_not_sync_server);
        assertEquals(2, server.requests().size());
    }
}
