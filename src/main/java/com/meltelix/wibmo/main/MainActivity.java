/*
 * Splash activity that decides where the app opens. onCreate applies the locale and sets up the
 * country choice, the footer logo, AppsFlyer and app shortcuts; after one second it waits on a
 * background thread until MyApplication reports startup done, then calls startRouting.
 * startRouting initialises the API client, refreshes the program list and resolves the program and
 * its theme in the background. openNextScreen then chooses, on the main thread, the program
 * picker, the push handler, the welcome or login screen, or the themed home screen. Failures and
 * an empty program list show a retry dialog that reruns startRouting, as does the picker's result
 * under request code 14.
 */
package com.meltelix.wibmo.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import com.bugsnag.android.Bugsnag;
import com.bugsnag.android.MetaData;
import com.meltelix.wibmo.core.CoreHelper;
import com.meltelix.wibmo.core.LocaleHelper;
import com.meltelix.wibmo.core.ServiceApiClient;
import com.meltelix.wibmo.core.UserSession;
import com.meltelix.wibmo.core.WibmoApi;
import com.meltelix.wibmo.core.android.UiUtils;
import com.meltelix.wibmo.core.android.image.BankLogoHelper;
import com.meltelix.wibmo.core.android.image.ThemeHelper;
import com.meltelix.wibmo.core.android.reg.SelectWibmoProgram;
import com.meltelix.wibmo.core.android.util.AppsFlyerHelper;
import com.meltelix.wibmo.core.android.util.DeviceInfo2;
import com.meltelix.wibmo.core.android.util.GcmHandler;
import com.meltelix.wibmo.core.android.util.IntercomHelper;
import com.meltelix.wibmo.core.android.welcome.WelcomeActivityV2;
import com.meltelix.wibmo.core.pojo.WibmoProgram;
import com.meltelix.wibmo.exmodules.billpay.ProgramSplashLoader;
import com.meltelix.wibmo.setting.pref.AppPreferenceUtils;

import java.net.NoRouteToHostException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.Subscription;

