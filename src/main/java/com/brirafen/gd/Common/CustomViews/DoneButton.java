package com.brirafen.gd.Common.CustomViews;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

/** The rounded confirm button of the app's screens. */
public class DoneButton extends AppCompatButton {

    public DoneButton(Context context) {
        super(context);
    }

    public DoneButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
