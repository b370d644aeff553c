/*
 * Shows a four-page swipeable help guide whose four dot images mark the current page. The dots are
 * redrawn both when the user swipes, through the page listener calling currentPage, and when the
 * next button is pressed, through onClickNextHelp; the next button on the last page closes the
 * screen. The guide is marked as shown in preferences as soon as the screen is created.
 */
package com.ixnenex.liltrips.ui.activities;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import butterknife.ButterKnife;

import com.ixnenex.liltrips.R;
import com.ixnenex.liltrips.adapters.CustomPagerAdapter;
import com.ixnenex.liltrips.models.HelpModel;
import com.ixnenex.liltrips.preferences.LilTripPreferences;

import java.util.ArrayList;
import java.util.List;

public class TripsHelpActivity extends AppCompatActivity {
    private ViewPager helpViewPager;
    private CustomPagerAdapter customPagerAdapter;
    private List<HelpModel> helpModelList;
    /**
     * One dot per help page, in page order; exactly one shows the filled inner_dot image at a
     * time.
     */
    private ImageView dotOne, dotTwo, dotThree, dotFour;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trips_help);
        ButterKnife.bind(this);

        dotOne = findViewById(R.id.dot_one);
        dotTwo = findViewById(R.id.dot_two);
        dotThree = findViewById(R.id.dot_three);
        dotFour = findViewById(R.id.dot_four);


        // The status and navigation bar colour calls exist only from Lollipop on, so older
        // versions keep the default colours.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setNavigationBarColor(getResources().getColor(R.color.colorGreen));
            getWindow().setStatusBarColor(getResources().getColor(R.color.colorGreen));
        }
        helpViewPager = findViewById(R.id.viewpager);

        // The adapter must be set before the listener is added, so dots change only for
        // user-driven page changes that follow.
        setViewPagerData();
        helpViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                currentPage(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // Saved on creation, so leaving the guide early still counts it as shown.
        new LilTripPreferences(getApplicationContext()).setInstructionShown(true);
    }

    /**
     * Builds the four pages in display order: network, location, screen lock, then usability. The
     * dot indexes in this class assume exactly this count.
     */
    public void setViewPagerData() {
        helpModelList = new ArrayList<>();
        helpModelList.add(new HelpModel(1, R.drawable.mobile_network, "", getString(R.string.internet_istruction)));
        helpModelList.add(new HelpModel(1, R.drawable.location_pointer, "", getString(R.string.gps_instruction)));
        helpModelList.add(new HelpModel(1, R.drawable.power_button, "", getString(R.string.phone_lock_instruction)));
        helpModelList.add(new HelpModel(1, R.drawable.mobile_holder, "", getString(R.string.usability_instruction)));
        customPagerAdapter = new CustomPagerAdapter(this, helpModelList);
        helpViewPager.setAdapter(customPagerAdapter);
    }

    /**
     * Moves forward one page and fills the matching dot; on page index 3, the last, it finishes
     * the activity instead.
     */
    public void onClickNextHelp(View view) {
        int currentItem = helpViewPager.getCurrentItem();
        if (currentItem == 0) {
            clearDots();
            dotTwo.setImageDrawable(getResources().getDrawable(R.drawable.inner_dot));
            // setCurrentItem fires onPageSelected, which calls currentPage and redraws the same
            // dot a second time.
            helpViewPager.setCurrentItem(1);
        } else if (currentItem == 1) {
            clearDots();
            dotThree.setImageDrawable(getResources().getDrawable(R.drawable.inner_dot));
            helpViewPager.setCurrentItem(2);
        } else if (currentItem == 2) {
            clearDots();
            dotFour.setImageDrawable(getResources().getDrawable(R.drawable.inner_dot));
            helpViewPager.setCurrentItem(3);
        } else if (currentItem == 3) {
            finish();
        }
    }

    /**
     * Resets all four dots to the white image so the caller can fill a single one.
     */
    public void clearDots() {
        dotOne.setImageDrawable(getResources().getDrawable(R.drawable.dot_white));
        dotTwo.setImageDrawable(getResources().getDrawable(R.drawable.dot_white));
        dotThree.setImageDrawable(getResources().getDrawable(R.drawable.dot_white));
        dotFour.setImageDrawable(getResources().getDrawable(R.drawable.dot_white));
    }

    /**
     * Called from onPageSelected; fills the dot for the selected index. The setCurrentItem call
     * targets the page already shown, so it does not move the pager.
     */
    public void currentPage(int currentPage) {
        if (currentPage == 0) {
            clearDots();
            dotOne.setImageDrawable(getResources().getDrawable(R.drawable.inner_dot));
            helpViewPager.setCurrentItem(0);
        } else if (currentPage == 1) {
            clearDots();
            dotTwo.setImageDrawable(getResources().getDrawable(R.drawable.inner_dot));
            helpViewPager.setCurrentItem(1);
        } else if (currentPage == 2) {
            clearDots();
            dotThree.setImageDrawable(getResources().getDrawable(R.drawable.inner_dot));
            helpViewPager.setCurrentItem(2);
        } else if (currentPage == 3) {
            clearDots();
            dotFour.setImageDrawable(getResources().getDrawable(R.drawable.inner_dot));
            helpViewPager.setCurrentItem(3);
        }
    }
}
