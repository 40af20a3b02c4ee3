/*
 * Connects the layout's views to the fragment's @BindView fields and routes clicks on the edit
 * image, offer view, update button and invite button to their @OnClick methods. The constructor
 * looks each view up by id and assigns it to the fragment. It also keeps the four clickable views
 * in its own fields so unbind can remove their listeners. unbind then nulls every fragment field
 * and may be called only once.
 */
package com.meltelix.wibmo.setting;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.meltelix.wibmo.hdfc.R;

/**
 * Generic over T so the same binding also serves subclasses of the fragment.
 */
public class ReferralCodeFragment_ViewBinding<T extends ReferralCodeFragment> implements Unbinder {
  /**
   * The bound fragment. unbind sets it to null and afterwards rejects a second call with
   * IllegalStateException.
   */
  protected T target;

  private View editImageView;

  private View offerViewClick;

  private View updateButtonView;

  private View inviteButtonView;

  public ReferralCodeFragment_ViewBinding(final T target, View source) {
    this.target = target;

    // findRequiredView fails with the given description when the layout lacks the id, so every
    // bound field is non-null after construction.
    target.codeViewLayout = Utils.findRequiredView(source, R.id.referral_code_view_layout, "field 'codeViewLayout'");
    target.referralCodeView = Utils.findRequiredViewAsType(source, R.id.referral_code_view, "field 'referralCodeView'", TextView.class);
    View view;
    // One lookup serves both the field and the click handler, and the view is kept so unbind can
    // detach its listener.
    view = Utils.findRequiredView(source, R.id.edit_img, "field 'editImage' and method 'changeToEditMode'");
    target.editImage = Utils.castView(view, R.id.edit_img, "field 'editImage'", ImageView.class);
    editImageView = view;
    // DebouncingOnClickListener ignores clicks arriving in quick succession, so a double tap does
    // not run changeToEditMode twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.changeToEditMode();
      }
    });
    target.codeEditLayout = Utils.findRequiredView(source, R.id.referral_code_edit_layout, "field 'codeEditLayout'");
    target.referralCodeEdit = Utils.findRequiredViewAsType(source, R.id.referral_code_edit, "field 'referralCodeEdit'", EditText.class);
    target.referralCodeAvailabilityView = Utils.findRequiredViewAsType(source, R.id.referral_code_availability, "field 'referralCodeAvailabilityView'", TextView.class);
    view = Utils.findRequiredView(source, R.id.referral_code_offer_view, "field 'offerView' and method 'offerDetails'");
    target.offerView = Utils.castView(view, R.id.referral_code_offer_view, "field 'offerView'", TextView.class);
    offerViewClick = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.offerDetails();
      }
    });
    view = Utils.findRequiredView(source, R.id.updateButton, "field 'updateButton' and method 'updateReferralCode'");
    target.updateButton = Utils.castView(view, R.id.updateButton, "field 'updateButton'", Button.class);
    updateButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.updateReferralCode();
      }
    });
    view = Utils.findRequiredView(source, R.id.inviteButton, "field 'inviteButton' and method 'inviteFriends'");
    target.inviteButton = Utils.castView(view, R.id.inviteButton, "field 'inviteButton'", Button.class);
    inviteButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.inviteFriends();
      }
    });
    target.validateReferralInputLayout = Utils.findRequiredViewAsType(source, R.id.referral_code_input_check, "field 'validateReferralInputLayout'", LinearLayout.class);
    target.validateReferralInputLen = Utils.findRequiredViewAsType(source, R.id.referral_code_length_check, "field 'validateReferralInputLen'", TextView.class);
  }

  @Override
  public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.codeViewLayout = null;
    target.referralCodeView = null;
    target.editImage = null;
    target.codeEditLayout = null;
    target.referralCodeEdit = null;
    target.referralCodeAvailabilityView = null;
    target.offerView = null;
    target.updateButton = null;
    target.inviteButton = null;
    target.validateReferralInputLayout = null;
    target.validateReferralInputLen = null;

    // The kept views lose their listeners, so later clicks no longer reach the fragment.
    editImageView.setOnClickListener(null);
    editImageView = null;
    offerViewClick.setOnClickListener(null);
    offerViewClick = null;
    updateButtonView.setOnClickListener(null);
    updateButtonView = null;
    inviteButtonView.setOnClickListener(null);
    inviteButtonView = null;

    this.target = null;
  }
}
