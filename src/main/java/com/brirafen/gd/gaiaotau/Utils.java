/*
 * Static helpers that turn values into text: bytes as hex, integers as four-digit hex,
 * percentages, and durations in milliseconds. getUuidsFromRawBytes walks BLE advertising data
 * record by record and collects service UUIDs. It uses extractLongFromByteArray to build each half
 * of a 128-bit UUID. loadSettingFromAsset reads the JSON settings asset into a string.
 * DECIMAL_FORMAT is shared by every call, and getStringForPercentage changes its fraction digits
 * each time.
 */
package com.brirafen.gd.gaiaotau;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Utils {

    private final static DecimalFormat DECIMAL_FORMAT = new DecimalFormat();

    /**
     * 獲取byte數組轉字串
     */
    public static String getStringFromBytes(final byte[] bytes) {

        // A null array gives the literal text "null" instead of an empty string.
        String hexString = "null";

        if (bytes != null) {
            // Each byte becomes five characters with a trailing space, so {1, -1} gives "0x01 0xff
            // ".
            final StringBuilder stringBuilder = new StringBuilder(bytes.length*2);
            for(int i = 0; i < bytes.length; i++)
                stringBuilder.append(String.format("0x%02x ", bytes[i]));
            hexString = stringBuilder.toString();
        }

        return hexString;
    }

    /**
     * 整型轉指定格式0x串字
     */
    public static String getIntToHexadecimal(final int i) {
        // Only the low 16 bits are kept, so 0x12345 gives "0x2345" and -1 gives "0xFFFF".
        return String.format("0x%04X", i & 0xFFFF);
    }

    /**
     * 取得格式化浮點數
     */
    public static String getStringForPercentage(final double percentage) {
        // The value is printed as given and not multiplied by 100, so 0.456 gives "0.46 %" and
        // 12.34 gives "12.3 %".
        if(percentage <= 1) {
            DECIMAL_FORMAT.setMaximumFractionDigits(2);
        } else {
            DECIMAL_FORMAT.setMaximumFractionDigits(1);
        }
        return DECIMAL_FORMAT.format(percentage) + " %";
    }

    /**
     * 轉換為時間格式
     */
    public static String getStringForTime(long milliseconds) {
        // For example, 3725000 ms gives 3725 sec, which is 62 min and 5 sec, which is 1 hour and 2
        // min: "1:02:05". Hours are not padded and have no upper limit.
        String res = "";
        long sec = milliseconds / 1000L;
        long min = sec / 60L;
        sec = sec - (min * 60L);
        long hour = min / 60L;
        min = min - (hour * 60L);
        hour = hour > 0L ? hour : 0L;
        res += String.valueOf(hour);
        res += ":" + (min < 10L ? "0" : "") + min;
        res += ":" + (sec < 10L ? "0" : "") + sec;
        return res;
    }

    /**
     * 获取uuid数组列表
     *
     * @param advertisedData 廣播資料
     * @return /uuid列表
     */
    public static List<UUID> getUuidsFromRawBytes(byte[] advertisedData) {

        final List<UUID> result = new ArrayList<>();

        int offset = 0;

        // Each record is a length byte followed by that many bytes, the first of which is the
        // type. The loop needs at least the length byte and the type byte to remain.
        while (offset < (advertisedData.length - 1)) {

            int length = advertisedData[offset] & 0xFF;

            // A zero length means no more records, so parsing stops there.
            if (length == 0)
                break;

            // If a record claims more bytes than remain, every UUID found so far is dropped and
            // the result is empty.
            if(length > advertisedData.length - offset - 1) {
                result.clear();
                break;
            }

            int type = advertisedData[offset + 1];

            switch (type) {

                case 0x02: // Partial List of 16-bit UUIDs
                case 0x03: // Complete List of 16-bit UUIDs
                case 0x14: // List of 16-bit Service Solicitation UUIDs

                    // The length counts the type byte, so length 5 reads two UUIDs at offset+2 and
                    // offset+4, and stops when remaining reaches 1.
                    for (int remaining = length; remaining > 1; remaining -= 2) {

                        int position = offset + 2 + (length - remaining);

                        if (position + 1 >= advertisedData.length)
                            break;

                        // The bytes are little-endian, so 0x0D, 0x18 gives 0x180D.
                        int uuid16 = (advertisedData[position] & 0xFF) | ((advertisedData[position + 1] & 0xFF) << 8);

                        // The 16-bit value is put into the Bluetooth base UUID, so 0x180D becomes
                        // 0000180d-0000-1000-8000-00805f9b34fb.
                        result.add(UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", uuid16)));
                    }

                    break;

                case 0x06: // Partial List of 128-bit UUIDs
                case 0x07: // Complete List of 128-bit UUIDs

                    // Length 17 holds the type byte plus one 16-byte UUID, so there is one pass
                    // and then remaining is 1.
                    for (int remaining = length; remaining > 15; remaining -= 16) {

                        int position = offset + 2 + (length - remaining);

                        if (position + 15 >= advertisedData.length)
                            break;

                        // The advertised UUID is little-endian, so its first 8 bytes form the
                        // least significant half.
                        long lsb = extractLongFromByteArray(advertisedData, position, 8, true);

                        long msb = extractLongFromByteArray(advertisedData, position + 8, 8, true);

                        result.add(new UUID(msb, lsb));
                    }

                    break;

            }

            // Skip the length byte and the whole structure that follows it
            offset += length + 1;

        }

        return result;
    }

    /**
     * 從byte組合轉換long
     */
    private static long extractLongFromByteArray(byte[] value, int offset, int length, boolean isLittleEndian) {

        // Length must be between 0 and 8. Length 0 runs neither loop and returns 0.
        if (((length < 0) | (length > 8)))
            throw new IndexOutOfBoundsException("Length must be between 0 and 8");

        int shift = (length - 1) * 8;

        long result = 0;


        // The last byte goes to the highest shift, so bytes {0x01, 0x02} give 0x0201 in
        // little-endian order and 0x0102 otherwise.
        if (isLittleEndian) {

            for (int i = offset + length - 1; i >= offset; i--) {
                result |= (value[i] & 0xFFL) << shift;
                shift -= 8;
            }

        } else {

            for (int i = offset; i < offset + length; i++) {
                result |= (value[i] & 0xFFL) << shift;
                shift -= 8;
            }

        }

        return result;
    }

    /**
     * 讀取裝置配置檔
     */
    public static String loadSettingFromAsset(Context context) {
        String json = null;
        try {
            /*
             * 讀取read裝置配置檔
             */
            InputStream is = context.getAssets().open("setting" + File.separator + "app_setting.json");
            // The buffer is sized by available(), and the whole buffer is decoded as UTF-8 text.
            byte[] buffer = new byte[is.available()];
            is.read(buffer);
            is.close();
            json = new String(buffer, "UTF-8");
        } catch (IOException ex) {
            ex.printStackTrace();
            // Any IOException, including a missing asset, gives null, so callers must handle null.
            return null;
        }
        return json;
    }

}
