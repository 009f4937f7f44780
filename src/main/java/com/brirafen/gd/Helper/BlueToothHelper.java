/*
 * Keeps a list of Bluetooth device names and unpairs any bonded device whose name matches. Pairing
 * and unpairing of single devices go through reflective calls. It also extracts service UUIDs from
 * raw BLE advertisement bytes by walking each length–type–data structure in turn. Names must be
 * added with addSearchName before removeBonding, which acts only on names already in the list.
 */
package com.brirafen.gd.Helper;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class BlueToothHelper {

    private static BlueToothHelper ourInstance = null;

    public static BlueToothHelper getInstance() {
        if (ourInstance == null) {
            ourInstance = new BlueToothHelper();
        }
        return ourInstance;
    }

    /**
     * addSearchName keeps duplicates out with a case-sensitive check, while removeBonding matches
     * these names ignoring case.
     */
    public ArrayList<String> searchNames = new ArrayList<>();

    public void addSearchName(String searchName) {
        if (!searchNames.contains(searchName)) {
            searchNames.add(searchName);
        }
    }

    /**
     * 장치가 블루투스를 사용할 수 있는 상태인지 알려준다.
     *
     * @return 블루투스 사용 가능 상태 여부 (true/false)
     */
    public boolean canUseBluetooth() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // A null default adapter means the device has no Bluetooth support, so both that case and
        // a disabled adapter report false.
        if (bluetoothAdapter == null) {
            return false;
        } else {
            if (!bluetoothAdapter.isEnabled()) {
                return false;
            }
        }
        return true;
    }


    /**
     * 검색 이름과 일치하는 본딩된 장치들을 해제한다.
     *
     */
    public void removeBonding() {
        try {
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

            if (bluetoothAdapter != null) {
                Set<BluetoothDevice> bondDevices = bluetoothAdapter.getBondedDevices();

                if (bondDevices.size() > 0) {
                    // Every bonded device is compared with every search name. A device with a null
                    // name never matches, since equalsIgnoreCase(null) is false, and a device
                    // matching two names that differ only in case is unpaired twice.
                    for (BluetoothDevice device : bondDevices) {

                        for (int i = 0; i < searchNames.size(); i++) {
                            if (searchNames.get(i).equalsIgnoreCase(device.getName())) {
                                unpairDevice(device);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 주어진 장치와 본딩한다.
     *
     * @param device 장치 객체
     */
    public void pairDevice(BluetoothDevice device) {
        try {
            // The no-argument method is looked up by name at run time. A missing method, denied
            // access or a failure inside it is printed and swallowed, so the caller cannot tell
            // whether bonding started.
            Method method = device.getClass().getMethod("createBond", new Class[0]);
            method.invoke(device, new Object[0]);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 주어진 장치와 본딩을 해제한다.
     *
     * @param device   장치 객체
     */
    public void unpairDevice(BluetoothDevice device) {
        try {
            // Same reflective lookup as pairDevice; failures are only printed.
            Method method = device.getClass().getMethod("removeBond", new Class[0]);
            method.invoke(device, new Object[0]);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 광고 데이터에서 UUID를 분석한다.
     *
     * @param advData 데이터
     * @return UUID를 분석한 결과 값
     */
    public List<UUID> parseUUIDs(byte[] advData) {
        List<UUID> uuids = new ArrayList<UUID>();

        // Each advertisement structure is a length byte, then a type byte, then data, where the
        // length counts the type byte plus the data.
        int offset = 0;

        // Stops two bytes before the end so that a length byte and a type byte are both available.
        while (offset < (advData.length - 2)) {
            int len = advData[offset++] & 0xFF;

            // A zero length ends parsing, because it marks the unused tail of the record.
            if (len == 0) {
                break;
            }

            // The type is not masked, so values of 0x80 and above become negative and take the
            // default skip.
            int type = advData[offset++];

            switch (type) {
                case 0x02: // Partial list of 16-bit UUIDs
                case 0x03: // Complete list of 16-bit UUIDs
                    // len still counts the type byte, so pairs are read while more than one byte
                    // remains: len 5 gives two UUIDs (5→3→1).
                    while (len > 1) {
                        int uuidu2 = advData[offset++] & 0xFF;
                        // The two bytes are little-endian, so 0x0D then 0x18 give 0x180D, which is
                        // formatted as 0000180d-0000-1000-8000-00805f9b34fb.
                        uuidu2 += ((advData[offset++] & 0xFF) << 8);

                        len -= 2;

                        uuids.add(UUID.fromString(String.format(
                                "%08x-0000-1000-8000-00805f9b34fb", uuidu2)));
                    }
                    break;

                case 0x06: // Partial list of 128-bit UUIDs
                case 0x07: // Complete list of 128-bit UUIDs

                    while (len >= 16) {
                        try {
                            // The 16 bytes are little-endian, so the first long read is the low
                            // half of the UUID and the second is the high half. That is why they
                            // are passed to the constructor in reverse of their variable names.
                            ByteBuffer buffer = ByteBuffer.wrap(advData, offset, 16)
                                    .order(ByteOrder.LITTLE_ENDIAN);

                            long mostSigBits = buffer.getLong();
                            long leastSigBits = buffer.getLong();

                            uuids.add(new UUID(leastSigBits, mostSigBits));
                        } catch (IndexOutOfBoundsException e) {

                        } finally {
                            // Runs even when wrapping throws on a truncated record, so the offset
                            // and remaining length still move past the 16 bytes.
                            offset += 16; // 다음주소
                            len -= 16;
                        }
                    }
                    break;

                default:
                    // The type byte is already consumed, so len - 1 data bytes are skipped; len 3
                    // of another type skips 2.
                    offset += (len - 1);
                    break; // 넘어간다
            }
        }
        return uuids;
    }

    /**
     * 장치 UUID 리스트를 돌려준다.
     *
     * @param scanRecord 데이터
     * @return UUID 리스트
     */
    private List<UUID> uuidsFromAdvert(byte[] scanRecord) {

        List<UUID> uuids = new ArrayList<UUID>();
        for (int i = 0; i < scanRecord.length - 1; ) {
            if (scanRecord[i] == 0)
                break;
            // A length longer than the bytes left marks a malformed record, and every UUID found
            // so far is discarded.
            if (scanRecord[i] > scanRecord.length - i - 1) {
                uuids.clear();
                break; // Bad data
            }
            long mostSigBits = 0, leastSigBits = 0;
            UUID serviceUuid = null;
            switch (scanRecord[i + 1]) {
                case 0x2:
                case 0x3:
                    for (int count = scanRecord[i]; count > 1; count -= 2) {
                        serviceUuid = UUID.fromString(String
                                .format(
                                        "%08x-0000-1000-8000-00805f9b34fb",
                                        (scanRecord[i + 2] & 0xFF)
                                                | (scanRecord[i + 3] & 0xFF) << 8));
                        uuids.add(serviceUuid);
                    }
                    break;
                case 0x6:
                case 0x7:
                    for (int count = scanRecord[i]; count > 15; count -= 16) {
                        mostSigBits = ((scanRecord[i + 2] & 0xff) << 56)
                                | ((scanRecord[i + 3] & 0xff) << 48)
                                | ((scanRecord[i + 4] & 0xff) << 40)
                                | ((scanRecord[i + 5] & 0xff) << 32)
                                | ((scanRecord[i + 6] & 0xff) << 24)
                                | ((scanRecord[i + 7] & 0xff) << 16)
                                | ((scanRecord[i + 8] & 0xff) << 8)
                                | (scanRecord[i + 9] & 0xff);
                        leastSigBits = ((scanRecord[i + 10] & 0xff) << 56)
                                | ((scanRecord[i + 11] & 0xff) << 48)
                                | ((scanRecord[i + 12] & 0xff) << 40)
                                | ((scanRecord[i + 13] & 0xff) << 32)
                                | ((scanRecord[i + 14] & 0xff) << 24)
                                | ((scanRecord[i + 15] & 0xff) << 16)
                                | ((scanRecord[i + 16] & 0xff) << 8)
                                | (scanRecord[i + 17] & 0xff);
                        serviceUuid = new UUID(mostSigBits, leastSigBits);
                        uuids.add(serviceUuid);
                    }
                    break;
                default:
                    break;
            }
            // Moves past the length byte plus the bytes it counts, to the next structure.
            i += scanRecord[i] + 1;
        }
        return uuids;

    }
}
