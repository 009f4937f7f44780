package com.brirafen.gd.Connect;

import android.content.DialogInterface;

class ConnectActivity$23 implements DialogInterface.OnClickListener {

   final ConnectActivity this$0;

   ConnectActivity$23(final ConnectActivity this$0) {
      super();
      this.this$0 = this$0;
   }

   /**
    * This button only returns the screen to Ready. No pin, address or connection state is changed.
    */
   public void onClick(final DialogInterface dialogInterface, final int n) {
      this.this$0.connect_state = ConnectActivity.Connect_State.Ready;
      this.this$0.refreshView(this.this$0.connect_state);
   }

}
