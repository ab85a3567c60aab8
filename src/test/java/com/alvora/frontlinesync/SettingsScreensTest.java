/*
 * Exercises the settings screens under Robolectric: which screen each settings row opens, the
 * delivery report switch, the throttling choice, the SIM chooser, sharing the log and the database
 * by email, and the calling code rows. twoSims gives the phone two active subscriptions and the
 * permission to read them. openEachEntry clicks every row of the settings list and collects the
 * activities started. sharedEmail clicks a share button and unwraps the chooser. Preferences
 * written through PreferenceUtils before an activity is built are what that activity then shows.
 */
package com.alvora.frontlinesync;

import static com.alvora.frontlinesync.TestSupport.context;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.telephony.SubscriptionManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.alvora.frontlinesync.activity.DeliveryReportsActivity;
import com.alvora.frontlinesync.activity.SettingsActivity;
import com.alvora.frontlinesync.activity.TermsOfServiceActivity;
import com.alvora.frontlinesync.activity.configure.ShareDataActivity;
import com.alvora.frontlinesync.activity.configure.SimSubscriptionActivity;
import com.alvora.frontlinesync.activity.configure.SyncConfigActivity;
import com.alvora.frontlinesync.activity.configure.ThrottleMessageSendingActivity;
import com.alvora.frontlinesync.arrayadapter.CallingCodeArrayAdapter;
import com.alvora.frontlinesync.model.CallingCode;
import com.alvora.frontlinesync.model.MissedCall;
import com.alvora.frontlinesync.util.FileUtils;
import com.alvora.frontlinesync.util.PreferenceUtils;
import com.alvora.frontlinesync.util.ServiceStateUtils;
import com.alvora.frontlinesync.util.TextMessageUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipInputStream;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

    private static void twoSims() {
        // The phone state permission is granted before the subscriptions are set. The two SIMs get
        // ids 1 and 2, which the SIM test stores as the default SIM id.
        shadowOf((Application) context()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf(context().getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(1).setDisplayName("Safaricom").buildSubscriptionInfo(),
                SubscriptionInfoBuilder.newBuilder().setId(2).setDisplayName("Airtel").buildSubscriptionInfo());
    }

    private static List<String> openEachEntry() {
        // A fresh activity is built on each call, so the rows reflect the SIM state at that
        // moment.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ListView rows = settings.getListView();
        List<String> opened = new ArrayList<>();
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            // getNextStartedActivity pops the intent the click started; a row that started nothing
            // would fail on the null intent in the next line.
            rows.performItemClick(null, i, rows.getAdapter().getItemId(i));
            Intent started = shadowOf(settings).getNextStartedActivity();
            opened.add(started.getComponent().getClassName());
            // The terms screen learns through this extra which screen opened it.
            if (started.getComponent().getClassName().equals(TermsOfServiceActivity.class.getName())) {
                assertEquals("SETTINGS", started.getStringExtra("terms.of.service.launch.source"));
            }
        }
        return opened;
    }

    @Test
    public void eachSettingsEntryOpensItsScreenAndTheSimEntryNeedsTwoSims() {
        // Without two SIMs there are exactly these five rows in this order and no SIM choice;
        // after twoSims the SIM chooser row appears.
        assertEquals(Arrays.asList(SyncConfigActivity.class.getName(), ThrottleMessageSendingActivity.class.getName(),
                DeliveryReportsActivity.class.getName(), ShareDataActivity.class.getName(), TermsOfServiceActivity.class.getName()),
                openEachEntry());
        twoSims();
        assertTrue(openEachEntry().contains(SimSubscriptionActivity.class.getName()));
    }

    @Test
    public void theDeliveryReportsSwitchShowsAndSavesTheSetting() {
        PreferenceUtils.setDeliveryReports(context(), true);
        // The switch starts from the stored setting. Each click writes the new state at once, with
        // no save button involved.
        Switch toggle = Robolectric.buildActivity(DeliveryReportsActivity.class).setup().get().findViewById(R.id.deliveryToggle);
        assertTrue(toggle.isChecked());
        toggle.performClick();
        assertFalse(PreferenceUtils.getDeliveryReportsStatus(context()));
        toggle.performClick();
        assertTrue(PreferenceUtils.getDeliveryReportsStatus(context()));
    }

    @Test
    public void theChosenThrottlingIsSavedShownAgainAndUsed() {
        ThrottleMessageSendingActivity activity = Robolectric.buildActivity(ThrottleMessageSendingActivity.class).setup().get();
        Spinner options = activity.findViewById(R.id.throttlingConfig);
        // There are three options: index 2 reads 50 messages per 30 minutes plus a note for older
        // Android, and index 0 is no throttling. Index 0 is also the default, since
        // isThrottlingEnabled is false before any save.
        assertEquals(3, options.getAdapter().getCount());
        String fifty = ((TextView) options.getAdapter().getView(2, null, options)).getText().toString();
        assertEquals("50 " + activity.getString(R.string.throttling_messages_label) + " 30 " + activity.getString(R.string.throttling_minutes_label)
                + " " + activity.getString(R.string.below_android_4_point_4_point_1), fifty);
        assertEquals(activity.getString(R.string.no_throttling), ((TextView) options.getAdapter().getView(0, null, options)).getText().toString());
        assertFalse(TextMessageUtils.isThrottlingEnabled(context()));

        // Selecting alone saves nothing. The save button stores index 2, which turns throttling
        // on, and a newly built activity selects index 2 again from the preference.
        options.setSelection(2);
        activity.findViewById(R.id.saveThrottlingConfigButton).performClick();
        assertEquals(2, PreferenceUtils.getInteger(context(), "throttling.config", 0));
        assertTrue(TextMessageUtils.isThrottlingEnabled(context()));
        Spinner reopened = Robolectric.buildActivity(ThrottleMessageSendingActivity.class).setup().get().findViewById(R.id.throttlingConfig);
        assertEquals(2, reopened.getSelectedItemPosition());
    }

    private static boolean ticked(ListView list, int position) {
        // Builds a fresh row view from the adapter, so the checkbox reflects the adapter's current
        // state rather than that of an earlier view.
        return ((CheckBox) list.getAdapter().getView(position, null, list).findViewById(R.id.radio_button)).isChecked();
    }

    @Test
    public void theSimChoiceListsThePhonesSimsAndStoresTheTappedOne() {
        twoSims();
        // With SIM id 1 as the default, row 0 (Safaricom) is ticked. Tapping Airtel's name stores
        // id 2 and moves the tick to row 1, as the rebuilt views show.
        PreferenceUtils.setDefaultSimId(context(), 1);
        SimSubscriptionActivity activity = Robolectric.buildActivity(SimSubscriptionActivity.class).setup().get();
        ListView sims = activity.findViewById(R.id.simChooser);
        assertEquals(2, sims.getAdapter().getCount());
        View airtel = sims.getAdapter().getView(1, null, sims);
        assertEquals("Airtel", ((TextView) airtel.findViewById(R.id.network_name)).getText().toString());
        assertTrue(ticked(sims, 0));
        assertFalse(ticked(sims, 1));

        airtel.findViewById(R.id.network_name).performClick();
        assertEquals(2, PreferenceUtils.getDefaultSimId(context()));
        assertFalse(ticked(sims, 0));
        assertTrue(ticked(sims, 1));
    }

    private static Intent sharedEmail(int buttonId) {
        ShareDataActivity activity = Robolectric.buildActivity(ShareDataActivity.class).setup().get();
        activity.findViewById(buttonId).performClick();
        // The share buttons start a chooser wrapping the email intent. The email is typed
        // message/rfc822 and grants read permission on its attachment URI.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", email.getType());
        assertTrue((email.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        return email;
    }

    @Test
    public void logsAndTheDatabaseAreSharedAsEmailAttachments() throws Exception {
        // Switching the app off writes a log line, which must appear in the log copy made for
        // sharing.
        ServiceStateUtils.toggleGlobalOnOffStatus(context(), false);
        Uri logs = sharedEmail(R.id.uploadAndSendLogs).getParcelableExtra(Intent.EXTRA_STREAM);
        // The log is shared as a content URI of the app's file provider that points at the copy in
        // the frontlinesync directory.
        assertEquals("content://com.alvora.frontlinesync.provider/frontlinesync/frontlinesync.log", logs.toString());
        String copied = new String(Files.readAllBytes(FileUtils.getFileFromFrontlineSdDirectory("frontlinesync.log").toPath()));
        assertTrue(copied.contains("Switching app off"));

        // Saving a row makes sure the database file exists. A file in an attachments folder beside
        // it checks that the backup zip includes that folder under its relative path.
        new MissedCall(1L, "+254712345678").save();
        File attachments = new File(context().getDatabasePath("Sugar.db").getParentFile(), "attachments");
        attachments.mkdir();
        Files.write(new File(attachments, "note.txt").toPath(), "kept".getBytes());
        Uri database = sharedEmail(R.id.uploadAndSendDb).getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(database.toString().endsWith("/frontlinesync_database_backup.zip"));
        List<String> entries = new ArrayList<>();
        // The zip is read back from the frontlinesync directory, and the name of each entry is
        // collected.
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(
                FileUtils.getFileFromFrontlineSdDirectory("frontlinesync_database_backup.zip")))) {
            for (java.util.zip.ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                entries.add(entry.getName());
            }
        }
        assertTrue(entries.contains("Sugar.db"));
        assertTrue(entries.contains("attachments/note.txt"));
    }

    @Test
    public void callingCodeRowsShowNameIsoCodeAndPlusCode() {
        // A bare Activity is enough to inflate the rows. A real code shows its name, its ISO code
        // and its digits with a plus sign, while the empty state code shows the no-country label
        // and an empty phone code.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ArrayList<CallingCode> codes = new ArrayList<>(Arrays.asList(new CallingCode("Kenya", "KE", "254"),
                CallingCode.getEmptyStateCallingCode(activity)));
        CallingCodeArrayAdapter adapter = new CallingCodeArrayAdapter(activity, R.layout.calling_code_item_row, codes);
        View kenya = adapter.getView(0, null, null);
        assertEquals("Kenya", ((TextView) kenya.findViewById(R.id.countryNameTextView)).getText().toString());
        assertEquals("KE", ((TextView) kenya.findViewById(R.id.countryIsoCodeTextView)).getText().toString());
        assertEquals("+254", ((TextView) kenya.findViewById(R.id.phoneCodeTextView)).getText().toString());
        // The drop-down view is a separate adapter path, checked here with the empty state code.
        View none = adapter.getDropDownView(1, null, null);
        assertEquals(activity.getString(R.string.no_country_calling_code_label), ((TextView) none.findViewById(R.id.countryNameTextView)).getText().toString());
        assertEquals("", ((TextView) none.findViewById(R.id.phoneCodeTextView)).getText().toString());
    }
}
