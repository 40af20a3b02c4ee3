/*
 * Runs the wallet screen: onCreate picks a layout from the ui_var_wallet resource, binds views and
 * links the balance, send-money and history fragments so that a finished balance fetch refreshes
 * history over the network. uiVariant is the state later methods read to know which fragment
 * fields exist, and refresh() and onActivityResult reload balance and transactions through them.
 * The e-card dialog validates an amount, calls WalletFundApi.sendFund on an io thread and opens a
 * result screen under request code 101. Back closes the drawer, finishes, or needs two presses
 * within two seconds to leave.
 */
package com.meltelix.wibmo.wallet.account;

import rx.schedulers.Schedulers;
import rx.android.schedulers.AndroidSchedulers;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.meltelix.wibmo.core.UserSession;
import com.meltelix.wibmo.core.android.UiUtils;
import com.meltelix.wibmo.core.android.base.DashboardBaseActivity;
import com.meltelix.wibmo.core.android.scan.ScanReader;
import com.meltelix.wibmo.core.android.scan.ScanResult;
import com.meltelix.wibmo.core.android.ui.OverlayHelper;
import com.meltelix.wibmo.core.android.util.Callback2;
import com.meltelix.wibmo.core.android.util.DeviceInfo2;
import com.meltelix.wibmo.core.pojo.SendMoneyRes;
import com.meltelix.wibmo.hdfc.R;
import com.meltelix.wibmo.setting.pref.AppPreferenceUtils;
import com.meltelix.wibmo.util.PreventDoubleClick;
import com.meltelix.wibmo.wallet.ShowLanmeTraActivity;
import com.meltelix.wibmo.wallet.WalletFundApi;
import com.meltelix.wibmo.wallet.sendmoney.SendMoneyListDestFragment;
import com.meltelix.wibmo.wallet.sendmoney.SendMoneyShowInstActivity;
import com.meltelix.wibmo.wallet.sendmoney.SendMoneyStatusActivity;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.Subscription;

/**
 * Fields used below but not declared here, such as activity, wibmoProgram, mDrawerLayout,
 * exitPending and compositeSubscription, come from DashboardBaseActivity.
 */
public class WalletActivityV2 extends DashboardBaseActivity {

    /**
     * All seven bound views are optional, so each stays null when the chosen layout lacks its id.
     * The three TextViews are null-checked before use, but imgAddMoney and virtualCard are
     * dereferenced for variant 2, and balanceFragmentLayout for variant 2 and the default, so
     * those layouts must contain them.
     */
    @BindView(R.id.quick_pay)
    TextView quickPayTextView;

    @BindView(R.id.manage_card)
    TextView manageCardTextView;

    @BindView(R.id.ecard)
    TextView ecardTextView;

    /**
     * Replaced in the e-card click handler by the EditText of the freshly inflated dialog, so
     * after the first dialog it refers to that dialog's field, not the activity layout's.
     */
    @BindView(R.id.amount_ecard)
    EditText input;

    @BindView(R.id.add_money)
    LinearLayout imgAddMoney;

    @BindView(R.id.wallet_card)
    LinearLayout virtualCard;

    @BindView(R.id.balanceFragmentLayout)
    FrameLayout balanceFragmentLayout;

    /**
     * Which fragment fields are set depends on uiVariant: 3 and 4 set balanceOnlyFragment and
     * sendOrLoadMoneyFragment, 2 sets balanceOnlyFragment and sendMoneyFragment, and any other
     * value sets balanceFragment and sendMoneyFragment. The rest stay null, so every use below is
     * guarded by the same variant test; historyFragment is looked up for every variant.
     */
    private BalanceFragmentV2 balanceFragment;
    private BalanceOnlyFragment balanceOnlyFragment;private SendOrLoadMoneyDestFragment sendOrLoadMoneyFragment;private HistoryFragmentV2 historyFragment;
    private SendMoneyListDestFragment sendMoneyFragment;

    /**
     * Read once in onCreate from the ui_var_wallet integer resource; refresh() and
     * onActivityResult branch on it instead of testing fragments for null.
     */
    private int uiVariant;

    /**
     * A click on the e-card button builds the dialog only when check() passes; the dialog's cancel
     * button calls reset().
     */
    final PreventDoubleClick doubleClickGuard = new PreventDoubleClick();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        doOnCreatePreChecks();

