/*
 * Binds the views of the trip branch details screen to fields of the activity by id and clears
 * them again on unbind. The binding keeps a reference to the activity until unbind runs.
 */
package com.ixnenex.liltrips.ui.activities;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixnenex.liltrips.R;

public class TripBranchesDetailsActivity_ViewBinding implements Unbinder {
  /**
   * Null after unbind; a second unbind checks this and throws.
   */
  private TripBranchesDetailsActivity target;

  /**
   * Uses the window's decor view as the search root, so it must run after the activity has set its
   * content view.
   */
  public TripBranchesDetailsActivity_ViewBinding(TripBranchesDetailsActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  /**
   * Every id must be present under source, and every view but content must also be of the listed
   * class. A missing or mismatched view makes Butter Knife throw with the field description in its
   * message.
   */
  public TripBranchesDetailsActivity_ViewBinding(TripBranchesDetailsActivity target, View source) {
    this.target = target;

    // Looked up without a type, so content is bound as a plain View of whatever class the layout
    // declares.
    target.content = Utils.findRequiredView(source, R.id.tripDeatilsContent, "field 'content'");
    target.tripName = Utils.findRequiredViewAsType(source, R.id.tripName, "field 'tripName'", TextView.class);
    target.tripDec = Utils.findRequiredViewAsType(source, R.id.tripDec, "field 'tripDec'", TextView.class);
    target.tripTime = Utils.findRequiredViewAsType(source, R.id.tripTime, "field 'tripTime'", TextView.class);
    target.transportAdminLayout = Utils.findRequiredViewAsType(source, R.id.transportAdminLayout, "field 'transportAdminLayout'", RelativeLayout.class);
    target.driverDetails = Utils.findRequiredViewAsType(source, R.id.driverDetails, "field 'driverDetails'", TextView.class);
    target.startTripButton = Utils.findRequiredViewAsType(source, R.id.strat_trip_button, "field 'startTripButton'", Button.class);
    target.resetTripButton = Utils.findRequiredViewAsType(source, R.id.reset_trip_button, "field 'resetTripButton'", Button.class);
    target.statusTv = Utils.findRequiredViewAsType(source, R.id.status_tv, "field 'statusTv'", TextView.class);
    target.speedTv = Utils.findRequiredViewAsType(source, R.id.speedTv, "field 'speedTv'", TextView.class);
    target.engineTv = Utils.findRequiredViewAsType(source, R.id.engineTv, "field 'engineTv'", TextView.class);
    target.logLayout = Utils.findRequiredViewAsType(source, R.id.logLayout, "field 'logLayout'", RelativeLayout.class);
    target.mapLayout = Utils.findRequiredViewAsType(source, R.id.map_layout, "field 'mapLayout'", RelativeLayout.class);
    target.errorMsgLayout = Utils.findRequiredViewAsType(source, R.id.errorMsg_layout, "field 'errorMsgLayout'", RelativeLayout.class);
    target.notificationLayout = Utils.findRequiredViewAsType(source, R.id.notification_layout, "field 'notificationLayout'", RelativeLayout.class);
    target.notificationSwitch = Utils.findRequiredViewAsType(source, R.id.notification_switch, "field 'notificationSwitch'", Switch.class);
    target.statusCheckBox = Utils.findRequiredViewAsType(source, R.id.check_box, "field 'statusCheckBox'", CheckBox.class);
    target.statusDisableTv = Utils.findRequiredViewAsType(source, R.id.trip_disable, "field 'statusDisableTv'", TextView.class);
  }

  /**
   * Drops the activity reference first, then nulls each bound field so the views can be garbage
   * collected. Code in the activity must not use these fields after unbinding.
   */
  @Override
  public void unbind() {
    TripBranchesDetailsActivity target = this.target;
    // Unbinding twice is treated as an error rather than a no-op.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.content = null;
    target.tripName = null;
    target.tripDec = null;
    target.tripTime = null;
    target.transportAdminLayout = null;
    target.driverDetails = null;
    target.startTripButton = null;
    target.resetTripButton = null;
    target.statusTv = null;
    target.speedTv = null;
    target.engineTv = null;
    target.logLayout = null;
    target.mapLayout = null;
    target.errorMsgLayout = null;
    target.notificationLayout = null;
    target.notificationSwitch = null;
    target.statusCheckBox = null;
    target.statusDisableTv = null;
  }
}
