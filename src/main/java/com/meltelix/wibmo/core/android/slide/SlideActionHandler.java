/*
 * Turns a slide's numeric action id and action data into a screen change. Depending on the id,
 * that is a UiUtils helper call, a direct activity launch with extras, or, for id 25, a
 * KiaskMessenger call. Several ids share the text format "title|target", split at the first pipe
 * into a title extra and a target extra. Only ids 13 and 17 pass the optional slide list url on. A
 * context that is not an Activity is wrapped first, so launches made through it still open.
 */
package com.meltelix.wibmo.core.android.slide;

import android.content.Context;
import android.content.Intent;

import com.meltelix.wibmo.backend.pojo.GpsInfo;
import com.meltelix.wibmo.core.UserSession;
import com.meltelix.wibmo.core.android.DocShellActivity;
import com.meltelix.wibmo.core.android.UiUtils;
import com.meltelix.wibmo.core.android.util.DeviceInfo2;
import com.meltelix.wibmo.sdk.shell.GenericIAPShellActivity;
import com.meltelix.wibmo.setting.AccountQRActivity;
import com.meltelix.wibmo.setting.PromoCodeActivity;
import com.meltelix.wibmo.setting.PromoReferralCodeActivity;
import com.meltelix.wibmo.setting.ReferralCodeActivity;
import com.meltelix.wibmo.wallet.other.NetSafeShellActivity;
import com.meltelix.wibmo.wallet.other.club.PartnerClubWSearchActivityV3;
import com.meltelix.wibmo.wallet.other.dash.DashSubItemsActivity;
import com.telrovan.helper.KiaskData;
import com.telrovan.helper.KiaskIntializer;
import com.telrovan.helper.KiaskMessenger;

public final class SlideActionHandler {

     //the generic method, performs the action configured on a slide
     public static void handleSlideAction(Context activity, int actionId, String actionData, String url) {
          // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK. The
          // wrapper adds it to every intent passed to its startActivity, so the direct launches
          // below need not add it themselves.
          if (!(activity instanceof android.app.Activity)) { // a widget's tap: screens open in a new task
               activity = new android.content.ContextWrapper(activity) {
                    @Override
                    public void startActivity(Intent intent) { super.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); }
               };
          }

