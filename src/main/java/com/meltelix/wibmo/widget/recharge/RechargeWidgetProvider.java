/*
 * Draws the recharge widget and wires its whole layout to send an "onLaunch" broadcast to
 * RechargeIntentReceiver. onUpdate attaches that click for each widget id.
 * onAppWidgetOptionsChanged rebuilds the views on resize and picks the vertical or horizontal
 * label by comparing the new minimum size with the last one seen. The last sizes are kept in
 * static fields shared by every widget.
 */
package com.meltelix.wibmo.widget.recharge;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

import com.meltelix.wibmo.hdfc.R;

public class RechargeWidgetProvider extends AppWidgetProvider {
    /**
     * Both start at 0 and are shared across all widget instances, so a resize of one widget is
     * compared with the last size of any widget.
     */
    private static int lastMinHeight;
    private static int lastMinWidth;
    private int widgetId;
    private RemoteViews remoteViews;

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        for (int i = 0; i < appWidgetIds.length; i++) {
            remoteViews = new RemoteViews(context.getPackageName(), R.layout.layout_recharge_widget);
            widgetId = appWidgetIds[i];
            try {
                Intent intent = new Intent(context, RechargeIntentReceiver.class);
                intent.setAction("onLaunch");
                // Using the widget id as the request code keeps a separate PendingIntent per
                // widget, so FLAG_UPDATE_CURRENT does not overwrite another widget's intent.
                remoteViews.setOnClickPendingIntent(R.id.linearLayout, PendingIntent.getBroadcast(context, widgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT));

                manager.updateAppWidget(widgetId, remoteViews);
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId,
                                          Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
        new StringBuilder()
                .append(newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH)).append("///")
                .append(newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH)).append("///")
                .append(newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT)).append("///")
                .append(newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT));

        // Fresh views replace the whole widget, so the click intent has to be attached again
        // below.
        final RemoteViews remoteView = new RemoteViews(context.getPackageName(), R.layout.layout_recharge_widget);

        // A height change shows the vertical label, otherwise a width change shows the horizontal one
        if (lastMinHeight != newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT)) {
            remoteView.setViewVisibility(R.id.rechargeTextHort, View.GONE);
            remoteView.setViewVisibility(R.id.rechargeTextVert, View.VISIBLE);
        } else if (lastMinWidth != newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH)) {
            remoteView.setViewVisibility(R.id.rechargeTextHort, View.VISIBLE);
            remoteView.setViewVisibility(R.id.rechargeTextVert, View.GONE);
        }
        // Stored after the comparison so the next resize is compared against this one.
        lastMinHeight = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
        lastMinWidth = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
        Intent intent = new Intent(context, RechargeIntentReceiver.class);
        intent.setAction("onLaunch");
        remoteView.setOnClickPendingIntent(R.id.linearLayout, PendingIntent.getBroadcast(context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        appWidgetManager.updateAppWidget(appWidgetId, remoteView);
    }

}
