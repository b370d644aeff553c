/*
 * Binds the tryAgainButton field of PhoneNumberNotRegisteredActivity to its view in the layout
 * through Butterknife, and clears that field again on unbind.
 */
package com.ixnenex.liltrips.ui.activities;

import android.view.View;
import android.widget.Button;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixnenex.liltrips.R;

public class PhoneNumberNotRegisteredActivity_ViewBinding implements Unbinder {
  private PhoneNumberNotRegisteredActivity target;

  public PhoneNumberNotRegisteredActivity_ViewBinding(
      PhoneNumberNotRegisteredActivity target) {
    // Uses the window's decor view as the root to search, so the activity's content view must
    // already be set.
    this(target, target.getWindow().getDecorView());
  }

  public PhoneNumberNotRegisteredActivity_ViewBinding(
      PhoneNumberNotRegisteredActivity target, View source) {
    this.target = target;

    target.tryAgainButton = Utils.findRequiredViewAsType(source, R.id.tryAgainButton, "field 'tryAgainButton'", Button.class);
  }

  @Override
  public void unbind() {
    PhoneNumberNotRegisteredActivity target = this.target;
    // A second call to unbind throws instead of silently passing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tryAgainButton = null;
  }
}
