/*
 * Stand-in for the concert light stick (a device, not rebuilt), for tests and the start command, on Robolectric's
 * shadow Bluetooth. It advertises under a search name with a strong signal, offers the GATT services of its model
 * (the GAIA service and the light-stick service, with the UUIDs of com.qualcomm.libraries.ble), answers every frame the
 * app writes with the reply frames the app handles, and keeps its state: battery, firmware version, pins, seat,
 * control data, animations and what it shows. A Nordic band stick sent "@dfu" answers new connections as its Secure DFU
 * bootloader (service 0xFE59, a control point and a packet characteristic), which takes the init packet and the image.
 */
package com.brirafen.gd.standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import com.brirafen.gd.OTAU.OtaUpdateManager;
import com.brirafen.gd.gaiaotau.gaia.GaiaUpgradeManager;
import com.qualcomm.libraries.ble.Characteristics;
import com.qualcomm.libraries.ble.Services;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.zip.CRC32;

public class LightStick {

    public enum Model {
        STICK_1010("1010", "CSR 1010 GAIA", "CSR GAIA 1010", "Light Stick 1010 Service", "Light Stick 1010"),
        STICK_1020("1020", "CSR 1020 GAIA", "CSR GAIA 1020", "Light Stick 1020 Service", "Light Stick 1020"),
        NORDIC("Nordic", "NORDIC BAND GAIA", "CSR GAIA BAND", "Light Stick Nordic Service", "Light Stick Band");

        final String key;
        final String gaiaService;
        final String gaiaEndpoints;
        final String stickService;
        final String stickEndpoints;

        Model(String key, String gaiaService, String gaiaEndpoints, String stickService, String stickEndpoints) {
            this.key = key;
            this.gaiaService = gaiaService;
            this.gaiaEndpoints = gaiaEndpoints;
            this.stickService = stickService;
            this.stickEndpoints = stickEndpoints;
        }
    }

    public final Model model;
    public final String address;
    public final BluetoothDevice device;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Random random = new Random();
    /** This stick's own activation key: two 10x10 tables. */
    private final int[][][] activationKey = new int[2][10][10];

    public String name = "GD LightStick";
    public int rssi = -45;
    public int battery = 200;
    public int firmwareMajor = 3;
    public int firmwareMinor = 1;
    public int pin1 = 0;
    public int pin2 = 0;
    /** Result sent to a pin registration (AD 01): 1 accepts, 0 refuses. */
    public int registerResult = 1;
    /** Result sent to a pin confirmation (AD 02) with the right pins: 1 accepts, 2 to 4 refuse. */
    public int confirmResult = 1;
    public byte[] seat = new byte[4];
    public final Map<Integer, byte[]> controlGroups = new HashMap<>();
    public final List<byte[]> animations = new ArrayList<>();
    public final List<byte[]> received = new ArrayList<>();
    public final List<byte[]> gaiaReceived = new ArrayList<>();
    public int shownColour = -1;
    public int frequency = 0;
    public boolean answering = true;

    /** The 1010 stick's update side: its CS blocks by key id, and what it was sent. */
    public final Map<Integer, byte[]> csBlocks = new HashMap<>();
    public final ByteArrayOutputStream otaImage = new ByteArrayOutputStream();
    public int otaTransferControl = 0;
    public boolean inBootloader = false;

    /** The Nordic stick's DFU bootloader: whether "@dfu" started it, what it received, and the request it refuses (0: none). */
    static final UUID DFU_SERVICE = UUID.fromString("0000fe59-0000-1000-8000-00805f9b34fb");
    static final UUID DFU_CONTROL_POINT = UUID.fromString("8ec90001-f315-4f60-9fb8-838830daea50");
    static final UUID DFU_PACKET = UUID.fromString("8ec90002-f315-4f60-9fb8-838830daea50");
    static final int DFU_MAX_OBJECT_SIZE = 4096;
    public boolean inDfuBootloader = false;
    public final ByteArrayOutputStream dfuInitPacket = new ByteArrayOutputStream();
    public final ByteArrayOutputStream dfuImage = new ByteArrayOutputStream();
    public boolean dfuImageTaken = false;
    public int dfuFailOn = 0;
    private int dfuObjectType;

    private final List<Wrapper> links = new ArrayList<>();
    private Wrapper stickLink;

