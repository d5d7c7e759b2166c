package com.cymevan.fazmais;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.TextView;

import com.cymevan.fazmais.dto.InterfaceInfoDTO;
import com.cymevan.fazmais.services.ThreadBatteryKeepCommunicationService;
import com.cymevan.fazmais.vo.MenuActionVO;

import java.lang.reflect.Field;
import java.util.function.Supplier;

import org.robolectric.RuntimeEnvironment;

/** Test helper: waits for the app's tasks on the main looper and puts back its shared state. */
public final class Ui {
    private Ui() {}

    /** Idles the main looper until check gives a value other than null/false (bounded, ~20 s). */
    public static <T> T await(Supplier<T> check) {
        for (int i = 0; i < 2000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = check.get();
            if (value != null && !Boolean.FALSE.equals(value)) return value;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out");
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
        try {
            Field battery = ThreadBatteryKeepCommunicationService.class.getDeclaredField("INSTANCE");
            battery.setAccessible(true);
            Object service = battery.get(null);
            if (service != null) ((ThreadBatteryKeepCommunicationService) service).setRunning(false);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
