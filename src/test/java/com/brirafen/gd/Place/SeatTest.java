package com.brirafen.gd.Place;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Parcel;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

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

    /** Opens one of the seat screen's wheels, drags it to the entry at this position and confirms it. */
    private void pick(Runnable open, int position) throws Exception {
        // The runnable must leave the wheel dialog as the latest dialog, because the wheel and its
        // confirm button are both looked up there.
        open.run();
        View wheel = ShadowDialog.getLatestDialog().findViewById(R.id.stadium_select_wheel);
        // One entry is 80 pixels: the dialog's text size and item space.
        wheel.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 400, 0));
        // The finger lifts 80 pixels higher per entry: for position 2 it goes down at y 400 and up
        // at y 240, a drag of two entries.
        wheel.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 400 - 80 * position, 0));
        ((Button) ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm)).performClick();
        // The choice is applied before the next pick opens its own dialog.
        TestSupport.idle();
    }

    @Test
    public void aChosenSeatIsWrittenToTheStickWithItsAnimations() throws Exception {
        serve();
        LightStick stick = new LightStick(LightStick.Model.NORDIC, "00:11:22:33:44:66").advertise();
        connectFromMainScreen(stick);
        settle();
        started();
        // Row 3 opens the seat screen while the stick holds no seat; after the write below, the
        // same row opens the ticket screen instead.
        Shadows.shadowOf((ListView) activity.findViewById(R.id.left_listview)).performItemClick(3);
        settle();
        Intent seatScreen = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(StadiumActivity.class.getName(), seatScreen.getComponent().getClassName());
        // MainActivity stays paused while the seat screens run, and is resumed below before its
        // menu is tapped again.
        controller.pause();

        StadiumActivity stadium = Robolectric.buildActivity(StadiumActivity.class, seatScreen).setup().get();
        // Position 1 is the second date entry, checked below as five days from today.
        pick(() -> stadium.doDate(null), 1);
        pick(() -> stadium.doZone(null), 0);
        pick(() -> stadium.doRow(null), 0);
        pick(() -> stadium.doSeat(null), 0);
        // Another zone clears the row and seat picked under the first one.
        pick(() -> stadium.doZone(null), 1);
        // With the row and seat cleared, done shows the check alert and leaves the seat label
        // empty.
        stadium.doDone(null);
        assertEquals(stadium.getString(R.string.kSTRING_STADIUM_CHECK), alertMessageOf());
        assertEquals("", ((TextView) stadium.findViewById(R.id.stadium_seatbtnview)).getText().toString());
        pick(() -> stadium.doRow(null), 1);
        pick(() -> stadium.doSeat(null), 2);
        stadium.doDone(null);
        // Done starts the confirm screen for a result; building that screen from the same intent
        // performs the write, and settle lets the stick's frames and the server post complete.
        ShadowActivity.IntentForResult confirm = Shadows.shadowOf(stadium).getNextStartedActivityForResult();
        Robolectric.buildActivity(PlaceConfirmActivity.class, confirm.intent).setup();
        settle();

        // The wheel positions picked last were 1, 1 and 2 for zone, row and seat; the stick, and
        // the post below, are expected to hold 2, 2 and 3.
        assertArrayEquals(new byte[]{2, 2, 0, 3}, stick.seat);
        assertEquals(14, stick.controlGroups.get(0xC5).length);
        // Only bytes 3 to 9 of the 0xC9 group are compared; its first three bytes are not checked.
        byte[] c9 = stick.controlGroups.get(0xC9);
        assertArrayEquals(new byte[]{0x63, 7, 2, 2, 2, 0, 3}, new byte[]{c9[3], c9[4], c9[5], c9[6], c9[7], c9[8], c9[9]});
        assertEquals(2, stick.animations.size());
        String secondDay = LocalDate.now().plusDays(5).format(DateTimeFormatter.ofPattern("yyyy.MM.dd"));
        // The statistics post must be the last one the app made.
        AppServer.Post statistics = server.posts().get(server.posts().size() - 1);
        assertEquals("/api/v1/statistics/seat", statistics.path);
        assertEquals("2,2,3", statistics.fields.get("seatIndex"));
        assertEquals("B23", statistics.fields.get("seat"));
        assertEquals(secondDay, statistics.fields.get("date"));

        // The seat row now finds the written seat on the stick and shows it on the ticket screen.
        controller.resume();
        Shadows.shadowOf((ListView) activity.findViewById(R.id.left_listview)).performItemClick(3);
        settle();
        Intent ticketScreen = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(PlaceResultActivity.class.getName(), ticketScreen.getComponent().getClassName());
        // The ticket screen gets a barcode flag because the stick now holds a seat.
        assertTrue(ticketScreen.getBooleanExtra("hasBarcode", false));
        PlaceResultActivity ticket = Robolectric.buildActivity(PlaceResultActivity.class, ticketScreen).setup().get();
        assertEquals(secondDay, ((TextView) ticket.findViewById(R.id.place_result_dateview)).getText().toString());
        // The ticket view shows the seat spaced out as "B 2 3", while the post sends it as "B23".
        assertTrue(((TextView) ticket.findViewById(R.id.place_result_ticketview)).getText().toString().endsWith("B 2 3"));
    }

    @Test
    public void aTypedTicketCodeIsCheckedBeforeTheTicketScreen() throws Exception {
        serve();
        connectFromMainScreen(new LightStick(LightStick.Model.NORDIC, "00:11:22:33:44:67").advertise());
        settle();
        controller.pause();
        // The direct-entry screen needs no start intent.
        BarcodeDirectActivity direct = Robolectric.buildActivity(BarcodeDirectActivity.class).setup().get();
        EditText field = direct.findViewById(R.id.place_direct_textfield);
        // A four-character code is rejected with the failure alert.
        field.setText("2026");
        direct.doDone(null);
        assertEquals(direct.getString(R.string.kSTRING_DIRECT_FAILED), alertMessageOf());
        // This code has the full shape, a yyyyMMdd date and five digits, but its date is long
        // past, so it fails too.
        field.setText("2001010112345");
        direct.doDone(null);
        assertEquals(direct.getString(R.string.kSTRING_DIRECT_FAILED), alertMessageOf());
        // A date four days ahead plus five digits is accepted.
        String code = LocalDate.now().plusDays(4).format(DateTimeFormatter.ofPattern("yyyyMMdd")) + "12345";
        field.setText(code);
        View clear = direct.findViewById(R.id.barcode_direct_clear_button);
        // The clear button becomes opaque once the field holds text.
        assertEquals(1f, clear.getAlpha(), 0f);
        direct.doDone(null);
        Intent next = Shadows.shadowOf(direct).getNextStartedActivity();
        assertEquals(PlaceResultActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(code, next.getStringExtra("barcode"));
        // Deleting the text empties the field and hides the clear button again by setting its
        // alpha to 0.
        direct.doDeleteText(null);
        assertTrue(field.getText().toString().isEmpty());
        assertEquals(0f, clear.getAlpha(), 0f);

        // The stick holds no seat yet: the ticket screen shows the code, and the stick's data on request.
        PlaceResultActivity ticket = Robolectric.buildActivity(PlaceResultActivity.class, next).setup().get();
        assertEquals(code, ((TextView) ticket.findViewById(R.id.place_result_ticketview)).getText().toString());
        // Ticket info asks the connected stick for its data and shows it in an alert starting with
        // the result text.
        ticket.doTicketInfo(null);
        settle();
        assertTrue(alertMessageOf().startsWith(ticket.getString(R.string.kSTRING_STADIUM_RESULT)));
    }

    /**
     * Reads the newest AlertDialog's message; String.valueOf makes a missing message compare as
     * the text "null".
     */
    private String alertMessageOf() {
        return String.valueOf(Shadows.shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void aScannedTicketCodeGoesToTheTicketScreen() throws Exception {
        // The phone's back camera (the host's part).
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Camera id 0 is registered as back-facing so that the scanner and Camera.open below have
        // a camera to use.
        org.robolectric.shadows.ShadowCamera.addCameraInfo(0, back);
        PlaceActivity place = Robolectric.buildActivity(PlaceActivity.class).setup().get();
        place.doBarcode(null);
        TestSupport.idle();
        String code = LocalDate.now().plusDays(4).format(DateTimeFormatter.ofPattern("yyyyMMdd")) + "12345";
        // The camera is opened only to read the preview size that the scanner works in.
        Camera camera = Camera.open();
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The scanner view is the first child of the camera base layout.
        ZXingScannerView scanner = (ZXingScannerView) ((android.view.ViewGroup) place.findViewById(R.id.barcode_camera_base_layout)).getChildAt(0);
        android.graphics.Rect seen = scanner.getFramingRectInPreview(size.width, size.height);
        // The QR code is drawn as a square whose side equals the framing rectangle's height, so it
        // fits inside the area the scanner reads.
        BitMatrix qr = new QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, seen.height(), seen.height());
        // A YUV 4:2:0 frame is a full luminance plane followed by chroma at half that size; a 640
        // by 480 preview would need 307200 plus 153600 bytes.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // All luminance starts white.
        java.util.Arrays.fill(frame, (byte) 0xFF);
        // The chroma plane is set to the neutral 0x80, so the frame carries no colour.
        java.util.Arrays.fill(frame, size.width * size.height, frame.length, (byte) 0x80);
        int left = seen.left;
        int top = seen.top;
        for (int y = 0; y < qr.getHeight(); y++) {
            for (int x = 0; x < qr.getWidth(); x++) {
                if (qr.get(x, y)) {
                    // Each dark module becomes a black luminance byte at row top plus y and column
                    // left plus x, indexed row times width plus column.
                    frame[(top + y) * size.width + left + x] = 0;
                }
            }
        }
        // The frame reaches the scanner as a camera preview callback would deliver it.
        scanner.onPreviewFrame(frame, camera);
        // The screen is not started at once, so the test polls while the looper runs.
        TestSupport.waitUntil(() -> Shadows.shadowOf(place).peekNextStartedActivity() != null);
        Intent next = Shadows.shadowOf(place).getNextStartedActivity();
        assertEquals(PlaceResultActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(code, next.getStringExtra("barcode"));
    }

    @Test
    public void aSeatWithItsExtraDataComesBackFromAParcel() {
        ConcertJsonParser.SeatData seat = new ConcertJsonParser.SeatData();
        seat.index = 3;
        ConcertJsonParser.ExtData ext = new ConcertJsonParser.ExtData();
        ext.control_data = "9";
        seat.extMap.put(5, ext);
        for (int pass = 0; pass < 2; pass++) {
            // The second pass parcels the seat that the first one read back.
            Parcel parcel = Parcel.obtain();
            // Writing a second value after the parcelable checks that reading the seat back
            // consumes exactly the bytes it wrote.
            parcel.writeParcelable(seat, 0);
            parcel.writeInt(42);
            // The parcel is rewound so that reading starts at the seat.
            parcel.setDataPosition(0);
            seat = parcel.readParcelable(ConcertJsonParser.SeatData.class.getClassLoader());
            assertEquals(42, parcel.readInt());
            assertEquals(3, seat.index);
            assertEquals("9", seat.extMap.get(5).control_data);
        }
    }

    @Test
    public void aConcertWithoutControlDataShowsItsErrorOnTheConfirmScreen() throws Exception {
        // This concert has a name and date but no control data; with test area 1 set, the confirm
        // screen shows the R502 error as soon as it is set up.
        StadiumActivity.ConcertAllData concert = new StadiumActivity.ConcertAllData();
        concert.setName("GD");
        concert.setDate("2026.12.20");
        prefs().setConcertAllData(concert);
        prefs().setTestAreaNumber(1);
        PlaceConfirmActivity confirm = Robolectric.buildActivity(PlaceConfirmActivity.class).setup().get();
        assertEquals(confirm.getString(R.string.kSTRING_TEST_AREA_ERROR_R502), alertMessageOf());
    }

    @Test
    public void ticketInfoAsksForTheStickAgainAtEachTapWhileNoneIsConnected() throws Exception {
        String code = LocalDate.now().plusDays(4).format(DateTimeFormatter.ofPattern("yyyyMMdd")) + "12345";
        // The ticket screen is built from the barcode extra alone, with no stick connected.
        PlaceResultActivity ticket = Robolectric.buildActivity(PlaceResultActivity.class, new Intent().putExtra("barcode", code)).setup().get();
        String connectFirst = ticket.getString(R.string.kSTRING_ALERT_FIRST_CONNECT);
        ticket.doTicketInfo(null);
        ticket.doTicketInfo(null);
        // Every dialog shown is counted, so each tap must raise its own connect-first alert.
        assertEquals(2, ShadowDialog.getShownDialogs().stream().filter(dialog -> dialog instanceof android.app.AlertDialog
                && connectFirst.equals(String.valueOf(Shadows.shadowOf((android.app.AlertDialog) dialog).getMessage()))).count());
    }
}
