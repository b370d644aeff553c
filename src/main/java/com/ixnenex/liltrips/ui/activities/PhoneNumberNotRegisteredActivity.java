package com.ixnenex.liltrips.ui.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.ixnenex.liltrips.R;

/**
 * Tells the user that the entered number is not registered. Try again closes this screen, which
 * returns to EnterPhoneNumberActivity.
 */
public class PhoneNumberNotRegisteredActivity extends AppCompatActivity implements View.OnClickListener {

    @BindView(R.id.tryAgainButton)
    Button tryAgainButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.phone_number_not_registered_activity);
        ButterKnife.bind(this);

        tryAgainButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {

            case R.id.tryAgainButton:
                finish();
                break;
        }
    }
}
