/*
 * Sets WelcomeActivity's one button field from the decor view or the given root, failing if the
 * view is missing or has the wrong type. unbind clears the field and the stored target, and
 * calling it a second time throws.
 */
package com.ixnenex.liltrips.ui.activities;

import android.view.View;
import android.widget.Button;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixnenex.liltrips.R;

public class WelcomeActivity_ViewBinding implements Unbinder {
    private WelcomeActivity target;

    public WelcomeActivity_ViewBinding(WelcomeActivity target) {
        this(target, target.getWindow().getDecorView());
    }

    public WelcomeActivity_ViewBinding(WelcomeActivity target, View source) {
        this.target = target;

        target.checkTripsButton = Utils.findRequiredViewAsType(source, R.id.checkTripsButton, "field 'checkTripsButton'", Button.class);
    }

    @Override
    public void unbind() {
        WelcomeActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // The target is cleared before the field, so any later unbind call fails the check above.
        this.target = null;

        target.checkTripsButton = null;
    }
}
