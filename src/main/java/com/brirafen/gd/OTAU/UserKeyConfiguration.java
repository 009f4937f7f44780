package com.brirafen.gd.OTAU;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The update settings of the user keys, as key=value lines: upgrade_behaviour (1 or 4 select the
 * application image on the chip) and confirmation_method (2 or 4 have the host validate the
 * bootloader's challenge).
 */
public class UserKeyConfiguration {

    private final Properties mProperties = new Properties();

    public void load(String path) {
        try (InputStream in = new FileInputStream(path)) {
            load(in);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void load(InputStream in) {
        try {
            mProperties.load(in);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private int getInt(String key) {
        try {
            return Integer.parseInt(mProperties.getProperty(key, "0").trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public int getUpgradeBehaviour() {
        return getInt("upgrade_behaviour");
    }

    public int getConfirmationMethod() {
        return getInt("confirmation_method");
    }
}
