/*
 * Callback that receives the text typed into MyAlertDialog's field when its positive button is
 * pressed.
 */
package com.brirafen.gd.Common.CustomViews;

public interface TextEntryListener {
    void onTextEntered(String text);
}