          switch (actionId) {
     
               case 1: {
                    
                    //slide action show message is of the form title|url
                    if(actionData == null || actionData.trim().isEmpty()) {
                         return;
                    }
                    
                    // Only the first pipe splits: "Offers|page" gives title "Offers" and url
                    // "page", and "a|b|c" gives title "a" and url "b|c". Text without a pipe
                    // becomes the url with an empty title.
                    int idx = actionData.indexOf("|");
                    
                    String titleToDisplay = "";
                    String urlToLoad = actionData;
                    if(idx != -1) {
                         titleToDisplay = actionData.substring(0, idx);
                         urlToLoad = actionData.substring(idx + 1);
                    }

                    Intent myIntent = new Intent(activity, DocShellActivity.class);
                    // This launch adds FLAG_ACTIVITY_NEW_TASK whatever kind of context was passed.
                    myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    myIntent.putExtra("title", titleToDisplay);
                    myIntent.putExtra("urlToLoad", urlToLoad);
                    
                    activity.startActivity(myIntent);
               }
                    
                    break;

               case 2:
                    // Ids 2 to 7, 9, 11, 12, 14 and 18 hand only the context to a UiUtils helper;
                    // what each one opens is decided there.
                    UiUtils.showQr(activity);
                    break;
                    
               case 3:
                    UiUtils.openLoadMoney(activity);
                    break;
                    
               case 4:
                    UiUtils.openSendMoney(activity);
                    break;

               case 5:
                    UiUtils.openBillpay(activity);
                    break;
                    
               case 6:
                    UiUtils.openPartnerClub(activity);
                    break;
                    
               case 7: {
                    UiUtils.openOfferConfirm(activity);
               }
                    break;
               case 8: {
                    // The action data goes to openLink as it is, null included.
                    UiUtils.openLink(activity, actionData);
                    break;
               }
               
               case 9:
                    UiUtils.openAccountCard(activity);
                    break;
                    
               case 10: {
                    
                    //slide action app_store message is of the form title|url
                    if(actionData == null) {
                         return;
                    }
                    // Only the part after the first pipe is used as the app store id: "Shop|id"
                    // gives "id", and a string without a pipe is used whole. An empty string is
                    // not rejected here.
                    int idx = actionData.indexOf("|");
                    
                    String appStoreIdToLoad = actionData;
                    if(idx != -1) {
                         appStoreIdToLoad = actionData.substring(idx + 1);
                    }
                    
                    UiUtils.openAppOrStore(activity, appStoreIdToLoad);
               }
                    break;
                    
               case 11: {
                    UiUtils.openOffer(activity);
               }
                    break;

               case 12: {
                    UiUtils.openMVisaMerchantHome(activity);
               }
                    break;
                    
               case 13:
               {  
                    
                    // The intent is built before parsing, so null data still opens this screen.
                    Intent myIntent = new Intent(activity, PartnerClubWSearchActivityV3.class);
                    
                    //slide action show message is of the form title|url
                    int idx = actionData == null ? -1 : actionData.indexOf("|");

                    if(idx != -1) {
                         myIntent.putExtra("categorytitle", actionData.substring(0, idx));
                         myIntent.putExtra("url_to_use", actionData.substring(idx + 1));        
                    }
                    else {
                         myIntent.putExtra("url_to_use", actionData);
                         myIntent.putExtra("categorytitle", "");
                    }
                    
                    // Only a non-null url adds slide_json_url; taps from SlideFragment pass null,
                    // so there it is never set.
                    if(url != null) {
                         myIntent.putExtra("slide_json_url", url);                
                    }
                    
                    activity.startActivity(myIntent);
               }
                    
                    break;
               case 14:
                    UiUtils.openAccountHistory(activity);
                    break;
               case 15:
                    // Opens NetSafeShellActivity with no extras; action data and url are ignored.
                    Intent webviewIntent = new Intent(activity, NetSafeShellActivity.class);
                    activity.startActivity(webviewIntent);
                    break;
                    
               case 16:
               {
                    //slide action show message is of the form title|url
                    if(actionData == null || actionData.trim().isEmpty()) {
                         return;
                    }
                    
                    Intent myIntent = new Intent(activity, GenericIAPShellActivity.class);
                    
                    //slide action show message is of the form title|url
                    int idx = actionData.indexOf("|");
     
                    if(idx != -1) {
                         myIntent.putExtra("page_title", actionData.substring(0, idx));
                         myIntent.putExtra("url_to_post", actionData.substring(idx + 1));     
                    }
                    else {
                         myIntent.putExtra("url_to_post", actionData);
                         myIntent.putExtra("page_title", "");    
                    }
                    
                    // These extras are the strings "false" and "true", not booleans. Ids 16 and 19
                    // differ only in use_load_url, which is "false" here.
                    myIntent.putExtra("use_load_url", "false");
                    myIntent.putExtra("on_back_go_back_on_webview", "true");
                    activity.startActivity(myIntent);
               }
                    
                    break;
               case 17:
               {
                    //slide action show message is of the form title|url
                    if(actionData == null || actionData.trim().isEmpty()) {
                         return;
                    }

                    Intent myIntent = new Intent(activity, DashSubItemsActivity.class);
                    
                    //slide action show message is of the form title|url
                    int idx = actionData.indexOf("|");
                    
                    if(idx != -1) {
                         myIntent.putExtra("categorytitle", actionData.substring(0, idx));
                         myIntent.putExtra("url_to_use", actionData.substring(idx + 1));        
                    }
                    else {
                         myIntent.putExtra("url_to_use", actionData);
                         myIntent.putExtra("categorytitle", "");
                    }
                    
                    if(url != null) {
                         myIntent.putExtra("slide_json_url", url);                
                    }

                    activity.startActivity(myIntent);
               }
                    
                    break;
               case 18:
                    UiUtils.openManageCards(activity);
                    break;
               case 19:
               {
                    //slide action show message is of the form title|url
                    if(actionData == null || actionData.trim().isEmpty()) {
                         return;
                    }
                    
                    Intent myIntent = new Intent(activity, GenericIAPShellActivity.class);
                    
                    //slide action show message is of the form title|url
                    int idx = actionData.indexOf("|");
                    
                    if(idx != -1) {
                         myIntent.putExtra("page_title", actionData.substring(0, idx));
                         myIntent.putExtra("url_to_post", actionData.substring(idx + 1));     
                    }
                    else {
                         myIntent.putExtra("url_to_post", actionData);
                         myIntent.putExtra("page_title", "");    
                    }
                    
                    // The only difference from id 16 is that use_load_url is "true".
                    myIntent.putExtra("use_load_url", "true");
                    myIntent.putExtra("on_back_go_back_on_webview", "true");
                    
                    activity.startActivity(myIntent);
               }   
                    break;
               case 20:
               {
                    // Ids 20 to 23 each open one settings screen with no extras.
                    Intent referralCodeIntent = new Intent(activity, PromoReferralCodeActivity.class);
                    activity.startActivity(referralCodeIntent);
               }
                    break;
               case 21:
            	   {
                    Intent promoCodeIntent = new Intent(activity, PromoCodeActivity.class);
                    activity.startActivity(promoCodeIntent);
               }
            	   	break;
               case 22:
            	   {
                    Intent referralCodeIntent = new Intent(activity, ReferralCodeActivity.class);
                    activity.startActivity(referralCodeIntent);
            	   }
                    	break;
               case 23:
            	   {
                    Intent accountQrIntent = new Intent(activity, AccountQRActivity.class);
                    activity.startActivity(accountQrIntent);
            	   }
                    	break;
              case 25:
            	  {
            	  	  // Login status comes from the KiaskData instance built on KiaskIntializer's
            	  	  // context, not on the passed context. When it reports false, user attributes
            	  	  // are set and the user is then registered; when true, only showBusiness is
            	  	  // called.
            	  	  if(!KiaskData.getInstance(KiaskIntializer.getContext()).getLoginStatus()){
            		  String name;
            		  String emailId;
            		  String phoneNumber;
            		  String profilePicUri;
            		  // Latitude and longitude start as empty strings, so a failed location lookup
            		  // still passes strings, not null.
            		  String latitude="";
            		  String longitude="";
            		  
            		  
            		  name =  UserSession.getFullName(activity);
            		  emailId = UserSession.getDefaultEmail(activity);
            		  phoneNumber = UserSession.getDefaultMobile(activity);
            		  // Any exception from the location lookup or from reading the coordinates
            		  // leaves both values as "".
            		  try{
            			   GpsInfo gps = DeviceInfo2.getGpsInfo(activity);
                           latitude = String.valueOf (gps.getLatitude());
                           longitude = String.valueOf(gps.getLongitude());
            		  }catch(Exception e){
            			  // location unavailable, coordinates stay empty
            		  }
            		  
            		  
            		  // The pic uri is read twice, once to test for null and once to convert. A
            		  // failure while converting sends null rather than ending the action.
            		  if(UserSession.getUserPicUri(activity)!=null){
            			  try{
            				  profilePicUri = String.valueOf(UserSession.getUserPicUri(activity));  
            			  }catch(Exception e){
            				  profilePicUri = null ;
            			  }
            			 
                    	  
                      }else{
                    	  profilePicUri = null ;
                      }
            		  
                     // For custom Attributes Passed gps Lat and gps Long as Attribute
                      KiaskMessenger.getInstance().setUserAttributes(name,
                      														phoneNumber,
                      														emailId,
                      														profilePicUri,
                      														latitude,
                      														longitude);
                  	// Attributes are set before registerUserWithUserId is called, with the account
                  	// number from UserSession used as the user id.
                  	String pcAccountNumber= UserSession.getPcAccountNumber2() ;
                  	KiaskMessenger.getInstance().registerUserWithUserId(pcAccountNumber);
            	  }else{
            		  KiaskMessenger.getInstance().showBusiness();
            	  }
            	  
            	  }
            	  
            	  break;  
          }
     }
      
}
