/*
 * Lets a user confirm their phone number with a one-time code sent over SMS or a voice call. On
 * creation it binds the views and starts the Play services SMS Retriever. It then asks the Parse
 * cloud function to send a code and registers a listener that copies a code from an incoming
 * message into the input and submits it. Every submission, whether from the button, the keyboard
 * or that listener, goes through validateOTP and then verifyOTPWithServer. After the server
 * accepts the code, the profile is read from TransportStaff or Teacher, depending on the stored
 * role, and saved to LilTripPreferences, and NavDrawerActivity replaces the whole task.
 */
package com.ixnenex.liltrips.ui.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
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

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.ixnenex.liltrips.MySMSBroadcastReceiver;
import com.ixnenex.liltrips.R;
import com.ixnenex.liltrips.models.SmsListener;
import com.ixnenex.liltrips.preferences.LilTripPreferences;
import com.ixnenex.liltrips.utils.ParseUtil;
import com.ixnenex.liltrips.utils.uiutils.LilPageLoader;
import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VerifySmsActivity extends AppCompatActivity implements View.OnClickListener {


    @BindView(R.id.nextButton)
    Button nextButton;

    @BindView(R.id.resendTextView)
    TextView resendTextView;

    @BindView(R.id.enteredOTP)
    EditText enteredOTP;
    /**
     * Created in onCreate once the views are bound; showProgress skips it while it is still null.
     */
    LilPageLoader progressDialog;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.verify_sms_activity);
        ButterKnife.bind(this);

        initToolBar();
        initUI();
        progressDialog = new LilPageLoader(this, getString(R.string.please_wait));

        resendTextView.setOnClickListener(this);

        // Get an instance of SmsRetrieverClient, used to start listening for a matching
        // SMS message.

        Task<Void> task = SmsRetriever.getClient(this).startSmsRetriever();

        // Both outcomes of starting the retriever are only logged, so the code request below goes
        // ahead whether or not automatic reading works.
        task.addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                Log.d("successful..!", "SMS");

            }
        });

        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                Log.d("Failure..!", "SMS");
            }
        });

        // Sends the first code as soon as the screen is created, so each new onCreate requests
        // another one.
        requestOTP();

        enteredOTP.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Either a hardware or soft Enter key event or the IME Done action submits the
                // code.
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) {
                    validateOTP();
                }
                // Returning false leaves the event unconsumed, so the keyboard's default handling
                // still runs after validation starts.
                return false;
            }
        });

        MySMSBroadcastReceiver.bindListener(new SmsListener() {
            @Override
            public void messageReceived(String messageText) {

                Log.d("Text", messageText);

                // Takes the characters at indexes 5 to 8, four in all, so the message text must be
                // at least 9 characters long and carry the code at that position.
                String otp = messageText.substring(5, 9);

                // The text is set first because validateOTP and verifyOTPWithServer read the code
                // back from this field.
                enteredOTP.setText(otp);

                validateOTP();

            }
        });

    }


    @Override
    protected void onResume() {
        super.onResume();
        // Brings the button back whenever the screen returns to the foreground, including after it
        // was hidden for a submission.
        nextButton.setVisibility(View.VISIBLE);
    }

    private void initUI() {
        nextButton.setOnClickListener(this);
        // ORing keeps the flags already set and only adds the underline.
        resendTextView.setPaintFlags(resendTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
    }

    private void initToolBar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);

            // If loading or tinting the back arrow throws, passing null falls back to the theme's
            // default up indicator.
            try {
                Drawable drawable = getResources().getDrawable(R.drawable.abc_ic_ab_back_material);
                drawable.setColorFilter(getResources().getColor(R.color.colorPrimaryDark), PorterDuff.Mode.SRC_ATOP);
                getSupportActionBar().setHomeAsUpIndicator(drawable);
            } catch (Exception e) {
                getSupportActionBar().setHomeAsUpIndicator(null);
            }

            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // An empty title leaves only the arrow in the toolbar.
            getSupportActionBar().setTitle("");
        }

    }

    private void showProgress(boolean show) {
        if (progressDialog != null) {
            if (show)
                progressDialog.show();
            else
                progressDialog.dismiss();
        }
    }


    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.nextButton:
                validateOTP();
                break;

            case R.id.resendTextView:

                LilTripPreferences pref = new LilTripPreferences(getApplicationContext());

                // These checks are not exclusive. A number starting with "+91" shows the call
                // dialog and, unless it is exactly 10 characters, also reaches requestOTP below.
                if (pref.getUserPhoneNumber().startsWith("+91")) {

                    confirmVoiceCall();
                }
                // A bare 10-digit number is saved with "+91" in front, making it 13 characters.
                // Only the call is offered, and the return skips the SMS request.
                if (pref.getUserPhoneNumber().length() == 10) {
                    String userPhoneNumberWithCountryCode = "+91" + pref.getUserPhoneNumber();
                    pref.setUserPhoneNumber(userPhoneNumberWithCountryCode);

                    confirmVoiceCall();
                    return;
                }
                requestOTP();
                break;
        }
    }

    private void validateOTP() {
        hideKeyBoard();
        // Only the length is checked, and it is taken before trimming: "12" is rejected, while
        // "123" or even "  1" goes to the server.
        if (enteredOTP.getText().toString().length() > 2) {
            verifyOTPWithServer();
        } else {
            Snackbar.make(nextButton, R.string.plz_enter_correct_otp, Snackbar.LENGTH_LONG).show();
        }
    }

    private void verifyOTPWithServer() {

        // Hidden to block a second submission. It is shown again when the server answers "0", when
        // the check or the profile could not be read, or in onResume.
        nextButton.setVisibility(View.GONE);
        try {

            final LilTripPreferences pref = new LilTripPreferences(getApplicationContext());
            HashMap<String, String> verifyOtpMap = new HashMap<>();
            // The map keys are the parameter names the cloud function reads. The code is trimmed,
            // so spaces around it are not sent.
            verifyOtpMap.put("installationID", ParseInstallation.getCurrentInstallation().getInstallationId());
            verifyOtpMap.put("objectId", pref.getUserObjectID());
            verifyOtpMap.put("userOTP", enteredOTP.getText().toString().trim());
            verifyOtpMap.put("userRole", pref.getUserRole());

            // The loader is dismissed at the start of the callback and shown again only while the
            // profile query runs.
            showProgress(true);

            ParseCloud.callFunctionInBackground("function_verifyOTPforlilTrips", verifyOtpMap,
                    new FunctionCallback<String>() {
                        public void done(String result, ParseException e) {
                            showProgress(false);
                            // Only a non-null result without an error is acted on; anything else
                            // lets the code be sent again.
                            if (e == null && result != null) {

                                try {

                                    // The server answers "0" for a wrong code; any other non-null
                                    // string counts as accepted.
                                    if (result.equalsIgnoreCase("0")) {
                                        nextButton.setVisibility(View.VISIBLE);
                                        Toast.makeText(getApplicationContext(), R.string.enterd_wrong_otp, Toast.LENGTH_LONG).show();
                                    } else {

                                        // Roles other than "2" and "3" are read from
                                        // TransportStaff by the stored object id. "2" and "3" are
                                        // read from Teacher instead, whose fields have different
                                        // names and types.
                                        if (!pref.getUserRole().equalsIgnoreCase("2")
                                                && !pref.getUserRole().equalsIgnoreCase("3")
                                        ) {

                                            final ParseQuery<ParseObject> query = new ParseQuery<>("TransportStaff");
                                            final LilTripPreferences preferences = new LilTripPreferences(getApplicationContext());
                                            showProgress(true);
                                            // The profile is read only after the code is accepted,
                                            // so the saved role, name, phone and institute come
                                            // from the server rather than from earlier local
                                            // values.
                                            query.getInBackground(preferences.getUserObjectID(), new GetCallback<ParseObject>() {
                                                @Override
                                                public void done(ParseObject parseObject, com.parse.ParseException e) {
                                                    showProgress(false);

                                                    if (e == null) {
                                                        preferences.setUserRole(parseObject.get("role").toString());
                                                        preferences.setUserPhoneNumber(parseObject.get("phoneNumber").toString());
                                                        preferences.setUserFullName(parseObject.get("name").toString());
                                                        preferences.setUserInstId(parseObject.get("instituteId").toString());
                                                        preferences.setLoggedIn(true);

                                                        Intent intent = new Intent(VerifySmsActivity.this, NavDrawerActivity.class);
                                                        // Starts NavDrawerActivity as the root of a fresh
                                                        // task, so Back cannot return to this screen or to
                                                        // the screens before it.
                                                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |
                                                                Intent.FLAG_ACTIVITY_NEW_TASK);
                                                        startActivity(intent);
                                                        finish();
                                                    } else {
                                                        nextButton.setVisibility(View.VISIBLE);
                                                        Toast.makeText(getApplicationContext(), R.string.please_try_after_sometime, Toast.LENGTH_LONG).show();
                                                    }
                                                }
                                            });

                                        } else {

                                            // Whatever ParseUtil.getParseObjects returns is used
                                            // directly in this callback, and only its first match
                                            // is read.
                                            List<ParseObject> parseObjects = ParseUtil.getParseObjects(
                                                    "Teacher", "objectId", pref.getUserObjectID()
                                            );

                                            if (parseObjects != null && parseObjects.size() > 0) {
                                                ParseObject parseObject = parseObjects.get(0);
                                                // The int role is saved as a string, so 2 becomes
                                                // "2" and matches the string comparisons made on the
                                                // role elsewhere.
                                                pref.setUserRole("" + parseObject.getInt("Role"));
                                                pref.setUserPhoneNumber(parseObject.getString("PhoneNumber"));
                                                pref.setUserFullName(parseObject.getString("Name"));
                                                pref.setUserInstId(parseObject.getString("instituteId"));
                                                pref.setLoggedIn(true);

                                                Intent intent = new Intent(VerifySmsActivity.this, NavDrawerActivity.class);
                                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |
                                                        Intent.FLAG_ACTIVITY_NEW_TASK);
                                                startActivity(intent);
                                                finish();
                                            }
                                        }
                                    }
                                } catch (Exception e1) {
                                    // Catches exceptions thrown while handling the result here,
                                    // including those from the Teacher lookup. The button comes
                                    // back so the user can retry.
                                    nextButton.setVisibility(View.VISIBLE);
                                    Toast.makeText(getApplicationContext(), R.string.please_try_after_sometime, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                nextButton.setVisibility(View.VISIBLE);
                                Toast.makeText(getApplicationContext(), R.string.please_try_after_sometime, Toast.LENGTH_LONG).show();
                            }

                        }
                    });
        } catch (Exception ignored) {
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // The toolbar's up arrow behaves the same as the Back button.
            case android.R.id.home:
                onBackPressed();
                return true;

            default:
                return super.onOptionsItemSelected(item);

        }
    }

    private void hideKeyBoard() {

        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Any view's window token works for hiding the keyboard; the input field is used because
        // it holds the focus while the user types.
        imm.hideSoftInputFromWindow(enteredOTP.getWindowToken(), 0);
    }

    public void requestOTP() {
        try {
            final LilTripPreferences preferences = new LilTripPreferences(getApplicationContext());

            HashMap<String, String> requestOTPMap = new HashMap<>();
            requestOTPMap.put("objectId", preferences.getUserObjectID());
            requestOTPMap.put("installationID", ParseInstallation.getCurrentInstallation().getInstallationId());
            // "android2" is sent as a fixed value on every request.
            requestOTPMap.put("appVersion", "android2");

            ParseCloud.callFunctionInBackground("function_requestlilTripsOTP", requestOTPMap, new FunctionCallback<String>() {
                public void done(String result, ParseException e) {
                    // Only success is reported; a failed request or an exception while building
                    // the map is silent.
                    if (e == null && result != null) {
                        Snackbar.make(nextButton, R.string.otp_sent_again, Snackbar.LENGTH_LONG).show();
                    }
                }
            });
        } catch (Exception ignored) {
        }
    }

    private void confirmVoiceCall() {
        // Only the positive button places the call. The dialog is cancelable, so Back or the No
        // button closes it without a request.
        new AlertDialog.Builder(VerifySmsActivity.this)
                .setTitle("Hello!")
                .setMessage("You receive a call for OTP in few moments ...  ")
                .setCancelable(true)
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        callOTPFunctionForCall();
                    }
                })
                .show();
    }

    private void callOTPFunctionForCall() {

        final LilTripPreferences preferences = new LilTripPreferences(getApplicationContext());

        Map<String, Object> map = new HashMap<>();
        // The number is sent with its first character removed, by getPhoneNumberForVoiceCall.
        map.put("userPhoneNumber", getPhoneNumberForVoiceCall(preferences.getUserPhoneNumber()));

        ParseCloud.callFunctionInBackground("resendOTPThroughVoice", map, new FunctionCallback<Object>() {
            @Override
            public void done(Object response, ParseException error) {
                // Only errors are shown, posted to the main thread to display the toast; success
                // gives no message.
                if (error != null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(), "Something went wrong please after some time", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }

    public String getPhoneNumberForVoiceCall(String phoneNumber) {
        // Drops exactly one leading character, so "+91" followed by ten digits becomes "91"
        // followed by ten digits. An empty string would throw.
        return phoneNumber.substring(1);
    }
}
