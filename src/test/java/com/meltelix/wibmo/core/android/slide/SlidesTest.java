package com.meltelix.wibmo.core.android.slide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.widget.FrameLayout;

import com.meltelix.wibmo.hdfc.R;
import com.meltelix.wibmo.setting.SettingsHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class SlidesTest {
    @After
    public void logout() {
        SettingsHost.logout();
    }

    /** The program's banners load into the pager; tapping the first (action 4) opens send money. */
    @Test
    public void aSlideTapOpensItsScreen() throws Exception {
        SettingsHost.login();
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        FrameLayout box = new FrameLayout(host);
        box.setId(R.id.slidePaggerFragment);
        host.setContentView(box);
        SlidePagerFragment pager = new SlidePagerFragment();
        host.getSupportFragmentManager().beginTransaction().add(R.id.slidePaggerFragment, pager).commitNow();
        final ViewPager viewPager = pager.getView().findViewById(R.id.viewpager);
        SettingsHost.await("the slides", () -> viewPager.getAdapter() != null && viewPager.getAdapter().getCount() > 0);
        assertEquals(3, viewPager.getAdapter().getCount());

        viewPager.setCurrentItem(0, false);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        SettingsHost.phone(host, "slides");
        SlideFragment first = (SlideFragment) ((android.support.v4.app.FragmentPagerAdapter) viewPager.getAdapter()).instantiateItem(viewPager, 0);
        first.getView().findViewById(R.id.imageview).performClick();
        Intent next = shadowOf(host).getNextStartedActivity();
        assertNotNull("the slide opened nothing", next);
        assertEquals("com.meltelix.wibmo.wallet.sendmoney", next.getComponent().getClassName().replaceAll("\\.[A-Za-z0-9]+$", ""));
    }
}
