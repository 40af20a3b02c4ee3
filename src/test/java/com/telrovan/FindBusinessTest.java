package com.telrovan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.telrovan.activity.FindBusinessActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
@Config(application = Application.class)
public class FindBusinessTest {

    @After
    public void stop() {
        KiaskHost.stop();
    }

    private static View tab(FindBusinessActivity home, boolean online) {
        Fragment pager = home.getSupportFragmentManager().findFragmentById(R.id.homeFragmentCointainer);
        for (Fragment f : pager.getChildFragmentManager().getFragments()) {
            if (f.getArguments().getBoolean("HAS_HEADER") == online) return f.getView();
        }
        throw new AssertionError("no tab");
    }

    private static List<String> names(View tab) {
        RecyclerView list = (RecyclerView) tab.findViewById(R.id.rvNearbyBusiness);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = (TextView) list.getChildAt(i).findViewById(R.id.tvBusinessName);
            if (name != null) names.add(name.getText().toString());
        }
        return names;
    }

    private static int count(View tab) {
        return ((RecyclerView) tab.findViewById(R.id.rvNearbyBusiness)).getAdapter().getItemCount();
    }

    @Test
    public void tabsPagingSearchAndRefreshWithLocation() throws Exception {
        Application app = KiaskHost.start("acct-3001");
        FindBusinessActivity home = KiaskHost.open(FindBusinessActivity.class, null);
        View nearby = tab(home, false), online = tab(home, true);

        // 13 shops: the first page has 10, scrolling to its end loads the other 3
        KiaskHost.await("first page", () -> count(nearby) >= 10);
        ((RecyclerView) nearby.findViewById(R.id.rvNearbyBusiness)).scrollToPosition(9);
        KiaskHost.await("second page", () -> count(nearby) == 13);
        // 8 online businesses, below a header row
        KiaskHost.await("online tab", () -> count(online) == 9);
        com.meltelix.wibmo.setting.SettingsHost.phone(home, "chat-find-business");

        SearchView search = (SearchView) ((Toolbar) home.findViewById(R.id.appToolbar)).getMenu().findItem(R.id.action_search).getActionView();
        search.setQuery("ca", false);
        KiaskHost.idle(300);
        assertEquals(13, count(nearby));
        search.setQuery("caf", false);
        KiaskHost.await("search in both tabs", () -> count(nearby) == 3 && count(online) == 0);
        assertTrue(names(nearby).contains("Green Leaf Cafe"));
        assertEquals(View.VISIBLE, online.findViewById(R.id.tvEmptyScreen).getVisibility());

        // pull to refresh reads the saved location again: the nearest shop comes first
        app.getSharedPreferences("com.Kiask.SHARED_PREFERENCES", Context.MODE_PRIVATE).edit()
                .putString("lat", "12.9772").putString("long", "77.5852").commit();
        search.setQuery("", false);
        KiaskHost.await("all shops again", () -> count(nearby) >= 10);
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) nearby.findViewById(R.id.swipeRefreshLayout);
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        KiaskHost.await("nearest first", () -> !swipe.isRefreshing() && !names(nearby).isEmpty() && names(nearby).get(0).equals("Style Studio"));

        // the online tab, below its header row
        ((android.support.v4.view.ViewPager) home.findViewById(R.id.tabViewPager)).setCurrentItem(1, false);
        KiaskHost.await("the online tab again", () -> count(online) == 9);
        com.meltelix.wibmo.setting.SettingsHost.phone(home, "chat-find-business-online");
    }

    @Test
    public void searchAfterTheScreenIsRecreated() throws Exception {
        KiaskHost.start("acct-3002");
        ActivityController<FindBusinessActivity> controller = KiaskHost.launch(FindBusinessActivity.class, null);
        KiaskHost.await("first page", () -> count(tab(controller.get(), false)) >= 10);
        // rotation: the pager's pages come back from the saved state
        FindBusinessActivity home = controller.recreate().get();
        View nearby = tab(home, false), online = tab(home, true);

        SearchView search = (SearchView) ((Toolbar) home.findViewById(R.id.appToolbar)).getMenu().findItem(R.id.action_search).getActionView();
        search.setQuery("caf", false);
        KiaskHost.await("search in both tabs", () -> count(nearby) == 3 && count(online) == 0);
    }
}
