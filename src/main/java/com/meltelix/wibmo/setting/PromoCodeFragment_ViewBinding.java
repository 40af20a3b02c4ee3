/*
 * Binds the promo code fragment's four views and routes clicks on the offer text and the apply
 * button to offerDetails and applyCode. Each click goes through ButterKnife's debouncing listener,
 * which drops rapid repeat clicks. unbind clears the fields, removes both listeners and the
 * target, and throws if it is called again.
 */
package com.meltelix.wibmo.setting;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.meltelix.wibmo.hdfc.R;

public class PromoCodeFragment_ViewBinding<T extends PromoCodeFragment> implements Unbinder {
  protected T target;

  /**
   * Views kept so unbind can remove the click listeners set on them.
   */
  private View offerClickView;
  private View applyClickView;

  /**
   * target is final because the anonymous listeners capture it.
   */
  public PromoCodeFragment_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    // codeEditLayout is bound as a plain View, so any view type is accepted for this id.
    target.codeEditLayout = Utils.findRequiredView(source, R.id.promo_code_edit_layout, "field 'codeEditLayout'");
    target.promoCodeEdit = Utils.findRequiredViewAsType(source, R.id.promo_code_edit, "field 'promoCodeEdit'", EditText.class);
    // One lookup serves both the field and the click handler, and the description names both so a
    // missing id is reported for each.
    view = Utils.findRequiredView(source, R.id.promo_code_offer_view, "field 'offerView' and method 'offerDetails'");
    target.offerView = Utils.castView(view, R.id.promo_code_offer_view, "field 'offerView'", TextView.class);
    offerClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.offerDetails();
      }
    });
    view = Utils.findRequiredView(source, R.id.applyButton, "field 'applyButton' and method 'applyCode'");
    target.applyButton = Utils.castView(view, R.id.applyButton, "field 'applyButton'", Button.class);
    applyClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.applyCode();
      }
    });
  }

  @Override
  public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.codeEditLayout = null;
    target.promoCodeEdit = null;
    target.offerView = null;
    target.applyButton = null;

    // Removing the listeners stops clicks from reaching the fragment after unbind.
    offerClickView.setOnClickListener(null);
    offerClickView = null;
    applyClickView.setOnClickListener(null);
    applyClickView = null;

    this.target = null;
  }
}
