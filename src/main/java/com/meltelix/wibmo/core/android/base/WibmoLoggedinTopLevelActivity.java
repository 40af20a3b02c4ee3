/*
 * Base class for top-level logged-in screens that wraps every layout in a navigation drawer.
 * setContentView inflates the base drawer layout, puts the subclass layout into its content frame
 * and binds the toolbar and progress views; on any failure it reports the error and finishes.
 * doOnCreatePostChecks needs that layout. It picks the drawer menu by the current program's theme
 * id, builds one of three header variants chosen by a resource integer, and sends item taps to
 * NavDrawerItemListener. The home button opens the drawer, and back closes an open drawer before
 * normal handling.
 */
package com.meltelix.wibmo.core.android.base;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bugsnag.android.Bugsnag;
import com.meltelix.wibmo.core.CoreHelper;
import com.meltelix.wibmo.core.UserSession;
import com.meltelix.wibmo.core.android.RemoteConfigFlags;
import com.meltelix.wibmo.core.android.UiUtils;
import com.meltelix.wibmo.core.android.image.BankLogoHelper;
import com.meltelix.wibmo.core.android.image.ThemeHelper;
import com.meltelix.wibmo.core.pojo.WibmoProgram;
import com.meltelix.wibmo.hdfc.R;
import com.meltelix.wibmo.setting.SelectWibmoBankActivity;
import com.meltelix.wibmo.setting.pref.AppPreferenceUtils;
import com.meltelix.wibmo.wallet.navdrawer.OptionsMenuHelper;
import com.meltelix.wibmo.wallet.navdrawer.NavDrawerItemListener;
import com.meltelix.wibmo.wallet.navdrawer.WalletCardLauncher;
import com.meltelix.wibmo.wallet.navdrawer.WalletHeaderState;
import com.meltelix.wibmo.wallet.navdrawer.HeaderProfileListener;
import com.meltelix.wibmo.wallet.navdrawer.HeaderHomeListener;
import com.meltelix.wibmo.wallet.navdrawer.HeaderProfileEditListener;
import com.meltelix.wibmo.wallet.navdrawer.HeaderBankNameListener;
import com.meltelix.wibmo.wallet.navdrawer.ProfileImageRefreshThread;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import java.lang.ref.WeakReference;

public abstract class WibmoLoggedinTopLevelActivity extends WibmoNonLoggedinActivity {
    private static final String TAG = "WibmoLoggedinTLA";

    /**
     * Read from resources in doOnCreatePostChecks and used as the minimum height of the classic
     * header and of its background.
     */
    private int headerHeight;

    /**
     * Root of the wrapped content view. It is public so DashboardBaseActivity's back handling can
     * check and close the drawer.
     */
    public DrawerLayout mDrawerLayout;
    protected NavigationView navigationView;

    protected View view ;
    protected FrameLayout activityContainer;

    @Override
    public void doOnCreatePreChecks() {
        super.doOnCreatePreChecks();

        if (!UserSession.isLoggedIn()) {
            UiUtils.goToLogin(this);
        }
    }

