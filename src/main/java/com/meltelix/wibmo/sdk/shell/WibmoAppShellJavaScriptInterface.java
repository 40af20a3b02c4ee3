/*
 * Exposes Java methods to a WebView page as a JavaScript bridge. Most methods take the name of a
 * page callback, collect data such as a picked contact, the location fix, session details or the
 * device serial, and return it through callJavaScript, which runs the callback on the WebView's
 * thread. lastMethodName is shared state across calls: pickMobileNumber stores it, and the host
 * later forwards the picker's result to onActivityResult, which reads it, so any bridge call in
 * between replaces the target. getValidatedCustomerInfo posts to the server on an io thread, then
 * answers the page on the main thread with session data plus a hash from the server.
 */
package com.meltelix.wibmo.sdk.shell;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.provider.ContactsContract;
import android.webkit.JavascriptInterface;

import com.meltelix.wibmo.core.WibmoException;
import com.meltelix.wibmo.core.android.base.WibmoNonLoggedinActivity;
import com.meltelix.wibmo.core.android.LocationTracker;
import com.meltelix.wibmo.core.android.UiUtils;
import com.meltelix.wibmo.core.android.util.DeviceInfo2;
import com.meltelix.wibmo.core.UserSession;
import com.meltelix.wibmo.core.ServiceApiClient;
import com.meltelix.wibmo.hdfc.R;
import com.meltelix.wibmo.sdk.inapp.InAppShellHepler;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import rx.android.schedulers.AndroidSchedulers;
import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.schedulers.Schedulers;

/**
 * A class that defines the interface the Wibmo sdk call can invoke in javascript
 */
public class WibmoAppShellJavaScriptInterface {
    private static final String TAG = "WibmoAppShellJSInt";
    /**
     * Callback name from the most recent bridge call that takes one; pickMobileNumber depends on
     * it still holding its value when onActivityResult runs later.
     */
    private String lastMethodName;
    private String lastResponseUrl;
    /**
     * Charset for the URLEncoder calls in this class except getGPS, which passes "UTF-8" directly.
     */
    protected static final String charSet = "utf-8";
    /**
     * Supplies the Activity and WebView the bridge works with, and shows error messages through
     * showMsg.
     */
    private InAppShellHepler inAppShellHepler;
    public WibmoAppShellJavaScriptInterface(InAppShellHepler iash)
    {
        inAppShellHepler = iash;
    }

