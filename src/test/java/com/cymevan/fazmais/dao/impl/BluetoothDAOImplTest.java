/*
 * Drives BluetoothDAOImpl's frame layer against a FakeInterface that queues bytes to be read and
 * records each write, so assertions can count and compare the frames the DAO sends. readData takes
 * the header it expects. The tests show it checking each frame's checksum, answering with an ack
 * or a nack, resending the last sent frame on a wrong or late answer, and mapping interface error
 * frames to message keys. The fake is connected before each test and disconnected after, and
 * sendData is checked for repeated "NO" answers and for a missing link.
 */
package com.cymevan.fazmais.dao.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.cymevan.fazmais.FakeInterface;
import com.cymevan.fazmais.R;
import com.cymevan.fazmais.exceptions.CymevanException;
import com.cymevan.fazmais.services.CymevanService;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.locks.LockSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The frame rules below connect(): checksum, ack/nack, resend, error frames, "NO", no link. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothDAOImplTest {

    /**
     * The last byte is the wrapped sum of the others: 0x55 + 0xAA + 0x03 + 0x15 = 0x117, kept as
     * 0x17.
     */
    private static final String BATTERY = "00 55 AA 03 15 00 00 17";
    private static final byte[] BATTERY_BYTES = {0x00, 0x55, (byte) 0xAA, 0x03, 0x15, 0x00, 0x00, 0x17};
    /**
     * The header readData waits for: AA 55, length 4, opcode 15, then 01.
     */
    private static final List<Integer> BATTERY_ANSWER = Arrays.asList(170, 85, 4, 21, 1);
    private static final int O = 'O', K = 'K', N = 'N';

    private FakeInterface fake;
    private final BluetoothDAOImpl dao = BluetoothDAOImpl.getInstance();

    @Before
    public void setUp() throws Exception {
        fake = FakeInterface.connect();
    }

    @After
    public void tearDown() throws Exception {
        FakeInterface.disconnect();
    }

    @Test
    public void goodFrameIsAckedAndBadChecksumIsNackedUntilAGoodOne() {
        fake.reply(0x15, 0x01, 50, 0x00);
        List<Integer> rx = dao.readData(BATTERY_ANSWER);
        // 0x4B is the wrapped sum of every byte before it: 0xAA + 0x55 + 4 + 0x15 + 1 + 50 =
        // 0x14B.
        assertEquals(Arrays.asList(0xAA, 0x55, 4, 0x15, 1, 50, 0, 0x4B), rx);
        assertEquals(1, fake.writes().size()); // the ack, a hidden frame: 0 bytes
        assertEquals(0, fake.writes().get(0).length);

        // Bad checksum, then the interface sends the frame again.
        fake.raw(0xAA, 0x55, 4, 0x15, 1, 50, 0, 0x00).reply(0x15, 0x01, 60, 0x00);
        rx = dao.readData(BATTERY_ANSWER);
        assertEquals(60, (int) rx.get(5));
        // A nack for the zeroed checksum and an ack for the good resend, on top of the first ack.
        assertEquals(3, fake.writes().size()); // nack and ack
        // Nothing queued is left, so the bad frame was read whole before the good one.
        assertEquals(0, fake.pending());

        // Three bad checksums in a row: a communication error.
        for (int i = 0; i < 3; i++) fake.raw(0xAA, 0x55, 4, 0x15, 1, 50, 0, 0x00);
        // The third bad checksum in a row ends the retries with a CymevanException instead of
        // another nack.
        CymevanException e = assertThrows(CymevanException.class, () -> dao.readData(BATTERY_ANSWER));
        assertEquals(R.string.error_communication, e.getMessageKey());
    }

    @Test
    public void unexpectedOrLateAnswerResendsTheLastSentFrame() throws Exception {
        fake.raw(O, K);
        CymevanService.getInstance().sendData(BATTERY);
        // The "OK" queued first answers this send, so only the request itself is written.
        assertArrayEquals(BATTERY_BYTES, fake.writes().get(0));

        // Another frame than the expected one: ack, resend, then the right frame.
        fake.reply(0x02, 0x01, 0x00).raw(O, K).reply(0x15, 0x01, 40, 0x00);
        assertEquals(40, (int) dao.readData(BATTERY_ANSWER).get(5));
        List<byte[]> writes = fake.writes();
        // The request, the ack of frame 02, the resent request and the ack of the battery frame.
        assertEquals(4, writes.size());
        assertEquals(0, writes.get(1).length);
        assertArrayEquals(BATTERY_BYTES, writes.get(2));

        // Nothing within the timeout: the frame is sent again and the late answer is read.
        Thread answer = new Thread(() -> {
            long end = System.currentTimeMillis() + 5000;
            while (fake.writes().size() < 5 && System.currentTimeMillis() < end) LockSupport.parkNanos(1_000_000L);
            fake.raw(O, K).reply(0x15, 0x01, 30, 0x00);
        });
        answer.start();
        assertEquals(30, (int) dao.readData(BATTERY_ANSWER).get(5));
        answer.join(5000);
        assertArrayEquals(BATTERY_BYTES, fake.writes().get(4));
        // The resend at index 4, then the ack of the late frame.
        assertEquals(6, fake.writes().size());

        // Without an expected header a timeout just gives nothing, with no resend.
        int before = fake.writes().size();
        assertTrue(dao.readData(null).isEmpty());
        assertEquals(before, fake.writes().size());
    }

    @Test
    public void interfaceErrorFramesMapToTheirMessages() {
        int[][] cases = {
                {0x06, R.string.interface_is_in_boot},
                {0x09, R.string.error_interface_should_synchronize},
                {0x0A, R.string.error_interface_stolen},
        };
        for (int[] c : cases) {
            // Each error frame carries its code after opcode 06 and FF, as the frame returned
            // below shows.
            fake.error(c[0]);
            CymevanException e = assertThrows(CymevanException.class, () -> dao.readData(null));
            assertEquals(c[1], e.getMessageKey());
        }
        // A code without a message is no error: the frame is returned.
        fake.error(0x0E);
        // The checksum 0x15 is 0xAA + 0x55 + 3 + 6 + 0xFF + 0x0E = 0x215, wrapped to a byte.
        assertEquals(Arrays.asList(0xAA, 0x55, 3, 0x06, 0xFF, 0x0E, 0x15), dao.readData(null));
    }

    @Test
    public void sendDataFailsOnRepeatedNoAndWithoutALink() throws Exception {
        fake.raw(N, O, N, O, N, O);
        // Each "NO" makes the DAO send the same frame again; after the third it gives up, so three
        // identical writes are recorded.
        CymevanException e = assertThrows(CymevanException.class, () -> dao.sendData(BATTERY));
        assertEquals(R.string.error_communication, e.getMessageKey());
        assertEquals(3, fake.writes().size());
        for (byte[] w : fake.writes()) assertArrayEquals(BATTERY_BYTES, w);

        FakeInterface.disconnect();
        // With the fake disconnected there is no link, and the DAO fails with a key of its own,
        // distinct from the communication error above.
        e = assertThrows(CymevanException.class, () -> dao.sendData(BATTERY));
        assertEquals(R.string.no_connection_bluetooth, e.getMessageKey());
    }
}
