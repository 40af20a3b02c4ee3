/*
 * Refreshes an offers home-screen widget. refresh runs updateData on an io thread, which loads the
 * slide list for the stored program and saves it as a JSON string in the private file
 * "offer_cache". Back on the main thread it loads the image at the widget's stored counter into
 * the banner view. The slideInfoList field is shared by updateData, readDiskCache and the image
 * loaders, and the getters fall back to the disk cache while it is still null. The per-widget
 * counter lives in the "WIDGET_OFFERS" preferences.
 */
package com.meltelix.wibmo.widget.offers;

import rx.schedulers.Schedulers;
import rx.android.schedulers.AndroidSchedulers;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.RemoteViews;

import com.meltelix.wibmo.core.ServiceApiClient;
import com.meltelix.wibmo.core.UserSession;
import com.meltelix.wibmo.core.android.UiUtils;
import com.meltelix.wibmo.core.android.image.BankLogoHelper;
import com.meltelix.wibmo.core.android.slide.SlideInfoLoader;
import com.meltelix.wibmo.core.android.util.image.ImageSetterPojo;
import com.meltelix.wibmo.core.pojo.SlideInfo;
import com.meltelix.wibmo.core.pojo.WibmoProgram;
import com.meltelix.wibmo.hdfc.R;
import com.meltelix.wibmo.main.MyApplication;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.Subscription;

public final class OffersWidgetUpdater {
    RemoteViews remoteViews = null;
    int widgetId = 0;
    /**
     * Null until updateData or readDiskCache assigns it; updateData replaces it with a fresh copy
     * on each successful load.
     */
    ArrayList<SlideInfo> slideInfoList = null;
    Context context;
    AppWidgetManager appWidgetManager;

    /**
     * Kept so the Observer callbacks can unsubscribe themselves after the single result or an
     * error.
     */
    Subscription subscription;

    public OffersWidgetUpdater(Context context, int widgetId, RemoteViews remoteViews, AppWidgetManager appWidgetManager) {
        this.widgetId = widgetId;
        this.context = context;
        this.remoteViews = remoteViews;
        this.appWidgetManager = appWidgetManager;
    }

