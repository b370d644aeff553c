package com.ixnenex.liltrips;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.ixnenex.liltrips.models.SmsListener;

/**
 * Receives the SMS retriever broadcast that VerifySmsActivity starts listening for and hands the
 * retrieved message text to the listener bound last.
 */
public class MySMSBroadcastReceiver extends BroadcastReceiver {

    /**
     * Static, so the listener bound by the open verify screen is reached from the receiver
     * instance the system creates for each broadcast.
     */
    private static SmsListener mListener;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction())) {
            Bundle extras = intent.getExtras();
            Status status = (Status) extras.get(SmsRetriever.EXTRA_STATUS);

            switch (status.getStatusCode()) {
                case CommonStatusCodes.SUCCESS:
                    // The full text of the message, which carries the app hash.
                    String message = (String) extras.get(SmsRetriever.EXTRA_SMS_MESSAGE);
                    if (mListener != null) {
                        mListener.messageReceived(message);
                    }
                    break;
                case CommonStatusCodes.TIMEOUT:
                    // No message arrived within the retriever's five minutes.
                    Log.d("SMS", "Timeout");
                    break;
            }
        }
    }

    public static void bindListener(SmsListener listener) {
        mListener = listener;
    }
}
