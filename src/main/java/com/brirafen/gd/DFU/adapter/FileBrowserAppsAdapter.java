/*
 * List adapter with one row per entry of the dfu_app_file_browser string array, each row a
 * TextView showing that label with a start-side icon whose drawable level is set to the row
 * position. getItem returns the entry at the same index in the parallel
 * dfu_app_file_browser_action array, so both arrays must stay aligned in order and length.
 */
package com.brirafen.gd.DFU.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brirafen.gd.R;

public class FileBrowserAppsAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    private final Resources resources;

    public FileBrowserAppsAdapter(final Context context) {
        inflater = LayoutInflater.from(context);
        resources = context.getResources();
    }

    @Override
    public int getCount() {
        // The count comes from the label array, so a shorter action array makes getItem throw for
        // the trailing positions.
        return resources.getStringArray(R.array.dfu_app_file_browser).length;
    }

    @Override
    public Object getItem(final int position) {
        return resources.getStringArray(R.array.dfu_app_file_browser_action)[position];
    }

    @Override
    public long getItemId(final int position) {
        return position;
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        // A new row is inflated when the list has none to reuse.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.app_file_browser, parent, false);
        }
        final TextView view = (TextView) convertView;

        view.setText(resources.getStringArray(R.array.dfu_app_file_browser)[position]);

        // Relative drawables come in start, top, end, bottom order, so index 0 is the start icon,
        // which the layout must define. For position 2 the icon's level becomes 2.
        final Drawable[] drawables = view.getCompoundDrawablesRelative();
        final Drawable icon = drawables[0];
        icon.setLevel(position);

        return convertView;
    }
}
