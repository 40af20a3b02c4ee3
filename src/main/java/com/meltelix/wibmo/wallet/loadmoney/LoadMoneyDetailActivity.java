/*
 * Runs the screen where a logged-in user supplies the details needed to add money from a chosen
 * source of fund, then submits them and hands the outcome to LoadMoneyStatusActivity. The input
 * list arrives either through the launching Intent or from a background fetch in onStart;
 * loadInputs stores it and reloadInputs turns it into native table rows, or into an embedded
 * WebView form, through buildForm. submitPayment sends the collected values on an IO thread, and
 * the result either finishes the flow or returns a further input list that rebuilds the form. The
 * detailTable tag, the static refreshing flag and the waiting flag coordinate these steps across
 * lifecycle callbacks. While the screen is resumed, an SMS receiver can copy an incoming OTP to
 * the clipboard.
 */
package com.meltelix.wibmo.wallet.loadmoney;

import rx.schedulers.Schedulers;
import rx.android.schedulers.AndroidSchedulers;
import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.bugsnag.android.Bugsnag;
import com.meltelix.wibmo.core.UserSession;
import com.meltelix.wibmo.core.android.LocationTracker;
import com.meltelix.wibmo.core.android.UiUtils;
import com.meltelix.wibmo.core.android.base.WibmoLoggedinNonTopLevelActivity;
import com.meltelix.wibmo.core.android.ui.SslErrorDialog;
import com.meltelix.wibmo.core.android.util.CardScanHelper;
import com.meltelix.wibmo.core.android.util.ClipboardUtil;
import com.meltelix.wibmo.core.android.util.DeviceInfo2;
import com.meltelix.wibmo.core.android.util.IncomingSmsReceiver;
import com.meltelix.wibmo.core.android.util.OtpSmsReader;
import com.meltelix.wibmo.core.android.util.PermissionUtils;
import com.meltelix.wibmo.core.android.util.SmsAction;
import com.meltelix.wibmo.core.pojo.FundInput;
import com.meltelix.wibmo.core.pojo.LoadMoneyRes;
import com.meltelix.wibmo.core.pojo.SFGroupType;
import com.meltelix.wibmo.core.pojo.SourceOfFund;
import com.meltelix.wibmo.hdfc.R;
import com.meltelix.wibmo.setting.pref.AppPreferenceUtils;
import com.meltelix.wibmo.util.PreventDoubleClick;
import com.meltelix.wibmo.wallet.SourceOfFundRepository;
import com.meltelix.wibmo.wallet.WalletFundService;

import io.card.payment.CreditCard;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.Subscription;

/**
 * Relies on the base activity for the activity, compositeSubscription and showWait members.
 * Subscriptions are added to compositeSubscription so they are tracked alongside the base class's
 * own.
 */
public class LoadMoneyDetailActivity extends WibmoLoggedinNonTopLevelActivity {
    /**
     * Static, so it is shared by every instance of this activity: a second onStart cannot begin a
     * fetch while one is running. It is cleared only in reloadInputs and in the fetch's error
     * handler.
     */
    static private volatile boolean refreshing = false;
    /**
     * Its tag records whether the form is built: null means buildForm must run, and "Done" means
     * the rows are in place. onStart fetches inputs only while the tag is null.
     */
    TableLayout detailTable;
    /**
     * Current inputs in display order. The array index j also fixes each row's view id and the
     * index passed to UiUtils.collectFundInputValue, so the order must stay the same between
     * buildForm and submitPayment.
     */
    FundInput[] fundInputs = null;
    /**
     * Set by the background fetch when no input list could be obtained; reloadInputs then shows an
     * error and closes the screen instead of building a form.
     */
    boolean inputLoadFailed;
    SFGroupType sfGroupType = null;
    /**
     * True while the wait indicator is up; back, cancel and menu actions only show an in-progress
     * toast while it is set.
     */
    private boolean waiting;
    SourceOfFund sourceOfFund = null;

    int fieldIdBase = 0;
    /**
     * View id of the card number row, or 0 when the form has no CARD input; a card scan result is
     * written into this view.
     */
    int cardFieldId = 0;
    /**
     * View id of the expiry month spinner; the year spinner is looked up at this id plus one.
     */
    int cardExpFieldId = 0;

    int spareCounter = 0;
    /**
     * Lets onCreateOptionsMenu inflate the menu with the scan item once; it is cleared whenever a
     * new input list arrives so the next menu rebuild can add it again.
     */
    boolean scanMenuAdded = false;
    private boolean titleSet = false;
    /**
     * True when the only input is an embedded web form, in which case the WebView replaces the
     * table.
     */
    boolean webViewMode = false;
    /**
     * Shared by submitPayment and showWait: check rejects repeat submits, and reset lets a new
     * submit through once waiting ends or the form is rebuilt.
     */
    final PreventDoubleClick doubleClickGuard = new PreventDoubleClick();
    /**
     * Amount passed in by the caller; buildForm copies it into an empty AMOUNT input.
     */
    private long amount;
    /**
     * Becomes true once the server has asked for further input, and is passed to the status screen
     * as an extra.
     */
    boolean moreInputRequested = false;

    /**
     * Set on the IO thread when a response brings new inputs, so that onNext on the main thread
     * rebuilds the options menu.
     */
    boolean optionsRefreshNeeded = false;
    private IntentFilter smsFilter;

    private SmsAction smsAction = null;
    private IncomingSmsReceiver smsReceiver = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base-class pre and post checks bracket the layout inflation, and detailTable must be
        // looked up before buildForm or onStart can use it.
        super.onCreate(savedInstanceState);
        doOnCreatePreChecks();
        setContentView(R.layout.activity_wallet_load_money_detail);
        detailTable = (TableLayout) findViewById(R.id.loadMoneyDetailTableLayout);
        doOnCreatePostChecks();
        initCustomActionBar(false, true);

        Bundle extras = getIntent().getExtras();

        List<FundInput> inputList = null;

