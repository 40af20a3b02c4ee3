/*
 * Hosts MyMessagesFragment under a styled toolbar titled "My Messages". It inherits the XMPP
 * connection and service binding from SmackBaseActivity. onCreate sets up the toolbar and swaps
 * the fragment into the container. The activity itself only adds a search menu item and handles
 * the back arrow.
 */
package com.telrovan.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.telrovan.R;
import com.telrovan.activity.homeScreen.MyMessagesFragment;
import com.telrovan.helper.APIHelper;
import com.telrovan.helper.KiaskIntializer;
import com.telrovan.helper.WindowCustomising;

public final class MyMessagesActivity extends SmackBaseActivity {

    private Toolbar toolbar;
    private TextView titleText;

    private long lastTimestamp = 0;

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_screen);

        WindowCustomising.setStatusBarTint(this);

        toolbar = (Toolbar) findViewById(R.id.appToolbar);
        titleText = (TextView) this.toolbar.findViewById(R.id.tvToolbarTitle);
        setSupportActionBar(toolbar);
        this.toolbar.setBackgroundColor(KiaskIntializer.ACTIONBAR_BACKGROUND_COLOR);
        titleText.setTextColor(KiaskIntializer.ACTIONBAR_TITLE_COLOR);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        // Both flags enable the home slot, so the navigation icon set below appears and sends
        // android.R.id.home when tapped.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar.setNavigationIcon(APIHelper.isColorDark(KiaskIntializer.ACTIONBAR_TITLE_COLOR) ? R.drawable.back_black : R.drawable.back_white);
        titleText.setText("My Messages");

        MyMessagesFragment myMessagesFragment = new MyMessagesFragment();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // replace removes whatever the container already holds before adding the new fragment.
        transaction.replace(R.id.homeFragmentCointainer, myMessagesFragment);
        transaction.commit();

    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_search, menu);

        MenuItem searchMenuItem = menu.findItem(R.id.action_search);
        // The icon follows the same dark or light choice as the back arrow, so both contrast with
        // the title colour.
        searchMenuItem.setIcon(APIHelper.isColorDark(KiaskIntializer.ACTIONBAR_TITLE_COLOR) ? R.drawable.search_black : R.drawable.search_white);

        return true;
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {

        // Stays false for home, search and more; only other items report the superclass result.
        boolean handled = false;
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            finish();
        } else if (itemId == R.id.action_search || itemId == R.id.action_more) {
            // These items are not handled here
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }


}
