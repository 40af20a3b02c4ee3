/*
 * Builds and posts the app's system notifications: offers, card details, action and know-more
 * prompts, transaction and payment alerts, in-app payment requests, ongoing status and
 * business-finder notices. Each notification is keyed by a tag and id, so a new one with the same
 * pair replaces the old. Most launch intents get a data URI built from elapsed realtime, which
 * keeps their PendingIntents distinct. Several alert types share postNotification, while offer and
 * card notifications fetch an image first and post from a callback. Shared static state is the
 * lazily cached NotificationManager, the context saved with it, and a counter for transaction ids.
 */
package com.meltelix.wibmo.core.android.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;

import com.meltelix.wibmo.core.CoreHelper;
import com.meltelix.wibmo.core.ServiceApiClient;
import com.meltelix.wibmo.core.UserSession;
import com.meltelix.wibmo.core.WibmoApi;
import com.meltelix.wibmo.core.android.DocShellActivity;
import com.meltelix.wibmo.core.android.FeedbackActivity;
import com.meltelix.wibmo.core.android.LocationTracker;
import com.meltelix.wibmo.core.android.TxnNotifyActivity;
import com.meltelix.wibmo.core.android.image.BankLogoHelper;
import com.meltelix.wibmo.core.android.util.image.BitmapCallback;
import com.meltelix.wibmo.core.android.util.image.ImageSetterPojo;
import com.meltelix.wibmo.core.pojo.SendMoneyReq;
import com.meltelix.wibmo.core.pojo.TxnNotifyData;
import com.meltelix.wibmo.hdfc.R;
import com.meltelix.wibmo.main.MyApplication;
import com.meltelix.wibmo.sdk.inapp.EBillActivity;
import com.meltelix.wibmo.sdk.inapp.InAppActivity;
import com.meltelix.wibmo.sdk.inapp.pojo.W2faInitRequest;
import com.meltelix.wibmo.sdk.inapp.pojo.W2faInitResponse;
import com.meltelix.wibmo.sdk.inapp.pojo.WPayInitRequest;
import com.meltelix.wibmo.sdk.inapp.pojo.WPayInitResponse;
import com.meltelix.wibmo.wallet.account.WalletActivityV2;
import com.meltelix.wibmo.wallet.sendmoney.SendMoneyConfirmActivity;
import com.google.gson.Gson;
import com.telrovan.activity.FindBusinessActivity;
import com.telrovan.helper.KiaskIntializer;

import rx.Observer;
import rx.internal.util.ScalarSynchronousObservable;

public final class NotificationUtil {
    /**
     * Cached by the first getNotificationManager call and reused afterwards.
     * cancelCardNotification may replace it with a manager from a newer context.
     */
    private static NotificationManager notificationManager = null;
    /**
     * Holds the context passed on the call that created the manager; later calls do not update it.
     * The offer callback builds its notification with this context.
     */
    private static Context appContext = null;
    private static int iconResId = R.drawable.ic_launcher;
    /**
     * Next id for transaction notifications when each one should stay separate. It starts at 1000,
     * grows by one per notification, and is back at 1000 whenever the process starts again.
     */
    private static int notificationCounter = 1000;
    private static Gson gson = ServiceApiClient.getGson();

    /**
     * Lazy: only the first call, made while the cache is null, stores the manager and the context.
     * The context of every later call is ignored.
     */
    public static final NotificationManager getNotificationManager(final Context context) {
        if (notificationManager == null) {
            notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            appContext = context;
        }
        return notificationManager;
    }

    /**
     * Removes the card notification posted with tag CardFragment and id 4000. It does nothing if
     * no manager was ever cached; when a context is given, the cache is refreshed from it first.
     */
    public static final void cancelCardNotification(final Context context) {
        if (notificationManager != null) {
            if (context != null) {
                //Get refreshed manager, since context may have changed.
                notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            }
            if (notificationManager != null) {
                notificationManager.cancel("CardFragment", 4000);
            }
        }
    }

