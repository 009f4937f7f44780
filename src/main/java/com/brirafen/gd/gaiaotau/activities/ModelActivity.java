package com.brirafen.gd.gaiaotau.activities;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import com.brirafen.gd.Base.BaseActivity;
import com.brirafen.gd.gaiaotau.services.OtauBleService;

/**
 * Base of every screen that talks to the light stick. It binds OtauBleService for the screen's
 * whole life (from onCreate to onDestroy), so that the link stays up while other screens are in
 * front, and hands the service's messages to handleMessageFromService while the screen is in
 * front: the screen in front runs the exchange with the stick.
 */
public abstract class ModelActivity extends BaseActivity {

    public OtauBleService mService;

    protected Handler mHandler;

    private final Handler mServiceHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            handleMessageFromService(msg);
        }
    };

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            if (!(binder instanceof OtauBleService.LocalBinder)) {
                return;
            }
            mService = ((OtauBleService.LocalBinder) binder).getService();
            if (mIsResumed) {
                mService.addHandler(mServiceHandler);
            }
            ModelActivity.this.onServiceConnected();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            releaseService();
        }
    };

    private boolean mIsBound = false;
    private boolean mIsResumed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHandler = new Handler(Looper.getMainLooper());
        mIsBound = bindService(new Intent(this, OtauBleService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mIsResumed = true;
        if (mService != null) {
            mService.addHandler(mServiceHandler);
        }
    }

    @Override
    protected void onPause() {
        mIsResumed = false;
        if (mService != null) {
            mService.removeHandler(mServiceHandler);
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (mIsBound) {
            unbindService(mServiceConnection);
            mIsBound = false;
        }
        releaseService();
        super.onDestroy();
    }

    private void releaseService() {
        if (mService != null) {
            mService.removeHandler(mServiceHandler);
            mService = null;
            onServiceDisconnected();
        }
    }

    protected abstract void handleMessageFromService(Message msg);

    protected abstract void onServiceConnected();

    protected abstract void onServiceDisconnected();
}
