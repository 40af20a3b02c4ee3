package com.meltelix.wibmo.core.android;

import android.content.Context;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

/**
 * Feature flags read from Firebase Remote Config, namespace "configns:firebase". MyApplication sets
 * remoteConfig and configSettings and loads the defaults (res/xml/remote_config_defaults.xml). Until
 * then every flag reads as its off value.
 */
public final class RemoteConfigFlags {
    public static final String NAMESPACE = "configns:firebase";
    public static FirebaseRemoteConfig remoteConfig;
    public static FirebaseRemoteConfigSettings configSettings;

    private RemoteConfigFlags() {
    }

    public static void fetchRemoteConfig(long cacheExpirationSeconds) {
        if (remoteConfig != null) {
            final FirebaseRemoteConfig config = remoteConfig;
            config.fetch(cacheExpirationSeconds).addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void unused) {
                    config.activateFetched();
                }
            });
        }
    }

    private static boolean flag(String key) {
        return remoteConfig != null && remoteConfig.getBoolean(key, NAMESPACE);
    }

    private static String text(String key) {
        return remoteConfig == null ? "" : remoteConfig.getString(key, NAMESPACE);
    }

    public static boolean isMvisaDisabled() { return flag("is_mvisa_disabled"); }
    public static boolean isMastercardQrEnabled() { return flag("is_mastercard_qr_enabled"); }
    public static boolean isRupayQrEnabled() { return flag("is_rupay_qr_enabled"); }
    public static boolean isRupayCardForMvisaEnabled() { return flag("is_rupay_card_for_mvisa_enabled"); }
    public static boolean isRupayCardEnabled() { return flag("is_rupay_card_enabled"); }
    public static boolean isMvisaIapAutoSubmitEnabled() { return flag("is_mvisa_iap_auto_submit_enabled"); }
    public static boolean isWalletUnderMaintenance() { return flag("is_wallet_under_maintenance"); }
    public static boolean isRechargeUnderMaintenance() { return flag("is_recharge_under_maintenance"); }
    public static boolean isAppUnderMaintenance() { return flag("is_app_under_maintenance"); }
    public static String getMaintenanceMessage() { return text("maintenance_message"); }
    public static boolean isBlocked() { return flag("is_blocked"); }
    public static String getRechargeFooterMessage() { return text("recharge_footer_message"); }
    public static boolean isKiaskEnabled() { return flag("is_kiask_enabled"); }
    public static boolean isCreditCardForLoadMoneyDisabled() { return flag("is_credit_card_for_load_money_disabled"); }
    public static boolean isBillingShippingAddressEnabled() { return flag("is_billing_shipping_address_enabled"); }
    public static boolean isWibmoPayQrInScanShown() { return flag("is_wibmo_pay_qr_in_scan_shown"); }
    public static boolean isW2qrTransferEnabled() { return flag("is_w2qr_transfer_enabled"); }

    public static boolean isPromoCodeEnabled(Context context) { return flag("is_promo_code_enabled"); }
}
