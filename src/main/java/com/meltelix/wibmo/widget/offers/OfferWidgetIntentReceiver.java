/*
 * Reacts to taps on the offers widget: previous, next, share, refresh and banner. Each tap arrives
 * as a broadcast carrying the widget id. The slide position is kept through OffersWidgetUpdater's
 * getCounter and setCounter, and is read back into the local counter before each action. Previous
 * and next move the position by one, swap each arrow with its tinted version at the ends, and load
 * that slide's image. Share fetches the current slide's image, saves it to the media store and
 * starts a send intent, while banner hands the slide's action and data to SlideActionHandler.
 * reloadBanners resets the position to the first slide, and refreshes or loads the first image
 * depending on network state.
 */
package com.meltelix.wibmo.widget.offers;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.RemoteViews;

import com.bugsnag.android.Bugsnag;
import com.meltelix.wibmo.core.android.UiUtils;
import com.meltelix.wibmo.core.android.slide.SlideActionHandler;
import com.meltelix.wibmo.core.android.util.image.BitmapCallback;
import com.meltelix.wibmo.core.android.util.image.ImageSetterPojo;
import com.meltelix.wibmo.core.pojo.SlideInfo;
import com.meltelix.wibmo.hdfc.R;
import com.meltelix.wibmo.main.MyApplication;

public class OfferWidgetIntentReceiver extends BroadcastReceiver {

    /**
     * Working copy of the slide position, read again from the helper at the start of each action.
     */
    private int counter;
    private int widgetId;
    private RemoteViews views = null;
    private OffersWidgetUpdater helper;
    private static String LOG_TAG = "OfferWidgetReceiver";

