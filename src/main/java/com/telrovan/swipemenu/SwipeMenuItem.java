package com.telrovan.swipemenu;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * One button of a row's swipe menu.
 */
public class SwipeMenuItem {

    public final Context context;
    public Drawable background;
    public int width;
    public String title;
    public int titleSize;
    public int titleColor;

    public SwipeMenuItem(Context context) {
        this.context = context;
    }
}
