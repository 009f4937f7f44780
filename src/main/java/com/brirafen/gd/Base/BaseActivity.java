/*
 * Common base activity that sets up the process-wide Universal Image Loader on creation, pads
 * views by the system bar insets and builds the app's themed alert and confirm dialogs. onCreate
 * runs loadImageLoader, which initializes the shared ImageLoader singleton once and keeps a
 * reference in mImageLoader for subclasses. Each dialog helper builds an AlertDialog.Builder on
 * the passed activity with AlertDialogTheme and shows it at once. The helpers differ only in
 * title, buttons and whether back can dismiss the dialog. A static list of activities is shared by
 * all instances.
 */
package com.brirafen.gd.Base;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.brirafen.gd.Helper.GeneralHelper;
import com.brirafen.gd.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;

public class BaseActivity extends AppCompatActivity {

    /**
     * Static, so one list is shared by every activity and lives as long as the process; activities
     * placed here stay reachable until removed.
     */
    public static ArrayList<Activity> actList = new ArrayList<Activity>();

    /**
     * Null views are ignored. The listener overwrites all four paddings with the system bar insets
     * each time insets are dispatched: a 63 px status bar and a 126 px navigation bar give top 63
     * and bottom 126, so padding set in the layout is lost.
     */
    protected void applyEdgeToEdgePadding(View rootView) {
        if (rootView == null) {
            return;
        }
        ViewCompat.setOnApplyWindowInsetsListener(rootView, (view, insets) -> {
            Insets systemInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            view.setPadding(systemInsets.left, systemInsets.top, systemInsets.right, systemInsets.bottom);
            // Returning the insets unconsumed lets child views still receive them.
            return insets;
        });
    }

    /**
     * Applies that padding to the window's content frame, the parent of the layout given to
     * setContentView.
     */
    protected void applySystemBarsPadding() {
        View contentView = findViewById(android.R.id.content);
        if (contentView != null) {
            applyEdgeToEdgePadding(contentView);
        }
    }

