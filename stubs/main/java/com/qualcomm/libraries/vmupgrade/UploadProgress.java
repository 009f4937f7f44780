/*
 * Replacement for the Qualcomm VM upgrade library's progress report (not served by any registry), written from the
 * app's callers: how much of the file a GAIA upgrade has sent, and for how long.
 */
package com.qualcomm.libraries.vmupgrade;

public class UploadProgress {

    private final double percentage;
    private long time;

    public UploadProgress(double percentage) {
        this.percentage = percentage;
    }

    public double getPercentage() {
        return percentage;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
