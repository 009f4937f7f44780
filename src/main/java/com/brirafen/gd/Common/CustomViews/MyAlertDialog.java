/*
 * Shows a modal dialog with one text field and passes the typed text to a TextEntryListener when
 * the positive button is pressed. setTextEntryListener stores the listener in a field that the
 * button reads at click time. The listener can therefore be set before or after showDialog, as
 * long as it is set before the click.
 */
package com.brirafen.gd.Common.CustomViews;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.widget.EditText;

import com.brirafen.gd.R;

public class MyAlertDialog {
    private TextEntryListener textEntryListener;

    public void showDialog(Context context) {
        // Each call builds and shows a new dialog. Because cancelable is false, back presses and
        // outside touches do not close it; only the two buttons do.
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AlertDialogTheme);
        builder.setTitle("관리자ID 입력");

        // Create an EditText for input
        final EditText inputEditText = new EditText(context);
        inputEditText.setTextColor(context.getResources().getColor(android.R.color.darker_gray));
        inputEditText.setBackgroundResource(R.drawable.underline_custom);

        int paddingInDp = 30;
        // Scales the 30 dp side padding by the screen density so the text inset looks the same on
        // every display.
        int paddingInPixels = convertDpToPixels(context, paddingInDp);
        inputEditText.setPadding(paddingInPixels, 0, paddingInPixels, 0);

        inputEditText.setGravity(Gravity.CENTER_VERTICAL);

        builder.setView(inputEditText).setCancelable(false);

        builder.setPositiveButton(context.getString(R.string.kSTRING_ALERT_OK), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                String enteredText = inputEditText.getText().toString();

                // With no listener set, the entered text is discarded and the dialog simply
                // closes.
                if (textEntryListener != null) {
                    textEntryListener.onTextEntered(enteredText);
                }
            }
        });

        builder.setNegativeButton("취소", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Rounds to the nearest pixel by adding 0.5 before truncating. For example, 30 dp at density
     * 1.5 gives 45.5, cast to 45; at density 2.0 it gives 60.5, cast to 60.
     */
    private int convertDpToPixels(Context context, float dp) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return (int) (dp * metrics.density + 0.5f);
    }

    public void setTextEntryListener(TextEntryListener listener) {
        textEntryListener = listener;
    }
}
