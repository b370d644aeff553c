/*
 * Fills VerifySmsActivity's three bound fields with views found by id, taking them from the
 * window's decor view unless another root is given. A view that is missing or of the wrong type
 * makes the lookup fail and names the field. unbind nulls the fields and the stored target, so a
 * second call throws.
 */
package com.ixnenex.liltrips.ui.activities;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixnenex.liltrips.R;

public class VerifySmsActivity_ViewBinding implements Unbinder {
    private VerifySmsActivity target;

    public VerifySmsActivity_ViewBinding(VerifySmsActivity target) {
        this(target, target.getWindow().getDecorView());
    }

    public VerifySmsActivity_ViewBinding(VerifySmsActivity target, View source) {
        this.target = target;

        target.nextButton = Utils.findRequiredViewAsType(source, R.id.nextButton, "field 'nextButton'", Button.class);
        target.resendTextView = Utils.findRequiredViewAsType(source, R.id.resendTextView, "field 'resendTextView'", TextView.class);
        target.enteredOTP = Utils.findRequiredViewAsType(source, R.id.enteredOTP, "field 'enteredOTP'", EditText.class);
    }

    @Override
    public void unbind() {
        VerifySmsActivity target = this.target;
        // A null target means unbind already ran once.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.nextButton = null;
        target.resendTextView = null;
        target.enteredOTP = null;
    }
}