public class MainActivity extends Activity {
    Activity activity = this;
    /**
     * Held so onDestroy can stop the startup wait and its own onCompleted can release it.
     */
    private Subscription startSubscription = null;
    private Subscription routeSubscription = null;
    /**
     * Posts the delayed startup task; onDestroy clears it so the task cannot start after the
     * activity is gone.
     */
    private final Handler startHandler = new Handler();
    WibmoProgram wibmoProgram;
    /**
     * Written by startRouting on a background thread before it emits, then read by openNextScreen;
     * a null value sends the user to the program picker.
     */
    String programId;
    private Context appContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);
        appContext = getApplicationContext();

        LocaleHelper.applySavedLocale(this);

        // setup country instance
        Spinner countrySpinner = (Spinner) findViewById(R.id.main_country_spinner);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                R.array.country_instance, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        countrySpinner.setAdapter(adapter);
        // With a single country the choice is made silently: it is saved only when none is stored
        // yet, and the spinner is hidden.
        if (adapter.getCount() == 1) {
            // only one country
            if (UserSession.getCountryCode(this) == null) {
                UserSession.setCountryCode(this, (String) adapter.getItem(0));
                CoreHelper.clearCachedUrls();
            }
            countrySpinner.setVisibility(View.GONE);
        } else {
            countrySpinner.setVisibility(View.VISIBLE);
        }

        // footer PCI DSS stuff
        if (appContext.getResources().getInteger(R.integer.ui_var_splash) == 1) {
            RelativeLayout footer = (RelativeLayout) findViewById(R.id.nl_footer_inc_wait);
            ImageView pciLogo = (ImageView) footer.findViewById(R.id.pci_logo);
            BankLogoHelper.setFooterLogo(MainActivity.this, pciLogo, null);
        }
        // Setup appsflyer tracking
        if (getResources().getBoolean(R.bool.enable_appsflyer)) {
            // Because onCreate runs on the main thread, runOnUiThread runs this at once; any
            // failure in AppsFlyer setup is reported to Bugsnag instead of stopping the splash.
            runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        AppsFlyerHelper.initialize(getApplication());
                    } catch (Throwable t) {
                        Bugsnag.notify(t);
                    }
                }
            });

        }
        //add app shortcuts 25 for recharge and mvisa
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            // extract the current ShortcutManager instance:
            ShortcutManager shortcutManager = activity.getSystemService(ShortcutManager.class);
            // Dynamic shortcuts need API 25 or later; both shortcuts open ProgramSplashLoader with
            // a destinationActivity extra set to the matching label string.
            List<ShortcutInfo> list = new ArrayList<>(2);

            //build the first shortcut:

            ShortcutInfo rechargeShortcut = new ShortcutInfo.Builder(activity, "direct_recharge")
                    .setShortLabel(getString(R.string.title_billpay))
                    .setLongLabel(getString(R.string.title_billpay))
                    .setIcon(Icon.createWithResource(activity, R.drawable.mobile))
                    .setIntent(new Intent(Intent.ACTION_MAIN, Uri.EMPTY, this, ProgramSplashLoader.class).putExtra("destinationActivity", appContext.getString(R.string.label_recharge)))
                    .build();

            ShortcutInfo mvisaShortcut = new ShortcutInfo.Builder(activity, "direct_mvisa")
                    .setShortLabel(getString(R.string.title_activity_mvisa_home))
                    .setLongLabel(getString(R.string.title_activity_mvisa_home))
                    .setIcon(Icon.createWithResource(activity, R.drawable.history_icon_mvisa_out))
                    .setIntent(new Intent(Intent.ACTION_MAIN, Uri.EMPTY, this, ProgramSplashLoader.class).putExtra("destinationActivity", appContext.getString(R.string.label_mvisa)))
                    .build();

            //add the shortcuts to the list:
            if (getResources().getBoolean(R.bool.enable_native_recharge))
                list.add(rechargeShortcut);
            // Only enabled features are listed, and setDynamicShortcuts replaces the whole dynamic
            // set, so with both flags off the empty list removes any earlier dynamic shortcuts.
            if (getResources().getBoolean(R.bool.enable_mvisa))
                list.add(mvisaShortcut);
            //push the shortcuts to the system:
            shortcutManager.setDynamicShortcuts(list);

        }


        // Starts after one second; the wait itself runs on an io thread, and its result comes back
        // on the main thread.
        startHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startSubscription = Observable.create(new Observable.OnSubscribe<Boolean>() {
                    @Override
                    public void call(Subscriber<? super Boolean> subscriber) {
                        try {
                            UserSession.setAppType(activity, "Wallet");
                            // wait until the application reports its startup work as done
                            while (!((MyApplication)activity.getApplication()).isStartupDone()){
                                // Polls every 300 ms, so if startup finishes 1 s after the wait
                                // begins, the loop checks about four times.
                                try {
                                    Thread.sleep(300);
                                } catch (InterruptedException e) {
                                    // An interrupt ends the wait through onError, which only
                                    // reports to Bugsnag, so routing does not start.
                                    subscriber.onError(e);
                                    return;
                                }
                            }
                            subscriber.onNext(new Boolean(true));
                        } finally {
                            subscriber.onCompleted();
                        }
                    }
                }).subscribeOn(rx.schedulers.Schedulers.io()).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new Observer<Object>() {
                    @Override
                    public void onNext(Object s) {
                        startRouting();
                    }

                    @Override
                    public void onCompleted() {
                        // This runs on the main thread only after the runnable that assigns
                        // startSubscription has returned, because observeOn posts to the main
                        // looper, so the field is set by then.
                        startSubscription.unsubscribe();
                    }

                    @Override
                    public void onError(Throwable e) {
                        Bugsnag.notify(e);
                    }

                });
            }
        }, 1000);

    }
    @Override
    protected void onDestroy() {
        // Drops the delayed start if it has not fired yet, then unsubscribes any work still
        // running so its observers receive nothing more.
        startHandler.removeCallbacksAndMessages(null);
        if(startSubscription != null) startSubscription.unsubscribe();
        if(routeSubscription != null) routeSubscription.unsubscribe();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void startRouting(){
        // Called from the startup observer, the retry button and the picker result, all on the
        // main thread, so routeSubscription is assigned before onCompleted reads it.
        routeSubscription = Observable.create(new Observable.OnSubscribe<String>() {
            @Override
            public void call(Subscriber<? super String> subscriber) {
                try{
                    try {
                        // Any exception here goes to onError and the connection error dialog, and
                        // nothing after it runs.
                        ServiceApiClient.initialize(getApplicationContext());
                        WibmoApi.refreshProgramList(MainActivity.this);
                    } catch (Exception e) {
                        subscriber.onError(e);
                        return;
                    }

                    String userId = UserSession.getUserName(MainActivity.this);
                    // A null id skips the theme setup, and openNextScreen then opens the program
                    // picker.
                    programId = BankLogoHelper.resolveProgramId(MainActivity.this);
                    if (programId != null) {
                        wibmoProgram = UserSession.getProgramById(programId);
                        if (wibmoProgram != null) {
                            ThemeHelper.applyTheme(wibmoProgram.getThemeId());
                        }
                        // fall back to a default theme
                        if (ThemeHelper.getCurrentTheme() == null) {
                            // When no theme is current after that step, "6019", the value of
                            // BuildConfig.PROGRAM_ID, falls back to the HDFC theme and any other
                            // program falls back to WIBMO.
                            if ("6019".equals(programId)) {
                                ThemeHelper.applyTheme("HDFC");
                            } else {
                                ThemeHelper.applyTheme("WIBMO");
                            }
                        }
                    }

                    // userId may be null, which openNextScreen reads as no known user.
                    subscriber.onNext(userId);

                } finally {
                    subscriber.onCompleted();
                }
            }
        }).subscribeOn(rx.schedulers.Schedulers.io()).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new Observer<String>() {
            @Override
            public void onNext(String s) {
                openNextScreen(s);
            }

            @Override
            public void onCompleted() {
                routeSubscription.unsubscribe();
            }

            @Override
            public void onError(Throwable e) {
                showConnectionError(e);
            }

        });
    }

    private void openNextScreen(String userId) {

        // A missing or empty program list shows the retry dialog and reports nothing, since no
        // Throwable is passed.
        if(UserSession.getProgramList()== null || UserSession.getProgramList().isEmpty()){// program list is empty
            showConnectionError(null);
        }else if (programId == null) {
            Intent intent = new Intent(this, SelectWibmoProgram.class);
            // Request code 14 is matched in onActivityResult, which reruns routing once a program
            // is chosen.
            startActivityForResult(intent, 14);
        } else {
            // Intercom messages are made visible only when both the user preference and the build
            // flag allow it.
            if(AppPreferenceUtils.isInappOfferNotificationEnabled(appContext) && appContext.getResources().getBoolean(R.bool.enable_intercom)) {
                IntercomHelper.setMessageVisibility(true);
            }

            Intent intent;
            // Launch extras are marked with doAction and passed to GcmHandler.handleMessage, the
            // same handler push messages reach, and this activity then finishes without opening a
            // screen itself.
            Bundle bundle = getIntent().getExtras();
            if(bundle != null) {
                bundle.putBoolean("doAction", true);
                GcmHandler.handleMessage(this, bundle);
                finish();

            }else {
                // With no stored user name, the welcome screen opens.
                if (userId == null) {
                    intent = new Intent(this, WelcomeActivityV2.class);
                    if(appContext.getResources().getBoolean(R.bool.enable_intercom))
                        IntercomHelper.registerUnidentifiedUser2();
                } else {
                    // A stored user name still needs a live session and a user id to reach the
                    // themed home activity.
                    if (UserSession.isLoggedIn() && UserSession.getUserId() != null) {
                        intent = new Intent(this, UserSession.getThemeActivityClass(this));
                        if(appContext.getResources().getBoolean(R.bool.enable_intercom)) {
                            // set the user details for intercom
                            try {
                                // If Intercom rejects the user with IllegalArgumentException, the
                                // home target is replaced by the welcome or login screen, chosen
                                // by the saved welcome-screen preference, and Intercom registers
                                // an unidentified user instead.
                                IntercomHelper.registerIdentifiedUser2();
                            } catch (IllegalArgumentException e) {
                                if("welcome".equals(AppPreferenceUtils.getWelcomeScreen(this))) {
                                    intent = new Intent(this, WelcomeActivityV2.class);
                                }else {
                                    intent = new Intent(this, UiUtils.loginActivityClass(this));
                                }
                                IntercomHelper.registerUnidentifiedUser2();
                            }
                        }
                    } else {
                        // The preference value "welcome" picks the welcome screen, and any other
                        // value, including null, picks the login screen.
                        if("welcome".equals(AppPreferenceUtils.getWelcomeScreen(this))) {
                            intent = new Intent(this, WelcomeActivityV2.class);
                        }else {
                            intent = new Intent(this, UiUtils.loginActivityClass(this));
                        }
                        if(appContext.getResources().getBoolean(R.bool.enable_intercom))
                            IntercomHelper.registerUnidentifiedUser2();
                    }
                }
                // CLEAR_TOP clears any activities above an existing copy of the target, and the
                // finish call below removes the splash from the back stack.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                ThemeHelper.clearThemeChanged();
                finish();
            }
        }
    }

    private void showConnectionError(Throwable throwable) {
        if (throwable != null) {
            // Host-lookup and no-route failures get network details attached to the report; any
            // other error is reported as it is.
            if (throwable instanceof UnknownHostException || throwable instanceof NoRouteToHostException) {
                // which operator
                MetaData metaData = new MetaData();
                try {
                    DeviceInfo2 deviceInfo = DeviceInfo2.getDeviceInfo(this);
                    // Operator name and code are joined by a semicolon; a failure while collecting
                    // these details is recorded as an error entry rather than thrown.
                    String operator = deviceInfo.getNetworkOperatorName() + ";" + deviceInfo.networkOperator;
                    metaData.addToTab("data", "Operator", operator);
                    metaData.addToTab("data", "SimSrNum", deviceInfo.simSerialNumber);
                    metaData.addToTab("data", "isWifi", DeviceInfo2.isNetworkConnected(this));
                } catch (Throwable t) {
                    metaData.addToTab("data", "error", t.toString());
                }

                Bugsnag.notify(throwable, metaData);
            } else {
                Bugsnag.notify(throwable);
            }
        }
        final String connectionErrorStr = this.getString(R.string.label_unable_to_reach_server);
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        // The dialog cannot be dismissed by back or outside taps; Try again reruns startRouting
        // and Cancel ends the process.
        builder.setMessage(connectionErrorStr).setPositiveButton(this.getString(R.string.label_try_again), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                startRouting();
            }
        }).setCancelable(false).setNegativeButton(this.getString(R.string.label_cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        try {
                            if (dialog != null)
                                dialog.dismiss();
                        } catch (IllegalArgumentException e) {
                        }
                        // Exits the whole process with status -1, not just this activity.
                        System.exit(-1);
                    }
                });

        Dialog dialog = builder.create();
        try {
            // If showing the dialog fails, the error is reported and a long toast with the same
            // message appears before the activity finishes.
            dialog.show();
        } catch (Throwable t) {
            Bugsnag.notify(t);
            UiUtils.showLongToast(this.getApplicationContext(), connectionErrorStr);
            // finishing the application
            this.finish();
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
            case 14:
                // A chosen program clears the stored user data before becoming the default, and
                // routing then restarts with it; a result without a program extra takes no further
                // step.
                if (resultCode == Activity.RESULT_OK) {
                    WibmoProgram wibmoProgram = (WibmoProgram) data.getSerializableExtra("WibmoProgram");
                    if (wibmoProgram != null) {
                        UserSession.clearUserData(getApplicationContext());
                        UserSession.setDefaultProgram(getApplicationContext(), wibmoProgram);
                        startRouting();
                    }
                } else {
                    // Any other result shows an error toast and reopens the picker, so routing
                    // waits until a program is picked.
                    UiUtils.showErrorToast(getApplicationContext(), this.getString(R.string.error_msg_select_a_program));
                    Intent intent = new Intent(this, SelectWibmoProgram.class);
                    startActivityForResult(intent, 14);
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }
}
