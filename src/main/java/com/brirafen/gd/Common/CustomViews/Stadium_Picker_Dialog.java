/*
 * A full-screen translucent dialog that lets the user pick one string from a list on a wheel and
 * reports the chosen index. The four-argument constructor stores the title, list and listener and
 * then builds the layout at once. The one-argument constructor stores only the context and builds
 * no layout. On confirm, the listener receives this dialog and the selected position as its which
 * argument, and the dialog then closes.
 */
package com.brirafen.gd.Common.CustomViews;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.aigestudio.wheelpicker.WheelPicker;
import com.brirafen.gd.R;

import java.util.ArrayList;

public class Stadium_Picker_Dialog extends Dialog {
    private Context mContext = null;

    private String mTitle;
    private String mContent;
    private ArrayList<String> mStadiumArray = new ArrayList<>();

    private TextView mTitleView;
    private TextView mContentView;
    private Button mConfirmButton;
    private DialogInterface.OnClickListener mConfirmListener;


    public Stadium_Picker_Dialog(Context context) {
        super(context);
        this.mContext = context;
    }

    public Stadium_Picker_Dialog(Context context, String title, ArrayList<String> stadiumArray, DialogInterface.OnClickListener singleListener) {
        // The translucent no-title theme removes the title bar and lets the activity behind show
        // through, dimmed.
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        this.mContext = context;
        this.mTitle = title;
        this.mStadiumArray = stadiumArray;
        this.mConfirmListener = singleListener;

        initLayout();
    }

    private void initLayout() {
        WindowManager.LayoutParams lpWindow = new WindowManager.LayoutParams();
        // FLAG_DIM_BEHIND with dimAmount 0.8 darkens whatever lies behind the dialog heavily.
        lpWindow.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        lpWindow.dimAmount = 0.8f;
        getWindow().setAttributes(lpWindow);

        // The font is loaded from assets again each time a dialog is built.
        Typeface tf = Typeface.createFromAsset(mContext.getAssets(), "fonts/regular_font.otf");

        setContentView(R.layout.dialog_stadium_picker);

        WheelPicker typeWheel = findViewById(R.id.stadium_select_wheel);
        typeWheel.setTypeface(tf);
        typeWheel.setItemTextSize(60);
        // The wheel keeps the order of stadiumArray, so the index sent on confirm indexes that
        // same list.
        typeWheel.setData(mStadiumArray);
        typeWheel.setSelectedItemTextColor(Color.parseColor("#FFFFFFFF"));
        typeWheel.setItemTextColor(Color.parseColor("#FF7DECFC"));
        typeWheel.setItemSpace(20);
        // Shows two items at a time, with the selected one in white text.
        typeWheel.setVisibleItemCount(2);


        TextView title = findViewById(R.id.stadium_title);
        title.setText(mTitle);


        Button confirm = findViewById(R.id.btn_confirm);
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mConfirmListener != null) {
                    // The listener receives the wheel position, not the selected string, so the
                    // caller looks up the string in its own list.
                    mConfirmListener.onClick(Stadium_Picker_Dialog.this, typeWheel.getCurrentItemPosition());
                }

                // Dismisses even when no listener is set.
                dismiss();
            }
        });

    }
}
