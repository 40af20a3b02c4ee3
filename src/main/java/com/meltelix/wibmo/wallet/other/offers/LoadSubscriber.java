/*
 * Observer for DealsActivity's icon load. Its onNext ignores the emitted value and, on the main
 * thread, loads five tile icons tinted with dashboard_image_tint; errors are passed to
 * UiUtils.handleError.
 */
package com.meltelix.wibmo.wallet.other.offers;

import android.app.Activity;

import com.meltelix.wibmo.core.android.UiUtils;
import com.meltelix.wibmo.hdfc.R;

import rx.Observer;

final class LoadSubscriber implements Observer {

    final DealsActivity host;
    final Activity activity;

    LoadSubscriber(DealsActivity host, Activity activity) {
        this.host = host;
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
        int color = activity.getResources().getColor(R.color.dashboard_image_tint);

        UiUtils.loadTintedImage(activity, R.id.image_shopping, R.drawable.icon_present, R.dimen.dashboard_icon_image_load_size, color);
        UiUtils.loadTintedImage(activity, R.id.image_dining, R.drawable.icon_dine, R.dimen.dashboard_icon_image_load_size, color);
        UiUtils.loadTintedImage(activity, R.id.image_airticket, R.drawable.icon_plane, R.dimen.dashboard_icon_image_load_size, color);
        UiUtils.loadTintedImage(activity, R.id.image_hotel, R.drawable.icon_hotel, R.dimen.dashboard_icon_image_load_size, color);
        // image_wpc is the one icon not shared with FragmentLoadSubscriber; it shows icon_bag on
        // the partner-club tile.
        UiUtils.loadTintedImage(activity, R.id.image_wpc, R.drawable.icon_bag, R.dimen.dashboard_icon_image_load_size, color);
    }
}
