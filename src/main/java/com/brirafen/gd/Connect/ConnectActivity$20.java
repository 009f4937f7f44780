package com.brirafen.gd.Connect;

import android.content.DialogInterface;

import com.brirafen.gd.Helper.GeneralHelper;

class ConnectActivity$20 implements DialogInterface.OnClickListener {

    final ConnectActivity this$0;

    ConnectActivity$20(final ConnectActivity this$0) {
        super();
        this.this$0 = this$0;
    }

    /**
     * Both stored pins are reset to 0 before the state moves to ConnectingSyncLv2, and the view is
     * redrawn for that state.
     */
    public void onClick(final DialogInterface dialogInterface, final int n) {
        final GeneralHelper instance = GeneralHelper.getInstance(this.this$0);
        instance.setPin1(0);
        instance.setPin2(0);
        this.this$0.connect_state = ConnectActivity.Connect_State.ConnectingSyncLv2;
        this.this$0.refreshView(this.this$0.connect_state);
    }

}
