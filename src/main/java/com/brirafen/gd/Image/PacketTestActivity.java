/*
 * Bench screen that measures light-stick packet round trips. Each button stores the number of
 * replies it expects and a start time, then asks the bound service to send. Each reply message
 * increases a counter and shows the elapsed milliseconds, and when the count reaches the expected
 * number the sent image is shown again as received. The image bytes are read once from assets on
 * creation.
 */
package com.brirafen.gd.Image;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.brirafen.gd.R;
import com.brirafen.gd.gaiaotau.activities.ModelActivity;
import com.brirafen.gd.gaiaotau.services.OtauBleService;

import java.io.IOException;
import java.io.InputStream;

/**
 * Image-packet test of the light stick: sends a bundled image to it (send), stores it in a sector
 * (save), loads a sector (load) and plays colours (play), and shows the sizes and times of the
 * stick's replies.
 */
public class PacketTestActivity extends ModelActivity {

    private static final String IMAGE_FILE = "background/0.png";

    /**
     * Starts empty so the send and save buttons do nothing if the asset cannot be read.
     */
    private byte[] mImage = new byte[0];
    private long mStartTime;
    /**
     * The expected reply count of the current run, checked for equality against mReceivedPackets.
     */
    private int mSentPackets;
    private int mReceivedPackets;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_packet_test);
        applySystemBarsPadding();

        // try-with-resources closes the asset stream; on failure mImage stays at its empty
        // default.
        try (InputStream in = getAssets().open(IMAGE_FILE)) {
            mImage = new byte[in.available()];
            in.read(mImage);
        } catch (IOException e) {
            e.printStackTrace();
        }
        ((TextView) findViewById(R.id.txt_filename)).setText(IMAGE_FILE);
        ((TextView) findViewById(R.id.txt_sendSize)).setText(String.valueOf(mImage.length));
        ((ImageView) findViewById(R.id.image_send)).setImageBitmap(BitmapFactory.decodeByteArray(mImage, 0, mImage.length));
    }

    /**
     * A new run resets the counts, so replies still arriving from an earlier run count toward the
     * new one.
     */
    private void start(int packets) {
        mStartTime = System.currentTimeMillis();
        mSentPackets = packets;
        mReceivedPackets = 0;
        ((TextView) findViewById(R.id.txt_receiveSize)).setText("0");
        ((ImageView) findViewById(R.id.image_receive)).setImageDrawable(null);
    }

    /**
     * Empty or non-numeric input becomes sector 0.
     */
    private int sector(int id) {
        try {
            return Integer.parseInt(((EditText) findViewById(id)).getText().toString().trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public void doSend(View view) {
        if (mService == null || mImage.length == 0) {
            return;
        }
        // Expects one reply per 200 bytes, rounded up: 1,000 bytes expect 5 replies and 1,001
        // bytes expect 6.
        start((mImage.length + 199) / 200);
        mService.requestImagePacket(mImage);
    }

    public void doSave(View view) {
        if (mService == null || mImage.length == 0) {
            return;
        }
        // Saving expects one reply per 150 bytes: 301 bytes give (301 + 149) / 150 = 3.
        start((mImage.length + 149) / 150);
        mService.requestSaveImagePacket(mImage, sector(R.id.fld_sectorsave));
    }

    public void doLoad(View view) {
        if (mService == null) {
            return;
        }
        start(1);
        mService.requestLoadPacket(sector(R.id.fld_sectorload));
    }

    public void doPlay(View view) {
        if (mService == null) {
            return;
        }
        start(1);
        mService.requestPlayPacket(((EditText) findViewById(R.id.fld_env)).getText().toString());
    }

    @Override
    protected void handleMessageFromService(Message msg) {
        switch (msg.what) {
            // All five reply types count the same way, so the counter cannot tell which request a
            // reply answers.
            case OtauBleService.MessageType.LightStickControlCommand_SetSavePacketA1:
            case OtauBleService.MessageType.LightStickControlCommand_SetSavePacketA3:
            case OtauBleService.MessageType.LightStickControlCommand_SetLoadPacketAA:
            case OtauBleService.MessageType.LightStickControlCommand_SetPlayPacketAC:
            case OtauBleService.MessageType.LightStickControlCommand_SetControlE9:
                mReceivedPackets++;
                long now = System.currentTimeMillis();
                ((TextView) findViewById(R.id.txt_receiveSize)).setText(String.valueOf(mReceivedPackets));
                ((TextView) findViewById(R.id.txt_receiveTime)).setText(String.valueOf(now));
                ((TextView) findViewById(R.id.txt_duration)).setText((now - mStartTime) + " ms");
                // Equality rather than >=, so replies beyond the expected count update the numbers
                // but do not redraw the image.
                if (mReceivedPackets == mSentPackets) {
                    ((ImageView) findViewById(R.id.image_receive)).setImageBitmap(BitmapFactory.decodeByteArray(mImage, 0, mImage.length));
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onServiceConnected() {
    }

    @Override
    protected void onServiceDisconnected() {
        // Without a service every button returns early, so the screen closes.
        finish();
    }
}
