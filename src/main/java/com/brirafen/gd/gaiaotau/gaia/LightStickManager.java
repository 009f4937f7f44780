/*
 * Builds framed byte commands for a light stick and hands each one to a LightStickManagerListener,
 * which owns the transport. From GaiaManager only the hooks are used: GAIA sending is disabled and
 * incoming bytes are relayed to the same listener. Many frames put 0xff around a command byte, a
 * length byte and a payload, and several commands come in legacy/New pairs that differ only in the
 * command byte. The concert-control builders slice a comma-separated control string by the
 * product's '#'-separated control_format, which is looked up by connected model and group name.
 * setSeatData must run before requestC9 with concert data, because that packet carries the seat.
 * The image transfers send fixed-size chunks and reset shared counters.
 */
package com.brirafen.gd.gaiaotau.gaia;

import android.content.Context;
import android.util.Log;

import com.brirafen.gd.Helper.GeneralHelper;
import com.brirafen.gd.Helper.ServerSettingParser;
import com.brirafen.gd.Stadium.StadiumActivity;
import com.qualcomm.libraries.gaia.GaiaManager;
import com.qualcomm.libraries.gaia.packets.GaiaPacket;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Holds no connection of its own. Each request method builds a fresh byte array and, when
 * mListener is set, passes it to mListener.sendLightStickPacket with requestAcknowledgment false,
 * ignoring the returned boolean. When mListener is null, the packet is built and dropped without
 * any error.
 */
public class LightStickManager extends GaiaManager {
    private static final String TAG = "LightStickManager";
    /**
     * Final and possibly null. Every send path checks it, so a null listener turns all requests
     * into silent no-ops.
     */
    private final LightStickManagerListener mListener;
    /**
     * Used only to reach the GeneralHelper instance when the concert-control builders look up the
     * connected model and group name.
     */
    private final Context mContext;

    /**
     * Implemented by whoever owns the light stick link. sendLightStickPacket receives finished
     * frames from this class, and onReceiveLightStickPacket receives bytes relayed by this class's
     * method of the same name.
     */
    public interface LightStickManagerListener {
        boolean sendLightStickPacket(byte[] packet, boolean requestAcknowledgment);

        void onReceiveLightStickPacket(byte[] packet);
    }

    /**
     * Default 0, so requestC9 with concert data sends zeros for the seat until setSeatData has
     * run; no other method reads these fields.
     */
    private int sector = 0, row = 0, seat = 0;

    /**
     * The listener and context are stored as given; neither is checked for null here.
     */
    public LightStickManager(LightStickManagerListener listener, Context context) {
        super(0);
        mListener = listener;
        mContext = context;
    }

    /**
     * Stores the values without range checks. requestC9(ConcertAllData) casts each one to a byte
     * later, so a sector of 300 wraps to 44.
     */
    public void setSeatData(int sector, int row, int seat){
        this.sector = sector;
        this.row = row;
        this.seat = seat;
    }


    /**
     * 배터리 전류 확인
     */
    public void requestBatteryB2() {
        // Four-byte frame with an empty payload: start 0xff, command 0x16, length 0, end 0xff.
        // requestBattery16 builds the same bytes.
        byte[] batteryPacket = new byte[4];
        batteryPacket[0] = (byte)0xff;
        batteryPacket[1] = (byte)0x16;
        batteryPacket[2] = (byte)0x00;
        batteryPacket[3] = (byte)0xff;

        if (mListener != null) {
            mListener.sendLightStickPacket(batteryPacket, false);
        }
    }

    /**
     * 배터리 전류 확인
     */
    public void requestBattery16() {
        byte[] batteryPacket = new byte[4];
        batteryPacket[0] = (byte)0xff;
        batteryPacket[1] = (byte)0x16;
        batteryPacket[2] = (byte)0x00;
        batteryPacket[3] = (byte)0xff;

        if (mListener != null) {
            mListener.sendLightStickPacket(batteryPacket, false);
        }
    }

    /**
     * 본딩, 디바이스 Control Table 값을 초기화 요청
     */
    public void requestInitDeviceB3() {
        // Empty-payload frame with command 0x17; requestInitDevice17 builds the same four bytes.
        byte[] clearPacket = new byte[4];
        clearPacket[0] = (byte)0xff;
        clearPacket[1] = (byte)0x17;
        clearPacket[2] = (byte)0x00;
        clearPacket[3] = (byte)0xff;

        if (mListener != null) {
            mListener.sendLightStickPacket(clearPacket, false);
        }
    }

    /**
     * 본딩, 디바이스 Control Table 값을 초기화 요청
     */
    public void requestInitDevice17() {
        byte[] clearPacket = new byte[4];
        clearPacket[0] = (byte)0xff;
        clearPacket[1] = (byte)0x17;
        clearPacket[2] = (byte)0x00;
        clearPacket[3] = (byte)0xff;

        if (mListener != null) {
            mListener.sendLightStickPacket(clearPacket, false);
        }
    }

    /**
     * 펌웨어 버전 요청
     */
    public void requestFirmwareVersionB4() {
        // Command 0x18 with a zero length byte; requestFirmwareVersion18 builds the same six-byte
        // array.
        byte[] firmwareVersionPacket = new byte[6];
        firmwareVersionPacket[0] = (byte)0xff;
        firmwareVersionPacket[1] = (byte)0x18;
        firmwareVersionPacket[2] = (byte)0x00;
        firmwareVersionPacket[3] = (byte)0xff;

        if (mListener != null) {
            mListener.sendLightStickPacket(firmwareVersionPacket, false);
        }
    }


    /**
     * 펌웨어 버전 요청
     */
    public void requestFirmwareVersion18() {
        byte[] firmwareVersionPacket = new byte[6];
        firmwareVersionPacket[0] = (byte)0xff;
        firmwareVersionPacket[1] = (byte)0x18;
        firmwareVersionPacket[2] = (byte)0x00;
        firmwareVersionPacket[3] = (byte)0xff;

        if (mListener != null) {
            mListener.sendLightStickPacket(firmwareVersionPacket, false);
        }
    }

    /**
     * 펌웨어 버전과 자리 정보를 요청
     */
    public void requestFirmwareVersionAndSeatB7() {
        // Empty-payload frame with command 0x21, identical to requestFirmwareVersionAndSeat21.
        byte[] firmwareVersionAndSeatPacket = new byte[4];
        firmwareVersionAndSeatPacket[0] = (byte)0xff;
        firmwareVersionAndSeatPacket[1] = (byte)0x21;
        firmwareVersionAndSeatPacket[2] = (byte)0x00;
        firmwareVersionAndSeatPacket[3] = (byte)0xff;

        if (mListener != null) {
            mListener.sendLightStickPacket(firmwareVersionAndSeatPacket, false);
        }
    }

    /**
     * 펌웨어 버전과 자리 정보를 요청
     */
    public void requestFirmwareVersionAndSeat21() {
        byte[] firmwareVersionAndSeatPacket = new byte[4];
        firmwareVersionAndSeatPacket[0] = (byte)0xff;
        firmwareVersionAndSeatPacket[1] = (byte)0x21;
        firmwareVersionAndSeatPacket[2] = (byte)0x00;
        firmwareVersionAndSeatPacket[3] = (byte)0xff;

        if (mListener != null) {
            mListener.sendLightStickPacket(firmwareVersionAndSeatPacket, false);
        }
    }

    /**
     * 주파수 변경 요청
     * @param frequencyPosition 주파수 번호
     */
    public void requestFrequencyChange(int frequencyPosition) {
        Log.d(TAG, "주파수 변경 요청 : " + frequencyPosition);
        byte[] frequencyChangePacket = new byte[5];
        frequencyChangePacket[0] = (byte)0xff;
        frequencyChangePacket[1] = (byte)0xea;
        frequencyChangePacket[2] = (byte)0x01;
        // Only the low 8 bits of frequencyPosition are kept, so 256 is sent as 0 and -1 as 0xff.
        // The length byte at index 2 is fixed at 1 for this single payload byte.
        frequencyChangePacket[3] = (byte)frequencyPosition;
        frequencyChangePacket[4] = (byte)0xff;

        if (mListener != null) {
            mListener.sendLightStickPacket(frequencyChangePacket, false);
        }
    }

    /**
     * LED 끄기
     */
    public void requestLedOff() {
        // Legacy LED-off frame with command 0xa2. The legacy/New pairs below follow the same
        // pattern, swapping a high command for a low one: 0xa3/0x13 for brightness, 0xa4/0x14 for
        // the effect frames and 0xa5/0x15 in the LED-on pair.
        byte[] ledOffPacket = new byte[4];
        ledOffPacket[0] = (byte)0xff;
        ledOffPacket[1] = (byte)0xa2;
        ledOffPacket[2] = (byte)0x00;
        ledOffPacket[3] = (byte)0xff;

        if (mListener != null) {
            mListener.sendLightStickPacket(ledOffPacket, false);
        }
    }

    /**
     * LED 끄기
     */
    public void requestLedOffNew() {
        // New LED-off command 0x12, otherwise byte-for-byte the same as requestLedOff.
        byte[] ledOffPacket = new byte[4];
        ledOffPacket[0] = (byte)0xff;
        ledOffPacket[1] = (byte)0x12;
        ledOffPacket[2] = (byte)0x00;
        ledOffPacket[3] = (byte)0xff;

        if (mListener != null) {
            mListener.sendLightStickPacket(ledOffPacket, false);
        }
    }

    /**
     * 색상 설정
     * @param colorIndex 색상 Index
     */
    public void requestSetColorA5(int colorIndex) {
        // colorIndex is truncated to its low 8 bits. requestSetColor15 produces exactly the same
        // six bytes.
        byte[] setColorPacket = new byte[6];
        setColorPacket[0] = (byte)0xff; // 시작 문자
        setColorPacket[1] = (byte)0x15; // CMD
        setColorPacket[2] = (byte)0x02; // Length
        setColorPacket[3] = (byte)colorIndex; // 색상 Index
        setColorPacket[4] = (byte)0x02; // 애니메이션 Index. 색상 설정에서는 TwinKle 0x02 고정, 나머지 색상 0x00 고정
        setColorPacket[5] = (byte)0xff; // 끝 문자

        if (mListener != null) {
            mListener.sendLightStickPacket(setColorPacket, false);
        }
    }

