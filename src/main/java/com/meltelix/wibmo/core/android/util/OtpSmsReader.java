/*
 * Finds a one-time password in SMS inbox messages. fetchOtpFromInbox and readOtpFromInbox walk the
 * first rows the inbox provider returns. containsOtpKeyword picks the first received message that
 * mentions an OTP phrase. extractOtp then takes the numeric code from it, using extractTokenAt and
 * isNumeric. isOtpLengthValid checks a code against the configured length resource.
 */
package com.meltelix.wibmo.core.android.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;

import com.bugsnag.android.Bugsnag;
import com.meltelix.wibmo.core.android.UiUtils;
import com.meltelix.wibmo.hdfc.R;

import java.util.ArrayList;
import java.util.List;

/**
 * We need READ_SMS permission
 */
public final class OtpSmsReader {

  /**
   * Matched as case-sensitive substrings by containsOtpKeyword.
   */
  private static List<String> otpKeywords = new ArrayList<String>();

  private static int maxMessages = 6;

  static {
    otpKeywords.add("Onetime password");
    otpKeywords.add("One Time Password");
    otpKeywords.add("(OTP)");
    otpKeywords.add("(DVC)");
    otpKeywords.add(" OTP ");
    otpKeywords.add("Password for Merchant IVR ");
  }

  /**
   * False whenever the auto-send resource is off. Otherwise true only if the code's length equals
   * the configured OTP length, so receivedOtpStr must not be null then.
   */
  public static boolean isOtpLengthValid(Context context, String receivedOtpStr){
    boolean autoFillOtpInFields = context.getResources().getBoolean(R.bool.auto_send_wibmo_otp);
    if(autoFillOtpInFields){
      int otpLength = context.getResources().getInteger(R.integer.wibmo_otp_length);
      if(receivedOtpStr.length() == otpLength){
        return true;
      }else return false;
    }else return false;
  }

  /**
   * Looks for the token after " is ", and only when no further " is " remains, after " use " and
   * then " OTP ". For "Your OTP is 123456. Do not share", startIdx lands on '1' and the token
   * stops at the dot, giving "123456". Each pass moves startIdx past the marker it found. Null is
   * returned once no marker remains.
   */
  public static String extractOtp(String message) {
    int startIdx = 0;
    while(true) {
      int idx = message.indexOf(" is ", startIdx);
      if(idx != -1) {
        startIdx = idx + 4;
      } else {
        idx = message.indexOf(" use ", startIdx);
        if(idx != -1) {
          startIdx = idx + 5;
        } else {
          idx = message.indexOf(" OTP ", startIdx);
          if(idx != -1) {
            startIdx = idx + 5;
          } else {
            return null;
          }
        }
      }
      String extract = extractTokenAt(message, startIdx);
      if(null == extract) {
        continue;
      }
      // Dots are dropped so a code split like "12.34" still parses, as "1234".
      extract = extract.replaceAll("\\.", "");
      if(isNumeric(extract)) {
        return extract;
      }

      // Lets try from the very first
      extract = extractTokenAt(message, 0);
      if(isNumeric(extract)) {
        return extract;
      }
    }
  }


