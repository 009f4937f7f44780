/*
 * Replacement for the Qualcomm BLE library's characteristic table (not served by any registry), written from the app's
 * callers: the command, response and data endpoints of each light-stick service, by the names OtauBleService asks for.
 * Each endpoint shares its service's UUID but for the last digit of the first group: 1 command, 2 response, 3 data.
 */
package com.qualcomm.libraries.ble;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class Characteristics {

    /** The descriptor that turns notifications on and off. */
    public static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private static final Map<String, UUID> CHARACTERISTICS = new HashMap<>();

    private static void endpoints(String prefix, String service) {
        String[] kinds = {"Command", "Response", "Data"};
        UUID base = Services.getStringServiceUUID(service);
        for (int i = 0; i < kinds.length; i++) {
            CHARACTERISTICS.put(prefix + " " + kinds[i] + " Endpoint",
                    new UUID(base.getMostSignificantBits() + ((long) (i + 1) << 32), base.getLeastSignificantBits()));
        }
    }

    static {
        endpoints("CSR GAIA 1010", "CSR 1010 GAIA");
        endpoints("CSR GAIA 1020", "CSR 1020 GAIA");
        endpoints("CSR GAIA BAND", "NORDIC BAND GAIA");
        endpoints("Light Stick 1010", "Light Stick 1010 Service");
        endpoints("Light Stick 1020", "Light Stick 1020 Service");
        endpoints("Light Stick Band", "Light Stick Nordic Service");
    }

    /** The UUID of the named characteristic, or null when the name is unknown. */
    public static UUID getCharacteristicUUID(String name) {
        return CHARACTERISTICS.get(name);
    }
}
