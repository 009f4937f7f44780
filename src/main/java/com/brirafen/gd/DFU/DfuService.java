package com.brirafen.gd.DFU;

import android.app.Activity;

import no.nordicsemi.android.dfu.DfuBaseService;

/** The Nordic DFU service of the app: its notification opens the update screen. */
public class DfuService extends DfuBaseService {

    @Override
    protected Class<? extends Activity> getNotificationTarget() {
        return DfuActivity.class;
    }
}
