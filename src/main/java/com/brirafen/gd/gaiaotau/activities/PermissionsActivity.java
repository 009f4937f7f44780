/*
 * Abstract base activity that, on each resume, asks for the manifest-declared permissions that are
 * not yet granted. onCreate reads the requested permissions from the package info into
 * mPermissions. onResume calls checkPermissions, which collects the missing ones and passes them
 * to requestPermissions. That request uses code 102, and the result for that code is swallowed
 * without any action.
 */
package com.brirafen.gd.gaiaotau.activities;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import java.util.ArrayList;
import java.util.List;

public abstract class PermissionsActivity extends AppCompatActivity {

    /**
     * This code routes the permission result to the matching case in onRequestPermissionsResult.
     */
    private final static int REQUEST_ENABLE_PERMISSIONS = 102;
    /**
     * Never null after onCreate, because it falls back to an empty array when the lookup fails or
     * finds none.
     */
    private String[] mPermissions;

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case REQUEST_ENABLE_PERMISSIONS:
                // Grant results are not examined here. Permissions still missing are asked for
                // again on the next onResume.
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs every time the activity comes to the foreground, so denied permissions are checked
        // again each time.
        checkPermissions();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // GET_PERMISSIONS makes requestedPermissions hold the manifest entries. It can be null
            // when none are declared.
            final PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_PERMISSIONS);
            mPermissions = packageInfo.requestedPermissions;
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (mPermissions == null) {
            mPermissions = new String[0];
        }
    }

    /**
     * 檢查權限
     */
    private boolean checkPermissions() {
        // True only when every declared permission is already granted. onResume ignores the value.
        boolean result = false;

        final List<String> permissions = new ArrayList<>();

        boolean permissionsRationaleShown = false;
        for(int i=0; i<mPermissions.length; i++) {
            if (ActivityCompat.checkSelfPermission(this, mPermissions[i]) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(mPermissions[i]);

                // The flag becomes true if the system asks for a rationale for any missing
                // permission.
                if (!permissionsRationaleShown && (ActivityCompat.shouldShowRequestPermissionRationale(this, mPermissions[i])))
                    permissionsRationaleShown = true;
            }
        }

        if (permissions.size() > 0) {
            // Request permissions
            requestPermissions(permissions.toArray(new String[permissions.size()]), permissionsRationaleShown);
        } else {
            result = true;
        }

        return result;
    }

    /**
     * 重新請求
     */
    private void requestPermissions(final String[] permissions, final boolean permissionsRationaleShown) {

        if(permissionsRationaleShown) {

        } else {
            ActivityCompat.requestPermissions(this, permissions, REQUEST_ENABLE_PERMISSIONS);
        }

    }

}
