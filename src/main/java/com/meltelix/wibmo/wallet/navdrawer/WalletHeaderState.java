/*
 * Holds static drawer-header state and loads the user's profile picture into the header view it
 * references. loadProfileImage follows the same steps as WalletCardLauncher.refreshProfileImage
 * but uses the light person drawable and its own weak reference, which is not the one
 * WalletCardLauncher fills.
 */
package com.meltelix.wibmo.wallet.navdrawer;

import android.app.Activity;
import android.widget.ImageView;

import com.meltelix.wibmo.core.UserSession;
import com.meltelix.wibmo.core.android.UiUtils;
import com.meltelix.wibmo.core.android.util.image.ImageSetterPojo;
import com.meltelix.wibmo.hdfc.R;
import com.meltelix.wibmo.main.MyApplication;

import java.lang.ref.WeakReference;

public final class WalletHeaderState {

    /**
     * Stays null until some caller assigns it; while it is null or its view has been collected,
     * loadProfileImage does nothing.
     */
    public static WeakReference<ImageView> profileImageRef;

    public static boolean headerVisible = false;

    /** Set by the drawer header from R.bool.slide_menu_user_info_use_dark_text. */
    public static boolean useDarkText = false;

    /**
     * Posts its work to the UI thread, so it can be called from ProfileImageRefreshThread. It
     * tries the picture URI first, then a contact image by username, then the placeholder.
     */
    public static void loadProfileImage(final Activity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ImageView profilePic = null;
                if (profileImageRef != null) {
                    profilePic = profileImageRef.get();
                }
                if (profilePic != null) {
                    if (UserSession.getUserPicUri(activity) != null) {
                        // Errors from starting the fetch are swallowed and leave the current image
                        // showing.
                        try {
                            ImageSetterPojo imgObj = new ImageSetterPojo();
                            imgObj.view = profilePic;
                            imgObj.placeholder = R.drawable.social_person;
                            imgObj.errorResId = R.drawable.social_person;
                            imgObj.circleCrop = true;
                            MyApplication.imageLoader.fetchImage(UserSession.getUserPicUri(activity), imgObj);
                        } catch (Throwable t) {
                        }
                    } else {
                        String id = UserSession.getUserName(activity);
                        if (id == null) {
                            profilePic.setImageResource(R.drawable.social_person);
                        } else {
                            UiUtils.loadContactImage(activity, profilePic, id);
                        }
                    }
                }
            }
        });
    }

}