    @Override
    protected void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        // Runs right after super.onCreate, so mImageLoader is ready in a subclass once its
        // super.onCreate call returns.
        loadImageLoader();
    }

    /**
     * The first string is shown as the dialog title and the second as its body; the other titled
     * helpers below use the same order.
     */
    public void showAlertView(String message, String title, Activity activity)
    {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity,
                R.style.AlertDialogTheme);
        alertDialogBuilder.setTitle(message);
        // Not cancelable, so back and outside taps do nothing; the empty OK listener works because
        // AlertDialog dismisses itself after a button click.
        alertDialogBuilder
                .setMessage(title)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.kSTRING_ALERT_OK),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int id) {

                            }
                        });
        AlertDialog alertDialog = alertDialogBuilder.create();

        alertDialog.show();
    }

    /**
     * Puts the first string in dialog_title and the second in dialog_message of the custom layout.
     * setCancelable is not called, so unlike the other helpers this dialog can be closed with
     * back.
     */
    public void showAlertViewCenter(String message, String title, Activity activity)
    {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity,
                R.style.AlertDialogTheme);
        // Inflate custom layout
        LayoutInflater inflater = LayoutInflater.from(activity);
        View dialogView = inflater.inflate(R.layout.custom_alert_dialog, null);

        // Find and set up TextViews
        TextView titleText = dialogView.findViewById(R.id.dialog_title);
        TextView messageText = dialogView.findViewById(R.id.dialog_message);

        titleText.setText(message);
        messageText.setText(title);

        // Create alert dialog
        alertDialogBuilder
                .setView(dialogView)
                .setTitle(null)
                .setPositiveButton(getString(R.string.kSTRING_ALERT_OK),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int id) {

                            }
                        });
        AlertDialog alertDialog = alertDialogBuilder.create();

        alertDialog.show();
    }

    /**
     * Same dialog as the three-argument version, but the OK button runs the caller's listener; a
     * null listener just closes the dialog.
     */
    public void showAlertView(String message, String title, Activity activity, DialogInterface.OnClickListener onClickListener)
    {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity,
                R.style.AlertDialogTheme);
        alertDialogBuilder.setTitle(message);
        alertDialogBuilder
                .setMessage(title)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.kSTRING_ALERT_OK),
                        onClickListener);
        AlertDialog alertDialog = alertDialogBuilder.create();

        alertDialog.show();
    }


    /**
     * Adds a neutral button that flips the test-server preference stored through GeneralHelper:
     * while it is on, the button turns it off, otherwise it turns it on. Only the setting is
     * written; the dialog does nothing else to switch servers.
     */
    public void showAdminAlertView(String message, String title, Activity activity)
    {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity,
                R.style.AlertDialogTheme);
        alertDialogBuilder.setTitle(message);
        alertDialogBuilder
                .setMessage(title)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.kSTRING_ALERT_OK),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int id) {

                            }
                        });

        // Preferences are read through this activity, not the activity parameter, and only once
        // while building, so the button label reflects the setting at that moment.
        final GeneralHelper prefs = GeneralHelper.from(this);

        if(prefs.getUseTestServerSetting() == true){
            alertDialogBuilder.setNeutralButton("프로덕션연동", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    prefs.setUseTestServerSetting(false);

                }
            });
        }else
        {
            alertDialogBuilder.setNeutralButton("테스트연동",   new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int id) {

                            prefs.setUseTestServerSetting(true);
                        }
                    });
        }


        AlertDialog alertDialog = alertDialogBuilder.create();

        alertDialog.show();
    }


    /**
     * Builds the same single-button dialog as the four-argument showAlertView.
     */
    public void showConfirmView(String message, String title, Activity activity,DialogInterface.OnClickListener onClickListener)
    {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity,
                R.style.AlertDialogTheme);
        alertDialogBuilder.setTitle(message);
        alertDialogBuilder
                .setMessage(title)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.kSTRING_ALERT_OK),
                        onClickListener);

        AlertDialog alertDialog = alertDialogBuilder.create();

        alertDialog.show();
    }
    /**
     * Two-button variant with labels chosen by the caller; whichever button is pressed runs its
     * handler and then closes the dialog.
     */
    public void showConfirmView(String message, String title, Activity activity, String commitButtonTitle, DialogInterface.OnClickListener commitButtonHandler, String cancelButtonTitle, DialogInterface.OnClickListener cancelButtonHandler)
    {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity,
                R.style.AlertDialogTheme);
        alertDialogBuilder.setTitle(message);
        alertDialogBuilder
                .setMessage(title)
                .setCancelable(false)
                .setPositiveButton(commitButtonTitle, commitButtonHandler)
                .setNegativeButton(cancelButtonTitle, cancelButtonHandler);

        AlertDialog alertDialog = alertDialogBuilder.create();

        alertDialog.show();
    }


    /**
     * There is no setTitle call, so only the body string and the OK button appear.
     */
    public void showAlertViewNoTitle(String title, Activity activity,  DialogInterface.OnClickListener onClickListener)
    {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity,
                R.style.AlertDialogTheme);
        alertDialogBuilder
                .setMessage(title)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.kSTRING_ALERT_OK),
                        onClickListener);

        AlertDialog alertDialog = alertDialogBuilder.create();

        alertDialog.show();
    }
    /**
     * Untitled counterpart of the two-button showConfirmView.
     */
    public void showAlertViewNoTitle(String title, Activity activity, String commitButtonTitle, DialogInterface.OnClickListener commitButtonHandler, String cancelButtonTitle, DialogInterface.OnClickListener cancelButtonHandler)
    {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity,
                R.style.AlertDialogTheme);
        alertDialogBuilder
                .setMessage(title)
                .setCancelable(false)
                .setPositiveButton(commitButtonTitle, commitButtonHandler)
                .setNegativeButton(cancelButtonTitle, cancelButtonHandler);

        AlertDialog alertDialog = alertDialogBuilder.create();

        alertDialog.show();
    }

    /**
     * Points to the process-wide singleton, so every activity shares one memory and disk cache.
     */
    public ImageLoader mImageLoader;
    private void loadImageLoader() {
        // The singleton outlives activities, so only the first BaseActivity created in the process
        // configures it and later ones reuse that setup.
        if (!ImageLoader.getInstance().isInited()) {
            // These become the defaults for display calls that pass no options of their own.
            DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(true)
                    .cacheOnDisk(true)
                    .build();
            ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
                    this).defaultDisplayImageOptions(options)
                    .build();
            ImageLoader.getInstance().init(config);
        }
        mImageLoader = ImageLoader.getInstance();
    }
    /** Callback for the download completion */
    public void onFileDownloaded()
    {

    }
}
