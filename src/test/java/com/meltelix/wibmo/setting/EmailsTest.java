package com.meltelix.wibmo.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.meltelix.wibmo.core.android.qco.QCOEmailData;
import com.meltelix.wibmo.hdfc.R;
import com.meltelix.wibmo.setting.email.EditEmailActivity;
import com.meltelix.wibmo.setting.email.ListEmailActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.wallet.WalletServer;

/** The account's e-mails: listed, added, verified through the mail's link, made primary, their bank changed, deleted. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class EmailsTest {
    private static final String SEED = "asha@example.com";
    private static final String ADDED = "asha.work@example.com";

    private ListView rows;

    @After
    public void restore() {
        SettingsHost.logout();
        WalletServer.stop(); // the next start loads the seed's e-mails again
    }

    private QCOEmailData email(String address) {
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            QCOEmailData e = (QCOEmailData) rows.getAdapter().getItem(i);
            if (e.emailId.equals(address)) return e;
        }
        return null;
    }

    private View row(String address) {
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            if (((QCOEmailData) rows.getAdapter().getItem(i)).emailId.equals(address)) return rows.getAdapter().getView(i, null, rows);
        }
        throw new AssertionError("no row for " + address);
    }

    private ListEmailActivity open() throws Exception {
        ListEmailActivity list = Robolectric.buildActivity(ListEmailActivity.class).setup().get();
        rows = list.findViewById(R.id.emailListView);
        SettingsHost.await("the e-mails", () -> rows.getAdapter() != null && email(SEED) != null);
        return list;
    }

    private static void yes() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static void toast(final Activity screen, final int message) throws Exception {
        SettingsHost.await(screen.getString(message), () -> screen.getString(message).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void emailsAreAddedVerifiedMadePrimaryEditedAndDeleted() throws Exception {
        SettingsHost.login();
        ListEmailActivity list = open();
        SettingsHost.phone(list, "emails");

        shadowOf(list).clickMenuItem(R.id.menu_new);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(ask).getView()).setText("not-an-address");
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        toast(list, R.string.label_email_bad_input);
        shadowOf(list).clickMenuItem(R.id.menu_new);
        ask = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(ask).getView()).setText(ADDED);
        SettingsHost.phone(ask.getWindow(), "email-add");
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        toast(list, R.string.label_email_added);
        SettingsHost.await("the added e-mail", () -> email(ADDED) != null);
        assertFalse(email(ADDED).verified);

        row(ADDED).findViewById(R.id.card_img_primary).performClick(); // not verified yet: ask for the mail
        SettingsHost.phone(ShadowAlertDialog.getLatestAlertDialog().getWindow(), "email-verify");
        yes();
        toast(list, R.string.label_email_verification_req);
        // the user follows the mail's link in a browser, then opens the e-mails again: now verified, it can be primary
        java.net.HttpURLConnection link = (java.net.HttpURLConnection) new java.net.URL("http://127.0.0.1:" + WalletServer.PORT
                + "/web/email/verify?email=" + ADDED + "&code=" + WalletServer.lastCode(ADDED)).openConnection();
        assertEquals(200, link.getResponseCode());
        list = open();
        assertTrue(email(ADDED).verified);
        row(ADDED).findViewById(R.id.card_img_primary).performClick();
        toast(list, R.string.label_email_primary);
        SettingsHost.await("the added e-mail primary", () -> email(ADDED) != null && email(ADDED).primary);
        assertFalse(email(SEED).primary);

        row(SEED).findViewById(R.id.card_img_primary).performClick();
        toast(list, R.string.label_email_primary);
        SettingsHost.await("the seed e-mail primary", () -> email(SEED) != null && email(SEED).primary);

        row(SEED).findViewById(R.id.card_img_edit).performClick(); // its bank: automatic
        Intent started = SettingsHost.nextStarted(list);
        EditEmailActivity edit = Robolectric.buildActivity(EditEmailActivity.class, started).setup().get();
        ((Spinner) edit.findViewById(R.id.bank_list_spinner)).setSelection(0);
        SettingsHost.phone(edit, "email-edit");
        edit.findViewById(R.id.main_btnChangeBank).performClick();
        toast(edit, R.string.label_email_bank_changed);
        shadowOf(list).receiveResult(started, Activity.RESULT_OK, null);
        final String auto = list.getString(R.string.label_auto);
        SettingsHost.await("the bank shown", () -> email(SEED) != null
                && auto.equals(((TextView) row(SEED).findViewById(R.id.linked_bank_name)).getText().toString()));

        row(ADDED).findViewById(R.id.card_img_edit).performClick();
        started = SettingsHost.nextStarted(list);
        edit = Robolectric.buildActivity(EditEmailActivity.class, started).setup().get();
        edit.findViewById(R.id.main_btnDelete).performClick();
        yes();
        SettingsHost.await("the e-mail deleted", edit::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        shadowOf(list).receiveResult(started, Activity.RESULT_OK, null);
        SettingsHost.await("the list without it", () -> email(ADDED) == null);
        assertTrue(email(SEED).primary);
    }
}
