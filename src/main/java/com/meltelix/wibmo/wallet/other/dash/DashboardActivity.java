/*
 * Builds the home dashboard. It sets the title from the program name, shows the user's first name
 * and last login time, and wires the feature tiles. Each tile click enqueues a UI-type WibmoEvent
 * under "DashBoard" with a status naming the tile, then opens the matching screen through UiUtils
 * or NetSafeShellActivity. The tile icons are tinted on the main thread once a background step
 * reports completion. That subscription goes into the inherited compositeSubscription. Coach mark
 * overlays are shown last.
 */
package com.meltelix.wibmo.wallet.other.dash;

import rx.schedulers.Schedulers;
import rx.android.schedulers.AndroidSchedulers;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.meltelix.wibmo.core.android.UiUtils;
import com.meltelix.wibmo.core.android.base.DashboardBaseActivity;
import com.meltelix.wibmo.core.android.service.WibmoEventService;
import com.meltelix.wibmo.core.android.ui.OverlayHelper;
import com.meltelix.wibmo.core.UserSession;
import com.meltelix.wibmo.core.pojo.WibmoEvent;
import com.meltelix.wibmo.hdfc.R;
import com.meltelix.wibmo.wallet.other.NetSafeShellActivity;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.Subscription;

public class DashboardActivity extends DashboardBaseActivity {

  private ScrollView scrollView;
  private LinearLayout manageCardsLayout = null;
  /**
   * Built in onCreate to pin a view to the bottom-left of a RelativeLayout, with 30 px left and
   * 200 px bottom margins.
   */
  private RelativeLayout.LayoutParams manageCardsParams = null;

  /**
   * Holds whether the dashboard coach mark was shown. It decides whether the offer widget coach
   * mark may follow.
   */
  private boolean coachMarkShown;

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // The pre-checks run before the layout is set and the post-checks after the action bar is set
    // up, the same order the other dashboard screens use.
    doOnCreatePreChecks();
    setContentView(R.layout.activity_dashboard);
    initCustomActionBar(true, false);
    doOnCreatePostChecks();
    // label_home_v2 is a format string whose placeholder is filled with the program name from the
    // inherited wibmoProgram.
    setActionBarTitle(String.format(this.getString(R.string.label_home_v2),
            wibmoProgram.getProgramName()));

    scrollView = (ScrollView) findViewById(com.facebook.R.id.scrollView);

    TextView hiName = ((TextView) findViewById(R.id.main_hi_name_value));
    hiName.setText(UserSession.getFirstName(getActivity()));


    TextView lastlogin = ((TextView) findViewById(R.id.main_lastlogin_value));
    lastlogin.setText(UserSession.getLastLoginTime());

    LinearLayout merchantLayout = ((LinearLayout) findViewById(R.id.ll_deals));
    // Every tile follows the same pattern: it logs an event whose status names the tile, then
    // navigates using the inherited activity reference.
    merchantLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        WibmoEvent eventObj = new WibmoEvent();
        eventObj.setEventType(WibmoEvent.TYPE_UI);
        eventObj.setStatus("deals");
        WibmoEventService.enqueueEvent(getApplicationContext(), "DashBoard",
                eventObj);

