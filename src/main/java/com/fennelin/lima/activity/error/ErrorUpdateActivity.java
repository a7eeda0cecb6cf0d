/*
 * Shows a fixed "database update failed" alert in the shared alert layout, with an orange-tinted
 * warning icon and orange title, the "more" link hidden and a single button that closes the
 * activity.
 */
package com.fennelin.lima.activity.error;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.fennelin.lima.util.DrawableTinter;
import com.limatechnology.lima.android.R;

public class ErrorUpdateActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // The layout must be inflated here, before showUpdateFailed, because that method looks up
        // its views without inflating anything itself.
        this.setContentView(R.layout.error_alert_default);

        showUpdateFailed();
    }

    private void showUpdateFailed() {
        TextView title = (TextView) findViewById(R.id.title);
        TextView message = (TextView) findViewById(R.id.message);
        TextView more = (TextView) findViewById(R.id.more);
        ImageView icon = (ImageView) findViewById(R.id.icon);
        Button button = (Button) findViewById(R.id.button);

        // The same orange colour resource tints the warning icon and colours the title.
        icon.setImageDrawable(DrawableTinter.tintDrawable(this, R.drawable.ic_warning_black_24dp, ContextCompat.getColor(this, R.color.lima_color_orange)));

        title.setText(getString(R.string.updating_db_failed_title));
        title.setTextColor(ContextCompat.getColor(this, R.color.lima_color_orange));
        message.setText(getString(R.string.updating_db_failed_message));
        more.setVisibility(View.GONE);

        button.setText(getString(R.string.updating_db_action));
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ErrorUpdateActivity.this.finish();
            }

        });
    }

}