    /**
     * 색상 설정
     * @param colorIndex 색상 Index
     */
    public void requestSetColor15(int colorIndex) {
        byte[] setColorPacket = new byte[6];
        setColorPacket[0] = (byte)0xff; // 시작 문자
        setColorPacket[1] = (byte)0x15; // CMD
        setColorPacket[2] = (byte)0x02; // Length
        setColorPacket[3] = (byte)colorIndex; // 색상 Index
        setColorPacket[4] = (byte)0x02; // 애니메이션 Index. 색상 설정에서는 TwinKle 0x02 고정, 나머지 색상 0x00 고정
        setColorPacket[5] = (byte)0xff; // 끝 문자

        if (mListener != null) {
            mListener.sendLightStickPacket(setColorPacket, false);
        }
    }

    /**
     *  디바이스 등록 요청
     */
    public void requestRegisterDeviceAD() {
        // Three-byte payload whose first byte is 0x01, followed by two zeros.
        // requestRegisterDeviceConfirmAD sends the same frame with 0x02 and two caller-supplied
        // bytes in those slots.
        byte[] registerPacket = new byte[7];
        registerPacket[0] = (byte)0xff;
        registerPacket[1] = (byte)0xad;
        registerPacket[2] = (byte)0x03; // length
        registerPacket[3] = (byte)0x01;
        registerPacket[4] = (byte)0x00;
        registerPacket[5] = (byte)0x00;
        registerPacket[6] = (byte)0xff;

        if (mListener != null) {
            mListener.sendLightStickPacket(registerPacket, false);
        }
    }


    /**
     *  디바이스 등록 요청
     */
    public void requestRegisterDeviceConfirmAD(int gtIdFirst, int gtIdSecond) {
        byte[] registerPacket = new byte[7];
        registerPacket[0] = (byte)0xff;
        registerPacket[1] = (byte)0xad;
        registerPacket[2] = (byte)0x03; // length
        registerPacket[3] = (byte)0x02;
        // Each id keeps only its low 8 bits, so a gtIdFirst of 258 is sent as 0x02.
        registerPacket[4] = (byte)gtIdFirst;
        registerPacket[5] = (byte)gtIdSecond;
        registerPacket[6] = (byte)0xff;

        // Builds a hex dump for the log in which each byte becomes two uppercase digits plus a
        // space, with negative bytes shown unsigned, so 0xff prints as "FF ". The capacity
        // argument only sizes the builder initially.
        StringBuilder hexString = new StringBuilder(registerPacket.length);
        for (int i = 0; i < registerPacket.length; i++) {
            hexString.append(String.format("%02X ", registerPacket[i]));
        }
        Log.d("LightStickManager > 문자열", "send requestRegisterDeviceConfirmAD = " + hexString.toString());
        if (mListener != null) {
            mListener.sendLightStickPacket(registerPacket, false);
        }
    }

    /**
     * Empty-payload frame with command 0xc3. requestC6, requestC8, requestCA and requestCE below
     * differ only in that command byte.
     */
    public void requestC3() {
        byte[] registerPacket = new byte[4];
        registerPacket[0] = (byte)0xff;
        registerPacket[1] = (byte)0xc3;
        registerPacket[2] = (byte)0x00;
        registerPacket[3] = (byte)0xff;

        if (mListener != null) {
            mListener.sendLightStickPacket(registerPacket, false);
        }
    }
    public void requestC6() {
        byte[] registerPacket = new byte[4];
        registerPacket[0] = (byte)0xff;
        registerPacket[1] = (byte)0xc6;
        registerPacket[2] = (byte)0x00;
        registerPacket[3] = (byte)0xff;

        if (mListener != null) {
            mListener.sendLightStickPacket(registerPacket, false);
        }
    }
    public void requestC8() {
        byte[] registerPacket = new byte[4];
        registerPacket[0] = (byte)0xff;
        registerPacket[1] = (byte)0xc8;
        registerPacket[2] = (byte)0x00;
        registerPacket[3] = (byte)0xff;

        if (mListener != null) {
            mListener.sendLightStickPacket(registerPacket, false);
        }
    }
    public void requestCA() {
        byte[] registerPacket = new byte[4];
        registerPacket[0] = (byte)0xff;
        registerPacket[1] = (byte)0xca;
        registerPacket[2] = (byte)0x00;
        registerPacket[3] = (byte)0xff;

        if (mListener != null) {
            mListener.sendLightStickPacket(registerPacket, false);
        }
    }

    public void requestCE() {
        byte[] registerPacket = new byte[4];
        registerPacket[0] = (byte)0xff;
        registerPacket[1] = (byte)0xce;
        registerPacket[2] = (byte)0x00;
        registerPacket[3] = (byte)0xff;

        if (mListener != null) {
            mListener.sendLightStickPacket(registerPacket, false);
        }
    }

    /**
     * Thin wrapper over Arrays.copyOfRange, with startIndex inclusive and endIndex exclusive. An
     * endIndex past the array pads the result with nulls, a startIndex beyond the length throws
     * ArrayIndexOutOfBoundsException, and a startIndex greater than endIndex throws
     * IllegalArgumentException. The concert-control and E7–EE builders take their slices through
     * it.
     */
    public String[] subArray(String[] array, int startIndex, int endIndex) {
        return Arrays.copyOfRange(array, startIndex, endIndex);
    }

    /**
     * Static helper that puts prefix first, then the low 8 bits of each list value, so prefix 0x10
     * with [1, 300] gives {0x10, 0x01, 0x2C}. A null or empty list yields the one-byte array
     * {prefix}, and a null element throws on unboxing.
     */
    public static byte[] convertListToByteArray(List<Integer> list, byte prefix) {
        if (list == null || list.isEmpty()) {
            return new byte[]{prefix};
        }

        byte[] byteArray = new byte[list.size() + 1]; // +1 for the prefix byte

        // Set the first byte as the prefix
        byteArray[0] = prefix;

        // Convert the list to a byte array
        for (int i = 0; i < list.size(); i++) {
            int value = list.get(i);
            byteArray[i + 1] = (byte) value; // Start from index 1
        }

        return byteArray;
    }

    /**
     * Logs the whole array on one line as uppercase two-digit hex values separated by spaces,
     * under the tag ByteArray. request33 calls it just before sending.
     */
    public void logByteArray(byte[] byteArray) {
        StringBuilder hexString = new StringBuilder();

        for (byte b : byteArray) {
            hexString.append(String.format("%02X ", b));
        }

        // 로그로 출력
        Log.d("ByteArray", hexString.toString());
    }

    /**
     * The layout is 0xff, 0x33, entry count, 0xff, repeat, the entries, then 0xff, so three
     * entries give a 9-byte packet. The count byte covers only the list entries, not the 0xff and
     * repeat bytes before them. A null list throws at size(), and each entry keeps only its low 8
     * bits.
     */
    public void request33( int repeat, List<Integer> list) {

        int datasize = list.size();

        byte[] registerPacket = new byte[6+datasize];
        registerPacket[0] = (byte)0xff;
        registerPacket[1] = (byte)0x33;
        // A list of more than 255 entries wraps in this byte (256 is sent as 0), while the packet
        // itself still carries every entry.
        registerPacket[2] = (byte)datasize;
        registerPacket[3] = (byte)0xff;
        registerPacket[4] = (byte)repeat;

        for(int i=5;i<5+datasize ; i++){
            registerPacket[i] = (byte)list.get(i-5).intValue();
        }

        registerPacket[5+datasize] = (byte)0xff;

        logByteArray(registerPacket);

        if (mListener != null) {
            mListener.sendLightStickPacket(registerPacket, false);
        }
    }

