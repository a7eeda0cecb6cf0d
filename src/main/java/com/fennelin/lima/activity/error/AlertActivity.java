/*
 * Shows one of several error screens in a shared alert layout, picked by the action string of the
 * launching intent, and reports that action to analytics once the screen is built. onCreate
 * dispatches to a show method per action, and each one inflates the layout, fills its title,
 * message, optional icon and underlined "more" link, and wires the button. Buttons either close
 * the screen, record in AppPreferences that a device or drive is absent before closing, or open a
 * browser, a settings activity or the system storage settings. Any unrecognised action gets the
 * bare layout with nothing filled in.
 */
package com.fennelin.lima.activity.error;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.fennelin.lima.activity.settings.DeleteSettingsActivity;
import com.fennelin.lima.models.LIDeviceLima;
import com.fennelin.lima.util.AnalyticsTracker;
import com.fennelin.lima.util.AppPreferences;
import com.fennelin.lima.util.DrawableTinter;
import com.fennelin.lima.util.LimaHelper;
import com.limatechnology.lima.android.R;

public class AlertActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // The launching intent must carry an action: each branch calls equals on it directly, so a
        // null action throws before anything is shown or tracked.
        Intent intent = getIntent();
        final String action = intent.getAction();

        if (intent.getAction().equals("check_no_storage")) {
            showNoSpaceError();
        } else if (intent.getAction().equals("check_lima_not_available")) {
            showDeviceOffline((LIDeviceLima) intent.getParcelableExtra("lima"));
        } else if (intent.getAction().equals("check_hdd_not_available")) {
            showHddOffline(intent.getStringExtra("message"));
        } else if (intent.getAction().equals("update_needed")) {
            showUpdateNeeded();
        } else if (intent.getAction().equals("space_with_pinned")) {
            showStorageWithPinned();
        } else if (intent.getAction().equals("space_without_pinned")) {
            showStorageWithoutPinned();
        } else {
            this.setContentView(R.layout.error_alert_default);
        }

        // Runs after every branch, so unknown actions are tracked too, under their own action
        // string.
        AnalyticsTracker.trackEvent(this, action);
    }

    /**
     * Storage-full screen: the button only closes the activity and the underlined link opens the
     * help URL in a browser.
     */
    private void showNoSpaceError() {
        // Every show method inflates the layout first because the findViewById calls that follow
        // return views from it.
        this.setContentView(R.layout.error_alert_default);

        TextView title = (TextView) findViewById(R.id.title);
        TextView message = (TextView) findViewById(R.id.message);
        TextView more = (TextView) findViewById(R.id.more);
        ImageView image = (ImageView) findViewById(R.id.icon);
        Button button = (Button) findViewById(R.id.button);

        image.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_device_lima));

        title.setText(getString(R.string.error_no_space_lima_title));
        message.setText(getString(R.string.error_no_space_lima_message));

        SpannableString content = new SpannableString(getString(R.string.error_no_space_link_info));
        // The underline spans the whole string, index 0 to its length, so the text reads as a
        // link; flags 0 uses the default span behaviour.
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);

        more.setText(content);
        button.setText(getString(R.string.error_no_space_lima_button));

        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AlertActivity.this.finish();
            }

        });

        more.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String url = getString(R.string.error_no_space_url);

                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                browserIntent.setData(Uri.parse(url));
                AlertActivity.this.startActivity(browserIntent);
            }

        });
    }

    /**
     * Offline screen for a device read from the "lima" parcelable extra; its colour, when known,
     * tints the icon and title and supplies the name in the texts.
     */
    private void showDeviceOffline(LIDeviceLima lima) {
        this.setContentView(R.layout.error_alert_default);

        TextView title = (TextView) findViewById(R.id.title);
        TextView message = (TextView) findViewById(R.id.message);
        TextView more = (TextView) findViewById(R.id.more);
        ImageView image = (ImageView) findViewById(R.id.icon);
        Button button = (Button) findViewById(R.id.button);

        // A missing device or one with no colour falls back to the generic R.string.lima name, and
        // the icon keeps whatever the layout gives it.
        if (lima == null || lima.getColor() == null) {
            title.setText(getString(R.string.error_lima_device_offline_title, getString(R.string.lima)));
            message.setText(getString(R.string.error_lima_device_offline_message, getString(R.string.lima)));
        } else {
            // LimaHelper maps the device's colour value to a colour resource, which ContextCompat
            // then resolves to the packed int used for both the tint and the title.
            int color = ContextCompat.getColor(this, LimaHelper.getColorResource(lima.getColor()));

            image.setImageDrawable(DrawableTinter.tintDrawable(this, R.drawable.ic_device_lima_white, color));

            title.setTextColor(color);
            title.setText(getString(R.string.error_lima_device_offline_title, LimaHelper.getLimaColorName(this, lima)));
            message.setText(getString(R.string.error_lima_device_offline_message, LimaHelper.getLimaColorName(this, lima)));
        }

        SpannableString content = new SpannableString(getString(R.string.error_lima_device_offline_more_info));
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);

        more.setText(content);
        button.setText(getString(R.string.error_lima_device_offline_button));

        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AppPreferences.markLimaNotHere(AlertActivity.this);
                AlertActivity.this.finish();
            }

        });

        more.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String url = getString(R.string.error_lima_device_offline_url);
                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                browserIntent.setData(Uri.parse(url));
                AlertActivity.this.startActivity(browserIntent);
            }

        });
    }

    /**
     * The "message" extra passed in by onCreate is shown as the title, not the message; the
     * message text is always the fixed string resource.
     */
    private void showHddOffline(final String uuid) {
        this.setContentView(R.layout.error_alert_default);

        TextView title = (TextView) findViewById(R.id.title);
        TextView message = (TextView) findViewById(R.id.message);
        TextView more = (TextView) findViewById(R.id.more);
        Button button = (Button) findViewById(R.id.button);

        title.setText(uuid);
        message.setText(getString(R.string.error_lima_hdd_offline_message));

        SpannableString content = new SpannableString(getString(R.string.error_lima_hdd_offline_more_info));
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);

        more.setText(content);
        button.setText(getString(R.string.error_lima_hdd_offline_button));

        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AppPreferences.markHddNotHere(AlertActivity.this);
                AlertActivity.this.finish();
            }

        });

        more.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String url = getString(R.string.error_lima_hdd_offline_url);
                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                browserIntent.setData(Uri.parse(url));
                AlertActivity.this.startActivity(browserIntent);
            }

        });
    }

    private void showUpdateNeeded() {
        this.setContentView(R.layout.error_alert_default);

        TextView title = (TextView) findViewById(R.id.title);
        TextView message = (TextView) findViewById(R.id.message);
        TextView more = (TextView) findViewById(R.id.more);
        Button button = (Button) findViewById(R.id.button);

        title.setText(getString(R.string.error_update_needed_title));
        String extraMessage = this.getIntent().getStringExtra("message");
        // The intent's "message" extra replaces the default text only when it is non-null and
        // non-empty; for example an empty string falls back to error_update_needed_message.
        message.setText(extraMessage != null && !extraMessage.isEmpty() ? extraMessage : getString(R.string.error_update_needed_message));

        SpannableString content = new SpannableString(getString(R.string.error_update_needed_more_info));
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);

        more.setText(content);
        button.setText(getString(R.string.error_update_needed_button));

        // Unlike the other screens this button does not finish, so returning from the browser
        // lands back on this alert.
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String url = getString(R.string.error_update_needed_url_update);
                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                browserIntent.setData(Uri.parse(url));
                AlertActivity.this.startActivity(browserIntent);
            }

        });

        more.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String url = getString(R.string.error_update_needed_url);
                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                browserIntent.setData(Uri.parse(url));
                AlertActivity.this.startActivity(browserIntent);
            }

        });
    }

    /**
     * Storage screen whose button opens DeleteSettingsActivity on top of this one, leaving the
     * alert on the back stack.
     */
    private void showStorageWithPinned() {
        this.setContentView(R.layout.error_alert_default);

        TextView title = (TextView) findViewById(R.id.title);
        TextView message = (TextView) findViewById(R.id.message);
        TextView more = (TextView) findViewById(R.id.more);
        Button button = (Button) findViewById(R.id.button);

        title.setText(getString(R.string.error_storage_with_pinned_title));
        message.setText(getString(R.string.error_storage_with_pinned_message));

        ImageView icon = (ImageView) findViewById(R.id.icon);
        icon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_device_iphone));

        button.setText(getString(R.string.error_storage_with_pinned_action));

        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AlertActivity.this.startActivity(new Intent(AlertActivity.this, DeleteSettingsActivity.class));
            }

        });

        // GONE rather than INVISIBLE, so the unused link takes no space in the layout.
        more.setVisibility(View.GONE);
    }

    /**
     * Shares its title, message and button strings with the pinned case and differs only in its
     * button, which opens the system internal-storage settings instead of DeleteSettingsActivity.
     */
    private void showStorageWithoutPinned() {
        this.setContentView(R.layout.error_alert_default);

        TextView title = (TextView) findViewById(R.id.title);
        TextView message = (TextView) findViewById(R.id.message);
        TextView more = (TextView) findViewById(R.id.more);
        Button button = (Button) findViewById(R.id.button);

        ImageView icon = (ImageView) findViewById(R.id.icon);
        icon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_device_iphone));

        title.setText(getString(R.string.error_storage_with_pinned_title));
        message.setText(getString(R.string.error_storage_with_pinned_message));

        button.setText(getString(R.string.error_storage_with_pinned_action));

        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AlertActivity.this.startActivity(new Intent(android.provider.Settings.ACTION_INTERNAL_STORAGE_SETTINGS));
            }

        });

        more.setVisibility(View.GONE);
    }

}
