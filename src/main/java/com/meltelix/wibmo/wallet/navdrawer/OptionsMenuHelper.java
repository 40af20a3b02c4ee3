/*
 * Tints options menu icons with the toolbar icon colour, and does nothing unless the
 * R.bool.tool_bar_icon_color_enable flag is on. It fills a MenuTintHelper from a builder and, if
 * the helper asks for forced icons, makes overflow items show icons via reflection. Each item is
 * then tinted, and items with action views get expand listeners when the helper wants tint
 * reapplied on change. Finally it finds the action bar view and posts a MenuTintHelperTask to it,
 * so the remaining work runs later on the UI thread.
 */
package com.meltelix.wibmo.wallet.navdrawer;

import android.app.Activity;
import android.support.v7.view.menu.MenuItemImpl;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;

import com.meltelix.wibmo.core.android.util.MenuTintHelper;
import com.meltelix.wibmo.core.android.util.MenuTintHelperTask;
import com.meltelix.wibmo.hdfc.R;

import java.lang.reflect.Method;

public final class OptionsMenuHelper {
    public static void tintMenuIcons(Activity activity, Menu menu) {
        if (activity.getResources().getBoolean(R.bool.tool_bar_icon_color_enable)) {
            MenuTintHelper.Builder builder = new MenuTintHelper.Builder(menu);
            builder.iconColor = activity.getResources().getColor(R.color.tool_bar_icon_color);
            MenuTintHelper menuTint = new MenuTintHelper(builder);
            if (menuTint.forceIcons) {
                // make the menu show icons for items in the overflow
                Menu tintedMenu = menuTint.menu;
                try {
                    // setOptionalIconsVisible is not part of the public Menu interface, so it is
                    // looked up by reflection. getDeclaredMethod only sees methods declared on the
                    // exact runtime class, not inherited ones.
                    Method setOptionalIconsVisible = tintedMenu.getClass().getDeclaredMethod("setOptionalIconsVisible", boolean.class);
                    if (!setOptionalIconsVisible.isAccessible()) {
                        setOptionalIconsVisible.setAccessible(true);
                    }
                    // Any reflection failure is caught below and leaves the overflow showing icons
                    // however the menu normally would.
                    setOptionalIconsVisible.invoke(tintedMenu, true);
                } catch (Exception e) {
                    // icons stay as the menu shows them
                }
            }
            int size = menuTint.menu.size();
            for (int i = 0; i < size; i++) {
                MenuItem item = menuTint.menu.getItem(i);
                MenuTintHelper.tintMenuItem(item, menuTint.iconColor, menuTint.iconAlpha);
                // Only items with an action view get a listener. MenuItemImpl items from the
                // support library take the support listener type; other items take the framework
                // one.
                if (menuTint.reapplyOnChange && item.getActionView() != null) {
                    if (item instanceof MenuItemImpl) {
                        ((MenuItemImpl) item).setOnActionExpandListener(new MenuTintHelper.SupportActionExpandListener(menuTint));
                    } else {
                        item.setOnActionExpandListener(new MenuTintHelper.ActionExpandListener(menuTint));
                    }
                }
            }
            // getIdentifier returns 0 when the framework has no id named action_bar; in that case
            // the view tree under the content root is searched instead.
            int actionBarId = activity.getResources().getIdentifier("action_bar", "id", "android");
            ViewGroup actionBar = null;
            if (actionBarId != 0) {
                actionBar = (ViewGroup) activity.findViewById(actionBarId);
            }
            menuTint.actionBarView = actionBar == null
                    ? MenuTintHelper.findActionBar((ViewGroup) activity.findViewById(android.R.id.content).getRootView())
                    : actionBar;
            // If neither lookup finds a bar, no task is posted and only the per-item tint applied
            // above remains.
            if (menuTint.actionBarView != null) {
                menuTint.actionBarView.post(new MenuTintHelperTask(menuTint, activity));
            }
        }
    }
}
