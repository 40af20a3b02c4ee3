/*
 * Loads the offer list for the current program on an IO thread and shows it as a vertical list of
 * cards. onCreateView inflates the layout, builds a card click listener, then subscribes to an
 * Observable that fetches offers through OffersService into the offers field. On the main thread
 * the result hides the progress bar and rebuilds the adapter from that field. Tapping a card opens
 * the offer link in a document shell activity. The share button fetches the offer image, stores it
 * in the media store and opens a send chooser. Share buttons appear only after
 * onSharePermissionGranted sets the flag and rebuilds the adapter, and the fetch subscription is
 * dropped in onDestroy.
 */
package com.meltelix.wibmo.wallet.other.offers;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.Subscription;
import rx.schedulers.Schedulers;
import rx.android.schedulers.AndroidSchedulers;
import rx.subscriptions.CompositeSubscription;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bugsnag.android.Bugsnag;
import com.meltelix.wibmo.core.UserSession;
import com.meltelix.wibmo.core.android.DocShellActivity;
import com.meltelix.wibmo.core.android.UiUtils;
import com.meltelix.wibmo.core.android.WaitView;
import com.meltelix.wibmo.core.android.util.image.BitmapCallback;
import com.meltelix.wibmo.core.android.util.image.ImageSetterPojo;
import com.meltelix.wibmo.core.pojo.OffersBean;
import com.meltelix.wibmo.core.pojo.WibmoProgram;
import com.meltelix.wibmo.hdfc.R;
import com.meltelix.wibmo.main.MyApplication;
import com.google.android.gms.analytics.Tracker;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;


public class OfferFragment extends Fragment implements WaitView {

    Context context;
    /**
     * Written on the IO thread by the fetch and read on the main thread by refreshAdapter and the
     * click listener. It stays null until a fetch succeeds.
     */
    List<OffersBean> offers;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private RecyclerView.Adapter adapter;
    private OnCardClickListener clickListener;
    private Tracker tracker = null;
    private View rootView = null;
    private CompositeSubscription subscriptions = new CompositeSubscription();
    private SmoothProgressBar progressBar;
    /**
     * Counts nested startWait calls, so the bar hides only when every one has been matched by
     * stopWait.
     */
    private AtomicInteger waitCount = new AtomicInteger();
    /**
     * Read by each view holder when it is created, not when it is bound.
     */
    boolean sharePermissionGiven;
    private String packageName;

