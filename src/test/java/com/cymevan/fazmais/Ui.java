package com.cymevan.fazmais;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.cymevan.fazmais.dto.InterfaceInfoDTO;
import com.cymevan.fazmais.services.ThreadBatteryKeepCommunicationService;
import com.cymevan.fazmais.vo.MenuActionVO;

import java.lang.reflect.Field;
import java.util.function.Supplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Test helper: waits for the app's tasks on the main looper and puts back its shared state. */
public final class Ui {
    private Ui() {}

    /** Idles the main looper until check gives a value other than null/false (bounded, 25 s). */
    public static <T> T await(Supplier<T> check) {
        long end = System.currentTimeMillis() + 25000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = check.get();
            if (value != null && !Boolean.FALSE.equals(value)) return value;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            sleep(10);
        }
    }

    /** Waits for a showing alert whose message is the app string message, and returns it. */
    public static AlertDialog awaitDialog(int message) {
        return awaitDialog(RuntimeEnvironment.getApplication().getString(message));
    }

    /** Waits for a showing alert with the given message, and returns it. */
    public static AlertDialog awaitDialog(String message) {
        return await(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            if (!(d instanceof AlertDialog) || !d.isShowing()) return null;
            TextView m = d.findViewById(android.R.id.message);
            return m != null && message.equals(m.getText().toString()) ? (AlertDialog) d : null;
        });
    }

    /**
     * Battery polling shares the link: turns it off and lets a poll under way end (the short sleep
     * first lets a poll that was about to start begin, so that it is waited for).
     */
    public static void batteryOff() {
        ThreadBatteryKeepCommunicationService service;
        try {
            Field battery = ThreadBatteryKeepCommunicationService.class.getDeclaredField("INSTANCE");
            battery.setAccessible(true);
            service = (ThreadBatteryKeepCommunicationService) battery.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        if (service == null) return;
        service.setRunning(false);
        sleep(20);
        await(() -> !service.isRequestingBattery());
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** The next activity the app starts, waiting for it; the system's permission prompts are passed over. */
    public static Intent nextStarted() {
        return await(() -> {
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            return next == null || PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction()) ? null : next;
        });
    }

    public static Intent nextStarted(Class<?> screen) {
        Intent next = nextStarted();
        assertEquals(screen.getName(), next.getComponent() == null ? next.toString() : next.getComponent().getClassName());
        return next;
    }

    public static CharSequence message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText();
    }

    /** MyApplication's static state as at start; battery polling off (screens turn it on). */
    public static void reset() {
        MyApplication.INTERFACE_INFO_DTO = new InterfaceInfoDTO();
        MyApplication.IS_CONNECTED_DATABASE = false;
        MyApplication.BLUETOOTH_CONNECTED = false;
        MyApplication.MENU_ACTION = MenuActionVO.READ_ALL_DATA;
        MyApplication.HAS_PASSWORD = false;
        MyApplication.CURRENT_PASSWORD = "";
        MyApplication.ADDRESS = null;
        MyApplication.performedNewPairingButton = false;
        batteryOff();
    }
}
