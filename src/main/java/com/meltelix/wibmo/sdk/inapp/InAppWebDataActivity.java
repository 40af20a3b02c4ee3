/*
 * Runs one web step of an in-app 2FA or pay flow and returns the outcome to the calling activity.
 * onCreate reads the init and auth request/response objects from the intent extras, and drawScreen
 * POSTs the auth response's browser key/values into a WebView. A WebViewClient watches for the
 * return URL or MPI server pages, then injects a script that hands the page HTML to
 * HtmlJavaScriptInterface.processHTML. That method scrapes the first form's inputs into kvForPost,
 * and postData sends them with the auth request on an IO thread. The result, an abort, an
 * inactivity timeout or a failure each end in setResult and finish, while an SMS receiver copies
 * incoming OTPs to the clipboard.
 */
package com.meltelix.wibmo.sdk.inapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TableLayout;

import com.bugsnag.android.Bugsnag;
import com.bugsnag.android.MetaData;
import com.meltelix.wibmo.core.UserSession;
import com.meltelix.wibmo.core.android.UiUtils;
import com.meltelix.wibmo.core.android.WaitView;
import com.meltelix.wibmo.core.android.base.WibmoLoggedinNonTopLevelActivity;
import com.meltelix.wibmo.core.android.handler.TimeoutTimer;
import com.meltelix.wibmo.core.android.image.ThemeHelper;
import com.meltelix.wibmo.core.android.ui.SslErrorDialog;
import com.meltelix.wibmo.core.android.util.ClipboardUtil;
import com.meltelix.wibmo.core.android.util.DelayedMessageThread;
import com.meltelix.wibmo.core.android.util.ErrorDialogHelper;
import com.meltelix.wibmo.core.android.util.IncomingSmsReceiver;
import com.meltelix.wibmo.core.android.util.OtpSmsReader;
import com.meltelix.wibmo.core.android.util.PermissionUtils;
import com.meltelix.wibmo.core.android.util.SmsAction;
import com.meltelix.wibmo.core.pojo.FundInput;
import com.meltelix.wibmo.hdfc.R;
import com.meltelix.wibmo.sdk.inapp.pojo.AdditionalUserInputData;
import com.meltelix.wibmo.sdk.inapp.pojo.FormInput;
import com.meltelix.wibmo.sdk.inapp.pojo.KeyValue;
import com.meltelix.wibmo.sdk.inapp.pojo.W2faAuthRequest;
import com.meltelix.wibmo.sdk.inapp.pojo.W2faAuthResponse;
import com.meltelix.wibmo.sdk.inapp.pojo.W2faInitRequest;
import com.meltelix.wibmo.sdk.inapp.pojo.W2faInitResponse;
import com.meltelix.wibmo.sdk.inapp.pojo.WPayAuthRequest;
import com.meltelix.wibmo.sdk.inapp.pojo.WPayAuthResponse;
import com.meltelix.wibmo.sdk.inapp.pojo.WPayInitRequest;
import com.meltelix.wibmo.sdk.inapp.pojo.WPayInitResponse;
import com.meltelix.wibmo.setting.pref.AppPreferenceUtils;
import com.meltelix.wibmo.util.PreventDoubleClick;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

/**
 * Results go back through intent extras (ResCode, ResDesc, WibmoTxnId, MerTxnId, MerAppData and
 * others), and finish is called right after each setResult in this class.
 */
public class InAppWebDataActivity extends WibmoLoggedinNonTopLevelActivity {
  private static final String TAG = "InAppWebData";
  private static final int gap = 50;
  /**
   * Gate checked in postData; an auth request is built and sent only when its check passes.
   */
  final PreventDoubleClick pdc = new PreventDoubleClick();

  private Context context = null;
  private Bundle extras = null;
  private Uri intentData = null;
  /**
   * Either the 2FA set or the pay set of these objects is expected. The auth response that is
   * non-null decides which flow drawScreen and postData follow, and the init response supplies
   * transaction ids for every result intent.
   */
  private W2faInitRequest w2faInitRequest = null;
  private W2faInitResponse w2faInitResponse = null;
  private WPayInitRequest wPayInitRequest = null;
  private WPayInitResponse wPayInitResponse = null;
  /**
   * The auth responses start from the extras and are overwritten when a new auth call returns in
   * onNext.
   */
  private W2faAuthResponse w2faAuthResponse = null;
  private WPayAuthResponse wPayAuthResponse = null;
  private W2faAuthRequest w2faAuthRequest = null;
  private WPayAuthRequest wPayAuthRequest = null;
  private View waitParentView;
  private View dataParentView;
  private TableLayout myTableLayout;
  /**
   * True when an auth response has action code 1; the web view is then shown even without form
   * inputs.
   */
  private boolean isWebView = false;
  private FundInput[] fi = null;
  /**
   * Filled by processHTML from the scraped form. Once non-null it lets postData send, and it
   * becomes the browser key/values of the next auth request.
   */
  private ArrayList<KeyValue> kvForPost = null;
  /**
   * Holds the inactivity timer and the network subscriptions so that onDestroy can unsubscribe all
   * of them at once.
   */
  private CompositeSubscription compositeSubscription = new CompositeSubscription();
  /**
   * Kept on its own so stopInactivityCancel can detach just the timer and leave the network calls
   * running.
   */
  private Subscription subscriptionTimer = null;
  private TimeoutTimer inactivityCancelRx;

