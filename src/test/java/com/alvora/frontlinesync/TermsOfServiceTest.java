/*
 * Robolectric tests of the terms-of-service screen. Each test builds the activity through open
 * with a launch-source extra, then checks the shown text, what the accept and decline buttons
 * store in preferences, and which screen follows. Accepting hands the started intent to
 * TestSupport.next, which asserts that the dashboard was started and builds it. For some sources
 * the tests check that the buttons are hidden.
 */
package com.alvora.frontlinesync;

import static com.alvora.frontlinesync.TestSupport.context;
import static com.alvora.frontlinesync.TestSupport.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.alvora.frontlinesync.activity.DashboardActivity;
import com.alvora.frontlinesync.activity.TermsOfServiceActivity;
import com.alvora.frontlinesync.util.PreferenceUtils;
import com.alvora.frontlinesync.util.ServiceStateUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class TermsOfServiceTest {

    private TermsOfServiceActivity open(String launchSource) {
        // setup() drives the activity through create, start and resume, so the layout is inflated
        // before any findViewById call. The launch-source extra is the only input that differs
        // between the tests.
        return Robolectric.buildActivity(TermsOfServiceActivity.class, new Intent(context(), TermsOfServiceActivity.class)
                .putExtra("terms.of.service.launch.source", launchSource)).setup().get();
    }

    @Test
    public void acceptingTheTermsLeadsToTheDashboard() {
        TermsOfServiceActivity activity = open("SPLASH_SCREEN");
        String terms = ((TextView) activity.findViewById(R.id.terms_of_service_content)).getText().toString();
        assertTrue(terms.startsWith("FrontlineSync terms of service"));
        // The stored terms must reach the screen without emphasis markers left in as literal
        // characters.
        assertFalse(terms.contains("**"));
        activity.findViewById(R.id.accept_terms_of_service).performClick();
        assertTrue(PreferenceUtils.getBoolean(context(), "terms.of.service.accepted", false));
        // The default here is true, so the assertion passes only if the key was actually written
        // as false, not merely left absent.
        assertFalse(PreferenceUtils.getBoolean(context(), "user.declined.terms.of.service.before", true));
        next(activity, DashboardActivity.class);
    }

    @Test
    public void decliningTheTermsSwitchesTheAppOffAndGoesHome() {
        // A new phone, where the on/off state was never stored and so reads as on.
        TermsOfServiceActivity activity = open("NOTIFICATION");
        activity.findViewById(R.id.decline_terms_of_service).performClick();
        AlertDialog confirmation = ShadowAlertDialog.getLatestAlertDialog();
        // The decline first raises a confirmation dialog, and the preferences change only once its
        // positive button is pressed.
        confirmation.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work posted to the main looper, so the stored state and the started intent are
        // in place before the assertions read them.
        ShadowLooper.idleMainLooper();
        assertFalse(ServiceStateUtils.isAppOn(context()));
        // These defaults are chosen opposite to the expected values, so each assertion needs an
        // explicit write: declined and disabled stored as true, accepted stored as false.
        assertTrue(PreferenceUtils.getBoolean(context(), "user.declined.terms.of.service.before", false));
        assertTrue(PreferenceUtils.getBoolean(context(), "app.disabled.by.tos", false));
        assertFalse(PreferenceUtils.getBoolean(context(), "terms.of.service.accepted", true));
        // The next intent carries the home category, so declining leaves the app for the launcher
        // instead of opening another app screen.
        assertTrue(shadowOf(activity).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void fromLoginOrSettingsTheTermsAreReadOnly() {
        for (String source : new String[]{"LOGIN", "SETTINGS"}) {
            // GONE rather than INVISIBLE: the action container takes no space, so these sources
            // show the terms without accept or decline.
            assertEquals(View.GONE, open(source).findViewById(R.id.terms_of_service_actions_container).getVisibility());
        }
    }
}
