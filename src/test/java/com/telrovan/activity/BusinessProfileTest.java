package com.telrovan.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.telrovan.KiaskHost;
import com.telrovan.R;
import com.telrovan.activity.deal.KiaskDealsActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.atomic.AtomicReference;

/** The business side of a chat with Spice Route Kitchen: rating, its deals, its place on the map. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
@Config(application = Application.class)
public class BusinessProfileTest {

    @After
    public void stop() {
        KiaskHost.stop();
    }

    private static ChatScreenActivity chatWithSpiceRoute(String userId) {
        KiaskHost.start(userId);
        return KiaskHost.chatWith(1);
    }

    @Test
    public void ratingIsStoredAndShown() {
        ChatScreenActivity chat = chatWithSpiceRoute("acct-6001");
        TextView rating = (TextView) ((Toolbar) chat.findViewById(R.id.appToolbar)).getMenu().findItem(R.id.action_rating).getActionView();
        assertEquals("0.0", rating.getText().toString().trim());
        rating.performClick();
        RatingBar stars = (RatingBar) chat.ratingPopup.getContentView().findViewById(R.id.ratingBar);
        stars.setRating(4);
        KiaskHost.await("the stored rating shown", () -> {
            TextView shown = (TextView) ((Toolbar) chat.findViewById(R.id.appToolbar)).getMenu().findItem(R.id.action_rating).getActionView();
            return shown.getText().toString().trim().equals("4.0");
        });
    }

    @Test
    public void dealsArePaged() throws Exception {
        ChatScreenActivity chat = chatWithSpiceRoute("acct-6002");
        TextView banner = (TextView) chat.findViewById(R.id.tvDealText);
        assertEquals("2 offers", banner.getText().toString());
        chat.findViewById(R.id.llDeal).performClick();
        Intent dealsIntent = shadowOf(chat).getNextStartedActivity();
        KiaskDealsActivity deals = Robolectric.buildActivity(KiaskDealsActivity.class, dealsIntent).setup().get();
        ViewPager pager = (ViewPager) deals.findViewById(R.id.mvpFragmentPager);
        assertEquals(2, pager.getAdapter().getCount());
        KiaskHost.idle(100);
        TextView title = (TextView) pager.getChildAt(0).findViewById(R.id.tvDealTitle);
        assertEquals("10% off dinner", title.getText().toString());
        com.meltelix.wibmo.setting.SettingsHost.phone(deals, "chat-deals");
    }

    @Test
    public void mapShowsTheBusiness() throws Exception {
        ChatScreenActivity chat = chatWithSpiceRoute("acct-6003");
        shadowOf(chat).clickMenuItem(R.id.action_more);
        KiaskHost.idle(100);
        Dialog options = ShadowDialog.getLatestDialog();
        RecyclerView list = (RecyclerView) options.findViewById(R.id.rvMoreOptions);
        KiaskHost.await("options", () -> list.getChildCount() == 2);
        com.meltelix.wibmo.setting.SettingsHost.phone(options.getWindow(), "chat-more-options");
        assertEquals("Spice Route Kitchen" + chat.getString(R.string.on_google_maps),
                ((TextView) list.getChildAt(0).findViewById(R.id.tvMoreOptions)).getText().toString());
        list.getChildAt(0).performClick();
        MapActivity map = Robolectric.buildActivity(MapActivity.class, shadowOf(chat).getNextStartedActivity()).setup().get();
        AtomicReference<GoogleMap> shown = new AtomicReference<>();
        ((SupportMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(shown::set);
        KiaskHost.await("the marker", () -> shown.get() != null && !shown.get().markers.isEmpty());
        assertEquals("Spice Route Kitchen", shown.get().markers.get(0).getTitle());
        com.meltelix.wibmo.setting.SettingsHost.phone(map, "chat-map");
        assertEquals(12.975, shown.get().markers.get(0).getPosition().latitude, 1e-6);
        assertTrue(shown.get().getZoom() == 15);
    }
}
