/*
 * Sends a scanned QR string to a send-money screen chosen by its prefix, and returns whether it
 * started one. Pay-prefix codes and codes starting with the examplelender pay URI open their
 * screens at once. Interop-prefix codes are decoded first and taken only when the payee address
 * fits this program. In every other case it returns false so the caller can try another parser.
 */
package com.meltelix.wibmo.wallet.qrcode;

import android.app.Activity;
import android.content.Intent;

import com.meltelix.wibmo.core.UserSession;
import com.meltelix.wibmo.hdfc.R;
import com.meltelix.wibmo.util.WibmoQRHelper;
import com.meltelix.wibmo.wallet.sendmoney.SendMoney2AccountActivity;
import com.meltelix.wibmo.wallet.sendmoney.SendMoneyV2DetailActivity;

import java.util.Map;

public final class QrPaymentRouter {

    public static boolean route(final Activity activity, final String qrCode) {
        Intent intent = null;

        if ((qrCode != null) && (qrCode.startsWith(activity.getString(R.string.qr_prefix_pay)))) {
            intent = new Intent(activity, SendMoneyV2DetailActivity.class);
            intent.putExtra("inputQrCode", qrCode);
            // The host's onActivityResult has no branch for 101, so its default branch passes the
            // result back and finishes.
            activity.startActivityForResult(intent, 101);
            return true;
        } else if ((qrCode != null) && (qrCode.startsWith("examplelender://pay?"))) {
            intent = new Intent(activity, SendMoney2AccountActivity.class);
            intent.putExtra("inputQrCode", qrCode);
            // Request code 105 makes the host mark history for refresh unless the result is
            // cancelled.
            activity.startActivityForResult(intent, 105);
            return true;
        } else if ((qrCode != null) && (qrCode.startsWith(activity.getString(R.string.qr_prefix_pay_interop)))) {
            Map upiPayParameters = WibmoQRHelper.decodePayQrCode(activity.getApplicationContext(), qrCode);
            // The upper-cased country code is joined to the program id and searched for anywhere
            // in the address; for example, country "in" and id "7" match an address containing
            // "IN7".
            String dispCode = (String) upiPayParameters.get("pa");
            // A payee address that belongs to another program is left to the caller
            if ((dispCode == null || dispCode.isEmpty()) ||
                    (dispCode.indexOf(UserSession.getCountryCode(activity.getApplicationContext()).toUpperCase() + UserSession.getProgramIdValue()) != -1)) {
                intent = new Intent(activity, SendMoneyV2DetailActivity.class);
                intent.putExtra("inputQrCode", qrCode);
                activity.startActivityForResult(intent, 101);
                return true;
            }
        }

        return false;
    }

}
