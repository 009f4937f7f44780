/*
 * Lets the user scan the ticket code with a camera view created on first use, or open manual
 * entry. A scanned code is checked for length and date. Rejected codes raise an alert and scanning
 * resumes; accepted ones stop the camera and go to PlaceResultActivity in the barcode extra.
 */
package com.brirafen.gd.Place;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brirafen.gd.Base.BaseActivity;
import com.brirafen.gd.Helper.GeneralHelper;
import com.brirafen.gd.R;
import com.google.zxing.Result;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

/**
 * Ticket entry: scan the ticket's barcode or QR code with the camera, or type it in
 * BarcodeDirectActivity. A code that passes the same checks as a typed one goes on to
 * PlaceResultActivity.
 */
public class PlaceActivity extends BaseActivity implements ZXingScannerView.ResultHandler {

    private ZXingScannerView mScannerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        actList.add(this);
        overridePendingTransition(R.anim.start_enter, R.anim.start_exit);
        setContentView(R.layout.activity_place);
        applySystemBarsPadding();

        Typeface light = Typeface.createFromAsset(getAssets(), "fonts/light_font.otf");
        Typeface bold = Typeface.createFromAsset(getAssets(), "fonts/bold_font.otf");
        ((TextView) findViewById(R.id.place_navititleview)).setTypeface(bold);
        ((TextView) findViewById(R.id.place_subtitleview)).setTypeface(light);
        ((TextView) findViewById(R.id.place_infotitleview)).setTypeface(light);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The scanner exists only after the first doBarcode, so it may still be null here.
        // Stopping it on pause releases the camera.
        if (mScannerView != null) {
            mScannerView.stopCamera();
        }
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.end_enter, R.anim.end_exit);
    }

    /** Opens the camera scanner in place of the buttons. */
    public void doBarcode(View view) {
        // Created once and reused, so tapping scan again does not add a second camera view to the
        // layout.
        if (mScannerView == null) {
            mScannerView = new ZXingScannerView(this);
            ((RelativeLayout) findViewById(R.id.barcode_camera_base_layout)).addView(mScannerView,
                    new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        }
        findViewById(R.id.place_buttons_layout).setVisibility(View.GONE);
        findViewById(R.id.place_barcode_base_layout).setVisibility(View.VISIBLE);
        // The handler is set before startCamera so that each decoded code reaches handleResult.
        mScannerView.setResultHandler(this);
        mScannerView.startCamera();
    }

    public void doDirect(View view) {
        startActivity(new Intent(this, BarcodeDirectActivity.class));
    }

    public void doBack(View view) {
        finish();
    }

    @Override
    public void handleResult(Result result) {
        String barcode = result.getText();
        // A code is rejected when it is null, shorter than 13 characters, or fails the helper's
        // date check; all three cases give the same date alert.
        if (barcode == null || barcode.length() < 13 || !GeneralHelper.from(this).checkPlaceInfoDate(barcode)) {
            showAlertView(getString(R.string.kSTRING_ALERT_TITLE), getString(R.string.kSTRING_TICKET_DATE_FAILED), this);
            // Resumes the preview so the user can scan again without leaving the screen.
            mScannerView.resumeCameraPreview(this);
            return;
        }
        // Stops the camera before PlaceResultActivity opens; this screen stays underneath it.
        mScannerView.stopCamera();
        Intent intent = new Intent(this, PlaceResultActivity.class);
        intent.putExtra("barcode", barcode);
        startActivity(intent);
    }
}
