/*
 * Drives phone-number entry the way a user reaches it, from the sign-in screen's login button, and
 * checks each outcome of the next button. A registered number signs in and moves on to the code
 * check. A nine-digit number is refused on the spot. An unreachable server lets the number be sent
 * again. An unknown number leads to a screen whose try-again button closes it. Results are read
 * from the started intents, the stored preferences and the Parse current user.
 */
package com.ixnenex.liltrips.ui.activities;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.ixnenex.liltrips.AppTestCase;
import com.ixnenex.liltrips.R;
import com.parse.ParseTestReset;
import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Entering the phone number, from the sign-in screen's login button. */
public class EnterPhoneNumberActivityTest extends AppTestCase {

    private EnterPhoneNumberActivity openFromSignIn() {
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
        // Under Robolectric the login click only records the intent. The test asserts that it
        // targets this screen and then builds the screen from it, so any extras set by the sign-in
        // screen arrive too.
        signIn.findViewById(R.id.loginButton).performClick();
        Intent next = shadowOf(app()).getNextStartedActivity();
        assertEquals(EnterPhoneNumberActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(EnterPhoneNumberActivity.class, next).setup().get();
    }

    private void enter(EnterPhoneNumberActivity screen, String number) {
        ((EditText) screen.findViewById(R.id.enteredMobileNumber)).setText(number);
        screen.findViewById(R.id.nextButton).performClick();
    }

    @Test
    public void knownDriverNumberLogsInAndOpensCodeCheck() throws Exception {
        // The assertions below depend on the seeded record for 9000000001, which has role 5 and id
        // staffDriver1.
        reseed();
        EnterPhoneNumberActivity screen = openFromSignIn();

        enter(screen, "9000000001");
        // peekNextStartedActivity leaves the intent in the queue, so the next statement can still
        // take it with getNextStartedActivity.
        waitUntil("the code screen opens", () -> shadowOf(app()).peekNextStartedActivity() != null);

        assertEquals(VerifySmsActivity.class.getName(),
                shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
        assertEquals("5", preferences().getUserRole());
        assertEquals("staffDriver1", preferences().getUserObjectID());
        assertEquals("9000000001", preferences().getUserPhoneNumber());
        // The signed-in Parse user is named by the staff record's id, not by the phone number.
        assertEquals("staffDriver1", ParseUser.getCurrentUser().getUsername());
    }

    @Test
    public void shortNumberIsRefusedWithoutAskingTheServer() {
        EnterPhoneNumberActivity screen = openFromSignIn();

        // Nine digits is one short of the ten-digit numbers accepted here. It is refused locally,
        // so no user id is stored.
        enter(screen, "900000001");
        // A snackbar left by an earlier screen leaves first, as the clock moves on.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // shown() searches the whole view tree for the message text. The next button stays visible
        // so the user can try again.
        assertNotNull(shown(screen.getWindow().getDecorView(), screen.getString(R.string.enter_correct_phone_number)));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.nextButton).getVisibility());
        assertNull(shadowOf(app()).getNextStartedActivity());
        assertNull(preferences().getUserObjectID());
    }

    @Test
    public void aNumberThatCouldNotBeCheckedCanBeSentAgain() throws Exception {
        EnterPhoneNumberActivity screen = openFromSignIn();
        // The server is made unreachable after the screen has opened, so only the number check
        // itself fails.
        ParseTestReset.unreachable(app());

        enter(screen, "9000000001");
        // The next button becoming VISIBLE again marks the end of the failed call. The toast and
        // the closed progress dialog are checked after it.
        waitUntil("the failed check is answered", () -> screen.findViewById(R.id.nextButton).getVisibility() == View.VISIBLE);

        assertEquals(screen.getString(R.string.please_try_after_sometime), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.progressDialog.isShowing());
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void unknownNumberIsShownAsNotRegisteredAndTryAgainGoesBack() throws Exception {
        EnterPhoneNumberActivity screen = openFromSignIn();

        enter(screen, "9123456789");
        waitUntil("the not-registered screen opens", () -> shadowOf(app()).peekNextStartedActivity() != null);

        Intent next = shadowOf(app()).getNextStartedActivity();
        assertEquals(PhoneNumberNotRegisteredActivity.class.getName(), next.getComponent().getClassName());
        // An unknown number leaves no user id in preferences.
        assertNull(preferences().getUserObjectID());
        PhoneNumberNotRegisteredActivity notRegistered =
                Robolectric.buildActivity(PhoneNumberNotRegisteredActivity.class, next).setup().get();
        notRegistered.findViewById(R.id.tryAgainButton).performClick();
        // Try again finishes the not-registered screen.
        assertTrue(notRegistered.isFinishing());
    }
}
