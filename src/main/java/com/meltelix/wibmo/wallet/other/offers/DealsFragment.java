/*
 * Fragment form of the deals tiles, used as a pager page. It inflates fragment_deals and wires
 * nine tiles: shopping, flights, hotels, dining, bus tickets, cinema, music, gifting and more
 * offers. Each tile queues a UI event under "Deals" and opens SmartBuyShellActivity with a URL
 * from a string resource, or shows a coming-soon toast when that resource is "-". The icons are
 * then loaded through FragmentGcSubscribe and FragmentLoadSubscriber on the IO and main
 * schedulers. That subscription lives in the fragment's own CompositeSubscription, which onDestroy
 * unsubscribes.
 */
package com.meltelix.wibmo.wallet.other.offers;

import rx.schedulers.Schedulers;
import rx.android.schedulers.AndroidSchedulers;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.bugsnag.android.Bugsnag;
import com.meltelix.wibmo.core.android.UiUtils;
import com.meltelix.wibmo.core.android.service.WibmoEventService;
import com.meltelix.wibmo.core.pojo.WibmoEvent;
import com.meltelix.wibmo.exmodules.SmartBuyShellActivity;
import com.meltelix.wibmo.hdfc.R;
import com.meltelix.wibmo.main.MyApplication;
import com.google.android.gms.analytics.Tracker;

import rx.Observable;
import rx.Subscription;
import rx.subscriptions.CompositeSubscription;

public class DealsFragment extends Fragment {

