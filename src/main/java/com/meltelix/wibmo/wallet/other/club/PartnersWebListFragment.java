/*
 * Loads the merchants for one partner id on a background thread and lists only those with a web
 * link, opening that link when a row is tapped. onCreateView builds the screen and starts an Rx
 * fetch whose IO-thread work fills the merchants field. The main-thread observer filters that into
 * webMerchants, which the adapter and the click listener share by row position. webId must be set
 * before the view is created. The fetch subscription is kept so onDestroy can cancel it and, if it
 * is still pending, hide the wait and restore the orientation.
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
 * webId, emptyMessage and placeholderImage are public and are read while the view is built and
 * rows are bound, so they have to be set before the fragment is shown.
 */
public class PartnersWebListFragment extends Fragment implements WaitView {
    Context context;
    private View rootView = null;
    public String webId;
    /**
     * Unfiltered fetch result, written on the IO thread and read in onNext.
     */
    List<MerchantDetails> merchants;
    /**
     * Entries of merchants with a non-empty web link; the adapter holds this same list, so a
     * clicked row position indexes straight into it.
     */
    List<MerchantDetails> webMerchants;
    public String emptyMessage;
    RecyclerView recyclerView;
    TextView emptyView;
    private LinearLayoutManager layoutManager;
    RecyclerView.Adapter adapter;
    PartnerWebClickListener clickListener;
    public int placeholderImage = R.drawable.icon_bag;

    private CompositeSubscription subscriptions = new CompositeSubscription();
    /**
     * The same subscription is also held in subscriptions; it is kept separately so onDestroy can
     * tell whether the fetch is still pending.
     */
    private Subscription fetchSubscription;
    private SmoothProgressBar progressBar;
    /**
     * Counts nested startWait calls; the bar shows at the first and hides when the count is back
     * to zero.
     */
    private AtomicInteger waitCount = new AtomicInteger();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Inflate the layout for this fragment

        if (rootView != null) {
            // A view left from an earlier creation is detached from its old parent before a new
            // one is inflated.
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
        progressBar = (SmoothProgressBar) rootView.findViewById(R.id.fo_smoothprogressbar);
        recyclerView = (RecyclerView) rootView
                .findViewById(R.id.partnerAppList);
        emptyView = (TextView) rootView.findViewById(R.id.noPartner);

        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(context);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        // Opens the tapped entry's web link through UiUtils.openLink; a null link is ignored.
        clickListener = new PartnerWebClickListener() {
            @Override
            public void onItemClick(int position) {
                String url = webMerchants.get(position).getPartnerWebLink();
                if (url == null)
                    return;
                UiUtils.openLink(context, url);
            }

        };

        // Without an id there is nothing to load, so the host activity is closed and no view is
        // returned.
        if (webId == null) {
            getActivity().finish();
            return null;
        } else {
            final FragmentActivity activity = getActivity();
            // Emits true once the merchants field has been filled; any throwable from the program
            // lookup or the fetch is passed to onError instead.
            Observable<Boolean> observable = Observable
                    .create(new Observable.OnSubscribe<Boolean>() {

                        @Override
                        public void call(Subscriber<? super Boolean> subscriber) {
                            try {
                                WibmoProgram program = UserSession
                                        .getProgramById(UserSession
                                                .getProgramIdValue());
                                merchants = MerchantClubClient
                                        .getMerchantDetailsByPartner(
                                                webId,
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
                            showWait(false);
                            // Hides the progress and lets UiUtils.handleError report the failure
                            // against the activity captured before subscribing.
                            UiUtils.handleError(activity, e, true);

                        }

                        @Override
                        public void onNext(Boolean aBoolean) {
                            showWait(false);
                            // Copies merchants, then removes every entry whose web link is null or
                            // empty; removal is by equality on the copy, so the index loop over
                            // merchants is not disturbed. Example: links ["https-form link", "",
                            // null] leave just the first entry.
                            webMerchants = new ArrayList<MerchantDetails>(merchants);
                            for (int i = 0; i < merchants.size(); i++) {
                                String webLink = merchants.get(i).getPartnerWebLink();
                                if (webLink == null || webLink.equals(""))
                                    webMerchants.remove(merchants.get(i));
                            }

                            // With no web partners no adapter is set and emptyView shows
                            // emptyMessage; unlike the app list, this screen has no footer to
                            // fill.
                            if (!webMerchants.isEmpty()) {
                                emptyView.setVisibility(View.GONE);
                                adapter = new PartnerWebAdapter(context, webMerchants, clickListener);
                                recyclerView.setAdapter(adapter);
                            } else {
                                emptyView.setText(emptyMessage);
                            }

                        }
                    });

            subscriptions.add(subscription);
            fetchSubscription = subscription;
        }


        return rootView;
    }


    @Override
    public void startWait() {
        // Only the step from 0 to 1 shows the wait; two startWait calls followed by one stopWait
        // leave the bar visible.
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
        // While waiting, the orientation is locked and the smooth progress bar started; hiding
        // stops the bar and resets the orientation. The null checks cover calls made before the
        // bar has been found.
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
        // A pending fetch would have hidden the wait in onNext or onError; since unsubscribing
        // stops those callbacks, the wait is hidden here so the orientation lock is released.
        if (fetchSubscription != null && !fetchSubscription.isUnsubscribed())
            showWait(false);
        subscriptions.unsubscribe();
        super.onDestroy();
    }


    interface PartnerWebClickListener {

        public void onItemClick(int position);
    }

    /**
     * Row holder that forwards a click to the listener with the position stored in the row's tag.
     */
    final class PartnerWebViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {


        protected TextView nameView;
        protected ImageView imageView;

        public PartnerWebViewHolder(View itemView, PartnerWebClickListener listener) {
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
     * Adapter over the filtered webMerchants list; it inflates view_partnerclub_row rows and binds
     * the name, the image and the position tag.
     */
    final class PartnerWebAdapter extends RecyclerView.Adapter<PartnerWebViewHolder> {

        private List<MerchantDetails> merchants;
        private Context context;
        private PartnerWebClickListener listener;

        public PartnerWebAdapter(Context context, List<MerchantDetails> partnerApps,
                PartnerWebClickListener listener) {
            this.merchants = partnerApps;
            this.context = context;
            this.listener = listener;
        }

        @Override
        public void onBindViewHolder(PartnerWebViewHolder holder, int i) {

            PartnerWebViewHolder partnerAppViewHolder = holder;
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
                // falls back to getPartnerImage.
                if (partnerImageWebp != null && partnerImageWebp.trim().isEmpty() == false)
                    url = partnerImageWebp;
                else
                    url = details.getPartnerImage();

                ImageSetterPojo imageSetterPojo = new ImageSetterPojo();
                imageSetterPojo.view = partnerAppViewHolder.imageView;
                // placeholderImage is shown both while the image loads and when loading fails.
                imageSetterPojo.placeholder = placeholderImage;
                imageSetterPojo.errorResId = placeholderImage;

                MyApplication.imageLoader.fetchImage(url, imageSetterPojo);

            } catch (Exception e) {
            }

        }

        @Override
        public PartnerWebViewHolder onCreateViewHolder(ViewGroup group, int i) {
            View itemView = LayoutInflater.from(group.getContext())
                    .inflate(R.layout.view_partnerclub_row, group, false);
            return new PartnerWebViewHolder(itemView, listener);
        }

        @Override
        public int getItemCount() {
            return merchants.size();
        }
    }

}
