/*
 * Shows a modal alert with one positive button in the app's alert theme; setCancelable(false)
 * means back presses and outside taps do nothing, so the button is the only way to close it.
 */
package com.brirafen.gd.Helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.brirafen.gd.R;

public class AlertDialogHelper {

    /** A one-button alert that cannot be cancelled, styled as BaseActivity's alerts. */
    public static void showAlertDialog(Activity activity, String title, String message, String positiveText,
                                       DialogInterface.OnClickListener onClickListener) {
        // Must run on the activity's UI thread while that activity still has a window to attach
        // the dialog to.
        new AlertDialog.Builder(activity, R.style.AlertDialogTheme)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(positiveText, onClickListener)
                .create()
                .show();
    }
}
