/*
 * Binds a contact row holder to its views. The round contact image, the name text and the
 * phone-or-email text are found by id in the row view and assigned to the holder's fields, and a
 * missing id fails the bind. unbind() sets those three fields and the target to null; because the
 * target is cleared, a second unbind() throws IllegalStateException.
 */
package com.meltelix.wibmo.wallet.sendmoney;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.meltelix.wibmo.hdfc.R;

import de.hdodenhof.circleimageview.CircleImageView;

public class ViewHolderContact_ViewBinding<T extends ViewHolderContact> implements Unbinder {
  protected T target;

  public ViewHolderContact_ViewBinding(T target, View source) {
    this.target = target;

    target.imgContactIcn = Utils.findRequiredViewAsType(source, R.id.imgPhoneIcn, "field 'imgContactIcn'", CircleImageView.class);
    target.txtName = Utils.findRequiredViewAsType(source, R.id.txtContactTxt, "field 'txtName'", TextView.class);
    target.txtEmailOrPhone = Utils.findRequiredViewAsType(source, R.id.phone_email, "field 'txtEmailOrPhone'", TextView.class);
  }

  @Override
  public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.imgContactIcn = null;
    target.txtName = null;
    target.txtEmailOrPhone = null;

    this.target = null;
  }
}
