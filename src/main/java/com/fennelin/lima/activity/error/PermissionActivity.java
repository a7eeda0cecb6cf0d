package com.fennelin.lima.activity.error;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.view.View;

import com.fennelin.lima.activity.BaseActivity;
import com.fennelin.lima.events.PermissionInfo;
import com.fennelin.lima.preferences.SharedPrefs;
import com.limatechnology.lima.android.R;

/**
 * Explains why auto-upload needs the storage permission after it was denied, and asks again. Once
 * the system no longer asks, the button opens the app's system settings instead. BaseActivity
 * handles the answer to the request.
 */
public class PermissionActivity extends BaseActivity {

    /**
     * BaseActivity's request code for the storage permission.
     */
    private static final int STORAGE_PERMISSION_REQUEST_CODE = 10;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        this.setContentView(R.layout.error_permission);

        findViewById(R.id.allow).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(PermissionActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    ActivityCompat.requestPermissions(PermissionActivity.this,
                            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, STORAGE_PERMISSION_REQUEST_CODE);
                } else {
                    startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.fromParts("package", getPackageName(), null)));
                }
            }

        });

        findViewById(R.id.dismiss).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }

        });
    }

    /**
     * This screen already asks; it does not open another of itself.
     */
    @Override
    public void onEventMainThread(PermissionInfo event) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The permission was asked for auto-upload, which the denial switched off: once granted
        // it is turned back on before BaseActivity starts the upload.
        boolean granted = requestCode == STORAGE_PERMISSION_REQUEST_CODE && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        if (granted) {
            SharedPrefs.setBoolean(this, "autoupload", true);
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (granted) {
            finish();
        }
    }
}
