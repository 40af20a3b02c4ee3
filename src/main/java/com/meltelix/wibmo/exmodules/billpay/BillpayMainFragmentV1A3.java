/*
 * Shows the bill-pay home screen as four buttons bound by ButterKnife under a slide pager. A
 * boolean resource picks where each button leads. With native recharge on, it queues operator and
 * circle list downloads and opens RechargeActivityV1A2 with a title and a service name. With it
 * off, it opens RechargeShellActivity with a shell service code and the saved language. The
 * utility button always opens the shell, and a second resource flag decides whether the button is
 * shown at all.
 */
package com.meltelix.wibmo.exmodules.billpay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.meltelix.wibmo.core.android.service.CacheService;
import com.meltelix.wibmo.core.android.slide.SlidePagerFragment;
import com.meltelix.wibmo.core.LocaleHelper;
import com.meltelix.wibmo.core.UserSession;
import com.meltelix.wibmo.core.CoreHelper;
import com.meltelix.wibmo.core.pojo.WibmoProgram;
import com.meltelix.wibmo.hdfc.R;

public class BillpayMainFragmentV1A3 extends Fragment {
    /**
     * Filled by BillpayMainFragmentV1A3_ViewBinding when ButterKnife.bind runs, so these fields
     * are null before that call.
     */
    @BindView(R.id.button_prepaid_postpaid)
    Button btnMobileRecharge;
    @BindView(R.id.button_data_card)
    Button btnDataCard;
    @BindView(R.id.button_dth_service)
    Button btnDth;
    @BindView(R.id.button_utility_service)
    Button btnUtilityService;
    /**
     * Saved locale, "en" when none is stored; the shell recharge paths pass it on.
     */
    private String language;


    private View rootView = null;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        final boolean nativeRecharge = getResources().getBoolean(R.bool.enable_native_recharge);
        final Activity activity = getActivity();
        rootView = inflater.inflate(R.layout.fragment_billpay_mainv1a3, container, false);
        // Must come before any listener is set, since the buttons are injected here.
        ButterKnife.bind(this, rootView);
        language = LocaleHelper.getSavedLanguage(activity, "en");
        if (nativeRecharge) {


            // Queued before the program check, so these downloads are requested even when the
            // activity is then finished.
            CacheService.enqueueDownload(activity, "DownloadRetailOperator");


            CacheService.enqueueDownload(activity, "DownloadCircleList");
        }

        WibmoProgram wibmoProgram = UserSession.getProgramById(UserSession.getProgramIdValue());
        if (wibmoProgram == null) {
            getActivity().finish();
            // No program means no slide URL can be built, so the activity is finished and no view
            // is returned.
            return null;
        }

        SlidePagerFragment slidePagerFragment = (SlidePagerFragment) this.getChildFragmentManager().findFragmentById(R.id.slidePaggerFragment);
        slidePagerFragment.urlToUse = CoreHelper.getSlideListBillpayUrl(activity, wibmoProgram);
        btnMobileRecharge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent;
                // Shell mode sends a code such as "rc-pre", while native mode sends "mobile" plus
                // a page title.
                if (!nativeRecharge) {
                    intent = new Intent(activity, RechargeShellActivity.class);
                    intent.putExtra("service", "rc-pre");
                    intent.putExtra("language", language);
                } else {
                    intent = new Intent(activity, RechargeActivityV1A2.class);
                    intent.putExtra("page_title", activity.getString(R.string.label_recharge));
                    intent.putExtra("service", "mobile");
                }

                activity.startActivity(intent);
            }
        });
        btnDataCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent;
                if (!nativeRecharge) {
                    intent = new Intent(activity, RechargeShellActivity.class);
                    intent.putExtra("service", "data-pre");
                    intent.putExtra("language", language);
                } else {
                    intent = new Intent(activity, RechargeActivityV1A2.class);
                    intent.putExtra("page_title", activity.getString(R.string.label_data_card));
                    intent.putExtra("service", "datacard");
                }
                activity.startActivity(intent);
            }
        });
        btnDth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent;
                if (!nativeRecharge) {
                    intent = new Intent(activity, RechargeShellActivity.class);
                    intent.putExtra("service", "dth");
                    intent.putExtra("language", language);
                } else {
                    intent = new Intent(activity, RechargeActivityV1A2.class);
                    intent.putExtra("page_title", activity.getString(R.string.label_dth));
                    intent.putExtra("service", "dth");
                }
                activity.startActivity(intent);
            }
        });

        // A GONE button cannot be tapped, so the listener below is inert when the flag is off.
        if (getResources().getBoolean(R.bool.enable_utility_billpay_service))
            btnUtilityService.setVisibility(View.VISIBLE);
        else
            btnUtilityService.setVisibility(View.GONE);
        btnUtilityService.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, RechargeShellActivity.class);
                // Unlike the recharge paths, this sends no language extra.
                intent.putExtra("service", "utilityPay");
                activity.startActivity(intent);
            }
        });
        return rootView;
    }


}