    /**
     * Sends the first control block. It splits the concert's original control string on commas and
     * reorders it through ServerSettingParser.orderingControlData, using the date index and the
     * flag from the last control_format field. It then takes the first format[1] entries.
     */
    public void requestC5(StadiumActivity.ConcertAllData concertData) {
        // String.split drops trailing empty fields, so "1,2,," yields two entries. A shorter array
        // than the slices expect leads to null padding and then a NumberFormatException during
        // parsing.
        String[] data = concertData.getControlDataOrignal().split(",");
        String model = GeneralHelper.getInstance(mContext).connectedModelName.valueOf();
        String group = GeneralHelper.getInstance(mContext).getKPOPGroupName();
        // Keyed by the KPOP group name and the connected model name. The map must hold a String
        // under control_format, or the cast or the split below fails.
        HashMap<String, Object> mapData = ServerSettingParser.getInstance().getProductSetting(group, model);
        String[] newData;
        Integer startIndex;
        String[] controlData;
        byte[] registerPacket;
        // A null or empty settings map skips the send entirely, and no error reaches the caller.
        if ( mapData!=null && mapData.size() > 0 ) {
            // Worked example with "0#10#5#8#3#1": requestC5 takes entries 0–9 (10 values),
            // requestC7 takes 10–14, requestC9 takes 15–22, requestCC takes 23–25, and
            // orderingControlData gets true. Every field read here must parse as an integer, or
            // Integer.parseInt throws.
            String[] format = ((String) mapData.get("control_format")).split("#");
            startIndex = Integer.parseInt(format[0]);
            // The boolean passed on is true only when the last '#' field parses to exactly 1; the
            // date index is cast to a byte first.
            newData = ServerSettingParser.getInstance().orderingControlData(data, (byte) concertData.getDateIndex(),Integer.parseInt(format[format.length-1]) == 1 ? true : false);
            // Arrays.copyOfRange pads with nulls when format[1] exceeds the reordered data, and
            // Integer.parseInt then throws NumberFormatException on the first null.
            controlData = subArray(newData, 0, Integer.parseInt(format[1]));
            registerPacket = new byte[4 + controlData.length];
            registerPacket[0] = (byte)0xff;
            registerPacket[1] = (byte)0xc5;
            // The length byte is the entry count, so the frame is the count plus four bytes;
            // counts above 255 wrap in this byte.
            registerPacket[2] = (byte)controlData.length;
            for(int i=0;controlData.length>i; i++ ) {
                // Each entry must be a decimal integer, and only its low 8 bits are sent, so "300"
                // becomes 0x2C and "-1" becomes 0xff. The payload starts at index 3, right after
                // the length byte.
                registerPacket[i+3] = (byte)Integer.parseInt(controlData[i]);
            }
            registerPacket[3+controlData.length] = (byte)0xff;

            if (mListener != null) {
                mListener.sendLightStickPacket(registerPacket, false);
            }
        }
    }
    /**
     * Builds the same C5 frame as the ConcertAllData overload but takes the date index and the
     * comma-separated control string directly instead of reading them from concert data.
     */
    public void requestC5(int date, String sendData) {

        String[] data = sendData.split(",");
        String model = GeneralHelper.getInstance(mContext).connectedModelName.valueOf();
        String group = GeneralHelper.getInstance(mContext).getKPOPGroupName();
        HashMap<String, Object> mapData = ServerSettingParser.getInstance().getProductSetting(group, model);
        String[] newData;
        Integer startIndex;
        String[] controlData;
        byte[] registerPacket;
        if ( mapData!=null && mapData.size() > 0 ) {
            String[] format = ((String) mapData.get("control_format")).split("#");
            startIndex = Integer.parseInt(format[0]);
            newData = ServerSettingParser.getInstance().orderingControlData(data, (byte)date, Integer.parseInt(format[format.length-1]) == 1 ? true : false);
            controlData = subArray(newData, 0, Integer.parseInt(format[1]));
            registerPacket = new byte[4 + controlData.length];
            registerPacket[0] = (byte)0xff;
            registerPacket[1] = (byte)0xc5;
            registerPacket[2] = (byte)controlData.length;
            for(int i=0;controlData.length>i; i++ ) {
                registerPacket[i+3] = (byte)Integer.parseInt(controlData[i]);
            }
            registerPacket[3+controlData.length] = (byte)0xff;

            if (mListener != null) {
                mListener.sendLightStickPacket(registerPacket, false);
            }
        }
    }
    /**
     * Sends the second control block with command 0xc7. After the same lookup and reordering, it
     * takes format[2] entries starting right after the first format[1] entries used by requestC5.
     */
    public void requestC7(StadiumActivity.ConcertAllData concertData) {
        String[] data = concertData.getControlDataOrignal().split(",");
        String model = GeneralHelper.getInstance(mContext).connectedModelName.valueOf();
        String group = GeneralHelper.getInstance(mContext).getKPOPGroupName();
        HashMap<String, Object> mapData = ServerSettingParser.getInstance().getProductSetting(group, model);
        String[] newData;
        Integer startIndex;
        String[] controlData;
        byte[] registerPacket;
        if ( mapData!=null && mapData.size() > 0 ) {
            startIndex = concertData.getDateIndex();
            String[] format = ((String) mapData.get("control_format")).split("#");
            startIndex = Integer.parseInt(format[0]);
            newData = ServerSettingParser.getInstance().orderingControlData(data, (byte)concertData.getDateIndex(), Integer.parseInt(format[format.length-1]) == 1 ? true : false);
            // The packet comes out at format[2] + 4 bytes, which is 9 when that field is 5. Both
            // bounds come from control_format, so a non-numeric field throws NumberFormatException
            // before any send.
            controlData = subArray(newData, Integer.parseInt(format[1]), Integer.parseInt(format[1])+Integer.parseInt(format[2]));
            registerPacket = new byte[4 + controlData.length];
            registerPacket[0] = (byte)0xff;
            registerPacket[1] = (byte)0xc7;
            registerPacket[2] = (byte)controlData.length;
            for(int i=0;controlData.length>i; i++ ) {
                registerPacket[i+3] = (byte)Integer.parseInt(controlData[i]);
            }
            registerPacket[3+controlData.length] = (byte)0xff;


            if (mListener != null) {
                Log.d("LightStickManager >  보내는 문자열1", registerPacket.toString());

                mListener.sendLightStickPacket(registerPacket, false);
            }
        }
    }
    /**
     * Overload of requestC7 that takes the date index and the raw control string directly; its
     * slice and frame match the ConcertAllData version.
     */
    public void requestC7(int date, String sendData) {

        String[] data = sendData.split(",");
        String model = GeneralHelper.getInstance(mContext).connectedModelName.valueOf();
        String group = GeneralHelper.getInstance(mContext).getKPOPGroupName();
        HashMap<String, Object> mapData = ServerSettingParser.getInstance().getProductSetting(group, model);
        String[] newData;
        Integer startIndex;
        String[] controlData;
        byte[] registerPacket;
        if ( mapData!=null && mapData.size() > 0 ) {
            String[] format = ((String) mapData.get("control_format")).split("#");
            startIndex = Integer.parseInt(format[0]);
            newData = ServerSettingParser.getInstance().orderingControlData(data, (byte)date, Integer.parseInt(format[format.length-1]) == 1 ? true : false);
            controlData = subArray(newData, Integer.parseInt(format[1]), Integer.parseInt(format[1])+Integer.parseInt(format[2]));
            registerPacket = new byte[4 + controlData.length];
            registerPacket[0] = (byte)0xff;
            registerPacket[1] = (byte)0xc7;
            registerPacket[2] = (byte)controlData.length;
            for(int i=0;controlData.length>i; i++ ) {
                registerPacket[i+3] = (byte)Integer.parseInt(controlData[i]);
            }
            registerPacket[3+controlData.length] = (byte)0xff;

            if (mListener != null) {
                mListener.sendLightStickPacket(registerPacket, false);
            }
        }
    }
    /**
     * Sends the third control block with command 0xc9, starting after the first format[1] +
     * format[2] entries and taking format[3] of them. It then overlays fixed and seat bytes before
     * closing the frame.
     */
    public void requestC9(StadiumActivity.ConcertAllData concertData) {
        String[] data = concertData.getControlDataOrignal().split(",");
        String model = GeneralHelper.getInstance(mContext).connectedModelName.valueOf();
        String group = GeneralHelper.getInstance(mContext).getKPOPGroupName();
        HashMap<String, Object> mapData = ServerSettingParser.getInstance().getProductSetting(group, model);

        if ( mapData!=null && mapData.size() > 0 ) {
            String[] newData;
            Integer startIndex;
            String[] controlData;
            byte[] registerPacket;

            String[] format = ((String) mapData.get("control_format")).split("#");
            newData = ServerSettingParser.getInstance().orderingControlData(data, (byte)concertData.getDateIndex(), Integer.parseInt(format[format.length-1]) == 1 ? true : false);
            startIndex = Integer.parseInt(format[0]);
            // The start skips the C5 and C7 blocks. If format[3] runs past the data, copyOfRange
            // pads with nulls and parsing throws.
            int index = Integer.parseInt(format[1]) + Integer.parseInt(format[2]);
            controlData = subArray(newData, index, index + Integer.parseInt(format[3]));

            registerPacket = new byte[4 + controlData.length];
            registerPacket[0] = (byte)0xff;
            registerPacket[1] = (byte)0xc9;
            registerPacket[2] = (byte)controlData.length;
            for(int i=0;controlData.length>i; i++ ) {
                registerPacket[i+3] = (byte)Integer.parseInt(controlData[i]);
            }
            // These fixed indexes overwrite parsed payload entries 3, 6, 7, 8 and 9, since the
            // payload starts at index 3. All five writes land inside the payload only with at
            // least ten control entries. With nine entries, index 12 is the end-marker slot and is
            // replaced by 0xff below; with fewer, the write throws ArrayIndexOutOfBoundsException.
            registerPacket[6] = (byte)0x63;
            // sector and row keep only their low 8 bits. seat is split into hundreds and
            // remainder, so seat 1234 puts 12 at index 11 and 34 at index 12.
            registerPacket[9] = (byte)sector;
            registerPacket[10] = (byte)row;
            registerPacket[11] = (byte)(seat/100);
            registerPacket[12] = (byte)(seat%100);

            // Written last, so the end marker holds even when the overlay above reached index 12.
            registerPacket[3+controlData.length] = (byte)0xff;

            if (mListener != null) {
                mListener.sendLightStickPacket(registerPacket, false);
            }
        }
    }

    /**
     * Unlike the ConcertAllData overload, this one sends the parsed entries unchanged, with no
     * 0x63 or seat overlay.
     */
    public void requestC9(int date, String sendData) {

        String[] data = sendData.split(",");
        String model = GeneralHelper.getInstance(mContext).connectedModelName.valueOf();
        String group = GeneralHelper.getInstance(mContext).getKPOPGroupName();
        HashMap<String, Object> mapData = ServerSettingParser.getInstance().getProductSetting(group, model);
        String[] newData;
        Integer startIndex;
        String[] controlData;
        byte[] registerPacket;
        if ( mapData!=null && mapData.size() > 0 ) {
            String[] format = ((String) mapData.get("control_format")).split("#");
            startIndex = Integer.parseInt(format[0]);
            newData = ServerSettingParser.getInstance().orderingControlData(data, (byte)date, Integer.parseInt(format[format.length-1]) == 1 ? true : false);
            int index = Integer.parseInt(format[1]) + Integer.parseInt(format[2]);
            controlData = subArray(newData, index, index + Integer.parseInt(format[3]));

            registerPacket = new byte[4 + controlData.length];
            registerPacket[0] = (byte)0xff;
            registerPacket[1] = (byte)0xc9;
            registerPacket[2] = (byte)controlData.length;
            for(int i=0;controlData.length>i; i++ ) {
                registerPacket[i+3] = (byte)Integer.parseInt(controlData[i]);
            }

            registerPacket[3+controlData.length] = (byte)0xff;
            if (mListener != null) {
                mListener.sendLightStickPacket(registerPacket, false);
            }
        }
    }

