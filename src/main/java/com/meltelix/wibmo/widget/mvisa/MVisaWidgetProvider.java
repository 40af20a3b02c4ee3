/*
 * Sets up the mVisa home-screen widget so that a tap on its root layout broadcasts "onLaunch" to
 * MVisaIntentReceiver. On each update, every widget id gets fresh RemoteViews with that click
 * intent attached, and the views are pushed to the manager. When a widget is resized, the provider
 * switches between the horizontal and vertical text views. It then attaches the same click intent
 * again and pushes the views.
 */
package com.meltelix.wibmo.widget.mvisa;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

import com.meltelix.wibmo.hdfc.R;

public class MVisaWidgetProvider extends AppWidgetProvider {

    private RemoteViews views;
    /**
     * Static, so the last reported minimum size outlives provider instances; it is shared by all
     * widget ids.
     */
    private static int lastMinWidth;
    private static int lastMinHeight;
    private int widgetId;

    @Override
    public void onUpdate(final Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        for (int i = 0; i < appWidgetIds.length; i++) {
            views = new RemoteViews(context.getPackageName(), R.layout.layout_mvisa_widget);
            widgetId = appWidgetIds[i];
            initializeIntents(manager, widgetId, views, context);
        }
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
        new StringBuilder().append(newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH)).append("///")
                .append(newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH)).append("///")
                .append(newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT)).append("///")
                .append(newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT));

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.layout_mvisa_widget);
        // A change in minimum height shows the vertical text; otherwise a change in minimum width
        // shows the horizontal text. If neither changed, both views keep the layout's default
        // visibility. E.g. a height change from 40 to 110 selects the vertical text even if the
        // width changed too.
        if (lastMinHeight != newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT)) {
            views.setViewVisibility(R.id.mVisaTextHort, View.GONE);
            views.setViewVisibility(R.id.mVisaTextVert, View.VISIBLE);
        } else if (lastMinWidth != newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH)) {
            views.setViewVisibility(R.id.mVisaTextHort, View.VISIBLE);
            views.setViewVisibility(R.id.mVisaTextVert, View.GONE);
        }
        // Stored after the comparison so the next resize is compared against this one.
        lastMinHeight = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
        lastMinWidth = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
        initializeIntents(appWidgetManager, appWidgetId, views, context);
    }

    private void initializeIntents(AppWidgetManager appWidgetManager, int appWidgetId, RemoteViews views, Context context) {
        try {
            //mVisa Launch Intent
            Intent launchIntent = new Intent(context, MVisaIntentReceiver.class);
            launchIntent.setAction("onLaunch");
            // Using the widget id as the request code gives each widget its own PendingIntent.
            // FLAG_UPDATE_CURRENT refreshes an existing one in place.
            PendingIntent pendingIntentL = PendingIntent.getBroadcast(context, appWidgetId, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            views.setOnClickPendingIntent(R.id.linearLayout, pendingIntentL);
            // The click handler only takes effect once the views are pushed to the manager.
            appWidgetManager.updateAppWidget(appWidgetId, views);
        } catch (Exception e) {
        }
    }
}
