/*
 * Replacement for the Qualcomm BLE library's service table (not served by any registry), written from the app's callers:
 * the GATT services of the light sticks, by the names OtauBleService asks for.
 */
package com.qualcomm.libraries.ble;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class Services {

    private static final Map<String, UUID> SERVICES = new HashMap<>();

    static {
        SERVICES.put("CSR 1010 GAIA", UUID.fromString("00005500-d102-11e1-9b23-00025b00a5a5"));
        SERVICES.put("CSR 1020 GAIA", UUID.fromString("00001100-d102-11e1-9b23-00025b00a5a5"));
        SERVICES.put("NORDIC BAND GAIA", UUID.fromString("00007700-d102-11e1-9b23-00025b00a5a5"));
        SERVICES.put("Light Stick 1010 Service", UUID.fromString("0000a010-d102-11e1-9b23-00025b00a5a5"));
        SERVICES.put("Light Stick 1020 Service", UUID.fromString("0000a020-d102-11e1-9b23-00025b00a5a5"));
        SERVICES.put("Light Stick Nordic Service", UUID.fromString("0000a030-d102-11e1-9b23-00025b00a5a5"));
    }

    /** The UUID of the named service, or null when the name is unknown. */
    public static UUID getStringServiceUUID(String name) {
        return SERVICES.get(name);
    }
}
