/*
 * Runs FunctionService's carga operations over a FakeInterface whose queued bytes play the
 * interface's answers and whose recorded writes show the frames sent. Each test queues "OK" for
 * the request and then the reply frames. It then calls enterCarga, buy or executeCarga and checks
 * the written frame, the parsed result, or the CymevanException message key on failure.
 * Zero-length writes are acks or hidden frames. The fake is connected before each test and
 * disconnected after, and the shared receive timeout must read 500 ms after each enterCarga.
 */
package com.cymevan.fazmais.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.cymevan.fazmais.FakeInterface;
import com.cymevan.fazmais.R;
import com.cymevan.fazmais.dao.impl.BluetoothDAOImpl;
import com.cymevan.fazmais.dto.CargaDTO;
import com.cymevan.fazmais.exceptions.CymevanException;
import com.cymevan.fazmais.utils.Utils;
import com.cymevan.fazmais.vo.BuyingResultVO;
import com.cymevan.fazmais.vo.CargaReleaseVO;
import com.cymevan.fazmais.vo.CargaStateVO;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Entering, buying and executing a carga on the interface; it answers "OK" to each visible frame. */
@RunWith(RobolectricTestRunner.class)
public class FunctionServiceTest {

    private static final int O = 'O', K = 'K';
    private FakeInterface fake;
    private final FunctionService service = FunctionService.getInstance();

    @Before
    public void setUp() throws Exception {
        fake = FakeInterface.connect();
    }

    @After
    public void tearDown() throws Exception {
        FakeInterface.disconnect();
    }

    /**
     * Turns frame text into bytes through Utils.parse, so expected writes can be given as hex
     * text; each int is narrowed to a signed byte.
     */
    private static byte[] bytes(String hex) {
        List<Integer> list = Utils.parse(hex);
        byte[] b = new byte[list.size()];
        for (int i = 0; i < b.length; i++) b[i] = (byte) (int) list.get(i);
        return b;
    }

    @Test
    public void enterCargaReadsStateReleaseAndPrices() {
        // Enabled, partial release (00); then the menu opcode frame 04 05 02.
        fake.raw(O, K).reply(0x07, 0x01, 0x00, 0x01, 0x01, 0x00).reply(0x05, 0x02, 0x00, 0x00);
        CargaDTO dto = service.enterCarga("00 01", null);
        // The final 0C is the wrapped sum 0x55 + 0xAA + 5 + 7 + 1 = 0x10C.
        assertArrayEquals(bytes("00 55 AA 05 07 00 00 01 00 0C"), fake.writes().get(0));
        assertEquals(CargaStateVO.ENABLED, dto.getCargaStateVO());
        assertEquals(CargaReleaseVO.PARTIAL, dto.getCargaReleaseVO());
        // The shared timeout must be back at 500 ms once enterCarga returns; the failing case
        // below checks the same after a throw.
        assertEquals(500, BluetoothDAOImpl.RX_TIMEOUT_MS);

        // Enabled, total release (FF).
        fake.raw(O, K).reply(0x07, 0x01, 0x00, 0x01, 0x01, 0xFF).reply(0x05, 0x02, 0x00, 0x00);
        assertEquals(CargaReleaseVO.TOTALLY, service.enterCarga("00 01", null).getCargaReleaseVO());

        // Blocked: used 3 of 5, partial price 0x012C, total price 0x0258.
        fake.raw(O, K).reply(0x07, 0x01, 0x00, 0x01, 0x02, 3, 5, 0x01, 0x2C, 0x02, 0x58)
                .reply(0x05, 0x02, 0x00, 0x00);
        dto = service.enterCarga("00 01", null);
        assertEquals(CargaStateVO.BLOCKED, dto.getCargaStateVO());
        assertNull(dto.getCargaReleaseVO());
        assertEquals(3, (int) dto.getQtyUsed());
        assertEquals(5, (int) dto.getQtyToAllowUsage());
        assertEquals(300, (int) dto.getPriceToAllowPartially());
        assertEquals(600, (int) dto.getPriceToAllowTotally());

        // The interface does not open the function: could_not_enter_carga, timeout restored.
        fake.raw(O, K).reply(0x07, 0x01, 0x00, 0x01, 0x01, 0x00).reply(0x05, 0x03, 0x00, 0x00);
        CymevanException e = assertThrows(CymevanException.class, () -> service.enterCarga("00 01", null));
        assertEquals(R.string.could_not_enter_carga, e.getMessageKey());
        assertEquals(500, BluetoothDAOImpl.RX_TIMEOUT_MS);
    }

    @Test
    public void buyAnswersSuccessInsufficientCreditsOrError() {
        fake.raw(O, K).reply(0x08, 0x01, 0x02);
        assertEquals(BuyingResultVO.SUCCESS, service.buy(CargaReleaseVO.PARTIAL));
        // PARTIAL goes out as 01 in the last data byte and TOTALLY below as 00. Their checksums
        // are 0x10B and 0x10A, wrapped.
        assertArrayEquals(bytes("00 55 AA 03 08 00 01 0B"), fake.writes().get(0));

        fake.raw(O, K).reply(0x08, 0x01, 0x03);
        assertEquals(BuyingResultVO.INSUFFICIENT_CREDITS, service.buy(CargaReleaseVO.TOTALLY));
        // Index 2, because index 1 is the ack of the first answer.
        assertArrayEquals(bytes("00 55 AA 03 08 00 00 0A"), fake.writes().get(2));

        // The interface asks for date and time (02 00 05) first; the app sends its hidden frame.
        fake.raw(O, K).reply(0x02, 0x00, 0x05).reply(0x08, 0x01, 0x02);
        assertEquals(BuyingResultVO.SUCCESS, service.buy(CargaReleaseVO.PARTIAL));
        // The seventh write is empty: the frame the app answers the date request with is hidden,
        // so it reaches the fake as no bytes.
        assertEquals(0, fake.writes().get(6).length);
        // Every queued answer was read, the date request and the buy result included.
        assertEquals(0, fake.pending());

        // 05 is neither success (02) nor insufficient credits (03), so buy fails with
        // error_buying_carga.
        fake.raw(O, K).reply(0x08, 0x01, 0x05);
        CymevanException e = assertThrows(CymevanException.class, () -> service.buy(CargaReleaseVO.PARTIAL));
        assertEquals(R.string.error_buying_carga, e.getMessageKey());
    }

    @Test
    public void executeCargaNeedsOk() {
        fake.raw(O, K);
        service.executeCarga("00 01");
        // The checksum 0x10 is 0x55 + 0xAA + 3 + 0x0D + 1 = 0x110, wrapped.
        assertArrayEquals(bytes("00 55 AA 03 0D 00 00 01 10"), fake.writes().get(0));

        // Any answer other than "OK" fails the execution, with the same key as a failed entry.
        fake.raw('E', 'R');
        CymevanException e = assertThrows(CymevanException.class, () -> service.executeCarga("00 01"));
        assertEquals(R.string.could_not_enter_carga, e.getMessageKey());
    }
}