    /**
     * Sends the fourth control block with command 0xcc, taking format[4] entries. control_format
     * needs at least five fields for format[4] to exist; otherwise an
     * ArrayIndexOutOfBoundsException is thrown.
     */
    public void requestCC(StadiumActivity.ConcertAllData concertData) {
        String[] data = concertData.getControlDataOrignal().split(",");
        String model = GeneralHelper.getInstance(mContext).connectedModelName.valueOf();
        String group = GeneralHelper.getInstance(mContext).getKPOPGroupName();
        HashMap<String, Object> mapData = ServerSettingParser.getInstance().getProductSetting(group, model);

        if ( mapData!=null && mapData.size() > 0 ) {
            String[] newData;
            Integer startIndex;
            String[] controlData;
            byte[] registerPacket;
            String[] format = ((String) mapData.get("control_format")).split("#");
            newData = ServerSettingParser.getInstance().orderingControlData(data, (byte)concertData.getDateIndex(), Integer.parseInt(format[format.length-1]) == 1 ? true : false);
            startIndex = Integer.parseInt(format[0]);
            // The offset skips the three earlier blocks by adding their counts.
            int index = Integer.parseInt(format[1]) + Integer.parseInt(format[2]) + Integer.parseInt(format[3]);
            controlData = subArray(newData, index, index + Integer.parseInt(format[4]));
            registerPacket = new byte[4 + controlData.length];
            registerPacket[0] = (byte)0xff;
            registerPacket[1] = (byte)0xcc;
            registerPacket[2] = (byte)controlData.length;
            for(int i=0; controlData.length>i; i++ ) {
                registerPacket[i+3] = (byte)Integer.parseInt(controlData[i]);
            }
            registerPacket[3+controlData.length] = (byte)0xff;

            if (mListener != null) {
                mListener.sendLightStickPacket(registerPacket, false);
            }
        }
    }

    /**
     * Sends a C5-framed packet whose payload is all zeros, so only the slice length matters. That
     * length is format[1] - 1: a field of 10 yields nine zero bytes and a 13-byte packet. A field
     * of 0 makes the end index -1, and copyOfRange throws IllegalArgumentException.
     */
    public void requestZeroC5(StadiumActivity.ConcertAllData concertData) {
        String[] data = concertData.getControlDataOrignal().split(",");
        String model = GeneralHelper.getInstance(mContext).connectedModelName.valueOf();
        String group = GeneralHelper.getInstance(mContext).getKPOPGroupName();
        HashMap<String, Object> mapData = ServerSettingParser.getInstance().getProductSetting(group, model);
        String[] newData;
        Integer startIndex;
        String[] controlData;
        byte[] registerPacket;
        int controlLength;

        if ( mapData!=null && mapData.size() > 0 ) {
            startIndex = concertData.getDateIndex();
            String[] format = ((String) mapData.get("control_format")).split("#");
            startIndex = Integer.parseInt(format[0]);
            newData = ServerSettingParser.getInstance().orderingControlData(data, (byte)concertData.getDateIndex(),Integer.parseInt(format[format.length-1]) == 1 ? true : false);
            controlLength = Integer.parseInt(format[1]);
            startIndex = Integer.parseInt(format[2]);
            controlData = subArray(newData, 0, controlLength-1);
            registerPacket = new byte[4 + controlData.length];
            registerPacket[0] = (byte)0xff;
            registerPacket[1] = (byte)0xc5;
            registerPacket[2] = (byte)controlData.length;
            for(int i=0;controlData.length>i; i++ ) {
                // Payload bytes are set to 0 regardless of the sliced values, so the entries need
                // not parse as integers here.
                registerPacket[i+3] = 0;
            }
            registerPacket[3+controlData.length] = (byte)0xff;
            if (mListener != null) {
                mListener.sendLightStickPacket(registerPacket, false);
            }
        }
    }


    /**
     * Zero-payload C7 frame. The slice starts at format[1] - 1 and spans format[2] entries, so
     * fields 10 and 5 cover indexes 9 to 13 and give five zero bytes. copyOfRange pads past the
     * end, so the length stays format[2] as long as the start lies within the data.
     */
    public void requestZeroC7(StadiumActivity.ConcertAllData concertData) {
        String[] data = concertData.getControlDataOrignal().split(",");
        String model = GeneralHelper.getInstance(mContext).connectedModelName.valueOf();
        String group = GeneralHelper.getInstance(mContext).getKPOPGroupName();
        HashMap<String, Object> mapData = ServerSettingParser.getInstance().getProductSetting(group, model);
        String[] newData;
        Integer startIndex;
        String[] controlData;
        byte[] registerPacket;
        int controlLength;

        if ( mapData!=null && mapData.size() > 0 ) {
            startIndex = concertData.getDateIndex();
            String[] format = ((String) mapData.get("control_format")).split("#");
            startIndex = Integer.parseInt(format[0]);
            newData = ServerSettingParser.getInstance().orderingControlData(data, (byte)concertData.getDateIndex(),Integer.parseInt(format[format.length-1]) == 1 ? true : false);
            controlLength = Integer.parseInt(format[1]);
            startIndex = Integer.parseInt(format[2]);

            controlData = subArray(newData, controlLength-1, (controlLength-1)+startIndex);
            registerPacket = new byte[4 + controlData.length];
            registerPacket[0] = (byte)0xff;
            registerPacket[1] = (byte)0xc7;
            registerPacket[2] = (byte)controlData.length;
            for(int i=0;controlData.length>i; i++ ) {
                registerPacket[i+3] = 0;
            }
            registerPacket[3+controlData.length] = (byte)0xff;
            if (mListener != null) {
                mListener.sendLightStickPacket(registerPacket, false);
            }
        }
    }


    /**
     * Zero-payload C9 frame of format[3] bytes, sliced from format[1] + format[2] - 1. With fields
     * 10, 5 and 8 that covers indexes 14 to 21 and gives eight zeros. No seat overlay is applied
     * here.
     */
    public void requestZeroC9(StadiumActivity.ConcertAllData concertData) {
        String[] data = concertData.getControlDataOrignal().split(",");
        String model = GeneralHelper.getInstance(mContext).connectedModelName.valueOf();
        String group = GeneralHelper.getInstance(mContext).getKPOPGroupName();
        HashMap<String, Object> mapData = ServerSettingParser.getInstance().getProductSetting(group, model);
        String[] newData;
        Integer startIndex;
        String[] controlData;
        byte[] registerPacket;
        int controlLength;

        if ( mapData!=null && mapData.size() > 0 ) {
            startIndex = concertData.getDateIndex();
            String[] format = ((String) mapData.get("control_format")).split("#");
            startIndex = Integer.parseInt(format[0]);
            newData = ServerSettingParser.getInstance().orderingControlData(data, (byte)concertData.getDateIndex(),Integer.parseInt(format[format.length-1]) == 1 ? true : false);
            int index = Integer.parseInt(format[1]) + Integer.parseInt(format[2]);
            controlLength = Integer.parseInt(format[3]);

            controlData = subArray(newData, index-1, (index-1)+controlLength);
            registerPacket = new byte[4 + controlData.length];
            registerPacket[0] = (byte)0xff;
            registerPacket[1] = (byte)0xc9;
            registerPacket[2] = (byte)controlData.length;
            for(int i=0;controlData.length>i; i++ ) {
                registerPacket[i+3] = 0;
            }
            registerPacket[3+controlData.length] = (byte)0xff;
            if (mListener != null) {
                mListener.sendLightStickPacket(registerPacket, false);
            }
        }
    }

    /**
     * LED 켜기
     */
    public void requestLedOn() {
        // Sends two frames in a row: first command 0xa5 with payload 00 01, then command 0xa3 with
        // the single payload byte 0x0a.
        byte[] ledOnPacket = new byte[6];
        ledOnPacket[0] = (byte)0xff;
        ledOnPacket[1] = (byte)0xa5;
        ledOnPacket[2] = (byte)0x02;
        ledOnPacket[3] = (byte)0x00;
        ledOnPacket[4] = (byte)0x01;
        ledOnPacket[5] = (byte)0xff;

        if (mListener != null) {
            mListener.sendLightStickPacket(ledOnPacket, false);
        }

        // Reuses the six-byte array, so the second frame is also six bytes and byte 5 keeps the
        // 0xff from the first. Bytes 0 to 4 match what requestBrightness(10) sends.
        ledOnPacket[0] = (byte)0xff;
        ledOnPacket[1] = (byte)0xa3;
        ledOnPacket[2] = (byte)0x01;
        ledOnPacket[3] = (byte)0x0a;
        ledOnPacket[4] = (byte)0xff;

        if (mListener != null) {
            mListener.sendLightStickPacket(ledOnPacket, false);
        }
    }

    /**
     * LED 켜기
     */
    public void requestLedOnNew() {
        // New-command twin of requestLedOn. The first frame is byte-for-byte what
        // requestColorNew(0) sends. The second reuses the array the same way, with bytes 0 to 4
        // matching requestBrightnessNew(10).
        byte[] ledOnPacket = new byte[6];
        ledOnPacket[0] = (byte)0xff;
        ledOnPacket[1] = (byte)0x15;
        ledOnPacket[2] = (byte)0x02;
        ledOnPacket[3] = (byte)0x00;
        ledOnPacket[4] = (byte)0x01;
        ledOnPacket[5] = (byte)0xff;

        if (mListener != null) {
            mListener.sendLightStickPacket(ledOnPacket, false);
        }

        ledOnPacket[0] = (byte)0xff;
        ledOnPacket[1] = (byte)0x13;
        ledOnPacket[2] = (byte)0x01;
        ledOnPacket[3] = (byte)0x0a;
        ledOnPacket[4] = (byte)0xff;

        if (mListener != null) {
            mListener.sendLightStickPacket(ledOnPacket, false);
        }
    }

    /**
     * PARTY
     */
    public void requestParty(int position) {
        // Effect frame: command 0xa4, length 2, effect selector 0x01, then the caller's position.
        // requestTherapy, requestCandle, requestTwoColor and requestRainbow use the same frame
        // with selectors 0x02, 0x04, 0x05 and 0x06, and their New variants swap 0xa4 for 0x14.
        byte[] partyPacket = new byte[6];
        partyPacket[0] = (byte)0xff;
        partyPacket[1] = (byte)0xa4;
        partyPacket[2] = (byte)0x02;
        partyPacket[3] = (byte)0x01;
        // position is truncated to its low 8 bits.
        partyPacket[4] = (byte)position;
        partyPacket[5] = (byte)0xff;

        if (mListener != null) {
            mListener.sendLightStickPacket(partyPacket, false);
        }
    }

    /**
     * PARTY
     */
    public void requestPartyNew(int position) {
        byte[] partyPacket = new byte[6];
        partyPacket[0] = (byte)0xff;
        partyPacket[1] = (byte)0x14;
        partyPacket[2] = (byte)0x02;
        partyPacket[3] = (byte)0x01;
        partyPacket[4] = (byte)position;
        partyPacket[5] = (byte)0xff;

        if (mListener != null) {
            mListener.sendLightStickPacket(partyPacket, false);
        }
    }

