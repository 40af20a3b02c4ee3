/*
 * Fills CardFragmentV2's view fields from its layout and clears them again in unbind. Most lookups
 * are required and throw if the view is missing or has another type. addCard is optional and
 * editOptionsView comes from a plain findViewById, so either can be null when the layout lacks
 * that id. unbind sets all sixteen fields to null and forgets the target, so calling it twice
 * throws IllegalStateException.
 */
package com.meltelix.wibmo.wallet.cards;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.meltelix.wibmo.hdfc.R;

public class CardFragmentV2_ViewBinding<T extends CardFragmentV2> implements Unbinder {
  protected T target;

  public CardFragmentV2_ViewBinding(T target, View source) {
    this.target = target;

    target.alias = Utils.findRequiredViewAsType(source, R.id.text_alias, "field 'alias'", TextView.class);
    target.cardNum = Utils.findRequiredViewAsType(source, R.id.text_cardnum, "field 'cardNum'", TextView.class);
    target.exp_mm = Utils.findRequiredViewAsType(source, R.id.text_exp_mm, "field 'exp_mm'", TextView.class);
    target.exp_yyyy = Utils.findRequiredViewAsType(source, R.id.text_exp_yyyy, "field 'exp_yyyy'", TextView.class);
    target.cardName = Utils.findRequiredViewAsType(source, R.id.text_name_on_card, "field 'cardName'", TextView.class);
    target.makePrimary = Utils.findRequiredViewAsType(source, R.id.fragment_cards_img_primary, "field 'makePrimary'", ImageView.class);
    target.delete = Utils.findRequiredViewAsType(source, R.id.fragment_cards_img_delete, "field 'delete'", ImageView.class);
    target.imgCardType = Utils.findRequiredViewAsType(source, R.id.card_type, "field 'imgCardType'", ImageView.class);
    // findOptionalViewAsType returns null when the id is absent instead of throwing, so code using
    // addCard must check it for null.
    target.addCard = Utils.findOptionalViewAsType(source, R.id.fragment_cards_img_add, "field 'addCard'", ImageView.class);
    // No type or presence check is made here: the field gets whatever findViewById returns,
    // including null.
    target.editOptionsView = source.findViewById(R.id.view_edit_options);
    target.addressView = Utils.findRequiredViewAsType(source, R.id.address_text_view, "field 'addressView'", TextView.class);
    // The link and unlink address views are looked up as FrameLayouts, so a layout must keep that
    // type for these ids or the lookup throws.
    target.ulinkAddress = Utils.findRequiredViewAsType(source, R.id.unlink_address, "field 'ulinkAddress'", FrameLayout.class);
    target.linkAddress = Utils.findRequiredViewAsType(source, R.id.link_address, "field 'linkAddress'", FrameLayout.class);
    target.editIcon = Utils.findRequiredViewAsType(source, R.id.edit_icon, "field 'editIcon'", ImageView.class);
    target.linkIcon = Utils.findRequiredViewAsType(source, R.id.link_icon, "field 'linkIcon'", ImageView.class);
    target.addressLayout = Utils.findRequiredViewAsType(source, R.id.address_lyt, "field 'addressLayout'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    T target = this.target;
    // Guards against a second unbind after the target has been dropped.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.alias = null;
    target.cardNum = null;
    target.exp_mm = null;
    target.exp_yyyy = null;
    target.cardName = null;
    target.makePrimary = null;
    target.delete = null;
    target.imgCardType = null;
    target.addCard = null;
    target.editOptionsView = null;
    target.addressView = null;
    target.ulinkAddress = null;
    target.linkAddress = null;
    target.editIcon = null;
    target.linkIcon = null;
    target.addressLayout = null;

    this.target = null;
  }
}
