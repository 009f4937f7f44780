/*
 * Covers small helpers on their own: the two panel animations, ZipUtils.unzipToBytes, and the
 * advertising-data parsers of BlueToothHelper and gaiaotau Utils.
 */
package com.brirafen.gd.Helper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.animation.Transformation;

import org.robolectric.RuntimeEnvironment;

import com.brirafen.gd.Common.Animation.ControlView_Animation;
import com.brirafen.gd.Common.Animation.LeftView_Animation;
import com.brirafen.gd.gaiaotau.Utils;
import com.brirafen.gd.utils.ZipUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

    @Test
    public void panelAnimationsLeaveTheViewAtTheirEnd() {
        View view = new View(RuntimeEnvironment.getApplication());
        // The view must end at the constructor's third argument, 200, once the animation has run
        // its full duration.
        ControlView_Animation slideUp = new ControlView_Animation(view, 800f, 200f);
        slideUp.initialize(100, 100, 100, 100);
        slideUp.setDuration(300);
        slideUp.getTransformation(0, new Transformation());
        // The first getTransformation call fixes the start time, so a second call 300 ms later
        // reaches the end of the 300 ms duration.
        slideUp.getTransformation(300, new Transformation());
        assertEquals(200f, view.getY(), 0f);

        LeftView_Animation open = new LeftView_Animation(view, 0f, 540f);
        open.initialize(100, 100, 100, 100);
        open.setDuration(300);
        // Only the gap from the first call matters: starting at 1000, the call at 1300 is the end,
        // and X must be 540.
        open.getTransformation(1000, new Transformation());
        open.getTransformation(1300, new Transformation());
        assertEquals(540f, view.getX(), 0f);
    }

    @Test
    public void unzipsTheFileInsideAZip() throws Exception {
        // The zip holds a single entry, and unzipToBytes must return that entry's bytes unchanged.
        byte[] seat = "{\"seat\":1}".getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("seat.json"));
            out.write(seat);
            out.closeEntry();
        }
        assertArrayEquals(seat, ZipUtils.unzipToBytes(zip.toByteArray()));
    }

    @Test
    public void advertisingDataIsReadAsUnsignedBytes() {
        // A 16-bit service UUID whose high byte is 0x98.
        assertEquals(Collections.singletonList(UUID.fromString("0000980d-0000-1000-8000-00805f9b34fb")),
                BlueToothHelper.getInstance().parseUUIDs(new byte[]{0x03, 0x03, 0x0D, (byte) 0x98}));
        // A length byte of 0x80 runs past the data.
        byte[] longStructure = {(byte) 0x80, 0x16, 0x00};
        // Read as a signed byte, 0x80 would be −128; read unsigned it is 128, far beyond the three
        // bytes. Both parsers must return an empty list, without throwing.
        assertTrue(BlueToothHelper.getInstance().parseUUIDs(longStructure).isEmpty());
        assertTrue(Utils.getUuidsFromRawBytes(longStructure).isEmpty());
    }
}
