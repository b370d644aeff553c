/*
 * Checks the four-page help screen. Opening it marks the instruction shown, and each next click
 * advances one page, until the click on the last page finishes the activity. The dot for the
 * current page uses inner_dot and the others use dot_white, whether the page changed by button or
 * by setting the pager directly.
 */
package com.ixnenex.liltrips.ui.activities;

import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import com.ixnenex.liltrips.AppTestCase;
import com.ixnenex.liltrips.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The help pages step through with their dots and mark the instruction shown. */
public class TripsHelpActivityTest extends AppTestCase {

    private static final int[] DOTS = {R.id.dot_one, R.id.dot_two, R.id.dot_three, R.id.dot_four};

    @Test
    public void nextStepsThroughFourPagesAndLastPageCloses() {
        TripsHelpActivity help = Robolectric.buildActivity(TripsHelpActivity.class).setup().get();
        ViewPager pager = help.findViewById(R.id.viewpager);

        assertTrue(preferences().isInstructionShown());
        assertEquals(4, pager.getAdapter().getCount());
        // Four clicks in all: the first three move the page on, and the fourth, made on page 3,
        // finishes the screen.
        for (int page = 0; page < 4; page++) {
            assertEquals(page, pager.getCurrentItem());
            assertCurrentDot(help, page);
            assertFalse(help.isFinishing());
            help.findViewById(R.id.nextButton).performClick();
        }
        assertTrue(help.isFinishing());
    }

    @Test
    public void swipingMovesTheDot() {
        TripsHelpActivity help = Robolectric.buildActivity(TripsHelpActivity.class).setup().get();
        ViewPager pager = help.findViewById(R.id.viewpager);

        pager.setCurrentItem(2);
        assertCurrentDot(help, 2);
        pager.setCurrentItem(0);
        assertCurrentDot(help, 0);
    }

    private static void assertCurrentDot(TripsHelpActivity help, int page) {
        for (int dot = 0; dot < DOTS.length; dot++) {
            ImageView view = help.findViewById(DOTS[dot]);
            // Compares the resource id each dot's drawable was created from, as recorded by
            // Robolectric's drawable shadow. For example, on page 2 only dot index 2 expects
            // inner_dot.
            assertEquals("dot " + dot + " on page " + page, dot == page ? R.drawable.inner_dot : R.drawable.dot_white,
                    shadowOf(view.getDrawable()).getCreatedFromResId());
        }
    }
}