    /**
     * THERAPY
     */
    public void requestTherapy(int position) {
        // Selector 0x02 in the 0xa4 effect frame, with position at index 4.
        byte[] therapyPacket = new byte[6];
        therapyPacket[0] = (byte)0xff;
        therapyPacket[1] = (byte)0xa4;
        therapyPacket[2] = (byte)0x02;
        therapyPacket[3] = (byte)0x02;
        therapyPacket[4] = (byte)position;
        therapyPacket[5] = (byte)0xff;

        if (mListener != null) {
            mListener.sendLightStickPacket(therapyPacket, false);
        }
    }

    /**
     * THERAPY
     */
    public void requestTherapyNew(int position) {
        // Same as requestTherapy but with command 0x14.
        byte[] therapyPacket = new byte[6];
        therapyPacket[0] = (byte)0xff;
        therapyPacket[1] = (byte)0x14;
        therapyPacket[2] = (byte)0x02;
        therapyPacket[3] = (byte)0x02;
        therapyPacket[4] = (byte)position;
        therapyPacket[5] = (byte)0xff;

        if (mListener != null) {
            mListener.sendLightStickPacket(therapyPacket, false);
        }
    }

    /**
     * 투핑 Load 패킷
     * @param imageNum 이미지 번호
     */
    public void requestLoadPacket(int imageNum) {
        // Unlike most frames here, this one has no length byte. imageNum sits directly at index 2,
        // so image numbers above 255 wrap.
        byte[] loadPacket = new byte[4];
        loadPacket[0] = (byte)0xff;
        loadPacket[1] = (byte)0xaa;
        loadPacket[2] = (byte)imageNum;
        loadPacket[3] = (byte)0xff;

        if (mListener != null) {
            mListener.sendLightStickPacket(loadPacket, false);
        }
    }

    /**
     * 투핑 Play 패킷 전송
     * @param rgbAndSpeedData RGB 데이터와 스피드 데이터
     */
    public void requestPlayPacket(String rgbAndSpeedData) {
        // Expects at least seven comma-separated hex fields without a prefix; fewer throws
        // ArrayIndexOutOfBoundsException, and extra fields are ignored. The packet has no length
        // byte, just 0xff, 0xac, the seven values and 0xff.
        String[] dataArray = rgbAndSpeedData.split(",");

        byte[] playPacket = new byte[10];
        playPacket[0] = (byte) 0xff;
        playPacket[1] = (byte) 0xac;
        // Integer.decode parses the field as hex because of the added "0x", so "1A" gives 26 and
        // "1FF" is masked to 0xFF. A field carrying its own sign, such as "-1", throws
        // NumberFormatException because the sign ends up after the prefix.
        playPacket[2] = (byte)(Integer.decode("0x" + dataArray[0]) & 0XFF); // R
        playPacket[3] = (byte)(Integer.decode("0x" + dataArray[1]) & 0XFF); // G
        playPacket[4] = (byte)(Integer.decode("0x" + dataArray[2]) & 0XFF); // B
        playPacket[5] = (byte)(Integer.decode("0x" + dataArray[3]) & 0XFF); // R
        playPacket[6] = (byte)(Integer.decode("0x" + dataArray[4]) & 0XFF); // G
        playPacket[7] = (byte)(Integer.decode("0x" + dataArray[5]) & 0XFF); // B
        playPacket[8] = (byte)(Integer.decode("0x" + dataArray[6]) & 0XFF); // SPEED
        playPacket[9] = (byte) 0xff;

        if (mListener != null) {
            mListener.sendLightStickPacket(playPacket, false);
        }
    }

    /**
     * Reset at the start of each image transfer; its first value is taken when the instance is
     * created.
     */
    long startTime = System.currentTimeMillis();
    /**
     * Counts frames handed to the listener during the current image transfer. Both image methods
     * reset it to 0 first and increment it only when mListener is not null.
     */
    private int sendPacketCount = 0;
    private int receivePacketCount = 0;

    /**
     * Splits imageInfoPacket into 150-byte bodies and sends each as 0xff, 0xa3, imageNum, a
     * sequence number starting at 1, and the body, with no length byte or closing 0xff. For 400
     * bytes, totalPackets is 3: chunks 1 and 2 carry bytes 0–149 and 150–299, and the final chunk
     * carries 300–399. An empty array makes totalPackets 0 and the final start -150, so
     * copyOfRange throws.
     */
    public void requestSaveImagePacket(byte[] imageInfoPacket, int imageNum) {
        startTime = System.currentTimeMillis();
        sendPacketCount = 0;
        receivePacketCount = 0;

        int bodySize = 150;  // 150바이트 단위
        int totalImageSize = imageInfoPacket.length;
        // Ceiling division, so 400 bytes give (400 + 149) / 150 = 3.
        int totalPackets = (totalImageSize + bodySize - 1) / bodySize;

        // Chunk 보내기
        for (int chunkSeq = 1; chunkSeq < totalPackets; chunkSeq++) {
            int start = (chunkSeq - 1) * bodySize;
            int end = start + bodySize;

            byte[] body = java.util.Arrays.copyOfRange(imageInfoPacket, start, end);

            // imageNum and chunkSeq are cast to bytes, so sequence numbers wrap to 0 once an image
            // needs 256 chunks, that is, beyond 38,250 bytes.
            byte[] head = concat(new byte[]{(byte) 0xff, (byte) 0xa3}, new byte[]{(byte) imageNum, (byte) chunkSeq});
            // concat with a single argument returns a fresh copy of the body.
            byte[] tail = concat(body);
            byte[] packet = concat(head, tail);

            // Hexadecimal string으로 변환
            StringBuilder hexString = new StringBuilder(packet.length);
            // Same uppercase spaced hex format as logByteArray, logged under its own tag.
            for (int i = 0; i < packet.length; i++) {
                hexString.append(String.format("%02X ", packet[i]));
            }
            Log.d("LightStickManager > 보내는 문자열2 : ", hexString.toString());

            if (mListener != null) {
                sendPacketCount++;
                mListener.sendLightStickPacket(packet, false);
            }
        }

        // 최종 chunk 보내기
        int finalStart = (totalPackets - 1) * bodySize;
        // When the length divides evenly, the end is the array length; otherwise it is finalStart
        // plus the remainder. For 300 bytes, finalStart is 150 and finalEnd is 300.
        int finalEnd = imageInfoPacket.length % bodySize == 0 ? imageInfoPacket.length : finalStart + (imageInfoPacket.length % bodySize);

        byte[] lastBody = java.util.Arrays.copyOfRange(imageInfoPacket, finalStart, finalEnd);
        byte[] finalHead = concat(new byte[]{(byte) 0xff, (byte) 0xa3}, new byte[]{(byte) imageNum, (byte) totalPackets});
        byte[] finalTail = concat(lastBody);
        byte[] lastPacket = concat(finalHead, finalTail);

        // Hexadecimal string으로 변환
        StringBuilder hexString = new StringBuilder(lastPacket.length);
        for (int i = 0; i < lastPacket.length; i++) {
            hexString.append(String.format("%02X ", lastPacket[i]));
        }
        Log.d("LightStickManager > 마지막 문자열 : ", hexString.toString());

        if (mListener != null) {
            sendPacketCount++;
            mListener.sendLightStickPacket(lastPacket, false);
        }
    }


    /**
     * 투핑 Save Image 패킷 전송
     * @param imageInfoPacket 이미지 정보 패킷
     */
    public void requestImagePacket(byte[] imageInfoPacket) {

        // Splits imageInfoPacket into 200-byte chunks and frames each as 0xff, 0xe9, chunk length,
        // chunk, 0xff, so full chunks make 204-byte packets. For 450 bytes, totalPackets is 3: two
        // full chunks cover bytes 0–399, then a 50-byte chunk covers 400–449. Unlike
        // requestSaveImagePacket, no image number or sequence number is sent.
        startTime = System.currentTimeMillis();
        sendPacketCount = 0;
        receivePacketCount = 0;

        int PCSC_SIZE_TX = 200; // chunk size
        int bodySize = PCSC_SIZE_TX;
        int totalImageSize = imageInfoPacket.length;
        int totalPackets = (totalImageSize + bodySize - 1) / bodySize; // Ceil

        // Chunk 보내기
        for (int chunkSeq = 1; chunkSeq < totalPackets; chunkSeq++) {
            int start = (chunkSeq - 1) * bodySize;
            int end = start + bodySize;

            byte[] chunk = java.util.Arrays.copyOfRange(imageInfoPacket, start, end);

            // Header and tail
            byte[] finalPacket = concat(new byte[]{(byte) 0xff, (byte) 0xe9}, new byte[]{(byte) chunk.length}, chunk, new byte[]{(byte) 0xff});

            // Hex log print
            System.out.println("Chunk " + chunkSeq + ": " + byteArrayToHex(finalPacket));

            if (mListener != null) {
                sendPacketCount++;
                mListener.sendLightStickPacket(finalPacket, false);
            }
        }

        // 최종 chunk 보내기
        int remainingSize = totalImageSize % bodySize == 0 ? bodySize : totalImageSize % bodySize;
        byte[] lastChunk = java.util.Arrays.copyOfRange(imageInfoPacket, (totalPackets - 1) * bodySize, (totalPackets - 1) * bodySize + remainingSize);
        // The last chunk is printed as signed decimal values via Arrays.toString, not as hex, and
        // without its header.
        System.out.println("Chunk " + totalPackets + ": " + java.util.Arrays.toString(lastChunk));

        // length byte
        byte chunkLength = (byte) lastChunk.length;

        // Header, Tail
        byte[] finalHead = new byte[]{(byte) 0xff, (byte) 0xe9};
        byte[] finalTail = new byte[]{(byte) 0xff};
        // Same framing as the loop: header, length byte, chunk, closing 0xff. The length byte
        // ranges from 1 to 200 for a non-empty image.
        byte[] lastPacket = concat(finalHead, new byte[]{chunkLength}, lastChunk, finalTail);

        if (mListener != null) {
            sendPacketCount++;
            mListener.sendLightStickPacket(lastPacket, false);
        }
    }


