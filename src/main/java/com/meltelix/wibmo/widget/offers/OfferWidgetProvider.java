/*
 * On each update, builds the offers widget's RemoteViews for every widget id. It then wires five
 * buttons to broadcasts handled by OfferWidgetIntentReceiver and reloads the banners from the
 * first slide. Each broadcast carries the widget id as an extra, so the receiver knows which
 * widget to update and whose slide position to use.
 */
package com.meltelix.wibmo.widget.offers;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.meltelix.wibmo.hdfc.R;

/**
 * Implementation of App Widget functionality.
 */
public class OfferWidgetProvider extends AppWidgetProvider {

    private int widgetId;
    private RemoteViews views;

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        for (int i = 0; i < appWidgetIds.length; i++) {
            // Fresh views for each widget id, so settings made for one widget are not carried into
            // the next.
            views = new RemoteViews(context.getPackageName(), R.layout.layout_offer_widget);
            widgetId = appWidgetIds[i];
            initializeIntents(manager, widgetId, views, context);
            // The click intents are attached before the reload, and the reload gets the same views
            // object. Its pushes to the manager therefore keep the click handlers.
            new OfferWidgetIntentReceiver().reloadBanners(context, widgetId, views, manager);
        }
    }

    private void initializeIntents(AppWidgetManager appWidgetManager, int appWidgetId, RemoteViews iView, Context context) {
        try {
            //previous image intent
            Intent previousImage = new Intent(context, OfferWidgetIntentReceiver.class);
            previousImage.setAction("previous.button.clicked");
            previousImage.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            // All five PendingIntents use the widget id as the request code; they stay distinct
            // because each intent has its own action. FLAG_UPDATE_CURRENT refreshes the widget id
            // extra when a matching PendingIntent already exists.
            PendingIntent pendingIntentPr = PendingIntent.getBroadcast(context, appWidgetId, previousImage, PendingIntent.FLAG_UPDATE_CURRENT);
            iView.setOnClickPendingIntent(R.id.previous_image, pendingIntentPr);

            //next image intent
            Intent nextImage = new Intent(context, OfferWidgetIntentReceiver.class);
            nextImage.setAction("next.button.clicked");
            nextImage.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            PendingIntent pendingIntentNx = PendingIntent.getBroadcast(context, appWidgetId, nextImage, PendingIntent.FLAG_UPDATE_CURRENT);
            iView.setOnClickPendingIntent(R.id.next_image, pendingIntentNx);

            //refresh image intent
            Intent refresh = new Intent(context, OfferWidgetIntentReceiver.class);
            refresh.setAction("refresh.image.clicked");
            refresh.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            PendingIntent pendingIntentRefresh = PendingIntent.getBroadcast(context, appWidgetId, refresh, PendingIntent.FLAG_UPDATE_CURRENT);
            iView.setOnClickPendingIntent(R.id.refresh, pendingIntentRefresh);

            //image click intent
            Intent bannerClick = new Intent(context, OfferWidgetIntentReceiver.class);
            bannerClick.setAction("banner.image.clicked");
            bannerClick.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            PendingIntent pendingIntentBanner = PendingIntent.getBroadcast(context, appWidgetId, bannerClick, PendingIntent.FLAG_UPDATE_CURRENT);
            iView.setOnClickPendingIntent(R.id.bannerView, pendingIntentBanner);

            //share image intent
            Intent shareBnr = new Intent(context, OfferWidgetIntentReceiver.class);
            shareBnr.setAction("share.image.clicked");
            shareBnr.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            // Share passes no flags, so if a matching PendingIntent already exists it is reused
            // with its existing extras.
            PendingIntent pendingShareBnr = PendingIntent.getBroadcast(context, appWidgetId, shareBnr, 0);
            iView.setOnClickPendingIntent(R.id.share, pendingShareBnr);

            // One push per widget delivers all five click handlers together.
            appWidgetManager.updateAppWidget(appWidgetId, iView);
        } catch (Exception e) {
        }
    }
}