        // Two ways in: with an inputList extra the form is built at once from it; without one, the
        // group type and source of fund are read and onStart fetches the inputs.
        if (extras != null) {
            this.amount = extras.getLong("amount");

            inputList = (List<FundInput>) extras.getSerializable("inputList");

            if (inputList != null) {

                this.sourceOfFund = (SourceOfFund) extras.getSerializable("com.meltelix.pc.android.loadmoney.SourceOfFund");

                // Clearing the tag and calling reloadInputs builds the form here; the later
                // buildForm call then sees the "Done" tag and does nothing, and onStart skips its
                // fetch for the same reason.
                loadInputs(inputList);

                detailTable.setTag(null);

                UiUtils.showLongToast(this, getString(R.string.label_pls_provide_additional_input));

                scanMenuAdded = false;
                supportInvalidateOptionsMenu();
                reloadInputs();
                moreInputRequested = true;

            } else {
                this.sfGroupType = (SFGroupType) extras.getSerializable("com.meltelix.pc.android.loadmoney.SFGroupType");

                this.sourceOfFund = (SourceOfFund) extras.getSerializable("com.meltelix.pc.android.loadmoney.SourceOfFund");
            }
        } else {
            // Both fields still hold their initial null at this point, so any launch without
            // extras reports the problem and closes the screen.
            if ((sfGroupType == null) || (sourceOfFund == null)) {
                // We should not be in this route.
                Bugsnag.notify(new IllegalArgumentException("1 sfGroupType or sourceOfFund was " +
                        "null!"));
                this.finish();
                return;
            }
        }

        // Only the Intent's input-list path may proceed without a group type; the fetch path needs
        // both values to pick the repository call and the labels.
        if ((inputList == null) && ((sfGroupType == null) || (sourceOfFund == null))) {

            // We should not be in this route.
            Bugsnag.notify(new IllegalArgumentException("2 sfGroupType or sourceOfFund was " +
                    "null!"));
            this.finish();
            return;
        }

        // When no inputs are loaded yet, buildForm only clears the table and returns without
        // setting the tag, which leaves the fetch to onStart.
        buildForm();
        doHouseKeeping();