    public OfferFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);
        // A root view kept from an earlier creation is detached from its old parent before a new
        // one is inflated and replaces it.
        if (this.rootView != null) {
            ViewGroup parent = (ViewGroup) this.rootView.getParent();
            if (parent != null) {
                parent.removeView(this.rootView);
            }
        }
        try {
            rootView = inflater.inflate(R.layout.fragment_offers, container, false);
        } catch (InflateException e) {
            // After a failed inflation, rootView keeps its earlier value.
            Bugsnag.notify(e);
        }

        context = getActivity();
        packageName = context.getPackageName();
        MyApplication application = (MyApplication) getActivity().getApplication();
        this.tracker = application.getTracker();

        progressBar = (SmoothProgressBar) rootView.findViewById(R.id.fo_smoothprogressbar);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.cardList);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(context);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);

        clickListener = new OnCardClickListener() {

            @Override
            public void onCardClick(final int position, boolean enableShare) {

                // A plain tap opens the offer link with an "offer details" title. A null or empty
                // link does nothing.
                if (!enableShare) {
                    String offerLink = offers.get(position).getOfferLink();
                    if (offerLink != null && !offerLink.equals("")) {

                        Intent intentToLaunch = new Intent(getActivity(), DocShellActivity.class);
                        intentToLaunch.putExtra("title", context.getString(R.string.label_offer_details));
                        intentToLaunch.putExtra("urlToLoad", offerLink);
                        getActivity().startActivity(intentToLaunch);
                    }
                } else if (enableShare) {

                    // Final because the image callback below reads it after the image loads.
                    final String offerText = offers.get(position).getOfferText();
                    String offerImageUrl = offers.get(position).getOfferImageUrl();
                    if (offerImageUrl != null && !offerImageUrl.equals("")) {

                        try {
                            BitmapCallback bitmapCallback = new BitmapCallback() {
                                @Override
                                public void run() {
                                    try {
                                        // If the loader reports the image as not loaded, nothing
                                        // is shared and no error is shown.
                                        if (loaded) {

                                            // the image is stored in the media store and shared by its path
                                            ContentResolver cr = context.getContentResolver();
                                            String pathofBmp =
                                                    MediaStore.Images.Media.insertImage(cr, bitmap, offerText, null);
                                            // insertImage returns null when the store refuses the
                                            // image, and then only an error toast is shown.
                                            if (pathofBmp != null && !pathofBmp.isEmpty()) {

                                                Uri bmpUri = Uri.parse(pathofBmp);
                                                final Intent emailIntent1 = new Intent(Intent.ACTION_SEND);
                                                emailIntent1.setType("image/jpeg");
                                                emailIntent1.putExtra(Intent.EXTRA_STREAM, bmpUri);
                                                emailIntent1.putExtra(Intent.EXTRA_SUBJECT, offerText);
                                                // The message body is the offer text followed, on a
                                                // new line, by the app's share link.
                                                emailIntent1.putExtra(Intent.EXTRA_TEXT, offerText + "\n" + UiUtils.shareLink(context));

                                                startActivity(Intent.createChooser(emailIntent1, "Select"));
                                            } else {
                                                UiUtils.showErrorToast(context, context.getString(R.string.error_generic_try_after_st));
                                            }
                                        }
                                    } catch (Throwable e) {
                                        // Any failure while storing or sharing is reported and
                                        // shown as a generic error toast.
                                        Bugsnag.notify(e);
                                        UiUtils.showErrorToast(context, context.getString(R.string.error_generic_try_after_st));
                                    }
                                }
                            };
                            ImageSetterPojo imageSetterPojo = new ImageSetterPojo();
                            imageSetterPojo.callback = bitmapCallback;
                            // The loader calls the callback later, once the bitmap fetch ends.
                            MyApplication.imageLoader.fetchBitmap(offerImageUrl, imageSetterPojo);

                        } catch (Throwable e) {
                            Bugsnag.notify(e);
                        }
                    }
                }
            }
        };

        // Captured here on the main thread so the error handler can still report to the activity
        // if the fragment has been detached by then.
        final FragmentActivity activity = getActivity();
        Observable<Boolean> observable = Observable.create(new Observable.OnSubscribe<Boolean>() {
            @Override
            public void call(Subscriber<? super Boolean> subscriber) {
                try{

                // Runs on an IO thread. With no program for the current id the activity is closed,
                // and offers stays as it was.
                WibmoProgram program = UserSession.getProgramById(UserSession.getProgramIdValue());
                    if (getActivity() != null && program!=null ) {
                        offers = OffersService.fetchOffers(getActivity(),program);
                    } else if (getActivity() != null) {
                        getActivity().finish();
                    }

                // Sent even when nothing was fetched; refreshAdapter then skips a null list.
                subscriber.onNext(new Boolean(true));
                } catch (Throwable e) {
                    subscriber.onError(e);
                } finally {
                    // onCompleted also follows onError here, but the observer below does nothing
                    // on completion.
                    subscriber.onCompleted();
                }
            }
        });

        // Shows the bar and locks orientation. Both onError and onNext undo this, so the lock is
        // released whichever way the fetch ends.
        showWait(true);
        // The fetch runs on the IO scheduler, and results come back on the main thread, where
        // views can be touched.
        Subscription subscription = observable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Boolean>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        showWait(false);
                        UiUtils.handleError(activity, e, true);
                    }

                    @Override
                    public void onNext(Boolean success) {
                        showWait(false);
                        refreshAdapter();
                    }
                });

        // Kept so onDestroy can unsubscribe and stop a late result from reaching a destroyed
        // fragment.
        this.subscriptions.add(subscription);
        return rootView;
    }

    /**
     * Builds a fresh adapter each time, so new view holders pick up the current share flag. A null
     * list leaves the shown list untouched.
     */
    final void refreshAdapter() {
        if (offers != null) {
            adapter = new OfferAdapter(context, offers, clickListener);
            recyclerView.setAdapter(adapter);
        }
    }

    /**
     * page is the adapter position of the clicked card.
     */
    interface OnCardClickListener {
        public void onCardClick(int page, boolean enableShare);
    }

    /**
     * An inner class, so its view holders can read the fragment's share flag.
     */
    final class OfferAdapter extends RecyclerView.Adapter {

        private List<OffersBean> offers;
        private Context context;

        private OnCardClickListener listener;

        @Override
        public int getItemCount() {
            return offers.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder uholder, int position) {

            OfferViewHolder holder = (OfferViewHolder) uholder;

            OffersBean offer = offers.get(position);

            holder.descText.setText(offer.getOfferDescription());
            try {

                // Cards with an image show it in place of the text. A non-blank WebP URL is
                // preferred: for a WebP URL of "  " the plain image URL is used. The wait banner
                // is both the placeholder and the fallback.
                if (offer.getOfferImageUrl() != null && !offer.getOfferImageUrl().equals("")) {
                    holder.offerText.setVisibility(View.GONE);
                    holder.image.setVisibility(View.VISIBLE);

                    String webPOfferImageUrl = offer.getOfferImageWebp();
                    String finalImageURL = (webPOfferImageUrl != null && !webPOfferImageUrl.trim().isEmpty())
                            ? webPOfferImageUrl : offer.getOfferImageUrl();

                    ImageSetterPojo imageSetterPojo = new ImageSetterPojo();
                    imageSetterPojo.view = holder.image;
                    imageSetterPojo.placeholder = R.drawable.wait_banner;
                    imageSetterPojo.fitCenter = true;
                    imageSetterPojo.fallbackResId = R.drawable.wait_banner;
                    MyApplication.imageLoader.fetchImage(finalImageURL, imageSetterPojo);
                    // The position is stored on the share button in both branches, because onClick
                    // reads it there for all four clickable views.
                    holder.shareButton.setTag(String.valueOf(position));
                } else {
                    holder.shareButton.setTag(String.valueOf(position));
                    // Offer text is rendered as HTML, and a null text shows as empty.
                    holder.offerText.setText(offer.getOfferText() != null ? Html.fromHtml(offer.getOfferText()) : "");
                    holder.offerText.setVisibility(View.VISIBLE);
                    holder.image.setVisibility(View.GONE);
                }
            } catch (Exception e) {
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {

            View itemView = LayoutInflater.
                    from(viewGroup.getContext()).
                    inflate(R.layout.card_offers, viewGroup, false);
            return new OfferViewHolder(itemView, listener);
        }

        public OfferAdapter(Context context, List<OffersBean> offers, OnCardClickListener l) {
            this.offers = offers;
            this.context = context;
            this.listener = l;
        }
    }

    /**
     * Binds one offer card and turns clicks on any of its four views into a card click for the
     * stored position.
     */
    final class OfferViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        protected TextView descText;
        private TextView offerText;
        private ImageView image;
        private OnCardClickListener listener;
        private Button shareButton;

        public OfferViewHolder(View v, OnCardClickListener listener) {
            super(v);
            this.listener = listener;
            descText = (TextView) v.findViewById(R.id.card_desc);
            image = (ImageView) v.findViewById(R.id.image_cards);
            offerText = (TextView) v.findViewById(R.id.offer_text_cards);
            shareButton = (Button) v.findViewById(R.id.offer_share);

            // Checked only here, so a later change to the flag needs new holders, which
            // refreshAdapter provides.
            if (sharePermissionGiven) {
                shareButton.setVisibility(View.VISIBLE);
            } else {
                shareButton.setVisibility(View.GONE);
            }
            image.setOnClickListener(this);
            offerText.setOnClickListener(this);
            descText.setOnClickListener(this);
            shareButton.setOnClickListener(this);
        }

        @Override
        public void onClick(final View v) {

            try {
                // The image and both text views open the link, and only the button shares. For
                // example, a tag of "3" gives position 3.
                if (v instanceof ImageView) {
                    listener.onCardClick(Integer.parseInt(shareButton.getTag() + ""), false);
                } else if (v instanceof Button) {
                    listener.onCardClick(Integer.parseInt(shareButton.getTag() + ""), true);

                } else {
                    listener.onCardClick(Integer.parseInt(shareButton.getTag() + ""), false);
                }
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void startWait() {
        // Only the first of nested waits shows the bar: two starts and one stop keep it visible,
        // and the second stop hides it.
        if (waitCount.incrementAndGet() == 1) {
            showWait(true);
        }
    }

    @Override
    public void stopWait() {
        if (waitCount.decrementAndGet() == 0) {
            showWait(false);
        }
    }

    @Override
    public void showWait(boolean flag) {
        // Orientation is locked while the bar shows and reset when it hides. The bar is null until
        // onCreateView finds it, hence the checks.
        if (flag) {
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

    // shows the share buttons and rebuilds the list
    public void onSharePermissionGranted() {
        // Set before rebuilding, because new holders read the flag when created.
        sharePermissionGiven = true;
        refreshAdapter();
    }

    @Override
    public void onDestroy() {
        subscriptions.unsubscribe();
        super.onDestroy();
    }
}
