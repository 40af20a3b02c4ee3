/*
 * Connects each annotated view field of AccountQRActivity to its view inside a given root view,
 * and later clears those fields again. The constructor fills all eighteen fields by id, and unbind
 * sets each back to null and drops the target. A binding instance can therefore be used for one
 * bind and one unbind only.
 */
package com.meltelix.wibmo.setting;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.meltelix.wibmo.hdfc.R;

/**
 * The type parameter lets one binding serve the activity or a subclass, since every field is
 * assigned through T.
 */
public class AccountQRActivity_ViewBinding<T extends AccountQRActivity> implements Unbinder {
    /**
     * Non-null from construction until unbind. A null value marks the bindings as already cleared.
     */
    protected T target;

    /**
     * The activity's fields have default access, so this class must live in the same package to
     * assign them. Each lookup passes a description naming the field, which the library uses in
     * its error when a required view is missing or has another type. The layout must contain all
     * eighteen ids.
     */
    public AccountQRActivity_ViewBinding(T target, View source) {
        this.target = target;

        target.qrImageView = Utils.findRequiredViewAsType(source, R.id.qr_image, "field 'qrImageView'", ImageView.class);
        target.qrTypeRadioGroup = Utils.findRequiredViewAsType(source, R.id.qr_type, "field 'qrTypeRadioGroup'", RadioGroup.class);
        target.updateQR = Utils.findRequiredViewAsType(source, R.id.button_update_qr, "field 'updateQR'", Button.class);
        target.transAmount = Utils.findRequiredViewAsType(source, R.id.trans_amount, "field 'transAmount'", EditText.class);
        target.transDesc = Utils.findRequiredViewAsType(source, R.id.trans_desc, "field 'transDesc'", EditText.class);
        target.qrCodeLayout = Utils.findRequiredViewAsType(source, R.id.qrCodeLayout, "field 'qrCodeLayout'", LinearLayout.class);
        target.rdButtonMobile = Utils.findRequiredViewAsType(source, R.id.mob_type, "field 'rdButtonMobile'", RadioButton.class);
        target.rdButtonAccount = Utils.findRequiredViewAsType(source, R.id.acc_type, "field 'rdButtonAccount'", RadioButton.class);
        target.helpText = Utils.findRequiredViewAsType(source, R.id.scan_help, "field 'helpText'", TextView.class);
        target.payName = Utils.findRequiredViewAsType(source, R.id.paymentName, "field 'payName'", TextView.class);
        target.helpAltText = Utils.findRequiredViewAsType(source, R.id.pay_alt_help, "field 'helpAltText'", TextView.class);
        target.payAmount = Utils.findRequiredViewAsType(source, R.id.paymentAmount, "field 'payAmount'", TextView.class);
        target.transactionInputLayout = Utils.findRequiredViewAsType(source, R.id.transactionInputLayout, "field 'transactionInputLayout'", LinearLayout.class);
        target.editImg = Utils.findRequiredViewAsType(source, R.id.editImg, "field 'editImg'", ImageView.class);
        target.downLoadImg = Utils.findRequiredViewAsType(source, R.id.downloadImg, "field 'downLoadImg'", ImageView.class);
        target.shareImg = Utils.findRequiredViewAsType(source, R.id.shareImg, "field 'shareImg'", ImageView.class);
        target.frameQRLayout = Utils.findRequiredViewAsType(source, R.id.frameQR, "field 'frameQRLayout'", FrameLayout.class);
        target.updateContentLayout = Utils.findRequiredViewAsType(source, R.id.updateContentView, "field 'updateContentLayout'", LinearLayout.class);
    }

    @Override
    public void unbind() {
        T target = this.target;
        // A second call throws IllegalStateException, because the first call cleared target.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        target.qrImageView = null;
        target.qrTypeRadioGroup = null;
        target.updateQR = null;
        target.transAmount = null;
        target.transDesc = null;
        target.qrCodeLayout = null;
        target.rdButtonMobile = null;
        target.rdButtonAccount = null;
        target.helpText = null;
        target.payName = null;
        target.helpAltText = null;
        target.payAmount = null;
        target.transactionInputLayout = null;
        target.editImg = null;
        target.downLoadImg = null;
        target.shareImg = null;
        target.frameQRLayout = null;
        target.updateContentLayout = null;

        // Dropping the reference stops this binding from holding the activity and marks it as
        // used.
        this.target = null;
    }
}
