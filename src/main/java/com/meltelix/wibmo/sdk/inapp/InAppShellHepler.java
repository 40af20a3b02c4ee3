package com.meltelix.wibmo.sdk.inapp;

import android.app.Activity;
import android.content.Intent;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.meltelix.wibmo.sdk.WibmoSDK;
import com.meltelix.wibmo.sdk.WibmoSDKConfig;
import com.meltelix.wibmo.sdk.inapp.pojo.WPayInitRequest;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Lets a web page in the app's shell pay through the in-app payment flow: injectIAP adds the JS
 * object {@code WibmoIAP} with {@code startPay(wPayInitRequestJson, responseUrl)}; the payment's
 * result is posted to that response URL in the same web view as a form.
 */
public class InAppShellHepler {
    private static final String[] RESULT_KEYS = {"ResCode", "ResDesc", "WibmoTxnId", "MerTxnId", "MerAppData",
            "DataPickUpCode", "MsgHash"};

    private Activity activity;
    private WebView webView;
    private int dialogStyle;
    private int toastBackgroundColor;
    private String responseUrl;

    public Activity getActivity() {
        return activity;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public WebView getWebView() {
        return webView;
    }

    public void setWebView(WebView webView) {
        this.webView = webView;
    }

    public void setDialogStyle(int dialogStyle) {
        this.dialogStyle = dialogStyle;
    }

    public void setToastBackgroundColor(int color) {
        this.toastBackgroundColor = color;
    }

    public String getResponseUrl() {
        return responseUrl;
    }

    public void setResponseUrl(String responseUrl) {
        this.responseUrl = responseUrl;
    }

    public void initSDK(String iapPackage, String appPackage, String domain) {
        WibmoSDK.setWibmoIntentActionPackage(iapPackage);
        WibmoSDK.setWibmoAppPackage(appPackage);
        WibmoSDKConfig.setWibmoDomain(domain);
        WibmoSDK.init(activity);
    }

    public void injectIAP() {
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void startPay(final String wPayInitRequestJson, final String url) {
                final WPayInitRequest request = new Gson().fromJson(wPayInitRequestJson, WPayInitRequest.class);
                setResponseUrl(url);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        WibmoSDK.startForInApp(activity, request);
                    }
                });
            }
        }, "WibmoIAP");
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != WibmoSDK.REQUEST_CODE_IAP_PAY || responseUrl == null) {
            return;
        }
        try {
            webView.postUrl(responseUrl, getPostBodyForMerchant(data).getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            showMsg(e.getMessage());
        }
    }

    public void showMsg(String message) {
        Toast toast = Toast.makeText(activity, message, Toast.LENGTH_LONG);
        if (toast.getView() != null) {
            toast.getView().setBackgroundColor(toastBackgroundColor);
        }
        toast.show();
    }

    /** The payment's result extras as a URL-encoded form body (empty without a result). */
    public static String getPostBodyForMerchant(Intent data) throws UnsupportedEncodingException {
        StringBuilder body = new StringBuilder();
        if (data == null) {
            return "";
        }
        for (String key : RESULT_KEYS) {
            String value = data.getStringExtra(key);
            if (value != null) {
                if (body.length() > 0) {
                    body.append('&');
                }
                body.append(URLEncoder.encode(key, "UTF-8")).append('=').append(URLEncoder.encode(value, "UTF-8"));
            }
        }
        return body.toString();
    }
}
