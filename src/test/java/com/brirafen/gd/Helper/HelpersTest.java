package com.brirafen.gd.Helper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.animation.Transformation;

import org.robolectric.RuntimeEnvironment;

import com.brirafen.gd.Common.Animation.ControlView_Animation;
import com.brirafen.gd.Common.Animation.LeftView_Animation;
import com.brirafen.gd.utils.ZipUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

    @Test
    public void panelAnimationsLeaveTheViewAtTheirEnd() {
        View view = new View(RuntimeEnvironment.getApplication());
        ControlView_Animation slideUp = new ControlView_Animation(view, 800f, 200f);
        slideUp.initialize(100, 100, 100, 100);
        slideUp.setDuration(300);
        slideUp.getTransformation(0, new Transformation());
        slideUp.getTransformation(300, new Transformation());
        assertEquals(200f, view.getY(), 0f);

        LeftView_Animation open = new LeftView_Animation(view, 0f, 540f);
        open.initialize(100, 100, 100, 100);
        open.setDuration(300);
        open.getTransformation(1000, new Transformation());
        open.getTransformation(1300, new Transformation());
        assertEquals(540f, view.getX(), 0f);
    }

    @Test
    public void unzipsTheFileInsideAZip() throws Exception {
        byte[] seat = "{\"seat\":1}".getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("seat.json"));
            out.write(seat);
            out.closeEntry();
        }
        assertArrayEquals(seat, ZipUtils.unzipToBytes(zip.toByteArray()));
    }
}
