/*
 * Holds one pager page's order value and display name, and compares items by order so that
 * Collections.sort arranges pages in ascending order. The constructor is package-private, so only
 * classes in this package create items.
 */
package com.brirafen.gd.Common.CustomViews;

public class Skin_ViewPager_Item implements Comparable {
    private int mIdx;
    private String mName;

    Skin_ViewPager_Item(int _idx, String _name) {
        mIdx = _idx;
        mName = _name;
    }

    public int getIdx() {
        return mIdx;
    }

    public String getName() {
        return mName;
    }

    @Override
    public int compareTo(Object object) {
        // Comparing with anything other than a Skin_ViewPager_Item throws ClassCastException at
        // this cast.
        int compareIdx = ((Skin_ViewPager_Item)object).mIdx;

        if(compareIdx < this.mIdx) {
            return 1;
        } else if(compareIdx > this.mIdx) {
            return (-1);
        }

        return 0;
    }

}
