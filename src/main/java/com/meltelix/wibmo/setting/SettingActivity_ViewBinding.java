/*
 * Binds thirty view fields of SettingActivity to views found by id in the given source view and
 * nulls them again in unbind. The constructor resolves each field with findRequiredViewAsType,
 * which casts to the declared widget class. unbind releases the same thirty fields before dropping
 * the target, so the binding can be cleared only once. The fields must be at least package-visible
 * in SettingActivity for these direct assignments to compile.
 */
package com.meltelix.wibmo.setting;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.meltelix.wibmo.hdfc.R;

public class SettingActivity_ViewBinding<T extends SettingActivity> implements Unbinder {
    protected T target;

    /**
     * Each lookup fails when the id is absent or the view is not of the given class; the quoted
     * field description is used in that error. Lookups run in order, so a missing view aborts
     * construction before later fields are assigned.
     */
    public SettingActivity_ViewBinding(T target, View source) {
        this.target = target;

        target.qrImageView = Utils.findRequiredViewAsType(source, R.id.balance_account_qr, "field 'qrImageView'", ImageView.class);
        target.txtAccNum = Utils.findRequiredViewAsType(source, R.id.balance_acnum_value, "field 'txtAccNum'", TextView.class);
        target.btnManageText = Utils.findRequiredViewAsType(source, R.id.manage_text, "field 'btnManageText'", Button.class);
        target.lactivityTextView = Utils.findRequiredViewAsType(source, R.id.balance_lactivity_value, "field 'lactivityTextView'", TextView.class);
        target.lactivityLabel = Utils.findRequiredViewAsType(source, R.id.balance_lactivity_label, "field 'lactivityLabel'", TextView.class);
        target.lloginTextView = Utils.findRequiredViewAsType(source, R.id.balance_llogin_value, "field 'lloginTextView'", TextView.class);
        target.ufButton = Utils.findRequiredViewAsType(source, R.id.button_unclaimedfunds, "field 'ufButton'", Button.class);
        target.cpButton = Utils.findRequiredViewAsType(source, R.id.button_changepassword, "field 'cpButton'", Button.class);
        target.cfpButton = Utils.findRequiredViewAsType(source, R.id.button_manage_fingerprint, "field 'cfpButton'", Button.class);
        target.mpButton = Utils.findRequiredViewAsType(source, R.id.button_manageprofile, "field 'mpButton'", Button.class);
        target.changesecretquestionButton = Utils.findRequiredViewAsType(source, R.id.button_changesecretquestion, "field 'changesecretquestionButton'", Button.class);
        // manageCardsButton, manageMobileButton and manageEmailButton are bound as ImageView, so
        // the layout must hold image views at these ids, not buttons.
        target.manageCardsButton = Utils.findRequiredViewAsType(source, R.id.button_manage_cards, "field 'manageCardsButton'", ImageView.class);
        target.manageMobileButton = Utils.findRequiredViewAsType(source, R.id.button_manage_mobile, "field 'manageMobileButton'", ImageView.class);
        target.manageEmailButton = Utils.findRequiredViewAsType(source, R.id.button_manage_email, "field 'manageEmailButton'", ImageView.class);
        target.manageDevicesButton = Utils.findRequiredViewAsType(source, R.id.button_manage_devices, "field 'manageDevicesButton'", Button.class);
        target.masterpassSettingsButton = Utils.findRequiredViewAsType(source, R.id.button_masterpass_settings, "field 'masterpassSettingsButton'", Button.class);
        target.verifySimButton = Utils.findRequiredViewAsType(source, R.id.button_verify_sim, "field 'verifySimButton'", Button.class);
        target.userPreferenceButton = Utils.findRequiredViewAsType(source, R.id.button_user_preference, "field 'userPreferenceButton'", Button.class);
        target.cardLimitsButton = Utils.findRequiredViewAsType(source, R.id.button_card_limits, "field 'cardLimitsButton'", Button.class);
        target.promoReferralButton = Utils.findRequiredViewAsType(source, R.id.button_promo_referral_code, "field 'promoReferralButton'", Button.class);
        target.userNameTextView = Utils.findRequiredViewAsType(source, R.id.username_value_text, "field 'userNameTextView'", TextView.class);
        target.merchantSignup = Utils.findRequiredViewAsType(source, R.id.button_merchant_signup, "field 'merchantSignup'", Button.class);
        target.fbImageView = Utils.findRequiredViewAsType(source, R.id.profile_img, "field 'fbImageView'", ImageView.class);
        // grievanceButton and faqButton are bound as TextView; changing these ids in the layout to
        // another widget class would fail here.
        target.grievanceButton = Utils.findRequiredViewAsType(source, R.id.main_grievance_view, "field 'grievanceButton'", TextView.class);
        target.faqButton = Utils.findRequiredViewAsType(source, R.id.main_faq_view, "field 'faqButton'", TextView.class);
        target.tncText = Utils.findRequiredViewAsType(source, R.id.main_tnc_view, "field 'tncText'", TextView.class);
        target.ppText = Utils.findRequiredViewAsType(source, R.id.main_pp_view, "field 'ppText'", TextView.class);
        // manageAddress is also bound as an ImageView.
        target.manageAddress = Utils.findRequiredViewAsType(source, R.id.button_manage_address, "field 'manageAddress'", ImageView.class);
        target.bankCustDetailsButton = Utils.findRequiredViewAsType(source, R.id.button_bank_cust_id, "field 'bankCustDetailsButton'", Button.class);
        target.itpLimitsButton = Utils.findRequiredViewAsType(source, R.id.button_itp_limits, "field 'itpLimitsButton'", Button.class);
    }

    /**
     * Clears every field set in the constructor so the activity stops holding the views. When a
     * binding is added or removed, this list must be changed in step with the constructor.
     */
    @Override
    public void unbind() {
        T target = this.target;
        // Makes unbind one-shot: the first call nulls target, and any later call throws.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        target.qrImageView = null;
        target.txtAccNum = null;
        target.btnManageText = null;
        target.lactivityTextView = null;
        target.lactivityLabel = null;
        target.lloginTextView = null;
        target.ufButton = null;
        target.cpButton = null;
        target.cfpButton = null;
        target.mpButton = null;
        target.changesecretquestionButton = null;
        target.manageCardsButton = null;
        target.manageMobileButton = null;
        target.manageEmailButton = null;
        target.manageDevicesButton = null;
        target.masterpassSettingsButton = null;
        target.verifySimButton = null;
        target.userPreferenceButton = null;
        target.cardLimitsButton = null;
        target.promoReferralButton = null;
        target.userNameTextView = null;
        target.merchantSignup = null;
        target.fbImageView = null;
        target.grievanceButton = null;
        target.faqButton = null;
        target.tncText = null;
        target.ppText = null;
        target.manageAddress = null;
        target.bankCustDetailsButton = null;
        target.itpLimitsButton = null;

        // Drops the reference to the activity itself.
        this.target = null;
    }
}
