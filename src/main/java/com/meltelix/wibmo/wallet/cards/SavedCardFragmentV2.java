/*
 * Shows the user's saved cards as ViewPager pages with a circle indicator, or a no-card text when
 * the list is empty. The list comes from the host activity's intent extra QCOCardDataList. Failing
 * that, loadCards fetches it through CardRepository on an io thread and renders it on the main
 * thread through showCards. showCards picks the start page from cardId, and the nested
 * CardPagerAdapter builds one CardFragmentV2 per card and passes emptyListener on. The instance is
 * retained, and pending loads are cancelled in onDestroy.
 */
package com.meltelix.wibmo.wallet.cards;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.meltelix.wibmo.core.android.UiUtils;
import com.meltelix.wibmo.core.android.WaitView;
import com.meltelix.wibmo.core.android.qco.QCOCardData;
import com.meltelix.wibmo.hdfc.R;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class SavedCardFragmentV2 extends Fragment {
    private View fragmentView = null;
    /**
     * Chooses the start page in showCards: "last" means the final card, any other value means the
     * card with that id, and null keeps currentPage.
     */
    String cardId = null;

    /**
     * Told of an empty list by showCards and handed to every page fragment as its cardListener.
     */
    CardActionListener emptyListener;
    private QCOCardData selectedCard;

    private CompositeSubscription subscriptions = new CompositeSubscription();

    /**
     * Shows the waiting state during loadCards; onCreateView defaults it to the activity, which
     * must then implement WaitView or the cast throws.
     */
    WaitView waitListener;


    @BindView(R.id.viewPager)
    ViewPager viewPager;

    @BindView(R.id.indicator_circle)
    CirclePageIndicator pageIndicator;

    @BindView(R.id.pager_indicator_layout)
    LinearLayout pageIndicatorLayout;

    @BindView(R.id.nocard_textview)
    TextView noCardText;

    private CardPagerAdapter pagerAdapter;
    List<QCOCardData> cardList;


    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The instance survives configuration changes, so cardList, cardId, currentPage and a
        // waitListener other than the activity keep their values into the next onCreateView.
        setRetainInstance(true);

        // The retained view may still be attached to the parent of an earlier creation
        if (fragmentView != null) {
            ViewGroup parent = (ViewGroup) fragmentView.getParent();
            if (parent != null)
                parent.removeView(fragmentView);
        }
        try {
            fragmentView = inflater.inflate(R.layout.fragment_saved_card_v2, container, false);
        } catch (InflateException e) {
            throw e;
        }
        ButterKnife.bind(this, fragmentView);

        // Only an unset listener is replaced, so one assigned before the view exists is kept.
        if (waitListener == null) {
            waitListener = (WaitView) getActivity();
        }
        // A new adapter is made for each view, on the child fragment manager, so the page
        // fragments belong to this fragment.
        pagerAdapter = new CardPagerAdapter(getChildFragmentManager());
        return fragmentView;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle b = getActivity().getIntent().getExtras();
        // A list passed in the intent skips the network fetch entirely.
        if (b != null) {
            cardList = (List<QCOCardData>) b.getSerializable("QCOCardDataList");
        }

        if (cardList == null) {
            loadCards(null);
        } else {
            showCards();
        }
    }

    // Loads the cards in the background; when an activity is given, its result is set to the loaded list
    public final void loadCards(final Activity callback) {
        Observable<Boolean> cardsRequest = Observable.create(new Observable.OnSubscribe<Boolean>() {
            @Override
            public void call(Subscriber<? super Boolean> subscriber) {
                try {
                    // cardList is written on the io thread and read by showCards in onNext on the
                    // main thread; a null from fetchCards sends showCards to its empty branch.
                    cardList = CardRepository.fetchCards(getContext(), false);
                    subscriber.onNext(new Boolean(true));
                }
                catch (Throwable e) {
                    subscriber.onError(e);
                }
                finally {
                    subscriber.onCompleted();
                }
            }

        });

        // Shown before subscribing and hidden in both onError and onNext.
        if (waitListener != null) {
            waitListener.showWait(true);
        }

        Subscription cardsSubscription = cardsRequest
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<Boolean>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        if (waitListener != null) {
                            waitListener.showWait(false);
                        }
                        UiUtils.handleError(getActivity(), e, true);
                    }

                    @Override
                    public void onNext(Boolean isSuccess) {
                        if (waitListener != null) {
                            waitListener.showWait(false);
                        }
                        showCards();
                        // Runs at once on the main thread; the extra holds the list fetched above,
                        // which fetchCards builds as an ArrayList.
                        if (callback != null) {
                            final Activity act = callback;
                            new Runnable() {
                                @Override
                                public void run() {
                                    // Return the loaded card list to the caller
                                    Intent intent = new Intent();
                                    intent.putExtra("QCOCardDataList", (ArrayList<QCOCardData>) cardList);
                                    act.setResult(Activity.RESULT_OK, intent);
                                }
                            }.run();
                        }
                    }
                });
        subscriptions.add(cardsSubscription);
    }

    /**
     * Example: with three cards and cardId "last", currentPage becomes 2; with the second card's
     * id it becomes 1; with an unmatched id it keeps its previous value. The loop has no break, so
     * with duplicate ids the last match wins.
     */
    final void showCards() {
        if (cardList != null && !cardList.isEmpty()) {
            cardArray = cardList.toArray(new QCOCardData[0]);
            showPages(cardList.size());
            if (cardArray != null) {
                viewPager.setAdapter(pagerAdapter);
                if (cardId != null) {
                    if ("last".equals(cardId)) {
                        currentPage = cardList.size() - 1;
                    } else {
                        for (int i = 0; i < cardList.size(); i++) {
                            if (cardId.equals(cardList.get(i).cardId)) {
                                currentPage = i;
                            }
                        }
                    }
                }
                viewPager.setCurrentItem(currentPage, false);
                pageIndicator.setViewPager(viewPager);
            }
        } else {
            // The pager is emptied and the no-card text shown only when the manage_cards_var
            // integer resource is 1; emptyListener is told in either case.
            if (getResources().getInteger(R.integer.manage_cards_var) == 1) {
                cardArray = new QCOCardData[0];
                pagerAdapter.notifyDataSetChanged();
                showNoCards();
            }
            if (emptyListener != null) {
                emptyListener.onNoCards();
            }
        }
    }

    private void showNoCards() {
        noCardText.setVisibility(View.VISIBLE);
        viewPager.setVisibility(View.GONE);
        pageIndicatorLayout.setVisibility(View.GONE);
    }

    /**
     * One card hides the page indicator; two or more show it.
     */
    private void showPages(int num) {
        if (num == 1) {
            pageIndicatorLayout.setVisibility(View.GONE);
        } else {
            pageIndicatorLayout.setVisibility(View.VISIBLE);
        }
        noCardText.setVisibility(View.GONE);
        viewPager.setVisibility(View.VISIBLE);
    }


    /**
     * Kept with the retained instance, so a re-created view opens on the last chosen page unless
     * cardId picks another.
     */
    private int currentPage = 0;
    private QCOCardData[] cardArray = null;


    public final class CardPagerAdapter extends FragmentStatePagerAdapter {

        public CardPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public final Fragment getItem(int position) {
            // selectedCard ends up holding the card of the page created last, which the ViewPager
            // may build ahead of the visible one.
            selectedCard = cardList.get(position);
            CardFragmentV2 cardFragment = CardFragmentV2.newInstance(selectedCard);
            cardFragment.cardListener = emptyListener;
            return cardFragment;
        }

        @Override
        public final int getCount() {
            // Each count query also sets the visibility of the views; a null list returns 0 and
            // leaves them as they are.
            int count = 0;
            if (cardList != null) {
                if (cardList.isEmpty()) {
                    showNoCards();
                } else {
                    showPages(cardList.size());
                    count = cardList.size();
                }
            }
            return count;
        }
    }


    @Override
    public void onDetach() {
        // Drops the reference only when it is the departing activity, so the retained instance
        // does not keep it; a listener set from elsewhere stays.
        if (waitListener == getActivity()) {
            waitListener = null;
        }
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        // A retained fragment reaches onDestroy only when it is finally destroyed, not on
        // rotation; unsubscribing here stops delivery of any load still pending.
        subscriptions.unsubscribe();
        super.onDestroy();
    }
}