        UiUtils.openOfferConfirm(activity);
      }
    });

    LinearLayout walletLayout = ((LinearLayout) findViewById(R.id.ll_sendmoney));
    walletLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        WibmoEvent eventObj = new WibmoEvent();
        eventObj.setEventType(WibmoEvent.TYPE_UI);
        eventObj.setStatus("wallet");
        WibmoEventService.enqueueEvent(getApplicationContext(), "DashBoard",
                eventObj);

        UiUtils.showQr(activity);
      }
    });

    LinearLayout netSafeLayout = ((LinearLayout) findViewById(R.id.ll_vcard));
    netSafeLayout.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        WibmoEvent eventObj = new WibmoEvent();
        eventObj.setEventType(WibmoEvent.TYPE_UI);
        eventObj.setStatus("netsafe");
        WibmoEventService.enqueueEvent(getApplicationContext(), "DashBoard",
                eventObj);

        Intent intent = new Intent(activity, NetSafeShellActivity.class);
        activity.startActivity(intent);
      }
    });

    manageCardsLayout = ((LinearLayout) findViewById(R.id.ll_manage_cards));
    manageCardsParams = new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT);
    manageCardsParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    manageCardsParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
    manageCardsParams.setMargins(30, 0, 0, 200);

    manageCardsLayout.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        WibmoEvent eventObj = new WibmoEvent();
        eventObj.setEventType(WibmoEvent.TYPE_UI);
        eventObj.setStatus("manage cards");
        WibmoEventService.enqueueEvent(getApplicationContext(), "DashBoard",
                eventObj);

        UiUtils.openManageCards(activity);
      }

    });
    LinearLayout accountHitoryLayout = ((LinearLayout) findViewById(R.id.ll_history));
    accountHitoryLayout.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        WibmoEvent eventObj = new WibmoEvent();
        eventObj.setEventType(WibmoEvent.TYPE_UI);
        eventObj.setStatus("transactions");
        WibmoEventService.enqueueEvent(getApplicationContext(), "DashBoard",
                eventObj);

        UiUtils.openAccountHistory(activity);
      }
    });

    // findViewById returns null when the inflated layout has no such view, so the bill pay tile is
    // wired only where it exists.
    LinearLayout billPayLayout = ((LinearLayout) findViewById(R.id.ll_bill_pay));
    if (billPayLayout != null) {
      billPayLayout.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View v) {
          WibmoEvent eventObj = new WibmoEvent();
          eventObj.setEventType(WibmoEvent.TYPE_UI);
          eventObj.setStatus("billpay");
          WibmoEventService.enqueueEvent(getApplicationContext(), "DashBoard",
                  eventObj);

          UiUtils.openBillpay(activity);
        }
      });
    }

    LinearLayout mVisaLayout = ((LinearLayout) findViewById(R.id.ll_mvisa));
    if (mVisaLayout != null) {
      // When the enable_mvisa flag is false, the tile is hidden rather than left without a click
      // handler.
      boolean enableMVisa = getResources().getBoolean(R.bool.enable_mvisa);
      if( enableMVisa) {
        mVisaLayout.setOnClickListener(new View.OnClickListener() {

          @Override
          public void onClick(View v) {
            WibmoEvent eventObj = new WibmoEvent();
            eventObj.setEventType(WibmoEvent.TYPE_UI);
            eventObj.setStatus("mvisa");
            WibmoEventService.enqueueEvent(getApplicationContext(),
                    "DashBoard", eventObj);

            UiUtils.openMVisaMerchantHome(activity);
          }
        });
      } else {
        mVisaLayout.setVisibility(View.GONE);
      }
    }

    // Runs System.gc on an io thread and emits true. The icon tinting in onNext waits for that
    // signal and runs on the main thread.
    final Subscription subscription = Observable
            .create(new Observable.OnSubscribe<Boolean>() {
              @Override
              public void call(Subscriber<? super Boolean> subscriber) {
                try {
                  System.gc();

                  subscriber.onNext(new Boolean(true));
                } catch (Throwable e) {
                  subscriber.onError(e);
                  return;
                } finally {
                	subscriber.onCompleted();
                }
              }
            })
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Observer<Object>() {
              @Override
              public void onCompleted() {
              }

              @Override
              public void onError(Throwable e) {
                UiUtils.handleError(DashboardActivity.this, e, true);
              }

              @Override
              public void onNext(Object object) {
                // Every tile icon is loaded with the same tint colour and size resource; only the
                // view id and drawable differ.
                int dashboardIconTintColor = getResources().getColor(
                        R.color.dashboard_image_tint);

                UiUtils.loadTintedImage(DashboardActivity.this,
                        R.id.image_deals, R.drawable.icon_cart,
                        R.dimen.dashboard_icon_image_load_size,
                        dashboardIconTintColor);

                UiUtils.loadTintedImage(DashboardActivity.this,
                        R.id.image_vcard, R.drawable.icon_card_check,
                        R.dimen.dashboard_icon_image_load_size,
                        dashboardIconTintColor);

                UiUtils.loadTintedImage(DashboardActivity.this,
                        R.id.image_bill_pay, R.drawable.icon_calender,
                        R.dimen.dashboard_icon_image_load_size,
                        dashboardIconTintColor);

                UiUtils.loadTintedImage(DashboardActivity.this,
                        R.id.image_sendmoney, R.drawable.icon_money,
                        R.dimen.dashboard_icon_image_load_size,
                        dashboardIconTintColor);

                UiUtils.loadTintedImage(DashboardActivity.this,
                        R.id.image_history, R.drawable.icon_history,
                        R.dimen.dashboard_icon_image_load_size,
                        dashboardIconTintColor);

                UiUtils.loadTintedImage(DashboardActivity.this,
                        R.id.image_manage_cards, R.drawable.icon_card_manage,
                        R.dimen.dashboard_icon_image_load_size,
                        dashboardIconTintColor);

                UiUtils.loadTintedImage(DashboardActivity.this,
                        R.id.image_mvisa, R.drawable.icon_mvisa,
                        R.dimen.dashboard_icon_image_load_size,
                        dashboardIconTintColor);
              }
            });

    // Adding the subscription to the inherited compositeSubscription ties it to that shared holder
    // instead of leaving it untracked.
    compositeSubscription.add(subscription);
    doHouseKeeping();

    // showOverlay returns whether the overlay was shown. That result keeps two coach marks from
    // appearing at once.
    coachMarkShown = OverlayHelper.showOverlay(activity,R.layout.coach_mark_view_dashboard_activity);

    boolean offerWidgetEnabled = getResources().getBoolean(R.bool.enable_offer_widget);
    // The offer widget coach mark appears only when the dashboard coach mark was not shown and the
    // enable_offer_widget flag is on.
    if( !coachMarkShown && offerWidgetEnabled ) {
      OverlayHelper.showOverlay(this.activity, R.layout.coach_mark_view_offer_widget);
    }
  }
}
