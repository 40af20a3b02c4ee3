/*
 * Hosts a web page inside a WebView for a logged-in user and opens it with a form built from the
 * user's session. onCreate reads intent extras for the target URL, page title, GET-or-POST mode
 * and back-key behaviour, inflates the layout, then calls setupWebView and setupSettings. It then
 * either restores a saved WebView or builds a URL-encoded body and sends it through postInWebView.
 * setupWebView wires the page clients, the in-app helper and the "WibmoApp" JavaScript bridge;
 * launched-activity results go back to the helper or the bridge by request code.
 * onSaveInstanceState stores the helper's responseUrl and the WebView state, and onCreate uses
 * them to restore the page instead of posting again.
 */
package com.meltelix.wibmo.sdk.shell;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.bugsnag.android.Bugsnag;
import com.meltelix.wibmo.core.android.base.WibmoLoggedinNonTopLevelActivity;
import com.meltelix.wibmo.core.android.UiUtils;
import com.meltelix.wibmo.core.android.ui.SslErrorDialog;
import com.meltelix.wibmo.core.android.util.ErrorDialogHelper;
import com.meltelix.wibmo.core.UserSession;
import com.meltelix.wibmo.core.ServiceApiClient;
import com.meltelix.wibmo.hdfc.R;
import com.meltelix.wibmo.sdk.inapp.InAppShellHepler;

import java.net.URLEncoder;

/**
 * Generic IAPShell Activity.
 */
public class GenericIAPShellActivity extends WibmoLoggedinNonTopLevelActivity {

    private static final String TAG = "GenericIAPShell";
    /**
     * Read only in setupWebView: when true, the helper injects its script and the JavaScript
     * bridge is exposed as "WibmoApp"; it must be set before onCreate runs to have any effect.
     */
    protected boolean injectIAP = true;

    /**
     * Set from the "on_back_go_back_on_webview" extra; when true, back first walks the WebView
     * history and only reaches the double-press exit once there is no page to go back to.
     */
    protected boolean onBackGoBackOnWebView = false;


    /**
     * Set by the first back press and cleared by a runnable two seconds later; a second press
     * while it is still set finishes the activity.
     */
    protected boolean doubleBackToExitPressedOnce;

    /**
     * Created in setupWebView; onSaveInstanceState and onCreate read and restore its responseUrl
     * across activity recreation.
     */
    private InAppShellHepler inAppShellHepler;

    public WebView webView;

    private WibmoAppShellJavaScriptInterface wibmoAppShellJavaScriptInterface;

    /**
     * Applied by setupSettings, which onCreate calls only after setupWebView succeeds, so changes
     * must be made before onCreate.
     */
    public boolean supportZoom = true;
    public boolean builtInZoomControls = true;


    /**
     * Charset passed to URLEncoder for the form keys and values.
     */
    public static final String charSet = "utf-8";
    /**
     * Form body built in onCreate as key=value pairs, each followed by '&', for example
     * "restrict_payment=true&"; it stays null when the page is restored from saved state, and no
     * request is sent in that case.
     */
    public StringBuilder postData;

    /**
     * Sends the first request: a POST of postData's bytes to urlToPost, or a plain GET when
     * useLoadUrl is set, in which case postData is ignored.
     */
    protected void postInWebView() {
        if (!useLoadUrl) {


            internalLogger.d(TAG, "web posting to " + urlToPost);
            internalLogger.d(TAG, "PostData : " + postData.toString());
            // URLEncoder output is plain ASCII, so the default-charset getBytes gives the same
            // bytes as the encoded text.
            webView.postUrl(urlToPost, postData.toString().getBytes());

        } else {
            internalLogger.d(TAG, "web loading[get] to " + urlToPost);
            webView.loadUrl(urlToPost);
        }

    }

    /**
     * Default target, replaced in onCreate only when the "url_to_post" extra is present.
     */
    protected String urlToPost = "https://wallet.dev.example/rechargeSample/";

    /**
     * Only the exact extra value "true" selects GET; any other value, or no extra, selects POST.
     */
    protected boolean useLoadUrl = false;

    /**
     * Overridable layout hook; setupWebView looks the WebView up by id in whatever layout is set
     * here and finishes the activity if it is absent.
     */
    protected void loadContent() {
        setContentView(R.layout.activity_generic_iap_shell);
    }

