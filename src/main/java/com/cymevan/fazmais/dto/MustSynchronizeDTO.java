/*
 * Carries a yes/no synchronization decision together with a count of remaining offline uses. Both
 * are primitives, so an untouched instance reads false and 0.
 */
package com.cymevan.fazmais.dto;

public class MustSynchronizeDTO {
    private boolean isToSynchronize;
    private int remainingOfflineUsage;

    public boolean isToSynchronize() {
        return isToSynchronize;
    }

    public void setToSynchronize(boolean toSynchronize) {
        isToSynchronize = toSynchronize;
    }

    public int getRemainingOfflineUsage() {
        return remainingOfflineUsage;
    }

    public void setRemainingOfflineUsage(int remainingOfflineUsage) {
        this.remainingOfflineUsage = remainingOfflineUsage;
    }
}
