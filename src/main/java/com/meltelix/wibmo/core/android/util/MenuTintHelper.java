package com.meltelix.wibmo.core.android.util;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Tints the icons of a menu, and of the action bar that shows it, in one colour
 * (OptionsMenuHelper sets it up and walks the items).
 */
public class MenuTintHelper {
    public final Menu menu;
    public final int iconColor;
    public final int iconAlpha;
    public final boolean forceIcons;
    public final boolean reapplyOnChange;
    public ViewGroup actionBarView;

    public MenuTintHelper(Builder builder) {
        this.menu = builder.menu;
        this.iconColor = builder.iconColor;
        this.iconAlpha = builder.iconAlpha;
        this.forceIcons = builder.forceIcons;
        this.reapplyOnChange = builder.reapplyOnChange;
    }

    public static void tintMenuItem(MenuItem item, int color, int alpha) {
        Drawable icon = item.getIcon();
        if (icon != null) {
            icon = icon.mutate();
            icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            if (alpha >= 0) icon.setAlpha(alpha);
            item.setIcon(icon);
        }
    }

    /** The first view group under root that looks like a tool or action bar, or null. */
    public static ViewGroup findActionBar(ViewGroup root) {
        if (root == null) return null;
        for (int i = 0; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);
            if (child instanceof ViewGroup) {
                String name = child.getClass().getName();
                if (name.endsWith("Toolbar") || name.endsWith("ActionBarView") || name.endsWith("ActionBarContainer")) {
                    return (ViewGroup) child;
                }
                ViewGroup found = findActionBar((ViewGroup) child);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Tints the image and text views of the action bar. */
    public void tintActionBar() {
        tintViews(actionBarView);
    }

    private void tintViews(ViewGroup group) {
        if (group == null) return;
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof ImageView) {
                ((ImageView) child).setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
            } else if (child instanceof TextView) {
                ((TextView) child).setTextColor(iconColor);
            } else if (child instanceof ViewGroup) {
                tintViews((ViewGroup) child);
            }
        }
    }

    public static class Builder {
        final Menu menu;
        public int iconColor;
        public int iconAlpha = -1;
        public boolean forceIcons;
        public boolean reapplyOnChange;

        public Builder(Menu menu) {
            this.menu = menu;
        }
    }

    /** Reapplies the tint when an item's action view expands or collapses. */
    public static class ActionExpandListener implements MenuItem.OnActionExpandListener {
        private final MenuTintHelper helper;

        public ActionExpandListener(MenuTintHelper helper) {
            this.helper = helper;
        }

        @Override
        public boolean onMenuItemActionExpand(MenuItem item) {
            helper.tintActionBar();
            return true;
        }

        @Override
        public boolean onMenuItemActionCollapse(MenuItem item) {
            helper.tintActionBar();
            return true;
        }
    }

    /** The same, for the support library's menu items. */
    public static class SupportActionExpandListener extends ActionExpandListener {
        public SupportActionExpandListener(MenuTintHelper helper) {
            super(helper);
        }
    }
}
