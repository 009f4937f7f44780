/*
 * Keeps the current connection, scan, OTA and CS-block-read states in static fields shared by the
 * whole package, each with a getter and setter. Setters are package-private, so only package code
 * can change a state, while any class can read it. Each state enum pairs its constants with a
 * fixed int index that valueOf() returns, and the CS block enum can also step to its next key.
 */
package com.brirafen.gd.OTAU;

/**
 * Class for holding states of various OTAU operations.
 */
public class State {
    /**
     * All four fields start as null until a setter is called, so getters can return null before
     * the first update.
     */
    private static ConnectionState mConnectionState;
    private static ScanState mScanState;
    private static OtaState mOtaState;
    private static ReadCsBlockState mReadCsBlockState;

    static void setState(ConnectionState state) {
        mConnectionState = state;
    }

    public static ConnectionState getState() {
        return mConnectionState;
    }

    static void setScanState(ScanState state) {
        mScanState = state;
    }

    public static ScanState getScanState() {
        return mScanState;
    }

    /**
     * The OTA state accessors are synchronized on the State class, unlike the other three pairs,
     * so OTA state reads and writes from different threads are serialized.
     */
    static synchronized void setOtaState(OtaState state) {
        mOtaState = state;
    }

    public static synchronized OtaState getOtaState() {
        return mOtaState;
    }

    static void setReadCsBlockState(ReadCsBlockState state) {
        mReadCsBlockState = state;
    }

    public static ReadCsBlockState getReadCsBlockState() {
        return mReadCsBlockState;
    }

    /**
     * Enum for defining different states for the OTAU connection process.
     */
    public enum ConnectionState {
        STATE_INVALID(0),
        STATE_INIT(1),
        STATE_IDLE(2),
        STATE_CONNECTING(3),
        STATE_CONNECTED(4),
        STATE_DISCONNECTING(5),
        STATE_CANCEL_CONNECTING(6);
        private final int index;

        ConnectionState(int index) {
            this.index = index;
        }

        /**
         * This no-argument instance method returns the explicit index. It is separate from the
         * static valueOf(String) that every enum has.
         */
        public int valueOf() {
            return index;
        }


    }

    /**
     * Enum for defining different states for the OTAU scan process.
     */
    public enum ScanState {
        STATE_SCAN_IDLE(0),
        STATE_SCAN_SCANNING(1),
        STATE_SCAN_CANCEL(2);
        private final int index;

        ScanState(int index) {
            this.index = index;
        }

        public int valueOf() {
            return index;
        }

    }

    /**
     * Enum for defining different states for the OTAU process.
     */
    public enum OtaState {
        /**
         * These indices equal the declaration order, 0 through 29, so index and ordinal agree
         * here.
         */
        STATE_OTA_IDLE(0),
        STATE_OTA_INIT_READ_DATABASE(1),
        STATE_OTA_INIT_READ_VERSION(2),
        STATE_OTA_INIT_CONFIGURING_CCD(3),
        STATE_OTA_INIT_READ_BT_ADDRESS(4),
        STATE_OTA_INIT_READ_XTAL_TRIM(5),
        STATE_OTA_INIT_READ_CHALLENGE(6),
        STATE_OTA_INIT_READ_CURRENT_APP(7),
        STATE_OTA_INIT_SET_CURRENT_APP(8),
        STATE_OTA_DATA_TRANSFER(9),
        STATE_OTA_PAUSE_DATA_TRANSFER(10),
        STATE_OTA_RESET_TRANSFER_CTRL(11),
        STATE_OTA_ABORT_DATA_TRANSFER(12),
        STATE_OTA_SET_MODE(13),
        STATE_OTA_SET_CURRENT_APP(14),
        STATE_OTA_GET_CURRENT_APP(15),
        STATE_OTA_WRITE_RESPONSE(16),
        STATE_OTA_SET_TRANSFER_CTRL(17),
        STATE_OTA_SET_TRANSFER_COMPLETE(18),
        STATE_OTA_INIT_READ_IDENTITY_ROOT(19),
        STATE_OTA_INIT_READ_ENCRYPTION_ROOT(20),
        STATE_OTA_INIT_READ_BT_ADDRES_FROM_BL(21),
        STATE_OTA_INIT_READ_XTAL_TRIM_FROM_BL(22),
        STATE_OTA_INIT_READ_IDENTITY_ROOT_FROM_BL(23),
        STATE_OTA_INIT_READ_ENCRPTION_APP_FROM_BL(24),
        STATE_OTA_INIT_READ_CS_BLOCK(25),
        STATE_OTA_READ_CS_BLOCK(26),
        STATE_OTA_READ_CS_BLOCK_PENDING(27),
        STATE_OTA_REFRESH_ATTRIBUTES(28),
        STATE_OTA_RECONNECT_GATT(29);
        private final int index;

        OtaState(int index) {
            this.index = index;
        }

        public int valueOf() {
            return index;
        }


    }



    /**
     * Enum for defining different states for the CS Block read process.
     */
    public enum ReadCsBlockState {
        /**
         * These indices are not contiguous: they jump from 2 to 17. Use valueOf() for the key
         * number, not ordinal().
         */
        READ_CS_BLOCK_BUILD_ID(0),
        READ_CS_BLOCK_BT_ADDRESS(1),
        READ_CS_BLOCK_XLST(2),
        READ_CS_BLOCK_IDENTITY_ROOT(17),
        READ_CS_BLOCK_ENCRYPTION_ROOT(18);
        private int index;

        ReadCsBlockState(int index) {
            this.index = index;
        }

        public int valueOf() {
            return index;
        }

        /**
         * Moves by declaration order, not by index. For example, READ_CS_BLOCK_XLST (2) gives
         * READ_CS_BLOCK_IDENTITY_ROOT (17), and READ_CS_BLOCK_ENCRYPTION_ROOT, the last constant,
         * gives null.
         */
        public ReadCsBlockState getNext() {
            return ((this.ordinal() < values().length - 1)) ? values()[this.ordinal() + 1] : null;
        }
    }

}
