package com.meltelix.wibmo.contacts;

import static org.junit.Assert.assertEquals;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.meltelix.wibmo.contacts.authenticator.AccountAuthenticator;
import com.meltelix.wibmo.contacts.authenticator.AuthenticatorActivity;
import com.meltelix.wibmo.hdfc.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The account the recharge contacts are kept under, added the way the system adds it. */
@RunWith(RobolectricTestRunner.class)
public class RechargeAccountTest {
    @Test
    public void authenticatorAddsTheRechargeAccount() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String type = context.getString(R.string.account_type_recharge);
        Bundle answer = new AccountAuthenticator(context).addAccount(null, type, null, null, null);
        Intent intent = answer.getParcelable(AccountManager.KEY_INTENT);
        assertEquals(AuthenticatorActivity.class.getName(), intent.getComponent().getClassName());

        Activity activity = Robolectric.buildActivity(AuthenticatorActivity.class, intent).create().get();
        assertEquals(Activity.RESULT_OK, org.robolectric.Shadows.shadowOf(activity).getResultCode());
        Account[] accounts = AccountManager.get(context).getAccountsByType(type);
        assertEquals(1, accounts.length);
        assertEquals("wibmoContact", accounts[0].name);
    }
}
