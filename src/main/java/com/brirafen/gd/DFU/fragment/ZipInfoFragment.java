/*
 * Builds a dialog titled with the dfu_file_info string and a single OK button that only dismisses
 * it.
 */
package com.brirafen.gd.DFU.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.brirafen.gd.R;

public class ZipInfoFragment extends DialogFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        // The view given to the builder is null, so the dialog shows no custom content below its
        // title.
        final View contentView = null;
        return new AlertDialog.Builder(requireContext())
                .setView(contentView)
                .setTitle(R.string.dfu_file_info)
                .setPositiveButton(R.string.ok, null)
                .create();
    }
}
