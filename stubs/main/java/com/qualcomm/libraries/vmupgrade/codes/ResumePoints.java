/*
 * Replacement for the Qualcomm VM upgrade library's resume points (not served by any registry), written from the
 * app's callers: the steps of a GAIA upgrade, from which an interrupted one goes on.
 */
package com.qualcomm.libraries.vmupgrade.codes;

public class ResumePoints {

    public static final int DATA_TRANSFER = 0;
    public static final int VALIDATION = 1;
    public static final int TRANSFER_COMPLETE = 2;
    public static final int IN_PROGRESS = 3;
    public static final int COMMIT = 4;

    private static final String[] LABELS = {"Data transfer", "Validation", "Transfer complete", "In progress", "Commit"};

    public static String getLabel(int step) {
        return step >= 0 && step < LABELS.length ? LABELS[step] : "Unknown step " + step;
    }
}
