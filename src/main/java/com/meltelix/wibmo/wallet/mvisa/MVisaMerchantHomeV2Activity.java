/*
 * Non-logged-in entry screen with two tabs, a QR scan tab and a manual merchant id tab, plus a
 * menu item that launches an external scanner. On creation it asks for the camera permission with
 * request code 16. Housekeeping runs straight away when the permission is already granted,
 * otherwise from the permission callback once it is granted. Scanned text is first offered to
 * QrPaymentRouter; only if the router declines is it parsed as a card network QR code and sent to
 * MVisaMerchantAmountActivity. Any other activity result, such as request code 103 from that
 * screen, is passed back as this activity's result and the activity finishes.
 */
package com.meltelix.wibmo.wallet.mvisa;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;

import com.bugsnag.android.Bugsnag;
import com.meltelix.wibmo.core.android.UiUtils;
import com.meltelix.wibmo.core.android.scan.ScanReader;
import com.meltelix.wibmo.core.android.scan.ScanResult;
import com.meltelix.wibmo.core.android.base.WibmoNonLoggedinActivity;
import com.meltelix.wibmo.core.android.util.PermissionUtils;
import com.meltelix.wibmo.hdfc.R;

import java.util.Collections;

//------------------------------------------------------- 
public class MVisaMerchantHomeV2Activity extends WibmoNonLoggedinActivity 
//------------------------------------------------------- 
{
    /**
     * Held as a field so the scan tab's fallback action can switch pages after setup.
     */
    private ViewPager                   viewPager = null;

    //------------------------------------------------------- 
    @Override protected void onCreate(Bundle savedInstanceState) 
    //------------------------------------------------------- 
    {
        super.onCreate(savedInstanceState);
        doOnCreatePreChecks();

        setContentView(R.layout.activity_wallet_mvisa_home_v2);
        doOnCreatePostChecks();


        super.initCustomActionBar(false, true);

        setupViewPager();


        //Setup camera permissions
        if (PermissionUtils.checkPermission(activity, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
        {
            // When the system says a rationale is due, the explanation dialog is shown first and
            // the request is made from its callback; otherwise the request goes out directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, android.Manifest.permission.CAMERA) )
            {
                PermissionUtils.showDialogThen(activity, getString(R.string.camera_scan_qr_permission_rationale), new Runnable()
                {
                    @Override
                    public void run()
                    {
                        ActivityCompat.requestPermissions(activity, new String[] {android.Manifest.permission.CAMERA}, 16);
                    }
                });
            }
            else
            {
                ActivityCompat.requestPermissions(activity, new String[] {android.Manifest.permission.CAMERA}, 16);
            }
        }
        else
        {
            // Housekeeping runs here when the camera permission was already granted, otherwise
            // once it is granted in the permission callback.
            doHouseKeeping();
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case 16: // CAMERA Permissions
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Sets a fresh adapter so the tabs are built again now that the camera is
                    // allowed, then runs the housekeeping that onCreate skipped.
                    setupViewPager();
                    doHouseKeeping();
                }
                else
                {
                    // Denial, or a cancelled request whose result arrays are empty, leaves the
                    // tabs as they are and points the user to the system settings.
                    PermissionUtils.showSettingsSnackbar(activity, getString(R.string.camera_scan_qr_permission_missing_msg));
                }
                return;
            }

            default:
                // Other request codes go to the base class unchanged.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }


    //----------------------------------------------------------------------    
    private void setupViewPager() 
    //----------------------------------------------------------------------    
    {
        viewPager = (ViewPager) findViewById(R.id.pager);
        // Without a pager in the layout nothing is set up; the TabLayout itself is not
        // null-checked and must exist whenever the pager does.
        if (viewPager != null)
        {
            viewPager.setAdapter(new TabPagerAdapter(getFragmentManager()));
            TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
            tabLayout.setupWithViewPager(viewPager);
        }
    }


    //Scan code options helper section



    private static final int EXTERNAL_SCANNER_ITEM_ID = 1;

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);
        // Item id 1 is matched in onOptionsItemSelected to start the external scanner.
        menu.add(0, EXTERNAL_SCANNER_ITEM_ID, 0, R.string.label_use_ext_scanner);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean         result      = true;
        if (item.getItemId() == EXTERNAL_SCANNER_ITEM_ID)
        {
            // The scan result returns under ScanReader.REQUEST_CODE to onActivityResult below.
            ScanReader scanIntegrator = new ScanReader(getActivity());
            scanIntegrator.initiateScan(Collections.singleton("QR_CODE"));
        }
        else if (item.getItemId() == android.R.id.home)
        {
            // The activity finishes either way; home is opened first only when UiUtils says so.
            if (UiUtils.shouldReturnHome(activity))
            {
                UiUtils.goToHome(activity, null);
            }
            finish();
        }
        else
        {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }


    //--------------------------------------------------------------------------------
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    //--------------------------------------------------------------------------------
    {

        // Request code used by the scanner
        if (requestCode == ScanReader.REQUEST_CODE) 
        {
            ScanResult scanResult = ScanReader.parseResult(requestCode, resultCode, intent);

            // A null result or null content counts as a cancelled scan.
            if (scanResult != null && scanResult.content != null)
            {
                new StringBuilder("scanResult: ").append(scanResult.content).toString();
                new StringBuilder("FormatName: ").append(scanResult.formatName).toString();

                String resultContent = scanResult.content.trim();
                try
                {
                    // route returns true when the router took care of the content, in which case
                    // nothing more happens here.
                    if (!com.meltelix.wibmo.wallet.qrcode.QrPaymentRouter.route(activity, resultContent))
                    {
                        // Not handled by the router: parse as a card network QR code
                        CardNetworkQRData cardNetworkQRData = MVisaQRDataParser.parse(resultContent, getActivity());

                        Intent intent1 = new Intent(activity, MVisaMerchantAmountActivity.class);
                        intent1.putExtra("qrMerchantId", cardNetworkQRData.merchantId);
                        intent1.putExtra("CardNetworkQRData", cardNetworkQRData);
                        activity.startActivityForResult(intent1, 103);
                    }
                }
                catch(Throwable t)
                {
                    // Any Throwable from routing, parsing or starting the amount screen is
                    // reported to Bugsnag and shown as a bad QR code toast.
                    Bugsnag.notify(t);
                    UiUtils.showErrorToast(activity, getString(R.string.error_bad_mvisa_qrcode));             
                }
            }
            else
            {
                UiUtils.showLongToast(this, getString(R.string.label_scan_cancelled));
            }
        }
        else
        {
            // Forwards the result of screens this activity started, such as the amount screen
            // under 103, to whoever started this activity, then closes.
            setResult(resultCode, intent);
            finish();
        }
    }



    //------------------------------------------------------- 
    final class TabPagerAdapter extends android.support.v13.app.FragmentPagerAdapter
    //------------------------------------------------------- 
    {
        /**
         * getCount returns this value, so the pager only asks for positions 0 and 1 and case 2 is
         * never reached.
         */
        private final int           pageCount   = 2; 
        /**
         * Initialised from the activity's resources when the adapter is built; the array must hold
         * at least pageCount titles because getPageTitle indexes it by position.
         */
        private String[]            tabTitles   = getResources().getStringArray(R.array.array_mvisa_mer_home_v2_act);
        private int                 tabCount;
        

        //------------------------------------------------------- 
        public TabPagerAdapter(FragmentManager fm) 
        //------------------------------------------------------- 
        {
            super(fm);

            // With 3, case 0 always returns the scan fragment; a value of 1 or 2 would make case 0
            // fall through to the key enter fragment.
            tabCount = 3;
        }
        
        // Fragment for the given tab position
        //-----------------------------------------------------------
        @Override public Fragment getItem(int position) 
        //-----------------------------------------------------------
        {
            Fragment fragment;
            
            switch (position) 
            { 
                case 0 :
                {
                    // Moves to the key enter tab
                    final Runnable fallbackAction = new Runnable() 
                    {
                        @Override
                        public void run()
                        {
                            // Position 1 is the key enter tab.
                            viewPager.setCurrentItem(1); // The key enter screen                           
                        }
                    };

                    // The scan tab should only come if there is any possibility of scanning.
                    // Otherwise this falls through to the key enter tab.
                    if (tabCount != 1 && tabCount != 2)
                    {
                        // Reached only when tabCount is neither 1 nor 2; the scan fragment is
                        // given the fallback action that switches the pager to manual entry.
                        MVisaScanFragmentV3 scanFragment = new MVisaScanFragmentV3();
                        fragment = scanFragment;
                        scanFragment.fallbackAction = fallbackAction;
                        break;
                    }
                }
                // Also reached by fall-through from case 0 when the scan tab is left out, so
                // position 0 then shows this fragment too.
                case 1 :
                { 
                    fragment = new MVisaKeyEnterFragment();
                    break;
                }
                case 2 :
                default :
                { 
                    // Any position outside 0 and 1 throws.
                    throw new IllegalArgumentException("Fragment Argument Wrong2");
                }
            }
            return fragment;
        }


        // Tab title for the given position
        //-----------------------------------------------------------
        @Override    public CharSequence getPageTitle(int position) 
        //-----------------------------------------------------------
        {
            return tabTitles[position];
        }
        
        // Number of tabs
        //-----------------------------------------------------------
        @Override public int getCount() 
        //-----------------------------------------------------------
        {
            return pageCount;
        }
        
    }
    
}
