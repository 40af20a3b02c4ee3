/*
 * Loads the merchants of one partner on a background thread and lists only those that carry an app
 * package, opening the app or its store page when a row is tapped. onCreateView inflates the
 * screen, builds the click listener and starts an Rx fetch that fills the shared merchants field
 * on an IO thread. The main-thread observer then filters that into partnerApps, which the adapter
 * and the click listener both index by the same row position. partnerId must be set before the
 * view is created, and onDestroy cancels a fetch that is still pending. The progress bar and the
 * orientation lock are driven through the WaitView methods.
 */
package com.meltelix.wibmo.wallet.other.club;

import rx.subscriptions.CompositeSubscription;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bugsnag.android.Bugsnag;
import com.meltelix.wibmo.core.UserSession;
import com.meltelix.wibmo.core.android.UiUtils;
import com.meltelix.wibmo.core.android.WaitView;
import com.meltelix.wibmo.core.android.util.image.ImageSetterPojo;
import com.meltelix.wibmo.core.pojo.MerchantDetails;
import com.meltelix.wibmo.core.pojo.WibmoProgram;
import com.meltelix.wibmo.hdfc.R;
import com.meltelix.wibmo.main.MyApplication;
import com.google.android.gms.analytics.Tracker;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * partnerId, emptyMessage, footerText and placeholderImage have package access and are read while
 * the view is built and rows are bound, so they have to be set before the fragment is shown.
 */
public class PartnersAppListFragment  extends Fragment implements WaitView {
    Context context;
    private Tracker tracker = null;
    View rootView = null;
    String partnerId;
    /**
     * Unfiltered fetch result, written on the IO thread and read by onNext on the main thread.
     */
    List<MerchantDetails> merchants;
    /**
     * Copy of merchants holding only entries with a non-empty app package; the adapter shows this
     * same list instance, so a row position is also an index into it for the click listener.
     */
    List<MerchantDetails> partnerApps;
    String emptyMessage;
    /**
     * Starts non-null, so after a successful load the footer is made visible unless this has been
     * set to null.
     */
    String footerText = "";

    RecyclerView recyclerView;
    TextView emptyView;
    private LinearLayoutManager layoutManager;
    RecyclerView.Adapter adapter;
    PartnerAppClickListener clickListener;
    int placeholderImage = R.drawable.icon_bag;

    private CompositeSubscription subscriptions = new CompositeSubscription();
    private SmoothProgressBar progressBar;
    /**
     * Counts nested startWait calls so the bar is shown on the first one and hidden only when the
     * last matching stopWait arrives.
     */
    private AtomicInteger waitCount = new AtomicInteger();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Inflate the layout for this fragment

