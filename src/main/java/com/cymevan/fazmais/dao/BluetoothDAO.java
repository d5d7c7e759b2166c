/*
 * Marks the Bluetooth form of the hardware access contract; it adds no members of its own.
 */
package com.cymevan.fazmais.dao;

public interface BluetoothDAO extends CymevanDAO {

}
