package com.meltelix.wibmo.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.content.Context;
import android.content.SyncResult;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.meltelix.wibmo.contacts.synchandler.SyncAdapter;
import com.meltelix.wibmo.hdfc.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The system's sync of the recharge account copies each phone contact with a "recharge" action row. */
@RunWith(RobolectricTestRunner.class)
public class RechargeContactsSyncTest {

    @Test
    public void syncAddsOneRechargeRowPerNumberUnderTheAppsAccount() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(ContactsTable.class, ContactsContract.AUTHORITY);
        ContactsTable.addPhoneContact(context, "Ravi Kumar", "98450 12345");
        ContactsTable.addPhoneContact(context, "Short Code", "12345"); // too short to recharge

        String type = context.getString(R.string.account_type_recharge);
        SyncAdapter adapter = new SyncAdapter(context);
        for (int i = 0; i < 2; i++) { // a second sync finds the row already there
            adapter.onPerformSync(new Account("wibmoContact", type), new Bundle(), ContactsContract.AUTHORITY, null, new SyncResult());
        }

        try (Cursor c = context.getContentResolver().query(Data.CONTENT_URI, new String[]{Data.DATA1, RawContacts.ACCOUNT_NAME, RawContacts.ACCOUNT_TYPE, Data.DISPLAY_NAME},
                Data.MIMETYPE + "=?", new String[]{context.getString(R.string.mime_type_recharge_action)}, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertTrue(c.getString(0), c.getString(0).startsWith(context.getString(R.string.label_contact_recharge_action) + " 9845012345 "));
            assertEquals("wibmoContact", c.getString(1));
            assertEquals(type, c.getString(2));
            assertEquals("Ravi Kumar", c.getString(3));
        }
    }
}
