/*
 * Lets the user type a barcode by hand, checks it, and opens PlaceResultActivity with it. onCreate
 * applies fonts through refreshUI and ties the clear button's visibility to whether the field has
 * text. doDone runs isValid and passes the text on as the "barcode" extra.
 */
package com.brirafen.gd.Place;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import com.brirafen.gd.Base.BaseActivity;
import com.brirafen.gd.Common.CustomViews.DoneButton;
import com.brirafen.gd.Helper.GeneralHelper;
import com.brirafen.gd.R;

import me.grantland.widget.AutofitTextView;

public class BarcodeDirectActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Adds this activity to actList, which is held by BaseActivity.
        actList.add(this);
        overridePendingTransition(R.anim.start_enter, R.anim.start_exit);
        setContentView(R.layout.activity_barcode_direct);
        applySystemBarsPadding();

        refreshUI();
        // 초기 x 버튼 숨기
        ImageButton btnClear = findViewById(R.id.barcode_direct_clear_button);
        // Only alpha changes, so the button keeps its place in the layout while hidden.
        btnClear.setAlpha(0f);

        // set custom hint
        EditText textField = findViewById(R.id.place_direct_textfield);
        textField.setHint(getString(R.string.kSTRING_DIRECT_INVALID));

        textField.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                ImageButton btnClear = findViewById(R.id.barcode_direct_clear_button);
                // Shows the clear button once the field holds one character and hides it again
                // when the last character is deleted.
                if( s.toString().length() > 0 )
                    btnClear.setAlpha(1f);
                else
                    btnClear.setAlpha(0f);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }
    /**
     * Each call loads the three font files from assets anew, then applies bold to the title and
     * done button, light to the stadium title and regular to the text field.
     */
    public void refreshUI() {
        Typeface light = Typeface.createFromAsset(getAssets(), "fonts/light_font.otf");
        Typeface reqular = Typeface.createFromAsset(getAssets(), "fonts/regular_font.otf");
        Typeface bold = Typeface.createFromAsset(getAssets(), "fonts/bold_font.otf");

        AutofitTextView titleView = findViewById(R.id.place_direct_navititleview);
        AutofitTextView stadiumView = findViewById(R.id.stadium_titleview);

        EditText textField = findViewById(R.id.place_direct_textfield);
        DoneButton btnNext = findViewById(R.id.place_direct_donebutton);

        titleView.setTypeface(bold);
        stadiumView.setTypeface(light);

        textField.setTypeface(reqular);
        btnNext.setTypeface(bold);
    }
    @Override
    public void finish() {
        super.finish();
        // Runs after super.finish so the closing animation replaces the default one on every exit,
        // including doBack.
        overridePendingTransition(R.anim.end_enter , R.anim.end_exit);
    }

    public void doBack(View view) {
        back();
    }
    public void back() {
        finish();
    }

    public void doDone(View view) {
        if (isValid() == false)
            return;

        EditText textField = findViewById(R.id.place_direct_textfield);
        String barcode = textField.getText().toString();

        Intent intent = new Intent(this, PlaceResultActivity.class);
        intent.putExtra("barcode", barcode);
        // The text is sent exactly as typed, without trimming, and only after isValid has accepted
        // it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    public void doDeleteText(View view) {
        EditText textField = findViewById(R.id.place_direct_textfield);
        // Setting null empties the field, which fires onTextChanged and hides the clear button
        // again.
        textField.setText(null);
    }

    public boolean isValid() {
        EditText txtBarcode = findViewById(R.id.place_direct_textfield);
        String strBarcode = txtBarcode.getText().toString();
        Log.d("입력된 바코드 번호", "" + strBarcode);

        GeneralHelper generalHelper = GeneralHelper.from(this);


        // Anything shorter than 13 characters fails, for example a 12-digit entry; entries of 13
        // or more characters go on to checkPlaceInfoDate.
        if (strBarcode.length() < 13) {
            showAlertView(getString(R.string.kSTRING_ALERT_TITLE), getString(R.string.kSTRING_DIRECT_FAILED), this);
            return false;
        }

        // Both failures show the same alert, so a short entry and one rejected by
        // checkPlaceInfoDate look alike to the user.
        if (generalHelper.checkPlaceInfoDate(strBarcode) == false) {
            showAlertView(getString(R.string.kSTRING_ALERT_TITLE), getString(R.string.kSTRING_DIRECT_FAILED), this);
            return false;
        }

        return true;
    }
}
