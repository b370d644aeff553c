/*
 * Binds the views of the start trip screen to fields of the activity by looking each one up by id,
 * and clears them again on unbind. The binding keeps a reference to the activity until unbind
 * runs, and unbind may run only once per binding.
 */
package com.ixnenex.liltrips.ui.activities;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixnenex.liltrips.R;

public class StartTripActivity_ViewBinding implements Unbinder {
  /**
   * Activity whose fields are filled. Unbind sets this to null, which is how a second unbind is
   * detected.
   */
  private StartTripActivity target;

  /**
   * Searches the window's decor view, so the activity's content view must already be set or the
   * required lookups fail.
   */
  public StartTripActivity_ViewBinding(StartTripActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  /**
   * Each lookup needs a view with that id and of the given class under source; otherwise Butter
   * Knife throws, naming the field through the description string. The lookups are independent, so
   * their order has no effect.
   */
  public StartTripActivity_ViewBinding(StartTripActivity target, View source) {
    this.target = target;

    target.tripTypeTextView = Utils.findRequiredViewAsType(source, R.id.tripType, "field 'tripTypeTextView'", TextView.class);
    target.selecte_count = Utils.findRequiredViewAsType(source, R.id.selecte_count, "field 'selecte_count'", TextView.class);
    target.stopTimeTextView = Utils.findRequiredViewAsType(source, R.id.stopTime, "field 'stopTimeTextView'", TextView.class);
    target.stopNoTextView = Utils.findRequiredViewAsType(source, R.id.stopNo, "field 'stopNoTextView'", TextView.class);
    target.stopNameTextView = Utils.findRequiredViewAsType(source, R.id.stopName, "field 'stopNameTextView'", TextView.class);
    target.lastStopMsg = Utils.findRequiredViewAsType(source, R.id.lastStopMsg, "field 'lastStopMsg'", TextView.class);
    target.reachedButton = Utils.findRequiredViewAsType(source, R.id.reachedButton, "field 'reachedButton'", Button.class);
    target.bottomLayout = Utils.findRequiredViewAsType(source, R.id.bottomLayout, "field 'bottomLayout'", RelativeLayout.class);
    target.bottomInfoLayout_one = Utils.findRequiredViewAsType(source, R.id.bottomInfoLayout_one, "field 'bottomInfoLayout_one'", LinearLayout.class);
    target.bottomInfoLayout_two = Utils.findRequiredViewAsType(source, R.id.bottomInfoLayout_two, "field 'bottomInfoLayout_two'", RelativeLayout.class);
    target.markBoardedButton = Utils.findRequiredViewAsType(source, R.id.markBoardedButton, "field 'markBoardedButton'", Button.class);
    target.markAllBoardedButton = Utils.findRequiredViewAsType(source, R.id.markAllBoardedButton, "field 'markAllBoardedButton'", Button.class);
    target.nextStopButton = Utils.findRequiredViewAsType(source, R.id.nextStopButton, "field 'nextStopButton'", Button.class);
    target.markBoardedButtonNextStop = Utils.findRequiredViewAsType(source, R.id.markBoardedButtonNextStop, "field 'markBoardedButtonNextStop'", Button.class);
    target.remarkTv = Utils.findRequiredViewAsType(source, R.id.remarkTv, "field 'remarkTv'", TextView.class);
    target.statusLayout = Utils.findRequiredViewAsType(source, R.id.status_layout, "field 'statusLayout'", RelativeLayout.class);
    target.progressImage = Utils.findRequiredViewAsType(source, R.id.progress_image, "field 'progressImage'", ImageView.class);
  }

  /**
   * Releases the activity and every bound view so they can be garbage collected once the screen
   * goes away. The fields read null afterwards, so the activity must not touch them after this
   * call.
   */
  @Override
  public void unbind() {
    StartTripActivity target = this.target;
    // A second call finds target already cleared and throws instead of silently succeeding.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tripTypeTextView = null;
    target.selecte_count = null;
    target.stopTimeTextView = null;
    target.stopNoTextView = null;
    target.stopNameTextView = null;
    target.lastStopMsg = null;
    target.reachedButton = null;
    target.bottomLayout = null;
    target.bottomInfoLayout_one = null;
    target.bottomInfoLayout_two = null;
    target.markBoardedButton = null;
    target.markAllBoardedButton = null;
    target.nextStopButton = null;
    target.markBoardedButtonNextStop = null;
    target.remarkTv = null;
    target.statusLayout = null;
    target.progressImage = null;
  }
}
