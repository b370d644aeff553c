/*
 * Shows the sign-in screen with a login button and five language choices. onCreate highlights the
 * language saved in preferences. A tap on a language view calls setLocale, which recolours the
 * five views, saves the code, switches the resource locale and reloads the three translated texts.
 * The login button opens EnterPhoneNumberActivity. English is stored as the empty string.
 */
package com.ixnenex.liltrips.ui.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.ixnenex.liltrips.R;
import com.ixnenex.liltrips.preferences.LilTripPreferences;

import java.util.Locale;

public class SignInActivity extends AppCompatActivity implements View.OnClickListener {

    @BindView(R.id.loginButton)
    Button loginButton;

    @BindView(R.id.languageKannadaTV)
    TextView tv_kannada;

    @BindView(R.id.languageTeluguTV)
    TextView tv_telugu;

    @BindView(R.id.languageTamilTV)
    TextView tv_tamil;

    @BindView(R.id.languageEnglishTV)
    TextView tv_english;

    @BindView(R.id.languageHindiTV)
    TextView tv_hindi;

    @BindView(R.id.aSchoolTV)
    TextView aSchoolTV;

    @BindView(R.id.busAppTV)
    TextView busAppTV;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.sign_in_activity);
        // Binding must follow setContentView, and the listeners below need the bound views.
        ButterKnife.bind(this);
        loginButton.setOnClickListener(this);
        tv_english.setOnClickListener(this);
        tv_kannada.setOnClickListener(this);
        tv_tamil.setOnClickListener(this);
        tv_telugu.setOnClickListener(this);
        tv_hindi.setOnClickListener(this);
        LilTripPreferences lilTripPreferences = new LilTripPreferences(getApplicationContext());
        // With no saved language, nothing is recoloured.
        if (lilTripPreferences.getUserLocalLanguage() != null) {
            String userLanguageChoice = lilTripPreferences.getUserLocalLanguage();
            // The saved code is matched case-insensitively, in the same way as setLocale's checks.
            if (userLanguageChoice.equalsIgnoreCase("kn")) {
                tv_kannada.setTextColor(Color.parseColor("#000000"));
            } else if (userLanguageChoice.equalsIgnoreCase("te")) {
                tv_telugu.setTextColor(Color.parseColor("#000000"));
            } else if (userLanguageChoice.equalsIgnoreCase("ta")) {
                tv_tamil.setTextColor(Color.parseColor("#000000"));
            }else if (userLanguageChoice.equalsIgnoreCase("hi")) {
                tv_hindi.setTextColor(Color.parseColor("#000000"));
            }  else if (userLanguageChoice.equalsIgnoreCase("")) {
                tv_english.setTextColor(Color.parseColor("#000000"));
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    public void onClick(View v) {
        // Each language view maps to a two-letter code, and English maps to the empty string; all
        // of them go through setLocale.
        switch (v.getId()) {
            case R.id.loginButton:
                // Login only opens the phone number screen; no language choice is needed first.
                startActivity(new Intent(this, EnterPhoneNumberActivity.class));
                break;
            case R.id.languageEnglishTV:
                setLocale("");
                break;
            case R.id.languageKannadaTV:
                setLocale("kn");
                break;
            case R.id.languageTeluguTV:
                setLocale("te");
                break;
            case R.id.languageTamilTV:
                setLocale("ta");
                break;
            case R.id.languageHindiTV:
                setLocale("hi");
                break;
        }
    }

    /**
     * Does the same mapping as onClick for the English, Kannada, Telugu and Tamil views; any other
     * view changes nothing.
     */
    public void setYourLanguage(View view) {
        switch (view.getId()) {
            case R.id.languageEnglishTV:
                setLocale("");
                break;
            case R.id.languageKannadaTV:
                setLocale("kn");
                break;
            case R.id.languageTeluguTV:
                setLocale("te");
                break;
            case R.id.languageTamilTV:
                setLocale("ta");
                break;
        }
    }

    /**
     * Any code other than kn, ta, te or hi, including "", takes the English branch; lang must not
     * be null, because equalsIgnoreCase is called on it.
     */
    public void setLocale(String lang) {

        // The chosen language is drawn in black and the other four in #b5b2b2.
        if (lang.equalsIgnoreCase("kn")) {
            tv_english.setTextColor(Color.parseColor("#b5b2b2"));
            tv_kannada.setTextColor(Color.parseColor("#000000"));
            tv_tamil.setTextColor(Color.parseColor("#b5b2b2"));
            tv_telugu.setTextColor(Color.parseColor("#b5b2b2"));
            tv_hindi.setTextColor(Color.parseColor("#b5b2b2"));

        } else if (lang.equalsIgnoreCase("ta")) {
            tv_english.setTextColor(Color.parseColor("#b5b2b2"));
            tv_kannada.setTextColor(Color.parseColor("#b5b2b2"));
            tv_tamil.setTextColor(Color.parseColor("#000000"));
            tv_telugu.setTextColor(Color.parseColor("#b5b2b2"));
            tv_hindi.setTextColor(Color.parseColor("#b5b2b2"));
        } else if (lang.equalsIgnoreCase("te")) {
            tv_english.setTextColor(Color.parseColor("#b5b2b2"));
            tv_kannada.setTextColor(Color.parseColor("#b5b2b2"));
            tv_tamil.setTextColor(Color.parseColor("#b5b2b2"));
            tv_telugu.setTextColor(Color.parseColor("#000000"));
            tv_hindi.setTextColor(Color.parseColor("#b5b2b2"));
        } else if (lang.equalsIgnoreCase("hi")) {
            tv_english.setTextColor(Color.parseColor("#b5b2b2"));
            tv_kannada.setTextColor(Color.parseColor("#b5b2b2"));
            tv_tamil.setTextColor(Color.parseColor("#b5b2b2"));
            tv_telugu.setTextColor(Color.parseColor("#b5b2b2"));
            tv_hindi.setTextColor(Color.parseColor("#000000"));
        } else {
            tv_english.setTextColor(Color.parseColor("#000000"));
            tv_kannada.setTextColor(Color.parseColor("#b5b2b2"));
            tv_tamil.setTextColor(Color.parseColor("#b5b2b2"));
            tv_telugu.setTextColor(Color.parseColor("#b5b2b2"));
            tv_hindi.setTextColor(Color.parseColor("#b5b2b2"));
        }
        LilTripPreferences lilTripPreferences = new LilTripPreferences(getApplicationContext());
        // Saved before the locale change so that onCreate can restore the highlight next time.
        lilTripPreferences.setUserLocalLanguage(lang);

        // new Locale("") is the root locale, so resource lookup falls back to the default strings.
        Locale locale = new Locale(lang);
        Resources resources = getResources();
        DisplayMetrics dm = resources.getDisplayMetrics();
        Configuration conf = resources.getConfiguration();
        conf.locale = locale;
        // Changes the configuration of these Resources in place, so later string lookups through
        // them use the new locale.
        resources.updateConfiguration(conf, dm);


        // Views already on screen keep their old text, so the three translated texts are set
        // again.
        aSchoolTV.setText(R.string.a_school);
        busAppTV.setText(R.string.bus_app);
        loginButton.setText(R.string.login);
    }
}
