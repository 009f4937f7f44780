package com.brirafen.gd.Place;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.hardware.Camera;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.brirafen.gd.Connect.ConnectTestBase;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.brirafen.gd.R;
import com.brirafen.gd.Stadium.StadiumActivity;
import com.brirafen.gd.TestSupport;
import com.brirafen.gd.standin.AppServer;
import com.brirafen.gd.standin.LightStick;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;

import me.dm7.barcodescanner.zxing.ZXingScannerView;
import java.time.format.DateTimeFormatter;

/** Choosing a seat and writing it to the stick, and entering a ticket code. */
@RunWith(RobolectricTestRunner.class)
public class SeatTest extends ConnectTestBase {

    /** Opens one of the seat screen's wheels and confirms its first entry. */
    private void pickFirst(Runnable open) throws Exception {
        open.run();
        ((Button) ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm)).performClick();
        TestSupport.idle();
    }

    @Test
    public void aChosenSeatIsWrittenToTheStickWithItsAnimations() throws Exception {
        serve();
        LightStick stick = new LightStick(LightStick.Model.NORDIC, "00:11:22:33:44:66").advertise();
        connectFromMainScreen(stick);
        settle();
        started();
        Shadows.shadowOf((ListView) activity.findViewById(R.id.left_listview)).performItemClick(3);
        settle();
        Intent seatScreen = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(StadiumActivity.class.getName(), seatScreen.getComponent().getClassName());
        controller.pause();

        StadiumActivity stadium = Robolectric.buildActivity(StadiumActivity.class, seatScreen).setup().get();
        pickFirst(() -> stadium.doDate(null));
        pickFirst(() -> stadium.doZone(null));
        pickFirst(() -> stadium.doRow(null));
        pickFirst(() -> stadium.doSeat(null));
        stadium.doDone(null);
        ShadowActivity.IntentForResult confirm = Shadows.shadowOf(stadium).getNextStartedActivityForResult();
        Robolectric.buildActivity(PlaceConfirmActivity.class, confirm.intent).setup();
        settle();

        assertArrayEquals(new byte[]{1, 1, 0, 1}, stick.seat);
        byte[] c9 = stick.controlGroups.get(0xC9);
        assertArrayEquals(new byte[]{0x63, 1, 1, 0, 1}, new byte[]{c9[3], c9[6], c9[7], c9[8], c9[9]});
        assertEquals(2, stick.animations.size());
        AppServer.Post statistics = server.posts().get(server.posts().size() - 1);
        assertEquals("/api/v1/statistics/seat", statistics.path);
        assertEquals("1,1,1", statistics.fields.get("seatIndex"));
        assertEquals("A11", statistics.fields.get("seat"));
        assertEquals(LocalDate.now().plusDays(4).format(DateTimeFormatter.ofPattern("yyyy.MM.dd")), statistics.fields.get("date"));
    }

    @Test
    public void aTypedTicketCodeIsCheckedBeforeTheTicketScreen() throws Exception {
        BarcodeDirectActivity direct = Robolectric.buildActivity(BarcodeDirectActivity.class).setup().get();
        EditText field = direct.findViewById(R.id.place_direct_textfield);
        field.setText("2026");
        direct.doDone(null);
        assertEquals(direct.getString(R.string.kSTRING_DIRECT_FAILED), alertMessageOf());
        field.setText("2001010112345");
        direct.doDone(null);
        assertEquals(direct.getString(R.string.kSTRING_DIRECT_FAILED), alertMessageOf());
        String code = LocalDate.now().plusDays(4).format(DateTimeFormatter.ofPattern("yyyyMMdd")) + "12345";
        field.setText(code);
        direct.doDone(null);
        Intent next = Shadows.shadowOf(direct).getNextStartedActivity();
        assertEquals(PlaceResultActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(code, next.getStringExtra("barcode"));
        direct.doDeleteText(null);
        assertTrue(field.getText().toString().isEmpty());
    }

    private String alertMessageOf() {
        return String.valueOf(Shadows.shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void aScannedTicketCodeGoesToTheTicketScreen() throws Exception {
        // The phone's back camera (the host's part).
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        org.robolectric.shadows.ShadowCamera.addCameraInfo(0, back);
        PlaceActivity place = Robolectric.buildActivity(PlaceActivity.class).setup().get();
        place.doBarcode(null);
        TestSupport.idle();
        String code = LocalDate.now().plusDays(4).format(DateTimeFormatter.ofPattern("yyyyMMdd")) + "12345";
        Camera camera = Camera.open();
        Camera.Size size = camera.getParameters().getPreviewSize();
        ZXingScannerView scanner = (ZXingScannerView) ((android.view.ViewGroup) place.findViewById(R.id.barcode_camera_base_layout)).getChildAt(0);
        android.graphics.Rect seen = scanner.getFramingRectInPreview(size.width, size.height);
        BitMatrix qr = new QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, seen.height(), seen.height());
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        java.util.Arrays.fill(frame, (byte) 0xFF);
        java.util.Arrays.fill(frame, size.width * size.height, frame.length, (byte) 0x80);
        int left = seen.left;
        int top = seen.top;
        for (int y = 0; y < qr.getHeight(); y++) {
            for (int x = 0; x < qr.getWidth(); x++) {
                if (qr.get(x, y)) {
                    frame[(top + y) * size.width + left + x] = 0;
                }
            }
        }
        scanner.onPreviewFrame(frame, camera);
        TestSupport.waitUntil(() -> Shadows.shadowOf(place).peekNextStartedActivity() != null);
        Intent next = Shadows.shadowOf(place).getNextStartedActivity();
        assertEquals(PlaceResultActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(code, next.getStringExtra("barcode"));
    }
}
