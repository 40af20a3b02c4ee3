/*
 * Hosts a web page in a fragment: it builds a URL-encoded form body from the user session and
 * POSTs it to the URL given through setUrl, then bridges the page's JavaScript to an in-app
 * helper. setUrl must be called before the view is created. onCreateView inflates the layout and
 * configures the WebView, and onActivityCreated sends the POST on a fresh start. After recreation,
 * both methods instead restore the response URL, the URL and the WebView state that
 * onSaveInstanceState stored under the "wasSaved" flag. Activity results reach onActivityResult
 * through a bus subscriber that is registered only between onStart and onStop.
 */
package com.meltelix.wibmo.sdk.shell;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.bugsnag.android.Bugsnag;
import com.squareup.otto.Subscribe;
import com.meltelix.wibmo.core.ServiceApiClient;
import com.meltelix.wibmo.core.UserSession;
import com.meltelix.wibmo.core.android.UiUtils;
import com.meltelix.wibmo.core.android.WaitView;
import com.meltelix.wibmo.core.android.image.BankLogoHelper;
import com.meltelix.wibmo.core.android.ui.SslErrorDialog;
import com.meltelix.wibmo.core.android.util.ActivityResult;
import com.meltelix.wibmo.core.android.util.ErrorDialogHelper;
import com.meltelix.wibmo.core.android.util.MainThreadBus;
import com.meltelix.wibmo.core.pojo.WibmoProgram;
import com.meltelix.wibmo.hdfc.R;
import com.meltelix.wibmo.sdk.inapp.InAppShellHepler;

import java.net.URLEncoder;

/**
 * Subclasses can override loadContent, setupWebView and setupSettings, and can set the protected
 * flags. The flags are read during onCreateView, so they must be set before it runs.
 */
public class GenericIAPShellFragment extends Fragment {

	private static final String TAG = "GenericIAPShellFragment";
	/**
	 * Stays true for 2000 ms after a back press that showed the exit toast; while it is true,
	 * onBackPressed returns true.
	 */
	protected boolean doubleBackToExitPressedOnce;
	protected Activity activity;
	/**
	 * Encoding passed to URLEncoder.encode for each session field in the POST body.
	 */
	public static final String charSet = "utf-8";
	private String url;
	private WibmoAppShellJavaScriptInterface wibmoAppShellJavaScriptInterface;
	private InAppShellHepler inAppShellHepler;
	/**
	 * Mirrors whether showWait(true) was last sent to the host, so the wait indicator is toggled
	 * once per load rather than on every progress tick.
	 */
	private boolean waiting;
	private View view = null;

	protected WebView webView;
	private Context context = null;

	/**
	 * Read only in setupWebView, so changing it after onCreateView has no effect.
	 */
	protected boolean injectIAP = true;

	protected boolean onBackGoBackOnWebView = false;

	/**
	 * Both zoom flags are applied in setupSettings.
	 */
	protected boolean supportZoom = true;
	protected boolean builtInZoomControls = true;

	// Bus subscriber that forwards activity results to this fragment
	private Object mActivityResultSubscriber = new Object() {
		@Subscribe
		public void onActivityResultReceived(ActivityResult event) {
			int requestCode = event.requestCode;
			int resultCode = event.resultCode;
			Intent data = event.data;

			onActivityResult(requestCode, resultCode, data);
		}
	};
	/**
	 * Form body built as key=value pairs, each followed by '&', so the finished body ends with a
	 * trailing '&'.
	 */
	protected StringBuilder postData = new StringBuilder();

	/**
	 * Appends the text as given, so callers must URL-encode it and add their own '&'. It must run
	 * before onActivityCreated for the text to be posted, and it then comes ahead of the session
	 * fields.
	 */
	public void addDataToPostData(String data) {
		postData.append(data);
	}

	protected void loadContent(LayoutInflater inflater) {
		// Uses a null root, so the layout is not attached here. An overriding layout must still
		// contain the web view and progress bar ids that setupWebView looks up.
		view = inflater.inflate(R.layout.fragment_generic_iap_shell, null, false);
	}

