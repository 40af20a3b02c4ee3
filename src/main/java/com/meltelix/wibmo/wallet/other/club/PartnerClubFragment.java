/*
 * Loads a program's partner list and partner offer text in the background and fills them into this
 * view and into an embedded partner list fragment. onCreateView inflates the layout and builds an
 * Observable that, on an io scheduler, starts two threads (one fetching partners, one fetching
 * offers), waits for both, and emits either a caught exception or true. On the main thread the
 * observer hides the progress bar, reports any error, copies offer text into four TextViews, and
 * rebuilds the child list's adapter and size. The partners and offers fields are written by the
 * worker threads and read on the main thread once both have joined.
 */
package com.meltelix.wibmo.wallet.other.club;

import rx.schedulers.Schedulers;
import rx.android.schedulers.AndroidSchedulers;
import rx.subscriptions.CompositeSubscription;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.content.Context;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bugsnag.android.Bugsnag;
import com.meltelix.wibmo.core.UserSession;
import com.meltelix.wibmo.core.android.UiUtils;
import com.meltelix.wibmo.core.android.WaitView;
import com.meltelix.wibmo.core.pojo.MerchantAppPartner;
import com.meltelix.wibmo.core.pojo.WibmoAppPartnerOffers;
import com.meltelix.wibmo.core.pojo.WibmoProgram;
import com.meltelix.wibmo.hdfc.R;
import com.meltelix.wibmo.wallet.other.offers.OffersService;
import com.google.android.gms.analytics.Tracker;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.Subscription;

public class PartnerClubFragment extends Fragment implements WaitView {
  Context context;
  WibmoAppPartnerOffers offers;
  TextView offerTextView;
  TextView offerTermsView;
  TextView offerDescriptionView;
  TextView offerFooterView;
  List<MerchantAppPartner> partners;

  PartnersListFragment partnersListFragment;

  private View rootView = null;
  private Tracker tracker = null;
  private CompositeSubscription subscriptions = new CompositeSubscription();

  /**
   * Counts nested startWait calls so the bar shows on the first call and hides only when the count
   * falls back to zero.
   */
  private AtomicInteger waitCount = new AtomicInteger();
  private SmoothProgressBar progressBar;

  public PartnerClubFragment() {
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);

    // Detaches a view kept from an earlier onCreateView from its parent before a new one is
    // inflated.
    if (rootView != null) {
      ViewGroup parent = (ViewGroup) rootView.getParent();
      if (parent != null)
        parent.removeView(rootView);
    }

    try {
      rootView = inflater.inflate(R.layout.fragment_partner_club, container,
          false);
    } catch (InflateException e) {
      Bugsnag.notify(e);
    }
    context = getActivity();

    offerTextView = (TextView) rootView.findViewById(R.id.PartnerOffer);
    offerTermsView = (TextView) rootView.findViewById(R.id.PartnerOfferTerms);
    offerDescriptionView = (TextView) rootView.findViewById(R.id.PartnerOfferDescription);
    offerFooterView = (TextView) rootView.findViewById(R.id.PartnerOfferFooter);

    progressBar = (SmoothProgressBar) rootView.findViewById(R.id.fmc_smoothprogressbar);

    final FragmentActivity activity = getActivity();

    Observable<Object> obx = Observable.create(
        new Observable.OnSubscribe<Object>() {
          @Override
          public final void call(Subscriber<? super Object> subscriber) {

            try {
              final FragmentActivity fragmentActivity = PartnerClubFragment.this
                  .getActivity();
              // The program is resolved once from the session's current program id and shared by
              // both fetch threads.
              final WibmoProgram program = UserSession.getProgramById(UserSession.getProgramIdValue());

              // A one-slot holder written by both threads; if both fetches fail, only one of the
              // two exceptions reaches onNext.
              final Exception[] failure = new Exception[1];
              // When the fragment is detached nothing is fetched and true is still emitted, so
              // onNext renders whatever the fields already hold.
              if (fragmentActivity != null) {
                // partners and offers are loaded in parallel
                Thread t1 = new Thread() {
                  @Override
                  public void run() {
                    try {
                      // A failure here leaves partners as it was. The offers thread runs on its
                      // own, so one source can fail while the other still fills in; the failure
                      // is passed to onNext, which shows it.
                      partners = MerchantClubClient
                          .getMerchantAppPartners(fragmentActivity, program);
                    } catch (Exception e) {
                      failure[0] = e;
                    }
                  }
                };
                t1.start();

                Thread t2 = new Thread() {
                  @Override
                  public void run() {
                    try {
                      offers = OffersService
                          .fetchPartnerOffers(fragmentActivity, program);
                    } catch (Exception e) {
                      failure[0] = e;
                    }
                  }
                };
                t2.start();

                // Both joins must finish before anything is emitted, so onNext reads the values
                // both threads wrote.
                t1.join();
                t2.join();

              }

              subscriber.onNext(failure[0] != null ? failure[0] : new Boolean(true));

            } catch (Throwable e) {
              // Failures outside the fetch threads, such as an interrupted join, go to onError
              // instead of onNext.
              subscriber.onError(e);
            } finally {
              subscriber.onCompleted();
            }
          }
        });