    @Override
    public void setContentView(int layoutResID) {
        try {
            // The order matters. The subclass layout is inflated into activity_content before the
            // drawer becomes the content view, so the findViewById calls after
            // super.setContentView reach both the base views and the subclass views.
            mDrawerLayout = (DrawerLayout) getLayoutInflater().inflate(R.layout.activity_base, null);
            activityContainer = (FrameLayout) mDrawerLayout.findViewById(R.id.activity_content);
            getLayoutInflater().inflate(layoutResID, activityContainer, true);

            super.setContentView(mDrawerLayout);
            smoothprogressbarParent = (SmoothProgressBar) findViewById(R.id.smoothprogressbarParent);
            // A layout without the smooth progress bar makes waits use a dialog instead.
            if (smoothprogressbarParent == null) {
                useDialogForWait = true;
            }
            progressbarParent  = (ProgressBar) findViewById(R.id.progressbarParent);

            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);

        } catch (Exception e) {
            logd(TAG, "Error while loading base layout: " + e);
            Bugsnag.notify(e);
            finish();
        }
    }

    @Override
    public void doOnCreatePostChecks() {
        super.doOnCreatePostChecks();

        // nav_view exists only after setContentView has installed the base layout; if it is
        // missing, all drawer setup below is skipped.
        navigationView = (NavigationView) findViewById(R.id.nav_view);
        headerHeight = (int) activity.getResources().getDimension(R.dimen.navigation_slide_header_height);

        // This resource integer chooses the header: 4 and 3 use the headers set up by
        // WalletCardLauncher, and any other value uses the classic header built below.
        final int UI_VARIANT = activity.getResources().getInteger(R.integer.ui_var_navigation);

        if (navigationView != null) {

            // the drawer menu follows the theme of the current program
            WibmoProgram wibmoProgram = UserSession.getProgramById(UserSession.getProgramIdValue());
            logd(TAG, "wibmoProgram: " + wibmoProgram);
            // A known theme id gets its own drawer menu; an unknown id, a null id or no program at
            // all falls back to the default drawer menu.
            if (wibmoProgram != null) {
                if (wibmoProgram.getThemeId() != null) {
                    logd(TAG, "getThemeId: " + wibmoProgram.getThemeId());
                    if (wibmoProgram.getThemeId().equals("HDFC")) {
                        navigationView.inflateMenu(R.menu.hdfc_drawer_menu_v2);
                    } else if (wibmoProgram.getThemeId().equals("IDBI")) {
                        navigationView.inflateMenu(R.menu.idbi_drawer_menu);
                    } else if (wibmoProgram.getThemeId().equals("KOTAK")) {
                        navigationView.inflateMenu(R.menu.kotak_drawer_menu);
                    } else if (wibmoProgram.getThemeId().equals("BOB")) {
                        navigationView.inflateMenu(R.menu.bob_drawer_menu);
                    } else if (wibmoProgram.getThemeId().equals("FEDERAL")) {
                        navigationView.inflateMenu(R.menu.federal_drawer_menu);
                    } else {
                        navigationView.inflateMenu(R.menu.wibmo_drawer_menu);
                    }
                } else {
                    navigationView.inflateMenu(R.menu.wibmo_drawer_menu);
                }
            } else {
                navigationView.inflateMenu(R.menu.wibmo_drawer_menu);
            }

            // Every drawer menu above must contain ac_notification_img, because the result of
            // findItem is used directly when the notification entry is hidden.
            if (!AppPreferenceUtils.isSaveNotificationEnabled(getApplicationContext())) {

                navigationView.getMenu().findItem(R.id.ac_notification_img).setVisible(false);
            }

            View view;

            if (UI_VARIANT == 4) {
                view = activity.getLayoutInflater().inflate(R.layout.fragment_user_info_v3, null);
                WalletCardLauncher.setupHeader(getActivity(), view, mDrawerLayout);
            } else if (UI_VARIANT == 3) {
                view = activity.getLayoutInflater().inflate(R.layout.fragment_user_infov2, null);
                WalletCardLauncher.setupHeader(getActivity(), view, mDrawerLayout);
            } else {
                // The classic header is filled from session data here: name, login, profile image,
                // bank logo or edit icon, and colors.
                view = activity.getLayoutInflater().inflate(R.layout.fragment_user_info, null);
                Activity headerActivity = getActivity();
                view.setMinimumHeight(headerHeight);
                View.OnClickListener profileClickListener = new HeaderProfileListener(headerActivity);
                View.OnClickListener userClickListener = new HeaderHomeListener(headerActivity);

                RelativeLayout headerBackground = (RelativeLayout) view.findViewById(R.id.slidmenu_header_backgound);
                View headerSplitLine = view.findViewById(R.id.nav_split_line_hor_header);

                // long user names are cut short with an ellipsis
                TextView userNameText = (TextView) view.findViewById(R.id.sm_username_value_text);
                // Example: with a limit of 20, a 25-character name becomes its first 17 characters
                // plus "...", 20 in all, and a 19-character name is shown whole. A name of exactly
                // 20 characters is also cut. The limit must be at least 3.
                int nameLengthLimit = headerActivity.getResources()
                        .getInteger(R.integer.dashboard_name_length_limit_for_hort_balance);
                if (UserSession.getFullName(headerActivity).length() >= nameLengthLimit) {
                    String userName = UserSession.getFullName(headerActivity);
                    nameLengthLimit -= 3;
                    userNameText.setText(userName.substring(0, nameLengthLimit) + "...");
                } else {
                    userNameText.setText(UserSession.getFullName(headerActivity));
                }
                userNameText.setOnClickListener(userClickListener);

                TextView userLoginText = (TextView) view.findViewById(R.id.sm_userlogin_value_text);
                userLoginText.setText(UserSession.getUserName(headerActivity));
                userLoginText.setOnClickListener(userClickListener);

                ImageView profileImage = (ImageView) view.findViewById(R.id.sm_profile_img);
                profileImage.setOnClickListener(profileClickListener);

                // The program may be null; then the bank and edit images keep the visibility set
                // in the layout.
                WibmoProgram headerProgram = UserSession.getProgramById(UserSession.getProgramIdValue());
                ImageView editImage = (ImageView) view.findViewById(R.id.edit_img);
                editImage.setOnClickListener(new HeaderProfileEditListener(headerActivity));

                ImageView profileImageForUpdate = (ImageView) view.findViewById(R.id.sm_profile_img);
                // A weak reference in the shared header state lets code outside this method update
                // the profile image without keeping the view alive.
                WalletHeaderState.profileImageRef = new WeakReference<>(profileImageForUpdate);

                ImageView bankImage = (ImageView) view.findViewById(R.id.bank_img);
                bankImage.setImageResource(BankLogoHelper.getBankIcon(headerActivity, headerProgram));
                bankImage.setOnClickListener(new HeaderBankNameListener(headerActivity, headerProgram));
                if (headerProgram != null) {
                    // A program whose theme is none of the four named ids shows the bank logo,
                    // which opens HeaderBankNameListener; the four named themes show the edit icon
                    // instead.
                    if (!"HDFC".equals(headerProgram.getThemeId()) && !"IDBI".equals(headerProgram.getThemeId())
                            && !"KOTAK".equals(headerProgram.getThemeId())
                            && !"FEDERAL".equals(headerProgram.getThemeId())) {
                        bankImage.setVisibility(View.VISIBLE);
                        editImage.setVisibility(View.GONE);
                    } else {
                        bankImage.setVisibility(View.GONE);
                        editImage.setVisibility(View.VISIBLE);
                    }
                }

                // A new background thread for the profile image starts each time this header is
                // built.
                new ProfileImageRefreshThread(headerActivity).start();

                // The flag is stored in the shared header state rather than in a local, so it
                // outlives this method.
                WalletHeaderState.useDarkText = headerActivity.getResources()
                        .getBoolean(R.bool.slide_menu_user_info_use_dark_text);
                // A background image takes precedence: with it, the light text styles and the dark
                // person icon apply whatever useDarkText says. Without it, useDarkText picks
                // either a white background with dark styles and a split line, or the sidebar
                // color with light styles and no split line.
                if (headerActivity.getResources().getBoolean(R.bool.enable_header_background_image)) {
                    headerBackground.setBackgroundResource(R.drawable.nav_drawer_header_view);
                    userNameText.setTextAppearance(headerActivity, R.style.WibmoFontUserHelloLight);
                    userLoginText.setTextAppearance(headerActivity, R.style.WibmoFontAccountLight);
                    profileImage.setImageResource(R.drawable.social_person_dark);
                } else {
                    headerBackground.setMinimumHeight(headerHeight);
                    if (WalletHeaderState.useDarkText) {
                        headerBackground.setBackgroundColor(headerActivity.getResources().getColor(R.color.white_color));
                        headerSplitLine.setVisibility(View.VISIBLE);
                        // On a white background one named theme still uses the light style for the
                        // user name.
                        if ("IDBI".equals(ThemeHelper.getCurrentTheme())) {
                            userNameText.setTextAppearance(headerActivity, R.style.WibmoFontUserHelloLight);
                        } else {
                            userNameText.setTextAppearance(headerActivity, R.style.WibmoFontUserHello);
                        }
                        userLoginText.setTextAppearance(headerActivity, R.style.WibmoFontAccount);
                        profileImage.setImageResource(R.drawable.social_person);
                        editImage.setColorFilter(headerActivity.getResources().getColor(R.color.black_color));
                    } else {
                        headerBackground.setBackgroundColor(
                                headerActivity.getResources().getColor(R.color.hdfc_side_bar_user_area));
                        headerSplitLine.setVisibility(View.GONE);
                        userNameText.setTextAppearance(headerActivity, R.style.WibmoFontUserHelloLight);
                        userLoginText.setTextAppearance(headerActivity, R.style.WibmoFontAccountLight);
                        profileImage.setImageResource(R.drawable.social_person_dark);
                        editImage.setColorFilter(headerActivity.getResources().getColor(R.color.white_color));
                    }
                }
            }

            // The chosen header, whichever variant was built, is attached to the drawer here.
            navigationView.addHeaderView(view);

            // A null tint list keeps the icons' own colors when the tint resource is off.
            if (!activity.getResources().getBoolean(R.bool.enable_icon_tint_nav_view)) {
                navigationView.setItemIconTintList(null);
            }
            // The groupkiask menu group is shown only while RemoteConfigFlags.isKiaskEnabled()
            // returns true.
            if (RemoteConfigFlags.isKiaskEnabled()) {
                navigationView.getMenu().setGroupVisible(R.id.groupkiask, true);
            } else {
                navigationView.getMenu().setGroupVisible(R.id.groupkiask, false);
            }
            activity.getResources().getInteger(R.integer.ui_var_navigation);
            // Drawer item taps go to NavDrawerItemListener, which is given the drawer layout and
            // the activity.
            navigationView.setNavigationItemSelectedListener(new NavDrawerItemListener(mDrawerLayout, activity));
        }
    }

    @Override
    public void doHouseKeeping() {
        super.doHouseKeeping();
    }


    // --------------------- OPTIONS MENU -------------------

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.account_activity, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        OptionsMenuHelper.tintMenuIcons(this, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Starts true, so the home and switch-bank branches report the item as handled; only the
        // fallback branch can return false.
        boolean menuHandled = true;

        if (item.getItemId() == android.R.id.home) {
            // open the drawer at the start edge
            View drawerView = navigationView;
            if (drawerView == null) {
                throw new IllegalArgumentException("No drawer view found with gravity "
                        + GravityCompat.START);
            }
            mDrawerLayout.openDrawer(drawerView);
        } else if (item.getItemId() == R.id.menu_switch_bank) {
            switchBank();
        } else {
            menuHandled = CoreHelper.handleMenuItem(item, this);
            if (!menuHandled) {
                menuHandled = super.onOptionsItemSelected(item);
            }
        }

        return menuHandled;
    }

    // ------------------ SWITCH BANK ---------------------

    private void switchBank() {
        Intent intent = new Intent(this, SelectWibmoBankActivity.class);
        // The caller extra names the screen the bank picker was started from.
        intent.putExtra("caller", "WalletActivityV2");

        startActivity(intent);
    }

    @SuppressLint("NewApi")
    @Override
    public void onBackPressed() {
        // Back first closes an open start drawer; only with the drawer closed does the superclass
        // handle it. DashboardBaseActivity replaces this method with its two-press exit.
        if (mDrawerLayout != null && mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            mDrawerLayout.closeDrawers();
        } else {
            super.onBackPressed();
        }
    }

}