    @Override
    public void onBackPressed() {
        if (onBackGoBackOnWebView) {
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                // History is exhausted, so this falls through to the same double-press exit as the
                // branch below.
                if (doubleBackToExitPressedOnce) {
                    finish();
                } else {
                    doubleBackToExitPressedOnce = true;
                    UiUtils.showShortToast(this, getString(R.string.label_exit_from_module));

                    // The Handler is created on the UI thread that delivers back presses, so the
                    // reset runs there; after 2000 ms a single press only shows the toast again.
                    new Handler().postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            doubleBackToExitPressedOnce = false;
                        }
                    }, 2000);
                }

            }
        } else {
            // Example: a press at 0 s shows the toast and a press at 1.5 s finishes; if the second
            // press comes at 2.5 s the flag has already reset, so it only shows the toast again.
            if (doubleBackToExitPressedOnce) {
                finish();
            } else {
                doubleBackToExitPressedOnce = true;
                UiUtils.showShortToast(this, getString(R.string.label_exit_from_module));

                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        doubleBackToExitPressedOnce = false;
                    }
                }, 2000);
            }
        }
    }

    /**
     * Extras are read before loadContent so urlToPost, useLoadUrl and the back mode are set before
     * any request. If setupWebView fails, the activity is already finishing and no settings, title
     * or load are applied.
     */
    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        doOnCreatePreChecks();


        // Forwarded as the "action_data" form field when present; null when the intent has no
        // extras at all.
        final String actionData;
        String pageTitle = null;
        Bundle data;
        if ((data = getIntent().getExtras()) != null) {
            actionData = data.getString("action_data");
            String inUrlToPost = data.getString("url_to_post");
            if (inUrlToPost != null) {
                urlToPost = inUrlToPost;
            }

            pageTitle = data.getString("page_title");

            String useLoadUrlStr = data.getString("use_load_url");
            // Comparing against the literal avoids a null check, because a missing extra returns
            // null.
            if ("true".equals(useLoadUrlStr)) {
                useLoadUrl = true;
            } else {
                useLoadUrl = false;
            }
            String onBackGoBackOnWebViewStr = data.getString("on_back_go_back_on_webview");

            if ("true".equals(onBackGoBackOnWebViewStr)) {
                onBackGoBackOnWebView = true;
            } else {
                onBackGoBackOnWebView = false;
            }

        } else {
            actionData = null;
        }

        internalLogger.d(TAG, "onBackGoBackOnWebView: " + onBackGoBackOnWebView);

        loadContent();

        doOnCreatePostChecks();


        initCustomActionBar(false, true);

        if (setupWebView()) {
            setupSettings();

            doHouseKeeping();

            if (pageTitle != null) {
                setActionBarTitle(pageTitle);
            }
            // After onSaveInstanceState the WebView and the helper's responseUrl are restored
            // instead of rebuilding and resending the form, so the page is not submitted a second
            // time.
            if (savedInstanceState != null && savedInstanceState.getBoolean("wasSaved", false)) {
                String savedUrl = savedInstanceState.getString("responseUrl");
                inAppShellHepler.setResponseUrl(savedUrl);
                webView.restoreState(savedInstanceState);
            } else {
                try {
                    // A fresh body is built for each new start; each field below is encoded both
                    // as key and value, so spaces, '&' or '=' in session data cannot break the
                    // pairs.
                    postData = new StringBuilder();

                    // try to send in the pcaccountnumber
                    if (UserSession.getPcAccountNumber2() != null) {
                        // A missing account number is reported to Bugsnag but is not fatal; the
                        // field is left out of the body.
                        postData.append(URLEncoder.encode("wibmo_account_num", charSet)).append('=').append(URLEncoder.encode(UserSession.getPcAccountNumber2(), charSet)).append('&');
                    } else {
                        Bugsnag.notify(new IllegalArgumentException("getPcAccountNumber was null"));

                    }

                    // Without a full name the shell closes before anything is loaded, and the
                    // return skips postInWebView.
                    if (UserSession.getFullName(getApplicationContext()) == null) {
                        getActivity().finish();
                        return;
                    } else {
                        postData.append(URLEncoder.encode("cust_name", charSet)).append('=').append(URLEncoder.encode(UserSession.getFullName(getApplicationContext()), charSet)).append('&');
                    }

                    // Always sent, whatever the session holds.
                    postData.append(URLEncoder.encode("restrict_payment", charSet)).append('=').append(URLEncoder.encode("true", charSet)).append('&');

                    // Mobile and email are each included only when the session has a value for
                    // them.
                    if (UserSession.getDefaultMobile(this) != null) {
                        postData.append(URLEncoder.encode("cust_mobile_number", charSet)).append('=').append(URLEncoder.encode(UserSession.getDefaultMobile(this), charSet)).append('&');
                    }
                    if (UserSession.getDefaultEmail(this) != null) {
                        postData.append(URLEncoder.encode("cust_email_id", charSet)).append('=').append(URLEncoder.encode(UserSession.getDefaultEmail(this), charSet)).append('&');
                    }
                    if (actionData != null) {
                        postData.append(URLEncoder.encode("action_data", charSet)).append('=').append(URLEncoder.encode(actionData, charSet)).append('&');
                    }
                    // Added only when a program is set.
                    if (wibmoProgram != null) {
                        postData.append(URLEncoder.encode("program_id", charSet)).append('=').append(URLEncoder.encode(wibmoProgram.getProgramId(), charSet)).append('&');
                    }
                    // Each of the three trailing fields has its own try, so a failure such as
                    // getAppVersionCode throwing drops only that field and the rest of the body is
                    // still sent.
                    try {
                        // add in app version
                        // might throw exc
                        postData.append(URLEncoder.encode("app_version_code", charSet)).append('=').append(URLEncoder.encode("" + ServiceApiClient.getAppVersionCode(getApplicationContext()))).append('&');
                    } catch (Exception e) {
                        internalLogger.d(TAG, "Error er: " + e);
                    }
                    try {
                        // add in sdk version
                        // might throw exc

                        postData.append(URLEncoder.encode("sdk_version", charSet)).append('=').append(URLEncoder.encode("2.0.6")).append('&');
                    } catch (Exception e) {
                        internalLogger.d(TAG, "Error er: " + e);
                    }
                    try {
                        // add in os name
                        // might throw exc

                        postData.append(URLEncoder.encode("os_name", charSet)).append('=').append(URLEncoder.encode("Android")).append('&');
                    } catch (Exception e) {
                        internalLogger.d(TAG, "Error er: " + e);
                    }

                } catch (IllegalArgumentException e) {
                    // An IllegalArgumentException from the outer block is reported and closes the
                    // activity with no request sent; the inner tries catch their own exceptions
                    // and never reach this handler.
                    internalLogger.d(TAG, "Error: " + e);
                    Bugsnag.notify(e);
                    finish();
                    return;
                } catch (Exception e) {
                    // Any other exception is reported, but whatever part of the body was built is
                    // still logged and sent below.
                    internalLogger.d(TAG, "Error: " + e);
                    Bugsnag.notify(e);
                }
                internalLogger.d(TAG, "PostData (interim): " + postData.toString());

                postInWebView();
            }
        }
    }

    /**
     * Returns false and finishes the activity when the layout has no WebView; otherwise it
     * attaches the helper, both clients and the optional bridge, initialises the SDK, and returns
     * true.
     */
    protected boolean setupWebView() {
        boolean webViewReady;
        webView = (WebView) findViewById(com.telrovan.R.id.webView);

        if (webView == null) {
            final IllegalStateException ise = new IllegalStateException("webView was null!");
            Bugsnag.notify(ise);
            finish();
            webViewReady = false;
        } else {
            inAppShellHepler = new InAppShellHepler();
            inAppShellHepler.setActivity(this);
            inAppShellHepler.setWebView(webView);

            inAppShellHepler.setDialogStyle(R.style.WibmoDialogStyle);
            inAppShellHepler.setToastBackgroundColor(getResources().getColor(R.color.color_for_toast));
            // Only the exact product_mode string "Prod" counts as production; it decides how
            // certificate errors are handled below.
            final boolean isProd = "Prod".equals(getString(R.string.product_mode));
            webView.setWebViewClient(new WebViewClient() {

                boolean stopCalled = false;

                @SuppressLint("NewApi")
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    // Newer-API overload that passes the URL string to the String overload below,
                    // so both entry points share the same scheme handling.
                    return shouldOverrideUrlLoading(view, request.getUrl().toString());
                }


                @Override
                public void onReceivedSslError(WebView view, final SslErrorHandler handler, final SslError error) {
                    // Outside "Prod" the request goes ahead after a toast; in "Prod" the
                    // proceed-or-cancel choice is left to SslErrorDialog.
                    if (!isProd) {
                        Toast.makeText(activity, "Test Mode!! We have bad certificate.. but this is test mode so okay", Toast.LENGTH_SHORT).show();
                        handler.proceed();
                    } else {
                        SslErrorDialog.handleSslError(getActivity(), handler, error);
                    }
                }


                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    internalLogger.d(TAG, "errorCode: " + errorCode + "; onReceivedError: " + description + "; " + failingUrl);

                    // The dialog's callback loads a bundled page: wearedown.html when a network is
                    // available, nonet.html when it is not.
                    ErrorDialogHelper.showNetworkErrorDialog(activity, webView, errorCode, description,  failingUrl,
                            new Runnable() {
                                @Override
                                public void run() {
                                    if (UiUtils.isNetworkAvailable(getActivity())) {
                                        webView.loadUrl("file:///android_asset/www/wearedown.html");
                                    } else {
                                        webView.loadUrl("file:///android_asset/www/nonet.html");
                                    }

                                }
                            });
                }

                @Override
                public void onPageFinished(final WebView view, final String url) {
                    internalLogger.d(TAG, "onPageFinished: ->" + url + "<-" + stopCalled);

                    super.onPageFinished(view, url);
                    // Zooms out after every finished page, which works with the FAR default zoom
                    // set in setupSettings.
                    view.zoomOut();

                }

                @Override
                public boolean shouldOverrideUrlLoading(final WebView view, String url) {
                    boolean handled;

                    // handle the geo:<lat long> url / tel: url / mailto:

                    if (url.startsWith("geo:") || url.startsWith("maps:") || url.startsWith("tel:") || url.startsWith("mailto:")) {
                        try {
                            Intent mapIntent = new Intent(Intent.ACTION_VIEW,
                                    Uri.parse(url));
                            startActivity(mapIntent);

                            handled = true;
                        } catch (Throwable e) {
                            internalLogger.d(TAG, "Error: " + e);

                            // unable to handle as intent
                            handled = false;
                        }
                    } else {
                        // All other URLs use the default WebViewClient decision.
                        handled = super.shouldOverrideUrlLoading(view, url);
                    }

                    return handled;
                }

            });

            internalLogger.d(TAG, "supportZoom: " + supportZoom);
            internalLogger.d(TAG, "builtInZoomControls: " + builtInZoomControls);
            internalLogger.d(TAG, "Webview: " + webView);
            webView.setWebChromeClient(new WebChromeClient() {
                // Orientation is locked when a load starts (progress below 100 while the wait
                // indicator is hidden) and reset at 100; showWait receives every progress value in
                // between.
                public void onProgressChanged(WebView view, int progress) {
                    if (!isWaiting() && progress < 100) {
                        UiUtils.lockOrientation(activity);
                    }
                    showWait(progress);
                    if (progress == 100) {
                        UiUtils.resetOrientation(activity);
                    }
                }

                @Override
                public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                    try {
                        final AlertDialog alert = new AlertDialog.Builder(activity).setMessage(message)
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    public void onCancel(DialogInterface dialog) {
                                        result.cancel();
                                    }
                                }).setNegativeButton(activity.getString(com.telrovan.R.string.label_cancel),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(final DialogInterface dialog,
                                                                final int which) {
                                                result.cancel();
                                            }
                                        }).setPositiveButton(activity.getString(com.telrovan.R.string.label_ok),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(final DialogInterface dialog,
                                                                final int which) {
                                                result.confirm();
                                            }
                                        }).create();
                        if (!activity.isFinishing()) {
                            alert.show();
                        } else {
                            result.cancel();
                        }
                    } catch (Throwable e) {
                        internalLogger.d(TAG, "Error: " + e);
                        result.cancel();
                    }
                    return true;
                }

                @Override
                public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {

                    try {
                        {
                            final AlertDialog alert = new AlertDialog.Builder(activity).setMessage(message)
                                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                        public void onCancel(DialogInterface dialog) {
                                            result.cancel();
                                        }
                                    }).setPositiveButton(activity.getString(com.telrovan.R.string.label_ok),
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(final DialogInterface dialog,
                                                                    final int which) {
                                                    result.confirm();
                                                }
                                            }).create();
                            if (!activity.isFinishing()) {
                                alert.show();
                            } else {
                                result.cancel();
                            }
                        }

                    } catch (Throwable e) {
                        internalLogger.d(TAG, "Error: " + e);
                        result.cancel();
                    }
                    return true;
                }

            });

            // The bridge is created with the same helper, so results the bridge receives in
            // onActivityResult share the helper's state.
            if (injectIAP) {
                inAppShellHepler.injectIAP();
                wibmoAppShellJavaScriptInterface = new WibmoAppShellJavaScriptInterface(inAppShellHepler);
                webView.addJavascriptInterface(wibmoAppShellJavaScriptInterface, "WibmoApp");
            }


            // Runs whether or not injectIAP is set, using three string resources for the package
            // names and the posting domain.
            inAppShellHepler.initSDK(getString(R.string.iap_package), getString(R.string.app_package_name), getString(R.string.iap_domain_to_post));

            webViewReady = true;
        }
        return webViewReady;
    }

    /**
     * Shows a non-cancelable dialog whose Try Again button reloads the given WebView after a
     * toast. Cancel dismisses it and catches the IllegalArgumentException that dismiss can throw
     * once the window is gone.
     */
    private void askRetryOnError(final WebView webView) {
        String message = getString(com.telrovan.R.string.msg_internet_issue);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(activity.getString(com.telrovan.R.string.label_try_again), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        Toast.makeText(activity, activity.getString(com.telrovan.R.string.label_pl_wait_reloading), Toast.LENGTH_SHORT).show();

                        webView.reload();
                    }
                })
                .setNegativeButton(activity.getString(com.telrovan.R.string.label_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        if (dialog != null) {
                            try {
                                dialog.dismiss();
                            } catch (java.lang.IllegalArgumentException e) {
                                internalLogger.d(TAG, "Error: " + e);
                            }
                        }
                    }
                });

        Dialog alert = builder.create();
        try {
            alert.show();
        } catch (Throwable e) {
            internalLogger.d(TAG, "Error: " + e);
        }
    }

    /**
     * Uses the progress bar container's visibility as the only record of whether a load is in
     * progress.
     */
    public boolean isWaiting() {
        return smoothprogressbarParent.getVisibility() == View.VISIBLE;
    }

    /**
     * JavaScript must stay enabled for the injected helper and the "WibmoApp" bridge to work; zoom
     * flags come from the public fields.
     */
    protected void setupSettings() {
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(supportZoom);
        webSettings.setBuiltInZoomControls(builtInZoomControls);
        webSettings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        internalLogger.d(TAG, "requestCode: " + requestCode + "; resultCode: " + resultCode);

        // Results are routed by request code: one code goes to the helper and code 1 goes to the
        // JavaScript bridge; all other codes are only logged.
        if (requestCode == 24672) {
            inAppShellHepler.onActivityResult(requestCode, resultCode, intent);
        }
        if (requestCode == 1) {
            wibmoAppShellJavaScriptInterface.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled;
        // The action bar's home button closes the shell at once, without the double-press check
        // that back uses.
        if (item.getItemId() == android.R.id.home) {
            finish();

            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The null check covers the case where setupWebView found no WebView; loading is stopped
        // before destroy releases the view.
        if (webView != null) {
            webView.stopLoading();
            webView.destroy();
        }
    }

    @Override
    protected void onSaveInstanceState(final Bundle out) {
        super.onSaveInstanceState(out);

        // This flag is the marker onCreate checks; without it a recreated activity would build and
        // send the form again.
        out.putBoolean("wasSaved", true);
        // Stored so onCreate can hand it back to the new helper through setResponseUrl.
        String responseUrl = inAppShellHepler.getResponseUrl();
        out.putString("responseUrl", responseUrl);
        webView.saveState(out);
    }
}
