/*
 * Supplies the rows of a side menu list: seven text entries whose first row switches between
 * connect and disconnect labels. The constructor builds the list from string resources,
 * btConnectUiChange swaps only row 0, and getView binds each row's title into an inflated
 * left_listview_item layout. The constructor also tries to open menu.xml from assets and read a
 * title through PListParser. If opening fails, the stack trace is printed and the menu is still
 * built.
 */
package com.brirafen.gd.Common.CustomViews;

import android.content.Context;
import android.content.res.AssetManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brirafen.gd.Common.PList.PListParser;
import com.brirafen.gd.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class Left_ListView_Adapter extends BaseAdapter {
    private Context mContext;
    /**
     * Overwritten on each getView call, so it holds only the most recently bound row's item.
     */
    private Left_ListView_Item mItem;

    private ArrayList<Left_ListView_Item> menuData;

    /**
     * Like mItem, this is reassigned per getView call and refers only to the last bound row's
     * label.
     */
    private TextView titleLabel;

    /**
     * isConnected picks the first label for row 0. Rows 1 to 6 are always skin, battery, place,
     * software, FAQ and settings, in that order, so their positions are fixed.
     */
    public Left_ListView_Adapter(Context _context, boolean isConnected) {
        mContext = _context;
        menuData = new ArrayList<Left_ListView_Item>();

        AssetManager asset_manager = _context.getAssets();
        InputStream menu_ld_is = null;

        try {
            menu_ld_is = asset_manager.open("menu.xml");
        } catch (IOException e) {
            e.printStackTrace();
        }

        if(menu_ld_is != null) {
            PListParser pl = new PListParser(menu_ld_is);
            String NS_label = (String) pl.getValue(1, "title");
        }

        if(isConnected) {
            menuData.add(new Left_ListView_Item(mContext.getResources().getString(R.string.kSTRING_LEFT_DISCONNECT)));
        } else {
            menuData.add(new Left_ListView_Item(mContext.getResources().getString(R.string.kSTRING_LEFT_CONNECT)));
        }

        menuData.add(new Left_ListView_Item(mContext.getResources().getString(R.string.kSTRING_LEFT_SKIN)));
        menuData.add(new Left_ListView_Item(mContext.getResources().getString(R.string.kSTRING_LEFT_BATTERY)));
        menuData.add(new Left_ListView_Item(mContext.getResources().getString(R.string.kSTRING_LEFT_PLACE)));
        menuData.add(new Left_ListView_Item(mContext.getResources().getString(R.string.kSTRING_LEFT_SOFTWARE)));
        menuData.add(new Left_ListView_Item(mContext.getResources().getString(R.string.kSTRING_LEFT_FAQ)));
        menuData.add(new Left_ListView_Item(mContext.getResources().getString(R.string.kSTRING_LEFT_SETTINGS)));
    }

    /**
     * Relies on row 0 existing, which the constructor guarantees. The list shows the new label
     * only after the caller calls notifyDataSetChanged, because this method does not call it.
     */
    public void btConnectUiChange(boolean isConnected) {
        menuData.remove(0);
        if(isConnected) {
            Left_ListView_Item i_item = new Left_ListView_Item(mContext.getResources().getString(R.string.kSTRING_LEFT_DISCONNECT));
            menuData.add(0, i_item);
        } else {
            Left_ListView_Item i_item = new Left_ListView_Item(mContext.getResources().getString(R.string.kSTRING_LEFT_CONNECT));
            menuData.add(0, i_item);
        }
    }
    @Override
    public int getCount() {
        return menuData.size();
    }

    @Override
    public Left_ListView_Item getItem(int position) {

        return menuData.get(position);
    }

    @Override
    public long getItemId(int position) {

        // Every row reports id 0, so ids do not distinguish rows.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // Only a newly inflated row gets the 80-pixel minimum height and the transparent
        // background. Recycled views keep what they were given when first inflated.
        if(view == null) {
            LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = vi.inflate(R.layout.left_listview_item, null);
            view.setMinimumHeight(80);
            view.setBackgroundColor(0x00000000);
        }
        titleLabel = view.findViewById(R.id.left_listview_titlelabel);

        mItem = getItem(position);
        if(mItem != null) {
            titleLabel.setText(mItem.getTitle());
        }
        return view;
    }


    /**
     * Appends after the fixed entries. Like btConnectUiChange, it does not notify the list of the
     * change.
     */
    public void add(Left_ListView_Item item) {
        menuData.add(item);
    }
}