        Bundle extras = getIntent().getExtras();
        new StringBuilder("Intent: ").append(getIntent());
        // The flag is read as a string, so only the exact text "true" sets the history-refresh
        // flag; a boolean extra, any other text or a missing bundle leaves it as it was.
        String intentExtras = extras != null ? extras.getString("wibmo.wallet.account.refresh"): null;

        if (extras != null) {
            new StringBuilder("Intent extras: ").append(extras.keySet());
        }
        if ("true".equals(intentExtras)) {
            UserSession.setRefreshHistory(true);
            UserSession.setRefreshHistory(true);
        }

        // Variants 3 and 4 each have their own layout; every other value, including 2, uses the v2
        // layout and is told apart later.
        uiVariant = activity.getResources().getInteger(R.integer.ui_var_wallet);
        if (uiVariant == 3) {
            setContentView(R.layout.activity_wallet_v3);
        } else if (uiVariant == 4) {
            setContentView(R.layout.activity_wallet_v4);
            // View.setTransitionName exists only from API 21, hence the version check; on older
            // devices the three icons get no transition name.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Bind and register transitions
                ImageView iconAddMoney = (ImageView) findViewById(R.id.add_money_iv);
                ImageView iconSendMoney = (ImageView) findViewById(R.id.send_money_iv);
                ImageView iconFayCards = (ImageView) findViewById(R.id.wallet_cards);

                iconAddMoney.setTransitionName("add_money_transition");
                iconSendMoney.setTransitionName("send_money_transition");
                iconFayCards.setTransitionName("fay_card_transition");
            }
        } else {
            setContentView(R.layout.activity_wallet_v2);
        }

        initCustomActionBar(true, false);

        doOnCreatePostChecks();

        // Binding must come after setContentView so the optional lookups search the layout just
        // chosen; until then every @BindView field is null.
        ButterKnife.bind(this);

        // Variant 4 gets its own coach-mark layout; all others share the v2 one.
        if (uiVariant != 4) {
            OverlayHelper.showOverlay(activity, R.layout.coach_mark_wallet_activity_v2);
        } else {
            OverlayHelper.showOverlay(activity, R.layout.coach_mark_wallet_activity_v2_fed);
        }
        // When wibmoProgram is null neither title call runs; the theme id "HDFC" picks a different
        // title string from every other program.
        if (wibmoProgram != null && "HDFC".equals(wibmoProgram.getThemeId())) {
            setActionBarTitle(getString(R.string.menu_add_send_money));
        } else if(wibmoProgram != null) {
            setActionBarTitle(getString(R.string.account_title));
        }


        // Dereferenced unconditionally below, so every wallet layout must declare
        // R.id.historyFragment.
        historyFragment = (HistoryFragmentV2) getSupportFragmentManager().findFragmentById(R.id.historyFragment);

        if (uiVariant == 3 || uiVariant == 4) {
            // In variants 3 and 4 both fragments are declared in the layout, and historyFragment
            // is handed references to them.
            balanceOnlyFragment = (BalanceOnlyFragment)getSupportFragmentManager().findFragmentById(R.id.balanceOnlyFragment);
            sendOrLoadMoneyFragment = (SendOrLoadMoneyDestFragment)getSupportFragmentManager().findFragmentById(R.id.sendMoneyFragment);

            historyFragment.balanceOnlyFragment = balanceOnlyFragment;
            historyFragment.sendOrLoadMoneyFragment = sendOrLoadMoneyFragment;

            // Refresh the history when the balance fragment reports back
            balanceOnlyFragment.refreshCallback = new Callback2() {
                @Override
                public void onComplete() {
                    historyFragment.refreshOverNetwork();
                }
            };
        } else {

            // For variant 2 and the default, R.id.sendMoneyFragment must resolve to a
            // SendMoneyListDestFragment rather than the SendOrLoadMoneyDestFragment used in 3 and
            // 4; the cast throws if a layout holds the other type.
            sendMoneyFragment = (SendMoneyListDestFragment)getSupportFragmentManager().findFragmentById(R.id.sendMoneyFragment);

            if (uiVariant == 2) {
                LinearLayout addMoneyWithManageCards = (LinearLayout) findViewById(R.id.addMoneyWithManageCards);
                addMoneyWithManageCards.setVisibility(View.VISIBLE);

                // Variant 2 creates its balance fragment in code and places it in
                // balanceFragmentLayout; this transaction is also added to the back stack, which
                // the default branch's is not.
                balanceOnlyFragment = new BalanceOnlyFragment();

                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.replace(balanceFragmentLayout.getId(), balanceOnlyFragment, BalanceOnlyFragment.class.getName());
                ft.addToBackStack(BalanceOnlyFragment.class.getName());
                ft.commit();

                // Refresh the history when the balance fragment reports back
                balanceOnlyFragment.refreshCallback = new Callback2() {
                    @Override
                    public void onComplete() {
                        historyFragment.refreshOverNetwork();
                    }
                };
                imgAddMoney.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // While the host is reported down the load-money screen is not opened, and
                        // a toast is shown instead.
                        if(UserSession.isHostDown()){
                            UiUtils.showLongToast(getActivity(), getString(R.string.error_cms_down));
                        } else {
                            UiUtils.openLoadMoney(activity);
                        }
                    }
                });
                virtualCard.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        UiUtils.openAccountCard(activity);
                    }
                });
                historyFragment.balanceOnlyFragment = balanceOnlyFragment;

                // Variant 2 turns off the border on both the history and send-money fragments; the
                // default branch leaves showBorder untouched.
                historyFragment.showBorder = false;
                sendMoneyFragment.showBorder = false;
            } else {
                // Create the balance fragment dynamically
                balanceFragment = new BalanceFragmentV2();

                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.replace(balanceFragmentLayout.getId(), balanceFragment, BalanceFragmentV2.class.getName());
                ft.commit();

                // Refresh the history when the balance fragment reports back
                balanceFragment.updateListener = new Callback2() {
                    @Override
                    public void onComplete() {
                        historyFragment.refreshOverNetwork();
                    }
                };

                historyFragment.balanceFragment = balanceFragment;
            }
            // Runs for variant 2 and the default alike, so history always knows the send-money
            // list in those layouts.
            historyFragment.sendMoneyListFragment = sendMoneyFragment;
        }

        // These three listeners are attached only when the chosen layout actually has the view.
        if(quickPayTextView != null) {
            quickPayTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(activity, ShowLanmeTraActivity.class);
                    activity.startActivity(intent);
                }
            });
        }
        if(manageCardTextView != null) {
            manageCardTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                        UiUtils.openManageCards(activity);
                }
            });
        }

        if(ecardTextView != null) {
            ecardTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (doubleClickGuard.check(WalletActivityV2.this)) {
                        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
                        final LayoutInflater inflater = activity.getLayoutInflater();
                        View dialogView = inflater.inflate(R.layout.dialog_create_ecard, null);
                        // the amount is the one typed in this dialog
                        input = (EditText) dialogView.findViewById(R.id.amount_ecard);
                        dialogBuilder.setView(dialogView);
                        dialogBuilder.setCancelable(false);
                        dialogBuilder.setPositiveButton(com.telrovan.R.string.label_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                    // Float.parseFloat only screens the format; the raw text, not
                                    // the parsed value, is what goes out as AMOUNT. An empty field
                                    // throws and shows the invalid-amount toast; returning still
                                    // closes the dialog, since AlertDialog buttons dismiss it
                                    // after their listener runs.
                                    final String amount = input.getText().toString();
                                    String cextext = amount.toString();
                                    try {
                                        Float.parseFloat(cextext);
                                    } catch (NumberFormatException e) {
                                        UiUtils.showLongToast(activity, getString(R.string.error_amount_valid));
                                        return;
                                    }
                                    // Caps decimals at two: "12.5" and "12" pass, while "12.345"
                                    // has three digits after the dot and is rejected.
                                    int idx = cextext.indexOf(".");
                                    if (idx != -1) {
                                        String dec = cextext.substring(idx + 1);
                                        if (dec.length() > 2) {
                                            UiUtils.showLongToast(activity, getString(R.string.error_amount_valid_decimal));
                                            return;
                                        }
                                    }
                                    // favMap holds only dfGpId, so favId read from it below is
                                    // always null and is passed on as null to sendFund and the
                                    // instruction screen.
                                    Map<String, String> favMap = new HashMap<String, String>();
                                    favMap.put("dfGpId", "DFT_VVC");
                                    Map<String, String> valueMap = new HashMap<String, String>();
                                    // getDeviceInfo is called separately for each of the four GPS
                                    // fields; concatenating with "" turns each value into its text
                                    // form, whatever its type.
                                    valueMap.put("GPS_DATE", "" + DeviceInfo2.getDeviceInfo(activity).gpsTime);
                                    valueMap.put("GPS_ACCURACY", "" + DeviceInfo2.getDeviceInfo(activity).accuracy);
                                    valueMap.put("GPS_LON", "" + DeviceInfo2.getDeviceInfo(activity).longitude);
                                    valueMap.put("GPS_LAG", "" + DeviceInfo2.getDeviceInfo(activity).latitude);
                                    valueMap.put("AMOUNT", "" + amount);
                                    final Map<String, String> favParams = favMap;
                                    final Map<String, String> sendMap = valueMap;
                                    final String favId = favParams.get("favId");
                                    final String dfGpId = favParams.get("dfGpId");
                                    // Emits the single sendFund result or its error; onCompleted
                                    // in the finally block follows either, and the observer's
                                    // onCompleted does nothing.
                                    final Observable<SendMoneyRes> simulateState = Observable.create(new Observable.OnSubscribe<SendMoneyRes>() {
                                        public void call(Subscriber<? super SendMoneyRes> subscriber) {
                                            try {
                                                subscriber.onNext(WalletFundApi.sendFund(WalletActivityV2.this, favId, dfGpId, sendMap));
                                            } catch (Throwable e) {
                                                subscriber.onError(e);
                                            } finally {
                                                subscriber.onCompleted();
                                            }
                                        }
                                    });

                                    // The wait indicator is turned off in onNext and in onError,
                                    // and the source always calls one of them.
                                    showWait(true);
                                    UiUtils.showCenteredToast(WalletActivityV2.this, getString(R.string.label_wait_ecard));
                                    // subscribeOn(io) runs the network call off the main thread;
                                    // observeOn(mainThread) brings the callbacks back to it so
                                    // they can touch views and start activities.
                                    final Subscription subscription = simulateState
                                            .subscribeOn(Schedulers.io())
                                            .observeOn(AndroidSchedulers.mainThread())
                                            .subscribe(new Observer<SendMoneyRes>() {
                                                public void onCompleted() {
                                                }

                                                public void onError(Throwable e) {
                                                    showWait(false);
                                                    UiUtils.handleError(WalletActivityV2.this, e, true);
                                                }

                                                public void onNext(SendMoneyRes sendMoneyRes) {
                                                    showWait(false);
                                                    // Action 8 opens the instruction screen with the
                                                    // request inputs; any other action, and a null
                                                    // response, opens the status screen. Both use
                                                    // request code 101, which onActivityResult answers
                                                    // by reloading history and balance.
                                                    if (sendMoneyRes != null && sendMoneyRes.getAction() == 8) {
                                                        Intent intent = new Intent(WalletActivityV2.this, SendMoneyShowInstActivity.class);
                                                        intent.putExtra("com.meltelix.pc.android.sendmoney.favId", favId);
                                                        intent.putExtra("com.meltelix.pc.android.sendmoney.dfGpId", dfGpId);
                                                        // putExtra needs a Serializable static type and
                                                        // sendMap is declared as Map, so its entries are
                                                        // copied into a LinkedHashMap.
                                                        LinkedHashMap<String, String> hashMap = new LinkedHashMap<>();
                                                        hashMap.putAll(sendMap);
                                                        intent.putExtra("com.meltelix.pc.android.sendmoney.values", hashMap);
                                                        intent.putExtra("com.meltelix.pc.android.sendmoney.SendMoneyRes", sendMoneyRes);
                                                        startActivityForResult(intent, 101);
                                                    } else {
                                                        Intent intent = new Intent(WalletActivityV2.this, SendMoneyStatusActivity.class);
                                                        intent.putExtra("com.meltelix.pc.android.sendmoney.SendMoneyRes", sendMoneyRes);
                                                        startActivityForResult(intent, 101);
                                                    }
                                                }
                                            });
                                    compositeSubscription.add(subscription);
                            }
                        });
                        dialogBuilder.setNegativeButton(com.telrovan.R.string.label_cancel,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        doubleClickGuard.reset();
                                    }
                                });
                        // The dialog is created before the focus listener is set because the
                        // listener needs the dialog's window to force the soft keyboard open.
                        final AlertDialog dialog = dialogBuilder.create();
                        input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                            @Override
                            public void onFocusChange(View v, boolean hasFocus) {
                                if (hasFocus) {
                                    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                                }
                            }
                        });
                        dialog.show();
                    }
                }
            });
        }
        // Runs only after every fragment field for the variant is assigned, since refresh()
        // dereferences them.
        refresh();

        doHouseKeeping();
    }

    /**
     * Loads balance, the send-money destinations (variant 2 and default only) and transactions
     * through the fragment fields set for the current uiVariant; fetchBalance gets null here and
     * in onActivityResult.
     */
    private void refresh() {
        if(uiVariant == 3 || uiVariant == 4) {
            balanceOnlyFragment.fetchBalance(null);
        } else {
            if (uiVariant == 2) {
                balanceOnlyFragment.fetchBalance(null);
            } else {
                balanceFragment.refreshData();
            }
            sendMoneyFragment.loadDestinations();
        }
        historyFragment.refreshTransactions();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A configuration change that reaches this method repeats the full reload done at the end
        // of onCreate.
        refresh();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // A scan with contents is opened as a URL; a null result or null contents is treated as
        // cancelled.
        if (requestCode == ScanReader.REQUEST_CODE) {
            ScanResult result = ScanReader.parseResult(requestCode, resultCode, intent);
            if (result != null && result.contents != null) {
                new StringBuilder("scanResult: ").append(result.contents);
                new StringBuilder("FormatName: ").append(result.formatName);
                openUrl(result.contents);
            } else {
                // Cancelled?
                UiUtils.showLongToast(this, getString(R.string.label_scan_cancelled));
            }
        } else    if (requestCode == 100) {
            // Request 100 reloads only on RESULT_OK; other results change nothing.
            if (resultCode == RESULT_OK) {
                historyFragment.refreshTransactions();
                if (uiVariant == 2 || uiVariant == 3|| uiVariant == 4) {
                    balanceOnlyFragment.fetchBalance(null);
                } else {
                    balanceFragment.refreshData();
                }
            }
        } else if (requestCode == 101) {
            // For request 101, started by the e-card flow, RESULT_OK and result code 3 trigger the
            // same reload of transactions and balance; any other code is ignored.
            if(resultCode == RESULT_OK) {
                historyFragment.refreshTransactions();
                if (uiVariant == 2 || uiVariant == 3|| uiVariant == 4) {
                    balanceOnlyFragment.fetchBalance(null);
                } else {
                    balanceFragment.refreshData();
                }
            } else if(resultCode == 3) {
                historyFragment.refreshTransactions();
                if (uiVariant == 2 || uiVariant == 3|| uiVariant == 4) {
                    balanceOnlyFragment.fetchBalance(null);
                } else {
                    balanceFragment.refreshData();
                }
            }
        } else if (requestCode == 105) {
            // Request 105 reloads for every result except RESULT_CANCELED, and first sets the
            // session's history-refresh flag.
            if (resultCode != RESULT_CANCELED) {
                UserSession.setRefreshHistory(true);
                UserSession.setRefreshHistory(true);
                historyFragment.refreshTransactions();
                if (uiVariant == 2 || uiVariant == 3|| uiVariant == 4) {
                    balanceOnlyFragment.fetchBalance(null);
                } else {
                    balanceFragment.refreshData();
                }
            }
        }
    }

    @SuppressLint("NewApi")
    @Override
    public void onBackPressed() {
        // An open drawer takes the back press; the activity stays.
        if (mDrawerLayout.isDrawerOpen(android.support.v4.view.GravityCompat.START)) {
            mDrawerLayout.closeDrawers();
        } else {
            String caller = getIntent().getStringExtra("caller");
            // When UiUtils.isTopActivity reports false, back just finishes; the two-press exit
            // applies otherwise.
            if(!UiUtils.isTopActivity(this)) {
                finish();
            } else {
                final String homeBackAction = AppPreferenceUtils.getHomeBackAction(this);
                // Two-press exit: the first press sets exitPending and shows a toast, and a
                // Handler clears the flag after 2000 ms. A second press inside that window logs
                // out when the home-back preference is "logout", and otherwise goes to login and
                // closes.
                if(exitPending){
                    if("logout".equals(homeBackAction)) {
                        UiUtils.logout(this, true);
                    } else {
                        UiUtils.goToLoginAndClose(this);
                    }
                } else {
                    exitPending = true;
                    if("logout".equals(homeBackAction)) {
                        Toast.makeText(this, this.getString(R.string.label_logout), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(this, this.getString(R.string.label_exit), Toast.LENGTH_SHORT).show();
                    }
                    // new Handler() binds to the calling thread's looper, here the main thread, so
                    // the reset runs on the UI thread.
                    new Handler().postDelayed(new Runnable()
                    {
                        @Override
                        public void run() {
                            exitPending = false;}
                    }, 2000);
                }
            }
        }
    }
}
