package com.ixnenex.liltrips.utils.uiutils;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * The app's "please wait" dialog: a spinner with a message, shown with show() and hidden with
 * dismiss() while a request runs. It can't be cancelled by the user.
 */
public class LilPageLoader extends ProgressDialog {

    public LilPageLoader(Context context, String message) {
        super(context);
        setMessage(message);
        setIndeterminate(true);
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }
}
