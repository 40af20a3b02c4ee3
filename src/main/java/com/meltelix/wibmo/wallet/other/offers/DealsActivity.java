/*
 * Shows the deals screen as tiles. Four tiles each queue a UI event under "Deals", then open
 * SmartBuyShellActivity with a URL taken from a string resource, or show a coming-soon toast when
 * that resource is "-". A fifth tile hands off to UiUtils.openPartnerClub. Once the listeners are
 * wired, GcSubscribe runs on the IO scheduler and LoadSubscriber, observing on the main thread,
 * loads the tinted tile icons. setContentView has to come before the findViewById calls, which
 * otherwise find no views.
 */
package com.meltelix.wibmo.wallet.other.offers;

import rx.schedulers.Schedulers;
import rx.android.schedulers.AndroidSchedulers;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.meltelix.wibmo.core.android.UiUtils;
import com.meltelix.wibmo.core.android.base.WibmoLoggedinTopLevelActivity;
import com.meltelix.wibmo.core.android.service.WibmoEventService;
import com.meltelix.wibmo.core.pojo.WibmoEvent;
import com.meltelix.wibmo.exmodules.SmartBuyShellActivity;
import com.meltelix.wibmo.hdfc.R;

import rx.Observable;
import rx.Subscription;

/**
 * Activity class for Deals
 *
 */

public class DealsActivity extends WibmoLoggedinTopLevelActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        doOnCreatePreChecks();

        setContentView(R.layout.activity_deals);

        doOnCreatePostChecks();

        initCustomActionBar(true, false);

        // Each tile lookup is cast to LinearLayout and used at once, so activity_deals must hold
        // every ll_ id as a LinearLayout; a missing id gives null and setOnClickListener throws
        // NullPointerException.
        LinearLayout llShopping = (LinearLayout) this.findViewById(R.id.ll_shopping);
        llShopping.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WibmoEvent wibmoEvent = new WibmoEvent();
                wibmoEvent.setEventType(WibmoEvent.TYPE_UI);
                // The status names the tapped tile in the queued event; the four module tiles use
                // "shopping", "airticket", "hotels" and "dining".
                wibmoEvent.setStatus("shopping");

                // The event is queued before the URL check, so a tap is logged whether the module
                // opens or the coming-soon toast appears.
                WibmoEventService.enqueueEvent(getApplicationContext(), "Deals", wibmoEvent);

                String url = getString(R.string.ex_module_smartbuy_shopping);

                // A resource value of "-" marks a tile with no module URL; for example, if
                // ex_module_smartbuy_flights is "-", tapping the air ticket tile shows
                // label_coming_soon as a long toast and starts no activity.
                if (url != null && !"-".equals(url)) {
                    Intent i = new Intent(DealsActivity.this, SmartBuyShellActivity.class);
                    // The module URL travels to SmartBuyShellActivity under the "service_url"
                    // extra key, the same key every tile in this package uses.
                    i.putExtra("service_url", url);
                    startActivity(i);
                } else {
                    UiUtils.showLongToast(DealsActivity.this, getString(R.string.label_coming_soon));
                }
            }
        });

        LinearLayout llAirTicket = (LinearLayout) this.findViewById(R.id.ll_airticket);
        llAirTicket.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WibmoEvent wibmoEvent = new WibmoEvent();
                wibmoEvent.setEventType(WibmoEvent.TYPE_UI);
                wibmoEvent.setStatus("airticket");

                WibmoEventService.enqueueEvent(getApplicationContext(), "Deals", wibmoEvent);

                String url = getString(R.string.ex_module_smartbuy_flights);

                if (url != null && !"-".equals(url)) {
                    Intent i = new Intent(DealsActivity.this, SmartBuyShellActivity.class);
                    i.putExtra("service_url", url);
                    startActivity(i);
                } else {
                    UiUtils.showLongToast(DealsActivity.this, getString(R.string.label_coming_soon));
                }
            }
        });

        LinearLayout llHotel = (LinearLayout) this.findViewById(R.id.ll_hotel);
        llHotel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WibmoEvent wibmoEvent = new WibmoEvent();
                wibmoEvent.setEventType(WibmoEvent.TYPE_UI);
                wibmoEvent.setStatus("hotels");

                WibmoEventService.enqueueEvent(getApplicationContext(), "Deals", wibmoEvent);

                String url = activity.getString(R.string.ex_module_smartbuy_hotels);

                if (url != null && !"-".equals(url)) {
                    Intent i = new Intent(DealsActivity.this, SmartBuyShellActivity.class);
                    i.putExtra("service_url", url);
                    startActivity(i);
                } else {
                    UiUtils.showLongToast(DealsActivity.this, getString(R.string.label_coming_soon));
                }
            }
        });

        LinearLayout llDining = (LinearLayout) this.findViewById(R.id.ll_dining);
        llDining.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WibmoEvent wibmoEvent = new WibmoEvent();
                wibmoEvent.setEventType(WibmoEvent.TYPE_UI);
                wibmoEvent.setStatus("dining");

                WibmoEventService.enqueueEvent(getApplicationContext(), "Deals", wibmoEvent);

                String url = activity.getString(R.string.ex_module_smartbuy_dining);

                if (url != null && !"-".equals(url)) {
                    Intent i = new Intent(DealsActivity.this, SmartBuyShellActivity.class);
                    i.putExtra("service_url", url);
                    startActivity(i);
                } else {
                    UiUtils.showLongToast(DealsActivity.this, getString(R.string.label_coming_soon));
                }
            }
        });

        LinearLayout llWpc = (LinearLayout) this.findViewById(R.id.ll_wpc);
        llWpc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This tile queues no event and does no URL check; all of its navigation is left
                // to UiUtils.openPartnerClub.
                UiUtils.openPartnerClub(activity);
            }
        });

        // GcSubscribe calls System.gc on an IO thread and emits true; LoadSubscriber gets that
        // value on the main thread, where view changes have to happen, and loads the five tile
        // icons.
        Subscription subscription = Observable.create(new GcSubscribe(this))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new LoadSubscriber(this, this))
                ;
        // Kept in the inherited compositeSubscription so this load can be unsubscribed together
        // with the activity's other subscriptions.
        compositeSubscription.add(subscription);

        doHouseKeeping();
    }
}
