/*
 * Drives the Bluetooth device list under Robolectric with a fake adapter. A bonded device is
 * listed above a pairing row. Choosing that row opens the system Bluetooth settings and sets
 * MyApplication.performedNewPairingButton. The main screen's next resume clears the flag and puts
 * the newly bonded device's address in MyApplication.ADDRESS. The last part repeats this with
 * BLUETOOTH_CONNECT denied and SDK_INT forced below Android 12, restoring SDK_INT even if the
 * resume throws.
 */
package com.cymevan.fazmais.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.widget.ListView;
import android.widget.TextView;

import com.cymevan.fazmais.MyApplication;
import com.cymevan.fazmais.R;
import com.cymevan.fazmais.Ui;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

/** The device list, pairing a new device and connecting it back on the main screen. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothDiscoverActivityTest {

    @After
    public void tearDown() {
        Ui.reset();
    }

    /**
     * The name is set on the shadow so the list row shows it, as row 0 shows "Interface antiga".
     */
    private static BluetoothDevice device(String address, String name) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        return device;
    }

    /**
     * Builds the row's view with no recycled view and reads its txtDescription text, so the test
     * checks what is displayed rather than the adapter item.
     */
    private static String row(ListView list, int position) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.txtDescription)).getText().toString();
    }

    @Test
    public void listsBondedDevicesAndConnectsTheNewlyPairedOne() {
        Application app = RuntimeEnvironment.getApplication();
        // The grant holds for the first two parts; the last part denies it again to reach the
        // older-release path.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice known = device("00:11:22:33:44:01", "Interface antiga");
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(known)));
        // Kept as a controller so the main screen can later be paused and resumed, which is when a
        // newly bonded device is looked for.
        ActivityController<MainActivity> main =
                Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup();

        BluetoothDiscoverActivity discover = Robolectric.buildActivity(BluetoothDiscoverActivity.class,
                new Intent(main.get(), BluetoothDiscoverActivity.class)).setup().get();
        ListView list = discover.findViewById(R.id.listBluetoothDiscover);
        // The adapter may be set after setup returns, so it is awaited before any row is read.
        Ui.await(() -> list.getAdapter() != null);
        // One bonded device plus the trailing pairing row gives two rows.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Interface antiga", row(list, 0));
        assertEquals(app.getString(R.string.pair_new_device), row(list, 1));

        // Position 1 is the pairing row, the last one.
        list.performItemClick(null, 1, 1);
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, Ui.nextStarted().getAction());
        assertTrue(MyApplication.performedNewPairingButton);

        // Paired in the system settings; back on the main screen the new device is tried.
        BluetoothDevice paired = device("00:11:22:33:44:02", "Interface nova");
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(known, paired)));
        // The resume is what checks for a new bonded device, and the flag is cleared as it is
        // consumed.
        main.pause().resume();
        assertFalse(MyApplication.performedNewPairingButton);
        Ui.await(() -> "00:11:22:33:44:02".equals(MyApplication.ADDRESS));
        // connect ends at the hidden UUID: not connected, so the device list opens again.
        Ui.nextStarted(BluetoothDiscoverActivity.class);

        // Before Android 12 there is no BLUETOOTH_CONNECT to grant: the new device is tried too.
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothDevice older = device("00:11:22:33:44:03", "Interface 3");
        // Set by hand because this part does not go through the list's pairing row.
        MyApplication.performedNewPairingButton = true;
        main.pause();
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(known, paired, older)));
        // R is below Android 12, so there is no BLUETOOTH_CONNECT to require; the finally block
        // puts back VANILLA_ICE_CREAM so later tests see that release even if resume throws.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.R);
        try {
            main.resume();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM);
        }
        Ui.await(() -> "00:11:22:33:44:03".equals(MyApplication.ADDRESS));
    }
}
