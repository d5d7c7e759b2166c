package com.cymevan.fazmais.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The checksum, parse and hex rules the interface frames rest on. */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void checksumsWrapInAByteAndReadingLeavesOutTheLastByte() {
        // Sending: the sum of every byte of the frame text, wrapped; the battery frame ends in 17.
        assertEquals(0x17, Utils.calculateChecksumSending("00 55 AA 03 15 00 00"));
        assertEquals(0x01, Utils.calculateChecksum(Arrays.asList(0xFF, 0x02), false));
        // Reading: the received checksum byte itself is not summed.
        assertEquals(0x0D, Utils.calculateChecksumReading(Arrays.asList(0xAA, 0x55, 0x02, 0x0B, 0x01, 0x99)));
        assertEquals(0, Utils.calculateChecksumReading(Arrays.asList()));
    }

    @Test
    public void hexTextAndBytesConvertBothWays() {
        assertEquals(Arrays.asList(10, 27), Utils.parse("0A 1B"));
        assertEquals(Arrays.asList(10, 27), Utils.parse("0A1B"));
        // A hidden frame "" is no bytes at all.
        assertTrue(Utils.parse("").isEmpty());
        assertThrows(NumberFormatException.class, () -> Utils.parse("0G"));
        // Bytes stay signed and hex masks them back.
        assertEquals(Arrays.asList(-1, 10), Utils.parse(new byte[]{(byte) 0xFF, 0x0A}));
        assertEquals("FF0A", Utils.bytesToHex(Arrays.asList(-1, 10)));
        assertEquals("AB", Utils.convertHexToAscii("4142"));
        assertEquals("AB", Utils.toASCII(Arrays.asList(65, 66)));
    }
}
