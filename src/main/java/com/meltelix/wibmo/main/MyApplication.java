/*
 * Sets up the app process at launch: it applies the saved locale, then runs startup work on three
 * background threads and later manages memory trims and configuration changes. The remote-config
 * thread gets Firebase Remote Config ready, loads defaults and starts a fetch. The service thread
 * builds the shared Retrofit clients, sets up the payment SDK, analytics screen tracking, program
 * theme and image loader, then waits for the remote-config thread before reading the Kiask flag. A
 * third thread checks for a SIM change, applies the usage-tracking opt-out and starts Facebook
 * tracking, and it ends by marking startup done. onCreate waits for the first two threads before
 * starting the optional SDKs, each one switched on by a boolean resource.
 */
package com.meltelix.wibmo.main;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;
import android.util.Log;

import com.prefs.PrefsEditorHolder;
import com.bugsnag.android.Bugsnag;
import com.meltelix.wibmo.backend.ServiceProvider;
import com.meltelix.wibmo.core.ServiceApiClient;
import com.meltelix.wibmo.core.LocaleHelper;
import com.meltelix.wibmo.core.SimProofStore;
import com.meltelix.wibmo.core.UserSession;
import com.meltelix.wibmo.core.WibmoApi;
import com.meltelix.wibmo.core.android.RemoteConfigFlags;
import com.meltelix.wibmo.core.android.UiUtils;
import com.meltelix.wibmo.core.android.image.BankLogoHelper;
import com.meltelix.wibmo.core.android.image.ThemeHelper;
import com.meltelix.wibmo.core.android.util.AnalyticsTracker;
import com.meltelix.wibmo.core.android.util.AnalyticsTracker2;
import com.meltelix.wibmo.core.android.util.FacebookTracker;
import com.meltelix.wibmo.core.android.util.IntercomHelper;
import com.meltelix.wibmo.core.android.util.MixpanelTracker;
import com.meltelix.wibmo.core.android.util.UiHelper;
import com.meltelix.wibmo.core.android.util.ZineoneHelper;
import com.meltelix.wibmo.core.android.util.image.GlideImageLoader;
import com.meltelix.wibmo.core.android.util.image.ImageLoader;
import com.meltelix.wibmo.core.pojo.WibmoProgram;
import com.meltelix.wibmo.sdk.WibmoSDK;
import com.meltelix.wibmo.sdk.WibmoSDKConfig;
import com.meltelix.wibmo.setting.DeviceAuthHelper;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.telrovan.helper.KiaskIntializer;
import com.telrovan.helper.TelroVanClient;
import com.telrovan.helper.TelroVanConstants;

import app.sdk.SdkEntry;

import java.util.Date;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Multidex application whose startup state and trackers are shared between onCreate's worker
 * threads and the rest of the app.
 */
public class MyApplication extends MultiDexApplication {

    private static final String TAG = "MyApplication";
    /**
     * Gates both restoring auth info at the end of onCreate and saving it on a complete memory
     * trim; it is private and starts false.
     */
    private static boolean saveUserAuthInfo = false;

    /**
     * Image loading utility
     */
    public static ImageLoader imageLoader;
    /**
     * Created lazily by getDefaultTracker; stays null until the first call.
     */
    private Tracker mTracker;
    /**
     * Assigned in the same lazy step as mTracker, so it is null until a tracker has been
     * requested.
     */
    private GoogleAnalytics analytics;
    /**
     * Set to true in the finally block of the third startup thread, so callers can poll
     * isStartupDone() to learn that the SIM, opt-out and Facebook steps have finished.
     */
    private boolean startupDone = false;

    public boolean isStartupDone() {
        return startupDone;
    }

    public void setStartupDone(boolean startupDone) {
        this.startupDone = startupDone;
    }

    public MyApplication() {
        super();
    }

    public Tracker getTracker() {
        return getDefaultTracker();
    }

