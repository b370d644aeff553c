/*
 * Drives the SMS code screen with role, object id and phone number preset in preferences, then
 * waits until the server holds an SMS record for that user. Tests read the code from that record
 * and type it or a wrong one. Only a correct, server-confirmed code saves the profile, logs in and
 * opens NavDrawerActivity. Other tests cover an unreachable server and the resend dialog, which
 * first offers a voice call and saves the number with its country code. A last test covers an SMS
 * Retriever broadcast filling in the code and checking it with no click.
 */
package com.ixnenex.liltrips.ui.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.ixnenex.liltrips.AppTestCase;
import com.ixnenex.liltrips.R;
import com.parse.ParseTestReset;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Checking the code sent by SMS, as EnterPhoneNumberActivity leaves the user to it. */
public class VerifySmsActivityTest extends AppTestCase {

    @Before
    public void seed() throws Exception {
        reseed();
    }

    /** Opens the screen for a known number, as EnterPhoneNumberActivity does, and waits for the code's SMS. */
    private VerifySmsActivity openFor(String role, String objectId, String phoneNumber) throws Exception {
        // These are set before the activity is built, so the screen starts with the values the
        // phone-number step would have left.
        preferences().setUserRole(role);
        preferences().setUserObjectID(objectId);
        preferences().setUserPhoneNumber(phoneNumber);
        VerifySmsActivity screen = Robolectric.buildActivity(VerifySmsActivity.class).setup().get();
        // The screen sends the code by itself; waiting for the record keeps sentCode from reading
        // an empty result.
        waitUntil("the code is sent", () -> sms(objectId).length() > 0);
        return screen;
    }

    private static JSONArray sms(String objectId) throws Exception {
        // Returns the server's SMS rows for this user; the count rises by one for each SMS sent.
        return query("SmsStandIn", "{\"userObjectId\":\"" + objectId + "\"}");
    }

    private static String sentCode(String objectId) throws Exception {
        // Takes the four characters at indexes 5 to 8 of the first message. The retrieval test
        // expects the screen to cut the same slice.
        return sms(objectId).getJSONObject(0).getString("message").substring(5, 9);
    }

    private void enter(VerifySmsActivity screen, String code) {
        ((EditText) screen.findViewById(R.id.enteredOTP)).setText(code);
        screen.findViewById(R.id.nextButton).performClick();
    }

