/*
 * Robolectric tests of SplashActivity's startup decisions against the test server from
 * ServerTestBase. Each test launches the splash, waits until it is finishing, takes the one screen
 * it started, and then checks the "app_id", "is_added" and "token" preferences and how many
 * registration and token requests the server counted. setLaterLaunch seeds the preferences that
 * make a launch a repeat one, and both server and preferences persist within a test, so a second
 * launch sees the first one's results.
 */
package com.beldarex.loveeditor.ui.splash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;

import com.beldarex.loveeditor.ServerTestBase;
import com.beldarex.loveeditor.ui.GuideActivity;
import com.beldarex.loveeditor.ui.home.HomeContainerActivity;
import com.beldarex.loveeditor.utils.Preference;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

public class SplashActivityTest extends ServerTestBase {

    @Before
    public void grantPhoneState() {
        // Granted before each test so the splash can read phone state instead of asking for the
        // permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
    }

    /**
     * Launches the splash and waits until it opens the next screen; returns that screen's intent.
     */
    private Intent launchUntilJump() throws Exception {
        final SplashActivity activity = Robolectric.setupActivity(SplashActivity.class);
        // The splash finishes right after it starts the next screen.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Finishing is polled rather than the started intent, because
                // getNextStartedActivity removes the intent; reading it once after the wait keeps
                // it for the caller.
                return activity.isFinishing();
            }
        });
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Seeds an already registered device with the given token; an empty token leaves the splash to
     * ask the server for one.
     */
    private void setLaterLaunch(String token) {
        Preference.putString("app_id", "device-1");
        Preference.putBoolean("is_added", true);
        Preference.putString("token", token);
        // ver_code 7 goes into the separate "ver_record" preferences file; with the values above,
        // the later-launch tests expect HomeContainerActivity rather than GuideActivity.
        RuntimeEnvironment.getApplication().getSharedPreferences("ver_record", Context.MODE_PRIVATE)
                .edit().putInt("ver_code", 7).commit();
    }

    @Test
    public void firstLaunchRegistersStoresTokenAndOpensGuide() throws Exception {
        Intent next = launchUntilJump();

        assertEquals(GuideActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(Preference.getString("app_id").isEmpty());
        assertTrue(Preference.getBoolean("is_added", false));
        assertFalse(Preference.getString("token").isEmpty());
    }

    @Test
    public void laterLaunchOpensHomeWithoutRegistering() throws Exception {
        setLaterLaunch("stored-token");

        Intent next = launchUntilJump();

        assertEquals(HomeContainerActivity.class.getName(), next.getComponent().getClassName());
        // Summing both counts asserts in one line that neither a registration nor a token request
        // was sent.
        assertEquals(0, server.requests("User/AddUser") + server.requests("Account/GetTokenByAppId"));
        assertEquals("stored-token", Preference.getString("token"));
    }

    @Test
    public void refusedRegistrationStillGetsATokenAndIsTriedNextLaunch() throws Exception {
        server.refuse("User/AddUser");
        Intent next = launchUntilJump();

        assertEquals(GuideActivity.class.getName(), next.getComponent().getClassName());
        // Default true makes the check fail if is_added was never written, so it must be stored as
        // false after the refusal.
        assertFalse(Preference.getBoolean("is_added", true));
        assertFalse(Preference.getString("token").isEmpty());

        // The second launch shares this test's server and preferences, so the registration count
        // reaches 2 and this attempt sets is_added.
        launchUntilJump();
        assertEquals(2, server.requests("User/AddUser"));
        assertTrue(Preference.getBoolean("is_added", false));
    }

    @Test
    public void refusedTokenIsAskedAgain() throws Exception {
        setLaterLaunch("");
        server.refuse("Account/GetTokenByAppId");

        Intent next = launchUntilJump();

        assertEquals(HomeContainerActivity.class.getName(), next.getComponent().getClassName());
        // Two token requests and a stored token show the splash asked again after the refusal and
        // kept the second answer.
        assertEquals(2, server.requests("Account/GetTokenByAppId"));
        assertFalse(Preference.getString("token").isEmpty());
    }
}