        if (rootView != null) {
            // If a view from an earlier creation is still attached to a parent, it is detached
            // before a new one is inflated.
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null)
                parent.removeView(rootView);
        }

        try {
            rootView = inflater.inflate(R.layout.fragment_partner_apps, container, false);

        } catch (InflateException e) {
            // An inflation failure is reported to Bugsnag and no view is returned, so none of the
            // setup below runs.
            Bugsnag.notify(e);

            return null;
        }

        context = getActivity();
        tracker = ((MyApplication) getActivity().getApplication()).getTracker();
        progressBar = (SmoothProgressBar) rootView.findViewById(R.id.fo_smoothprogressbar);
        recyclerView = (RecyclerView) rootView
                .findViewById(R.id.partnerAppList);
        recyclerView.setHasFixedSize(true);
        emptyView = (TextView) rootView.findViewById(R.id.noPartner);

        layoutManager = new LinearLayoutManager(context);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);

        // Maps a tapped position back into partnerApps; an entry with a null or empty package is
        // ignored, otherwise UiUtils.launchAppOrStore gets the package together with the partner
        // web link.
        clickListener = new PartnerAppClickListener() {
            @Override
            public void onItemClick(int position) {
                MerchantDetails merchantDetails = partnerApps.get(position);
                String appName = merchantDetails.getPartnerAppPackage();
                if (appName == null || appName.equals(""))
                    return;
                UiUtils.launchAppOrStore(getActivity(), appName, partnerApps.get(position).getPartnerWebLink());
            }
        };

        // Without a partner id there is nothing to load, so the host activity is closed and no
        // view is returned.
        if (partnerId == null) {
            getActivity().finish();
            return null;
        } else {

            final FragmentActivity activity = getActivity();
            // The observable emits only a signal; the actual result travels through the merchants
            // field, which is written on the IO thread before onNext is delivered on the main
            // thread.
            Observable<Boolean> observable = Observable
                    .create(new Observable.OnSubscribe<Boolean>() {

                        @Override
                        public void call(Subscriber<? super Boolean> subscriber) {
                            try {
                                WibmoProgram program = UserSession
                                        .getProgramById(UserSession
                                                .getProgramIdValue());
                                // This runs on the IO scheduler, so the fetch can block without
                                // stalling the UI thread.
                                merchants = MerchantClubClient
                                        .getMerchantDetailsByPartner(
                                                partnerId,
                                                getActivity(), program);
                                subscriber.onNext(new Boolean(true));
                            } catch (Throwable t) {
                                subscriber.onError(t);
                            } finally {
                                subscriber.onCompleted();
                            }
                        }
                    });

            // The wait is shown directly rather than through startWait, so this fetch leaves
            // waitCount unchanged.
            showWait(true);

            Subscription subscription = observable.subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<Boolean>() {
                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onError(Throwable e) {
                            // Hides the progress and lets UiUtils.handleError report the failure
                            // against the activity captured before subscribing.
                            showWait(false);
                            UiUtils.handleError(activity, e, true);
                        }

                        @Override
                        public void onNext(Boolean aBoolean) {
                            showWait(false);
                            // Copies merchants, then removes every entry whose package is null or
                            // empty; removal is by equality on the copy, so the index loop over
                            // merchants is not disturbed. Example: merchants [A with a package, B
                            // with "", C with null] leaves partnerApps as [A].
                            partnerApps = new ArrayList<MerchantDetails>(merchants);
                            for (int i = 0; i < merchants.size(); i++) {
                                String appPackage = merchants.get(i).getPartnerAppPackage();
                                if (appPackage == null || appPackage.equals(""))
                                    partnerApps.remove(merchants.get(i));
                            }

                            // With no app partners no adapter is set, and emptyView shows
                            // emptyMessage instead of the list.
                            if (!partnerApps.isEmpty()) {
                                emptyView.setVisibility(View.GONE);
                                adapter = new PartnerAppAdapter(context, partnerApps,
                                        clickListener);
                                recyclerView.setAdapter(adapter);

                                TextView footer = (TextView) rootView.findViewById(R.id.footer);
                                if (footerText != null) {
                                    footer.setText(footerText);
                                    footer.setVisibility(View.VISIBLE);
                                } else
                                    footer.setVisibility(View.GONE);
                            } else
                                emptyView.setText(emptyMessage);

                        }
                    });

            // Kept in the composite so onDestroy can cancel a fetch that has not finished.
            subscriptions.add(subscription);
        }

        return rootView;
    }

    @Override
    public void startWait() {
        // Only the step from 0 to 1 shows the wait; for example two startWait calls and then one
        // stopWait leave the count at 1 and the bar still visible.
        if (waitCount.incrementAndGet() == 1)
            showWait(true);
    }

    @Override
    public void stopWait() {
        // The wait is hidden only when the count returns to zero.
        if (waitCount.decrementAndGet() == 0)
            showWait(false);
    }

    @Override
    public void showWait(boolean visible) {
        // While waiting, the screen orientation is locked and the smooth progress bar is started;
        // hiding stops the bar and resets the orientation. The null checks cover calls made before
        // the bar has been found in the layout.
        if (visible) {
            UiUtils.lockOrientation(getActivity());
            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
                progressBar.progressiveStart();
            }

        } else {
            if (progressBar != null) {
                progressBar.progressiveStop();
                progressBar.setVisibility(View.INVISIBLE);
            }


            UiUtils.resetOrientation(getActivity());
        }
    }


    @Override
    public void onDestroy() {
        // Cancels any pending fetch so its callbacks do not run against a destroyed fragment.
        subscriptions.unsubscribe();
        super.onDestroy();
    }

    interface PartnerAppClickListener {
        public void onItemClick(int position);
    }

    /**
     * Row holder that forwards a click to the listener with the position stored in the row's tag.
     */
    final class PartnerAppViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {


        protected TextView nameView;
        protected ImageView imageView;

        public PartnerAppViewHolder(View itemView, PartnerAppClickListener listener) {
            super(itemView);
            // Assigns the enclosing fragment's clickListener field, which onClick then reads.
            clickListener = listener;
            nameView = (TextView) itemView.findViewById(R.id.partner_name);
            imageView = (ImageView) itemView.findViewById(R.id.partner_image);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The tag is the position string written in onBindViewHolder, parsed back to an int.
            clickListener.onItemClick(Integer.parseInt(v.getTag() + ""));

        }
    }

    /**
     * Adapter over the filtered partnerApps list; it inflates view_partnerclub_row rows and binds
     * the name, the image and the position tag.
     */
    final class PartnerAppAdapter extends RecyclerView.Adapter<PartnerAppViewHolder> {

        private List<MerchantDetails> merchants;
        private Context context;
        private PartnerAppClickListener listener;

        public PartnerAppAdapter(Context context, List<MerchantDetails> partnerApps,
                PartnerAppClickListener listener) {
            this.merchants = partnerApps;
            this.context = context;
            this.listener = listener;
        }

        @Override
        public void onBindViewHolder(PartnerAppViewHolder holder, int i) {

            PartnerAppViewHolder partnerAppViewHolder = holder;
            MerchantDetails details = merchants.get(i);
            if (details == null)
                return;

            try {
                // Stores the position as a string tag so the holder's click can recover which
                // entry was tapped.
                partnerAppViewHolder.itemView.setTag(String.valueOf(i));
                partnerAppViewHolder.nameView.setText(details.getPartnerName());

                // load image..
                String url;
                String partnerImageWebp = details.getPartnerImageWebp();
                // Prefers the WebP image URL when it has non-blank text; a null or blank value
                // falls back to getPartnerImage. Example: "  " trims to empty, so the plain image
                // URL is used.
                if (partnerImageWebp != null && partnerImageWebp.trim().isEmpty() == false)
                    url = partnerImageWebp;
                else
                    url = details.getPartnerImage();

                ImageSetterPojo imageSetterPojo = new ImageSetterPojo();
                imageSetterPojo.view = partnerAppViewHolder.imageView;
                // The same drawable is shown while the image loads and when loading fails.
                imageSetterPojo.placeholder = placeholderImage;
                imageSetterPojo.errorResId = placeholderImage;
                MyApplication.imageLoader.fetchImage(url, imageSetterPojo);

            } catch (Exception e) {
            }


        }

        @Override
        public PartnerAppViewHolder onCreateViewHolder(ViewGroup group, int i) {
            View itemView = LayoutInflater.from(group.getContext())
                    .inflate(R.layout.view_partnerclub_row, group, false);

            return new PartnerAppViewHolder(itemView, listener);
        }

        @Override
        public int getItemCount() {
            return merchants.size();
        }

    }

}
