package com.cymevan.fazmais.parsers;

import java.util.List;

/**
 * Conversions between the Integer lists the app works with and the bytes sent over Bluetooth.
 */
public class Parsers {

    /**
     * Keeps the low byte of each value, so 0xAA and -86 both give (byte) 0xAA.
     */
    public static byte[] toPrimitive(List<Integer> listIntegers) {
        byte[] bytes = new byte[listIntegers.size()];
        for (int i = 0; i < listIntegers.size(); i++) {
            bytes[i] = (byte) (int) listIntegers.get(i);
        }
        return bytes;
    }
}
