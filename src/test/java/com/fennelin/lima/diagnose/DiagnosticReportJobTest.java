/*
 * After logging in and starting the reports server, the test clicks the send item of
 * DiagnoseActivity and waits for the report ID view. It then unzips every file in the server's
 * folder into one map, finds the upload whose report.json holds that ID and checks its other
 * entries. Last, it reads the mail Intent inside the chooser the activity started.
 */
package com.fennelin.lima.diagnose;

import static com.fennelin.lima.DeviceTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.fennelin.lima.DeviceTestSupport;
import com.fennelin.lima.diagnose.ui.DiagnoseActivity;
import com.limatechnology.lima.android.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import example.ReportsServer;

/** The diagnostic report from the menu of DiagnoseActivity to the reports server and the mail chooser. */
@RunWith(RobolectricTestRunner.class)
public class DiagnosticReportJobTest {

    @After
    public void stopCore() {
        DeviceTestSupport.stopCore();
    }

    @Test
    public void reportReachesTheServerAsAZipAndItsIdIsShown() throws Exception {
        DeviceTestSupport.logIn();
        ReportsServer.start();
        // listFiles gives null while the folder does not exist, which the count below takes as
        // zero.
        File[] before = ReportsServer.folder().listFiles();
        DiagnoseActivity activity = Robolectric.buildActivity(DiagnoseActivity.class).setup().get();
        shadowOf(activity).clickMenuItem(R.id.diagnose_send);
        // Polls through waitFor until the report ID view exists; a false result fails the test
        // here.
        assertTrue(waitFor(() -> activity.findViewById(R.id.diagnose_send_report_id) != null));
        String reportId = ((TextView) activity.findViewById(R.id.diagnose_send_report_id)).getText().toString();

        File[] reports = ReportsServer.folder().listFiles();
        // Exactly one new file must have arrived, so 2 files before means 3 after.
        assertEquals((before == null ? 0 : before.length) + 1, reports.length);
        Map<String, String> entries = new HashMap<>();
        for (File report : reports) {
            try (ZipInputStream zip = new ZipInputStream(new FileInputStream(report))) {
                for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                    ByteArrayOutputStream content = new ByteArrayOutputStream();
                    zip.transferTo(content);
                    // Keys are zip name, slash, entry name, e.g. a.zip/report.json, so the entries
                    // of all zips share one map and stay apart.
                    entries.put(report.getName() + "/" + entry.getName(), content.toString("UTF-8"));
                }
            }
        }
        String zipName = null;
        for (String name : entries.keySet()) {
            // The zip is chosen by the report_id in its report.json, not by age; its name is the
            // key up to the first slash.
            if (name.endsWith("/report.json") && new JSONObject(entries.get(name)).getString("report_id").equals(reportId)) {
                zipName = name.substring(0, name.indexOf('/'));
            }
        }
        // With no match zipName stays null, the key becomes null/diagnose.json and this assertion
        // fails.
        assertTrue(entries.containsKey(zipName + "/diagnose.json"));
        assertTrue(entries.containsKey(zipName + "/device.log"));
        assertTrue(new JSONObject(entries.get(zipName + "/diagnose.json")).has("core_version"));

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // For a mailto URI the scheme-specific part is the address.
        assertEquals(activity.getString(R.string.support_email), mail.getData().getSchemeSpecificPart());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains(reportId));
    }
}
