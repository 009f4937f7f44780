package com.brirafen.gd.Common.CustomViews;

/** One row of the left menu. */
public class Left_ListView_Item {

    private final String title;

    public Left_ListView_Item(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }
}
