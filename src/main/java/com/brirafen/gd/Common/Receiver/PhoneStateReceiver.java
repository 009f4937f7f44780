/*
 * Subscribes to call-state changes on each broadcast received and relays those changes as app
 * broadcasts. onReceive unregisters the previous static listener and registers a new one bound to
 * this broadcast's context. That listener sends a different action for each of the idle, ringing
 * and off-hook states.
 */
package com.brirafen.gd.Common.Receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

public class PhoneStateReceiver extends BroadcastReceiver {
    private static final String LOG_TAG = "PhoneStateReceiver";
    /**
     * Static so the next onReceive can unregister it, keeping one listener active across receiver
     * instances.
     */
    private static PhoneStateListener sListener;

    @Override
    public void onReceive(final Context context, final Intent intent) {

        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Each broadcast received replaces the listener registered by the one before.
        if (sListener != null)
            telephony.listen(sListener, PhoneStateListener.LISTEN_NONE);
        telephony.listen(sListener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                // An intent carrying only an action, sent to whatever is registered for that
                // action.
                Intent broadCast = new Intent();
                if (state == TelephonyManager.CALL_STATE_IDLE) {
                    Log.i(LOG_TAG,"IDLE");
                    broadCast.setAction("com.isung.example.ble.scan0000.ACTION_CALL_STATE_IDLE");
                    context.sendBroadcast(broadCast);
                }else if(state == TelephonyManager.CALL_STATE_RINGING){
                    Log.i(LOG_TAG, "RINGING");
                    broadCast.setAction("com.isung.example.ble.scan0000.ACTION_CALL_STATE_RINGING");
                    context.sendBroadcast(broadCast);
                }else if(state == TelephonyManager.CALL_STATE_OFFHOOK){
                    Log.i(LOG_TAG,"OFFHOOK");
                    broadCast.setAction("com.isung.example.ble.scan0000.ACTION_CALL_STATE_OFFHOOK");
                    context.sendBroadcast(broadCast);
                }
            }
        }, PhoneStateListener.LISTEN_CALL_STATE);
        // An outgoing call is only logged here; the listener above is registered either way.
        if (intent.getAction().equals(Intent.ACTION_NEW_OUTGOING_CALL)) {
            //如果是去电
            Log.i(LOG_TAG, "out");

        }

    }

}