    public final void refresh() {
        // Emits exactly one value, the boolean from updateData; anything it throws is routed to
        // onError.
        Observable observable = Observable.create(
                new Observable.OnSubscribe() {
                    @Override
                    public final void call(Object o) {
                        Subscriber subscriber = (Subscriber) o;
                        try {
                            subscriber.onNext(updateData());
                        } catch (Throwable e) {
                            subscriber.onError(e);
                        } finally {
                            subscriber.onCompleted();
                        }
                    }
                }
        );

        // The spinner is pushed to the widget before any loading starts, on the caller's thread.
        showProgress(remoteViews, true);

        // updateData does loading and file writing, so it runs on the io scheduler; the results
        // are delivered on the main thread, where the widget views are updated.
        subscription = observable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer() {
                    @Override
                    public final void onNext(Object aBoolean) {
                        new StringBuilder("widgetId inside UpdateGui = ").append(OffersWidgetUpdater.this.widgetId);
                        // The emitted boolean is ignored; the decision rests only on
                        // slideInfoList, so an empty or null list just pushes the current views
                        // without an image.
                        if (slideInfoList != null && !slideInfoList.isEmpty()) {
                            if (remoteViews == null) {
                                remoteViews = new RemoteViews(context.getPackageName(), R.layout.layout_offer_widget);
                            }

                            ImageSetterPojo p = new ImageSetterPojo();
                            p.remoteViews = remoteViews;
                            p.viewId = R.id.bannerView;
                            p.widgetId = widgetId;

                            // The index comes from the stored counter, so a counter of 2 loads the
                            // third slide's image URL into bannerView.
                            MyApplication.imageLoader.fetchImageForWidget(context, slideInfoList.get(getCounter(context)).getImageUrl(), p);
                        }

                        appWidgetManager.updateAppWidget(widgetId, remoteViews);
                        // Only one value is ever emitted, so the subscription is dropped here
                        // before the spinner is hidden.
                        subscription.unsubscribe();
                        showProgress(remoteViews, false);
                    }

                    @Override
                    public final void onCompleted() {

                    }

                    @Override
                    public final void onError(Throwable throwable) {
                        subscription.unsubscribe();
                        showProgress(remoteViews, false);
                    }
                });
    }

    /**
     * Builds a fresh layout when no views are passed; showing the spinner also makes the next
     * arrow visible, and either way the result is pushed to the widget.
     */
    final void showProgress(RemoteViews rView, boolean show) {
        if (rView == null) {
            rView = new RemoteViews(context.getPackageName(), R.layout.layout_offer_widget);
        }
        if (rView != null) {
            if (show) {
                rView.setViewVisibility(R.id.progressBar, View.VISIBLE);
                // Maximum 100, progress 100 and indeterminate, so the bar just spins.
                rView.setProgressBar(R.id.progressBar, 100, 100, true);
                showNextImage(rView);
            } else {
                rView.setViewVisibility(R.id.progressBar, View.GONE);
            }
            appWidgetManager.updateAppWidget(widgetId, rView);
        }
    }

    /**
     * Returns false only when no program matches the stored id (after showing a toast) or when an
     * exception escapes; a null slide load or a failed cache write still returns true.
     */
    final boolean updateData() {
        boolean success = true;
        try {
            WibmoProgram program = UserSession.getProgramById(BankLogoHelper.getStoredProgramId());
            if (program != null) {
                final List<SlideInfo> slideInfoFetchList = SlideInfoLoader.loadSlides(context, program);
                if (slideInfoFetchList != null) {
                    // Copied element by element into a new list so the field does not share the
                    // loader's list.
                    slideInfoList = new ArrayList<>(slideInfoFetchList.size());
                    for (int i = 0; i < (slideInfoFetchList != null ? slideInfoFetchList.size() : 0); i++) {
                        slideInfoList.add(slideInfoFetchList.get(i));
                    }

                    // Only a freshly loaded list is written to the disk cache
                    ObjectOutputStream oos = null;
                    try {
                        // MODE_PRIVATE replaces any earlier cache; the whole list is written as
                        // one UTF string that readDiskCache reads back.
                        oos = new ObjectOutputStream(context.openFileOutput("offer_cache", Context.MODE_PRIVATE));
                        if (slideInfoList != null) {
                            new StringBuilder("Updating slideInfoList to disk cache ").append(slideInfoList.size());
                            oos.writeUTF(ServiceApiClient.getGson().toJson(slideInfoList));
                        } else {
                            // An empty string is the marker that readDiskCache turns back into an
                            // empty list.
                            oos.writeUTF("");
                        }
                    } catch (IOException e) {
                    } finally {
                        try {
                            if (oos != null) oos.close();
                        } catch (IOException e) {
                        }
                    }
                } else {
                    // A null load yields an empty list in memory and leaves the disk cache as it
                    // was.
                    slideInfoList = new ArrayList<SlideInfo>();
                }

            } else {
                UiUtils.showShortToast(context, context.getString(R.string.label_launch_app_first));
                success = false;
            }
        } catch (Exception e) {
            success = false;
        }
        return success;
    }

    /**
     * Reads the single UTF string from "offer_cache". An empty string gives an empty list, and
     * anything else is parsed by Gson through a TypeToken so the elements come back as SlideInfo.
     * Any failure leaves slideInfoList unchanged, possibly still null.
     */
    private void readDiskCache() {
        ObjectInputStream ois = null;
        try {
            ois = new ObjectInputStream(context.openFileInput("offer_cache"));
            String slideInfoString = ois.readUTF();
            if (!slideInfoString.equals("")) {
                slideInfoList = ServiceApiClient.getGson().fromJson(slideInfoString,
                        new TypeToken<ArrayList<SlideInfo>>() {
                        }.getType());
                new StringBuilder("slideInfoList from disk ").append(slideInfoList.size());
            } else {
                slideInfoList = new ArrayList<SlideInfo>();
            }
        } catch (Exception e) {
        } finally {
            try {
                if (ois != null) ois.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * The index i must be a valid position in the list; with nothing in memory, the disk cache is
     * read first.
     */
    public final void loadSlideImage(RemoteViews rView, int i, int widgetId) {
        if (rView == null) {
            rView = new RemoteViews(context.getPackageName(), R.layout.layout_offer_widget);
        }

        if (slideInfoList == null) {
            readDiskCache();
        }

        ImageSetterPojo p = new ImageSetterPojo();
        p.remoteViews = rView;
        p.viewId = R.id.bannerView;
        p.widgetId = widgetId;

        MyApplication.imageLoader.fetchImageForWidget(context, slideInfoList.get(i).getImageUrl(), p);

    }

    /**
     * Widgets that were never stored return 0; widget 17 uses the key "17|counter".
     */
    public final int getCounter(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("WIDGET_OFFERS", Context.MODE_PRIVATE);
        return prefs.getInt(widgetId + "|counter", 0);
    }

    public final void setCounter(int counter) {
        SharedPreferences.Editor editor = context.getSharedPreferences("WIDGET_OFFERS", Context.MODE_PRIVATE).edit();
        editor.putInt(widgetId + "|counter", counter);
        // apply writes in the background, so a getCounter right after still sees the new value
        // through the same preferences object.
        editor.apply();
    }

    /**
     * Only changes the passed views; the caller must push them to the widget manager for the
     * change to show.
     */
    public static void hidePreviousImage(RemoteViews rView) {
        rView.setViewVisibility(R.id.previous_image, View.GONE);
        rView.setViewVisibility(R.id.previous_image_tint, View.VISIBLE);
    }

    public static void showNextImage(RemoteViews rView) {
        rView.setViewVisibility(R.id.next_image, View.VISIBLE);
        rView.setViewVisibility(R.id.next_image_tint, View.GONE);
    }

    /**
     * Can still return null if the disk cache is missing or unreadable.
     */
    public final List<SlideInfo> getSlideInfoList() {
        if (slideInfoList == null) {
            readDiskCache();
        }
        return slideInfoList;
    }
}
