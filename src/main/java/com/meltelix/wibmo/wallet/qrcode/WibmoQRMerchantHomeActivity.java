/*
 * Hosts the QR scan fragment and asks for camera permission, and also lets the user scan with an
 * external scanner from the menu. Each scanned code goes through QrPaymentRouter first, and the
 * card-network parser is used only when no route matches. Results from the screens it starts come
 * back through onActivityResult keyed by request code: 103, 105 and the default pass the result
 * back to the caller and finish, 203 forwards a gallery pick to the fragment, and 105 also marks
 * history for refresh.
 */
package com.meltelix.wibmo.wallet.qrcode;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;

import com.meltelix.wibmo.core.android.UiUtils;
import com.meltelix.wibmo.core.android.scan.ScanReader;
import com.meltelix.wibmo.core.android.scan.ScanResult;
import com.meltelix.wibmo.core.android.base.WibmoNonLoggedinActivity;
import com.meltelix.wibmo.core.android.util.PermissionUtils;
import com.meltelix.wibmo.core.UserSession;
import com.meltelix.wibmo.hdfc.R;
import com.meltelix.wibmo.wallet.mvisa.CardNetworkQRData;
import com.meltelix.wibmo.wallet.mvisa.MVisaMerchantAmountActivity;
import com.meltelix.wibmo.wallet.mvisa.MVisaQRDataParser;

import java.util.Collections;

public class WibmoQRMerchantHomeActivity extends WibmoNonLoggedinActivity {

    /**
     * Replaced on every showScanFragment call; gallery results (203) are forwarded to whichever
     * instance was shown last.
     */
    WibmoQRScanFragment qrScanFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        doOnCreatePreChecks();
        setContentView(R.layout.activity_wibmo_qrscan_home);
        doOnCreatePostChecks();
        initCustomActionBar(false, true);
        // The fragment is shown before the permission check; after a grant it is shown again,
        // replacing this instance.
        showScanFragment();
        // Request code 16 is matched in onRequestPermissionsResult.
        int permissionCameraCheck = PermissionUtils.checkPermission(activity, Manifest.permission.CAMERA);
        if (permissionCameraCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CAMERA)) {
                PermissionUtils.showDialogThen(activity, getString(R.string.camera_scan_qr_permission_rationale), new Runnable() {
                    public void run() {
                        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA},
                                16);
                    }
                });

            } else {
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA},
                        16);
            }
        } else {
            doHouseKeeping();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        if (requestCode == 16) {
            // Only one permission is requested, so exactly one grant is expected; an empty array,
            // as from an interrupted request, counts as a denial.
            if (grantResults.length == 1
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                showScanFragment();
            } else {
                PermissionUtils.showSettingsSnackbar(activity, getString(R.string.camera_scan_qr_permission_missing_msg));
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private void showScanFragment() {
        qrScanFragment = new WibmoQRScanFragment();
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // addToBackStack means each call pushes another entry; commitAllowingStateLoss lets this
        // run from the permission callback even after state is saved.
        fragmentTransaction.replace(R.id.fragmentLayout, qrScanFragment, WibmoQRScanFragment.class.getName());
        fragmentTransaction.addToBackStack(WibmoQRScanFragment.class.getName());
        fragmentTransaction.commitAllowingStateLoss();
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Item id 1 is the one onOptionsItemSelected checks to start the external scanner.
        menu.add(0, 1, 0, R.string.label_use_ext_scanner);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        if (item.getItemId() == 1) {
            // Only QR_CODE is requested; the result arrives in onActivityResult under
            // ScanReader.REQUEST_CODE.
            new ScanReader(getActivity()).initiateScan(Collections.singleton("QR_CODE"));
            result = true;
        } else if (item.getItemId() == android.R.id.home) {
            // When this is the top activity, the home screen is opened first so finishing does not
            // leave the task empty.
            if (UiUtils.isTopActivity(activity)) {
                UiUtils.goToHome(activity, null);
            }
            finish();
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;

    }

    /**
     * Handle the result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == ScanReader.REQUEST_CODE) {
            // This is the received QRCode
            final ScanResult scanResult = ScanReader.parseActivityResult(requestCode, resultCode, data);
            // A null result or null contents is treated as a cancelled scan.
            if ((scanResult == null) || (scanResult.contents == null)) {
                UiUtils.showLongToast(this, getString(R.string.label_scan_cancelled));
            } else {
                new StringBuilder().append("scanResult: ").append(scanResult.contents);
                new StringBuilder().append("FormatName: ").append(scanResult.formatName);
                // Surrounding whitespace is trimmed before prefix matching, so a code with a
                // leading space still routes.
                String QRCode = scanResult.contents.trim();
                try {
                    // Falls back to the card-network parser only when the router started nothing.
                    if (!QrPaymentRouter.route(this.activity, QRCode)) {
                        CardNetworkQRData data1 = MVisaQRDataParser.parse(QRCode, getActivity());
                        Intent intent = new Intent(this.activity, MVisaMerchantAmountActivity.class);
                        intent.putExtra("qrMerchantId", data1.merchantId);
                        intent.putExtra("CardNetworkQRData", data1);
                        this.activity.startActivityForResult(intent, 103);
                    }
                } catch (Throwable e) {
                    com.bugsnag.android.Bugsnag.notify(e);
                    UiUtils.showErrorToast(activity, getString(R.string.error_bad_mvisa_qrcode));
                }
            }

        } else if (requestCode == 203) {
            // The fragment starts the gallery picker through this activity, so the pick result
            // lands here and is forwarded only on RESULT_OK.
            if (resultCode == Activity.RESULT_OK) {
                qrScanFragment.onGalleryResult(data);
            }
        } else if (requestCode == 103) {
            setResult(resultCode, data);
            // app navigation
            finish();
        } else if (requestCode == 105) {
            // Anything other than a cancel from the account transfer marks history for refresh.
            if (resultCode != Activity.RESULT_CANCELED) {
                UserSession.setHistoryCacheFresh(true);
                UserSession.setRefreshHistory(true);
            }
            setResult(resultCode, data);
            // app navigation
            finish();
        } else {
            // Covers 101 from the router and any other code: passes the result back and closes.
            setResult(resultCode, data);
            // app navigation
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // The super call may only pop the scan fragment's back-stack entry, so finish makes sure
        // back always closes the activity.
        super.onBackPressed();
        // app navigation
        finish();
    }

}
