package com.meltelix.wibmo.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.meltelix.wibmo.core.android.qco.QCOMobileData;
import com.meltelix.wibmo.hdfc.R;
import com.meltelix.wibmo.setting.mobile.AddMobileActivity;
import com.meltelix.wibmo.setting.mobile.EditMobileActivity;
import com.meltelix.wibmo.setting.mobile.ListMobileActivity;
import com.meltelix.wibmo.setting.mobile.VerifyMobileActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.wallet.WalletServer;

/** The account's mobiles: listed, added with the code sent by SMS, verified, their bank changed, made primary, deleted. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class MobilesTest {
    private static final String ADDED = "9000000011";
    private static final String UNVERIFIED = "9000000022";

    private ListMobileActivity list;
    private ListView rows;

    @After
    public void logout() {
        SettingsHost.logout();
    }

    private QCOMobileData row(String number) {
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            QCOMobileData m = (QCOMobileData) rows.getAdapter().getItem(i);
            if (m.mobileNumber.equals(number)) return m;
        }
        return null;
    }

    private android.view.View rowView(String number) {
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            if (((QCOMobileData) rows.getAdapter().getItem(i)).mobileNumber.equals(number)) return rows.getAdapter().getView(i, null, rows);
        }
        throw new AssertionError("no row for " + number);
    }

    /** Runs a screen the list started for a result, then hands its result back to the list. */
    private void backToList(Activity screen, Intent started, String what) throws Exception {
        SettingsHost.await(what, screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        final int before = rows.getAdapter().getCount();
        final android.widget.ListAdapter old = rows.getAdapter();
        shadowOf(list).receiveResult(started, Activity.RESULT_OK, null);
        SettingsHost.await("the list reloaded", () -> rows.getAdapter() != old);
    }

    /** Adds a number from the list's menu with the code the SMS brought, or with a wrong one (it is then left unverified). */
    private void add(final String number, String wrongCode) throws Exception {
        shadowOf(list).clickMenuItem(R.id.menu_new);
        Intent started = SettingsHost.nextStarted(list);
        assertEquals(AddMobileActivity.class.getName(), started.getComponent().getClassName());
        AddMobileActivity screen = Robolectric.buildActivity(AddMobileActivity.class, started).setup().get();
        ((EditText) screen.findViewById(R.id.main_mobile_edit)).setText(number);
        screen.findViewById(R.id.main_askmvc_button).performClick();
        SettingsHost.await("the code sent by SMS", () -> WalletServer.lastCode(number) != null);
        ((EditText) screen.findViewById(R.id.main_mbOtp_edit)).setText(wrongCode != null ? wrongCode : WalletServer.lastCode(number));
        SettingsHost.phone(screen, "mobile-add");
        screen.findViewById(R.id.main_btnSave).performClick();
        backToList(screen, started, "the number added");
    }

    @Test
    public void mobilesAreAddedVerifiedEditedMadePrimaryAndDeleted() throws Exception {
        SettingsHost.login();
        list = Robolectric.buildActivity(ListMobileActivity.class).setup().get();
        rows = list.findViewById(R.id.mobileListView);
        SettingsHost.await("the mobiles", () -> rows.getAdapter() != null && rows.getAdapter().getCount() == 1);
        assertTrue(row(SettingsHost.MOBILE).primary);
        SettingsHost.phone(list, "mobiles");

        add(ADDED, null);
        assertTrue(row(ADDED).verified);
        add(UNVERIFIED, "000"); // a wrong code: the number is added, but not verified
        assertFalse(row(UNVERIFIED).verified);

        // verified from its row: the screen asks for a code by SMS; a wrong code leaves it unverified
        rowView(UNVERIFIED).findViewById(R.id.card_img_primary).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle(); // the dialog hands the click over through the looper
        Intent started = SettingsHost.nextStarted(list);
        assertEquals(VerifyMobileActivity.class.getName(), started.getComponent().getClassName());
        VerifyMobileActivity verify = Robolectric.buildActivity(VerifyMobileActivity.class, started).setup().get();
        SettingsHost.await("the code sent on opening", () -> WalletServer.lastCode(UNVERIFIED) != null);
        ((EditText) verify.findViewById(R.id.main_mbOtp_edit)).setText("000");
        SettingsHost.phone(verify, "mobile-verify");
        verify.findViewById(R.id.main_btnSave).performClick();
        backToList(verify, started, "the wrong code sent");
        assertFalse(row(UNVERIFIED).verified);
        final String earlier = WalletServer.lastCode(UNVERIFIED);
        verify = Robolectric.buildActivity(VerifyMobileActivity.class, started).setup().get();
        SettingsHost.await("a new code", () -> !java.util.Objects.equals(earlier, WalletServer.lastCode(UNVERIFIED)));
        ((EditText) verify.findViewById(R.id.main_mbOtp_edit)).setText(WalletServer.lastCode(UNVERIFIED));
        verify.findViewById(R.id.main_btnSave).performClick();
        backToList(verify, started, "the right code sent");
        assertTrue(row(UNVERIFIED).verified);

        // its default bank: automatic
        rowView(UNVERIFIED).findViewById(R.id.card_img_edit).performClick();
        started = SettingsHost.nextStarted(list);
        EditMobileActivity edit = Robolectric.buildActivity(EditMobileActivity.class, started).setup().get();
        assertEquals(UNVERIFIED, ((TextView) edit.findViewById(R.id.main_mobile_value)).getText().toString());
        ((Spinner) edit.findViewById(R.id.bank_list_spinner)).setSelection(0);
        SettingsHost.phone(edit, "mobile-edit");
        edit.findViewById(R.id.main_btnChangeBank).performClick();
        backToList(edit, started, "the default bank changed");
        assertEquals(list.getString(R.string.label_auto), ((TextView) rowView(UNVERIFIED).findViewById(R.id.linked_bank_name)).getText().toString());

        // made primary, then the seed's number again
        rowView(ADDED).findViewById(R.id.card_img_primary).performClick();
        SettingsHost.await("the added number primary", () -> row(ADDED) != null && row(ADDED).primary);
        rowView(SettingsHost.MOBILE).findViewById(R.id.card_img_primary).performClick();
        SettingsHost.await("the seed number primary again", () -> row(SettingsHost.MOBILE) != null && row(SettingsHost.MOBILE).primary);

        // one deleted from its edit screen, the other from its row
        rowView(UNVERIFIED).findViewById(R.id.card_img_edit).performClick();
        started = SettingsHost.nextStarted(list);
        edit = Robolectric.buildActivity(EditMobileActivity.class, started).setup().get();
        edit.findViewById(R.id.main_btnDelete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        backToList(edit, started, "the number deleted");
        assertEquals(null, row(UNVERIFIED));
        rowView(ADDED).findViewById(R.id.card_img_delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SettingsHost.await("the added number deleted", () -> rows.getAdapter().getCount() == 1);
    }
}
