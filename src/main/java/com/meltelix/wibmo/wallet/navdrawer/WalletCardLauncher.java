/*
 * Builds the navigation drawer header. It fills in the username and, in navigation mode 4, the
 * last-login time, then wires click handlers on the name, picture, settings, back and edit
 * controls. The profile ImageView is kept in a static weak reference so refreshProfileImage can
 * later load the user's picture on the UI thread without keeping the view alive. setupHeader
 * starts a thread that triggers that refresh after 500 ms, and may also request a header
 * background bitmap asynchronously; until setupHeader has run, refreshProfileImage has no view to
 * update and does nothing.
 */
package com.meltelix.wibmo.wallet.navdrawer;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.meltelix.wibmo.core.UserSession;
import com.meltelix.wibmo.core.android.UiUtils;
import com.meltelix.wibmo.core.android.util.image.BitmapCallback;
import com.meltelix.wibmo.core.android.util.image.ImageSetterPojo;
import com.meltelix.wibmo.hdfc.R;
import com.meltelix.wibmo.main.MyApplication;
import com.meltelix.wibmo.setting.ManageProfileActivity;

import java.lang.ref.WeakReference;

public final class WalletCardLauncher {
    /**
     * Written by setupHeader and read by refreshProfileImage. Because the reference is weak, a
     * discarded header view can be collected; get then returns null and the refresh becomes a
     * no-op.
     */
    static WeakReference<ImageView> profileImageRef;

    public static View setupHeader(final Activity activity, View headerView, final DrawerLayout layout) {
        // Integer resource choosing the drawer style; value 4 adds the last-login line and makes
        // the settings control open the profile screen instead of settings.
        final int navigationMode = activity.getResources().getInteger(R.integer.ui_var_navigation);
        if (navigationMode == 4) {
            TextView lastLoginValue = (TextView) headerView.findViewById(R.id.main_lastlogin_value);
            // The last-login view is optional in the layout, so it is null-checked.
            if (lastLoginValue != null) {
                lastLoginValue.setText(UserSession.getLastLoginTime());
            }
        }
        //in slidingmenu headerProfileView.
        View.OnClickListener headerProfileView = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, ManageProfileActivity.class);
                activity.startActivity(intent);
            }
        };
        //in slidingmenu headerUsernameView.
        View.OnClickListener headerUsernameView = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UiUtils.goToHome(activity, null);
            }
        };

        final FrameLayout slidmenuHead = (FrameLayout) headerView.findViewById(R.id.slidmenu_header_backgound);

        // Unlike the last-login and edit views, the username, setting, back and profile views are
        // used without null checks, so every header layout must contain them.
        TextView username = (TextView) headerView.findViewById(R.id.sm_username_value_text);
        username.setText(UserSession.getUserName(activity));
        username.setOnClickListener(headerUsernameView);

        View settingAction = headerView.findViewById(R.id.setting_action);
        View backButtonAction = headerView.findViewById(R.id.back_button_action);

        settingAction.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (navigationMode == 4) {
                    Intent intent = new Intent(activity, ManageProfileActivity.class);
                    activity.startActivity(intent);
                } else {
                    UiUtils.openSettings(activity);
                }
            }
        });
        backButtonAction.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // layout may be null, and the drawer is closed only while its start edge is open;
                // otherwise the back control does nothing.
                if (layout != null) {
                    if (layout.isDrawerOpen(android.support.v4.view.GravityCompat.START)) {
                        layout.closeDrawers();
                    }
                }
            }
        });

        ImageView profileImage = (ImageView) headerView.findViewById(R.id.sm_profile_img);
        // Each call replaces the stored reference, so only the most recently built header receives
        // refreshed images.
        profileImageRef = new WeakReference<ImageView>(profileImage);
        profileImage.setOnClickListener(headerProfileView);

        ImageView editBtn = (ImageView) headerView.findViewById(R.id.edit_img);
        if (editBtn != null) {
            editBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(activity, ManageProfileActivity.class);
                    activity.startActivity(intent);
                }
            });
        }

        // The 500 ms wait happens off the UI thread. The finishing check skips the refresh if the
        // activity is closing by then, and refreshProfileImage itself switches back to the UI
        // thread.
        Thread profileImgThread = new Thread() {
            @Override
            public void run() {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                }
                if (activity != null && !activity.isFinishing()) {
                    refreshProfileImage(activity);
                }
            }
        };
        profileImgThread.start();

        if (activity.getResources().getBoolean(R.bool.enable_header_background_image)) {
            // Runs when the image loader delivers the header bitmap, which it wraps as a drawable
            // for the header frame.
            BitmapCallback bitmapCallback = new BitmapCallback() {
                @Override
                public void run() {
                    //this drawable can now be set as the background of any view elements.
                    BitmapDrawable drawabledImage = new BitmapDrawable(activity.getResources(), bitmap);
                    // View.setBackground needs API 16 (Jelly Bean); older devices get the static
                    // header drawable instead of the fetched image.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                        slidmenuHead.setBackground(drawabledImage);
                    } else {
                        slidmenuHead.setBackgroundResource(R.drawable.nav_drawer_header_view);
                    }
                }
            };
            ImageSetterPojo imgObj = new ImageSetterPojo();
            imgObj.callback = bitmapCallback;
            MyApplication.imageLoader.fetchHeaderBitmap(imgObj);

            // Both branches apply the same text style, default picture and white edit-button tint;
            // they differ only in whether a background bitmap is requested.
            username.setTextAppearance(activity, R.style.WibmoFontUserHelloLight);

            if (editBtn != null) {
                editBtn.setColorFilter(activity.getResources().getColor(R.color.white_color));
            }
            profileImage.setImageResource(R.drawable.social_person_dark);

        } else {//no background image to display
            username.setTextAppearance(activity, R.style.WibmoFontUserHelloLight);

            profileImage.setImageResource(R.drawable.social_person_dark);

            if (editBtn != null) {
                editBtn.setColorFilter(activity.getResources().getColor(R.color.white_color));
            }
        }
        return headerView;
    }

    /**
     * Loads the user's picture into the header view stored by setupHeader, on the UI thread since
     * it touches views. A stored picture URI is fetched circle-cropped with the dark person
     * drawable as placeholder and error image. Without a URI, a contact image keyed by the
     * username is loaded, and with no username the dark placeholder is shown.
     */
    public static void refreshProfileImage(final Activity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ImageView profilePic = null;
                if (profileImageRef != null) {
                    profilePic = profileImageRef.get();
                }
                if (profilePic != null) {
                    if (UserSession.getUserPicUri(activity) != null) {
                        new StringBuilder("getUserPicUri ").append(UserSession.getUserPicUri(activity));
                        // Any Throwable from building or starting the fetch is swallowed, leaving
                        // the view's current image in place.
                        try {
                            ImageSetterPojo imgObj = new ImageSetterPojo();
                            imgObj.view = profilePic;
                            imgObj.placeholder = R.drawable.social_person_dark;
                            imgObj.errorResId = R.drawable.social_person_dark;
                            imgObj.circleCrop = true;
                            MyApplication.imageLoader.fetchImage(UserSession.getUserPicUri(activity), imgObj);
                        } catch (Throwable t) {
                        }
                    } else {
                        String id = UserSession.getUserName(activity);
                        if (id == null) {
                            profilePic.setImageResource(R.drawable.social_person_dark);
                        } else {
                            UiUtils.loadContactImage(activity, profilePic, id);
                        }
                    }
                }
            }
        });
    }
}
