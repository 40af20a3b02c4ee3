/*
 * Looks up the four views that FirstLoginActivity uses by their ids in the given root view,
 * assigns them to its fields, and sets those fields back to null on unbind.
 */
package com.meltelix.wibmo.core.android.login;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.meltelix.wibmo.hdfc.R;

public class FirstLoginActivity_ViewBinding<T extends FirstLoginActivity>
  implements Unbinder
{
  protected T target;
  
  public FirstLoginActivity_ViewBinding(T target, View source)
  {
    this.target = target;
    // findRequiredViewAsType fails if the view is missing or has another type, and the quoted text
    // names the field in that error.
    target.editText = Utils.findRequiredViewAsType(source, R.id.fl_text_username, "field 'editText'", EditText.class);
    target.loginBtn = Utils.findRequiredViewAsType(source, R.id.fl_btnLogin, "field 'loginBtn'", Button.class);
    target.poweredByImg = Utils.findRequiredViewAsType(source, R.id.poweredby_logo, "field 'poweredByImg'", ImageView.class);
    target.banklogo = Utils.findRequiredViewAsType(source, R.id.pci_logo, "field 'banklogo'", ImageView.class);
  }
  
  @Override
  public void unbind()
  {
    T target = this.target;
    // Because target is nulled at the end, a second unbind throws instead of running twice.
    if (target == null) {
      throw new IllegalStateException("Bindings already cleared.");
    }
    target.editText = null;
    target.loginBtn = null;
    target.poweredByImg = null;
    target.banklogo = null;
    this.target = null;
  }
}
