/*
 * Copies phone numbers from the device contacts into separate raw contacts under a recharge
 * account, and can remove such contacts again. syncRechargeContacts reads the recharge-action rows
 * already stored, turns each back into a bare number and hands that list to addRechargeContacts.
 * addRechargeContacts then scans phone and recharge rows and inserts one raw contact, with phone,
 * name and recharge-action rows, for each usable number not yet in the list. The recharge-action
 * text is written and parsed in the same label, number, sub label layout, so the two must change
 * together. Failures go to Bugsnag and are not rethrown.
 */
package com.meltelix.wibmo.contacts;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.bugsnag.android.Bugsnag;
import com.meltelix.wibmo.core.ServiceApiClient;
import com.meltelix.wibmo.hdfc.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public final class ContactsManager {
	private static String logTag = ContactsManager.class.getSimpleName();
	/**
	 * Deletes the aggregated contacts behind data rows of one custom MIME type when they report no
	 * phone number; runs after the account removal in removeAccount2.
	 */
	private static void deleteUnlinkedContacts(final Context context){
		Cursor cursor = null;
		try {
			ContentResolver contentResolver = context.getContentResolver();
			cursor = contentResolver.query(Data.CONTENT_URI,
                    null, 
                    Data.MIMETYPE + "=?", 
                    new String[] { "vnd.android.cursor.item/com.wibmo.profile" }, 
                    null);

			if ( null != cursor && cursor.moveToFirst() ) {
				while ( true ) {

					String lookupKey = null, contactId = null, contactName = null;
					String DISPLAY_NAME = ContactsContract.Contacts.DISPLAY_NAME;
					String HAS_PHONE_NUMBER = ContactsContract.Contacts.HAS_PHONE_NUMBER;

					contactId = cursor.getString(cursor.getColumnIndex( BaseColumns._ID ));
					contactName = cursor.getString(cursor.getColumnIndex( DISPLAY_NAME ));

					int hasPhoneNumber = cursor.getInt(cursor.getColumnIndex( HAS_PHONE_NUMBER ));
					// Deleting through the lookup URI removes the whole aggregated contact, not
					// just the matched data row.
					if ( hasPhoneNumber <= 0 ) {
						lookupKey = cursor.getString(cursor.getColumnIndex( ContactsContract.Contacts.LOOKUP_KEY ));
						Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, lookupKey);
						context.getContentResolver().delete(uri, null, null);
					}
					if ( false == cursor.moveToNext() )
						break;
				}
			}
		} catch ( Throwable t ){
			// Any failure, including a missing column, is reported and stops the loop; contacts
			// deleted before it stay deleted.
			Bugsnag.notify(t);
		} finally {
			if ( null != cursor )
				cursor.close();
		}
	}
	
	/**
	 * addedNumbers holds numbers that already have a recharge contact; null means none, and the
	 * list is then created on first insert.
	 */
	private static void addRechargeContacts(Context context, ArrayList addedNumbers){
		String columns[] = new String[] { BaseColumns._ID, Data.DISPLAY_NAME, Data.DATA1, Data.MIMETYPE };
		ContentResolver contentResolver = context.getContentResolver();
		Cursor cursor = null;
		
		// Outside production mode, each run appends one timestamped line to ContactsSyncLog.txt in
		// the external storage root; append mode keeps earlier runs.
		if(!ServiceApiClient.isProductionMode(context)){
			File logSyncFile = new File(Environment.getExternalStorageDirectory(), "ContactsSyncLog.txt");
		    try {
		    	if(!logSyncFile.exists()){
			        logSyncFile.createNewFile();
		    	}
		        
		        String timestamp = new SimpleDateFormat("MMM dd,yyyy HH:mm").format(new Date(System.currentTimeMillis()));
		        byte[] logString = ("Contacts synced at: " + timestamp).getBytes();
		        
		        FileOutputStream out = null;
		        try {
		        	out = new FileOutputStream(logSyncFile, true);
		        	out.write(logString);
		        	byte[] line = System.getProperty("line.separator").getBytes();
		        	out.write(line);
		        	out.flush();
		        } finally {
		        	if (null != out) {
		        		out.close();
		        	}
		        }
		    } catch (FileNotFoundException e) {
		    	// A failed log entry does not stop the sync.
			}
		    catch (IOException e) {
		    	// A failed log entry does not stop the sync.
			}
		}
		
		try {
			// Rows are ordered by the primary sort key, so when two contacts share a number the
			// one sorting first gets the recharge contact and later ones are skipped as
			// duplicates.
			cursor = contentResolver.query(Data.CONTENT_URI,
                    columns, 
                    Data.MIMETYPE + "=? OR " + Data.MIMETYPE + "=? OR "+ Data.MIMETYPE + "=?", 
                    new String[] { Phone.CONTENT_ITEM_TYPE, context.getString(R.string.mime_type_recharge_action) }, 
                    Data.SORT_KEY_PRIMARY + " ASC");
			
			if ( null != cursor && cursor.moveToFirst() ) {
				while ( true ) {
					
					ArrayList<ContentProviderOperation> operations;
					Uri contentUri;
					int rawContactInsertIndex = 0, position = 0;
					String dataString = null;
					
					// These two reads only move position forward, so DATA1 and MIMETYPE come from
					// columns 2 and 3.
					cursor.getInt(position++);
					cursor.getString(position++);
					String accessPhoneNumber = cursor.getString(position++);
					String mimeType = cursor.getString(position++);
					
					if(accessPhoneNumber.startsWith(context.getString(R.string.label_contact_recharge_action))){
						// With the layout label, space, number, space, sub label, the start skips
						// the label and its space and the end stops at the space before the sub
						// label; for a 3-character label and number 9876543210, sub label at index
						// 15 gives substring(4, 14) = 9876543210.
						accessPhoneNumber = accessPhoneNumber.substring(context.getString(R.string.label_contact_recharge_action).length() + 1, 
								accessPhoneNumber.indexOf(context.getString(R.string.label_contact_recharge_action_sub))-1);
						dataString = accessPhoneNumber;
					}else{
						// Only spaces are removed, so 98765 43210 becomes 9876543210 while hyphens
						// or other separators stay.
						dataString = accessPhoneNumber.replace(" ", "");
					}
					// Numbers shorter than ten characters or with a non-digit second character are skipped.
					if(cursor.getInt(0) != -1 && (null == addedNumbers || !addedNumbers.contains(dataString))
							&& !((dataString.length() < 10) || (dataString.length() >= 10 && !Character.isDigit(dataString.charAt(1))))){
						
						if(null == addedNumbers){
							addedNumbers = new ArrayList<String>(); 
						}
						// Recording the number here also stops a second row with the same number
						// later in this scan from creating another contact.
						addedNumbers.add(dataString);
						
						String displayName = cursor.getString(1);
						
						operations = new ArrayList<ContentProviderOperation>();
						
						// Add the Recharge Contact Account.
						contentUri = withSyncAdapterFlag(RawContacts.CONTENT_URI);
						// Index 0 is the position of the raw contact insert in the operations
						// list; each data insert back-references it so it gets the raw contact id
						// assigned within the same batch.
						rawContactInsertIndex = 0;
						operations.add(ContentProviderOperation.newInsert(contentUri)
								.withValue(RawContacts.ACCOUNT_NAME, "wibmoContact")
								.withValue(RawContacts.ACCOUNT_TYPE, context.getResources()
										.getString(R.string.account_type_recharge))
								.build());
	
						contentUri = withSyncAdapterFlag(Data.CONTENT_URI);
						operations.add(ContentProviderOperation.newInsert(contentUri)
								.withValueBackReference(Data.RAW_CONTACT_ID, rawContactInsertIndex)
								.withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
								.withValue(Phone.NUMBER, dataString)
								.withValue(Phone.TYPE, Phone.TYPE_MOBILE)
								.build());
	
						operations.add(ContentProviderOperation.newInsert(contentUri)
								.withValueBackReference(Data.RAW_CONTACT_ID, rawContactInsertIndex)
								.withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
								.withValue(StructuredName.DISPLAY_NAME, displayName)
								.build());

						// This row is written as label, number, sub label and app name separated
						// by spaces, which is exactly what syncRechargeContacts and the parsing
						// above read back.
						operations.add(ContentProviderOperation.newInsert(contentUri)
								.withValueBackReference(Data.RAW_CONTACT_ID, rawContactInsertIndex)
								.withValue(Data.MIMETYPE, context.getString(R.string.mime_type_recharge_action))
								.withValue(Data.DATA1,  context.getString(R.string.label_contact_recharge_action) + " "+ dataString
										+ " " + context.getString(R.string.label_contact_recharge_action_sub) +" "
										+  context.getString(com.telrovan.R.string.app_name))
								.build());
	
						try {
							// Each contact is applied as its own batch, so one failing batch is
							// reported and the scan moves on to the next row.
							context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operations);
						} catch ( Exception e ) {
							Bugsnag.notify(e);
						}
					}
					
					// Ends at the last row or when the cursor cannot advance.
					if ( cursor.isLast() || (false == cursor.moveToNext() ) )
						break;
				}
			}
		} catch ( Throwable t ){
			Bugsnag.notify(t);
		} finally {
			if ( null != cursor )
				cursor.close();
		}
	}
	
	/**
	 * Collects the numbers of existing recharge-action rows and passes them to addRechargeContacts
	 * so they are not inserted again; with no rows or a null cursor it passes null.
	 */
	public static void syncRechargeContacts(Context context){
		ContentResolver contentResolver = context.getContentResolver();
		Cursor cursor = null;
		ArrayList rechargeNumbers = new ArrayList();
		String rechargeActionLabel = context.getString(R.string.label_contact_recharge_action);
		try {
			final String[] PROJECTION =
				new String[] {
					Data._ID,
					Data.DISPLAY_NAME,
					Data.DATA1,
					Data.MIMETYPE
			};
			
			final String SELECTION = Data.MIMETYPE + "=?";
	
			cursor = contentResolver.query(Data.CONTENT_URI, PROJECTION,
					SELECTION, 
					new String[]{context.getString(R.string.mime_type_recharge_action)}, null);

			if ( null != cursor && cursor.moveToFirst() ) {
				while ( true ) {
					StringBuilder buffer = new StringBuilder();
					buffer.append(cursor.getString(1))
						.append("///")
						.append(cursor.getString(2));
					String phoneNumber = cursor.getString(2);
					// Text in the recharge layout is cut down to the number with the same offsets
					// addRechargeContacts uses; any other text is kept whole.
					if(phoneNumber.startsWith(rechargeActionLabel)){
						
						phoneNumber = phoneNumber.substring(rechargeActionLabel.length() + 1, 
								phoneNumber.indexOf(context.getString(R.string.label_contact_recharge_action_sub))-1);
					}
					rechargeNumbers.add(phoneNumber);
					if(cursor.isLast()){
						break;
					}
					if ( false == (cursor.moveToNext()) )
						break;
				}
				addRechargeContacts(context, rechargeNumbers);
			}else{
				addRechargeContacts(context, null);
			}
		} catch(Throwable t){
			Bugsnag.notify(t);
		}finally{
			if ( null != cursor )
				cursor.close();
		}
	}

	/**
	 * Adds the Contacts provider's caller_is_syncadapter=true parameter so the writes are made as
	 * the sync adapter.
	 */
	private static Uri withSyncAdapterFlag(Uri uri) {
		return uri.buildUpon().appendQueryParameter("caller_is_syncadapter","true").build();
	}

	public static void removeAccount2(final Context context) {
		try {
			final Account account = new Account("wibmoContact", 
					"com.wibmo.sync.contacts");
			AccountManager accountManager = AccountManager.get(context);
			// The callback runs once removal finishes, on the main thread because the handler is
			// null, and deletes contacts whatever result the future carries.
			accountManager.removeAccount(account, 
					new AccountManagerCallback<Boolean>(){
						@Override
						public void run(AccountManagerFuture<Boolean> future) {
							deleteUnlinkedContacts(context);
						}}
					, null);
		}catch(SecurityException se){
			// If the account cannot be removed for lack of permission, contacts are still cleaned
			// up, right away on the calling thread.
			deleteUnlinkedContacts(context);
		}
	}
}
