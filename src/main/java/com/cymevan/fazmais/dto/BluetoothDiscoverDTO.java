package com.cymevan.fazmais.dto;

/**
 * One line of the device list: the device name and its MAC address. The pairing entry has only a
 * description, so its mac stays null.
 */
public class BluetoothDiscoverDTO {
    private String description;
    private String mac;

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }
}
