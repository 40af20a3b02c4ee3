/*
 * Connects SendMoneyActivityV2A2 to its layout: the constructor finds each view in the source view
 * by id, checks its type, and stores it in the matching activity field. unbind later clears those
 * same fields. Ids and types here must match the activity's @BindView fields.
 */
package com.meltelix.wibmo.wallet.sendmoney;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.meltelix.wibmo.core.android.ui.GalleryHolder;
import com.meltelix.wibmo.hdfc.R;
import com.meltelix.wibmo.util.TextEditor;

public class SendMoneyActivityV2A2_ViewBinding<T extends SendMoneyActivityV2A2> implements Unbinder {
	protected T target;

	/**
	 * Each lookup names its field in the error text, so a missing view or a view of the wrong type
	 * fails at bind time and names that field.
	 */
	public SendMoneyActivityV2A2_ViewBinding(T target, View source) {
		this.target = target;

		target.favList = Utils.findRequiredViewAsType(source, R.id.favList, "field 'favList'", GalleryHolder.class);
		target.pageIndicator = Utils.findRequiredViewAsType(source, R.id.fav_counts_indicator, "field 'pageIndicator'", LinearLayout.class);
		target.errMessage = Utils.findRequiredViewAsType(source, R.id.error_msg, "field 'errMessage'", TextView.class);
		target.pickContacts = Utils.findRequiredViewAsType(source, R.id.main_contact_icon, "field 'pickContacts'", ImageView.class);
		target.mobileEmail = Utils.findRequiredViewAsType(source, R.id.main_name_email, "field 'mobileEmail'", TextEditor.class);
		target.fullName = Utils.findRequiredViewAsType(source, R.id.name, "field 'fullName'", TextEditor.class);
		target.edAmount = Utils.findRequiredViewAsType(source, R.id.amount, "field 'edAmount'", TextEditor.class);
		target.txnDesc = Utils.findRequiredViewAsType(source, R.id.remarks, "field 'txnDesc'", TextEditor.class);
		target.sendReq = Utils.findRequiredViewAsType(source, R.id.main_btnLogin, "field 'sendReq'", Button.class);
		target.isFavourite = Utils.findRequiredViewAsType(source, R.id.check_device_trust, "field 'isFavourite'", CheckBox.class);
		target.favDropDown = Utils.findRequiredViewAsType(source, R.id.dropdown, "field 'favDropDown'", ImageView.class);
	}

	@Override
	public void unbind() {
		T target = this.target;
		// A second unbind call throws, because the first one clears the target at its end.
		if (target == null) throw new IllegalStateException("Bindings already cleared.");

		// Nulling the fields drops the activity's references to its views.
		target.favList = null;
		target.pageIndicator = null;
		target.errMessage = null;
		target.pickContacts = null;
		target.mobileEmail = null;
		target.fullName = null;
		target.edAmount = null;
		target.txnDesc = null;
		target.sendReq = null;
		target.isFavourite = null;
		target.favDropDown = null;

		this.target = null;
	}
}