    private Context activity = null;
    private Tracker tracker = null;
    /**
     * Kept across onCreateView calls, which is why onCreateView detaches any earlier instance from
     * its old parent before inflating again.
     */
    private View rootView = null;
    /**
     * Created once per fragment instance and unsubscribed in onDestroy; an RxJava
     * CompositeSubscription that is already unsubscribed cancels at once anything added to it
     * later.
     */
    private CompositeSubscription subscriptions = new CompositeSubscription();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // detach a view kept from an earlier call from its old parent
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null)
                parent.removeView(rootView);
        }
        try {
            // attachToRoot is false because the fragment manager adds the returned view to the
            // container itself. On InflateException the error goes to Bugsnag and rootView keeps
            // whatever value it held before, so it can still be a view from an earlier call.
            rootView = inflater.inflate(R.layout.fragment_deals, container, false);
        } catch (InflateException e) {
            Bugsnag.notify(e);
        }

        // Returning null leaves the page with no view and skips all listener wiring, which only
        // happens when no view has ever been inflated.
        if (rootView == null) {
            return null;
        }

        activity = getActivity();

        // obtain Google Analytics Tracker object from MyApplication
        tracker = ((MyApplication) getActivity().getApplication())
                .getTracker();

        // Every tile lookup is cast to LinearLayout and used directly, so fragment_deals must
        // contain all nine ll_ ids as LinearLayouts; a missing one gives null and
        // setOnClickListener throws NullPointerException.
        LinearLayout llShopping = (LinearLayout) rootView.findViewById(R.id.ll_shopping);
        llShopping.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WibmoEvent wibmoEvent = new WibmoEvent();
                wibmoEvent.setEventType(WibmoEvent.TYPE_UI);
                wibmoEvent.setStatus("shopping");

                // The application context is taken from the host activity at tap time, through
                // getActivity(), not from the activity field set during onCreateView.
                WibmoEventService.enqueueEvent(getActivity().getApplicationContext(), "Deals", wibmoEvent);

                String url = getString(R.string.ex_module_smartbuy_shopping);

                // A resource value of "-" marks a tile with no module URL: the tap is still
                // logged, but label_coming_soon is shown as a long toast and SmartBuyShellActivity
                // is not started.
                if (url != null && !"-".equals(url)) {
                    Intent i = new Intent(getActivity(), SmartBuyShellActivity.class);
                    // SmartBuyShellActivity reads the URL from the "service_url" extra, the same
                    // key DealsActivity uses.
                    i.putExtra("service_url", url);
                    startActivity(i);
                } else {
                    UiUtils.showLongToast(getActivity(), getString(R.string.label_coming_soon));
                }
            }
        });

        LinearLayout llAirTicket = (LinearLayout) rootView.findViewById(R.id.ll_airticket);
        llAirTicket.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WibmoEvent wibmoEvent = new WibmoEvent();
                wibmoEvent.setEventType(WibmoEvent.TYPE_UI);
                wibmoEvent.setStatus("airticket");

                WibmoEventService.enqueueEvent(getActivity().getApplicationContext(), "Deals", wibmoEvent);

                String url = getString(R.string.ex_module_smartbuy_flights);

                if (url != null && !"-".equals(url)) {
                    Intent i = new Intent(getActivity(), SmartBuyShellActivity.class);
                    i.putExtra("service_url", url);
                    startActivity(i);
                } else {
                    UiUtils.showLongToast(getActivity(), getString(R.string.label_coming_soon));
                }
            }
        });

        LinearLayout llHotel = (LinearLayout) rootView.findViewById(R.id.ll_hotel);
        llHotel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WibmoEvent wibmoEvent = new WibmoEvent();
                wibmoEvent.setEventType(WibmoEvent.TYPE_UI);
                wibmoEvent.setStatus("hotels");

                WibmoEventService.enqueueEvent(getActivity().getApplicationContext(), "Deals", wibmoEvent);

                String url = getString(R.string.ex_module_smartbuy_hotels);

                if (url != null && !"-".equals(url)) {
                    Intent i = new Intent(getActivity(), SmartBuyShellActivity.class);
                    i.putExtra("service_url", url);
                    startActivity(i);
                } else {
                    UiUtils.showLongToast(getActivity(), getString(R.string.label_coming_soon));
                }
            }
        });

        LinearLayout llDining = (LinearLayout) rootView.findViewById(R.id.ll_dining);
        llDining.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WibmoEvent wibmoEvent = new WibmoEvent();
                wibmoEvent.setEventType(WibmoEvent.TYPE_UI);
                wibmoEvent.setStatus("dining");

                WibmoEventService.enqueueEvent(getActivity().getApplicationContext(), "Deals", wibmoEvent);

                String url = getString(R.string.ex_module_smartbuy_dining);

                if (url != null && !"-".equals(url)) {
                    Intent i = new Intent(getActivity(), SmartBuyShellActivity.class);
                    i.putExtra("service_url", url);
                    startActivity(i);
                } else {
                    UiUtils.showLongToast(getActivity(), getString(R.string.label_coming_soon));
                }
            }
        });

        // Bus tickets, cinema, music, gifting and more offers exist only in this fragment;
        // DealsActivity has the first four tiles plus a partner-club tile.
        LinearLayout llBusTickets = (LinearLayout) rootView.findViewById(R.id.ll_bustickets);
        llBusTickets.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WibmoEvent wibmoEvent = new WibmoEvent();
                wibmoEvent.setEventType(WibmoEvent.TYPE_UI);
                wibmoEvent.setStatus("bustickets");

                WibmoEventService.enqueueEvent(getActivity().getApplicationContext(), "Deals", wibmoEvent);

                String url = getString(R.string.ex_module_smartbuy_bustickets);

                if (url != null && !"-".equals(url)) {
                    Intent i = new Intent(getActivity(), SmartBuyShellActivity.class);
                    i.putExtra("service_url", url);
                    startActivity(i);
                } else {
                    UiUtils.showLongToast(getActivity(), getString(R.string.label_coming_soon));
                }
            }
        });

        LinearLayout llCinema = (LinearLayout) rootView.findViewById(R.id.ll_cinema);
        llCinema.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WibmoEvent wibmoEvent = new WibmoEvent();
                wibmoEvent.setEventType(WibmoEvent.TYPE_UI);
                // Unlike the literal status keys of the other tiles, cinema logs the label_cinema
                // string resource, so the logged status follows the app's localized text.
                wibmoEvent.setStatus(getString(R.string.label_cinema));

                WibmoEventService.enqueueEvent(getActivity().getApplicationContext(), "Deals", wibmoEvent);

                String url = getString(R.string.ex_module_smartbuy_cinemas);

                if (url != null && !"-".equals(url)) {
                    Intent i = new Intent(getActivity(), SmartBuyShellActivity.class);
                    i.putExtra("service_url", url);
                    startActivity(i);
                } else {
                    UiUtils.showLongToast(getActivity(), getString(R.string.label_coming_soon));
                }
            }
        });

        LinearLayout llMusic = (LinearLayout) rootView.findViewById(R.id.ll_music);
        llMusic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WibmoEvent wibmoEvent = new WibmoEvent();
                wibmoEvent.setEventType(WibmoEvent.TYPE_UI);
                // Music likewise logs its localized label_music text as the status, not a fixed
                // key.
                wibmoEvent.setStatus(getString(R.string.label_music));

                WibmoEventService.enqueueEvent(getActivity().getApplicationContext(), "Deals", wibmoEvent);

                String url = getString(R.string.ex_module_smartbuy_music);

                if (url != null && !"-".equals(url)) {
                    Intent i = new Intent(getActivity(), SmartBuyShellActivity.class);
                    i.putExtra("service_url", url);
                    startActivity(i);
                } else {
                    UiUtils.showLongToast(getActivity(), getString(R.string.label_coming_soon));
                }
            }
        });

        LinearLayout llGifting = (LinearLayout) rootView.findViewById(R.id.ll_gifting);
        llGifting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WibmoEvent wibmoEvent = new WibmoEvent();
                wibmoEvent.setEventType(WibmoEvent.TYPE_UI);
                wibmoEvent.setStatus("gifting");

                WibmoEventService.enqueueEvent(getActivity().getApplicationContext(), "Deals", wibmoEvent);

                String url = getString(R.string.ex_module_smartbuy_gifting);

                if (url != null && !"-".equals(url)) {
                    Intent i = new Intent(getActivity(), SmartBuyShellActivity.class);
                    i.putExtra("service_url", url);
                    startActivity(i);
                } else {
                    UiUtils.showLongToast(getActivity(), getString(R.string.label_coming_soon));
                }
            }
        });

        // This tile follows the same event, URL check and launch steps with status "more_offers";
        // its icon, image_more_offers, is loaded by FragmentLoadSubscriber along with the other
        // eight.
        LinearLayout llMoreOffers = (LinearLayout)rootView.findViewById(R.id.ll_more_offers);
        llMoreOffers.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                WibmoEvent wibmoEvent = new WibmoEvent();
                wibmoEvent.setEventType(WibmoEvent.TYPE_UI);
                wibmoEvent.setStatus("more_offers");

                WibmoEventService.enqueueEvent(getActivity().getApplicationContext(), "Deals", wibmoEvent);

                String url = getString(R.string.ex_module_smartbuy_more_offers);

                if (url != null && !"-".equals(url)) {
                    Intent i = new Intent(getActivity(), SmartBuyShellActivity.class);
                    i.putExtra("service_url", url);
                    startActivity(i);
                } else {
                    UiUtils.showLongToast(getActivity(), getString(R.string.label_coming_soon));
                }
            }
        });

        // load images
        try {
            // This local hides the activity field; it is the FragmentActivity handed to
            // FragmentLoadSubscriber, which passes it to UiUtils.loadTintedImage with each image
            // id.
            FragmentActivity activity = getActivity();

            // FragmentGcSubscribe runs System.gc on an IO thread and emits true.
            // FragmentLoadSubscriber receives that value through the main-thread scheduler, so the
            // nine icons are loaded after onCreateView has returned the view, not during
            // inflation.
            Subscription subscription = Observable.create(new FragmentGcSubscribe(this))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new FragmentLoadSubscriber(this, activity))
                    ;
            // Held so that onDestroy can stop a pending load; the empty catch around this block
            // still lets onCreateView return the view if setting up the load throws.
            subscriptions.add(subscription);
        } catch (Exception e) {
        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        // Unsubscribing before super.onDestroy stops a load still queued on the main thread from
        // reaching FragmentLoadSubscriber once the fragment is being destroyed.
        subscriptions.unsubscribe();
        super.onDestroy();
    }
}
