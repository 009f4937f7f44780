/*
 * Callbacks a screen implements to follow a stick update. OtaUpdateManager calls
 * onConnectionStateUpdate, onOtaProgressUpdate and onOtauEnabled itself, from its GATT callbacks
 * or request methods; the others are left to OtaMessageHandler.
 */
package com.brirafen.gd.OTAU;

/**
 * What an over-the-air update of a 1010 stick reports to its screen, through OtaMessageHandler.
 */
public interface IOtaMessageListener {
    void onBtAddressUpdate(String btAddress);

    void onCrystalTrimUpdate(int trim);

    void onIdentityRootUpdate(String identityRoot);

    void onEncryptionRootUpdate(String encryptionRoot);

    void onCsrOtaVersionUpdate(String version);

    void onSoftwareVersionUpdate(String version);

    void onBootloaderVersionUpdate(String version);

    void onApplicationVersionUpdate(String version);

    void onOtaMessageUpdate(int messageId);

    /** 2 connected, 3 disconnected, -1 failed. */
    void onConnectionStateUpdate(int status);

    void onOtaStateUpdate(State.OtaState state);

    /**
     * OtaUpdateManager passes a percentage as pos. For example, 2 of 3 chunks sent gives pos 66,
     * with total 3 and sent 2.
     */
    void onOtaProgressUpdate(int pos, int total, int sent);

    void onBondStateUpdate(int state);

    void onOtaTransferControlStatus(short status);

    void onCsBlockData(byte[] data);

    void onOtauEnabled(boolean success);

    void onOtauStarted();
}
