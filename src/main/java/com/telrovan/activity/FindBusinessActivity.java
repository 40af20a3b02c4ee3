package com.telrovan.activity;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.telrovan.R;
import com.telrovan.activity.homeScreen.FindBusinessFragment;
import com.telrovan.helper.APIHelper;
import com.telrovan.helper.KiaskIntializer;
import com.telrovan.helper.KiaskMessenger;
import com.telrovan.helper.WindowCustomising;
import com.telrovan.models.UserData;

import java.util.ArrayList;

/**
 * Home of the chat: the business search in two tabs. businessCache holds the businesses selected
 * for one message, shared by both tabs and the business picker. The menu leads to the chat list.
 */
public final class FindBusinessActivity extends SmackBaseActivity {

    public static ArrayList<UserData> businessCache = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_screen);

        WindowCustomising.setStatusBarTint(this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.appToolbar);
        TextView titleText = (TextView) toolbar.findViewById(R.id.tvToolbarTitle);
        setSupportActionBar(toolbar);
        toolbar.setBackgroundColor(KiaskIntializer.ACTIONBAR_BACKGROUND_COLOR);
        titleText.setTextColor(KiaskIntializer.ACTIONBAR_TITLE_COLOR);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        titleText.setText(R.string.find_business);

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.homeFragmentCointainer, new FindBusinessFragment())
                    .commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_search, menu);
        menu.findItem(R.id.action_search).setIcon(APIHelper.isColorDark(KiaskIntializer.ACTIONBAR_TITLE_COLOR)
                ? R.drawable.search_black : R.drawable.search_white);
        menu.add(Menu.NONE, R.id.action_messages, Menu.NONE, R.string.my_messages);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_messages) {
            KiaskMessenger.getInstance().startMessageScreen();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
