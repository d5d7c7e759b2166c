package com.cymevan.fazmais.dto;

/**
 * What was read from the connected interface: serial, hardware version, balance, user name and
 * the offline uses left. The no-arg constructor leaves the objects null and the count at 0.
 */
public class InterfaceInfoDTO {
    private String serial;
    private String hardwareVersion;
    private Integer balance;
    private String username;
    private int remainingOfflineUsage;

    public InterfaceInfoDTO() { }

    public InterfaceInfoDTO(String serial, String hardwareVersion, Integer balance, String username, int remainingOfflineUsage) {
        this.serial = serial;
        this.hardwareVersion = hardwareVersion;
        this.balance = balance;
        this.username = username;
        this.remainingOfflineUsage = remainingOfflineUsage;
    }

    public String getSerial() {
        return serial;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public String getHardwareVersion() {
        return hardwareVersion;
    }

    public Integer getBalance() {
        return balance;
    }

    public void setBalance(Integer balance) {
        this.balance = balance;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public int getRemainingOfflineUsage() {
        return remainingOfflineUsage;
    }
}
