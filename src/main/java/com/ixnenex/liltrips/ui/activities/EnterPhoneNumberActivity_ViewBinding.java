/*
 * Looks up the activity's next button and phone number field by ID in a source view, the window's
 * decor view by default, and assigns them to its fields; unbind sets them back to null.
 */
package com.ixnenex.liltrips.ui.activities;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixnenex.liltrips.R;

public class EnterPhoneNumberActivity_ViewBinding implements Unbinder {
  private EnterPhoneNumberActivity target;

  public EnterPhoneNumberActivity_ViewBinding(EnterPhoneNumberActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public EnterPhoneNumberActivity_ViewBinding(EnterPhoneNumberActivity target, View source) {
    this.target = target;

    target.nextButton = Utils.findRequiredViewAsType(source, R.id.nextButton, "field 'nextButton'", Button.class);
    target.enteredMobileNumber = Utils.findRequiredViewAsType(source, R.id.enteredMobileNumber, "field 'enteredMobileNumber'", EditText.class);
  }

  @Override
  public void unbind() {
    EnterPhoneNumberActivity target = this.target;
    // A second unbind call throws, because the first one clears the target reference.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.nextButton = null;
    target.enteredMobileNumber = null;
  }
}
