/*
 * Generated ButterKnife binding that assigns the verify-device screen's six view fields from a
 * root view and clears them again on unbind.
 */
package com.meltelix.wibmo.core.android;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.meltelix.wibmo.hdfc.R;

public class ActivityVerifyNewDevice_ViewBinding<T extends ActivityVerifyNewDevice> implements Unbinder {
  protected T target;

  /**
   * A required view that is missing from the layout throws here; shieldIcon, dvcLayout and
   * readDVCNew are optional and stay null when absent.
   */
  public ActivityVerifyNewDevice_ViewBinding(T target, View source) {
    this.target = target;

    target.resendOTP = Utils.findRequiredViewAsType(source, R.id.main_resendsms_button, "field 'resendOTP'", TextView.class);
    target.shieldIcon = Utils.findOptionalViewAsType(source, R.id.shield_icon, "field 'shieldIcon'", ImageView.class);
    target.resendOTPHelp = Utils.findRequiredViewAsType(source, R.id.resend_dvc_help, "field 'resendOTPHelp'", TextView.class);
    target.dvcLayout = Utils.findOptionalViewAsType(source, R.id.dvc_req_layout, "field 'dvcLayout'", LinearLayout.class);
    target.readDVCNew = Utils.findOptionalViewAsType(source, R.id.main_readsms_button_new, "field 'readDVCNew'", TextView.class);
    target.pickFrmInbox = Utils.findRequiredViewAsType(source, R.id.main_readsms_button, "field 'pickFrmInbox'", TextView.class);
  }

  @Override
  public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.resendOTP = null;
    target.shieldIcon = null;
    target.resendOTPHelp = null;
    target.dvcLayout = null;
    target.readDVCNew = null;
    target.pickFrmInbox = null;

    this.target = null;
  }
}