        // Location is requested only when the permission is missing and
        // PermissionUtils.consumeFirstPrompt returns true; in every other case tracking is toggled
        // directly. No request is made when a rationale should be shown.
        if ((PermissionUtils.checkPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) &&
                PermissionUtils.consumeFirstPrompt(activity, getString(R.string.location_geo_tag_permission_rationale))) {

            if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_FINE_LOCATION)) {

                // Request code 11 is matched in onRequestPermissionsResult, which starts tracking
                // once the permission is granted.
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 11);
            }
        } else {
            LocationTracker.toggleTracking(this);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Code 11 is the location request from onCreate; code 16 is the camera request from the
        // scan menu item, and a grant there starts the card scan with request code 10, handled in
        // onActivityResult.
        if (requestCode == 11) {
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                LocationTracker.toggleTracking(this);
            }
        } else if (requestCode == 16) {

            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                CardScanHelper.startScan(this, 10);

            } else {
                PermissionUtils.showSettingsSnackbar(activity, getString(R.string.camera_scan_card_permission_missing_msg));
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration cfg) {
        super.onConfigurationChanged(cfg);
    }

    @Override
    public void onBackPressed() {
        // Leaving is blocked while a request is in flight; otherwise the user must confirm before
        // the activity finishes without setting a result.
        if (waiting) {
            UiUtils.showLongToast(getActivity(), getString(R.string.label_add_money_in_progress));
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage(activity.getString(R.string.confirm_addmoney_cancel))
                    .setCancelable(false)
                    .setPositiveButton(activity.getString(com.telrovan.R.string.label_yes),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    activity.finish();
                                }
                            }
                    )
                    .setNegativeButton(
                            activity.getString(com.telrovan.R.string.label_no),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // The dismiss is guarded because the dialog may already be
                                    // detached from its window, in which case
                                    // IllegalArgumentException is swallowed.
                                    if (dialog != null) {
                                        try {
                                            dialog.dismiss();
                                        } catch (IllegalArgumentException e) {
                                        }
                                    }
                                    return;
                                }
                            }
                    );
            AlertDialog dialog = builder.create();

            // If the dialog cannot be shown, the error is reported and the default back behaviour
            // closes the screen, so the user is never left stuck.
            try {
                dialog.show();
            } catch (Throwable e) {
                Bugsnag.notify(e);
                super.onBackPressed();
            }
        }
    }

    @Override
    public void showWait(boolean val) {
        // The flag is recorded before delegating so the back, cancel and menu handlers see the new
        // state; ending the wait re-arms the double-click guard.
        this.waiting = val;
        super.showWait(val);
        if (!val) {
            doubleClickGuard.reset();
        }
    }

    @Override
    protected void onStop() {
        // Tracking started in onCreate or after the permission grant stops whenever the screen is
        // no longer visible.
        LocationTracker.stopTracking(this);
        super.onStop();
    }

    /**
     * Builds a map of input id to value for every input, then posts it with the chosen fund's ids.
     * A null fundInputs makes this do nothing.
     */
    public final void submitPayment() {
        if (fundInputs != null) {
            final Map<String, String> values = new HashMap();
            boolean error = false;
            // Each input is collected even after an earlier one fails, so every invalid field
            // shows its own toast before the submit is dropped.
            for (int j = 0; j < fundInputs.length; ++j) {
                FundInput fundInput = fundInputs[j];

                try {
                    UiUtils.collectFundInputValue(this, values, fundInput, detailTable, j);
                } catch (IllegalArgumentException e) {
                    UiUtils.showLongToast(this, e.getMessage());
                    error = true;
                }
            } // for loop

            // The last input is the save or update checkbox that onStart appends; when it is
            // ticked, a blank alias blocks the submit. For example, saveToFav "true" with alias "
            // " trims to length 0 and raises the alias error.
            if (fundInputs[fundInputs.length - 1].getType() == FundInput.CHECKBOX) {
                if ("true".equals(values.get(fundInputs[fundInputs.length - 1].getId()))) {
                    if (values.get("alias").trim().length() == 0) {
                        UiUtils.showLongToast(this, getString(R.string.error_alias_missing));
                        error = true;
                    }
                }
            }

            if (!error) {

                Map<String, String> dataToSett = new HashMap();

                // A saved fund sends both favId and sfGpId; a new fund sends only sfGpId, so favId
                // is null in the request.
                if (sourceOfFund.getFavFund() != null) {
                    dataToSett.put("favId", sourceOfFund.getFavFund().getFavId());
                    dataToSett.put("sfGpId", sourceOfFund.getFavFund().getSfGpId());
                } else if (sourceOfFund.getNewFund() != null) {
                    // this is new favorite fund.
                    dataToSett.put("sfGpId",
                            sourceOfFund.getNewFund().getSfGpId());
                }

                // Checked only after validation passes, so a rejected form does not use up the
                // guard.
                if (!doubleClickGuard.check(this)) {
                    return;
                }

                // Copied into final locals because the anonymous OnSubscribe below runs later on
                // an IO thread and can only capture final values.
                final String favId = dataToSett.get("favId");
                final String sfGpId = dataToSett.get("sfGpId");
                final Activity activity = this;

                Observable<LoadMoneyRes> obs = Observable.create(
                        new Observable.OnSubscribe<LoadMoneyRes>() {
                            @Override
                            public void call(Subscriber<? super LoadMoneyRes> subscriber) {
                                // Runs on an IO thread. For action 1 or 2 the new inputs are
                                // loaded here, off the main thread; only the flags are set, and
                                // the UI is rebuilt later in onNext.
                                try {
                                    //Data has been collected. Submit it.
                                    LoadMoneyRes res = WalletFundService.loadMoney(activity,
                                            favId, sfGpId, values);

                                    if (res != null) {

                                        if ((res.getAction() == 2) ||
                                                (res.getAction() == 1)) {

                                            scanMenuAdded = false;
                                            optionsRefreshNeeded = true;

                                            loadInputs(res.getInputList());
                                        }
                                    }

                                    subscriber.onNext(res);

                                } catch (Throwable e) {
                                    subscriber.onError(e);
                                } finally {
                                    subscriber.onCompleted();
                                }
                            }
                        });

                // The wait indicator goes up before subscribing; both onNext and onError lower it,
                // which also re-arms the double-click guard.
                this.showWait(true);

                Subscription subscription = obs
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Observer<LoadMoneyRes>() {
                            @Override
                            public void onCompleted() {
                            }

                            @Override
                            public void onError(Throwable e) {
                                showWait(false);
                                // handleError gets a callback that finishes the activity.
                                UiUtils.handleError(activity, e, false, true, true,
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                activity.finish();
                                            }
                                        }
                                );
                            }

                            @Override
                            public void onNext(LoadMoneyRes res) {
                                showWait(false);
                                if (optionsRefreshNeeded) {
                                    supportInvalidateOptionsMenu();
                                }

                                // A null response shows an alert; in web view mode the screen also
                                // closes, since the embedded page has already been used and cannot
                                // be submitted again.
                                if (res == null) {
                                    UiUtils.showAlert(activity, "We had an error, please try " +
                                            "after some time.");
                                    if (webViewMode) {
                                        finish();
                                    }
                                } else if ((res.getAction() == 2) ||
                                        (res.getAction() == 1)) {

                                    // Clearing the tag forces buildForm to replace the old rows
                                    // with the inputs loaded on the IO thread.
                                    detailTable.setTag(null);

                                    UiUtils.showLongToast(LoadMoneyDetailActivity.this, getString
                                            (R.string.label_pls_provide_additional_input));

                                    scanMenuAdded = false;
                                    supportInvalidateOptionsMenu();
                                    reloadInputs();
                                    moreInputRequested = true;

                                } else {
                                    // Any other action is final: the status screen opens with
                                    // request code 100, and onActivityResult passes its result
                                    // back and closes this screen.
                                    Intent intent = new Intent(LoadMoneyDetailActivity.this,
                                            LoadMoneyStatusActivity.class);

                                    intent.putExtra("wibmo.wallet.loadmoney.LoadMoneyRes", res);
                                    intent.putExtra("wibmo.wallet.loadmoney.isMoreInputReq",
                                            moreInputRequested);
                                    startActivityForResult(intent, 100);
                                }
                            }
                        });

                compositeSubscription.add(subscription);
            } // If no errors
        }
    }

    /**
     * Creates the rows for fundInputs once per input list, guarded by the detailTable tag. A lone
     * WEB_FORM_EMBEDDED input switches to WebView mode instead, posting a server-described form
     * and handing the resulting page back to submitPayment.
     */
    private void buildForm() {
        // Build only if required
        if (detailTable.getTag() == null) {
            detailTable.removeAllViews();

            detailTable.setStretchAllColumns(true);

            // Ids are reset so a rebuild with fewer inputs does not keep a stale card or expiry id
            // from the previous list.
            fieldIdBase = 0;
            cardFieldId = 0;
            cardExpFieldId = 0;

            if (fundInputs == null) {
                return;
            }

            FundInput webViewInput = null;
            webViewMode = false;
            if (fundInputs.length == 1 && (
                    fundInputs[0].getType() == FundInput.WEB_FORM_EMBEDDED)) {
                webViewMode = true;
                webViewInput = fundInputs[0];
            }

            if (!webViewMode) {
                boolean onlyMsgsShown = true;

                // Add the inputs first
                for (int j = 0; j < fundInputs.length; ++j) {
                    FundInput fundInput = fundInputs[j];

                    // For a new fund, an input labelled exactly "Name On Card" is prefilled with
                    // the session's full name.
                    if ((sourceOfFund.getNewFund() != null) &&
                            fundInput.getLabel().equals("Name On Card")) {
                        fundInput.setValue(UserSession.getFullName(getActivity()));
                    }

                    // An amount is copied only into an AMOUNT input whose value is an empty string
                    // and only when it is positive; for example, amount 500 sets the value to
                    // "500", while a null value is left alone.
                    if ((fundInput.getType() == FundInput.AMOUNT) &&
                            (amount > 0) &&
                            (fundInput.getValue() != null) &&
                            fundInput.getValue().isEmpty()) {
                        fundInput.setValue("" + amount);
                    }

                    // use LoadMoney detail input
                    UiUtils.addFundInputRow(this, detailTable, fundInput, this, 1000 + j * 50);

                    // Tracks whether any input needs user entry; if all of them are MSG, KVP or
                    // web-form entries, no submit button is added below.
                    if ((onlyMsgsShown == true) && (fundInput.getType() != FundInput.MSG) &&
                            (fundInput.getType() != FundInput.KVP) &&
                            (fundInput.getType() != FundInput.WEB_FORM_EMBEDDED)) {
                        onlyMsgsShown = false;
                    }

                    // Each row's view id is 1000 + j * 50 (j = 3 gives 1150); the card and expiry
                    // ids are kept so a scan result can find those views later.
                    if (fundInput.getType() == FundInput.CARD) {
                        cardFieldId = 1000 + j * 50;
                    } else if (fundInput.getType() == FundInput.CARD_EXP) {
                        cardExpFieldId = 1000 + j * 50;
                    }

                }

                {
                    // A footer row holding the warning text, wrapped in its own TableLayout so the
                    // outer table's stretched columns do not affect its width.
                    TableRow boringRow = new TableRow(this);
                    boringRow.setPadding(10, 0, 10, 10);

                    TextView tv = new TextView(this);
                    tv.setText(getString(R.string.label_load_money_warning_when_transfer_to_bank_enabled));
                    tv.setTextAppearance(this, R.style.WibmoFontDarkFooter);
                    tv.setSingleLine(false);

                    TableLayout tbl = new TableLayout(this);

                    TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                    );
                    layoutParams.weight = 1;

                    boringRow.addView(tv, layoutParams);
                    tbl.addView(boringRow);
                    detailTable.addView(tbl);
                }
                // Now add the submit & cancel buttons
                {
                    TableRow buttonRow = new TableRow(this);
                    buttonRow.setPadding(10, 10, 10, 5);

                    Button cancel = new Button(this);
                    UiUtils.styleButtonByType(activity, cancel, 'N');
                    cancel.setText(com.telrovan.R.string.label_cancel);
                    cancel.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            // The cancel button mirrors onBackPressed but also sets
                            // RESULT_CANCELED, so the caller can tell a user cancel apart.
                            if (waiting) {
                                UiUtils.showLongToast(getActivity(), getString(R.string.label_add_money_in_progress));
                            } else {
                                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                                builder.setMessage(activity.getString(R.string.confirm_addmoney_cancel))
                                        .setCancelable(false)
                                        .setPositiveButton(activity.getString(com.telrovan.R.string.label_yes),
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int id) {
                                                        activity.setResult(RESULT_CANCELED);
                                                        activity.finish();
                                                    }
                                                }
                                        )
                                        .setNegativeButton(
                                                activity.getString(com.telrovan.R.string.label_no),
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int id) {
                                                        if (dialog != null) {
                                                            try {
                                                                dialog.dismiss();
                                                            } catch (IllegalArgumentException e) {
                                                            }

                                                        }
                                                        return;
                                                    }
                                                }
                                        );
                                AlertDialog dialog = builder.create();

                                try {
                                    dialog.show();
                                } catch (Throwable e) {
                                    Bugsnag.notify(e);
                                    activity.setResult(RESULT_CANCELED);
                                    activity.finish();
                                }
                            }
                        }
                    });

                    int padd20dp = UiUtils.dpToPx(this, 20);
                    cancel.setPadding(padd20dp, 0, padd20dp, 0);

                    buttonRow.addView(cancel);

                    // The submit button is added only when at least one input takes user entry;
                    // the spacer and weight 1 let it fill the remaining width next to cancel.
                    if (!onlyMsgsShown) {

                        TextView spacer2 = new TextView(this);
                        spacer2.setText("  ");
                        buttonRow.addView(spacer2);

                        TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT
                        );
                        layoutParams.weight = 1;
                        Button submit = new Button(this);
                        UiUtils.styleButtonByType(activity, submit, 'P');
                        submit.setText(R.string.label_add_money);
                        submit.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                submitPayment();
                            }
                        });
                        buttonRow.addView(submit, layoutParams);
                    }

                    buttonRow.setGravity(Gravity.CENTER_HORIZONTAL);

                    TableLayout boringButtonTable = new TableLayout(this);
                    boringButtonTable.addView(buttonRow);

                    detailTable.addView(boringButtonTable);
                }

            } else {
                // WebView mode swaps the table's scroll view for the WebView and shows the input's
                // label as a placeholder page until the posted form loads.
                ScrollView sv = (ScrollView) this.findViewById(R.id.scroll_view);

                sv.setVisibility(View.INVISIBLE);

                WebView webView = (WebView) this.findViewById(R.id.web_view);
                webView.setVisibility(View.VISIBLE);

                webView.setTag(webViewInput);

                webView.loadData("<html><body><center><h4>" + webViewInput.getLabel() +
                                "</h4><center></body></html>",
                        "text/html", "utf-8");

                WebSettings webSettings = webView.getSettings();
                // JavaScript is needed both by the loaded pages and by the HTMLOUT bridge that
                // reads the final page back.
                webSettings.setJavaScriptEnabled(true);
                webSettings.setSupportZoom(true);
                webSettings.setBuiltInZoomControls(true);

                // This progress dialog stays up until onPageFinished sees a page outside the MPI
                // flow.
                final ProgressDialog dialog = UiUtils.showProgressDialog(this, "", getString(R
                        .string.label_processing_wait));

                final Activity host = this;

                webView.setWebChromeClient(new WebChromeClient() {
                    public void onProgressChanged(WebView view, int progress) {
                        // WebView progress runs from 0 to 100 and Activity.setProgress expects 0
                        // to 10000, hence the factor of 100; the wait state follows loading, so
                        // the user cannot leave mid-load.
                        host.setProgress(progress * 100);
                        if ((progress > 0) && (progress < 100)) {
                            if (!waiting) {
                                showWait(true);
                            }
                        } else if ((progress == 100) && waiting) {
                            showWait(false);
                        }
                    }

                    @Override
                    public boolean onJsConfirm(WebView view, String url, String message,
                                               final android.webkit.JsResult result) {
                        // JavaScript confirm dialogs become native dialogs; returning true tells
                        // the WebView that the JsResult will be settled by one of these buttons or
                        // by cancelling the dialog.
                        new AlertDialog.Builder(host)
                                .setMessage(message)
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        result.cancel();
                                    }
                                })
                                .setNegativeButton(host.getString(com.telrovan.R.string.label_cancel),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                result.cancel();
                                            }
                                        })
                                .setPositiveButton(host.getString(com.telrovan.R.string.label_ok),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                result.confirm();
                                            }
                                        })
                                .create()
                                .show();
                        return true;
                    }

                    @Override
                    public boolean onJsAlert(WebView view, String url, String message,
                                             final android.webkit.JsResult result) {
                        // The same treatment applies to alert, which only offers OK, and
                        // cancelling still settles the result.
                        new AlertDialog.Builder(host)
                                .setMessage(message)
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        result.cancel();
                                    }
                                })
                                .setPositiveButton(host.getString(com.telrovan.R.string.label_ok),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                result.confirm();
                                            }
                                        })
                                .create()
                                .show();
                        return true;
                    }
                });

                // extraData carries stopUrl, formActionUrl, formFieldCount and the formField
                // entries read below; fi is a final alias so the nested class can write the parsed
                // results back.
                final Map<String, String> extraData = webViewInput.getExtraReqData();
                final FundInput fi = webViewInput;

                // Exposed to page script as HTMLOUT; its method is called on a WebView background
                // thread, which is why the submit is posted back to the UI thread.
                class MyJavaScriptInterface {

                    @JavascriptInterface
                    public void processHTML(String html) {
                        // Only the first form in the page is parsed; 7 is the length of "</form>",
                        // so the cut includes the closing tag. If either tag is missing, nothing
                        // happens and no submit is made.
                        int formStart = html.indexOf("<form ");
                        int formStop = html.indexOf("</form>", formStart);

                        if (formStart != -1 && formStop != -1) {
                            formStop += 7;
                            String justForm = html.substring(formStart, formStop);

                            Map<String, String> boringMap = new HashMap<String, String>();
                            formStart = 0;
                            while (true) {
                                // For each input tag, the name is read after name=" (6 characters)
                                // and the value after the next value=" (7 characters), up to the
                                // closing quote. For example, <input name="a" value="1"> yields
                                // a=1; parsing stops at the first name with no value after it.
                                formStart = justForm.indexOf("<input ", formStart);

                                if (formStart != -1) {
                                    int nameStart = justForm.indexOf("name=\"", formStart);
                                    int nameStop = justForm.indexOf("\"", nameStart + 6);
                                    String nameStr = justForm.substring(nameStart + 6, nameStop);

                                    int valStart = justForm.indexOf("value=\"", nameStop);
                                    if (valStart == -1) {
                                        break;
                                    }
                                    int valStop = justForm.indexOf("\"", valStart + 7);
                                    String valStr = justForm.substring(valStart + 7, valStop);

                                    boringMap.put(nameStr, valStr);

                                    // The next search starts at the value attribute, so the scan
                                    // moves forward past the input just read.
                                    formStart = valStart;
                                } else {
                                    break;
                                }
                            }

                            // Values already present in the input's response data are laid over
                            // the parsed ones, so on a duplicate key the existing value wins.
                            if (fi.getExtraResData() != null) {
                                boringMap.putAll(fi.getExtraResData());
                            }
                            fi.setExtraResData(boringMap);

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    submitPayment();
                                }
                            });
                        }
                    }
                }

                webView.addJavascriptInterface(new MyJavaScriptInterface(), "HTMLOUT");

                // Holds the host used to recognise the MPI server return page in onPageFinished.
                final String mpiDoamin = getString(R.string.mpi_domain);

                WebViewClient webViewClient = new WebViewClient() {

                    // Makes the page capture happen at most once for this client, whichever of the
                    // callbacks detects the stop condition first.
                    boolean stopCalled = false;

                    @Override
                    public void onPageStarted(WebView view, String url, Bitmap favicon) {
                        super.onPageStarted(view, url, favicon);

                        String returlUrl = extraData.get("stopUrl");

                        // Either the configured stopUrl or a URL ending in the fixed action path
                        // counts as the end of the flow; loading is stopped and the current DOM is
                        // sent to HTMLOUT.processHTML.
                        if (url.equals(returlUrl) || url.endsWith("/0/u/infw_br?action=ifm" +
                                ".processUserAddFunds")) {
                            if (!stopCalled) {
                                stopCalled = true;
                                view.stopLoading();

                                // evaluateJavascript exists from API 19 on; older releases run the
                                // same script through a javascript: URL.
                                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {

                                    view.evaluateJavascript("{var f = HTMLOUT" +
                                            ".processHTML.bind(HTMLOUT); f('<html>'+document" +
                                            ".getElementsByTagName('html')[0].innerHTML+'</html>');}", new ValueCallback<String>() {
                                        @Override
                                        public void onReceiveValue(String s) {
                                            //nothing
                                        }
                                    });

                                } else {
                                    view.loadUrl("javascript:" + "{var f = HTMLOUT" +
                                            ".processHTML.bind(HTMLOUT); f('<html>'+document" +
                                            ".getElementsByTagName('html')[0].innerHTML+'</html>');}");

                                }
                            }
                        }
                    }

                    @Override
                    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                        // SSL errors go to SslErrorDialog.handleSslError with the WebView's
                        // handler, which settles whether loading goes on.
                        SslErrorDialog.handleSslError(getActivity(), handler, error);
                    }


                    @Override
                    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

                        UiUtils.showErrorToast(host, "Oh no! " + description);
                    }

                    public void onPageFinished(WebView view, String url) {
                        if (stopCalled) {
                            return;
                        }

                        // A finished page at the configured domain's MPI server path ending in
                        // ?perform=fromAcs ends the flow the same way as the stop URL.
                        if (url.startsWith("https://" + mpiDoamin + "/MultiMPI/MPIServer") &&
                                url.endsWith("?perform=fromAcs")) {
                            if (!stopCalled) {
                                stopCalled = true;
                                view.stopLoading();

                                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {

                                    view.evaluateJavascript("{var f = HTMLOUT" +
                                            ".processHTML.bind(HTMLOUT); f('<html>'+document" +
                                            ".getElementsByTagName('html')[0].innerHTML+'</html>');}", new ValueCallback<String>() {
                                        @Override
                                        public void onReceiveValue(String s) {
                                            //nothing
                                        }
                                    });

                                } else {
                                    view.loadUrl("javascript:" + "{var f = HTMLOUT" +
                                            ".processHTML.bind(HTMLOUT); f('<html>'+document" +
                                            ".getElementsByTagName('html')[0].innerHTML+'</html>');}");

                                }
                            }
                        } else {
                            // The same path and query on any other https host is also accepted.
                            if (url.startsWith("https://") &&
                                    (url.indexOf("/MultiMPI/MPIServer") != -1) &&
                                    url.endsWith("?perform=fromAcs")) {
                                if (!stopCalled) {
                                    stopCalled = true;
                                    view.stopLoading();

                                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {

                                        view.evaluateJavascript("{var f = HTMLOUT" +
                                                ".processHTML.bind(HTMLOUT); f('<html>'+document" +
                                                ".getElementsByTagName('html')[0].innerHTML+'</html>');}", new ValueCallback<String>() {
                                            @Override
                                            public void onReceiveValue(String s) {
                                                //nothing
                                            }
                                        });

                                    } else {
                                        view.loadUrl("javascript:" + "{var f = HTMLOUT" +
                                                ".processHTML.bind(HTMLOUT); f('<html>'+document" +
                                                ".getElementsByTagName('html')[0].innerHTML+'</html>');}");

                                    }

                                }
                            }
                        }

                        // The progress dialog is dismissed once a page is neither on the
                        // configured MPI server path nor ends in ?perform=s2sProcessing, so it
                        // stays up through those intermediate pages.
                        if (dialog.isShowing() &&
                                !url.startsWith("https://" + mpiDoamin +
                                        "/MultiMPI/MPIServer") && !url.endsWith(
                                "?perform=s2sProcessing")) {
                            if ((dialog != null) && dialog.isShowing()) {
                                try {
                                    dialog.dismiss();
                                } catch (IllegalArgumentException e) {
                                }
                            }
                        }
                        // Zooming out after every load shows the whole page on small screens.
                        view.zoomOut();
                    }
                };
                webView.setWebViewClient(webViewClient);
                // Each formField entry is split at the first '~', the first '|' and the first '~'
                // after it. For example, "a~amt|t~500" gives key "amt" and value "500", posted
                // URL-encoded as "amt=500&".
                int fieldCount = Integer.parseInt(extraData.get("formFieldCount"));
                StringBuilder postData = new StringBuilder();
                for (int k = 0; k < fieldCount; ++k) {
                    String kvp;
                    kvp = extraData.get("formField" + k);

                    int qualifierIdx1 = 0;
                    qualifierIdx1 = kvp.indexOf("~");

                    int qualifierIdx2 = kvp.indexOf("|");

                    int qualifierIdx3 = kvp.indexOf("~", qualifierIdx2);

                    String key = kvp.substring(qualifierIdx1 + 1, qualifierIdx2);
                    String val = kvp.substring(qualifierIdx3 + 1);

                    postData.append(URLEncoder.encode(key)).append("=").append(URLEncoder.encode(val)).append("&");
                }

                // The body is sent as a POST to formActionUrl, and the WebView follows the
                // redirects that trigger the callbacks above.
                webView.postUrl(extraData.get("formActionUrl"), postData.toString().getBytes());
            }

            // Marks the form as built so onStart and repeated buildForm calls leave it alone;
            // resetting the guard lets the first submit on the new form through.
            detailTable.setTag("Done");

            doubleClickGuard.reset();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        // The scan item appears only for the CARD group type and only on the first inflation after
        // scanMenuAdded was cleared; later inflations use the plain menu.
        if (!scanMenuAdded && (sfGroupType != null) && "CARD".equals(sfGroupType.getId())) {
            scanMenuAdded = true;
            inflater.inflate(R.menu.account_activity_withscan, menu);
        } else {
            inflater.inflate(R.menu.account_activity, menu);
        }

        // The title and subtitle are set once, on the first menu creation after a source of fund
        // is known.
        if (!titleSet && (sourceOfFund != null)) {
            setActionBarTitle(getString(R.string.label_add_money));
            setActionBarSubTitle(getString(R.string.lmoney_addon) + " " + sourceOfFund.getName());
            titleSet = true;
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnValue = true;
        // While waiting, every item is consumed with an in-progress toast, including home, so
        // nothing can interrupt the request.
        if (waiting) {
            UiUtils.showLongToast(getActivity(), getString(R.string.label_add_money_in_progress));
        } else {
            int id = item.getItemId();
            if (id == android.R.id.home) {
                setResult(RESULT_CANCELED);
                this.finish();
            } else if (id == R.id.menu_scan) {

                // The camera is needed for the card scan; a missing permission is requested with
                // code 16, after a rationale dialog when the platform advises one.
                if (PermissionUtils.checkPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {

                    if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.CAMERA)) {

                        PermissionUtils.showDialogThen(getActivity(), getString(R.string.camera_scan_card_permission_rationale), new Runnable() {
                            @Override
                            public void run() {
                                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA}, 16);
                            }
                        });
                    } else {

                        ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA}, 16);
                    }
                } else {
                    // The scan result comes back in onActivityResult under request code 10.
                    CardScanHelper.startScan(this, 10);
                }

            } else {
                returnValue = super.onOptionsItemSelected(item);
            }
        }
        return returnValue;
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Fetches the inputs only while no form is built and no other instance is refreshing; the
        // work runs on an IO thread and onNext builds the form on the main thread.
        if (detailTable.getTag() == null) {
            if (!refreshing) {

                refreshing = true;

                Observable<Boolean> refreshObs = Observable.create(
                        new Observable.OnSubscribe<Boolean>() {
                            @Override
                            public void call(Subscriber<? super Boolean> subscriber) {
                                try {
                                    inputLoadFailed = false;

                                    try {
                                        List<FundInput> inputList = null;

                                        // For a new fund, the generic inputs for its group are
                                        // fetched; when saving is allowed, an empty Alias text
                                        // input is put first and a saveToFav checkbox, ticked by
                                        // default, is put last.
                                        if (sourceOfFund.getNewFund() != null) {
                                            List<FundInput> data = SourceOfFundRepository
                                                    .getNewFundInputs(LoadMoneyDetailActivity
                                                            .this, sourceOfFund
                                                            .getNewFund().getSfGpId());

                                            if (data == null) {
                                                inputLoadFailed = true;
                                            }

                                            // The list is copied so that adding the alias and
                                            // checkbox does not change the list the repository
                                            // returned.
                                            inputList = (data == null) ? new ArrayList<FundInput>() : new ArrayList<FundInput>(data);

                                            if (sourceOfFund.getNewFund().isAllowSave()) {
                                                FundInput tmpFi = new FundInput();
                                                tmpFi.setLabel("Alias");
                                                tmpFi.setType(FundInput.TEXT);
                                                tmpFi.setId("alias");
                                                tmpFi.setComment("Alias");
                                                inputList.add(0, tmpFi);

                                                tmpFi = new FundInput();

                                                // The checkbox label names linked cards for the CARD
                                                // group and favourites otherwise.
                                                if ("CARD".equals(sfGroupType.getId())) {
                                                    tmpFi.setLabel("Add to " + getString(R.string.label_linked_cards));
                                                } else {
                                                    tmpFi.setLabel("Add to " + getString(R.string.lmoney_fav_string));
                                                }
                                                tmpFi.setType(FundInput.CHECKBOX);
                                                tmpFi.setValue("true");
                                                tmpFi.setId("saveToFav");
                                                inputList.add(tmpFi);
                                            }

                                        } else if (sourceOfFund.getFavFund() != null) {

                                            // For a saved fund, its stored inputs are fetched and
                                            // wrapped with an Alias input prefilled with the saved
                                            // name and an updateToFav checkbox that is unticked by
                                            // default; a null result marks the load as failed.
                                            List<FundInput> data = SourceOfFundRepository
                                                    .getUserFundInputs(LoadMoneyDetailActivity
                                                            .this, sourceOfFund
                                                            .getFavFund().getFavId(), sourceOfFund
                                                            .getFavFund().getSfGpId());

                                            if (data != null) {
                                                inputList = data;

                                                FundInput tmpFi = new FundInput();
                                                tmpFi.setLabel("Alias");
                                                tmpFi.setType(FundInput.TEXT);
                                                tmpFi.setId("alias");
                                                tmpFi.setValue(LoadMoneyDetailActivity.this
                                                        .sourceOfFund.getFavFund().getName());
                                                inputList.add(0, tmpFi);

                                                tmpFi.setComment("Alias");

                                                tmpFi = new FundInput();
                                                if ("CARD".equals(sfGroupType.getId())) {
                                                    tmpFi.setLabel("Update data in " + getString(R.string.label_linked_cards));
                                                } else {
                                                    tmpFi.setLabel("Update data in " + getString(R.string.lmoney_fav_string));
                                                }
                                                tmpFi.setType(FundInput.CHECKBOX);
                                                tmpFi.setValue("false");
                                                tmpFi.setId("updateToFav");
                                                inputList.add(tmpFi);
                                            } else {
                                                inputLoadFailed = true;
                                            }
                                        }

                                        // Both paths place their checkbox last, which
                                        // submitPayment relies on for the alias check.
                                        if (!inputLoadFailed) {
                                            loadInputs(inputList);
                                        }

                                    } catch (Exception e) {
                                        // Clearing fundInputs keeps a later submit from sending a
                                        // half-loaded list before the error handler runs.
                                        fundInputs = null;
                                        inputLoadFailed = true;
                                        throw e; //Rethrow to get to the observer's exception handler
                                    }

                                    subscriber.onNext(new Boolean(true));
                                } catch (Throwable e) {
                                    subscriber.onError(e);
                                } finally {
                                    subscriber.onCompleted();
                                }
                            }
                        });

                this.showWait(true);

                Subscription subscription = refreshObs
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Observer<Boolean>() {
                            @Override
                            public void onCompleted() {
                            }

                            @Override
                            public void onError(Throwable e) {
                                showWait(false);
                                // The static flag is released here because reloadInputs, which
                                // would normally clear it, is not reached on error.
                                refreshing = false;
                                UiUtils.handleError(LoadMoneyDetailActivity.this, e, true);
                            }

                            @Override
                            public void onNext(Boolean data) {
                                showWait(false);
                                // reloadInputs either builds the form or, when inputLoadFailed is
                                // set, shows an error and finishes.
                                reloadInputs();
                            }
                        });

                compositeSubscription.add(subscription);
            } // refresh
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int result, final Intent data) {
        super.onActivityResult(requestCode, result, data);

        // Code 100 is the status screen: its result becomes this activity's result and the screen
        // closes, ending the add-money flow.
        if (requestCode == 100) {
            setResult(result);
            finish();
        } else if (requestCode == 10) {
            // Code 10 is the card scan; its result fills the card number view and, when the expiry
            // is valid, both expiry spinners.
            if ((data != null) && data.hasExtra("io.card.payment.scanResult")) {
                CreditCard scanResult = data.getParcelableExtra("io.card.payment.scanResult");

                EditText cardInput = (EditText) this.findViewById(cardFieldId);
                if (cardInput != null) {
                    cardInput.setText(scanResult.cardNumber);
                }

                if (scanResult.isExpiryValid()) {
                    String exp;
                    // The month is padded to two digits to match the spinner items: month 3 gives
                    // "03", month 11 gives "11".
                    if (scanResult.expiryMonth > 9) {
                        exp = "" + scanResult.expiryMonth;
                    } else {
                        exp = "0" + scanResult.expiryMonth;
                    }

                    String yr = scanResult.expiryYear + "";

                    Spinner monthInput = (Spinner) this.findViewById(cardExpFieldId);
                    if (monthInput != null) {

                        // The matching item is searched for by string; when nothing matches the
                        // selection falls back to index 0, and when several match the last one
                        // wins.
                        int matchingIdx = 0;
                        SpinnerAdapter monthIn = monthInput.getAdapter();
                        for (int i = 0; i < monthIn.getCount(); ++i) {
                            if (((String) monthIn.getItem(i)).equals(exp)) {
                                matchingIdx = i;
                            }
                        }
                        monthInput.setSelection(matchingIdx);
                    }

                    Spinner yearInput = (Spinner) this.findViewById(cardExpFieldId + 1);
                    if (yearInput != null) {
                        int matchingIdx = 0;
                        SpinnerAdapter yearIn = yearInput.getAdapter();
                        for (int i = 0; i < yearIn.getCount(); ++i) {
                            if (((String) yearIn.getItem(i)).equals(yr)) {
                                matchingIdx = i;
                            }
                        }
                        yearInput.setSelection(matchingIdx);
                    }
                }

                // The extra is removed so the same scan result is not applied again.
                data.removeExtra("io.card.payment.scanResult");
            }
        }
    }

    /**
     * Stores the list as the working array and fills hidden GPS inputs from DeviceInfo2 when it
     * runs. It is called from IO threads in submitPayment and onStart as well as from the main
     * thread in onCreate.
     */
    final void loadInputs(List<FundInput> inputld) {

        fundInputs = inputld.toArray(new FundInput[0]);

        for (int j = 0; j < fundInputs.length; ++j) {
            FundInput fi = fundInputs[j];

            // GPS latitude, longitude, accuracy and time inputs are hidden from the user and take
            // their values from the device info, converted to strings.
            if (fi.getType() == FundInput.GPS_LAT) {
                fi.setHidden(true);
                fi.setValue("" + DeviceInfo2.getDeviceInfo(this).latitude);
            } else if (fi.getType() == FundInput.GPS_LON) {
                fi.setHidden(true);
                fi.setValue("" + DeviceInfo2.getDeviceInfo(this).longitude);
            } else if (fi.getType() == FundInput.GPS_ARY) {
                fi.setHidden(true);
                fi.setValue("" + DeviceInfo2.getDeviceInfo(this).accuracy);
            } else if (fi.getType() == FundInput.GPS_DATE) {
                fi.setHidden(true);
                fi.setValue("" + DeviceInfo2.getDeviceInfo(this).gpsTime);
            }

                    fieldIdBase = 1000;
        }
    }

    /**
     * Completes a load of inputs: it builds the form, or, after a failed load, shows an error and
     * finishes. Either way it releases the static refreshing flag.
     */
    final void reloadInputs() {
        if (!inputLoadFailed) {
            buildForm();
            refreshing = false;
        } else {
            UiUtils.showLongToast(this, getString(com.telrovan.R.string.error_generic_try_after_st));
            refreshing = false;
            finish();
        }
    }

    @Override
    protected void onPause() {
        // Unregistering uses the same two conditions as registration in onResume, so the receiver
        // is only removed when it was added.
        if (AppPreferenceUtils.isAutoMessageReceiveEnabled(this)) {

            if (PermissionUtils.hasReadSmsPermission(this)) {
                unregisterReceiver(smsReceiver);
            }
        }

        super.onPause();
    }

    @Override
    protected void onResume() {

        // An SMS receiver is registered only when auto message receiving is enabled in preferences
        // and SMS read permission is held; a new receiver is created on each resume.
        if (AppPreferenceUtils.isAutoMessageReceiveEnabled(this)) {

            if (PermissionUtils.hasReadSmsPermission(this)) {

                smsAction = new SmsAction() {

                    @Override
                    public void runAction() {

                        // When an OTP is found in the message it is copied to the clipboard; when
                        // none is found, a toast says so.
                        String otp = OtpSmsReader.extractOtp(getMessage());

                        if (otp == null) {
                            UiUtils.showLongToast(LoadMoneyDetailActivity.this.getApplicationContext(), LoadMoneyDetailActivity.this.getString(R.string.label_could_not_find_any_otp_in_inbox));
                        } else {

                            ClipboardUtil.copyToClipboard(LoadMoneyDetailActivity.this.activity, LoadMoneyDetailActivity.this.getString(R.string.label_clipboard_otp), otp);

                            UiUtils.showLongToast(LoadMoneyDetailActivity.this.activity, LoadMoneyDetailActivity.this.getString(R.string.label_otp_copied));

                            final Activity context = LoadMoneyDetailActivity.this.getActivity();

                            // Clear the copied OTP from the clipboard after one minute.
                            new Thread() {
                                public void run() {
                                    try {
                                        // The thread sleeps for 60 seconds before clearing the
                                        // clipboard; an interrupt ends it without clearing.
                                        Thread.sleep(60 * 1000);
                                    } catch (InterruptedException e) {
                                        return;
                                    }

                                    ClipboardUtil.copyToClipboard(context, "", "");
                                    // The toast is shown from this background thread, so any
                                    // failure it throws is caught and ignored; the clipboard has
                                    // already been cleared.
                                    try {
                                        UiUtils.showLongToast(context, context.getString(R.string.label_clipboard_otp_clear));

                                    } catch (Throwable e) {
                                    }
                                }
                            }.start();
                        }
                    }
                };

                smsReceiver = new IncomingSmsReceiver(smsAction);

                smsFilter = new IntentFilter();
                // The receiver listens for the platform's incoming SMS broadcast action.
                this.smsFilter.addAction("android.provider.Telephony.SMS_RECEIVED");
                registerReceiver(smsReceiver, smsFilter);
            }
        }
        super.onResume();
    }
}
