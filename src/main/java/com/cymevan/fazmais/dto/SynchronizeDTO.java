/*
 * Result of a synchronization attempt: a success flag, two int message codes and the remaining
 * offline-usage count. A new instance reads false with both codes at 0 and the count at 0.
 */
package com.cymevan.fazmais.dto;

public class SynchronizeDTO {
    private boolean isSynchronizedSuccessfully = false;
    /**
     * Both message fields are int codes, not text, so callers must map them to wording elsewhere.
     * A value of 0 is what a caller sees when nothing was recorded.
     */
    private int errorMessage = 0;
    private int sucessMessage;
    private int remainingOfflineUsage;

    public SynchronizeDTO() {
        // This only restates the int default of 0, so the constructor leaves the same state as a
        // bare field declaration.
        this.setSucessMessage(0);
    }

    public boolean isSynchronizedSuccessfully() {
        return isSynchronizedSuccessfully;
    }

    public void setSynchronizedSuccessfully(boolean synchronizedSuccessfully) {
        isSynchronizedSuccessfully = synchronizedSuccessfully;
    }

    public int getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(int errorMessage) {
        this.errorMessage = errorMessage;
    }

    public int getSucessMessage() {
        return sucessMessage;
    }

    public void setSucessMessage(int sucessMessage) {
        this.sucessMessage = sucessMessage;
    }

    public int getRemainingOfflineUsage() {
        return remainingOfflineUsage;
    }

    public void setRemainingOfflineUsage(int remainingOfflineUsage) {
        this.remainingOfflineUsage = remainingOfflineUsage;
    }
}
