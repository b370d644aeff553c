/*
 * Collects a phone number, asks a Parse cloud function whether it belongs to a registered user,
 * and either opens PhoneNumberNotRegisteredActivity or stores the returned role and object ID in
 * LilTripPreferences and signs the user in to Parse. The next button and the keyboard's Enter or
 * Done action both go through validateAndCheckPhoneExists. That method hides the button while a
 * request is pending, and each failure path shows it again so the number can be resent. The
 * sign-in step reads the object ID back from preferences, so those values must be written before
 * SignInOrRegisterTheUser runs; each successful path ends in VerifySmsActivity.
 */
package com.ixnenex.liltrips.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.material.snackbar.Snackbar;
import com.ixnenex.liltrips.R;
import com.ixnenex.liltrips.preferences.LilTripPreferences;
import com.ixnenex.liltrips.utils.uiutils.LilPageLoader;
import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.LogInCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SignUpCallback;

import java.util.HashMap;
import java.util.List;

public class EnterPhoneNumberActivity extends AppCompatActivity implements View.OnClickListener {

    @BindView(R.id.nextButton)
    Button nextButton;

    @BindView(R.id.enteredMobileNumber)
    EditText enteredMobileNumber;
    /**
     * Created in onCreate after the views are bound; showProgress ignores calls while it is null.
     */
    LilPageLoader progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.enter_phone_number_activity);
        // Must run before initUI and the editor listener below, since both use the fields
        // ButterKnife fills in here.
        ButterKnife.bind(this);
        initToolBar();
        initUI();

        showProgress(false);

        progressDialog = new LilPageLoader(this, getString(R.string.please_wait));

        //To make next button work on click "Enter" in last edit text
        enteredMobileNumber.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView exampleView, int actionId, KeyEvent event) {
                // && binds tighter than ||, so this fires on a key event carrying Enter, or on the
                // Done action even when event is null. Returning false leaves the editor's own
                // handling of the action in place.
                if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER || actionId == EditorInfo.IME_ACTION_DONE) {
                    validateAndCheckPhoneExists();
                }
                return false;
            }
        });

    }


    @Override
    protected void onResume() {
        super.onResume();
        // The button is hidden while a check is in flight and stays hidden after a successful
        // hand-off to the next screen, so coming back here makes it usable again.
        nextButton.setVisibility(View.VISIBLE);
    }

    private void initUI() {
        nextButton.setOnClickListener(this);
    }

    private void initToolBar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            // From Lollipop the Context.getDrawable call is used; older releases use the Resources
            // call inside a try block and fall back to a null indicator if loading throws. Both
            // branches tint the arrow with colorPrimaryDark and blank the title.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Drawable upArrow = getDrawable(R.drawable.abc_ic_ab_back_material);
                upArrow.setColorFilter(getResources().getColor(R.color.colorPrimaryDark), PorterDuff.Mode.SRC_ATOP);
                getSupportActionBar().setHomeAsUpIndicator(upArrow);
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setTitle("");
            }else {
                try {
                    Drawable upArrow = getResources().getDrawable(R.drawable.abc_ic_ab_back_material);
                    upArrow.setColorFilter(getResources().getColor(R.color.colorPrimaryDark), PorterDuff.Mode.SRC_ATOP);
                    getSupportActionBar().setHomeAsUpIndicator(upArrow);
                } catch (Exception e) {
                    //Image resource not found
                    getSupportActionBar().setHomeAsUpIndicator(null);
                }
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setTitle("");
            }
        }
    }


    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.nextButton:
                // The keyboard is hidden only on the button path; the editor action path leaves it
                // as it is.
                hideKeyBoard();
                validateAndCheckPhoneExists();
                break;
        }
    }

    private void showProgress(boolean status) {
        if (progressDialog != null) {
            if (status) {
                progressDialog.show();
            } else {
                progressDialog.dismiss();
            }
        }
    }

    private void hideKeyBoard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(enteredMobileNumber.getWindowToken(), 0);
    }


    private void validateAndCheckPhoneExists() {
        // Hiding the button first keeps a second tap from sending another request while one is
        // pending.
        nextButton.setVisibility(View.GONE);
        // Check inputs
        if (isValidInputs()) {
            //if all inputs are valid ask the server whether the phone number is registered
            showProgress(true);
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("phoneNumber", enteredMobileNumber.getText().toString());
            params.put("installationID", ParseInstallation.getCurrentInstallation().getInstallationId());
            ParseCloud.callFunctionInBackground("function_checkIfPhoneNoExistswithlilTrips", params, new FunctionCallback<HashMap>() {
                @Override
                public void done(HashMap result, ParseException e) {
                    if (e == null) {
                        try {
                            if (result != null) {
                                // An unregistered number comes back with both values equal to the
                                // text "null", case ignored; if only one of them is "null" the
                                // number counts as registered. A missing key makes toString throw,
                                // and the catch below turns that into the retry path.
                                if (result.get("Role").toString().equalsIgnoreCase("null") && result.get("ObjectId").toString().equalsIgnoreCase("null")) {
                                    showProgress(false);
                                    Intent intent = new Intent(EnterPhoneNumberActivity.this, PhoneNumberNotRegisteredActivity.class);
                                    startActivity(intent);
                                } else {
                                    // The number, role and object ID are saved before sign-in
                                    // because SignInOrRegisterTheUser reads the object ID from
                                    // these preferences rather than from the result.
                                    final LilTripPreferences pref = new LilTripPreferences(getApplicationContext());
                                    pref.setUserPhoneNumber(enteredMobileNumber.getText().toString());
                                    Log.i("TripCheck", result.get("Role").toString());
                                    pref.setUserRole(result.get("Role").toString());
                                    pref.setUserObjectID(result.get("ObjectId").toString());
                                    SignInOrRegisterTheUser();
                                }
                                // Returning here skips the failure handling below, so only an
                                // error, a null result or an exception while reading the result
                                // reach it.
                                return;
                            }
                        } catch (Exception ignored) {
                        }

                    }
                    // The check failed or its answer could not be read: the number can be sent
                    // again.
                    showProgress(false);
                    nextButton.setVisibility(View.VISIBLE);
                    Toast.makeText(getApplicationContext(), R.string.please_try_after_sometime, Toast.LENGTH_LONG).show();
                }
            });


        } else {
            // Invalid input never reaches the server, and the button is restored at once.
            Snackbar.make(nextButton, R.string.enter_correct_phone_number, Snackbar.LENGTH_LONG).show();
            nextButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Uses the server object ID as both username and password. Any current session is ended first,
     * then the username is looked up: an existing account is logged in, otherwise a new one is
     * signed up, and a failed sign-up is retried as a login. Each success opens VerifySmsActivity;
     * each failure restores the button and shows a sign-in error.
     */
    private void SignInOrRegisterTheUser() {
        try {
            ParseUser.logOut();
        } catch (Exception e) {
            e.printStackTrace();
        }
        final LilTripPreferences pref = new LilTripPreferences(getApplicationContext());
        // This unsaved user is only used if the lookup below finds no match.
        final ParseUser user = new ParseUser();
        user.setUsername(pref.getUserObjectID());
        user.setPassword(pref.getUserObjectID());

        ParseQuery<ParseUser> query = ParseUser.getQuery();
        query.whereEqualTo("username", pref.getUserObjectID());
        query.findInBackground(new FindCallback<ParseUser>() {

                @Override
                public void done(List<ParseUser> objects, ParseException e) {
                    // The query's exception is not inspected: a failed lookup leaves objects null
                    // and goes to the sign-up branch, whose failure then falls back to a login.
                    if (objects != null && objects.size() > 0) {
                        //Found user
                        ParseUser.logInInBackground(pref.getUserObjectID(), pref.getUserObjectID(), new LogInCallback() {
                            @Override
                            public void done(ParseUser parseUser, ParseException e) {
                                // The progress dialog is dismissed on both outcomes before the
                                // screen changes.
                                showProgress(false);
                                if (parseUser != null) {
                                    Intent verifyMobile = new Intent(EnterPhoneNumberActivity.this, VerifySmsActivity.class);
                                    startActivity(verifyMobile);
                                } else {
                                    nextButton.setVisibility(View.VISIBLE);
                                    Toast.makeText(getApplicationContext(), R.string.signin_error, Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                    } else {
                        //not found, so complete signup
                        user.signUpInBackground(new SignUpCallback() {
                            @Override
                            public void done(ParseException e) {
                                showProgress(false);
                                if (e == null) {
                                    // If user successfully registers move to SMS verification
                                    Intent verifyMobile = new Intent(EnterPhoneNumberActivity.this, VerifySmsActivity.class);
                                    startActivity(verifyMobile);
                                } else {
                                    // If Parse fails to SignUp means try to signin once again
                                    // to make sure it to be a existing user not a new user
                                    ParseUser.logInInBackground(pref.getUserObjectID(), pref.getUserObjectID(), new LogInCallback() {
                                        @Override
                                        public void done(ParseUser parseUser, ParseException e) {
                                            showProgress(false);
                                            if (parseUser != null) {
                                                Intent verifyMobile = new Intent(EnterPhoneNumberActivity.this, VerifySmsActivity.class);
                                                startActivity(verifyMobile);
                                            } else {
                                                nextButton.setVisibility(View.VISIBLE);
                                                Toast.makeText(getApplicationContext(), R.string.signin_error, Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    });
                                }
                            }
                        });
                    }
                }
            });
    }

    /**
     * Only the length is tested, and the isEmpty check is already implied by it: "12345" (5
     * characters) fails, while any text of 10 or more characters passes.
     */
    private boolean isValidInputs() {
        return !enteredMobileNumber.getText().toString().isEmpty() //Check empty
                && enteredMobileNumber.getText().toString().length() >= 10;//Check length
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow arrives as android.R.id.home and acts like the back button.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

}
