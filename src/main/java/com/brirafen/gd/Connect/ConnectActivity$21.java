package com.brirafen.gd.Connect;

import android.content.DialogInterface;

class ConnectActivity$21 implements DialogInterface.OnClickListener {

    final ConnectActivity this$0;

    ConnectActivity$21(final ConnectActivity this$0) {
        super();
        this.this$0 = this$0;
    }

    public void onClick(final DialogInterface dialogInterface, final int n) {
        // The forced flag and the cleared address are already set when disconnectDevice() is
        // called. The screen then returns to Ready.
        this.this$0.mIsForceDisconnect = true;
        this.this$0.mLastDeviceAddress = null;
        this.this$0.mService.disconnectDevice();
        this.this$0.connect_state = ConnectActivity.Connect_State.Ready;
        this.this$0.refreshView(this.this$0.connect_state);
    }

}