    /**
     * Posts the offer under tag Offer and id 5000, so a newer offer replaces an older one. An Rx
     * chain emits once, hands off to the main thread, and starts the image fetch there. The
     * notification itself is built in the image callback.
     */
    public static final void showOfferNotification(final Context context, final String title, final String text, final String expandText, final String offerImgUrl, final int actionId, final String actionData, final String trackerId) {
        final BitmapCallback callback = new BitmapCallback() {
            @Override
            public void run() {
                getNotificationManager(context);// so that global context is set.
                final Intent offerIntent = new Intent(appContext, ActionActivity.class);
                offerIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The unique data URI makes this intent differ from earlier ones under Intent
                // matching. As a result, the PendingIntent below is not merged with an older
                // offer's and keeps this offer's extras.
                offerIntent.setData(Uri.parse("foobar://" + SystemClock.elapsedRealtime()));
                offerIntent.putExtra("ACTION_ID", actionId);
                offerIntent.putExtra("ACTION_DATA",actionData);
                offerIntent.putExtra("TRACKER_ID", trackerId);

                PendingIntent pendingIntent = PendingIntent.getActivity(appContext, 0, offerIntent, Intent.FLAG_ACTIVITY_NEW_TASK);
                // With a loaded image, the bitmap is shown as a big picture. Otherwise a plain
                // notification with the same intent and texts is posted.
                if (loaded && bitmap != null) {
                    Bitmap launcherIcon = BitmapFactory.decodeResource(appContext.getResources(), iconResId);

                    NotificationCompat.Builder builder = new NotificationCompat.Builder(appContext).setSmallIcon(iconResId);
                    builder.setLargeIcon(launcherIcon);
                    builder.setContentTitle(title).setContentText(text).setSubText(expandText);
                    builder.setContentIntent(pendingIntent);
                    builder.setAutoCancel(false);
                    NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();
                    bigPictureStyle.bigPicture(bitmap);
                    bigPictureStyle.setBigContentTitle(text);
                    bigPictureStyle.setSummaryText(expandText);
                    builder.setStyle(bigPictureStyle);
                    builder.setPriority(NotificationCompat.PRIORITY_MAX);
                    Notification notification = builder.build();

                    notification.defaults |= Notification.DEFAULT_SOUND;
                    notification.defaults |= Notification.DEFAULT_VIBRATE;

                    getNotificationManager(appContext).notify("Offer", 5000, notification);
                } else {
                    Bitmap launcherIcon = BitmapFactory.decodeResource(appContext.getResources(), iconResId);

                    NotificationCompat.Builder builder = new NotificationCompat.Builder(appContext).setSmallIcon(iconResId);
                    builder.setLargeIcon(launcherIcon);
                    builder.setContentTitle(title).setContentText(text);
                    builder.setContentIntent(pendingIntent);
                    Notification notification = builder.setSubText(expandText).setAutoCancel(false).build();

                    notification.defaults |= Notification.DEFAULT_SOUND;
                    notification.defaults |= Notification.DEFAULT_VIBRATE;

                    getNotificationManager(appContext).notify("Offer", 5000, notification);
                }
            }
        };

        // The single emitted value only triggers onNext. Errors are ignored, so if the chain fails
        // before the fetch, no offer is posted.
        ScalarSynchronousObservable.create(new Boolean(true))
                .subscribeOn(rx.schedulers.Schedulers.io())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Observer() {
                    @Override
                    public final void onCompleted() {/*Ignore*/}

                    @Override
                    public final void onError(Throwable e) {/*Ignore*/}

                    @Override
                    public final void onNext(Object n) {
                        final ImageSetterPojo imageSetterPojo = new ImageSetterPojo();
                        imageSetterPojo.callback = callback;
                        MyApplication.imageLoader.fetchImage(offerImgUrl, imageSetterPojo);
                    }
                });
    }

    /**
     * Shows the card number as the title, expiry and CVV in the text, and the card background as
     * the large icon. The image loader gets the default card background as placeholder and error
     * image, with fallback on. The notification is posted from the callback under tag CardFragment
     * and id 4000, the pair cancelCardNotification removes.
     */
    public static final void showCardNotification(final Context context, final String cardNum, final String cvv, final String expiry, final String maskedNum) {
        //get card img url
        final String cardImgUrl = CoreHelper.getCardBgUrl(context, UserSession.getProgramById(BankLogoHelper.resolveProgramId(context)));

        final BitmapCallback callback = new BitmapCallback() {
            @Override
            public void run() {
                // Dismissing the notification broadcasts a delete action to NotificationReceiver.
                // The unique data URI keeps this broadcast PendingIntent separate from earlier
                // ones.
                Intent i = new Intent(context, NotificationReceiver.class);
                i.setAction("delete");
                i.setData(Uri.parse("foobar://" + SystemClock.elapsedRealtime()));
                PendingIntent delIntent = PendingIntent.getBroadcast(context, 0, i, 0);
                NotificationCompat.Builder builder = new NotificationCompat.Builder(context).setSmallIcon(iconResId)
                .setContentTitle(cardNum)
                .setContentText(context.getString(R.string.label_card_num_in_clip_brd))
                .setSubText(context.getString(R.string.label_expiry) + " " + expiry + context.getString(R.string.label_cvv2_with_colan) + " " + cvv)
                .setShowWhen(true)
                .setAutoCancel(false)
                .setDeleteIntent(delIntent);

                // Without a bitmap, the notification has no large icon.
                if (bitmap != null) {
                    builder.setLargeIcon(bitmap);
                }

                builder.setPriority(NotificationCompat.PRIORITY_MAX);

                builder.setStyle(new NotificationCompat.InboxStyle()
                        .addLine(context.getString(R.string.label_expiry) + " " + expiry)
                        .addLine(String.format(context.getString(R.string.label_cvv2),cvv))
                        .setBigContentTitle(context.getString(R.string.label_card_num_in_clip_brd))
                        .setSummaryText("Notification will expire in 60s"));

                Notification notification = builder.build();
                notification.defaults |= Notification.DEFAULT_SOUND;
                notification.defaults |= Notification.DEFAULT_VIBRATE;
                getNotificationManager(context).notify("CardFragment", 4000, notification);
            }
        };

        final ImageSetterPojo imageSetterPojo = new ImageSetterPojo();
        imageSetterPojo.bitmapOnly = true;
        imageSetterPojo.placeholder = R.drawable.card_bg_new;
        imageSetterPojo.errorResId = R.drawable.card_bg_new;
        imageSetterPojo.useFallback = true;
        imageSetterPojo.callback = callback;
        MyApplication.imageLoader.fetchImage(cardImgUrl, imageSetterPojo);
    }

    /**
     * Posts synchronously under tag Generic and id 6000, replacing any earlier action
     * notification. Tapping opens ActionActivity with the action id, data and tracker id, and
     * dismisses the notification.
     */
    public static final void showActionNotification(final Context context, final String title, final String text, final String expandText, final int actionId, final String actionData, final String trackerId) {
        final Intent offerIntent = new Intent(context, ActionActivity.class);
        offerIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        offerIntent.setData(Uri.parse("foobar://" + SystemClock.elapsedRealtime()));
        offerIntent.putExtra("ACTION_ID", actionId);
        offerIntent.putExtra("ACTION_DATA", actionData);
        offerIntent.putExtra("TRACKER_ID", trackerId);

        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, offerIntent, Intent.FLAG_ACTIVITY_NEW_TASK);
        Bitmap launcherIcon = BitmapFactory.decodeResource(context.getResources(), iconResId);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context).setSmallIcon(iconResId);
        builder.setLargeIcon(launcherIcon);
        builder.setContentTitle(title).setContentText(text).setSubText(expandText).setAutoCancel(true);
        builder.setContentIntent(pendingIntent);
        NotificationCompat.BigTextStyle textStyle = new NotificationCompat.BigTextStyle();
        textStyle.setBigContentTitle(text);
        textStyle.bigText(expandText);
        builder.setStyle(textStyle);
        Notification notification = builder.build();

        notification.defaults |= Notification.DEFAULT_SOUND;
        notification.defaults |= Notification.DEFAULT_VIBRATE;

        getNotificationManager(context).notify("Generic", 6000, notification);
    }

    /**
     * Posts under tag Generic and id 7000, which shares the tag with action notifications but not
     * the id. The two PendingIntents use request codes 1 and 2, so they never match each other.
     */
    public static final void showKnowMoreNotification(final Context context, final String title, final String content, final String contentLine1, final String contentLine2, final String contentLine3, final String knowMoreUrl, final boolean showLikeIt) {

        final Intent docIntent = new Intent(context, DocShellActivity.class);
        docIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        docIntent.putExtra("title", context.getString(R.string.label_know_more));

        // Without a URL, the doc intent gets no data URI, and the notification gets neither a Know
        // More action nor a content intent.
        if (knowMoreUrl != null) {
            docIntent.putExtra("urlToLoad", knowMoreUrl);
            docIntent.setData(Uri.parse("foobar1://" + SystemClock.elapsedRealtime()));
        }

        PendingIntent knowMorePendingIntent = PendingIntent.getActivity(context, 1, docIntent, Intent.FLAG_ACTIVITY_NEW_TASK);

        final Intent feedbackIntent = new Intent(context, FeedbackActivity.class);
        feedbackIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        feedbackIntent.putExtra("gotomarket", true);
        feedbackIntent.putExtra("close", true);
        feedbackIntent.setData(Uri.parse("foobar2://" + SystemClock.elapsedRealtime()));

        PendingIntent feedbackPendingIntent = PendingIntent.getActivity(context, 2, feedbackIntent, Intent.FLAG_ACTIVITY_NEW_TASK);

        Bitmap launcherIcon = BitmapFactory.decodeResource(context.getResources(), iconResId);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context).setSmallIcon(iconResId);
        builder.setLargeIcon(launcherIcon);
        // The sub text joins the first two lines with no separator: Line A and Line B give Line
        // ALine B, and a null line appears as null.
        builder.setContentTitle(title)
        .setContentText(content)
        .setSubText(contentLine1 + contentLine2)
        .setAutoCancel(false);
        builder.setStyle(new NotificationCompat.InboxStyle()
                        .addLine(contentLine1)
                        .addLine(contentLine2)
                        .addLine(contentLine3)
                        .setBigContentTitle(content)
        );

        builder.setPriority(NotificationCompat.PRIORITY_MAX);

        if (knowMoreUrl != null) {
            //Add pending intent only if its not null.
            builder.addAction(android.R.drawable.ic_menu_info_details, "Know More", knowMorePendingIntent);
            builder.setContentIntent(knowMorePendingIntent);
        }

        // The Like it action opens FeedbackActivity with the gotomarket and close extras set.
        if (showLikeIt)
            builder.addAction(android.R.drawable.ic_menu_share, "Like it", feedbackPendingIntent);
        
        Notification notification = builder.build();
        notification.defaults |= Notification.DEFAULT_SOUND;
        notification.defaults |= Notification.DEFAULT_VIBRATE;
        getNotificationManager(context).notify("Generic", 7000, notification);
    }

    public static final void cancelNotification(final Context context, final String tag,  final int id) {
        getNotificationManager(context).cancel(tag, id);
    }

    /**
     * When the show_only_last_txn_notification resource is true, every transaction uses id 1000,
     * so each new alert replaces the last. Otherwise ids run 1000, 1001, 1002 from the shared
     * counter, and alerts pile up under tag PC_TXN_NOTIFY.
     */
    public static final void showTxnNotification(final Context context, final String title, final String text, final String expandText, final String timeStamp, final TxnNotifyData txnNotifyData) {

        int notificationCounterId = 1000;
        if (!"true".equals(context.getString(R.string.show_only_last_txn_notification))) {
            notificationCounterId = notificationCounter;
            ++notificationCounter;
        }

        new StringBuilder("we have notifyTxn [").append(notificationCounterId).append("] ").append(txnNotifyData.getTransferDescription());

        final Intent txnNotifyIntent = new Intent(context, TxnNotifyActivity.class);
        txnNotifyIntent.putExtra("TxnNotifyData", txnNotifyData);
        txnNotifyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        txnNotifyIntent.setData(Uri.parse("foobar://" + SystemClock.elapsedRealtime()));

        // The alert is posted before any location work starts.
        NotificationUtil.postNotification(context, title, text, expandText, timeStamp, "PC_TXN_NOTIFY", notificationCounterId, txnNotifyIntent);

        //Post txn location for this notification if required
        if (txnNotifyData.isLocationPosting()) {
            //Start location tracking on a looper thread; the action thread posts the location.
            final class LocationThread extends Thread {
                /**
                 * Assigned on the looper thread once it is prepared; the action thread reads it to
                 * quit the loop.
                 */
                Looper looper;
                /**
                 * Handed to LocationTracker.pollThread before tracking is toggled. It is not
                 * started in this method.
                 */
                public Thread thread;

                @Override
                public void run() {
                    // prepare and loop give this thread a message queue for location work. loop
                    // blocks until quit is called.
                    Looper.prepare();
                    looper = Looper.myLooper();
                    LocationTracker.pollThread = thread;
                    LocationTracker.toggleTracking(context);
                    Looper.loop();
                }
            }
            final LocationThread locationThread = new LocationThread();
            locationThread.thread = new Thread() {
                public void run() {
                    // send data to wibmo
                    new StringBuilder("I am action thread..!").append(LocationTracker.lastKnownLocation);
                    // A failure to post the location is swallowed, so the looper is still quit
                    // below.
                    try {
                        WibmoApi.updateTxnLocation(context, txnNotifyData);
                    } catch (Exception e) {
                    }
                    // If the looper has not been assigned yet, it is not quit here.
                    if (locationThread.looper != null)
                        locationThread.looper.quit();
                }
            };

            locationThread.start();
        }
    }

    /**
     * The tag includes the current time in milliseconds, so each e-bill notification gets its own
     * tag and none replaces another, even though all use id 3000.
     */
    public static final void showEBillNotification(final Context context, final String title, final String text, final String expandedText, final String timeStamp, final String eBillId) {
        final Intent eBillIntent = new Intent(context, EBillActivity.class);
        eBillIntent.putExtra("eBillId", eBillId);
        eBillIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        eBillIntent.setData(Uri.parse("foobar://" + SystemClock.elapsedRealtime()));
        postNotification(context, title, text, expandedText, timeStamp, "IAP_EBILL_NOTIFY_" + System.currentTimeMillis(), 3000, eBillIntent);
    }

    /**
     * Both JSON strings are parsed with the shared Gson, and the request's merchant info is read
     * before the intent is built. The tag uses the Wibmo txn id, so a repeat for the same
     * transaction replaces the earlier notification.
     */
    public static final void showIapWpayNotification(final Context context, final String title, final String text, final String expandedText, final String timeStamp, final String wPayInitReqJson, final String wPayInitRespJson) {
        final WPayInitRequest wPayInitRequest = gson.fromJson(wPayInitReqJson, WPayInitRequest.class);
        final WPayInitResponse wPayInitResponse = gson.fromJson(wPayInitRespJson, WPayInitResponse.class);

        new StringBuilder("we have iap wpay notifyTxn [3000] ").append(wPayInitRequest.getMerchantInfo().getMerName());

        final Intent iapWpayIntent = new Intent(context, InAppActivity.class);
        iapWpayIntent.putExtra("WPayInitRequest", wPayInitRequest);
        iapWpayIntent.putExtra("WPayInitResponse", wPayInitResponse);
        iapWpayIntent.setData(Uri.parse("foobar://" + SystemClock.elapsedRealtime()));
        iapWpayIntent.putExtra("NotifiedInitRequest", true);
        iapWpayIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        NotificationUtil.postNotification(context, title, text, expandedText, timeStamp, "IAP_TXN_NOTIFY_" + wPayInitResponse.getWibmoTxnId(), 3000, iapWpayIntent);
    }

    /**
     * Same flow as the WPay variant, with the W2fa request and response types stored under extras
     * of those names.
     */
    public static final void showIapW2faNotification(final Context context, final String title, final String text, final String expandedText, final String timeStamp, final String w2faInitReqJson, final String w2faInitRespJson) {
        final W2faInitRequest w2faInitRequest = gson.fromJson(w2faInitReqJson, W2faInitRequest.class);
        final W2faInitResponse w2faInitResponse = gson.fromJson(w2faInitRespJson, W2faInitResponse.class);

        new StringBuilder("we have iap w2fa notifyTxn [3000] ").append(w2faInitRequest.getMerchantInfo().getMerName());

        final Intent iapW2faIntent = new Intent(context, InAppActivity.class);
        iapW2faIntent.putExtra("W2faInitRequest", w2faInitRequest);
        iapW2faIntent.putExtra("W2faInitResponse", w2faInitResponse);
        iapW2faIntent.setData(Uri.parse("foobar://" + SystemClock.elapsedRealtime()));
        iapW2faIntent.putExtra("NotifiedInitRequest", true);
        iapW2faIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        NotificationUtil.postNotification(context, title, text, expandedText, timeStamp, "IAP_TXN_NOTIFY_" + w2faInitResponse.getWibmoTxnId(), 3000, iapW2faIntent);
    }



    /**
     * Posts under the caller's tag with id 1, after cancelling any earlier notification under that
     * pair. No content intent is set.
     */
    public static final void showOngoingNotification(final Context context, final String tag, final String title, final String text, final String expandedText, final boolean removeOnExit) {
        final long when = System.currentTimeMillis();         // notification time
        // cancel the earlier notification with this tag
        getNotificationManager(context).cancel(tag, 1);

        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), iconResId);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setLargeIcon(bitmap);
        builder.setSmallIcon(iconResId);
        builder.setContentTitle(title).setContentText(text).setSubText(expandedText);
        builder.setShowWhen(true);
        builder.setAutoCancel(true);
        builder.setWhen(when);

        Notification notification = builder.build();

        notification.defaults |= Notification.DEFAULT_SOUND;
        notification.defaults |= Notification.DEFAULT_VIBRATE;

        // Assigning flags replaces the builder's flags, auto-cancel included. The notification
        // then can't be swiped away and stays until it is cancelled by tag with id 1.
        if (removeOnExit)
            notification.flags = Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;

        getNotificationManager(context).notify(tag, 1, notification);
    }

    public static final void showPaymentRequestNotification(final Context context, final String title, final String text, final String expandText, final String timeStamp, final SendMoneyReq sendMoneyReq) {

        new StringBuilder("we have reqForPayment [").append(sendMoneyReq.getPaymentReqId()).append("] ").append(sendMoneyReq.getAmount());

        final Intent intentToLaunch = new Intent(context, SendMoneyConfirmActivity.class);
        intentToLaunch.putExtra("SendMoneyReq", sendMoneyReq);
        intentToLaunch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY);
        intentToLaunch.setData(Uri.parse("foobar://" + SystemClock.elapsedRealtime()));

        NotificationUtil.postNotification(context, title, text, expandText, timeStamp, "PC_PAYREG_" + sendMoneyReq.getPaymentReqId(), 0, intentToLaunch);
    }

    public static final void showGenericNotification(final Context context, final String title, final String text, final String expandText, final String timeStamp) {

        final Intent refreshWalletIntent = new Intent(context, WalletActivityV2.class);

        NotificationUtil.postNotification(context, title, text, expandText, timeStamp, "PC_NOTIFY", 1, refreshWalletIntent);
    }

    /**
     * timeStamp is epoch milliseconds as a decimal string, and null means now. A non-numeric value
     * throws NumberFormatException to the caller before anything is posted.
     */
    private static final void postNotification(final Context context, final String title, final String text, final String expandText, final String timeStamp, final String tag, final int id, final Intent intentToLaunch) {
        final long when =  ((timeStamp != null) ? Long.parseLong(timeStamp) : System.currentTimeMillis());         // notification time

        // With request code 0 and FLAG_CANCEL_CURRENT, a matching earlier PendingIntent is
        // cancelled and recreated with this intent's extras. Most callers add a unique data URI,
        // so nothing matches. The wallet intent from showGenericNotification has none, so it
        // replaces the previous one.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intentToLaunch, PendingIntent.FLAG_CANCEL_CURRENT);

        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), iconResId);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setContentIntent(pendingIntent);
        builder.setLargeIcon(bitmap);
        builder.setSmallIcon(iconResId);
        builder.setContentTitle(title).setContentText(text).setSubText(expandText);
        builder.setShowWhen(true);
        builder.setAutoCancel(true);
        builder.setWhen(when);

        Notification notification = builder.build();
        notification.defaults |= Notification.DEFAULT_SOUND;
        notification.defaults |= Notification.DEFAULT_VIBRATE;
        getNotificationManager(context).notify(tag, id, notification);
    }

    /**
     * Uses the context from KiaskIntializer rather than a parameter, and posts with walletId as
     * the id and no tag, so a newer notice for the same walletId replaces the older. Any exception
     * is swallowed and nothing is posted.
     */
    public static  void showFindBusinessNotification(String text, int walletId, String wallet_title) {

        try {
            Intent intent = new Intent(KiaskIntializer.getContext(), FindBusinessActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // The millisecond clock cast to an int gives a request code that differs between calls
            // made in different milliseconds, so each call normally gets a new PendingIntent.
            // FLAG_UPDATE_CURRENT only applies when two codes collide.
            int requestCode = (int) System.currentTimeMillis();
            PendingIntent pendingIntent = PendingIntent.getActivity(KiaskIntializer.getContext(), requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(KiaskIntializer.getContext());
            // Private visibility hides the notification's content on a secure lock screen.
            builder.setVisibility(NotificationCompat.VISIBILITY_PRIVATE);
            builder.setSmallIcon(R.drawable.notification_icon);
            builder.setColor(KiaskIntializer.getContext().getResources().getColor(R.color.color_button_background));
            builder.setContentText(wallet_title).setSubText(text).setStyle(new NotificationCompat.BigTextStyle().bigText(text)).setAutoCancel(true).setDefaults(7);
            builder.setContentIntent(pendingIntent);

            // The manager comes from the same context used to build the notification.
            NotificationManager nm = (NotificationManager)KiaskIntializer.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
            nm.notify(walletId, builder.build());
        } catch (Exception e) {
        }
    }
}
