package com.alvora.frontlinesync;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.alvora.frontlinesync.activity.AskForPermissionsActivity;
import com.alvora.frontlinesync.activity.SplashScreenActivity;
import com.alvora.frontlinesync.activity.configure.FrontlinecloudLoginActivity;
import com.alvora.frontlinesync.util.OnboardingUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    private Intent launch() {
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        return shadowOf(splash).getNextStartedActivity();
    }

    @Test
    public void withoutPermissionsTheAppAsksForThem() {
        assertEquals(AskForPermissionsActivity.class.getName(), launch().getComponent().getClassName());
    }

    @Test
    public void withPermissionsAndNothingConfiguredTheAppAsksForALogin() {
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(OnboardingUtils.appPermissions);
        Intent next = launch();
        assertEquals(FrontlinecloudLoginActivity.class.getName(), next.getComponent().getClassName());
        // The login screen itself starts.
        Robolectric.buildActivity(FrontlinecloudLoginActivity.class, next).setup();
    }
}
