/*
 * Drives the image-packet screen, opened from the main screen, against a connected LightStick. It
 * sends, saves, loads and plays an image, then checks both the frames the stick records and the
 * reply count the screen shows.
 */
package com.brirafen.gd.Image;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.widget.EditText;
import android.widget.TextView;

import com.brirafen.gd.Connect.ConnectTestBase;
import com.brirafen.gd.R;
import com.brirafen.gd.TestSupport;
import com.brirafen.gd.standin.LightStick;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/** The image-packet test screen MainActivity opens, against the connected stand-in stick. */
@RunWith(RobolectricTestRunner.class)
public class PacketTestActivityTest extends ConnectTestBase {

    private String received(PacketTestActivity screen) {
        return ((TextView) screen.findViewById(R.id.txt_receiveSize)).getText().toString();
    }

    @Test
    public void theImageIsSentSavedLoadedAndPlayedAndEachReplyCounted() throws Exception {
        serve();
        LightStick stick = new LightStick(LightStick.Model.STICK_1020, "00:11:22:33:44:55").advertise();
        connectFromMainScreen(stick);
        activity.onClickPacket(null);
        controller.pause();
        PacketTestActivity screen = Robolectric.buildActivity(PacketTestActivity.class,
                Shadows.shadowOf(activity).getNextStartedActivity()).setup().get();
        TestSupport.idle();
        // The image size is read from the screen, so the expected frame counts follow whatever
        // image the screen prepared.
        int size = Integer.parseInt(((TextView) screen.findViewById(R.id.txt_sendSize)).getText().toString());

        screen.doSend(null);
        TestSupport.idle();
        // This is the ceiling of size over 200: a size of 1000 gives 5 frames and 1001 gives 6,
        // and the shown reply count must match.
        assertEquals((size + 199) / 200, stick.framesStartingWith(0xFF, 0xE9).size());
        assertEquals(String.valueOf((size + 199) / 200), received(screen));

        ((EditText) screen.findViewById(R.id.fld_sectorsave)).setText("2");
        screen.doSave(null);
        TestSupport.idle();
        // Saving into sector 2 splits at 150 instead, so a size of 1000 gives 7 frames, each
        // carrying the sector byte 0x02 after the header.
        assertEquals((size + 149) / 150, stick.framesStartingWith(0xFF, 0xA3, 0x02).size());
        assertEquals(String.valueOf((size + 149) / 150), received(screen));

        ((EditText) screen.findViewById(R.id.fld_sectorload)).setText("3");
        screen.doLoad(null);
        ((EditText) screen.findViewById(R.id.fld_env)).setText("ff,0,0,0,0,ff,10");
        screen.doPlay(null);
        TestSupport.idle();
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xAA, 3, (byte) 0xFF}, stick.framesStartingWith(0xFF, 0xAA).get(0));
        // The env fields are read as hex, so "10" becomes 0x10 and "ff" becomes 0xFF, placed
        // between the two header bytes and a closing 0xFF. The load frame above likewise carries
        // sector 3.
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xAC, (byte) 0xFF, 0, 0, 0, 0, (byte) 0xFF, 0x10, (byte) 0xFF},
                stick.framesStartingWith(0xFF, 0xAC).get(0));
    }
}
