/*
 * Wires sixteen views from a given source view into fields of a ManageProfileActivity and later
 * clears them. The constructor looks up each view by resource id with ButterKnife's required-view
 * lookup, which fails with a message naming the field when the id is missing or the view has a
 * different type. unbind then nulls those same fields and drops the target reference. Construction
 * must come before unbind, and unbind may run only once per instance.
 */
package com.meltelix.wibmo.setting;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.meltelix.wibmo.hdfc.R;

public class ManageProfileActivity_ViewBinding<T extends ManageProfileActivity> implements Unbinder {
  /**
   * Activity whose fields are filled here; unbind sets it to null, and that null is how a second
   * unbind is detected.
   */
  protected T target;

  /**
   * Fields are assigned in order, so if one lookup throws, the fields assigned before it stay set
   * and the rest keep their earlier values.
   */
  public ManageProfileActivity_ViewBinding(T target, View source) {
    this.target = target;

    target.fNameTitle = Utils.findRequiredViewAsType(source, R.id.main_fname_title, "field 'fNameTitle'", TextView.class);
    target.fnameEditText = Utils.findRequiredViewAsType(source, R.id.main_fname_edit, "field 'fnameEditText'", EditText.class);
    target.mNameTitle = Utils.findRequiredViewAsType(source, R.id.main_mname_title, "field 'mNameTitle'", TextView.class);
    target.mnameEditText = Utils.findRequiredViewAsType(source, R.id.main_mname_edit, "field 'mnameEditText'", EditText.class);
    target.lNameTitle = Utils.findRequiredViewAsType(source, R.id.main_lname_title, "field 'lNameTitle'", TextView.class);
    target.lnameEditText = Utils.findRequiredViewAsType(source, R.id.main_lname_edit, "field 'lnameEditText'", EditText.class);
    target.dobTitle = Utils.findRequiredViewAsType(source, R.id.main_dob_title, "field 'dobTitle'", TextView.class);
    target.dobEditText = Utils.findRequiredViewAsType(source, R.id.main_dob_edit, "field 'dobEditText'", EditText.class);
    target.accountNumberTitle = Utils.findRequiredViewAsType(source, R.id.account_number_title, "field 'accountNumberTitle'", TextView.class);
    target.accountNumber = Utils.findRequiredViewAsType(source, R.id.account_number, "field 'accountNumber'", TextView.class);
    // mainView and waitView are typed as ScrollView and RelativeLayout, so the layout must declare
    // those types, or subclasses of them, under these ids.
    target.mainView = Utils.findRequiredViewAsType(source, R.id.sv_main_screen, "field 'mainView'", ScrollView.class);
    target.waitView = Utils.findRequiredViewAsType(source, R.id.rl_wait_screen, "field 'waitView'", RelativeLayout.class);
    target.genderSpinner = Utils.findRequiredViewAsType(source, R.id.main_gender_spinner, "field 'genderSpinner'", Spinner.class);
    target.dobIconImageView = Utils.findRequiredViewAsType(source, R.id.main_dob_icon, "field 'dobIconImageView'", ImageView.class);
    target.cpButton = Utils.findRequiredViewAsType(source, R.id.main_btnSave, "field 'cpButton'", Button.class);
    target.imageView = Utils.findRequiredViewAsType(source, R.id.profile_img, "field 'imageView'", ImageView.class);
  }

  @Override
  public void unbind() {
    // Copies the field to a local so the null check and the clearing below work on the same
    // reference.
    T target = this.target;
    // A second call throws instead of quietly doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.fNameTitle = null;
    target.fnameEditText = null;
    target.mNameTitle = null;
    target.mnameEditText = null;
    target.lNameTitle = null;
    target.lnameEditText = null;
    target.dobTitle = null;
    target.dobEditText = null;
    target.accountNumberTitle = null;
    target.accountNumber = null;
    target.mainView = null;
    target.waitView = null;
    target.genderSpinner = null;
    target.dobIconImageView = null;
    target.cpButton = null;
    target.imageView = null;

    // Clearing target last is what makes the guard above fire on later calls.
    this.target = null;
  }
}
