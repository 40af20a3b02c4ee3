/*
 * Connects the layout's views to the activity's fields and later clears them. The constructor
 * looks up each view by id in source and assigns it to the matching field on target;
 * Utils.findRequiredViewAsType fails when a view is missing or has another type. unbind nulls the
 * same fields and then drops target, so a second call throws.
 */
package com.meltelix.wibmo.wallet.loadmoney;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.meltelix.wibmo.hdfc.R;

public class LoadMoneyNewCardActivityV2A2_ViewBinding<T extends LoadMoneyNewCardActivityV2A2> implements Unbinder {
    protected T target;

    public LoadMoneyNewCardActivityV2A2_ViewBinding(T target, View source) {
        this.target = target;

        // The description strings such as "field 'btnAddMoney'" name the field in the error raised
        // when its view cannot be bound.
        target.btnAddMoney = Utils.findRequiredViewAsType(source, R.id.continue_btn, "field 'btnAddMoney'", Button.class);
        target.mainScanCard = Utils.findRequiredViewAsType(source, R.id.scan_card_1, "field 'mainScanCard'", ImageView.class);
        target.aliasName = Utils.findRequiredViewAsType(source, R.id.edit_alias, "field 'aliasName'", EditText.class);
        target.editCardnum = Utils.findRequiredViewAsType(source, R.id.edit_cardnum, "field 'editCardnum'", EditText.class);
        target.expMM = Utils.findRequiredViewAsType(source, R.id.edit_exp_mm, "field 'expMM'", EditText.class);
        target.expYYYY = Utils.findRequiredViewAsType(source, R.id.edit_exp_yyyy, "field 'expYYYY'", EditText.class);
        target.nocEditText = Utils.findRequiredViewAsType(source, R.id.edit_name_on_card, "field 'nocEditText'", EditText.class);
        target.amountEditText = Utils.findRequiredViewAsType(source, R.id.edit_amount, "field 'amountEditText'", EditText.class);
        target.checkBoxIsFave = Utils.findRequiredViewAsType(source, R.id.checkBox_save_to_faev, "field 'checkBoxIsFave'", CheckBox.class);
    }

    @Override
    public void unbind() {
        T target = this.target;
        // The target is cleared at the end of unbind, so unbind can succeed only once per binding.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");


        target.btnAddMoney = null;
        target.mainScanCard = null;
        target.aliasName = null;
        target.editCardnum = null;
        target.expMM = null;
        target.expYYYY = null;
        target.nocEditText = null;
        target.amountEditText = null;
        target.checkBoxIsFave = null;

        this.target = null;
    }
}
