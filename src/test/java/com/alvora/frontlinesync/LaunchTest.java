/*
 * Checks where SplashScreenActivity routes at startup and how AskForPermissionsActivity handles
 * the answers to its permission request. launch builds the splash screen and returns the first
 * activity it started; the tests vary three inputs: granted permissions, a saved sync URL and the
 * terms-accepted flag. answerPermissionRequest clicks the ask button and builds a results array in
 * which only the first permission carries the outcome under test. It then feeds that array back
 * with the request's own code.
 */
package com.alvora.frontlinesync;

import static com.alvora.frontlinesync.TestSupport.context;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.alvora.frontlinesync.activity.AskForPermissionsActivity;
import com.alvora.frontlinesync.activity.DashboardActivity;
import com.alvora.frontlinesync.activity.SplashScreenActivity;
import com.alvora.frontlinesync.activity.TermsOfServiceActivity;
import com.alvora.frontlinesync.activity.configure.FrontlinecloudLoginActivity;
import com.alvora.frontlinesync.util.OnboardingUtils;
import com.alvora.frontlinesync.util.PreferenceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    /**
     * Returns the Intent the splash started during setup, so each call shows the route for the
     * current preferences.
     */
    private Intent launch() {
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        return shadowOf(splash).getNextStartedActivity();
    }

    /**
     * Granting the whole OnboardingUtils.appPermissions set is what moves the route past the
     * permission screen in these tests.
     */
    private void grantAll() {
        shadowOf((Application) context()).grantPermissions(OnboardingUtils.appPermissions);
    }

    @Test
    public void withoutPermissionsTheAppAsksForThem() {
        assertEquals(AskForPermissionsActivity.class.getName(), launch().getComponent().getClassName());
    }

    @Test
    public void withPermissionsAndNothingConfiguredTheAppAsksForALogin() {
        // With permissions granted but no url.pref.key saved, the splash sends the user to login;
        // building the login activity from that intent checks that it starts.
        grantAll();
        Intent next = launch();
        assertEquals(FrontlinecloudLoginActivity.class.getName(), next.getComponent().getClassName());
        // The login screen itself starts.
        Robolectric.buildActivity(FrontlinecloudLoginActivity.class, next).setup();
    }

    @Test
    public void aConfiguredPhoneGoesToTheTermsUntilTheyAreAcceptedThenToTheDashboard() {
        grantAll();
        // Any saved sync URL counts as configured. The terms screen is opened with SPLASH_SCREEN
        // as its launch source, and once the accepted flag is set the next launch goes to the
        // dashboard.
        PreferenceUtils.saveStringPreference(context(), "url.pref.key", "http://127.0.0.1:8080/api/1/frontlinesync/17");
        Intent next = launch();
        assertEquals(TermsOfServiceActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("SPLASH_SCREEN", next.getStringExtra("terms.of.service.launch.source"));

        PreferenceUtils.saveBooleanPreferences(context(), "terms.of.service.accepted", true);
        assertEquals(DashboardActivity.class.getName(), launch().getComponent().getClassName());
    }

    private AskForPermissionsActivity answerPermissionRequest(int deniedResult, boolean askAgainAllowed) {
        AskForPermissionsActivity activity = Robolectric.buildActivity(AskForPermissionsActivity.class).setup().get();
        activity.findViewById(R.id.askForPermissionButton).performClick();
        String[] requested = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        // All results default to granted; index 0 alone is overwritten with the outcome under
        // test.
        int[] results = new int[requested.length];
        Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        results[0] = deniedResult;
        // A real grant is applied as well, because the results array alone does not change what
        // Robolectric reports as granted.
        if (deniedResult == PackageManager.PERMISSION_GRANTED) {
            grantAll();
        }
        // This flag selects the denial dialog: true gives the plea to ask again, false the prompt
        // to use settings.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(requested[0], askAgainAllowed);
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode, requested, results);
        return activity;
    }

    @Test
    public void permissionAnswersLeadOnOrAskAgain() {
        // A denial with rationale allowed shows the plea; its positive button sends a new request,
        // seen as a different last-request object.
        AskForPermissionsActivity activity = answerPermissionRequest(PackageManager.PERMISSION_DENIED, true);
        AlertDialog plea = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.ask_for_permission_replea_message), shadowOf(plea).getMessage().toString());
        Object firstRequest = shadowOf(activity).getLastRequestedPermission();
        plea.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertNotSame(firstRequest, shadowOf(activity).getLastRequestedPermission());

        // A denial without rationale shows the settings prompt, whose positive button opens the
        // app details settings screen.
        activity = answerPermissionRequest(PackageManager.PERMISSION_DENIED, false);
        AlertDialog settings = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.ask_for_permission_set_permission_from_settings_message), shadowOf(settings).getMessage().toString());
        settings.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        // A grant moves straight on to the login activity.
        activity = answerPermissionRequest(PackageManager.PERMISSION_GRANTED, true);
        assertEquals(FrontlinecloudLoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
