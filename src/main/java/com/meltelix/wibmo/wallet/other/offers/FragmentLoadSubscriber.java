/*
 * Observer that receives the single value from FragmentGcSubscribe on the main thread and loads
 * the fragment's nine tile icons through UiUtils.loadTintedImage. Each icon is tinted with
 * dashboard_image_tint and sized by dashboard_icon_image_load_size; any error goes to
 * UiUtils.handleError on the same activity.
 */
package com.meltelix.wibmo.wallet.other.offers;

import android.app.Activity;

import com.meltelix.wibmo.core.android.UiUtils;
import com.meltelix.wibmo.hdfc.R;

import rx.Observer;

final class FragmentLoadSubscriber implements Observer {

    final DealsFragment fragment;
    final Activity activity;

    FragmentLoadSubscriber(DealsFragment fragment, Activity activity) {
        this.fragment = fragment;
        this.activity = activity;
    }

    @Override
    public void onCompleted() {

    }

    @Override
    public void onError(Throwable e) {
        UiUtils.handleError(activity, e, true);
    }

    @Override
    public void onNext(Object o) {
        // The emitted value is ignored, because onNext only signals that loading can start; the
        // tint colour is read once and reused for all nine icons.
        int color = activity.getResources().getColor(R.color.dashboard_image_tint);

        // Each call pairs an image id in the tile layout with a drawable; for example,
        // image_shopping gets icon_present and image_more_offers gets icon_offer.
        UiUtils.loadTintedImage(activity, R.id.image_shopping, R.drawable.icon_present, R.dimen.dashboard_icon_image_load_size, color);
        UiUtils.loadTintedImage(activity, R.id.image_dining, R.drawable.icon_dine, R.dimen.dashboard_icon_image_load_size, color);
        UiUtils.loadTintedImage(activity, R.id.image_airticket, R.drawable.icon_plane, R.dimen.dashboard_icon_image_load_size, color);
        UiUtils.loadTintedImage(activity, R.id.image_hotel, R.drawable.icon_hotel, R.dimen.dashboard_icon_image_load_size, color);
        UiUtils.loadTintedImage(activity, R.id.image_music, R.drawable.icon_music, R.dimen.dashboard_icon_image_load_size, color);
        UiUtils.loadTintedImage(activity, R.id.image_bustickets, R.drawable.icon_bus, R.dimen.dashboard_icon_image_load_size, color);
        UiUtils.loadTintedImage(activity, R.id.image_cinema, R.drawable.icon_movie, R.dimen.dashboard_icon_image_load_size, color);
        UiUtils.loadTintedImage(activity, R.id.image_gifting, R.drawable.icon_cake, R.dimen.dashboard_icon_image_load_size, color);
        UiUtils.loadTintedImage(activity, R.id.image_more_offers, R.drawable.icon_offer, R.dimen.dashboard_icon_image_load_size, color);
    }
}