    /**
     * Bridge methods run on a background thread rather than the UI thread, so the title change is
     * posted with runOnUiThread.
     */
    @JavascriptInterface
    public void changeTitle(final String title) {
        final Activity activity = inAppShellHepler.getActivity();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Activities of this type get the title through setActionBarTitle; any other
                // Activity falls back to setTitle.
                if(activity instanceof WibmoNonLoggedinActivity) {
                    ((WibmoNonLoggedinActivity)activity).setActionBarTitle(title);
                } else
                    activity.setTitle(title);
            }
        });
    }

    /**
     * Only the callback name is stored here; the picked number arrives later through
     * onActivityResult, which acts only on request code 1, the code passed to pickContact.
     */
    @JavascriptInterface
    public void pickMobileNumber(String onCompleteMethodName) {
        this.lastMethodName = onCompleteMethodName;
        UiUtils.pickContact(inAppShellHepler.getActivity(), ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE, 1);
    }

    /**
     * Builds a javascript: URL that calls methodName with each String argument as a single-quoted
     * literal, wrapped in try/catch so a script error shows an alert. Example: ("onDone", "it's")
     * gives javascript:try{onDone('it\'s')}catch(error){alert('error: '+error.message);}.
     */
    private void callJavaScript(String methodName, Object ... params) {
        final StringBuilder finalJs = new StringBuilder();
        finalJs.append("javascript:try{");
        finalJs.append(methodName);
        finalJs.append("(");
        // params is null only when a caller passes an explicit null array; calling with no extra
        // arguments gives an empty array and produces methodName().
        if (params != null) {
            int n = params.length;
            for (int i = 0; i < n; i++) {
                Object param = params[i];
                if (param instanceof String) {
                    // Percent signs become %25 because the whole script is loaded as a URL.
                    finalJs.append("'");
                    // escaped so the value cannot end the JS string literal
                    finalJs.append(((String) param).replace("\\", "\\\\").replace("'", "\\'")
                            .replace("\n", "\\n").replace("\r", "\\r").replace("%", "%25"));
                    finalJs.append("'");
                }

                // The comma goes between arguments only, never after the last one.
                if (i < n-1)
                    finalJs.append(",");
            }
        }
        finalJs.append(")}catch(error){alert('error: '+error.message);}");
        // loadUrl must run on the WebView's thread, and callers reach here from bridge threads, so
        // the call is posted to the view.
        inAppShellHepler.getWebView().post(new Runnable() {
            @Override
            public void run() {
                inAppShellHepler.getWebView().loadUrl(finalJs.toString());
            }
        });
    }

    /**
     * Acts only on request code 1 with RESULT_OK; cancellation or other codes leave the page
     * callback uncalled. The contact's name and number go to the stored callback as two raw String
     * arguments.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                try {
                    Map<String, String> contact = UiUtils.readPhoneFromContact(data, inAppShellHepler.getActivity());

                    final StringBuilder finalJs = new StringBuilder();
                    finalJs.append("name=").append(URLEncoder.encode(contact.get("name"), charSet)).append('&');
                    finalJs.append("number=").append(URLEncoder.encode(contact.get("number"), charSet)).append('&');

                    callJavaScript(lastMethodName, contact.get("name"), contact.get("number"));
                } catch (Exception e) {
                    inAppShellHepler.showMsg("We had an error! " + e.getMessage());
                }
            }
        }
    }

    @JavascriptInterface
    public void initGPS()
    {
        LocationTracker.toggleTracking(inAppShellHepler.getActivity());
    }

    /**
     * Passes the callback one url-encoded query string, e.g.
     * gps_lat=12.97&gps_lon=77.59&gps_accuracy=...&gps_date=...&, with every pair ending in &.
     */
    @JavascriptInterface
    public void getGPS(String onCompleteMethodName) {
        try {
            this.lastMethodName = onCompleteMethodName;

            StringBuilder finalJs = new StringBuilder();

            DeviceInfo2 di = DeviceInfo2.getDeviceInfo(inAppShellHepler.getActivity());
            // A gpsTime of zero or less counts as no fix; the callback still runs, but with an
            // empty string.
            if (di.gpsTime > 0) {
                finalJs.append(URLEncoder.encode("gps_lat", "UTF-8")).append("=");
                finalJs.append(URLEncoder.encode("" + di.latitude, "UTF-8")).append("&");

                finalJs.append(URLEncoder.encode("gps_lon","UTF-8")).append("=");
                finalJs.append(URLEncoder.encode("" + di.longitude, "UTF-8")).append("&");

                finalJs.append(URLEncoder.encode("gps_accuracy", "UTF-8")).append("=");
                finalJs.append(URLEncoder.encode((di.accuracy+""), "UTF-8")).append("&");

                finalJs.append(URLEncoder.encode("gps_date", "UTF-8")).append("=");
                finalJs.append(URLEncoder.encode(di.gpsTime+"", "UTF-8")).append("&");

                // postal_code and city are added only when the device info has them, so the page
                // must treat both as optional.
                if (di.postalCode != null) {
                    finalJs.append(URLEncoder.encode("postal_code", "UTF-8")).append("=");
                    finalJs.append(URLEncoder.encode(di.postalCode + "", "UTF-8")).append("&");
                }

                if (di.address != null && di.address.getLocality() != null) {
                    finalJs.append(URLEncoder.encode("city", "UTF-8")).append("=");
                    finalJs.append(URLEncoder.encode(di.address.getLocality() + "", "UTF-8")).append("&");
                }
            }

            callJavaScript(lastMethodName, finalJs.toString());
        } catch (Exception e) {
            inAppShellHepler.showMsg("We had an error! " + e.getMessage());
        }
    }

    /**
     * Each session field is added only when it is not null, while is_loggedin is always appended,
     * so the callback gets at least is_loggedin=true& or is_loggedin=false&.
     */
    @JavascriptInterface
    public void getCustomerInfo(String onCompleteMethodName) {
        try {
            this.lastMethodName = onCompleteMethodName;

            StringBuilder finalJs = new StringBuilder();

            if(UserSession.getPcAccountNumber2() != null)
                finalJs.append("wibmo_account_num=").append(URLEncoder.encode(UserSession.getPcAccountNumber2(), charSet)).append('&');

            if (UserSession.getFullName(inAppShellHepler.getActivity()) != null) {
                finalJs.append("cust_name=").append(URLEncoder.encode(UserSession.getFullName(inAppShellHepler.getActivity()), charSet)).append('&');
            }

            if (UserSession.getDefaultMobile(inAppShellHepler.getActivity()) != null) {
                finalJs.append("cust_mobile_number=").append(URLEncoder.encode(UserSession.getDefaultMobile(inAppShellHepler.getActivity()), charSet)).append('&');
            }

            if (UserSession.getDefaultEmail(inAppShellHepler.getActivity()) != null) {
                finalJs.append("cust_email_id=").append(URLEncoder.encode(UserSession.getDefaultEmail(inAppShellHepler.getActivity()), charSet)).append('&');
            }
            finalJs.append("is_loggedin=").append(URLEncoder.encode(UserSession.isLoggedIn()+"", charSet)).append('&');

            callJavaScript(lastMethodName, finalJs.toString());
        } catch (Exception e) {
            inAppShellHepler.showMsg("We had an error! " + e.getMessage());
        }
    }

    /**
     * Unlike getCustomerInfo, the string built here is not returned to the page; it is posted with
     * merchantId and salt, and the callback runs later with session fields plus message_hash. A
     * null merchantId or salt makes URLEncoder throw, which is reported through showMsg.
     */
    @JavascriptInterface
    public void getValidatedCustomerInfo(String merchantId, String salt, String onCompleteMethodName) {
        try {
            this.lastMethodName = onCompleteMethodName;

            StringBuilder finalJs = new StringBuilder();

            if(UserSession.getPcAccountNumber2() != null)
                finalJs.append("wibmo_account_num=").append(URLEncoder.encode(UserSession.getPcAccountNumber2(), charSet)).append('&');

            if (UserSession.getFullName(inAppShellHepler.getActivity()) != null) {
                finalJs.append("cust_name=").append(URLEncoder.encode(UserSession.getFullName(inAppShellHepler.getActivity()), charSet)).append('&');
            }

            if (UserSession.getDefaultMobile(inAppShellHepler.getActivity()) != null) {
                finalJs.append("cust_mobile_number=").append(URLEncoder.encode(UserSession.getDefaultMobile(inAppShellHepler.getActivity()), charSet)).append('&');
            }

            if (UserSession.getDefaultEmail(inAppShellHepler.getActivity()) != null) {
                finalJs.append("cust_email_id=").append(URLEncoder.encode(UserSession.getDefaultEmail(inAppShellHepler.getActivity()), charSet)).append('&');
            }
            finalJs.append("merchantId=").append(URLEncoder.encode(merchantId, charSet)).append('&');
            finalJs.append("salt=").append(URLEncoder.encode(salt, charSet)).append('&');

            doValidatedCustomerInfo(finalJs.toString());
        } catch (Exception e) {
            inAppShellHepler.showMsg("We had an error! " + e.getMessage());
        }
    }

    @JavascriptInterface
    public void goToManageCards(){
        UiUtils.openManageCards(inAppShellHepler.getActivity());
    }

    /**
     * methodName is copied now so the asynchronous reply reaches this call's callback even if
     * another bridge call changes lastMethodName before the server answers.
     */
    private void doValidatedCustomerInfo(final String postData){
        final Activity activity = inAppShellHepler.getActivity();
        final String methodName = lastMethodName;
        Observable<String> msgHashObservable = Observable.create(new Observable.OnSubscribe<String>() {
            @Override
            public void call(Subscriber<? super String> subscriber) {
                try {

                    RequestBody body = RequestBody.create(MediaType.parse("application/x-www-form-urlencoded"), postData.getBytes(charSet));
                    // The URL is the configured API base plus in/<program
                    // id>/iap/shell/generateHashForCustomerInfo, sent with the session's user id
                    // and auth token headers.
                    Request request = new Request.Builder()
                            .url(activity.getString(R.string.api_url_to_post) + "in/" + UserSession.getProgramIdValue() + "/iap/shell/generateHashForCustomerInfo")
                            .method("POST", body)
                            .header("X-Auth-UID", UserSession.getUserId())
                            .header("X-Auth-Token", UserSession.getAuthToken())
                            .header("cache-control", "no-cache")
                            .build();

                    OkHttpClient client = ServiceApiClient.getClient();
                    // execute() blocks until the response arrives, which is why the observable is
                    // subscribed on the io scheduler.
                    String response = client.newCall(request).execute().body().string();

                    JsonObject resObj;
                    // Any parse failure, including a non-object response failing the JsonObject
                    // cast, is turned into one IOException.
                    try {
                        JsonParser jp = ServiceApiClient.getJsonParser();
                        resObj = (JsonObject) jp.parseString(response);

                    } catch (Exception e) {
                        throw new IOException("Unable to decode json.. Bad response from server!");
                    }

                    // A missing or null msgHash counts as failure; the server's error field
                    // becomes the WibmoException message and is passed to onError.
                    String s = ServiceApiClient.getGson().fromJson(resObj.get("msgHash"), String.class);
                    if(s == null)
                        throw new WibmoException(ServiceApiClient.getGson().fromJson(resObj.get("error"), String.class));

                    subscriber.onNext(s);
                } catch(Throwable t){
                    subscriber.onError(t);
                } finally {
                    subscriber.onCompleted();
                }
            }
        });

        // The dialog is shown before subscribing and is dismissed in onError or at the end of
        // onNext; onCompleted does nothing.
        final ProgressDialog dialog = UiUtils.showProgressDialog(activity, "", activity.getString(R.string.label_progress_wait));
        // The request runs on an io thread and the results are delivered on the main thread, where
        // the dialog and the error handling run.
        msgHashObservable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<String>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        if(dialog != null)
                            dialog.dismiss();
                        UiUtils.handleError(activity, e, true);
                    }

                    @Override
                    public void onNext(String response) {
                        try {
                            // The reply is rebuilt from the session rather than from postData, so
                            // merchantId and salt are not passed back to the page.
                            StringBuilder sb = new StringBuilder();
                            if(UserSession.getPcAccountNumber2() != null)
                                sb.append("wibmo_account_num=").append(URLEncoder.encode(UserSession.getPcAccountNumber2(), charSet)).append('&');

                            if (UserSession.getFullName(inAppShellHepler.getActivity()) != null) {
                                sb.append("cust_name=").append(URLEncoder.encode(UserSession.getFullName(inAppShellHepler.getActivity()), charSet)).append('&');
                            }
                            if (UserSession.getDefaultMobile(inAppShellHepler.getActivity()) != null) {
                                sb.append("cust_mobile_number=").append(URLEncoder.encode(UserSession.getDefaultMobile(inAppShellHepler.getActivity()), charSet)).append('&');
                            }
                            if (UserSession.getDefaultEmail(inAppShellHepler.getActivity()) != null) {
                                sb.append("cust_email_id=").append(URLEncoder.encode(UserSession.getDefaultEmail(inAppShellHepler.getActivity()), charSet)).append('&');
                            }
                            // The hash from the server is url-encoded like the other fields before
                            // it is added.
                            if (response != null) {
                                sb.append("message_hash=").append(URLEncoder.encode(response, charSet)).append('&');
                            }
                            sb.append("is_loggedin=").append(URLEncoder.encode(UserSession.isLoggedIn()+"", charSet)).append('&');
                            callJavaScript(methodName, sb.toString());
                        } catch(Exception e){
                        }

                        // Dismissed after the callback is posted, whether or not building the
                        // string threw.
                        if(dialog != null)
                            dialog.dismiss();
                    }
                });
    }

    /**
     * deviceSerial is passed as one String argument; if it is null, callJavaScript writes no
     * literal and the callback is called with no arguments.
     */
    @JavascriptInterface
    public void getIMEINumber(String onCompleteMethodName) {
        try {
            this.lastMethodName = onCompleteMethodName;

            DeviceInfo2 di = DeviceInfo2.getDeviceInfo(inAppShellHepler.getActivity());
            callJavaScript(lastMethodName, di.deviceSerial);
        } catch (Exception e) {
            inAppShellHepler.showMsg("We had an error! " + e.getMessage());
        }
    }
}
