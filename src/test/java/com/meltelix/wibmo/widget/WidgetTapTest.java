package com.meltelix.wibmo.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.meltelix.wibmo.exmodules.billpay.ProgramSplashLoader;
import com.meltelix.wibmo.hdfc.R;
import com.meltelix.wibmo.widget.mvisa.MVisaWidgetProvider;
import com.meltelix.wibmo.widget.recharge.RechargeWidgetProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class WidgetTapTest {
    private Intent tap(Class<? extends android.appwidget.AppWidgetProvider> provider, int layout) {
        Application app = RuntimeEnvironment.getApplication();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int id = widgets.createWidget(provider, layout);
        View widget = widgets.getViewFor(id);
        widget.findViewById(R.id.linearLayout).performClick();
        ShadowLooper.idleMainLooper();
        return shadowOf(app).getNextStartedActivity();
    }

    /** The user resizes the placed widget, the phone turns (the widget is drawn again from its last update), and taps it. */
    private Intent tapAfterResize(Class<? extends android.appwidget.AppWidgetProvider> provider, int layout) {
        Application app = RuntimeEnvironment.getApplication();
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        ShadowAppWidgetManager widgets = shadowOf(manager);
        int id = widgets.createWidget(provider, layout);
        Bundle options = new Bundle();
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 250);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 110);
        widgets.getAppWidgetProviderFor(id).onAppWidgetOptionsChanged(app, manager, id, options);
        widgets.reconstructWidgetViewAsIfPhoneWasRotated(id);
        widgets.getViewFor(id).findViewById(R.id.linearLayout).performClick();
        ShadowLooper.idleMainLooper();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void mVisaWidgetTapOpensTheSplashForScanAndPay() {
        Intent started = tap(MVisaWidgetProvider.class, R.layout.layout_mvisa_widget);
        assertEquals(ProgramSplashLoader.class.getName(), started.getComponent().getClassName());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.label_mvisa), started.getStringExtra("destinationActivity"));
    }

    @Test
    public void rechargeWidgetTapOpensTheSplashForRecharge() {
        Intent started = tap(RechargeWidgetProvider.class, R.layout.layout_recharge_widget);
        assertEquals(ProgramSplashLoader.class.getName(), started.getComponent().getClassName());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.recharge_text), started.getStringExtra("destinationActivity"));
    }

    @Test
    public void mVisaWidgetTapStillOpensTheSplashAfterAResize() {
        Intent started = tapAfterResize(MVisaWidgetProvider.class, R.layout.layout_mvisa_widget);
        assertEquals(ProgramSplashLoader.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void rechargeWidgetTapStillOpensTheSplashAfterAResize() {
        Intent started = tapAfterResize(RechargeWidgetProvider.class, R.layout.layout_recharge_widget);
        assertEquals(ProgramSplashLoader.class.getName(), started.getComponent().getClassName());
    }
}