    public LightStick(Model model, String address) {
        this.model = model;
        this.address = address;
        this.device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        Random keys = new Random(address.hashCode());
        for (int[][] table : activationKey) {
            for (int[] row : table) {
                for (int i = 0; i < row.length; i++) {
                    row[i] = keys.nextInt(256);
                }
            }
        }
        clearControlData();
        csBlocks.put(0, new byte[]{5, 0});
        csBlocks.put(1, new byte[]{0x55, 0x44, 0x33, 0x22, 0x11, 0x00});
        csBlocks.put(2, new byte[]{0x20, 0x00});
        csBlocks.put(17, new byte[16]);
        csBlocks.put(18, new byte[16]);
        ShadowBluetoothDevice shadowDevice = Shadow.extract(device);
        shadowDevice.setGattConnectionInterceptor(this::onConnection);
    }

    /** A stick as it leaves the factory: each control group of the bundled control format holds zeros. */
    private void clearControlData() {
        controlGroups.clear();
        controlGroups.put(0xC5, new byte[14]);
        controlGroups.put(0xC7, new byte[14]);
        controlGroups.put(0xC9, new byte[10]);
        controlGroups.put(0xCC, new byte[4]);
    }

    /** Shows up in the app's scans from now on. */
    public LightStick advertise() {
        ((ShadowBluetoothDevice) Shadow.extract(device)).setName(name);
        ShadowBluetoothLeScanner scanner = Shadow.extract(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        // The scan result is built once, here: a later change to name or rssi reaches no scan
        // until advertise is called again, where a real device's next advertisement would carry
        // it.
        scanner.addScanResult(new ScanResult(device, advertisement(), rssi, System.nanoTime()));
        return this;
    }

    /** The advertising data: flags, then the complete local name. */
    private ScanRecord advertisement() {
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        byte[] data = new byte[5 + nameBytes.length];
        data[0] = 2;
        data[1] = 0x01;
        data[2] = 0x06;
        data[3] = (byte) (nameBytes.length + 1);
        data[4] = 0x09;
        System.arraycopy(nameBytes, 0, data, 5, nameBytes.length);
        try {
            Method parse = ScanRecord.class.getDeclaredMethod("parseFromBytes", byte[].class);
            parse.setAccessible(true);
            return (ScanRecord) parse.invoke(null, (Object) data);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The colour the stick lights for the colour index it was last sent: 1 red, 10 green, 20 blue. */
    public int shownColourArgb() {
        switch (shownColour) {
            case 1: return 0xFFFF0000;
            case 10: return 0xFF00FF00;
            case 20: return 0xFF0000FF;
            default: return 0;
        }
    }

    public boolean isConnected() {
        for (Wrapper link : links) {
            if (((ShadowBluetoothGatt) Shadow.extract(link.gatt)).isConnected()) {
                return true;
            }
        }
        return false;
    }

    /** The frames received so far whose bytes start with the given ones. */
    public List<byte[]> framesStartingWith(int... prefix) {
        List<byte[]> frames = new ArrayList<>();
        for (byte[] frame : new ArrayList<>(received)) {
            boolean match = frame.length >= prefix.length;
            for (int i = 0; match && i < prefix.length; i++) {
                match = (frame[i] & 0xFF) == prefix[i];
            }
            if (match) {
                frames.add(frame);
            }
        }
        return frames;
    }

    /** Drops the link from the stick's side. */
    public void disconnect() {
        for (Wrapper link : links) {
            ShadowBluetoothGatt shadowGatt = Shadow.extract(link.gatt);
            if (shadowGatt.isConnected()) {
                shadowGatt.notifyDisconnection(address);
            }
        }
    }

    private void onConnection(BluetoothGatt newGatt) {
        ShadowBluetoothGatt shadowGatt = Shadow.extract(newGatt);
        Wrapper link = new Wrapper(newGatt, shadowGatt.getGattCallback());
        shadowGatt.setGattCallback(link);
        if (inDfuBootloader) {
            shadowGatt.addDiscoverableService(dfuService(shadowGatt));
            links.add(link);
            // Every connection the app opens succeeds and is reported on a later turn of the main
            // looper; nothing here refuses a link or lets it time out, as a device out of range
            // would.
            handler.post(() -> shadowGatt.notifyConnection(address));
            return;
        }
        BluetoothGattService gaia = service(shadowGatt, model.gaiaService, model.gaiaEndpoints, false);
        BluetoothGattService stick = service(shadowGatt, model.stickService, model.stickEndpoints, model != Model.NORDIC);
        link.reply = stick.getCharacteristic(uuid(model.stickEndpoints, model == Model.NORDIC ? "Response" : "Command"));
        shadowGatt.addDiscoverableService(gaia);
        shadowGatt.addDiscoverableService(stick);
        if (model == Model.STICK_1010) {
            shadowGatt.addDiscoverableService(otaService(shadowGatt));
        }
        links.add(link);
        stickLink = link;
        handler.post(() -> shadowGatt.notifyConnection(address));
    }

    /** The 1010 stick's over-the-air update service, as OtaUpdateManager uses it. */
    private BluetoothGattService otaService(ShadowBluetoothGatt shadowGatt) {
        BluetoothGattService service = new BluetoothGattService(OtaUpdateManager.SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        int read = BluetoothGattCharacteristic.PROPERTY_READ;
        int write = BluetoothGattCharacteristic.PROPERTY_WRITE;
        Object[][] characteristics = {
                {OtaUpdateManager.VERSION, read, new byte[]{6}},
                {OtaUpdateManager.CS_BLOCK, write, new byte[0]},
                {OtaUpdateManager.DATA_TRANSFER, read | write, new byte[0]},
                {OtaUpdateManager.CURRENT_APP, write, new byte[0]},
                {OtaUpdateManager.TRANSFER_CONTROL, write | BluetoothGattCharacteristic.PROPERTY_NOTIFY, new byte[0]},
                {OtaUpdateManager.OTA_MODE, write, new byte[0]},
                {OtaUpdateManager.BOOTLOADER_VERSION, read, new byte[]{3}},
                {OtaUpdateManager.SOFTWARE_VERSION, read, "BL-1.2".getBytes(StandardCharsets.UTF_8)}};
        for (Object[] each : characteristics) {
            addCharacteristic(shadowGatt, service, (UUID) each[0], (int) each[1], (byte[]) each[2]);
        }
        return service;
    }

    /** Acts on a write to the update service, before the write is acknowledged. */
    private void onOtaWrite(BluetoothGattCharacteristic characteristic, byte[] value) {
        UUID uuid = characteristic.getUuid();
        if (uuid.equals(OtaUpdateManager.CS_BLOCK)) {
            byte[] block = csBlocks.getOrDefault((value[0] & 0xFF) | ((value[1] & 0xFF) << 8), new byte[0]);
            characteristic.getService().getCharacteristic(OtaUpdateManager.DATA_TRANSFER).setValue(block);
        } else if (uuid.equals(OtaUpdateManager.DATA_TRANSFER) && otaTransferControl == OtaUpdateManager.TRANSFER_IN_PROGRESS) {
            otaImage.write(value, 0, value.length);
        } else if (uuid.equals(OtaUpdateManager.TRANSFER_CONTROL)) {
            otaTransferControl = value[0];
            if (otaTransferControl == OtaUpdateManager.TRANSFER_IN_PROGRESS) {
                otaImage.reset();
            }
        } else if (uuid.equals(OtaUpdateManager.OTA_MODE)) {
            inBootloader = value[0] == 1;
        }
    }

    /** The bootloader's Secure DFU service: the control point answers by notification, the packet takes data without reply. */
    private BluetoothGattService dfuService(ShadowBluetoothGatt shadowGatt) {
        BluetoothGattService service = new BluetoothGattService(DFU_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        addCharacteristic(shadowGatt, service, DFU_CONTROL_POINT,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY, new byte[0]);
        addCharacteristic(shadowGatt, service, DFU_PACKET, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, new byte[0]);
        return service;
    }

    /** The object being written: the init packet (type 1) or the image (type 2). */
    private ByteArrayOutputStream dfuObject() {
        return dfuObjectType == 1 ? dfuInitPacket : dfuImage;
    }

    /**
     * Answers a control point request: select, create, receipt interval (none are sent: the library asks for none from
     * Android 6 on), checksum and execute. An executed image object that completes the image size the init packet gives
     * ends the image: the bootloader takes it and resets, dropping the link.
     */
    private void onDfuControl(BluetoothGattCharacteristic controlPoint, byte[] request) {
        int opcode = request[0] & 0xFF;
        if (opcode == dfuFailOn) {
            dfuReply(controlPoint, opcode, 0x0A);
            return;
        }
        switch (opcode) {
            case 0x06:
                dfuObjectType = request[1];
                int[] checksum = dfuChecksum(dfuObject());
                dfuReply(controlPoint, opcode, 1, DFU_MAX_OBJECT_SIZE, checksum[0], checksum[1]);
                break;
            case 0x01:
                // The object size the request names is ignored and nothing is reserved, so an
                // object larger than the reported maximum is taken, which the Secure DFU
                // bootloader refuses; creating an init packet also empties the image, so the whole
                // transfer starts over.
                dfuObjectType = request[1];
                if (dfuObjectType == 1) {
                    dfuInitPacket.reset();
                    dfuImage.reset();
                }
                dfuReply(controlPoint, opcode, 1);
                break;
            case 0x02:
                // The interval the request asks for is not kept: whatever value it carries, no
                // receipt is ever sent.
                dfuReply(controlPoint, opcode, 1);
                break;
            case 0x03:
                dfuReply(controlPoint, opcode, 1, dfuChecksum(dfuObject()));
                break;
            case 0x04:
                // Execute verifies nothing: no signature, hash or CRC of the init packet or the
                // image is checked, where the Secure DFU bootloader validates the init packet on
                // execute and refuses an image that does not match it.
                dfuReply(controlPoint, opcode, 1);
                // When the init packet names no size, dfuImageSize gives -1, so the first executed
                // image object, even an empty one, ends the transfer.
                if (dfuObjectType == 2 && dfuImage.size() >= dfuImageSize(dfuInitPacket.toByteArray())) {
                    dfuImageTaken = true;
                    inDfuBootloader = false;
                    for (Wrapper link : links) {
                        if (link.gatt.getServices().contains(controlPoint.getService())) {
                            ShadowBluetoothGatt shadowGatt = Shadow.extract(link.gatt);
                            new Thread(() -> {
                                try {
                                    Thread.sleep(300); // it resets a moment after its answer has been read
                                } catch (InterruptedException ignored) {
                                }
                                handler.post(() -> shadowGatt.notifyDisconnection(address));
                            }).start();
                        }
                    }
                }
                break;
            default:
                dfuReply(controlPoint, opcode, 0x02);
                break;
        }
    }

    /**
     * The image size an init packet declares: app_size (field 7) of the init command (field 2) of the command (field 1),
     * read from the protobuf encoding; -1 when absent.
     */
    private static long dfuImageSize(byte[] message) {
        for (int wanted : new int[]{1, 2, 7}) {
            byte[] nested = null;
            int[] at = {0};
            while (nested == null && at[0] < message.length) {
                long key = varint(message, at);
                if ((key & 7) == 2) {
                    int length = (int) varint(message, at);
                    if (key >> 3 == wanted) {
                        nested = Arrays.copyOfRange(message, at[0], at[0] + length);
                    }
                    at[0] += length;
                } else {
                    long number = varint(message, at);
                    if (key >> 3 == wanted) {
                        return number;
                    }
                }
            }
            if (nested == null) {
                return -1;
            }
            message = nested;
        }
        return -1;
    }

    private static long varint(byte[] bytes, int[] at) {
        long value = 0;
        for (int shift = 0; ; shift += 7) {
            byte b = bytes[at[0]++];
            value |= (long) (b & 0x7F) << shift;
            if (b >= 0) {
                return value;
            }
        }
    }

    /** The offset and CRC-32 of what the object holds so far. */
    private static int[] dfuChecksum(ByteArrayOutputStream object) {
        CRC32 crc = new CRC32();
        crc.update(object.toByteArray());
        return new int[]{object.size(), (int) crc.getValue()};
    }

    /** Sends a response (0x60, the request, its result) with its numbers as little-endian 32-bit values. */
    private void dfuReply(BluetoothGattCharacteristic controlPoint, int opcode, int result, int... numbers) {
        byte[] response = new byte[3 + 4 * numbers.length];
        response[0] = 0x60;
        response[1] = (byte) opcode;
        response[2] = (byte) result;
        for (int i = 0; i < numbers.length; i++) {
            for (int b = 0; b < 4; b++) {
                response[3 + 4 * i + b] = (byte) (numbers[i] >> (8 * b));
            }
        }
        notifyApp(controlPoint, response);
    }

    private static UUID uuid(String endpoints, String kind) {
        return Characteristics.getCharacteristicUUID(endpoints + " " + kind + " Endpoint");
    }

    private static BluetoothGattService service(ShadowBluetoothGatt shadowGatt, String name, String endpoints, boolean commandNotifies) {
        BluetoothGattService service = new BluetoothGattService(Services.getStringServiceUUID(name), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        int notify = BluetoothGattCharacteristic.PROPERTY_NOTIFY;
        int[] properties = {
                BluetoothGattCharacteristic.PROPERTY_WRITE | (commandNotifies ? notify : 0),
                notify,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | notify};
        String[] kinds = {"Command", "Response", "Data"};
        for (int i = 0; i < kinds.length; i++) {
            addCharacteristic(shadowGatt, service, uuid(endpoints, kinds[i]), properties[i], new byte[]{0});
        }
        return service;
    }

    /** Adds a characteristic with its notification descriptor and first value, its notifications allowed. */
    private static void addCharacteristic(ShadowBluetoothGatt shadowGatt, BluetoothGattService service, UUID uuid, int properties, byte[] value) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.addDescriptor(new BluetoothGattDescriptor(Characteristics.CLIENT_CHARACTERISTIC_CONFIG,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        characteristic.setValue(value);
        service.addCharacteristic(characteristic);
        shadowGatt.allowCharacteristicNotification(characteristic);
    }

    /** Sends a frame to the app as a notification, after the app's current call returns. */
    public void notifyApp(BluetoothGattCharacteristic characteristic, byte[] frame) {
        // Notifications go out whether or not the app has enabled them: addCharacteristic allows
        // each one on the shadow, and no write to the configuration descriptor is checked, whereas
        // a real device notifies only after the app turns them on.
        for (Wrapper link : links) {
            if (link.gatt.getServices().contains(characteristic.getService())) {
                handler.post(() -> {
                    if (((ShadowBluetoothGatt) Shadow.extract(link.gatt)).isConnected()) {
                        characteristic.setValue(frame);
                        link.app.onCharacteristicChanged(link.gatt, characteristic);
                    }
                });
            }
        }
    }

    /** Sends a frame to the app from the light-stick service. */
    public void reply(int... bytes) {
        byte[] frame = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            frame[i] = (byte) bytes[i];
        }
        notifyApp(stickLink.reply, frame);
    }

    private void replyWithPayload(int command, int status, byte[] payload) {
        int[] frame = new int[payload.length + 5];
        frame[0] = 0xFF;
        frame[1] = command;
        frame[2] = payload.length;
        frame[3] = status;
        for (int i = 0; i < payload.length; i++) {
            frame[4 + i] = payload[i] & 0xFF;
        }
        frame[frame.length - 1] = 0xFF;
        reply(frame);
    }

    /** Handles a frame the app wrote on the light-stick command characteristic. */
    protected void onFrame(byte[] frame) {
        received.add(frame);
        if (model == Model.NORDIC && Arrays.equals(frame, "@dfu".getBytes(StandardCharsets.US_ASCII))) {
            inDfuBootloader = true;
        }
        if (!answering || frame.length < 2 || (frame[0] & 0xFF) != 0xFF) {
            return;
        }
        int command = frame[1] & 0xFF;
        switch (command) {
            case 0x16:
            case 0xB2:
                reply(0xFF, command, 0x01, battery, 0xFF);
                break;
            case 0x18:
            case 0xB4:
                reply(0xFF, command, 0x02, firmwareMajor, firmwareMinor, 0xFF);
                break;
            case 0x21:
            case 0xB7:
                reply(0xFF, command, 0x09, firmwareMajor, firmwareMinor, 0, 0, 0, 0, 0, pin1, pin2, 0xFF);
                break;
            case 0x15:
            case 0xA5:
                shownColour = frame[3] & 0xFF;
                reply(0xFF, command, 0x02, frame[3] & 0xFF, frame[4] & 0xFF, 0xFF);
                break;
            case 0xAD:
                onPinFrame(frame);
                break;
            case 0xC5:
            case 0xC7:
            case 0xC9:
            case 0xCC:
                byte[] values = Arrays.copyOfRange(frame, 3, frame.length - 1);
                controlGroups.put(command, values);
                replyWithPayload(command, 1, values);
                break;
            case 0xC6:
            case 0xC8:
            case 0xCA:
                replyWithPayload(command, 1, controlGroups.getOrDefault(command - 1, new byte[0]));
                break;
            case 0xCE:
                replyWithPayload(command, 1, controlGroups.getOrDefault(0xCC, new byte[0]));
                break;
            case 0xC1:
                seat = Arrays.copyOfRange(frame, 3, 7);
                replyWithPayload(command, 1, seat);
                break;
            case 0xC3:
                reply(0xFF, 0xC3, 0x04, seat[0] & 0xFF, seat[1] & 0xFF, seat[2] & 0xFF, seat[3] & 0xFF, 0xFF);
                break;
            case 0x33:
                animations.add(frame);
                reply(0xFF, 0x33, 0x01, 0x01, 0xFF);
                break;
            case 0xA0:
                onActivation(frame);
                break;
            case 0x17:
                pin1 = 0;
                pin2 = 0;
                seat = new byte[4];
                clearControlData();
                animations.clear();
                reply(0xFF, 0x17, 0x01, 0x01, 0xFF);
                break;
            case 0xEA:
                frequency = frame[3] & 0xFF;
                break;
            case 0xE9:
            case 0xA3:
            case 0xAA:
            case 0xAC:
                // Image packets (shown, saved to a sector, loaded, played): each one is acknowledged.
                reply(0xFF, command, 0x01, 0x01, 0xFF);
                break;
            default:
                break;
        }
    }

    private void onPinFrame(byte[] frame) {
        int type = frame[3] & 0xFF;
        if (type == 1) {
            if (registerResult == 1) {
                pin1 = random.nextInt(254) + 1;
                pin2 = random.nextInt(254) + 1;
            }
            reply(0xFF, 0xAD, 0x04, registerResult, 1, pin1, pin2, 0xFF);
        } else if (type == 2) {
            boolean match = (frame[4] & 0xFF) == pin1 && (frame[5] & 0xFF) == pin2 && pin1 != 0;
            reply(0xFF, 0xAD, 0x04, !match ? 2 : confirmResult, 2, pin1, pin2, 0xFF);
        }
    }

    /** Answers the activation challenge with this stick's own key. */
    private void onActivation(byte[] frame) {
        int[] in = new int[9];
        for (int i = 0; i < 9 && i < frame.length; i++) {
            in[i] = frame[i] & 0xFF;
        }
        int value = (activationKey[0][in[2] % 10][in[3] % 10] + activationKey[1][in[4] % 10][in[5] % 10]) & 0xFF;
        int ts = in[6];
        switch (in[7]) {
            case 1: value = (value + ts) & 0xFF; break;
            case 2: value = Math.abs(value - ts) & 0xFF; break;
            case 3: value = (value * ts) & 0xFF; break;
            default: break;
        }
        reply(0xFF, 0xA0, in[2], in[3], in[4], in[5], ts, in[7], value);
    }

    /** The upgrade file the 1020 stick has received, and the upgrade message it refuses (0: none). */
    public final ByteArrayOutputStream upgradeImage = new ByteArrayOutputStream();
    public int upgradeFailOn = 0;
    public boolean upgradeCommitted = false;
    private int upgradeLength;

    /**
     * Handles a packet the app wrote on the GAIA command characteristic: acknowledges it, and runs
     * the stick's side of GaiaUpgradeManager's upgrade exchange.
     */
    protected void onGaiaPacket(BluetoothGattCharacteristic command, byte[] packet) {
        gaiaReceived.add(packet);
        if (packet.length < 4 || (packet[2] & 0x80) != 0) {
            return;
        }
        int id = ((packet[2] & 0xFF) << 8) | (packet[3] & 0xFF);
        BluetoothGattCharacteristic response = command.getService().getCharacteristic(uuid(model.gaiaEndpoints, "Response"));
        byte[] ack = {packet[0], packet[1], (byte) (packet[2] | 0x80), packet[3], 0, 0};
        notifyApp(response, ack);
        if (id != GaiaUpgradeManager.COMMAND_UPGRADE_CONTROL || packet.length < 5) {
            return;
        }
        int opcode = packet[4] & 0xFF;
        byte[] data = Arrays.copyOfRange(packet, 5, packet.length);
        if (opcode == upgradeFailOn) {
            upgradeEvent(response, GaiaUpgradeManager.ERROR_IND, 0x21);
            return;
        }
        switch (opcode) {
            case GaiaUpgradeManager.SYNC_REQ:
                upgradeLength = ((data[0] & 0xFF) << 24) | ((data[1] & 0xFF) << 16) | ((data[2] & 0xFF) << 8) | (data[3] & 0xFF);
                upgradeImage.reset();
                upgradeEvent(response, GaiaUpgradeManager.SYNC_CFM, 0);
                break;
            case GaiaUpgradeManager.START_REQ:
                upgradeEvent(response, GaiaUpgradeManager.START_CFM, 0);
                upgradeEvent(response, GaiaUpgradeManager.DATA_REQ, 0, 0, 0, 0,
                        upgradeLength >> 24, upgradeLength >> 16, upgradeLength >> 8, upgradeLength);
                break;
            case GaiaUpgradeManager.DATA:
                upgradeImage.write(data, 1, data.length - 1);
                if (data[0] == 1) {
                    upgradeEvent(response, GaiaUpgradeManager.TRANSFER_COMPLETE_IND);
                }
                break;
            case GaiaUpgradeManager.TRANSFER_COMPLETE_RES:
                if (data[0] == 0) {
                    upgradeEvent(response, GaiaUpgradeManager.COMMIT_REQ);
                }
                break;
            case GaiaUpgradeManager.COMMIT_CFM:
                if (data[0] == 0) {
                    upgradeCommitted = true;
                    upgradeEvent(response, GaiaUpgradeManager.COMPLETE_IND);
                }
                break;
            case GaiaUpgradeManager.ABORT_REQ:
                upgradeEvent(response, GaiaUpgradeManager.ABORT_CFM);
                break;
            default:
                break;
        }
    }

    private void upgradeEvent(BluetoothGattCharacteristic response, int opcode, int... data) {
        byte[] packet = new byte[5 + data.length];
        packet[1] = 0x0A;
        packet[2] = (byte) (GaiaUpgradeManager.COMMAND_UPGRADE_EVENT >> 8);
        packet[3] = (byte) GaiaUpgradeManager.COMMAND_UPGRADE_EVENT;
        packet[4] = (byte) opcode;
        for (int i = 0; i < data.length; i++) {
            packet[5 + i] = (byte) data[i];
        }
        notifyApp(response, packet);
    }

    /** Forwards every callback to the app and acts as the stick on what the app writes. */
    private class Wrapper extends BluetoothGattCallback {
        /**
         * Callbacks not overridden below, such as descriptor reads or remote RSSI reads, fall to
         * BluetoothGattCallback's empty defaults and never reach the app, which on Android would
         * receive them.
         */
        final BluetoothGatt gatt;
        final BluetoothGattCallback app;
        BluetoothGattCharacteristic reply;

        Wrapper(BluetoothGatt gatt, BluetoothGattCallback app) {
            this.gatt = gatt;
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            app.onCharacteristicRead(g, c, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            byte[] value = c.getValue().clone();
            if (c.getService().getUuid().equals(OtaUpdateManager.SERVICE)) {
                onOtaWrite(c, value);
            } else if (c.getUuid().equals(DFU_PACKET)) {
                dfuObject().write(value, 0, value.length);
            } else if (c.getUuid().equals(DFU_CONTROL_POINT)) {
                onDfuControl(c, value);
            }
            app.onCharacteristicWrite(g, c, status);
            if (c.getUuid().equals(uuid(model.stickEndpoints, "Command"))) {
                stickLink = this;
                onFrame(value);
            } else if (c.getUuid().equals(uuid(model.gaiaEndpoints, "Command"))) {
                onGaiaPacket(c, value);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            app.onDescriptorWrite(g, d, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            app.onMtuChanged(g, mtu, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            app.onCharacteristicChanged(g, c);
        }
    }
}
