package com.cymevan.fazmais;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import com.cymevan.fazmais.dao.impl.BluetoothDAOImpl;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

/**
 * Test helper: plays the interface's side of the Bluetooth link. It hands BluetoothDAOImpl a
 * connected socket of Robolectric's Bluetooth shadows (the UUID of connect() is a hidden string),
 * queues the frames the interface answers with and records what the app writes.
 */
public final class FakeInterface {

    private final Input input = new Input();
    private final List<byte[]> writes = new ArrayList<>();

    /** Connects BluetoothDAOImpl to a new fake interface. */
    public static FakeInterface connect() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothSocket socket = adapter.getRemoteDevice("00:11:22:33:44:55")
                .createRfcommSocketToServiceRecord(UUID.randomUUID());
        socket.connect();
        FakeInterface fake = new FakeInterface();
        BluetoothDAOImpl dao = BluetoothDAOImpl.getInstance();
        set(dao, "bluetoothSocket", socket);
        set(dao, "inStream", fake.input);
        set(dao, "outStream", new OutputStream() {
            @Override
            public void write(int b) {
                write(new byte[]{(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) {
                synchronized (fake.writes) {
                    fake.writes.add(Arrays.copyOfRange(b, off, off + len));
                }
            }
        });
        MyApplication.BLUETOOTH_CONNECTED = true;
        return fake;
    }

    /** Leaves BluetoothDAOImpl without a link and with its standard timeout and resends, as after start. */
    public static void disconnect() throws Exception {
        set(BluetoothDAOImpl.getInstance(), "bluetoothSocket", null);
        BluetoothDAOImpl.RX_TIMEOUT_MS = BluetoothDAOImpl.RX_STD_TIMEOUT_MS;
        BluetoothDAOImpl.ATTEMPTS_TO_RESEND = BluetoothDAOImpl.ATTEMPTS_TO_RESEND_STD;
        MyApplication.BLUETOOTH_CONNECTED = false;
    }

    /** Queues the frame AA 55 len body... checksum, with the interface's checksum. */
    public FakeInterface reply(int... body) {
        int[] frame = new int[body.length + 4];
        frame[0] = 0xAA;
        frame[1] = 0x55;
        frame[2] = body.length;
        System.arraycopy(body, 0, frame, 3, body.length);
        int sum = 0;
        for (int i = 0; i < frame.length - 1; i++) sum += frame[i];
        frame[frame.length - 1] = sum & 0xFF;
        return raw(frame);
    }

    /** Queues bytes as they are, e.g. a frame with a wrong checksum. */
    public FakeInterface raw(int... bytes) {
        input.add(bytes);
        return this;
    }

    /** The error frame of the given interface error code. */
    public FakeInterface error(int code) {
        return reply(0x06, 0xFF, code);
    }

    /** Every write of the app so far, empty ones (hidden frames) included. */
    public List<byte[]> writes() {
        synchronized (writes) {
            return new ArrayList<>(writes);
        }
    }

    /** Bytes queued and not read by the app. */
    public int pending() {
        return input.size();
    }

    private static void set(Object target, String name, Object value) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    /**
     * The interface answers after the app's request, while the app clears stale bytes before
     * each request: the queued answer is hidden from the bulk read of clearReception (it reads
     * nothing and the next available() says 0) and given to the byte reads of readData.
     */
    private static final class Input extends InputStream {
        private final LinkedList<Integer> bytes = new LinkedList<>();
        private boolean hideOnce;

        synchronized void add(int... values) {
            for (int v : values) bytes.add(v & 0xFF);
        }

        synchronized int size() {
            return bytes.size();
        }

        @Override
        public synchronized int available() {
            if (hideOnce) {
                hideOnce = false;
                return 0;
            }
            return bytes.size();
        }

        @Override
        public synchronized int read() {
            return bytes.isEmpty() ? -1 : bytes.removeFirst();
        }

        @Override
        public synchronized int read(byte[] b, int off, int len) {
            hideOnce = true;
            return 0;
        }
    }
}