  private SmoothProgressBar smoothProgressBar;

  @Override
  public void onCreate(Bundle b) {
    super.onCreate(b);

    InAppUtil.addBreadCrumb("8");
    ThemeHelper.applyActivityTheme(this);
    // A logged-out user ends the activity without any result being set.
    if (!UserSession.isLoggedIn()) {
      finish();
    } else {
      this.context = getApplicationContext();

      this.activity = this;

      this.extras = getIntent().getExtras();

      if (extras != null) {
        intentData = getIntent().getData();

        w2faInitRequest = (W2faInitRequest) extras.getSerializable("W2faInitRequest");
        w2faInitResponse = (W2faInitResponse) extras.getSerializable("W2faInitResponse");
        wPayInitRequest = (WPayInitRequest) extras.getSerializable("WPayInitRequest");
        wPayInitResponse = (WPayInitResponse) extras.getSerializable("WPayInitResponse");

        w2faAuthRequest = (W2faAuthRequest) extras.getSerializable("W2faAuthRequest");
        w2faAuthResponse = (W2faAuthResponse) extras.getSerializable("W2faAuthResponse");
        wPayAuthRequest = (WPayAuthRequest) extras.getSerializable("WPayAuthRequest");
        wPayAuthResponse = (WPayAuthResponse) extras.getSerializable("WPayAuthResponse");

        // At least one init request must be present; without it the caller gets code "205" and
        // setup stops here.
        if (w2faInitRequest == null && wPayInitRequest == null) {
          sendAbort("205", TAG + " - " + "Init Req was null");
          return;
        }

        setContentView(R.layout.activity_inapp_web_data);

        this.smoothProgressBar = (SmoothProgressBar) findViewById(com.meltelix.wibmo.sdk.R.id.smoothprogressbar);
        this.waitParentView = findViewById(R.id.txn_ll_wait);

        // The data view is the web view itself, so showWait swaps the wait panel with the web
        // page.
        dataParentView = (View) findViewById(R.id.web_view);

        // The show, draw and hide calls run synchronously, so the wait panel covers only setup.
        // Page loading is shown by the web view's progress bar and the processing dialog.
        showWait(true);

        drawScreen();

        showWait(false);

        // The null check ensures one timer per activity instance.
        if(inactivityCancelRx == null) {
          setupInactivityCancel();
        }

        initActionBar();
      } else {
        sendAbort("205", TAG + " - " + "Extra was null");
      }
    }
  }

  /**
   * When the TimeoutTimer fires, sendTimeout returns code "203". start may yield null, and only a
   * non-null subscription is tracked.
   */
  private void setupInactivityCancel() {
    inactivityCancelRx = new TimeoutTimer(this);
    inactivityCancelRx.onTimeout = new Runnable() {
      @Override public void run() {
        sendTimeout();
      }
    };
    subscriptionTimer = inactivityCancelRx.start();
    if(subscriptionTimer != null) compositeSubscription.add(subscriptionTimer);
  }

