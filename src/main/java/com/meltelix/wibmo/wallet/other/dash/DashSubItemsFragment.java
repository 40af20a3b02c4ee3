/*
 * Shows a searchable vertical list of DashItemInfo entries below a slide pager. onCreateView wires
 * the views and copies the list URL and slide URL from its DashSubItemsActivity host.
 * onActivityCreated then fetches the items on an io thread with DashItemRouter.fetchDashItems and
 * binds them on the main thread through PartnerAdapter. Typing in the search box rebuilds
 * filteredItems by a case-insensitive label match. A tap goes from PartnerViewHolder to
 * itemClickListener, which picks the tapped item and passes its action to SlideActionHandler. The
 * fetch subscription lives in a CompositeSubscription that is unsubscribed in onDestroy.
 */
package com.meltelix.wibmo.wallet.other.dash;

import rx.schedulers.Schedulers;
import rx.android.schedulers.AndroidSchedulers;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bugsnag.android.Bugsnag;
import com.meltelix.wibmo.core.android.UiUtils;
import com.meltelix.wibmo.core.android.WaitView;
import com.meltelix.wibmo.core.android.slide.SlideActionHandler;
import com.meltelix.wibmo.core.android.slide.SlidePagerFragment;
import com.meltelix.wibmo.core.android.util.image.ImageSetterPojo;
import com.meltelix.wibmo.core.pojo.DashItemInfo;
import com.meltelix.wibmo.hdfc.R;
import com.meltelix.wibmo.main.MyApplication;
import com.meltelix.wibmo.wallet.other.DashItemRouter;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.Subscription;
import rx.subscriptions.CompositeSubscription;

public class DashSubItemsFragment extends Fragment {

    Context context;
    EditText searchEditText;
    RecyclerView recyclerView;
    RecyclerView.Adapter adapter;
    ItemClickListener itemClickListener;

    TextView noPartnerText;
    String comingSoonText;

    private Tracker tracker = null;
    private LinearLayoutManager layoutManager;
    private View rootView = null;
    private String slideJsonUrl;
    private SlidePagerFragment slidePagerFragment;

    /**
     * Written on the io thread by the fetch and read on the main thread by search, binding and
     * clicks. It stays null until the fetch returns.
     */
    List<DashItemInfo> items;
    /**
     * Holds the current search matches. Click handling treats an empty list as no active filter
     * and indexes into items instead.
     */
    List<DashItemInfo> filteredItems = null;

    String urlToUse;
    WaitView waitIndicator;
    /**
     * Used as the placeholder, as the error image, and as the fallback icon when an item has no
     * icon URL.
     */
    int defaultIconRes = R.drawable.icon_bag;

  	private CompositeSubscription subscriptions = new CompositeSubscription();

    public DashSubItemsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        super.onCreateView(inflater, container, savedInstanceState);
        // Keeps this instance across configuration changes, so rootView can still hold a view from
        // an earlier call.
        setRetainInstance(true);