    private void waitForMainScreen() throws Exception {
        // Peeking leaves the intent in place while polling. The get that follows consumes it, so
        // later checks in the test start clean.
        waitUntil("the main screen opens", () -> shadowOf(app()).peekNextStartedActivity() != null);
        assertEquals(NavDrawerActivity.class.getName(),
                shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(preferences().isLoggedIn());
    }

    @Test
    public void rightCodeSavesDriverProfileAndOpensMainScreen() throws Exception {
        VerifySmsActivity screen = openFor("5", "staffDriver1", "9000000001");

        enter(screen, sentCode("staffDriver1"));
        waitForMainScreen();

        assertEquals("Ravi Kumar", preferences().getUserFullName());
        assertEquals("institute001", preferences().getUserInstId());
        assertEquals("5", preferences().getUserRole());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void rightCodeSavesTeacherProfileFromTeacher() throws Exception {
        VerifySmsActivity screen = openFor("3", "teacherRole3", "9000000005");

        enter(screen, sentCode("teacherRole3"));
        waitForMainScreen();

        assertEquals("Kavita Iyer", preferences().getUserFullName());
        assertEquals("institute001", preferences().getUserInstId());
        assertEquals("3", preferences().getUserRole());
    }

    @Test
    public void tooShortOrWrongCodeIsRefusedAndScreenStays() throws Exception {
        VerifySmsActivity screen = openFor("5", "staffDriver1", "9000000001");
        View next = screen.findViewById(R.id.nextButton);

        // Two digits are too short for a check to be sent, so the next button stays visible at
        // once, without waiting.
        enter(screen, "12");
        assertEquals("a too short code is not sent", View.VISIBLE, next.getVisibility());

        String code = sentCode("staffDriver1");
        // Adds one to the real code, wraps it with % 10000 and zero-pads it to four digits. The
        // result always differs while keeping the length: 9999 becomes 0000, and 0042 becomes
        // 0043.
        enter(screen, String.format("%04d", (Integer.parseInt(code) + 1) % 10000));
        // The next button showing again is the sign that the server's answer has been handled.
        waitUntil("the wrong code is answered", () -> next.getVisibility() == View.VISIBLE);

        assertEquals(screen.getString(R.string.enterd_wrong_otp), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app()).getNextStartedActivity());
        assertFalse(preferences().isLoggedIn());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void aCheckThatDidNotReachTheServerCanBeSentAgain() throws Exception {
        VerifySmsActivity screen = openFor("5", "staffDriver1", "9000000001");
        View next = screen.findViewById(R.id.nextButton);
        String code = sentCode("staffDriver1");
        // Made unreachable only after the code is read, so the record query still works and just
        // the check that follows fails.
        ParseTestReset.unreachable(app());

        enter(screen, code);
        waitUntil("the failed check is answered", () -> next.getVisibility() == View.VISIBLE);

        // A request that never arrives gives a different message from a wrong code, and the user
        // stays logged out.
        assertEquals(screen.getString(R.string.please_try_after_sometime), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app()).getNextStartedActivity());
        assertFalse(preferences().isLoggedIn());
    }

    @Test
    public void resendOffersVoiceCallThenSendsAnotherSms() throws Exception {
        VerifySmsActivity screen = openFor("5", "staffDriver1", "9000000001");
        // The first send shows a sent-again snackbar; keeping its view lets the later check
        // require a different one.
        TextView firstSentAgain = snackbarOtherThan(screen, null);

        screen.findViewById(R.id.resendTextView).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Accepting the dialog places a voice call; the test waits until the server records one.
        waitUntil("the call is placed", () -> query("VoiceCallStandIn", "{}").length() > 0);

        // Accepting saves the number with +91 in front, while the call record holds the same
        // digits without the plus.
        assertEquals("+919000000001", preferences().getUserPhoneNumber());
        assertEquals("919000000001", query("VoiceCallStandIn", "{}").getJSONObject(0).getString("phoneNumber"));

        // With the country code saved, resend offers the call again and also sends a new SMS.
        screen.findViewById(R.id.resendTextView).performClick();
        waitUntil("a second SMS is sent", () -> sms("staffDriver1").length() == 2);
        // With the country code saved, the second resend sends an SMS, making two records, and
        // also shows the dialog again.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        snackbarOtherThan(screen, firstSentAgain);
    }

    /**
     * Waits until the screen shows an "OTP sent again" snackbar other than the one given, letting
     * the clock move so that a snackbar shown before it can leave; returns its text.
     */
    private static TextView snackbarOtherThan(VerifySmsActivity screen, TextView other) throws Exception {
        String sentAgain = screen.getString(R.string.otp_sent_again);
        waitUntil("the OTP sent again snackbar shows", () -> {
            // Advancing the main looper 100 ms per poll lets an earlier snackbar time out and
            // leave the view tree.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            TextView text = shown(screen.getWindow().getDecorView(), sentAgain);
            // Compared by identity, since a new snackbar has a new TextView even when the text is
            // the same.
            return text != null && text != other;
        });
        // Looked up again because the polling lambda only answers true or false and cannot hand
        // back the view.
        return shown(screen.getWindow().getDecorView(), sentAgain);
    }

    @Test
    public void retrievedSmsFillsAndChecksTheCode() throws Exception {
        VerifySmsActivity screen = openFor("6", "staffHelper1", "9000000002");
        String message = sms("staffHelper1").getJSONObject(0).getString("message");

        Intent retrieved = new Intent(SmsRetriever.SMS_RETRIEVED_ACTION);
        // A success status with the message as an extra matches the SMS Retriever broadcast.
        // Idling the looper delivers it to the screen.
        retrieved.putExtra(SmsRetriever.EXTRA_STATUS, new Status(CommonStatusCodes.SUCCESS));
        retrieved.putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, message);
        app().sendBroadcast(retrieved);
        shadowOf(android.os.Looper.getMainLooper()).idle();

        // The screen must fill in the same four characters cut from the message, then check them
        // itself, with no click.
        assertEquals(message.substring(5, 9), ((EditText) screen.findViewById(R.id.enteredOTP)).getText().toString());
        waitForMainScreen();
        assertEquals("Sita Devi", preferences().getUserFullName());
    }
}
