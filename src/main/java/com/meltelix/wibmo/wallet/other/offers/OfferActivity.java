/*
 * Hosts an OfferFragment declared in activity_offers and asks for permission to write to external
 * storage before turning on the fragment's share path. If the permission is already granted,
 * onCreate calls onSharePermissionGranted at once. Otherwise it requests the permission, through a
 * rationale dialog first when the platform says one should be shown. onRequestPermissionsResult
 * then calls the same method on a grant, or shows a settings snackbar when the permission is
 * refused.
 */
package com.meltelix.wibmo.wallet.other.offers;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;

import com.meltelix.wibmo.core.android.base.WibmoLoggedinTopLevelActivity;
import com.meltelix.wibmo.core.android.util.PermissionUtils;
import com.meltelix.wibmo.hdfc.R;

public class OfferActivity extends WibmoLoggedinTopLevelActivity {

    private OfferFragment offerFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        doOnCreatePreChecks();

        setContentView(R.layout.activity_offers);

        doOnCreatePostChecks();

        initCustomActionBar(true, false);
        // The fragment is declared in the layout, so this lookup only finds it after
        // setContentView has run.
        offerFragment = (OfferFragment) getSupportFragmentManager()
                .findFragmentById(R.id.offerFragment);

        // check storage permission
        if (PermissionUtils.checkPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                PermissionUtils.showDialogThen(getActivity(), getString(R.string.storage_permission_rationale), new Runnable() {
                    @Override
                    public void run() {
                        // After user sees the explanation, try again to request the permission.
                        ActivityCompat.requestPermissions(getActivity(),
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                13);
                    }
                });
            } else {
                // No need explanation.  Request the permission.
                ActivityCompat.requestPermissions(getActivity(),
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        13);
            }
        } else {
            // permission granted
            offerFragment.onSharePermissionGranted();
        }
        doHouseKeeping();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {

        // Request code 13 is the one both requestPermissions calls in onCreate pass; any other
        // code is left to the base class.
        if(13 == requestCode) {
            // A single granted entry is the only success case; a denial, or an empty result array,
            // which Android can return when the request is interrupted, falls to the snackbar
            // branch.
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // permission granted
                if (offerFragment != null) {
                    offerFragment.onSharePermissionGranted();
                }
            } else {
                PermissionUtils.showSettingsSnackbar(getActivity(), getString(R.string.storage_permission_missing_msg));
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
