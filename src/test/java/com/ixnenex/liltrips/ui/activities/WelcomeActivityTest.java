/*
 * Builds WelcomeActivity through its full lifecycle, clicks the check-trips button and checks that
 * the activity the application was next asked to start is NavDrawerActivity.
 */
package com.ixnenex.liltrips.ui.activities;

import com.ixnenex.liltrips.AppTestCase;
import com.ixnenex.liltrips.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The welcome screen's check-trips button. */
public class WelcomeActivityTest extends AppTestCase {

    @Test
    public void checkTripsOpensMainScreen() {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();

        welcome.findViewById(R.id.checkTripsButton).performClick();

        // The started intent is compared by class name, so a start with any other component fails
        // here.
        assertEquals(NavDrawerActivity.class.getName(),
                shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
    }
}