    // Called directly, not through startWait, so this load does not change waitCount.
    showWait(true);

    // The fetch runs on the io scheduler and results are delivered on the main thread, so the
    // observer can touch views.
    Subscription subscription
        = obx.subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(
            new Observer<Object>() {
              @Override
              public void onCompleted() {
              }

              @Override
              public void onError(Throwable e) {
                showWait(false);
                UiUtils.handleError(activity, e, true);
              }

              @Override
              public void onNext(Object o) {
                showWait(false);
                // Rendering continues after the report, so data from the fetch that succeeded
                // still appears.
                if (o instanceof Throwable)
                  UiUtils.handleError(activity, (Throwable) o, true);

                // A failed offers fetch leaves offers at its earlier value; when that is null, the
                // four text views are left unchanged.
                if (offers != null) {
                  offerTextView.setText(offers.getPartnerOffer());
                  offerTermsView.setText(offers.getPartnerOfferTerms());
                  offerDescriptionView.setText(offers.getPartnerOfferDescription());
                  offerFooterView.setText(offers.getPartnerOfferFooter());
                }

                // The list is a child fragment declared in this layout and is found through the
                // child fragment manager; both it and partners must be non-null for the list to be
                // filled.
                partnersListFragment = (PartnersListFragment) getChildFragmentManager().findFragmentById(R.id.partnerListFragment);
                if (partnersListFragment != null && partners != null) {
                  partnersListFragment.partners = partners;
                  // The list fragment's fields are set directly: its partners list, a new adapter
                  // over an array copy of that list, and its ListView's adapter.
                  partnersListFragment.adapter = partnersListFragment.new PartnerListAdapter(partnersListFragment.context,
                      partnersListFragment.partners.toArray(new MerchantAppPartner[0]));
                  partnersListFragment.listView.setAdapter(partnersListFragment.adapter);
                  // The value returned by fitListViewHeight is kept in placeholderImage and used
                  // below as the base height for the list fragment's view.
                  partnersListFragment.placeholderImage = UiUtils.fitListViewHeight(partnersListFragment.listView);

                  final Context appContext = getActivity().getApplicationContext();
                  float deviceWidth = appContext.getResources().getDisplayMetrics().widthPixels;
                  PartnersListFragment pLF = partnersListFragment;
                  final int LEFT_OFF = UiUtils.dpToPx(getActivity(), 8);
                  // The width is the screen width less 8dp, and the height is the fitted list
                  // height plus 40dp. For example, on a 1080-pixel screen where 8dp converts to
                  // 24px, the width is 1056; with 40dp at 120px, a 600px list becomes 720px tall.
                  int newWidth = (int) deviceWidth - LEFT_OFF;
                  int newHeight = partnersListFragment.placeholderImage + UiUtils.dpToPx(getActivity(), 40);
                  if (pLF != null) {
                    View rootView = pLF.getView();
                    if (rootView != null) {
                      // Replaces the list fragment view's layout params with the computed size and
                      // requests a new layout pass.
                      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(newWidth, newHeight);
                      rootView.setLayoutParams(params);
                      rootView.requestLayout();
                    }
                  }
                }
              }
            });

    // Kept in the composite so onDestroy can unsubscribe it and stop delivery to a destroyed
    // fragment.
    subscriptions.add(subscription);

    return rootView;
  }

  @Override
  public void startWait() {
    int value = waitCount.incrementAndGet();
    if (value == 1)
      showWait(true);
  }

  @Override
  public void stopWait() {
    int value = waitCount.decrementAndGet();
    if (value == 0)
      showWait(false);
  }

  /**
   * Showing locks the activity's orientation and hiding resets it. The bar calls are skipped when
   * the layout had no progress bar.
   */
  @Override
  public void showWait(boolean wait) {
    if (wait) {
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
    // After this the observer no longer receives results, so nothing touches the views of a
    // destroyed fragment.
    subscriptions.unsubscribe();

    super.onDestroy();
  }
}