  public static String fetchOtpFromInbox(Context context) {
    if(PermissionUtils.checkPermission(context, Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED) {
      UiUtils.showErrorToast(context, context.getString(R.string.sms_read_permission_missing_msg));
      return null;
    }
    Uri uriSms = Uri.parse("content://sms/inbox");
    Cursor cursor = null;
    try {
      cursor = context.getContentResolver().query(uriSms, null, null, null, null);
      if(null == cursor) {
        Bugsnag.notify(new IllegalStateException("not able to query inbox... got null"));
        return null;
      }
      int c = 0;
      // At most five rows are looked at, and sent rows skipped below still count toward that
      // limit.
      while(cursor.moveToNext() && ((c++) < 5)) {
        // typ: 1 received, 2 ialready sent
        int rec = cursor.getString(cursor.getColumnIndexOrThrow("type")).contains("1") ? 1 : 2;
        if(rec != 1) {
          continue;
        }
        String calledFrom = cursor.getString(cursor.getColumnIndexOrThrow("address"));
        String message = cursor.getString(cursor.getColumnIndexOrThrow("body"));
        msg(context.getString(R.string.label_from) + calledFrom + " : " + message);
        if(containsOtpKeyword(message)) {
          String otp = OtpSmsReader.extractOtp(message);
          if(null != otp) {
            UiUtils.showLongToast(context, String.format(context.getString(R.string.label_we_have_otp), calledFrom));
          }
          // The first message with a keyword ends the search even when no code could be extracted,
          // and the toast appears only when one was found.
          return otp;
        }
      }
    } finally {
      if(null != cursor) {
        cursor.close();
      }
    }
    return null;
  }


  /**
   * Same scan as fetchOtpFromInbox, but it does no permission check of its own and shows its toast
   * whether or not extraction succeeded.
   */
  public static String readOtpFromInbox(Context context){
    Uri uriSms = Uri.parse("content://sms/inbox");
    Cursor cursor = null;
    try {
      cursor = context.getContentResolver().query(uriSms, null, null, null, null);

      if(null == cursor) {
        Bugsnag.notify(new IllegalStateException("not able to query inbox... got null"));
        return null;
      }
      if(null == cursor) {
        return null;
      }
      int c = 0;
      while(cursor.moveToNext() && ((c++) < 5)) {
        // typ: 1 received, 2 ialready sent
        int rec = cursor.getString(cursor.getColumnIndexOrThrow("type")).contains("1") ? 1 : 2;
        if(rec != 1) {
          continue;
        }
        String calledFrom = cursor.getString(cursor.getColumnIndexOrThrow("address"));
        String message = cursor.getString(cursor.getColumnIndexOrThrow("body"));
        msg(context.getString(R.string.label_from) + calledFrom + " : " + message);
        if(containsOtpKeyword(message)) {
          String otp = OtpSmsReader.extractOtp(message);
          UiUtils.showLongToast(context, String.format(context.getString(R.string.label_we_have_read_otp), calledFrom));
          return otp;
        }
      }
    } finally {
      if(null != cursor) {
        cursor.close();
      }
    }
    return null;
  }


  public static boolean containsOtpKeyword(String message) {
    if (null != message) {
      for (int i = 0; i < otpKeywords.size(); i++) {
        if (message.indexOf(otpKeywords.get(i)) != -1) {
          return true;
        }
      }
    }
    return false;
  }



  /**
   * Uses Long.parseLong, so an empty token or one over nineteen digits is rejected, while a
   * leading sign is accepted.
   */
  private static boolean isNumeric(String extract) {
    try {
      Long.parseLong(extract);
      return true;
    } catch(NumberFormatException e) {
      return false;
    }
  }


  /**
   * Returns the text from startIdx up to the nearer following space or dot, or to the end. The
   * search starts at startIdx + 1, so a delimiter sitting at startIdx itself stays in the token.
   */
  private static String extractTokenAt(String message, int startIdx) {

    if(null == message) {
      return null;
    }
    int nextSpace = message.indexOf(" " , startIdx + 1);
    int nextDot = message.indexOf("." , startIdx + 1);
    String extracted = (nextSpace == -1 && nextDot == -1)? message.substring(startIdx) :
        (nextSpace != -1 && nextDot == -1)? message.substring(startIdx, nextSpace) :
            (nextSpace == -1 && nextDot != -1)? message.substring(startIdx, nextDot) :
                (nextSpace < nextDot)? message.substring(startIdx, nextSpace) : message.substring(startIdx, nextDot);
    return extracted;
  }

  // Debug trace; output is discarded.
  private static void msg(String text) {
  }
}
