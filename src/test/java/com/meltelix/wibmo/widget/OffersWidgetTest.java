package com.meltelix.wibmo.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.view.View;
import android.widget.ImageView;

import com.meltelix.wibmo.hdfc.R;
import com.meltelix.wibmo.setting.SettingsHost;
import com.meltelix.wibmo.wallet.loadmoney.LoadMoneyListSourceActivity;
import com.meltelix.wibmo.widget.offers.OfferWidgetProvider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** The offers banner widget shows the program's offer slides, steps through them and opens the tapped one. */
@RunWith(RobolectricTestRunner.class)
public class OffersWidgetTest {
    @After
    public void logout() {
        SettingsHost.logout();
    }

    private static int shownImage(View widget) {
        return shadowOf(((ImageView) widget.findViewById(R.id.bannerView)).getDrawable()).getCreatedFromResId();
    }

    /** The colour in the middle of the banner's picture. */
    private static int shownColour(View widget) {
        android.graphics.Bitmap b = ((android.graphics.drawable.BitmapDrawable) ((ImageView) widget.findViewById(R.id.bannerView)).getDrawable()).getBitmap();
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
    }

    @Test
    public void widgetShowsTheOffersStepsThroughThemAndOpensTheTappedOne() throws Exception {
        SettingsHost.login();
        final Application app = RuntimeEnvironment.getApplication();
        final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        final int id = widgets.createWidget(OfferWidgetProvider.class, R.layout.layout_offer_widget);
        // the placeholder gives way to the first slide's picture, fetched from the offers server
        SettingsHost.await("the first offer", () -> shownImage(widgets.getViewFor(id)) != R.drawable.icon_present);

        final int first = shownColour(widgets.getViewFor(id));
        widgets.getViewFor(id).findViewById(R.id.next_image).performClick();
        SettingsHost.await("the next offer", () -> shownColour(widgets.getViewFor(id)) != first);
        assertEquals(1, app.getSharedPreferences("WIDGET_OFFERS", 0).getInt(id + "|counter", 0));

        // a tap on the banner opens the shown slide's screen, from the receiver's context
        while (shadowOf(app).getNextStartedActivity() != null) { }
        widgets.getViewFor(id).findViewById(R.id.bannerView).performClick();
        SettingsHost.await("the offer's screen", () -> (opened = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(LoadMoneyListSourceActivity.class.getName(), opened.getComponent().getClassName()); // the seeded slide's action 3
    }

    private static android.content.Intent opened;
}
