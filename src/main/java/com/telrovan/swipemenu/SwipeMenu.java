package com.telrovan.swipemenu;

import java.util.ArrayList;

/**
 * The buttons shown when a row is swiped to the left.
 */
public class SwipeMenu {

    final ArrayList<SwipeMenuItem> items = new ArrayList<>();

    public void addMenuItem(SwipeMenuItem item) {
        items.add(item);
    }
}
