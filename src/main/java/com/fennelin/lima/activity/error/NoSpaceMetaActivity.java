/*
 * Shows the metadata no-space screen with three buttons: one opens the system internal-storage
 * settings, one opens DeleteSettingsActivity for a result, and one closes this activity. Unlike
 * the other error screens it extends BaseActivity and uses its own layout.
 */
package com.fennelin.lima.activity.error;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.fennelin.lima.activity.BaseActivity;
import com.fennelin.lima.activity.settings.DeleteSettingsActivity;
import com.limatechnology.lima.android.R;

public class NoSpaceMetaActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        this.setContentView(R.layout.error_metadata_no_space);

        Button settings = (Button) findViewById(R.id.settings);
        Button settingsDevice = (Button) findViewById(R.id.settings_device);
        Button dismiss = (Button) findViewById(R.id.dismiss);

        settingsDevice.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                NoSpaceMetaActivity.this.startActivity(new Intent(android.provider.Settings.ACTION_INTERNAL_STORAGE_SETTINGS));
            }

        });

        settings.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Started for a result with request code 1, and this activity stays open
                // underneath while the delete settings screen is shown.
                NoSpaceMetaActivity.this.startActivityForResult(new Intent(NoSpaceMetaActivity.this, DeleteSettingsActivity.class), 1);
            }

        });

        dismiss.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                NoSpaceMetaActivity.this.finish();
            }

        });
    }

}
