/*
 * Shows a document in a WebView using the "urlToLoad", "title" and "enableJavaScript" extras, and
 * passes ".pdf" URLs to an external viewer instead. Without a URL the activity closes at once. The
 * WebViewClient handles certificate errors according to product mode, replaces a failed page with
 * a local asset page, and zooms out after each load. The WebChromeClient feeds load progress into
 * the wait indicator and orientation lock, and shows JavaScript confirm and alert calls as native
 * dialogs.
 */
package com.meltelix.wibmo.core.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.meltelix.wibmo.core.android.base.WibmoNonLoggedinActivity;
import com.meltelix.wibmo.hdfc.R;

public class DocShellActivity extends WibmoNonLoggedinActivity {

  protected WebView webView;
  /**
   * Stays false unless the caller sets "enableJavaScript" to true.
   */
  private boolean javaScriptEnabled;
  /**
   * Both zoom flags are read only once, when settings are applied in onCreate, so later changes
   * have no effect.
   */
  protected boolean supportZoom = true;
  protected boolean builtInZoom = true;

  private String urlToLoad = null;
  private String title = null;

  @Override
  public void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);

    doOnCreatePreChecks();

    Bundle extras = getIntent().getExtras();
    if (extras != null) {
      // With no extras, urlToLoad stays null and the activity finishes at the check further down.
      urlToLoad = extras.getString("urlToLoad");

      title = extras.getString("title");

      javaScriptEnabled = extras.getBoolean("enableJavaScript", false);
    }

    setContentView(R.layout.activity_doc_shell);

    doOnCreatePostChecks();

    webView = (WebView) findViewById(com.telrovan.R.id.webView);

    // Prod mode means the product_mode resource equals "Prod" exactly, with case counting.
    final boolean isProdMode = "Prod".equals(getString(R.string.product_mode));
    
    webView.setWebViewClient(new WebViewClient() {

        boolean loaded = false;

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {

          // Outside Prod the page keeps loading despite the certificate error, after a toast. In
          // Prod the choice is handed to SslErrorDialog.
          if (!isProdMode) {
            Toast.makeText(activity, "Test Mode!! We have bad certificate.. but this is test mode so okay", Toast.LENGTH_SHORT).show();
            handler.proceed();
          } else {
            com.meltelix.wibmo.core.android.ui.SslErrorDialog.handleSslError(getActivity(), handler, error);
          }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {


          // The WebView's current content is replaced with a local page: one for a server-side
          // failure when the network is up, another when there is no network.
          if (UiUtils.isNetworkAvailable(activity)) {
            webView.loadUrl("file:///android_asset/www/wearedown.html");
          } else {
            webView.loadUrl("file:///android_asset/www/nonet.html");
          }

          Toast.makeText(activity, "Oh no! " + description, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onPageFinished(WebView webView, String url) {


            super.onPageFinished(webView, url);

            // Runs after every finished page, on top of the FAR default zoom set below.
            webView.zoomOut();
        }
      }

    );

    webView.setWebChromeClient(new WebChromeClient() {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {

          // Tells whether the progress bar container is currently showing.
          boolean showSpinner = (smoothprogressbarParent.getVisibility() == View.VISIBLE) ? true : false;

          // lock it
          if (!showSpinner) {
            if (newProgress == 100) {
              // When progress reaches 100 with the bar hidden, this call locks orientation, then
              // runs showWait(100), then resets orientation at the end.
              UiUtils.lockOrientation(activity);
            }
          }

          showWait(newProgress);

          // unlock it
          if (newProgress == 100) {
            UiUtils.resetOrientation(activity);
          }
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {

          // Returning true tells the WebView that the app is showing its own dialog. Each path,
          // including dismissing the dialog, ends with exactly one confirm or cancel on the
          // result.
          new AlertDialog.Builder(activity).setMessage(message).setOnCancelListener(new DialogInterface.OnCancelListener() {

              public void onCancel(DialogInterface dialog) {
                result.cancel();
              }
            }).setNegativeButton(activity.getString(com.telrovan.R.string.label_cancel), new DialogInterface.OnClickListener() {

              public void onClick(DialogInterface dialog, int which) {
                result.cancel();
              }
            }).setPositiveButton(activity.getString(com.telrovan.R.string.label_ok), new DialogInterface.OnClickListener() {

              public void onClick(DialogInterface dialog, int which) {
                result.confirm();
              }
            }).create().show();

          return true;
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {

          // Same as the confirm dialog but with only an OK button. Dismissing it cancels the
          // result.
          new AlertDialog.Builder(activity).setMessage(message).setOnCancelListener(new DialogInterface.OnCancelListener() {

              public void onCancel(DialogInterface dialog) {
                result.cancel();
              }
            }).setPositiveButton(activity.getString(com.telrovan.R.string.label_ok), new DialogInterface.OnClickListener() {

              public void onClick(DialogInterface dialog, int which) {
                result.confirm();
              }
            }).create().show();

          return true;
        }
      }

    );

    // Enable JavaScript if requested
    WebSettings webSettings = webView.getSettings();
    webSettings.setJavaScriptEnabled(javaScriptEnabled);

    webSettings.setSupportZoom(supportZoom);
    webSettings.setBuiltInZoomControls(builtInZoom);

    try {
      webSettings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
    } catch(Throwable e) {
      // Optional setting, failures are ignored
    }

    // Closes without setting up the action bar when no URL was given.
    if (urlToLoad == null) {
      finish();
    } else {
      initCustomActionBar(false, true);
      setActionBarTitle(title);

      // Little hack here, if url ends with .pdf, meaning it is a PDF, then hand it to an external viewer
      if (urlToLoad.endsWith(".pdf")) {
        // The PDF is opened by whatever app handles the URL, and this activity closes.
        Intent i = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(urlToLoad));
        startActivity(i);
        finish();
      } else {
        // Housekeeping runs only when the page is shown in this activity.
        webView.loadUrl(urlToLoad);
        doHouseKeeping();
      }
    }

  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.ok_with_logo, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = true;
    int id = item.getItemId();

    // Handle item selection
    if (item.getItemId() == android.R.id.home) {
      // The home button goes to the app's home screen when this is the top activity. Otherwise it
      // returns to the caller.
      if (UiUtils.isTopActivity(activity)) {
        UiUtils.goToHome(activity, null);
      } else {
        finish();
      }
    } else if (id == R.id.menu_ok) {
      finish();
    } else {
      handled = super.onOptionsItemSelected(item);
    }

    return handled;
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    // Do nothing in this case
    super.onConfigurationChanged(newConfig);
  }

}
