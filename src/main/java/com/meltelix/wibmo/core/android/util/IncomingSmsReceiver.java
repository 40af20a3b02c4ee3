/*
 * Receives incoming SMS broadcasts and joins the PDU parts into one message per sender. When the
 * text passes the OTP keyword check, it shows a toast naming the sender and hands the number and
 * text to the SmsAction listener, then runs it. The listener is fixed at construction and is
 * called in the order phone number, message, action.
 */
package com.meltelix.wibmo.core.android.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;

import com.meltelix.wibmo.core.android.UiUtils;
import com.meltelix.wibmo.hdfc.R;

public class IncomingSmsReceiver extends BroadcastReceiver {	
	 
	private SmsManager smsManager = null; 
	private SmsAction listener; 
	
	public IncomingSmsReceiver(SmsAction listener) { 
	     super();   
	     smsManager = SmsManager.getDefault(); 
	     this.listener = listener;
	} 
	 
	@Override
	public void onReceive(Context context, Intent intent) {  
		final Bundle bundle = intent.getExtras();
		if (bundle != null) {
			String senderNum = null;
			String message = null;
			// Any exception inside, such as a missing or malformed pdus extra or a failing
			// listener, is caught and dropped, so a bad broadcast ends silently.
			try {
				final Object[] pdusObj = (Object[])bundle.get("pdus");
				new StringBuilder("pdusObj len: ").append(pdusObj.length);
				// Consecutive parts from the same sender are appended, and a part from a different
				// sender starts over. So for parts A1, A2, B1, only B1 with sender B is kept.
				for (int i= 0; i < pdusObj.length; i++) {
					SmsMessage currentMessage = SmsMessage.createFromPdu((byte[])pdusObj[i]);
					String phoneNumber = currentMessage.getDisplayOriginatingAddress();
					if ( senderNum == null || !senderNum.equals(phoneNumber) ) {
						senderNum = phoneNumber;
						message = currentMessage.getDisplayMessageBody();
					} else {
						message += currentMessage.getDisplayMessageBody(); 
					}
				}
				if ( OtpSmsReader.containsOtpKeyword(message) ) {
					UiUtils.showLongToast(context, String.format(context.getString(R.string.label_we_have_sms), senderNum));
					listener.setPhoneNumber(senderNum);
					listener.setMessage(message);
					listener.runAction();
				}
			} catch (Exception e) { new StringBuilder("Exception smsReceiver").append(e); } 
		}
	}
}
