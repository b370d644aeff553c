/*
 * Checks the sign-in screen's language buttons. A click saves the language code in preferences,
 * switches the resources' locale, and redraws the screen's texts on the spot. A later opening of
 * the screen marks the saved language. English is saved as an empty code and brings back the
 * default texts.
 */
package com.ixnenex.liltrips.ui.activities;

import android.graphics.Color;
import android.widget.Button;
import android.widget.TextView;

import com.ixnenex.liltrips.AppTestCase;
import com.ixnenex.liltrips.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Locale;

import static org.junit.Assert.assertEquals;

/** Picking a language on the sign-in screen. */
public class SignInActivityTest extends AppTestCase {

    @Test
    public void pickedLanguageIsSavedAppliedAndShownRightAway() {
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();

        signIn.findViewById(R.id.languageKannadaTV).performClick();

        assertEquals("kn", preferences().getUserLocalLanguage());
        assertEquals(new Locale("kn"), signIn.getResources().getConfiguration().locale);
        // These texts change without reopening the screen, so the redraw happens inside the click.
        assertEquals("ಒಂದು ಶಾಲೆ", ((TextView) signIn.findViewById(R.id.aSchoolTV)).getText().toString());
        assertEquals("ಬಸ್ ಆ್ಯಪ್", ((TextView) signIn.findViewById(R.id.busAppTV)).getText().toString());
        assertEquals("ಲಾಗಿನ್", ((Button) signIn.findViewById(R.id.loginButton)).getText().toString());

        // The screen opened again marks the saved language.
        SignInActivity again = Robolectric.buildActivity(SignInActivity.class).setup().get();
        // When the screen is built again, the saved language's button is drawn in black.
        assertEquals(Color.BLACK, ((TextView) again.findViewById(R.id.languageKannadaTV)).getCurrentTextColor());
    }

    @Test
    public void englishIsSavedAsEmptyCodeAndRestoresDefaultTexts() {
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
        // Switching away from English first makes the later restore visible; the changed login
        // label proves the first switch took effect.
        signIn.findViewById(R.id.languageHindiTV).performClick();
        assertEquals("लॉग इन", ((Button) signIn.findViewById(R.id.loginButton)).getText().toString());

        signIn.findViewById(R.id.languageEnglishTV).performClick();

        // English is saved as an empty string, not as an "en" code.
        assertEquals("", preferences().getUserLocalLanguage());
        assertEquals("A school", ((TextView) signIn.findViewById(R.id.aSchoolTV)).getText().toString());
        assertEquals("bus app", ((TextView) signIn.findViewById(R.id.busAppTV)).getText().toString());
        assertEquals("Login", ((Button) signIn.findViewById(R.id.loginButton)).getText().toString());
    }
}