  @Override public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.close_menu, menu);
    return true;
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    new StringBuilder("item: ").append(item.getItemId());
    boolean handled;
    // The close item goes through the same confirmation as the back button.
    if (item.getItemId() == R.id.menu_close) {
      askAbort();
      handled = true;
    } else {
      handled = super.onOptionsItemSelected(item);
    }

    return handled;
  }

  /**
   * Called from postData just before the auth request is sent. It detaches the timer subscription
   * from the composite and unsubscribes it.
   */
  private void stopInactivityCancel() {
    if(subscriptionTimer != null) {
      compositeSubscription.remove(subscriptionTimer);
      subscriptionTimer.unsubscribe();
    }
  }

  @Override public void onBackPressed() {
    askAbort();
  }

  /**
   * The dialog is non-cancelable, so the user must pick: yes sends code "204" and finishes, no
   * only dismisses. If show throws, the error is reported to Bugsnag and the abort is sent anyway,
   * so the caller still receives a result.
   */
  private void askAbort() {
    AlertDialog.Builder b = new AlertDialog.Builder(activity);
    b.setCancelable(false);
    b.setMessage(activity.getString(com.telrovan.R.string.confirm_cancel))

        .setPositiveButton(activity.getString(com.telrovan.R.string.label_yes), new Dialog.OnClickListener() {
          @Override public void onClick(DialogInterface dialog, int id) {
            sendAbort();
          }
        }).setNegativeButton(activity.getString(com.telrovan.R.string.label_no), new Dialog.OnClickListener() {
      public void onClick(DialogInterface dialog, int id) {
        if (dialog != null) {
          try {
            dialog.dismiss();
          } catch (IllegalArgumentException e) {
          }
        }
      }
    });
    Dialog dialog = b.create();
    try {
      dialog.show();
    } catch (Throwable throwable) {
      Bugsnag.notify(throwable);

      sendAbort();
    }
  }

  /**
   * Orientation is locked while the wait panel is up and reset when it is hidden, so a rotation
   * cannot happen mid-wait.
   */
  @Override public void showWait(boolean shouldShow) {
    if (shouldShow) {
      UiUtils.lockOrientation(this);
      waitParentView.setVisibility(View.VISIBLE);
      smoothProgressBar.progressiveStart();
      dataParentView.setVisibility(View.GONE);
    } else {
      smoothProgressBar.progressiveStop();
      waitParentView.setVisibility(View.GONE);
      dataParentView.setVisibility(View.VISIBLE);
      UiUtils.resetOrientation(this);
    }
  }

  @Override public Activity getActivity() {
    return this;
  }

  /**
   * Nesting counter for startWait and stopWait. Only the first start shows the panel, and only a
   * return to zero hides it. For example, start, start, stop leaves the count at 1 with the panel
   * still shown, and the next stop hides it. The doAuth methods call showWait directly and bypass
   * this count.
   */
  private AtomicInteger waitCount = new AtomicInteger();

  @Override public void startWait() {
    int localCount = waitCount.incrementAndGet();
    if (localCount == 1) {
      showWait(true);
    }
  }

  @Override public void stopWait() {
    int localCount = waitCount.decrementAndGet();
    if (localCount == 0) {
      showWait(false);
    }
  }

  private IntentFilter myFilter;

  private IncomingSmsReceiver incomingSmsReceiver = null;
  private SmsAction smsProcessor = null;
  private WebView webView = null;

  /**
   * The web view's tag marks setup progress. Null means not yet drawn, and "Done" is set at the
   * end, so a repeated call does nothing.
   */
  public void drawScreen() {
    WebView webView = (WebView) findViewById(R.id.web_view);

    if (webView.getTag() == null) {
      AdditionalUserInputData additionalUserInputData = null;
      isWebView = false;
      if (w2faAuthResponse != null) {
        additionalUserInputData = w2faAuthResponse.getAdditionalUserInputData();
        if (w2faAuthResponse.getActionCode() == 1) {
          isWebView = true;
          fi = null;
        }
      }

      // The pay response is checked after the 2FA one, so if both are present its input data wins.
      if (wPayAuthResponse != null) {
        additionalUserInputData = wPayAuthResponse.getAdditionalUserInputData();
        if (wPayAuthResponse.getActionCode() == 1) {
          isWebView = true;
          fi = null;
        }
      }
      // At least one auth response must be present here, since its additional input data is read
      // without a check.
      ArrayList<FormInput> formInputs = additionalUserInputData.getFormInput();
      // The page is loaded only when form inputs exist or action code 1 forced web mode; otherwise
      // the view stays untouched.
      if (formInputs != null || isWebView) {
        ProgressBar progressBar = (ProgressBar) findViewById(com.telrovan.R.id.web_view_progress_bar);
        webView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);

        webView.setTag(additionalUserInputData);

        // A placeholder page with the redirect text shows until the POST below replaces it.
        String summary = "<html><body><center>" + "<h4>" + additionalUserInputData.getRedirectPageText() + "</h4>"
            + "<center></body></html>";

        webView.loadData(summary, "text/html", "utf-8");

        WebSettings ws = webView.getSettings();
        // JavaScript must be on for the HTMLOUT bridge and the capture script in getHTMLContent.
        ws.setJavaScriptEnabled(true);
        ws.setSupportZoom(true);
        ws.setBuiltInZoomControls(true);


        // This dialog stays up across redirects. onPageFinished dismisses it only for a finished
        // page outside the MPI server path whose URL does not end in "?perform=s2sProcessing".
        final ProgressDialog dialog =
            com.meltelix.wibmo.core.android.UiUtils.showProgressDialog(this, "",
                getString(R.string.label_processing_wait));
        final Context context = this;
        webView.setWebChromeClient(new WebChromeClient() {
          public void onProgressChanged(WebView view, int progress) {
            progressBar.setProgress(progress);
          }

          // Returning true makes the page script wait for the native dialog. Cancel and
          // back-dismissal both call cancel, and OK calls confirm, so the JsResult is always
          // settled.
          public boolean onJsConfirm(WebView view, String url, String message, final android.webkit.JsResult result) {
            AlertDialog alertDialog =
                new AlertDialog.Builder(context).setMessage(message).setOnCancelListener(new DialogInterface.OnCancelListener() {
                  @Override public void onCancel(DialogInterface dialogInterface) {
                    result.cancel();
                  }
                }).setNegativeButton((context).getString(com.telrovan.R.string.label_cancel),
                    new DialogInterface.OnClickListener() {
                      public void onClick(DialogInterface dialog, int which) {
                        result.cancel();
                      }
                    }).setPositiveButton((context).getString(com.telrovan.R.string.label_ok),
                    new DialogInterface.OnClickListener() {
                      public void onClick(DialogInterface dialog, int which) {
                        result.confirm();
                      }
                    }).create();
            alertDialog.show();

            return true;
          }

          // Same pattern as confirm, with a single OK button; dismissing the dialog cancels the
          // result.
          public boolean onJsAlert(WebView view, String url, String message, final android.webkit.JsResult result) {
            AlertDialog alertDialog =
                new AlertDialog.Builder(context).setMessage(message).setOnCancelListener(new DialogInterface.OnCancelListener() {
                  @Override public void onCancel(DialogInterface dialog) {
                    result.cancel();
                  }
                }).setPositiveButton((context).getString(com.telrovan.R.string.label_ok), new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int which) {
                    result.confirm();
                  }
                }).create();
            alertDialog.show();

            return true;
          }
        });

        // The capture script calls HTMLOUT.processHTML, so this name must match the script text in
        // getHTMLContent.
        webView.addJavascriptInterface(new HtmlJavaScriptInterface(), "HTMLOUT");

        final String mpiDomain = getString(R.string.mpi_domain);

        final AdditionalUserInputData additionalInput = additionalUserInputData;

        // Intercepts the return and MPI pages to read their form data
        webView.setWebViewClient(new WebViewClient() {
          // Shared by both callbacks so the page is captured only once. Once set, onPageFinished
          // also skips dialog dismissal and zoomOut.
          boolean stopCalled = false;

          @Override public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

            // A navigation to the return URL, or to a URL ending in the ifm.processUserAddFunds
            // path, is halted. The capture script then runs on the document currently held by the
            // view.
            if (url.startsWith(additionalInput.getReturnUrl())
                || url.endsWith("/0/u/infw_br?action=ifm.processUserAddFunds")) {
              if (!stopCalled) {
                stopCalled = true;
                view.stopLoading();

                getHTMLContent(view);
              }
            }
          }

          @Override
          public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            SslErrorDialog.handleSslError(getActivity(), handler, error);
          }

          @Override
          public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            ErrorDialogHelper.showNetworkErrorDialog(activity, webView, errorCode, description, failingUrl, null);
          }

          public void onPageFinished(WebView view, String url) {

            if (!stopCalled) {
              // Capture when the page is the MPI server on the configured domain and ends in
              // "?perform=fromAcs".
              if (url.startsWith("https://" + mpiDomain + "/MultiMPI/MPIServer")
                  && url.endsWith("?perform=fromAcs")) {
                if (!stopCalled) {
                  stopCalled = true;
                  view.stopLoading();

                  getHTMLContent(view);
                }
              } else {
                new StringBuilder("startsWith: ->").append(url.startsWith("https://" + mpiDomain + "/MultiMPI/MPIServer"));
                new StringBuilder("endsWith: ->").append(url.endsWith("?perform=fromAcs"));
                if (url.startsWith("https://")
                    && url.indexOf("/MultiMPI/MPIServer") != -1
                    && url.endsWith("?perform=fromAcs")) {
                  if (!stopCalled) {
                    stopCalled = true;
                    view.stopLoading();

                    getHTMLContent(view);
                  }
                }
              }

              if (dialog.isShowing()) {
                if (!url.startsWith("https://" + mpiDomain + "/MultiMPI/MPIServer")) {
                  if (!url.endsWith("?perform=s2sProcessing")) {
                    if (dialog != null && dialog.isShowing()) {
                      try {
                        dialog.dismiss();
                      } catch (IllegalArgumentException e) {
                      }
                    }
                  }
                }
              }

              // Each finished page is zoomed out while capture has not happened yet.
              view.zoomOut();
            }
          }
        });

        // Builds the form body from pairs whose id and value are both non-null. Each part is
        // URL-encoded and followed by "&". For example, id "a b" with value "1&2" becomes
        // "a+b=1%262&". If encoding throws, a toast is shown and finish is requested.
        ArrayList<KeyValue> browserKeyValue = additionalUserInputData.getBrowserKeyValue();
        StringBuilder sb = new StringBuilder();
        try {
          for (int i = 0; i < browserKeyValue.size(); i++) {
            if (browserKeyValue.get(i).getId() != null && browserKeyValue.get(i).getValue() != null) {
              sb.append(URLEncoder.encode(browserKeyValue.get(i).getId(), "utf-8"));
              sb.append("=");
              sb.append(URLEncoder.encode(browserKeyValue.get(i).getValue(), "utf-8"));
              sb.append("&");
            }
          }
        } catch (Exception e) {
          com.meltelix.wibmo.core.android.UiUtils.showLongToast(InAppWebDataActivity.this,
              getString(com.telrovan.R.string.error_generic_try_after_st));
          finish();
        }

        new StringBuilder("sb: ").append(sb.toString());
        // POSTs the encoded pairs to the redirect form action; the bytes are plain ASCII after URL
        // encoding.
        webView.postUrl(additionalUserInputData.getRedirectFormAction(), sb.toString().getBytes());
        new StringBuilder("web posting to ").append(additionalUserInputData.getRedirectFormAction());
        webView.setTag("Done");
      }
    }
  }

  /**
   * Both branches run the same script, which passes the html element's innerHTML, wrapped in html
   * tags, to HTMLOUT.processHTML. bind keeps HTMLOUT as its receiver. KitKat and later use
   * evaluateJavascript with an ignored result, and older versions load a javascript: URL.
   */
  private void getHTMLContent(WebView view) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      view.evaluateJavascript(
          "{var f = HTMLOUT.processHTML.bind(HTMLOUT); f('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');}",
          new ValueCallback<String>() {
            @Override public void onReceiveValue(String s) {
            }
          });
    } else {
      view.loadUrl("javascript:"
          + "{var f = HTMLOUT.processHTML.bind(HTMLOUT); f('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');}");
    }
  }

  /**
   * Methods exposed to page script under the name HTMLOUT. WebView calls them off the main thread,
   * which is why postData is posted back with runOnUiThread.
   */
  class HtmlJavaScriptInterface {
    @JavascriptInterface
    public void logHTML(String html) {
    }

    @JavascriptInterface
    public void processHTML(final String html) {
      int formEnd, formStart, ts, te, index, te1;
      // Only the first form is read, from its first "<form " to the first "</form>" after it;
      // adding 7 keeps the closing tag in the substring.
      formStart = html.indexOf("<form ");
      formEnd = html.indexOf("</form>", formStart);
      String form = "";
      if (formStart != -1 && formEnd != -1) {
        formEnd = formEnd + 7;
        form = html.substring(formStart, formEnd);
        kvForPost = new ArrayList<KeyValue>();
        // collect name/value pairs of every input in the form
        index = 0;
        // Each input's name is the first double-quoted name attribute after the tag start. The
        // value counts only if a value attribute starts before the tag's closing ">", otherwise it
        // is "". For example, <input name="a" value="1"><input name="b"> yields a=1 and b="",
        // because the value search for b finds nothing.
        while ((ts = form.indexOf("<input ", index)) != -1) {
          index = form.indexOf(">", ts);
          if (index == -1) index = form.length();
          te = form.indexOf("name=\"", ts);
          te1 = form.indexOf("\"", te + 6);
          KeyValue kv = new KeyValue();
          kv.setId(form.substring(te + 6, te1));
          ts = form.indexOf("value=\"", te1);
          kv.setValue(ts != -1 && ts < index ? form.substring(ts + 7, form.indexOf("\"", ts + 7)) : "");
          kvForPost.add(kv);
        }

        InAppWebDataActivity.this.runOnUiThread(new Runnable() {
          public void run() {
            postData();
          }
        });
      } else {
        // With no form found, nothing is posted and the activity stays open; the HTML is attached
        // to a Bugsnag report.
        MetaData md = new MetaData();
        md.addToTab("data", "html", html);
        Bugsnag.notify(new IllegalArgumentException("Bad data passed! "), md);
      }
    }
  }

  @Override public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
  }

  /**
   * Runs on the main thread after a capture. The pay response's form inputs take precedence over
   * the 2FA ones when both are present.
   */
  public void postData() {
    ArrayList<FormInput> formInputs = null;
    if (w2faAuthResponse != null) {
      formInputs = w2faAuthResponse.getAdditionalUserInputData().getFormInput();
    }

    if (wPayAuthResponse != null) {
      formInputs = wPayAuthResponse.getAdditionalUserInputData().getFormInput();
    }

    // The original form inputs are added only when a form was scraped and the response's action
    // code is 1; otherwise the list sent stays empty.
    if (fi != null || kvForPost != null) {
      ArrayList<FormInput> list = new ArrayList<FormInput>();
      if (kvForPost != null && formInputs != null) {
        if (w2faAuthResponse != null) {
          if (w2faAuthResponse.getActionCode() == 1) {
            list.addAll(formInputs);
          }
        }
        if (wPayAuthResponse != null) {
          if (wPayAuthResponse.getActionCode() == 1) {
            list.addAll(formInputs);
          }
        }
      }

      if (pdc.check(this)) {
        // The new input data carries that list plus the scraped pairs. It replaces the data on
        // whichever auth request is present, and both requests are sent if both exist.
        AdditionalUserInputData additionalUserInputData = new AdditionalUserInputData();
        additionalUserInputData.setFormInput(list);
        additionalUserInputData.setBrowserKeyValue(kvForPost);
        stopInactivityCancel();

        if (w2faAuthRequest != null) {
          w2faAuthRequest.setAdditionalUserInputData(additionalUserInputData);
          doAuth2FAReq(w2faAuthRequest);
        }

        if (wPayAuthRequest != null) {
          wPayAuthRequest.setAdditionalUserInputData(additionalUserInputData);
          doAuthPayReq(wPayAuthRequest);
        }
      }
    }
  }

  private void sendAbort() {
    sendAbort("204", TAG + " - " + "User Abort");
  }

  /**
   * Cancels with the given code. Transaction ids come from the 2FA init response, or from the pay
   * init response when the 2FA one is null.
   */
  private void sendAbort(String resCode, String resDesc) {
    Intent returnIntent = new Intent();

    returnIntent.putExtra("ResCode", resCode);
    returnIntent.putExtra("ResDesc", resDesc);
    if (w2faInitResponse != null) {
      returnIntent.putExtra("WibmoTxnId", w2faInitResponse.getWibmoTxnId());
      returnIntent.putExtra("MerTxnId", w2faInitResponse.getTransactionInfo().getMerTxnId());
      returnIntent.putExtra("MerAppData", w2faInitResponse.getTransactionInfo().getMerAppData());
    } else if (wPayInitResponse != null) {
      returnIntent.putExtra("WibmoTxnId", wPayInitResponse.getWibmoTxnId());
      returnIntent.putExtra("MerTxnId", wPayInitResponse.getTransactionInfo().getMerTxnId());
      returnIntent.putExtra("MerAppData", wPayInitResponse.getTransactionInfo().getMerAppData());
    }

    setResult(RESULT_CANCELED, returnIntent);
    finish();
  }

  /**
   * The caller gets the response's own code, with the description prefixed by the activity tag.
   */
  private void sendFailure(W2faAuthResponse w2faAuthResponse) {
    Intent returnIntent = new Intent();

    returnIntent.putExtra("ResCode", w2faAuthResponse.getResCode());
    returnIntent.putExtra("ResDesc", TAG + " - " + w2faAuthResponse.getResDesc());
    if (w2faInitResponse != null) {
      returnIntent.putExtra("WibmoTxnId", w2faInitResponse.getWibmoTxnId());
      returnIntent.putExtra("MerTxnId", w2faInitResponse.getTransactionInfo().getMerTxnId());
      returnIntent.putExtra("MerAppData", w2faInitResponse.getTransactionInfo().getMerAppData());
    } else if (wPayInitResponse != null) {
      returnIntent.putExtra("WibmoTxnId", wPayInitResponse.getWibmoTxnId());
      returnIntent.putExtra("MerTxnId", wPayInitResponse.getTransactionInfo().getMerTxnId());
      returnIntent.putExtra("MerAppData", wPayInitResponse.getTransactionInfo().getMerAppData());
    }
    setResult(RESULT_CANCELED, returnIntent);
    finish();
  }

  /**
   * DataPickUpCode, WibmoTxnId and MsgHash come from the auth response; only MerTxnId and
   * MerAppData come from the init response.
   */
  private void sendSuccess(W2faAuthResponse w2faAuthResponse) {
    Intent returnIntent = new Intent();

    returnIntent.putExtra("ResCode", w2faAuthResponse.getResCode());
    returnIntent.putExtra("ResDesc", w2faAuthResponse.getResDesc());
    returnIntent.putExtra("DataPickUpCode", w2faAuthResponse.getDataPickUpCode());
    returnIntent.putExtra("WibmoTxnId", w2faAuthResponse.getWibmoTxnId());
    returnIntent.putExtra("MsgHash", w2faAuthResponse.getMsgHash());
    if (w2faInitResponse != null) {
      returnIntent.putExtra("MerTxnId", w2faInitResponse.getTransactionInfo().getMerTxnId());
      returnIntent.putExtra("MerAppData", w2faInitResponse.getTransactionInfo().getMerAppData());
    } else if (wPayInitResponse != null) {
      returnIntent.putExtra("MerTxnId", wPayInitResponse.getTransactionInfo().getMerTxnId());
      returnIntent.putExtra("MerAppData", wPayInitResponse.getTransactionInfo().getMerAppData());
    }

    setResult(RESULT_OK, returnIntent);
    finish();
  }

  /**
   * iap2FA runs on an IO thread, and its response or thrown error is delivered to the observer on
   * the main thread.
   */
  private void doAuth2FAReq(final W2faAuthRequest w2faAuthRequest) {
    final Observable<W2faAuthResponse> observable = Observable.create(new Observable.OnSubscribe<W2faAuthResponse>() {
      @Override public void call(Subscriber<? super W2faAuthResponse> subscriber) {
        try {
          W2faAuthResponse response =
              IAPAppHandlerV2.iap2FA(InAppWebDataActivity.this, w2faAuthRequest);
          subscriber.onNext(response);
        } catch (Throwable e) {
          subscriber.onError(e);
        } finally {
          subscriber.onCompleted();
        }
      }
    });

    showWait(true);

    final Activity activity = this;

    final Subscription subscription = observable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<W2faAuthResponse>() {
      @Override public void onCompleted() {

      }

      // Network or handler errors go to WibmoSDKEnquiryHelper.doIAPEnquiry with the 2FA init
      // objects, and this activity serves as its wait view.
      @Override public void onError(Throwable e) {
        showWait(false);

        WibmoSDKEnquiryHelper.doIAPEnquiry((WaitView) activity, compositeSubscription, e,
            InAppWebDataActivity.this.w2faInitRequest, InAppWebDataActivity.this.w2faInitResponse);
      }

      // Any code other than "000" is returned as a failure. Action codes 1 and 2 hand the new
      // response and the request back with RESULT_OK for the caller to act on, and any other
      // action code is sent as a success.
      @Override public void onNext(W2faAuthResponse w2faAuthResponse) {
        showWait(false);

        InAppWebDataActivity.this.w2faAuthResponse = w2faAuthResponse;

        String resCode = InAppWebDataActivity.this.w2faAuthResponse.getResCode();
        if (!"000".equals(resCode)) {
          sendFailure(InAppWebDataActivity.this.w2faAuthResponse);
        } else {
          int actionCode = InAppWebDataActivity.this.w2faAuthResponse.getActionCode();
          if (actionCode != 2 && actionCode != 1) {
            sendSuccess(InAppWebDataActivity.this.w2faAuthResponse);
          } else {
            Intent returnIntent = new Intent();

            returnIntent.putExtra("ActionCode",
                InAppWebDataActivity.this.w2faAuthResponse.getActionCode());
            returnIntent.putExtra("W2faAuthResponse", InAppWebDataActivity.this.w2faAuthResponse);
            returnIntent.putExtra("W2faAuthRequest", w2faAuthRequest);
            setResult(RESULT_OK, returnIntent);
            finish();
          }
        }
      }
    });
    // Tracked so that onDestroy unsubscribes it and a late response is not delivered after the
    // activity is gone.
    this.compositeSubscription.add(subscription);
  }

  /**
   * Same flow as doAuth2FAReq using iapPay. Enquiry on error uses the pay init objects, and the
   * results are put under the WPay keys.
   */
  private void doAuthPayReq(final WPayAuthRequest wPayAuthRequest) {
    final Observable<WPayAuthResponse> observable = Observable.create(new Observable.OnSubscribe<WPayAuthResponse>() {
      @Override public void call(Subscriber<? super WPayAuthResponse> subscriber) {
        try {
          WPayAuthResponse response =
              IAPAppHandlerV2.iapPay(InAppWebDataActivity.this, wPayAuthRequest);
          subscriber.onNext(response);
        } catch (Throwable e) {
          subscriber.onError(e);
        } finally {
          subscriber.onCompleted();
        }
      }
    });

    showWait(true);

    final Activity activity = this;

    final Subscription subscription = observable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<WPayAuthResponse>() {
      @Override public void onCompleted() {

      }

      @Override public void onError(Throwable e) {
        showWait(false);

        WibmoSDKEnquiryHelper.doIAPEnquiry((WaitView) activity, compositeSubscription, e,
            InAppWebDataActivity.this.wPayInitRequest, InAppWebDataActivity.this.wPayInitResponse);
      }

      @Override public void onNext(WPayAuthResponse wPayAuthResponse) {
        showWait(false);

        InAppWebDataActivity.this.wPayAuthResponse = wPayAuthResponse;

        String resCode = InAppWebDataActivity.this.wPayAuthResponse.getResCode();
        if (!"000".equals(resCode)) {
          sendFailure(InAppWebDataActivity.this.wPayAuthResponse);
        } else {
          int actionCode = InAppWebDataActivity.this.wPayAuthResponse.getActionCode();
          if (actionCode != 2 && actionCode != 1) {
            sendSuccess(InAppWebDataActivity.this.wPayAuthResponse);
          } else {
            Intent returnIntent = new Intent();

            returnIntent.putExtra("ActionCode",
                InAppWebDataActivity.this.wPayAuthResponse.getActionCode());
            returnIntent.putExtra("WPayAuthResponse", InAppWebDataActivity.this.wPayAuthResponse);
            returnIntent.putExtra("WPayAuthRequest", wPayAuthRequest);
            setResult(RESULT_OK, returnIntent);
            finish();
          }
        }
      }
    });
    this.compositeSubscription.add(subscription);
  }

  /**
   * Invoked by the inactivity timer; cancels with code "203" and the same transaction ids as an
   * abort.
   */
  private void sendTimeout() {
    Intent returnIntent = new Intent();

    returnIntent.putExtra("ResCode", "203");
    returnIntent.putExtra("ResDesc", TAG + " - " + "User Timeout");
    if (w2faInitResponse != null) {
      returnIntent.putExtra("WibmoTxnId", w2faInitResponse.getWibmoTxnId());
      returnIntent.putExtra("MerTxnId", w2faInitResponse.getTransactionInfo().getMerTxnId());
      returnIntent.putExtra("MerAppData", w2faInitResponse.getTransactionInfo().getMerAppData());
    } else if (wPayInitResponse != null) {
      returnIntent.putExtra("WibmoTxnId", wPayInitResponse.getWibmoTxnId());
      returnIntent.putExtra("MerTxnId", wPayInitResponse.getTransactionInfo().getMerTxnId());
      returnIntent.putExtra("MerAppData", wPayInitResponse.getTransactionInfo().getMerAppData());
    }

    setResult(RESULT_CANCELED, returnIntent);
    finish();
  }

  /**
   * Uses the same preference and permission test as onResume, so the receiver registered there is
   * the one removed here.
   */
  @Override protected void onPause() {
    if (AppPreferenceUtils.isAutoMessageReceiveEnabled(this) && PermissionUtils.hasReadSmsPermission(this))
      unregisterReceiver(incomingSmsReceiver);

    super.onPause();
  }

  /**
   * A new receiver listens for SMS_RECEIVED broadcasts each time the activity resumes. The OTP
   * that OtpSmsReader extracts from each message goes to processSMS.
   */
  @Override protected void onResume() {
    if (AppPreferenceUtils.isAutoMessageReceiveEnabled(this) && PermissionUtils.hasReadSmsPermission(this)) {
      smsProcessor = new SmsAction() {
        @Override public void runAction() {
          new StringBuilder("onAction : ").append(getMessage());
          String otp = OtpSmsReader.extractOtp(getMessage());
          processSMS(otp);
        }
      };
      incomingSmsReceiver = new IncomingSmsReceiver(smsProcessor);
      myFilter = new IntentFilter();
      myFilter.addAction("android.provider.Telephony.SMS_RECEIVED");
      registerReceiver(incomingSmsReceiver, myFilter);
    }
    super.onResume();
  }

  /**
   * A null OTP shows a not-found toast; otherwise the OTP is placed on the clipboard.
   */
  private void processSMS(String message) {

    String value = message;
    if (value == null) {
      com.meltelix.wibmo.core.android.UiUtils.showLongToast(getApplicationContext(),
          "We are sorry, we could not find any OTP in your inbox.");
    } else {
      copyToClipBoard(value);
    }
  }

  /**
   * Copies the OTP under the clipboard label, confirms with a toast, then starts the delayed
   * clear-message thread.
   */
  private void copyToClipBoard(String message) {
    ClipboardUtil.copyToClipboard(activity, getString(R.string.label_clipboard_otp), message);
    com.meltelix.wibmo.core.android.UiUtils.showLongToast(activity, getString(R.string.label_otp_copied));
    startClipBoardAction();
  }

  /**
   * Starts a DelayedMessageThread carrying the clipboard-clear message text.
   */
  private void startClipBoardAction() {
    Context context = getActivity();
    new DelayedMessageThread(context, context.getString(R.string.label_clipboard_otp_clear)).start();
  }

  /**
   * Unsubscribes the timer and any pending auth calls before the activity is torn down.
   */
  @Override public void onDestroy() {
    this.compositeSubscription.unsubscribe();
    super.onDestroy();
  }

}
