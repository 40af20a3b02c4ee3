/*
 * Variant bill-pay screen built from the activity_billpay_v1a4 layout. On Lollipop and later it
 * gives four tile images fixed transition names. After the base setup steps, it points the
 * layout's SlidePagerFragment at the bill-pay slide list URL for the current program.
 */
package com.meltelix.wibmo.exmodules.billpay;

import android.os.Build;
import android.os.Bundle;
import android.view.View;

import com.meltelix.wibmo.core.CoreHelper;
import com.meltelix.wibmo.core.android.base.WibmoLoggedinTopLevelActivity;
import com.meltelix.wibmo.core.android.slide.SlidePagerFragment;
import com.meltelix.wibmo.hdfc.R;

public class BillpayActivityV1A4 extends WibmoLoggedinTopLevelActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        doOnCreatePreChecks();

        setContentView(R.layout.activity_billpay_v1a4);

        // setTransitionName exists only from Lollipop, so older versions skip naming the views.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            View imageMobile = findViewById(R.id.image_mobile);
            View imageDatacard = findViewById(R.id.image_datacard);
            View imageDth = findViewById(R.id.image_dth);
            View imageQuickRepete = findViewById(R.id.image_quick_repete);


            imageMobile.setTransitionName("mobile_transition");
            imageDatacard.setTransitionName("data_card_transition");
            imageDth.setTransitionName("dth_transition");
            imageQuickRepete.setTransitionName("quick_repete_transition");
        }

        doOnCreatePostChecks();

        initCustomActionBar(true, false);

        doHouseKeeping();

        // The layout must hold a SlidePagerFragment with id slidePaggerFragment; otherwise
        // findFragmentById returns null and the next line throws NullPointerException.
        SlidePagerFragment slidePagerFragment = (SlidePagerFragment) getSupportFragmentManager().findFragmentById(R.id.slidePaggerFragment);

        slidePagerFragment.urlToUse = CoreHelper.getSlideListBillpayUrl(activity, wibmoProgram);

    }

}