	/**
	 * Returns true only when the host should carry on with its own back handling. For example, on
	 * a page with no history, the first press shows the toast and returns false, and a second
	 * press within 2000 ms returns true. With onBackGoBackOnWebView set and history present, the
	 * press goes back one page, returns false and leaves the flag untouched.
	 */
	public boolean onBackPressed() {
		boolean result = true;
		if (doubleBackToExitPressedOnce == false) {
			if (onBackGoBackOnWebView && webView.canGoBack()) {
				webView.goBack();
				result = false;
			} else {
				doubleBackToExitPressedOnce = true;
				UiUtils.showShortToast(getActivity(), getString(R.string.label_exit_from_module));

				// The Handler is bound to the calling thread's looper and clears the flag after 2
				// s, so the next press asks again.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						doubleBackToExitPressedOnce = false;
					}
				}, 2000);
				result = false;
			}
		}

		return result;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		// Cached before setupWebView because the web clients and dialogs use activity.
		activity = getActivity();
		context = getActivity().getApplicationContext();
		loadContent(inflater);
        // Must run before setupSettings, which reads the webView that this call assigns.
        setupWebView();

		
		setupSettings();

		// On a restore, the URL and page history come from the bundle and nothing is posted again.
		if (savedInstanceState != null && savedInstanceState.getBoolean("wasSaved", false)) {
			String responseUrl = savedInstanceState.getString("responseUrl");
			inAppShellHepler.setResponseUrl(responseUrl);
			url = savedInstanceState.getString("url");
			webView.restoreState(savedInstanceState);
			return view;
		} else if (getUrl() == null) {
			getActivity().finish();
			return null;
		}

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Same bundle check as in onCreateView: a recreated fragment only resets the response URL
		// and skips the POST.
		if (savedInstanceState != null && savedInstanceState.getBoolean("wasSaved", false)) {
			String responseUrl = savedInstanceState.getString("responseUrl");
			inAppShellHepler.setResponseUrl(responseUrl);
		} else {
			try {
				// A missing account number is reported and closes the screen; a missing full name
				// closes it without a report.
				if (UserSession.getPcAccountNumber2() == null) {
					Bugsnag.notify(new IllegalArgumentException("getPcAccountNumber was null"));
					getActivity().finish();
					return;
				}
				// For example, a name of "A B" becomes "cust_name=A+B&".
				postData.append("wibmo_account_num=").append(URLEncoder.encode(UserSession.getPcAccountNumber2(), charSet)).append('&');
				if (UserSession.getFullName(context) == null) {
					getActivity().finish();
					return;
				}
				postData.append("cust_name=").append(URLEncoder.encode(UserSession.getFullName(context), charSet)).append('&');
				postData.append("restrict_payment=").append(URLEncoder.encode("true", charSet)).append('&');
				// Mobile, email and program id are optional and are left out when null.
				if (UserSession.getDefaultMobile(getActivity()) != null) {
					postData.append("cust_mobile_number=").append(
							URLEncoder.encode(UserSession.getDefaultMobile(getActivity()), charSet)).append('&');
				}
				if (UserSession.getDefaultEmail(getActivity()) != null) {
					postData.append("cust_email_id=")
							.append(URLEncoder.encode(UserSession.getDefaultEmail(getActivity()), charSet)).append('&');
				}

				WibmoProgram wibmoProgram = UserSession.getProgramById(BankLogoHelper.resolveProgramId(getActivity()));
				if (wibmoProgram != null) {
					postData.append("program_id=").append(URLEncoder.encode(wibmoProgram.getProgramId(), charSet)).append('&');
				}
				// Each of these three fields has its own try, so a failure drops only that field
				// and the rest of the body is still sent.
				try {
					postData.append("app_version_code=").append(URLEncoder.encode("" + ServiceApiClient.getAppVersionCode(getActivity()))).append('&');
				} catch (Exception ex) {
				}
				try {
					postData.append("sdk_version=").append(URLEncoder.encode("2.0.6")).append('&');
				} catch (Exception ex) {
				}
				try {
					postData.append("os_name=").append(URLEncoder.encode("Android")).append('&');
				} catch (Exception ex) {
				}
			} catch (final IllegalArgumentException e) {
				Bugsnag.notify(e);
				getActivity().finish();
				return;
			} catch (Exception e) {
				Bugsnag.notify(e);
			}
			new StringBuilder("web posting to ").append(getUrl());
			new StringBuilder("PostData : ").append(postData.toString());
			// Sends the body as a POST. The content is already URL-encoded ASCII, so getBytes
			// yields the same bytes under any default charset.
			webView.postUrl(getUrl(), postData.toString().getBytes());
		}
	}

	protected void setupWebView() {
		// Looks views up in the layout that loadContent inflated, so that call must come first.
		webView = (WebView) view.findViewById(com.telrovan.R.id.webView);
		inAppShellHepler = new InAppShellHepler();
		inAppShellHepler.setActivity(getActivity());
		inAppShellHepler.setWebView(webView);
		inAppShellHepler.setDialogStyle(R.style.WibmoDialogStyle);
		inAppShellHepler.setToastBackgroundColor(getResources().getColor(R.color.color_for_toast));

		// Only the exact resource value "Prod" counts as production, and this decides how
		// certificate errors are handled.
		final boolean isProd = ("Prod".equals(getString(R.string.product_mode)));
		
		webView.setWebViewClient(new WebViewClient() {
			boolean stopCalled = false;

			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
					// Outside production the load continues after a toast; in production the
					// handler is passed to SslErrorDialog, which decides.
					if (!isProd) {
						Toast.makeText(activity, "Test Mode!! We have bad certificate.. but this is test mode so okay", Toast.LENGTH_SHORT).show();
						handler.proceed();
					} else {
						SslErrorDialog.handleSslError(getActivity(), handler, error);
					}
			}

			@Override
			public void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl) {
				// The retry callback loads a local page chosen by connectivity: the server-down
				// page when a network is available, otherwise the no-network page.
				ErrorDialogHelper.showNetworkErrorDialog(activity, webView, errorCode, description, failingUrl, new Runnable() {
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
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// Together with the FAR default zoom in setupSettings, each finished page is shown
				// zoomed out.
				view.zoomOut();

			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				boolean result = true;
				// These four schemes are handed to the system with ACTION_VIEW, and true stops the
				// WebView from loading them. If startActivity throws, for example because no app
				// handles the scheme, false lets the WebView try the URL itself.
				if (url.startsWith("geo:") || url.startsWith("maps:") || url.startsWith("tel:") || url.startsWith("mailto:")) {
					try {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						startActivity(intent);
					} catch (Throwable e) {
						result = false;
					}
				} else {
					result = super.shouldOverrideUrlLoading(view, url);
				}
				return result;
			}

			@SuppressLint("NewApi")
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, final WebResourceRequest request) {
				// The request-based overload delegates to the string version, so both overloads
				// follow the same rules.
				return shouldOverrideUrlLoading(view, request.getUrl().toString());
			}
		});

		final ProgressBar webViewProgressBar = (ProgressBar) view.findViewById(com.telrovan.R.id.web_view_progress_bar);
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int progress) {
				webViewProgressBar.setProgress(progress);
				// The bar is hidden at 100 and shown again when a new load reports progress below
				// 100.
				if (progress == 100) {
					webViewProgressBar.setVisibility(View.INVISIBLE);
				} else if (webViewProgressBar.getVisibility() == View.INVISIBLE) {
					webViewProgressBar.setVisibility(View.VISIBLE);
				}
				// The host activity must implement WaitView. getActivity returns null after
				// detach, hence the null checks.
				WaitView activity = (WaitView) getActivity();
				if (progress == 100) {
					waiting = false;
					if (activity != null) {
						activity.showWait(false);
					}
				} else if (!isWaiting()) {
					waiting = true;
					if (activity != null) {
						activity.showWait(true);
					}
				}
			}

			@Override
			public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
				try {
					AlertDialog alert = new AlertDialog.Builder(activity).setMessage(message).setOnCancelListener(new DialogInterface.OnCancelListener() {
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
					}).create();

					if (!activity.isFinishing()) {
						alert.show();
					} else {
						result.cancel();
					}
				} catch (Throwable e) {
					result.cancel();
				}
				return true;
			}

			@Override
			public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
				try {
					AlertDialog alert = new AlertDialog.Builder(activity).setMessage(message).setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							result.cancel();
						}
					}).setPositiveButton(activity.getString(com.telrovan.R.string.label_ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							result.confirm();
						}
					}).create();
					if (!activity.isFinishing()) {
						alert.show();
					} else {
						result.cancel();
					}
				} catch (Throwable e) {
					result.cancel();
				}
				return true;
			}
		});

		// The helper injects its script, and the interface is exposed to page JavaScript under the
		// name that onDestroy later removes.
		if (injectIAP) {
			inAppShellHepler.injectIAP();
			wibmoAppShellJavaScriptInterface = new WibmoAppShellJavaScriptInterface(inAppShellHepler);
			webView.addJavascriptInterface(wibmoAppShellJavaScriptInterface, "WibmoApp");
		}
		inAppShellHepler.initSDK(getString(R.string.iap_package), getString(R.string.app_package_name), getString(R.string.iap_domain_to_post));
	}

	/**
	 * Shows a non-cancelable dialog: Try Again shows a toast and reloads the given page, and
	 * Cancel only dismisses the dialog.
	 */
	private void askRetryOnError(final WebView webView) {
		final String message = getString(com.telrovan.R.string.msg_internet_issue);
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(message).setCancelable(false).setPositiveButton(activity.getString(com.telrovan.R.string.label_try_again), new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int id) {
				Toast.makeText(activity, activity.getString(com.telrovan.R.string.label_pl_wait_reloading), Toast.LENGTH_SHORT).show();
				webView.reload();
			}
		}).setNegativeButton(activity.getString(com.telrovan.R.string.label_cancel), new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int id) {
				if (dialog != null) {
					try {
						dialog.dismiss();
					} catch (IllegalArgumentException e) {
					}
				}
			}
		});

		Dialog alert = builder.create();
		try {
			alert.show();
		} catch (Throwable e) {
		}
	}

	public boolean isWaiting() {
		return waiting;
	}

	protected void setupSettings() {
		WebSettings settings = webView.getSettings();
		// JavaScript must be on for the injected script and the exposed interface to work.
		settings.setJavaScriptEnabled(true);
		settings.setSupportZoom(supportZoom);
		settings.setBuiltInZoomControls(builtInZoomControls);
		settings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results with the helper's request code go to the helper, and results with code 1 go to
		// the JavaScript interface.
		if (requestCode == 24672) {
			if (inAppShellHepler != null) {
				inAppShellHepler.onActivityResult(requestCode, resultCode, data);
			} else {
				new StringBuilder("inAppShellHepler null ").append(getView());
			}
		}

		if (requestCode == 1) {
			wibmoAppShellJavaScriptInterface.onActivityResult(requestCode, resultCode, data);
		}
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Refreshes the cached view from the fragment's current root.
		view = getView();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// webView is null if the view was never created. Stopping the load and removing the
		// interface happen before destroy releases the WebView.
		if (webView != null) {
			webView.stopLoading();
			webView.removeJavascriptInterface("WibmoApp");
			webView.destroy();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		MainThreadBus.getInstance().register(mActivityResultSubscriber);
	}

	@Override
	public void onStop() {
		super.onStop();
		MainThreadBus.getInstance().unregister(mActivityResultSubscriber);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The wasSaved flag selects the restore path in onCreateView and onActivityCreated, and
		// saveState stores the page history that restoreState reads.
		outState.putBoolean("wasSaved", true);
		outState.putString("url", url);
		outState.putString("responseUrl", inAppShellHepler.getResponseUrl());
		webView.saveState(outState);
	}
}
