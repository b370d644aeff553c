/*
 * Binds sendButton, cancelButton and closeIcon of ReportTripProblem to their layout views through
 * Butterknife, and sets them back to null on unbind.
 */
package com.ixnenex.liltrips.ui.activities;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixnenex.liltrips.R;

public class ReportTripProblem_ViewBinding implements Unbinder {
  private ReportTripProblem target;

  public ReportTripProblem_ViewBinding(ReportTripProblem target) {
    // Searches from the window's decor view, which is why ReportTripProblem binds only after
    // setContentView.
    this(target, target.getWindow().getDecorView());
  }

  public ReportTripProblem_ViewBinding(ReportTripProblem target, View source) {
    this.target = target;

    // findRequiredViewAsType throws if the id is missing from the layout or the view is not of the
    // given class; the string names the field in that error.
    target.sendButton = Utils.findRequiredViewAsType(source, R.id.sendButton, "field 'sendButton'", Button.class);
    target.cancelButton = Utils.findRequiredViewAsType(source, R.id.cancelButton, "field 'cancelButton'", Button.class);
    target.closeIcon = Utils.findRequiredViewAsType(source, R.id.closeIcon, "field 'closeIcon'", ImageView.class);
  }

  @Override
  public void unbind() {
    ReportTripProblem target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.sendButton = null;
    target.cancelButton = null;
    target.closeIcon = null;
  }
}