    /**
     * Concatenates the arrays in argument order into a new array. One argument yields a copy, none
     * yields an empty array, and any null argument throws NullPointerException in the length loop.
     */
    public byte[] concat(byte[]... arrays) {
        int totalLength = 0;
        // 전체 길이 계산
        for (int i = 0; i < arrays.length; i++) {
            totalLength += arrays[i].length;
        }
        // 결과 바이트 배열 생성
        byte[] result = new byte[totalLength];
        int currentIndex = 0;
        // 결과 바이트 배열에 각 바이트 배열의 내용을 복사
        for (int i = 0; i < arrays.length; i++) {
            System.arraycopy(arrays[i], 0, result, currentIndex, arrays[i].length);
            currentIndex += arrays[i].length;
        }
        return result;
    }

    /**
     * Lowercase hex with no separators, unlike the uppercase spaced format used for logging, so
     * {0x0A, (byte) 0xFF} becomes "0aff". Used for the chunk log in requestImagePacket.
     */
    public String byteArrayToHex(byte[] a) {
        StringBuilder sb = new StringBuilder();
        for (byte b : a) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    /**
     * Selector 0x05 in the 0xa4 effect frame, with repeat truncated to a byte at index 4.
     * requestTwoColorNew sends the same bytes with 0x14.
     */
    public void requestTwoColor(int repeat) {
        byte[] registerPacket = new byte[6];
        registerPacket[0] = (byte)0xff;
        registerPacket[1] = (byte)0xa4;
        registerPacket[2] = (byte)0x02;
        registerPacket[3] = (byte)0x05;
        registerPacket[4] = (byte)repeat;
        registerPacket[5] = (byte)0xff;

        if (mListener != null) {
            mListener.sendLightStickPacket(registerPacket, false);
        }
    }

    public void requestTwoColorNew(int repeat) {
        byte[] registerPacket = new byte[6];
        registerPacket[0] = (byte)0xff;
        registerPacket[1] = (byte)0x14;
        registerPacket[2] = (byte)0x02;
        registerPacket[3] = (byte)0x05;
        registerPacket[4] = (byte)repeat;
        registerPacket[5] = (byte)0xff;

        if (mListener != null) {
            mListener.sendLightStickPacket(registerPacket, false);
        }
    }

    /**
     * Selector 0x04 in the 0xa4 effect frame, with repeat at index 4.
     */
    public void requestCandle(int repeat) {
        byte[] registerPacket = new byte[6];
        registerPacket[0] = (byte)0xff;
        registerPacket[1] = (byte)0xa4;
        registerPacket[2] = (byte)0x02;
        registerPacket[3] = (byte)0x04;
        registerPacket[4] = (byte)repeat;
        registerPacket[5] = (byte)0xff;

        if (mListener != null) {
            mListener.sendLightStickPacket(registerPacket, false);
        }
    }

    public void requestCandleNew(int repeat) {
        byte[] registerPacket = new byte[6];
        registerPacket[0] = (byte)0xff;
        registerPacket[1] = (byte)0x14;
        registerPacket[2] = (byte)0x02;
        registerPacket[3] = (byte)0x04;
        registerPacket[4] = (byte)repeat;
        registerPacket[5] = (byte)0xff;

        if (mListener != null) {
            mListener.sendLightStickPacket(registerPacket, false);
        }
    }

    /**
     * Selector 0x06 in the 0xa4 effect frame, with repeat at index 4.
     */
    public void requestRainbow(int repeat) {
        byte[] registerPacket = new byte[6];
        registerPacket[0] = (byte)0xff;
        registerPacket[1] = (byte)0xa4;
        registerPacket[2] = (byte)0x02;
        registerPacket[3] = (byte)0x06;
        registerPacket[4] = (byte)repeat;
        registerPacket[5] = (byte)0xff;

        if (mListener != null) {
            mListener.sendLightStickPacket(registerPacket, false);
        }
    }

    public void requestRainbowNew(int repeat) {
        byte[] registerPacket = new byte[6];
        registerPacket[0] = (byte)0xff;
        registerPacket[1] = (byte)0x14;
        registerPacket[2] = (byte)0x02;
        registerPacket[3] = (byte)0x06;
        registerPacket[4] = (byte)repeat;
        registerPacket[5] = (byte)0xff;

        if (mListener != null) {
            mListener.sendLightStickPacket(registerPacket, false);
        }
    }

    /**
     * No length byte: speed and repeat occupy indexes 2 and 3 directly, each truncated to 8 bits,
     * followed by a zero byte and the end marker.
     */
    public void requestRotationNew(int speed, int repeat) {
        byte[] registerPacket = new byte[6];
        registerPacket[0] = (byte)0xff;
        registerPacket[1] = (byte)0xe7;
        registerPacket[2] = (byte)speed;
        registerPacket[3] = (byte)repeat;
        registerPacket[4] = (byte)0x00;
        registerPacket[5] = (byte)0xff;

        if (mListener != null) {
            mListener.sendLightStickPacket(registerPacket, false);
        }
    }

    /**
     * Sends a fixed 8-byte 0xe8 frame ending in two 0xff bytes, but only when the stored KPOP
     * group name equals DAY6, ignoring case. For any other group it sends nothing.
     */
    private void requestTopOn() {
        String groupName = GeneralHelper.getInstance(null).getKPOPGroupName();
        if(groupName.equalsIgnoreCase("DAY6")) {

            byte[] registerPacket = new byte[8];
            registerPacket[0] = (byte)0xff;
            registerPacket[1] = (byte)0xe8;
            registerPacket[2] = (byte)0x00;
            registerPacket[3] = (byte)0x05;
            registerPacket[4] = (byte)0x01;
            registerPacket[5] = (byte)0x00;
            registerPacket[6] = (byte)0xff;
            registerPacket[7] = (byte)0xff;

            if (mListener != null) {
                mListener.sendLightStickPacket(registerPacket, false);
            }
        }
    }

    /**
     * Always calls requestTopOn first, so for the DAY6 group the fixed frame goes out before this
     * one. It then sends the same 8-byte layout with topPeriod, topDirection and speed at indexes
     * 2 to 4, each truncated to 8 bits.
     */
    public void requestDay6Rotation(int topPeriod, int topDirection, int speed) {
        requestTopOn();
        byte[] registerPacket = new byte[8];
        registerPacket[0] = (byte)0xff;
        registerPacket[1] = (byte)0xe8;
        registerPacket[2] = (byte)topPeriod;
        registerPacket[3] = (byte)topDirection;
        registerPacket[4] = (byte)speed;
        registerPacket[5] = (byte)0x00;
        registerPacket[6] = (byte)0xff;
        registerPacket[7] = (byte)0xff;

        if (mListener != null) {
            mListener.sendLightStickPacket(registerPacket, false);
        }
    }

    /**
     * 색상 Request (legacy)
     */
    public void requestColor(int position) {
        // Produces the same six bytes as requestColorNew. Byte 4 is fixed at 0x01 here, whereas
        // the requestSetColor methods send 0x02 there.
        byte[] colorPacket = new byte[6];
        colorPacket[0] = (byte)0xff;
        colorPacket[1] = (byte)0x15;
        colorPacket[2] = (byte)0x02;
        colorPacket[3] = (byte)position;
        colorPacket[4] = (byte)0x01;
        colorPacket[5] = (byte)0xff;

        if (mListener != null) {
            mListener.sendLightStickPacket(colorPacket, false);
        }
    }

    /**
     * Nine bytes with no end marker: 0xff, 0xa0, then num1, position and num2 to num6 in that
     * order, each truncated to 8 bits. Logs at error level on every call.
     */
    public void requestAuth(int num1, int position, int num2, int num3, int num4, int num5, int num6) {
        Log.e("인증코드 :", "requestAuth");

        byte[] atom = new byte[9];
        atom[0] = (byte)0xff;
        atom[1] = (byte)0xa0;
        atom[2] = (byte)num1;
        atom[3] = (byte)position;
        atom[4] = (byte)num2;
        atom[5] = (byte)num3;
        atom[6] = (byte)num4;
        atom[7] = (byte)num5;
        atom[8] = (byte)num6;

        if (mListener != null) {
            mListener.sendLightStickPacket(atom, false);
        }
    }

    /**
     * 색상 Request
     */
    public void requestColorNew(int position) {
        byte[] colorPacket = new byte[6];
        colorPacket[0] = (byte)0xff;
        colorPacket[1] = (byte)0x15;
        colorPacket[2] = (byte)0x02;
        colorPacket[3] = (byte)position;
        colorPacket[4] = (byte)0x01;
        colorPacket[5] = (byte)0xff;

        if (mListener != null) {
            mListener.sendLightStickPacket(colorPacket, false);
        }
    }


    /**
     * 두 가지 색 반복
     */
    public void requestTwiceColor() {
        // Command 0x14 with the one-byte payload 0x09, unlike the two-byte 0x14 effect frames such
        // as requestPartyNew.
        byte[] twicePacket = new byte[5];
        twicePacket[0] = (byte)0xff;
        twicePacket[1] = (byte)0x14;
        twicePacket[2] = (byte)0x01;
        twicePacket[3] = (byte)0x09;
        twicePacket[4] = (byte)0xff;

        if (mListener != null) {
            mListener.sendLightStickPacket(twicePacket, false);
        }
    }

    /**
     * No length byte: ms goes straight into index 2 and keeps only its low 8 bits, so 300 is sent
     * as 44.
     */
    public void requestLightStickSetPauseRF(int ms) {
        byte[] twicePacket = new byte[4];
        twicePacket[0] = (byte)0xff;
        twicePacket[1] = (byte)0x1a;
        twicePacket[2] = (byte)ms;
        twicePacket[3] = (byte)0xff;

        if (mListener != null) {
            mListener.sendLightStickPacket(twicePacket, false);
        }
    }


    /**
     * 밝기 request(legacy)
     * @param position 밝기 단계
     */
    public void requestBrightness(int position) {
        // One-byte payload, with position truncated so 256 is sent as 0. requestBrightnessNew
        // differs only in using command 0x13.
        byte[] brightnessPacket = new byte[5];
        brightnessPacket[0] = (byte)0xff;
        brightnessPacket[1] = (byte)0xa3;
        brightnessPacket[2] = (byte)0x01;
        brightnessPacket[3] = (byte)position;
        brightnessPacket[4] = (byte)0xff;

        if (mListener != null) {
            mListener.sendLightStickPacket(brightnessPacket, false);
        }
    }

    /**
     * 밝기 request
     * @param position 밝기 단계
     */
    public void requestBrightnessNew(int position) {
        byte[] brightnessPacket = new byte[5];
        brightnessPacket[0] = (byte)0xff;
        brightnessPacket[1] = (byte)0x13;
        brightnessPacket[2] = (byte)0x01;
        brightnessPacket[3] = (byte)position;
        brightnessPacket[4] = (byte)0xff;

        if (mListener != null) {
            mListener.sendLightStickPacket(brightnessPacket, false);
        }
    }

    /**
     * RGB request
     * @param r r value
     * @param g g value
     * @param b b value
     */
    public void requestRGB(int r, int g, int b) {
        // Three-byte payload of r, g and b, each truncated to 8 bits, so 255 stays 0xff and 256
        // becomes 0.
        byte[] rgbPacket = new byte[7];
        rgbPacket[0] = (byte)0xff;
        rgbPacket[1] = (byte)0xa9;
        rgbPacket[2] = (byte)0x03;
        rgbPacket[3] = (byte)r;
        rgbPacket[4] = (byte)g;
        rgbPacket[5] = (byte)b;
        rgbPacket[6] = (byte)0xff;

        if (mListener != null) {
            mListener.sendLightStickPacket(rgbPacket, false);
        }
    }

    /**
     * RGB request
     * @param r r value
     * @param g g value
     * @param b b value
     */
    public void requestRGBNew(int r, int g, int b) {
        // Four-byte payload of r, g, b and a fixed 0x01. requestE6 uses the same command and
        // length but puts its value byte first and has no fixed byte.
        byte[] rgbPacket = new byte[8];
        rgbPacket[0] = (byte)0xff;
        rgbPacket[1] = (byte)0xe6;
        rgbPacket[2] = (byte)0x04;
        rgbPacket[3] = (byte)r;
        rgbPacket[4] = (byte)g;
        rgbPacket[5] = (byte)b;
        rgbPacket[6] = (byte)0x01;
        rgbPacket[7] = (byte)0xff;

        if (mListener != null) {
            mListener.sendLightStickPacket(rgbPacket, false);
        }
    }


    /**
     *
     * @param r r value
     * @param g g value
     * @param b b value
     */
    public void requestRGBSM(int value, int r, int g, int b, int repeat) {
        // Five-byte payload of value, r, g, b and repeat under command 0xe1. requestE1 sends the
        // same command with length 4 and no repeat byte.
        byte[] rgbPacket = new byte[9];
        rgbPacket[0] = (byte)0xff;
        rgbPacket[1] = (byte)0xe1;
        rgbPacket[2] = (byte)0x05;
        rgbPacket[3] = (byte)value;
        rgbPacket[4] = (byte)r;
        rgbPacket[5] = (byte)g;
        rgbPacket[6] = (byte)b;
        rgbPacket[7] = (byte)repeat;
        rgbPacket[8] = (byte)0xff;

        if (mListener != null) {
            mListener.sendLightStickPacket(rgbPacket, false);
        }
    }


    /**
     *
     * @param value time
     * @param r r value
     * @param g g value
     * @param b b value
     */
    public void requestE1(int value, int r, int g, int b) {
        // Four-byte payload with value first, then r, g and b, all truncated to 8 bits. requestE2,
        // requestE3, requestE4 and requestE6 build the same layout with their own command bytes.
        byte[] rgbPacket = new byte[8];
        rgbPacket[0] = (byte)0xff;
        rgbPacket[1] = (byte)0xe1;
        rgbPacket[2] = (byte)0x04;
        rgbPacket[3] = (byte)value;
        rgbPacket[4] = (byte)r;
        rgbPacket[5] = (byte)g;
        rgbPacket[6] = (byte)b;
        rgbPacket[7] = (byte)0xff;

        if (mListener != null) {
            mListener.sendLightStickPacket(rgbPacket, false);
        }
    }


    /**
     *
     * @param value time
     * @param r r value
     * @param g g value
     * @param b b value
     */
    public void requestE2(int value, int r, int g, int b) {
        byte[] rgbPacket = new byte[8];
        rgbPacket[0] = (byte)0xff;
        rgbPacket[1] = (byte)0xe2;
        rgbPacket[2] = (byte)0x04;
        rgbPacket[3] = (byte)value;
        rgbPacket[4] = (byte)r;
        rgbPacket[5] = (byte)g;
        rgbPacket[6] = (byte)b;
        rgbPacket[7] = (byte)0xff;

        if (mListener != null) {
            mListener.sendLightStickPacket(rgbPacket, false);
        }
    }



    /**
     *
     * @param value time
     * @param r r value
     * @param g g value
     * @param b b value
     */
    public void requestE3(int value, int r, int g, int b) {
        byte[] rgbPacket = new byte[8];
        rgbPacket[0] = (byte)0xff;
        rgbPacket[1] = (byte)0xe3;
        rgbPacket[2] = (byte)0x04;
        rgbPacket[3] = (byte)value;
        rgbPacket[4] = (byte)r;
        rgbPacket[5] = (byte)g;
        rgbPacket[6] = (byte)b;
        rgbPacket[7] = (byte)0xff;

        if (mListener != null) {
            mListener.sendLightStickPacket(rgbPacket, false);
        }
    }


    /**
     *
     * @param value time
     * @param r r value
     * @param g g value
     * @param b b value
     */
    public void requestE4(int value, int r, int g, int b) {
        byte[] rgbPacket = new byte[8];
        rgbPacket[0] = (byte)0xff;
        rgbPacket[1] = (byte)0xe4;
        rgbPacket[2] = (byte)0x04;
        rgbPacket[3] = (byte)value;
        rgbPacket[4] = (byte)r;
        rgbPacket[5] = (byte)g;
        rgbPacket[6] = (byte)b;
        rgbPacket[7] = (byte)0xff;

        if (mListener != null) {
            mListener.sendLightStickPacket(rgbPacket, false);
        }
    }


    /**
     *
     * @param value time
     */
    public void requestE5(int value) {
        // Only the value byte is sent as payload, with length 1.
        byte[] rgbPacket = new byte[5];
        rgbPacket[0] = (byte)0xff;
        rgbPacket[1] = (byte)0xe5;
        rgbPacket[2] = (byte)0x01;
        rgbPacket[3] = (byte)value;
        rgbPacket[4] = (byte)0xff;

        if (mListener != null) {
            mListener.sendLightStickPacket(rgbPacket, false);
        }
    }


    /**
     *
     * @param value time
     * @param r r value
     * @param g g value
     * @param b b value
     */
    public void requestE6(int value, int r, int g, int b) {
        byte[] rgbPacket = new byte[8];
        rgbPacket[0] = (byte)0xff;
        rgbPacket[1] = (byte)0xe6;
        rgbPacket[2] = (byte)0x04;
        rgbPacket[3] = (byte)value;
        rgbPacket[4] = (byte)r;
        rgbPacket[5] = (byte)g;
        rgbPacket[6] = (byte)b;
        rgbPacket[7] = (byte)0xff;

        if (mListener != null) {
            mListener.sendLightStickPacket(rgbPacket, false);
        }
    }

    /**
     * Sends the string's bytes unframed, with no 0xff markers. On Android, getBytes() with no
     * charset encodes as UTF-8.
     */
    public void requestChangeDfuMode(String packet) {
        if (mListener != null) {
            mListener.sendLightStickPacket(packet.getBytes(), false);
        }
    }

    /**
     * Sends entries 0 to 13 of the comma-separated string under command 0xe7, with the caller's
     * index in place of a length at index 2. requestE8 to requestED take the next 14-entry blocks,
     * starting at 14, 28, 42, 56, 70 and 84, and requestEE takes the two entries at 98 and 99, so
     * the full string holds 100 entries. A shorter string pads the slice with nulls, and
     * Integer.parseInt then throws NumberFormatException.
     */
    public void requestE7(String sendData, int index) {
        String[] data = sendData.split(",");
        String[] controlData = subArray(data, 0, 0+14);
        byte[] registerPacket = new byte[4 + controlData.length];
        registerPacket[0] = (byte)0xff;
        registerPacket[1] = (byte)0xe7;
        registerPacket[2] = (byte)index;
        for(int i=0; controlData.length>i; i++ ) {
            // Each entry is parsed as a decimal integer and truncated to 8 bits. copyOfRange
            // returns exactly 14 elements, so a packet that gets built is 18 bytes.
            registerPacket[i+3] = (byte)Integer.parseInt(controlData[i]);
        }
        registerPacket[3+controlData.length] = (byte)0xff;
        if (mListener != null) {
            mListener.sendLightStickPacket(registerPacket, false);
        }
    }

    public void requestE8(String sendData, int index) {
        String[] data = sendData.split(",");
        String[] controlData = subArray(data, 14, 14+14);
        byte[] registerPacket = new byte[4 + controlData.length];
        registerPacket[0] = (byte)0xff;
        registerPacket[1] = (byte)0xe8;
        registerPacket[2] = (byte)index;
        for(int i=0; controlData.length>i; i++ ) {
            registerPacket[i+3] = (byte)Integer.parseInt(controlData[i]);
        }
        registerPacket[3+controlData.length] = (byte)0xff;
        if (mListener != null) {
            mListener.sendLightStickPacket(registerPacket, false);
        }
    }

    public void requestE9(String sendData, int index) {
        String[] data = sendData.split(",");
        String[] controlData = subArray(data, 28, 28+14);
        byte[] registerPacket = new byte[4 + controlData.length];
        registerPacket[0] = (byte)0xff;
        registerPacket[1] = (byte)0xe9;
        registerPacket[2] = (byte)index;
        for(int i=0; controlData.length>i; i++ ) {
            registerPacket[i+3] = (byte)Integer.parseInt(controlData[i]);
        }
        registerPacket[3+controlData.length] = (byte)0xff;
        if (mListener != null) {
            mListener.sendLightStickPacket(registerPacket, false);
        }
    }

    public void requestEA(String sendData, int index) {
        String[] data = sendData.split(",");
        String[] controlData = subArray(data, 42, 42+14);
        byte[] registerPacket = new byte[4 + controlData.length];
        registerPacket[0] = (byte)0xff;
        registerPacket[1] = (byte)0xea;
        registerPacket[2] = (byte)index;
        for(int i=0; controlData.length>i; i++ ) {
            registerPacket[i+3] = (byte)Integer.parseInt(controlData[i]);
        }
        registerPacket[3+controlData.length] = (byte)0xff;
        if (mListener != null) {
            mListener.sendLightStickPacket(registerPacket, false);
        }
    }

    public void requestEB(String sendData, int index) {
        String[] data = sendData.split(",");
        String[] controlData = subArray(data, 56, 56+14);
        byte[] registerPacket = new byte[4 + controlData.length];
        registerPacket[0] = (byte)0xff;
        registerPacket[1] = (byte)0xeb;
        registerPacket[2] = (byte)index;
        for(int i=0; controlData.length>i; i++ ) {
            registerPacket[i+3] = (byte)Integer.parseInt(controlData[i]);
        }
        registerPacket[3+controlData.length] = (byte)0xff;
        if (mListener != null) {
            mListener.sendLightStickPacket(registerPacket, false);
        }
    }

    public void requestEC(String sendData, int index) {
        String[] data = sendData.split(",");
        String[] controlData = subArray(data, 70, 70+14);
        byte[] registerPacket = new byte[4 + controlData.length];
        registerPacket[0] = (byte)0xff;
        registerPacket[1] = (byte)0xec;
        registerPacket[2] = (byte)index;
        for(int i=0; controlData.length>i; i++ ) {
            registerPacket[i+3] = (byte)Integer.parseInt(controlData[i]);
        }
        registerPacket[3+controlData.length] = (byte)0xff;
        if (mListener != null) {
            mListener.sendLightStickPacket(registerPacket, false);
        }
    }

    public void requestED(String sendData, int index) {
        String[] data = sendData.split(",");
        String[] controlData = subArray(data, 84, 84+14);
        byte[] registerPacket = new byte[4 + controlData.length];
        registerPacket[0] = (byte)0xff;
        registerPacket[1] = (byte)0xed;
        registerPacket[2] = (byte)index;
        for(int i=0; controlData.length>i; i++ ) {
            registerPacket[i+3] = (byte)Integer.parseInt(controlData[i]);
        }
        registerPacket[3+controlData.length] = (byte)0xff;
        if (mListener != null) {
            mListener.sendLightStickPacket(registerPacket, false);
        }
    }

    public void requestEE(String sendData, int index) {
        String[] data = sendData.split(",");
        // Only two entries, so this packet is 6 bytes.
        String[] controlData = subArray(data, 98, 98+2);
        byte[] registerPacket = new byte[4 + controlData.length];
        registerPacket[0] = (byte)0xff;
        registerPacket[1] = (byte)0xee;
        registerPacket[2] = (byte)index;
        for(int i=0; controlData.length>i; i++ ) {
            registerPacket[i+3] = (byte)Integer.parseInt(controlData[i]);
        }
        registerPacket[3+controlData.length] = (byte)0xff;
        if (mListener != null) {
            mListener.sendLightStickPacket(registerPacket, false);
        }
    }

    /**
     * Empty-payload frame with command 0xef.
     */
    public void requestEF() {
        byte[] registerPacket = new byte[4];
        registerPacket[0] = (byte)0xff;
        registerPacket[1] = (byte)0xef;
        registerPacket[2] = (byte)0x00;
        registerPacket[3] = (byte)0xff;
        if (mListener != null) {
            mListener.sendLightStickPacket(registerPacket, false);
        }
    }
    /**
     * 양치 1단계 - gaiaotau
     */
    public void requestToothBrush1() {
        // Four-byte frame whose final byte is a fixed character rather than 0xff. The other
        // ToothBrush steps keep this shape, with the command byte rising by 2 per step from 0xa1
        // to 0xb7 and a different final character each time. Step 2 is the exception, adding a
        // one-byte payload.
        byte[] twicePacket = new byte[4];
        twicePacket[0] = (byte)0xff;
        twicePacket[1] = (byte)0xa1;
        twicePacket[2] = (byte)0x00;
        twicePacket[3] = (byte)'_';

        if (mListener != null) {
            mListener.sendLightStickPacket(twicePacket, false);
        }
    }

    /**
     * 양치 2단계 - gaiaotau
     */
    public void requestToothBrush2(int gtPeriodCycle) {
        byte[] twicePacket = new byte[5];
        twicePacket[0] = (byte)0xff;
        twicePacket[1] = (byte)0xa3;
        twicePacket[2] = (byte)0x01;
        // gtPeriodCycle is truncated to 8 bits and is the only payload byte among the ToothBrush
        // steps.
        twicePacket[3] = (byte)gtPeriodCycle;
        twicePacket[4] = (byte)'W';

        if (mListener != null) {
            mListener.sendLightStickPacket(twicePacket, false);
        }
    }

    /**
     * 양치 3단계 - gaiaotau
     */
    public void requestToothBrush3() {
        byte[] twicePacket = new byte[4];
        twicePacket[0] = (byte)0xff;
        twicePacket[1] = (byte)0xa5;
        twicePacket[2] = (byte)0x00;
        twicePacket[3] = (byte)'[';

        if (mListener != null) {
            mListener.sendLightStickPacket(twicePacket, false);
        }
    }

    /**
     * 양치 4단계 - gaiaotau
     */
    public void requestToothBrush4() {
        byte[] twicePacket = new byte[4];
        twicePacket[0] = (byte)0xff;
        twicePacket[1] = (byte)0xa7;
        twicePacket[2] = (byte)0x00;
        twicePacket[3] = (byte)'Y';

        if (mListener != null) {
            mListener.sendLightStickPacket(twicePacket, false);
        }
    }

    /**
     * 양치 5단계 - gaiaotau
     */
    public void requestToothBrush5() {
        byte[] twicePacket = new byte[4];
        twicePacket[0] = (byte)0xff;
        twicePacket[1] = (byte)0xa9;
        twicePacket[2] = (byte)0x00;
        twicePacket[3] = (byte)'W';

        if (mListener != null) {
            mListener.sendLightStickPacket(twicePacket, false);
        }
    }

    /**
     * 양치 6단계 - gaiaotau
     */
    public void requestToothBrush6() {
        byte[] twicePacket = new byte[4];
        twicePacket[0] = (byte)0xff;
        twicePacket[1] = (byte)0xab;
        twicePacket[2] = (byte)0x00;
        twicePacket[3] = (byte)'U';

        if (mListener != null) {
            mListener.sendLightStickPacket(twicePacket, false);
        }
    }

    /**
     * 양치 7단계 - gaiaotau
     */
    public void requestToothBrush7() {
        byte[] twicePacket = new byte[4];
        twicePacket[0] = (byte)0xff;
        twicePacket[1] = (byte)0xad;
        twicePacket[2] = (byte)0x00;
        twicePacket[3] = (byte)'S';

        if (mListener != null) {
            mListener.sendLightStickPacket(twicePacket, false);
        }
    }

    /**
     * 양치 8단계 - gaiaotau
     */
    public void requestToothBrush8() {
        byte[] twicePacket = new byte[4];
        twicePacket[0] = (byte)0xff;
        twicePacket[1] = (byte)0xaf;
        twicePacket[2] = (byte)0x00;
        twicePacket[3] = (byte)'Q';

        if (mListener != null) {
            mListener.sendLightStickPacket(twicePacket, false);
        }
    }

    /**
     * 양치 9단계 - gaiaotau
     */
    public void requestToothBrush9() {
        byte[] twicePacket = new byte[4];
        twicePacket[0] = (byte)0xff;
        twicePacket[1] = (byte)0xb1;
        twicePacket[2] = (byte)0x00;
        twicePacket[3] = (byte)'O';

        if (mListener != null) {
            mListener.sendLightStickPacket(twicePacket, false);
        }
    }

    /**
     * 양치 10단계 - gaiaotau
     */
    public void requestToothBrush10() {
        byte[] twicePacket = new byte[4];
        twicePacket[0] = (byte)0xff;
        twicePacket[1] = (byte)0xb3;
        twicePacket[2] = (byte)0x00;
        twicePacket[3] = (byte)'L';

        if (mListener != null) {
            mListener.sendLightStickPacket(twicePacket, false);
        }
    }

    /**
     * 양치 11단계 - gaiaotau
     */
    public void requestToothBrush11() {
        byte[] twicePacket = new byte[4];
        twicePacket[0] = (byte)0xff;
        twicePacket[1] = (byte)0xb5;
        twicePacket[2] = (byte)0x00;
        twicePacket[3] = (byte)'K';

        if (mListener != null) {
            mListener.sendLightStickPacket(twicePacket, false);
        }
    }

    /**
     * 양치 12단계 - gaiaotau
     */
    public void requestToothBrush12() {
        byte[] twicePacket = new byte[4];
        twicePacket[0] = (byte)0xff;
        twicePacket[1] = (byte)0xb7;
        twicePacket[2] = (byte)0x00;
        twicePacket[3] = (byte)'9';

        if (mListener != null) {
            mListener.sendLightStickPacket(twicePacket, false);
        }
    }

    /**
     * Returns false and sends nothing; this class sends only through mListener.
     */
    @Override
    protected boolean sendGAIAPacket(byte[] bytes) {
        return false;
    }

    /**
     * Forwards to the listener with requestAcknowledgment false. It returns true even when
     * mListener is null or the listener reports failure.
     */
    @Override
    protected boolean sendLightStickPacket(byte[] packet) {

        if (mListener != null) {
            mListener.sendLightStickPacket(packet, false);
        }

        return true;
    }

    @Override
    protected void receiveSuccessfulAcknowledgement(GaiaPacket packet) {
        // Lightstick에는 필요없음
    }

    @Override
    protected void receiveUnsuccessfulAcknowledgement(GaiaPacket packet) {
        // Lightstick에는 필요없음
    }

    @Override
    protected void onSendingFailed(GaiaPacket packet) {
        // Lightstick에는 필요없음
    }

    @Override
    protected void hasNotReceivedAcknowledgementPacket(GaiaPacket packet) {
        // Lightstick에는 필요없음
    }

    /**
     * Returns false for every GaiaPacket; raw incoming bytes reach the listener through
     * onReceiveLightStickPacket instead.
     */
    @Override
    protected boolean manageReceivedPacket(GaiaPacket packet) {
        return false;
    }

    /**
     * Relays received bytes to mListener unchanged; with no listener they are dropped.
     */
    public void onReceiveLightStickPacket(byte[] packet) {
        if (mListener != null) {
            mListener.onReceiveLightStickPacket(packet);
        }
    }

}
