/*
 * Holds an update id and two flags telling whether firmware or the app should be updated. Each
 * flag can be set from a boolean or from an int code.
 */
package com.cymevan.fazmais.models;

public class Update {
    private Integer updateId;
    private boolean shouldUpdateFirmware;
    private boolean shouldUpdateApp;

    public void setUpdateId(Integer updateId) {
        this.updateId = updateId;
    }

    public boolean isShouldUpdateFirmware() {
        return shouldUpdateFirmware;
    }

    public void setShouldUpdateFirmware(boolean shouldUpdateFirmware) {
        this.shouldUpdateFirmware = shouldUpdateFirmware;
    }

    /**
     * Only exactly 1 yields true. For example, 0, 2 and -1 all give false.
     */
    public void setShouldUpdateFirmware(int shouldUpdateFirmware) {
        if (shouldUpdateFirmware == 1) {
            this.shouldUpdateFirmware = true;
        } else {
            this.shouldUpdateFirmware = false;
        }
    }

    public boolean isShouldUpdateApp() {
        return shouldUpdateApp;
    }

    public void setShouldUpdateApp(boolean shouldUpdateApp) {
        this.shouldUpdateApp = shouldUpdateApp;
    }

    /**
     * The same rule applies here: only 1 maps to true, and every other value clears the flag.
     */
    public void setShouldUpdateApp(int shouldUpdateApp) {
        if (shouldUpdateApp == 1) {
            this.shouldUpdateApp = true;
        } else {
            this.shouldUpdateApp = false;
        }
    }

}
