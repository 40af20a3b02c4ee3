package com.telrovan.activity;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.widget.TextView;

import com.telrovan.R;
import com.telrovan.activity.homeScreen.BusinessPagerFragment;
import com.telrovan.core.KiaskDatabase;
import com.telrovan.helper.APIHelper;
import com.telrovan.helper.KiaskIntializer;
import com.telrovan.helper.WindowCustomising;
import com.telrovan.models.UserData;

import java.util.ArrayList;

/**
 * Picks the members of a broadcast. The "businesses" extra is the current comma-separated
 * username list; the business list returns the new list under "businesses".
 */
public final class BusinessPicker extends SmackBaseActivity {

    public ArrayList<UserData> businesses = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        String ids = getIntent().getStringExtra("businesses");
        if (!TextUtils.isEmpty(ids)) {
            KiaskDatabase.getInstance(KiaskIntializer.getContext());
            for (String username : ids.split(",")) {
                UserData userData = KiaskDatabase.getUserDataByUsername(username);
                if (userData != null) {
                    businesses.add(userData);
                }
            }
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_screen);

        WindowCustomising.setStatusBarTint(this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.appToolbar);
        TextView titleText = (TextView) toolbar.findViewById(R.id.tvToolbarTitle);
        setSupportActionBar(toolbar);
        toolbar.setBackgroundColor(KiaskIntializer.ACTIONBAR_BACKGROUND_COLOR);
        titleText.setTextColor(KiaskIntializer.ACTIONBAR_TITLE_COLOR);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationIcon(APIHelper.isColorDark(KiaskIntializer.ACTIONBAR_TITLE_COLOR) ? R.drawable.back_black : R.drawable.back_white);
        titleText.setText(R.string.add_business);

        if (savedInstanceState == null) {
            BusinessPagerFragment fragment = new BusinessPagerFragment();
            Bundle arguments = new Bundle();
            arguments.putBoolean("HAS_HEADER", false);
            fragment.setArguments(arguments);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.homeFragmentCointainer, fragment)
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
