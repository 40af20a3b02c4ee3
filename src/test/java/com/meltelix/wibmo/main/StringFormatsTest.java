package com.meltelix.wibmo.main;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.meltelix.wibmo.hdfc.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Each string the code formats takes the arguments the code passes (as many, of those types) and shows each one:
 * a string with fewer places drops a value from the screen (an mVisa id line without the id), one with more throws.
 */
@RunWith(RobolectricTestRunner.class)
public class StringFormatsTest {
    @Test
    public void formattedStringsShowEveryArgumentTheCodePasses() {
        Context c = RuntimeEnvironment.getApplication();
        int[] one = {R.string.label_account_created_with, R.string.label_ask_for_customer_id, R.string.label_mode,
                R.string.label_not_user, R.string.label_reg_done, R.string.label_successfully_registered,
                R.string.label_we_have_otp, R.string.label_we_have_read_otp, R.string.label_we_have_sms, R.string.label_welcome_to,
                R.string.label_welcome_user, R.string.label_you_already_have_account, R.string.login_footer_pretext,
                R.string.in_app_promo_code_footer_modify, R.string.label_alt_qr_payment, R.string.label_help_qr,
                R.string.label_share_txt_qr, R.string.cards_supported_note, R.string.label_cvv2, R.string.label_home_v2,
                R.string.label_link_specific_cards_desc, R.string.label_mastercardqr_id, R.string.label_merchant_club_with_conct,
                R.string.label_mvisa_city, R.string.label_mvisa_id, R.string.label_mvisa_primary_id, R.string.label_mvisa_secondary_id,
                R.string.label_recharge_appindex_title, R.string.label_rupayqr_id, R.string.label_sent_as, R.string.label_sent_on,
                R.string.label_writing_to_tag};
        int[] two = {R.string.data_history_narration, R.string.dth_recharge_history_narration, R.string.rc_order_id,
                R.string.rc_rcAmount, R.string.rc_txn_id, R.string.recharge_history_narration};
        StringBuilder bad = new StringBuilder();
        for (int id : one) check(c, id, bad, "Arg1");
        for (int id : two) check(c, id, bad, "Arg1", "Arg2");
        String offers = c.getString(com.telrovan.R.string.offers_count, 3);
        if (!offers.contains("3")) bad.append("offers_count: ").append(offers).append('\n');
        assertEquals("", bad.toString());
    }

    private static void check(Context c, int id, StringBuilder bad, String... args) {
        String name = c.getResources().getResourceEntryName(id);
        try {
            String s = String.format(c.getString(id), (Object[]) args);
            for (String a : args) if (!s.contains(a)) bad.append(name).append(" drops ").append(a).append(": ").append(s).append('\n');
        } catch (java.util.IllegalFormatException e) {
            bad.append(name).append(": ").append(e).append('\n');
        }
    }
}