    /**
     * Synchronized because the startup threads and the activity callbacks can ask for the tracker
     * at the same time; without the lock two trackers could be built and one of them would be
     * lost.
     */
    public synchronized Tracker getDefaultTracker() {
        if (mTracker == null) {
            analytics = GoogleAnalytics.getInstance(this);
            mTracker = analytics.newTracker(R.xml.global_tracker);
        }
        return mTracker;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs before onCreate so that classes in secondary dex files can be loaded by everything
        // onCreate starts.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        // Applied before any worker thread starts, so every resource string those threads read
        // comes from the saved locale.
        LocaleHelper.applySavedLocale(this);

        try {
            Class<?> namecheck = Class.forName("android.os.AsyncTask");
        } catch (Throwable ex) {
            Log.d(TAG, "Error: " + ex);
        }

        final Application app = this;

        // Remote-config setup. The service thread joins this thread before reading the Kiask flag,
        // and onCreate joins it again before returning.
        Runnable remoteconfigr = new Runnable() {
            @Override
            public void run() {
                final Application thisapp = app;
                if (thisapp != null) {
                    try {
                        // Error reporting is started first on this thread; any failure is logged
                        // and the setup goes on.
                        Bugsnag.init(thisapp.getApplicationContext());
                    } catch (Throwable ex) {
                        Log.d(TAG, "Error: " + ex);
                    }

                    Context context = thisapp.getApplicationContext();
                    // The settings built here, with developer mode off, are stored in
                    // RemoteConfigFlags and copied onto the live instance under the lock further
                    // down.
                    FirebaseRemoteConfigSettings.Builder settingsBuilder = new FirebaseRemoteConfigSettings.Builder();
                    settingsBuilder.setDeveloperModeEnabled(false);
                    RemoteConfigFlags.configSettings = settingsBuilder.build();
                    try {
                        RemoteConfigFlags.remoteConfig = FirebaseRemoteConfig.getInstance();
                    } catch (Exception ex) {
                        Log.d(TAG, "Exception in Firebase: " + ex);
                        // Reached only when getInstance threw. The retry builds Firebase options
                        // from the app's resources and asks for the instance again; if that also
                        // fails, remoteConfig stays null.
                        try { // initialize Firebase manually in case it was not initialized automatically
                            FirebaseApp.initializeApp(context, FirebaseOptions.fromResource(context));
                            if (RemoteConfigFlags.remoteConfig == null) {
                                RemoteConfigFlags.remoteConfig = FirebaseRemoteConfig.getInstance();
                            }
                        } catch (Exception ex1) {
                            Log.d(TAG, "Exception in initializeApp:" + ex1);
                        }
                    }
                    final FirebaseRemoteConfig remoteConfig = RemoteConfigFlags.remoteConfig;
                    // With no instance, this thread ends here, so no defaults are loaded and no
                    // fetch is started.
                    if (remoteConfig == null) {
                        return;
                    }
                    final FirebaseRemoteConfigSettings remoteConfigSettings = RemoteConfigFlags.configSettings;

                    // The developer-mode flag is read and replaced under the write lock, so no
                    // other thread sees it half-changed. saveSettings() is called only when the
                    // flag's value actually changes.
                    remoteConfig.settingsLock.writeLock().lock();
                    try {
                        final boolean oldDeveloperModeEnabled = remoteConfig.settings.isDeveloperModeEnabled();
                        remoteConfig.settings.setDeveloperModeEnabled(remoteConfigSettings == null ? false : remoteConfigSettings.isDeveloperModeEnabled());
                        if (oldDeveloperModeEnabled != (remoteConfigSettings == null ? false : remoteConfigSettings.isDeveloperModeEnabled())) {
                            remoteConfig.saveSettings();
                        }
                    } finally {
                        remoteConfig.settingsLock.writeLock().unlock();
                    }

                    // Defaults come from the XML resource before the fetch, so a flag read before
                    // fetched values arrive falls back to them.
                    RemoteConfigFlags.remoteConfig.setDefaults(R.xml.remote_config_defaults, "configns:firebase");

                    int cacheExpiration = context.getResources().getInteger(R.integer.cache_expiration_time);

                    // When the stored settings have developer mode enabled, the fetch passes zero and
                    // skips any cached values. Otherwise it passes the cache_expiration_time
                    // resource; for example, 3600 there means fetchRemoteConfig(3600).
                    // settingsBuilder has developer mode set false above, so that resource value is
                    // the usual path.
                    RemoteConfigFlags.fetchRemoteConfig((RemoteConfigFlags.remoteConfig.getInfo().getConfigSettings().isDeveloperModeEnabled()) ? 0 : cacheExpiration);
                }
            }
        };

        Thread rct = new Thread(remoteconfigr);
        rct.start();
        super.onCreate();
        // Service setup thread. Every step sits inside one outer catch, so any exception not
        // caught further in skips all later steps and is logged and sent to Bugsnag.
        Runnable r = new Runnable() {
            @Override
            public void run() {
                try {
                    final Application thisapp = app;
                    if (thisapp != null) {
                        ServiceApiClient.initialize(getApplicationContext());
                        Context appContext = getApplicationContext();
                        Log.d(TAG, "in init " + ServiceProvider.retrofit);
                        // The three Retrofit instances are built only when none exists yet. They
                        // share one Gson with the Date adapter and one OkHttp client and differ
                        // only in the base URL taken from string resources.
                        if (ServiceProvider.retrofit == null) {
                            OkHttpClient httpClient = ServiceApiClient.createClient(appContext);
                            Gson gson = new GsonBuilder()
                                    .registerTypeAdapter(Date.class, new ServiceProvider.DateTypeAdapter())
                                    .create();
                            ServiceProvider.retrofit = new Retrofit.Builder()
                                    .baseUrl(appContext.getString(R.string.rest_api_base))
                                    .addConverterFactory(GsonConverterFactory.create(gson)).client(httpClient).build();
                            ServiceProvider.retrofitSecondary = new Retrofit.Builder()
                                    .baseUrl(appContext.getString(R.string.rest_main_base))
                                    .addConverterFactory(GsonConverterFactory.create(gson)).client(httpClient).build();
                            ServiceProvider.retrofitRetail = new Retrofit.Builder()
                                    .baseUrl(appContext.getString(R.string.rest_core_retail_base))
                                    .addConverterFactory(GsonConverterFactory.create(gson)).client(httpClient).build();
                        }

                        // The package names and post domain are set before WibmoSDK.init so that
                        // initialization sees them.
                        WibmoSDK.setWibmoIntentActionPackage(MyApplication.this.getString(R.string.iap_package));
                        WibmoSDK.setWibmoAppPackage(MyApplication.this.getString(R.string.app_package_name));
                        WibmoSDKConfig.setWibmoDomain(MyApplication.this.getString(R.string.iap_domain_to_post));

                        // BEGIN setting up SDK
                        WibmoSDK.init(MyApplication.this.getApplicationContext());
                        // The UI handler is set up on a separate thread that nothing joins, so it
                        // may still be running when onCreate returns.
                        new Thread() {
                            @Override
                            public void run() {
                                UiUtils.initUiHandler(getApplicationContext());
                            }
                        }.start();
                        // END setting up SDK

                        AnalyticsTracker2.setTracker(getTracker());

                        try {
                            MyApplication.this.registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
                                @Override
                                public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                                }

                                @Override
                                public void onActivityStarted(Activity activity) {
                                    // Each activity start sends one screen view named after the
                                    // activity's simple class name and reports the start to Google
                                    // Analytics; onActivityStopped reports the matching stop.
                                    getTracker().setScreenName(activity.getClass().getSimpleName());
                                    getTracker().send(new HitBuilders.ScreenViewBuilder().build());
                                    analytics.reportActivityStart(activity);
                                }

                                @Override
                                public void onActivityResumed(Activity activity) {
                                }

                                @Override
                                public void onActivityPaused(Activity activity) {
                                }

                                @Override
                                public void onActivityStopped(Activity activity) {
                                    analytics.reportActivityStop(activity);
                                }

                                @Override
                                public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                                }

                                @Override
                                public void onActivityDestroyed(Activity activity) {
                                }
                            });
                        } catch (Throwable ex) {
                            Log.d(TAG, "Error: " + ex);
                        }

                        try {
                            // A sync failure is only logged, so the theme, image loader and Kiask
                            // steps still run.
                            WibmoApi.syncProgramList(MyApplication.this.getApplicationContext(), false, false);
                        } catch (Exception ex) {
                            Log.d(TAG, "Error: " + ex);
                        }
                        // The theme is applied only when a program id resolves and the session
                        // knows a program with that id; otherwise the theme is left alone.
                        String wibmoProgramId = BankLogoHelper.resolveProgramId(MyApplication.this.getApplicationContext());

                        if (wibmoProgramId != null) {
                            WibmoProgram wibmoProgram = UserSession.getProgramById(wibmoProgramId);
                            Log.d(TAG, "wibmoProgram: " + wibmoProgram);
                            if (wibmoProgram != null) {
                                ThemeHelper.applyTheme(wibmoProgram.getThemeId());
                            }
                        }
                        Context context = getApplicationContext();
                        // A value of 1 throws here. The outer catch logs it and notifies Bugsnag,
                        // and the image loader and Kiask setup below never run.
                        if (context.getResources().getInteger(R.integer.image_library_var) == 1) {
                            throw new IllegalArgumentException("picasso is no more supported");
                        }
                        imageLoader = new GlideImageLoader(context);

                        imageLoader.init();

                        // initializing kaisk: its flag is read from the remote config that rct sets up
                        rct.join();
                        if (RemoteConfigFlags.isKiaskEnabled()) {
                            try {
                                final Context fContext = getApplicationContext();
                                final String host = getString(R.string.host);
                                final String api_key = getString(R.string.kiask_api_key);
                                final String api_secret_key = getString(R.string.kiask_api_secret);
                                final String kiask_host = getString(R.string.kiask_host);
                                // The host constants are set before callRestClient so the client
                                // is built from them; for example, a host of h gives a USER_SUFFIX
                                // of "@h".
                                TelroVanConstants.HOST = host;
                                TelroVanConstants.KIASK_HOST = kiask_host;
                                TelroVanConstants.USER_SUFFIX = "@" + TelroVanConstants.HOST;
                                TelroVanClient.BASE_URL = getString(R.string.kiask_base_url);
                                TelroVanClient.callRestClient();

                                Log.d(TAG, " Base URL is : " + TelroVanClient.BASE_URL);
                                TelroVanConstants.iskiaskaboutshown = getResources().getBoolean(R.bool.enable_kiask_about);
                                // Kiask initialization and its theme come after the REST client is
                                // set up. A failure anywhere in this block is only logged and is
                                // not sent to Bugsnag.
                                KiaskIntializer.initialise(fContext, api_key, api_secret_key);
                                UiHelper.applyKiaskTheme(fContext);
                            } catch (Throwable ex) {
                                Log.d(TAG, "Error: " + ex);
                            }
                        }
                    }
                } catch (Throwable ex) {
                    Log.d(TAG, "Error: " + ex);
                    Bugsnag.notify(ex);
                }
            }
        };

        // Started after the remote-config thread so that the join inside it waits on a thread that
        // is already running.
        Thread t = new Thread(r);
        t.start();

        // Third startup thread: SIM check, usage-tracking opt-out and Facebook setup.
        Runnable srLater = new Runnable() {
            @Override
            public void run() {
                final Application thisapp = app;
                if (thisapp != null) {
                    try {
                        // If the SIM check throws, the outer catch skips the opt-out and Facebook
                        // steps, but startup is still marked done.
                        SimProofStore.checkSimChange(thisapp.getApplicationContext());

                        try {
                            //Slightly involved checks for Google Analytics, everything in try catch
                            final Context theApp = thisapp;
                            PrefsEditorHolder prefsHolder = new PrefsEditorHolder(theApp);
                            // The preference key and its default both come from resources; opt-out
                            // is the inverse of the stored value, so true means tracking stays on.
                            boolean hasEnabled = prefsHolder.getBoolean(theApp.getString(R.string.checkbox_usage_stats_tracking_key)
                                    , theApp.getResources().getBoolean(R.bool.checkbox_usage_stats_tracking_default));
                            GoogleAnalytics.getInstance(thisapp).setAppOptOut(!hasEnabled);

                        } catch (Throwable ex) {
                            Log.d(TAG, "Error: " + ex);
                        }
                        if ("true".equals(thisapp.getString(R.string.enable_july_reg))) {
                        }

                        // Facebook setup runs after the opt-out check, and its own failures go to
                        // the outer catch and Bugsnag.
                        FacebookTracker.initFacebook(thisapp);
                    } catch (Throwable ex) {
                        Log.d(TAG, "Error: " + ex);
                        Bugsnag.notify(ex);
                    } finally {
                        // This is in finally, so isStartupDone() turns true even when one of the steps
                        // above throws.
                        setStartupDone(true);
                    }
                }
            }
        };

        new Thread(srLater).start();

        // onCreate waits only for the service setup and remote config threads. srLater is not
        // joined, so startupDone can still be false when onCreate returns. If the wait is interrupted,
        // it is logged and startup continues.
        try {
            t.join();
            rct.join();
        } catch (InterruptedException e) {
            Log.d(TAG, "Error : " + e);
        }

        // The optional SDKs start only after both joins, so they run after the Retrofit clients
        // and remote config have been set up. Each one has its own catch, so one failure does not
        // stop the others.
        Resources resources = getResources();
        if (resources != null) {
            if (resources.getBoolean(R.bool.enable_intercom)) {
                try {
                    IntercomHelper.initialize(this);
                } catch (Throwable ex) {
                    Log.d(TAG, "Error: " + ex);
                }
            }

            if (resources.getBoolean(R.bool.enable_mixpanel)) {
                try {
                    MixpanelTracker.init(this);
                } catch (Throwable ex) {
                    Log.d(TAG, "Error: " + ex);
                }
            }

            if (resources.getBoolean(R.bool.enable_firebase_analytics)) {
                try {
                    AnalyticsTracker.initAnalytics(this);
                } catch (Throwable ex) {
                    Log.d(TAG, "Error: " + ex);
                }
            }

            // When Zineone is disabled, its SDK entry is shut down instead. That call has no catch
            // of its own, so an exception from it would leave onCreate.
            if (resources.getBoolean(R.bool.enable_zineone)) {
                try {
                    ZineoneHelper.initialize(this);
                } catch (Throwable ex) {
                    Log.d(TAG, "Error: " + ex);
                }
            } else {
                SdkEntry.shutdown();
            }

            if (resources.getBoolean(R.bool.enable_device_auth_session)) {
                try {
                    DeviceAuthHelper.init(this);
                } catch (Throwable ex) {
                    Log.d(TAG, "Error: " + ex);
                }
            }
        }

        // Auth info is restored last, after every service the startup threads and the optional
        // SDKs set up.
        if (saveUserAuthInfo) {
            UserSession.restoreAuthInfo(getApplicationContext());
        }

    }

    @Override
    public void onTerminate() {
        // UI utilities are released before the platform's own termination handling.
        UiUtils.release();
        super.onTerminate();
    }

    @Override
    public void onTrimMemory(int _level) {
        super.onTrimMemory(_level);

        // At TRIM_MEMORY_COMPLETE the image cache is cleared and, when enabled, auth info is
        // saved. RUNNING_LOW and MODERATE clear only the image cache, and any other level does
        // nothing.
        if (_level == TRIM_MEMORY_COMPLETE) {
            if (imageLoader != null) {
                imageLoader.clear();
            }
            if (saveUserAuthInfo) {
                UserSession.saveAuthInfo(getApplicationContext());
            }
        }

        if (_level == TRIM_MEMORY_RUNNING_LOW || _level == TRIM_MEMORY_MODERATE) {
            if (imageLoader != null) {
                imageLoader.clear();
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The saved locale is applied again after every configuration change, just as at the start
        // of onCreate.
        LocaleHelper.applySavedLocale(this);
    }
}