        // A retained view may still be attached to the previous container. It is detached from
        // that parent before a new view is inflated.
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        }
        try {
            rootView = inflater.inflate(R.layout.fragment_dash_sub_items, container, false);
        } catch (final InflateException e) {
            // A failed inflate is reported to Bugsnag and null is returned, so the fragment shows
            // no view.
            Bugsnag.notify(e);
            return null;
        }

        context = getActivity();

        comingSoonText = getString(R.string.label_coming_soon);

        tracker = ((MyApplication) getActivity().getApplication()).getTracker();

        FragmentActivity activity = getActivity();
        // The wait indicator is optional and is only used when the host implements WaitView.
        if (activity instanceof WaitView) {
            waitIndicator = (WaitView) activity;
        }

        // Assumes the host is DashSubItemsActivity; any other host causes a ClassCastException
        // here.
        DashSubItemsActivity parentActivity = (DashSubItemsActivity) getActivity();
        urlToUse = parentActivity.urlToUse;
        slideJsonUrl = parentActivity.slideJsonUrl;

        // The slide pager is a child fragment found by its id in this layout, and it is given the
        // slide JSON URL.
        slidePagerFragment = (SlidePagerFragment) getChildFragmentManager()
            .findFragmentById(R.id.slidePaggerFragment);
        slidePagerFragment.urlToUse = slideJsonUrl;

        recyclerView = (RecyclerView) rootView.findViewById(R.id.partnerAppList);
        recyclerView.setHasFixedSize(true);

        noPartnerText = (TextView) rootView.findViewById(R.id.noPartner);

        layoutManager = new LinearLayoutManager(context);

        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);

        searchEditText = (EditText) rootView.findViewById(R.id.edtSearch);
        // Starts empty on each view creation, so click handling falls back to items until the user
        // searches.
        filteredItems = new ArrayList<DashItemInfo>();

        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Non-empty text filters the list and empty text restores the full list. For
                // labels "Movies", "Bus" and "Mobile recharge", typing "MO" becomes "mo" and keeps
                // "Movies" and "Mobile recharge". A new adapter is set on each change.
                String searchText = "";
                if (searchEditText.getText().length() != 0) {
                    searchText = searchEditText.getText().toString();

                    filteredItems.clear();
                    // Checks items for null on every pass because text can be typed before the
                    // fetch has finished.
                    for (int i = 0; items != null && i < items.size(); i++) {
                        String text = items.get(i).getLabel();
                        if (text.toLowerCase().contains(searchText.toLowerCase())) {
                            filteredItems.add(items.get(i));
                        }
                    }
                    adapter = new PartnerAdapter(context, filteredItems, itemClickListener);
                    adapter.notifyDataSetChanged();
                    recyclerView.setAdapter(adapter);
                } else {
                    // Clearing the text empties filteredItems, so clicks index into items again.
                    // The visibility rules are the same as in the fetch's onNext: more than 10
                    // items show the search box.
                    filteredItems.clear();
                    if (items != null) {
                        if (!items.isEmpty()) {
                            if (items.size() > 10) {
                                searchEditText.setVisibility(View.VISIBLE);
                            } else {
                                searchEditText.setVisibility(View.GONE);
                            }
                            noPartnerText.setVisibility(View.GONE);
                            adapter = new PartnerAdapter(context, items, itemClickListener);
                            recyclerView.setAdapter(adapter);
                        } else {
                            noPartnerText.setText(comingSoonText);
                        }
                    }
                }
            }
        });

        // A position is an index into whichever list the current adapter shows: filteredItems
        // while it has matches, otherwise items.
        itemClickListener = new ItemClickListener() {
            @Override
            public void onItemClick(final int position) {
                DashItemInfo item = null;
                if (filteredItems != null) {
                    if (filteredItems.isEmpty()) {
                        if (items != null) {
                            item = items.get(position);
                        }
                    } else {
                        item = filteredItems.get(position);
                    }
                }

                if (item != null) {
                    // If actionData has no "|", the label is put in front with a "|" separator.
                    // For example, label "Bus" and data "x" become "Bus|x". Data that already
                    // contains "|" is passed unchanged.
                    if (item.getActionData().indexOf("|") == -1)
                        SlideActionHandler.handleSlideAction(getActivity(), item.getActionCode(), item.getLabel() + "|" + item.getActionData(), item.getSlideJson());
                    else
                        SlideActionHandler.handleSlideAction(getActivity(), item.getActionCode(), item.getActionData(), item.getSlideJson());
                }
            }
        };

        // Without a list URL there is nothing to load, so the host is finished and no view is
        // returned.
        if (urlToUse == null) {
            getActivity().finish();
            return null;
        }
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // In RxJava 1 a CompositeSubscription that has been unsubscribed also unsubscribes
        // anything added to it later. A new one is therefore created before adding this run's
        // subscription.
        subscriptions.unsubscribe();
        subscriptions = new CompositeSubscription();

        final FragmentActivity activity = getActivity();
        // Runs the fetch and stores the result in the items field. The emitted true only signals
        // completion; the data is read from items in onNext.
        Observable<Boolean> transformFlowable = Observable.create(new Observable.OnSubscribe<Boolean>() {
            @Override
            public void call(Subscriber<? super Boolean> subscriber) {
                try {
                    items = DashItemRouter.fetchDashItems(context, urlToUse, false);
                    subscriber.onNext(new Boolean(true));
                } catch (Throwable e) {
                    subscriber.onError(e);
                    return;
                } finally {
                	subscriber.onCompleted();
                }
            }
        });

        if (waitIndicator != null)
            waitIndicator.showWait(true);

        // subscribeOn(io) keeps the network fetch off the main thread. observeOn(mainThread) lets
        // the callbacks touch views.
        final Subscription subscription = transformFlowable
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Object>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        if (waitIndicator != null)
                            waitIndicator.showWait(false);
                        // Hides the wait indicator first, then hands the failure to
                        // UiUtils.handleError for the host activity.
                        UiUtils.handleError(activity, e, true);
                    }

                    @Override
                    public void onNext(Object object) {
                        if (waitIndicator != null)
                            waitIndicator.showWait(false);

                        // A null result leaves the list untouched, and an empty result shows the
                        // coming-soon text. With 11 items the search box is shown; with 10 or
                        // fewer it is hidden.
                        if (items != null) {
                            if (!items.isEmpty()) {
                                if (items.size() > 10) {
                                    searchEditText.setVisibility(View.VISIBLE);
                                } else {
                                    searchEditText.setVisibility(View.GONE);
                                }
                                noPartnerText.setVisibility(View.GONE);
                                adapter = new PartnerAdapter(context, items, itemClickListener);
                                recyclerView.setAdapter(adapter);
                            } else {
                                noPartnerText.setText(comingSoonText);
                            }
                        }
                    }
                });

        subscriptions.add(subscription);
    }

    @Override
    public void onDestroy() {
        // Unsubscribing stops a pending fetch from delivering results to this fragment after it is
        // destroyed.
        subscriptions.unsubscribe();
        super.onDestroy();
    }


    /**
     * Binds one list of rows, either the full items or the search matches, to row views. The list
     * reference belongs to this adapter, separate from the fragment's fields.
     */
    final class PartnerAdapter extends RecyclerView.Adapter<PartnerViewHolder> {

        private List<DashItemInfo> items;
        private Context context;
        private ItemClickListener itemClickListener;

        public PartnerAdapter(final Context context, List<DashItemInfo> movies, ItemClickListener itemClickListener) {
            this.items = movies;
            this.context = context;
            this.itemClickListener = itemClickListener;
        }

        @Override
        public PartnerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_dash_sub_item_row, parent, false);
            // The holder receives the click listener, so the adapter needs no per-row listener
            // wiring.
            PartnerViewHolder mvh = new PartnerViewHolder(view, itemClickListener);
            // and no need to call setTags or OnClickListener -- boom ;)
            return mvh;
        }

        @Override
        public void onBindViewHolder(PartnerViewHolder holder, int position) {
            DashItemInfo item = items.get(position);

            if (item != null) {
                try {
                    // The position is stored as a string tag on every bind, because rows are
                    // recycled. PartnerViewHolder.onClick reads it back.
                    holder.itemView.setTag(String.valueOf(position));
                    holder.nameText.setText(item.getLabel());

                    // The icon source is chosen in this order: a non-empty WebP URL, then a
                    // non-empty plain URL, then the default drawable.
                    if( item.getIconUrlWebp()!=null && !item.getIconUrlWebp().isEmpty() ) {
                        ImageSetterPojo imageSetterPojo = new ImageSetterPojo();
                        imageSetterPojo.view = holder.iconView;
                        imageSetterPojo.placeholder = defaultIconRes;
                        imageSetterPojo.errorResId = defaultIconRes;

                        MyApplication.imageLoader.fetchImage(item.getIconUrlWebp(), imageSetterPojo);
                    } else if( item.getIconUrl()!=null && !item.getIconUrl().isEmpty() ) {
                        ImageSetterPojo imageSetterPojo = new ImageSetterPojo();
                        imageSetterPojo.view = holder.iconView;
                        imageSetterPojo.placeholder = defaultIconRes;
                        imageSetterPojo.errorResId = defaultIconRes;

                        MyApplication.imageLoader.fetchImage(item.getIconUrl(), imageSetterPojo);
                    } else {
                        ImageSetterPojo imageSetterPojo = new ImageSetterPojo();
                        imageSetterPojo.view = holder.iconView;
                        MyApplication.imageLoader.fetchImage(defaultIconRes, imageSetterPojo);
                    }

                } catch (Exception e) {
                }
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    /**
     * Holds the name and icon views of one row and turns a tap on the row into an onItemClick call
     * with the row's tagged position.
     */
    final class PartnerViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        protected TextView nameText;
        protected ImageView iconView;

        public PartnerViewHolder(View v, ItemClickListener itemClickListener) {
            super(v);
            // Writes the passed listener into the fragment's itemClickListener field, which
            // onClick then reads.
            DashSubItemsFragment.this.itemClickListener = itemClickListener;

            nameText = (TextView) v.findViewById(R.id.partner_name);
            iconView = (ImageView) v.findViewById(R.id.partner_image);
            v.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Turns the tag back into an int. For example, the tag "3" calls onItemClick(3).
            DashSubItemsFragment.this.itemClickListener.onItemClick(Integer.parseInt(v.getTag() + ""));
        }
    }

    /**
     * Callback from a tapped row. The position is an index into the list of the adapter that bound
     * that row.
     */
    interface ItemClickListener {
        void onItemClick(int position);
    }
}
