/*
 * Refreshes cached server data and user profile state on demand. Callers start the service with a
 * job name as the intent data, and onHandleIntent maps each recognised name to its loading calls
 * on a new thread. Because the thread is started rather than run inline, onHandleIntent returns at
 * once. Queued jobs can therefore overlap instead of running one after another, and the
 * IntentService may stop itself while a thread is still working. Unknown job names do nothing, and
 * exceptions from any job are caught and dropped.
 */
package com.meltelix.wibmo.core.android.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.meltelix.wibmo.core.android.util.AppsFlyerHelper;
import com.meltelix.wibmo.core.android.util.AnalyticsTracker;
import com.meltelix.wibmo.core.android.util.IntercomHelper;
import com.meltelix.wibmo.core.android.util.MixpanelTracker;
import com.meltelix.wibmo.core.android.util.ZineoneHelper;
import com.meltelix.wibmo.core.UserSession;
import com.meltelix.wibmo.core.ServerApi;
import com.meltelix.wibmo.core.WibmoApi;
import com.meltelix.wibmo.core.ServiceApiClient;
import com.meltelix.wibmo.core.CoreHelper;
import com.meltelix.wibmo.core.pojo.DFGroupType;
import com.meltelix.wibmo.core.pojo.SFGroupType;
import com.meltelix.wibmo.exmodules.billpay.RetailOperatorClient;
import com.meltelix.wibmo.setting.email.AccessStringService2;
import com.meltelix.wibmo.setting.pref.AppPreferenceUtils;
import com.meltelix.wibmo.wallet.notification.NotificationCache;

public class CacheService extends IntentService {

    public CacheService() {
        super("WibmoCacheService");
    }

    /**
     * The job name travels as the intent's data URI and is matched in onHandleIntent against fixed
     * strings such as "DownloadPrograms", so it must be spelled exactly.
     */
    public static void enqueueDownload(Context context, String work) {
        Intent intent = new Intent(context, CacheService.class);
        intent.setData(Uri.parse(work));
        context.startService(intent);
    }

    /**
     * Builds the same intent as enqueueDownload; the two differ only in name.
     */
    public static void enqueueRefresh(Context context, String work) {
        Intent intent = new Intent(context, CacheService.class);
        intent.setData(Uri.parse(work));
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        final String work = intent.getDataString();

        new Thread() {
            @Override
            public final void run() {
                try {
                    // The API client is initialized before every job, whatever the job name,
                    // including names that match no branch.
                    ServiceApiClient.initialize(getApplicationContext());

                    if ("DownloadPrograms".equals(work)) {
                        WibmoApi.refreshProgramList(getApplicationContext());
                    } else if ("DownloadProgramsForce".equals(work)) {
                        // The Force variants call the refresh methods with true, while the plain
                        // names call the other loaders without that argument.
                        WibmoApi.refreshProgramListOrCache(getApplicationContext(), true);
                    } else if ("DownloadParams".equals(work)) {
                        ServerApi.loadInstanceParams(getApplicationContext());
                    } else if ("DownloadParamsForce".equals(work)) {
                        ServerApi.refreshInstanceParams(getApplicationContext(), true);
                    } else if ("DownloadSalt".equals(work)) {
                        UserSession.fetchSalt(getApplicationContext());
                    } else if ("DownloadDFGroupType".equals(work)) {
                        DFGroupType.updateIfRequired(getApplicationContext());
                    } else if ("DownloadSFGroupType".equals(work)) {
                        SFGroupType.updateIfRequired(getApplicationContext());
                    } else if ("DownloadUserDefaultEmail".equals(work)) {
                        AccessStringService2.initAccessStrings(getApplicationContext());
                    } else if ("DownloadUserDefaultMobile".equals(work)) {
                        // The fully qualified name picks the mobile AccessStringService2, not the
                        // imported email one used for "DownloadUserDefaultEmail". The tracker
                        // profile updates below run after it, in order, on the same thread.
                        com.meltelix.wibmo.setting.mobile.AccessStringService2.ensureAccessStrings(getApplicationContext());

                        IntercomHelper.updateUserAttributes(getApplicationContext());

                        AppsFlyerHelper.setCustomerId();
                        MixpanelTracker.updateProfile(getApplicationContext());
                        AnalyticsTracker.setUserProperties(getApplicationContext());

                        ZineoneHelper.identifySession(getApplicationContext());
                    } else if ("DownloadAccountBalance".equals(work)) {
                        WibmoApi.fetchAccountBalance(getApplicationContext());
                        // After the balance fetch returns, the history cache is marked as not
                        // fresh.
                        UserSession.setHistoryCacheFresh(false);
                    } else if ("DownloadCardImage".equals(work)) {
                        CoreHelper.loadCardBranding(getApplicationContext());
                    } else if ("DownloadRetailOperator".equals(work)) {
                        RetailOperatorClient.loadOperators(getApplicationContext());
                    } else if ("DownloadCircleList".equals(work)) {
                        RetailOperatorClient.loadCircles(getApplicationContext());
                    } else if ("ClearNotificationData".equals(work)) {
                        // Expired notifications are purged only when saving notifications is
                        // enabled in the app preferences; otherwise this job does nothing.
                        if (AppPreferenceUtils.isSaveNotificationEnabled(getApplicationContext())) {
                            NotificationCache.purgeExpiredNotifications(getApplicationContext());
                        }
                    }
                } catch (Exception e) {
                }
            }
        }.start();
    }
}
