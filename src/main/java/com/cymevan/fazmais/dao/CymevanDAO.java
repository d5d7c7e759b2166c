/*
 * Declares how the app talks to the hardware: picking and connecting to an address, sending a
 * message, reading framed or fixed-size replies, clearing pending input, and checking or closing
 * the link. Seven of its nine methods declare CymevanException for failures.
 */
package com.cymevan.fazmais.dao;

import android.content.Context;

import com.cymevan.fazmais.exceptions.CymevanException;

import java.util.List;

/*
 Interface responsavel pela comunicação com o hardware.
 */

public interface CymevanDAO {

    String getAddressToConnectWith(Context context);

    void connect(String address) throws CymevanException;

    void disconnect() throws CymevanException;

    List<Integer> sendData(String address) throws CymevanException;

    List<Integer> readData(List<Integer> listExpected) throws CymevanException;

    List<Integer> readData(final int qtyExpected, long millisecondInitialOfRequest, int rxTimeuot_ms) throws CymevanException;

    /**
     * Unlike the other read methods, it declares no checked exception.
     */
    List<Integer> readData2ByteLenth();

    void clearReception() throws CymevanException;

    boolean isConnected() throws CymevanException;

}
