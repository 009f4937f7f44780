package com.brirafen.gd.DFU.fragment;

import android.app.Dialog;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.brirafen.gd.R;

@SuppressWarnings("ConstantConditions")
public class AppHelpFragment extends DialogFragment {
    /**
     * Bundle keys. The arguments live in the bundle so they survive recreation of the fragment.
     */
    private static final String ARG_VERSION = "ARG_VERSION";
    private static final String ARG_TEXT = "ARG_TEXT";

    /**
     * The no-argument constructor lets the system recreate the fragment.
     */
    public AppHelpFragment() {
    }

    /**
     * Creates new help dialog fragment.
     *
     * @param messageResId the resource id of text to be displayed
     * @param version      flag indicating whether to append version number at the end of the text
     * @return the fragment
     */
    public static AppHelpFragment getInstance(final int messageResId, final boolean version) {
        final AppHelpFragment fragment = new AppHelpFragment();

        final Bundle args = new Bundle();
        args.putInt(ARG_TEXT, messageResId);
        args.putBoolean(ARG_VERSION, version);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Creates new help dialog fragment.
     *
     * @param message the resource id of text to be displayed
     * @return the fragment
     */
    public static AppHelpFragment getInstance(final int message) {
        final AppHelpFragment fragment = new AppHelpFragment();

        final Bundle args = new Bundle();
        // This is the same as getInstance(message, false).
        args.putInt(ARG_TEXT, message);
        args.putBoolean(ARG_VERSION, false);
        fragment.setArguments(args);

        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final Bundle args = requireArguments();
        // The text resource id must be present in the arguments. The version is added only when
        // the flag is set.
        final StringBuilder message = new StringBuilder(getString(args.getInt(ARG_TEXT)));
        final boolean version = args.getBoolean(ARG_VERSION);

        if (version) {
            // If the app's own package cannot be found, the message is shown without a version.
            try {
                final PackageManager manager = requireContext().getPackageManager();
                // Flags 0 is enough, since only versionName is read.
                final PackageInfo info = manager.getPackageInfo(requireContext().getPackageName(), 0);
                final String versionName = info.versionName;
                // about_version takes versionName as a format argument and is appended directly
                // after the message.
                message.append(getString(R.string.about_version, versionName));
            } catch (final PackageManager.NameNotFoundException e) {
                // do nothing
            }
        }

        // The OK button has no listener, so it only dismisses the dialog.
        return new AlertDialog.Builder(requireContext(), R.style.AlertDialogTheme)
                .setTitle(getString(R.string.about_title))
                .setMessage(message)
                .setPositiveButton(R.string.ok, null)
                .create();
    }
}