    @Override
    public void onReceive(final Context context, Intent intent) {
        String action = intent.getAction();
        AppWidgetManager manager = AppWidgetManager.getInstance(context);

        Bundle extras = intent.getExtras();
        if (extras != null) {
            widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            // A helper is built for each broadcast, using the widget id from the extras; every
            // intent set up by OfferWidgetProvider carries that extra.
            helper = new OffersWidgetUpdater(context, widgetId, views, manager);
        }


        if (views == null) {
            views = new RemoteViews(context.getPackageName(), R.layout.layout_offer_widget);
        }

        counter = helper.getCounter(context);

        //refresh the view
        helper.refresh();

        if (action != null) {
            switch (action) {
                case "previous.button.clicked": {
                    counter = helper.getCounter(context);
                    // Previous only works above the first slide. E.g. at position 1 the previous
                    // arrow is hidden because the move lands on 0. The next arrow is shown, and
                    // the position becomes 0 before that slide's image is loaded.
                    if (counter > 0) {
                        if (counter == 1) {
                            OffersWidgetUpdater.hidePreviousImage(views);
                        }
                        OffersWidgetUpdater.showNextImage(views);
                        counter--;
                        helper.setCounter(counter);
                        try {
                            helper.loadSlideImage(views, counter, widgetId);
                            helper.setCounter(counter);
                        } catch (Exception e) {
                        }
                    } else {
                        // Already at the first slide: the previous arrow stays hidden.
                        OffersWidgetUpdater.hidePreviousImage(views);
                        OffersWidgetUpdater.hidePreviousImage(views);
                    }
                    break;
                }
                case "share.image.clicked":
                    counter = helper.getCounter(context);
                    if (helper.getSlideInfoList() != null) {
                        // The stored position indexes the slide list directly, so it must be
                        // within the list's range.
                        String imgURL = helper.getSlideInfoList().get(counter).getImageUrl();
                        final String title = helper.getSlideInfoList().get(counter).getName();
                        // Sharing only goes ahead when the slide has a non-empty image URL.
                        if (imgURL != null && !imgURL.equals("")) {
                            BitmapCallback callback = new BitmapCallback() {
                                // Runs when the image fetch completes. Only a loaded bitmap is
                                // saved to the media store under the slide title. The returned
                                // content string then becomes the JPEG stream, sent with the title
                                // and a share link as text.
                                @Override
                                public void run() {
                                    try {
                                        if (loaded) {
                                            String pathofBmp = MediaStore.Images.Media.insertImage(context.getContentResolver(), bitmap, title, null);
                                            if (pathofBmp != null && !pathofBmp.isEmpty()) {
                                                Uri bmpUri = Uri.parse(pathofBmp);
                                                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                                // Started from a receiver context, so the activity
                                                // needs a new task.
                                                shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                shareIntent.setType("image/jpeg");
                                                shareIntent.putExtra(android.content.Intent.EXTRA_STREAM, bmpUri);
                                                shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, title);
                                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, title + "\n" + UiUtils.shareLink(context));
                                                context.startActivity(shareIntent);
                                            }
                                        }
                                    } catch (Throwable e) {
                                        // A failure while saving or sharing is reported to Bugsnag
                                        // instead of escaping the callback.
                                        Bugsnag.notify(e);
                                    }
                                }
                            };
                            //first we building image download params.
                            ImageSetterPojo imgSetterBean = new ImageSetterPojo();
                            imgSetterBean.callback = callback;
                            // The fetch hands its bitmap to the callback above; nothing is shared
                            // until that callback runs.
                            MyApplication.imageLoader.fetchBitmap(imgURL, imgSetterBean);
                        }
                    }
                    break;
                case "refresh.image.clicked":
                    // Refresh uses the same path that OfferWidgetProvider runs on each update.
                    reloadBanners(context, widgetId, views, manager);
                    break;
                case "next.button.clicked": {
                    counter = helper.getCounter(context);
                    if (helper.getSlideInfoList() != null) {
                        // Next only works below the last index. E.g. with 5 slides at position 3,
                        // the position becomes 4, the last index, so the next arrow is swapped for
                        // its tinted version. The previous arrow is always made active after a
                        // move.
                        if (counter < helper.getSlideInfoList().size() - 1) {
                            counter++;
                            if (counter == helper.getSlideInfoList().size() - 1) {
                                views.setViewVisibility(R.id.next_image, View.GONE);
                                views.setViewVisibility(R.id.next_image_tint, View.VISIBLE);
                            }
                            views.setViewVisibility(R.id.previous_image_tint, View.GONE);
                            views.setViewVisibility(R.id.previous_image, View.VISIBLE);
                            helper.setCounter(counter);
                            try {
                                helper.loadSlideImage(views, counter, widgetId);
                                helper.setCounter(counter);
                            } catch (Exception e) {
                            }
                        }
                    }

                    break;
                }
                case "banner.image.clicked":
                    counter = helper.getCounter(context);
                    if (helper.getSlideInfoList() != null) {
                        //call slide action to make required action of clicked banner
                        int slideAction = helper.getSlideInfoList().get(counter).getAction();
                        String slideActionData = helper.getSlideInfoList().get(counter).getActionData();
                        try {
                            SlideActionHandler.handleSlideAction(context, slideAction, slideActionData, null);
                        } catch (Exception e) {
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Public so OfferWidgetProvider can call it on a new receiver instance during updates. In that
     * path onReceive never ran, so a helper is created here when none exists.
     */
    public final void reloadBanners(Context context, int appWidgetId, RemoteViews views, AppWidgetManager appWidgetManager) {
        // Target for the offline image fetch: the banner view inside the given widget's
        // RemoteViews.
        ImageSetterPojo imgSetterBean = new ImageSetterPojo();
        imgSetterBean.remoteViews = views;
        imgSetterBean.viewId = R.id.bannerView;
        imgSetterBean.widgetId = appWidgetId;
        boolean networkStatus;

        if (helper == null) {
            helper = new OffersWidgetUpdater(context, appWidgetId, views, appWidgetManager);
        }

        // The previous arrow is hidden and pushed at once, because the position is about to be
        // reset to the first slide.
        OffersWidgetUpdater.hidePreviousImage(views);
        appWidgetManager.updateAppWidget(appWidgetId, views);

        if (helper.remoteViews == null) {
            helper.remoteViews = new RemoteViews(context.getPackageName(), R.layout.layout_offer_widget);
        }
        networkStatus = UiUtils.isNetworkAvailable(context);
        // Online: reset to slide 0 and let the helper refresh. Offline: show a toast, reset to
        // slide 0 and fetch the first slide's image directly into the banner view.
        if (networkStatus) {
            helper.setCounter(0);
            helper.refresh();
        } else {
            UiUtils.showLongToast(context, context.getString(com.telrovan.R.string.msg_internet_issue));
            helper.setCounter(0);
            if (helper.getSlideInfoList() != null) {
                try {
                    MyApplication.imageLoader.fetchImageForWidget(context, helper.getSlideInfoList().get(0).getImageUrl(), imgSetterBean);
                    new StringBuilder("offerWidgetHelper.getOfferList().get(counter).getImageUrl() = ").append(helper.getSlideInfoList().get(counter).getImageUrl());
                } catch (Exception e) {
                }
            }
        }
    }
}
