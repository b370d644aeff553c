/*
 * Checks how SplashScreenActivity routes on launch by login state. A signed-in user goes to
 * NavDrawerActivity, in the saved language when one is stored. A signed-out user goes to
 * SignInActivity with the saved language cleared. In the two tests that check it, the splash
 * screen finishes itself.
 */
package com.ixnenex.liltrips.ui.activities;

import android.content.Intent;

import com.ixnenex.liltrips.AppTestCase;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The launcher routes by the stored login state. */
public class SplashScreenActivityTest extends AppTestCase {

    @Test
    public void signedInUserGoesToMainScreenInSavedLanguage() {
        signedInAs("5", "staffDriver1");
        preferences().setUserLocalLanguage("kn");

        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();

        Intent next = shadowOf(app()).getNextStartedActivity();
        assertEquals(NavDrawerActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(new Locale("kn"), splash.getResources().getConfiguration().locale);
        assertTrue(splash.isFinishing());
    }

    @Test
    public void signedInUserWithoutSavedLanguageKeepsTheLocale() {
        signedInAs("7", "staffHead001");
        // The locale is read before launch so the test can show that having no saved language
        // changes nothing.
        Locale before = app().getResources().getConfiguration().locale;

        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();

        assertEquals(before, splash.getResources().getConfiguration().locale);
        assertEquals(NavDrawerActivity.class.getName(),
                shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void signedOutUserGoesToSignInWithLanguageReset() {
        // No signedInAs call is made here, so the user counts as signed out, and the saved "ta"
        // code must be cleared.
        preferences().setUserLocalLanguage("ta");

        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();

        Intent next = shadowOf(app()).getNextStartedActivity();
        assertEquals(SignInActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("", preferences().getUserLocalLanguage());
        assertTrue(splash.isFinishing());
    }
}
