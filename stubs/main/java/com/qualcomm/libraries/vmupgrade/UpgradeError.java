/*
 * Replacement for the Qualcomm VM upgrade library's error report (not served by any registry), written from the
 * app's callers: what went wrong during a GAIA upgrade.
 */
package com.qualcomm.libraries.vmupgrade;

public class UpgradeError {

    public static final int DEVICE_ERROR = 1;
    public static final int FILE_ERROR = 2;
    public static final int WRONG_DATA_PARAMETER = 3;

    private final int type;
    private final int code;

    public UpgradeError(int type, int code) {
        this.type = type;
        this.code = code;
    }

    public int getError() {
        return type;
    }

    public int getReturnCode() {
        return code;
    }

    @Override
    public String toString() {
        return "UpgradeError " + type + " (" + code + ")";
    }
}
