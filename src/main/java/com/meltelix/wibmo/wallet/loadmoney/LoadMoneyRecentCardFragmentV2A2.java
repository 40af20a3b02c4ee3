/*
 * Lets the user pick one of their saved cards in a swipeable pager, enter an amount and send a
 * load-money request for that card. The card list comes from the host activity's intent extra.
 * When that extra is absent, the list is fetched from CardRepository on an IO thread. showCards
 * then attaches CardPagerAdapter and sets the starting page. The page listener keeps
 * selectedPosition current; Continue reads the card at that index, checks its network and the
 * amount, and sends the request through WalletFundService off the main thread. Follow-up screens
 * are opened through the host activity, and every Rx subscription goes into one
 * CompositeSubscription that onDestroy cancels.
 */
package com.meltelix.wibmo.wallet.loadmoney;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bugsnag.android.Bugsnag;
import com.meltelix.wibmo.core.CardNetwork;
import com.meltelix.wibmo.core.ServiceApiClient;
import com.meltelix.wibmo.core.android.RemoteConfigFlags;
import com.meltelix.wibmo.core.android.UiUtils;
import com.meltelix.wibmo.core.android.WaitView;
import com.meltelix.wibmo.core.android.qco.QCOCardData;
import com.meltelix.wibmo.core.pojo.LoadMoneyReqV2;
import com.meltelix.wibmo.core.pojo.LoadMoneyRes;
import com.meltelix.wibmo.hdfc.R;
import com.meltelix.wibmo.util.PreventDoubleClick;
import com.meltelix.wibmo.wallet.WalletFundService;
import com.meltelix.wibmo.wallet.cards.AddCardActivityV2A2;
import com.meltelix.wibmo.wallet.cards.CardFragmentV2;
import com.meltelix.wibmo.wallet.cards.CardRepository;
import com.viewpagerindicator.PageIndicator;

import java.io.Serializable;
import java.util.List;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class LoadMoneyRecentCardFragmentV2A2 extends Fragment {
    protected AppCompatActivity activity;
    /**
     * Cards shown in the pager, shared by the adapter, the Continue handler and showCards. It is
     * null until the intent extra is read or loadCards finishes, and loadCards replaces it from
     * the IO thread.
     */
    List<QCOCardData> cardList;
    WaitView loadingView;
    private double amount;
    private CardPagerAdapter pagerAdapter;
    /**
     * Array copy of cardList made in showCards; it is only checked for null before the adapter is
     * set, and pages are still read from cardList.
     */
    private QCOCardData[] cardArray = null;
    /**
     * Kept on the retained instance, so onCreateView first detaches it from any old parent before
     * inflating again.
     */
    private View rootView = null;

    /**
     * Written both by the Continue handler and by CardPagerAdapter.getItem whenever a page is
     * built, so between clicks it holds whichever card was last touched.
     */
    private QCOCardData selectedCard;
    private String amountText;
    /**
     * When non-null, picks the starting page in showCards: "last" means the final card, and any
     * other value is matched against each card's cardId.
     */
    private String cardId = null;

    /**
     * Page the pager opens on; 0 unless cardId moved it.
     */
    private int initialPosition = 0;
    /**
     * Index into cardList of the page on screen, updated by the page listener and read by
     * Continue.
     */
    private int selectedPosition = 0;

    @BindView(R.id.viewPager)
    ViewPager viewPager;

    @BindView(R.id.nocard_textview)
    TextView noCardText;

    @BindView(R.id.indicator_circle)
    PageIndicator pageIndicator;

    @BindView(R.id.pager_indicator_layout)
    LinearLayout pageIndicatorLayout;

    @BindView(R.id.continue_btn)
    Button btnContinue;

    @BindView(R.id.loadmoney_amount)
    EditText inputAmount;

    @BindView(R.id.titleAmountLayout)
    LinearLayout TxtInputAmountLayout;

    @BindView(R.id.add_card_layout)
    LinearLayout linearLayoutAddCard;

    @BindView(R.id.btn_add_card)
    Button btnAddCard;

    @BindView(R.id.only_dc_card_textview)
    TextView onlyDCCardTxt;

    /**
     * Copies of the selected card's id and the network-specific group id, passed to the load
     * request and later to the detail screen.
     */
    private String favId;
    private String sfGpId;


    /**
     * Blocks repeated Continue submits; it is reset 10 seconds after a load response or error
     * arrives.
     */
    final PreventDoubleClick doubleClickGuard = new PreventDoubleClick();
    /**
     * Holds every Rx subscription so onDestroy can cancel pending card loads and load requests
     * together.
     */
    private CompositeSubscription subscriptions = new CompositeSubscription();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedinstanceState) {
        super.onCreateView(inflater, container, savedinstanceState);
        // The retained instance keeps fields such as cardList and rootView across activity
        // recreation, which is why an old rootView may still have a parent.
        setRetainInstance(true);
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null)
                parent.removeView(rootView);
        }
        activity = (AppCompatActivity) getActivity();

        try {
            rootView = inflater.inflate(R.layout.fragment_load_money_recent_card_v2a2, container, false);
        } catch (InflateException e) {
            throw e;
        }

        ButterKnife.bind(this, rootView);
        // The debit-card-only note appears only when the remote flag disables credit cards for
        // loading money.
        if (RemoteConfigFlags.isCreditCardForLoadMoneyDisabled()) {
            onlyDCCardTxt.setVisibility(View.VISIBLE);
        } else {
            onlyDCCardTxt.setVisibility(View.GONE);
        }
        // Set again whenever the host activity changes. The cast requires the host activity to be
        // a WaitView, or it throws ClassCastException.
        if (loadingView != getActivity()) {
            loadingView = (WaitView) getActivity();
        }

        btnAddCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view2) {
                // Started from the activity, so the result with request code 200 is delivered to
                // the host activity's onActivityResult, not this fragment's.
                Intent intent = new Intent(activity, AddCardActivityV2A2.class);
                intent.putExtra("useCompactLayout", false);
                getActivity().startActivityForResult(intent, 200);
            }
        });

        btnContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the page currently on screen; cardList must hold an item at
                // selectedPosition or get throws.
                selectedCard = cardList.get(selectedPosition);

                amountText = inputAmount.getText().toString();

                if (selectedCard != null) {
                    final LoadMoneyReqV2 reqObj = new LoadMoneyReqV2();
                    reqObj.setAlias(selectedCard.aliasName);
                    reqObj.setChName(selectedCard.nameOnCard);
                    reqObj.setIsSaveToFav(false);
                    // Expiry is built by applying + to expiryMonth and expiryYear; the CVV is sent
                    // as an empty string.
                    reqObj.setExpiry(selectedCard.expiryMonth + selectedCard.expiryYear);
                    reqObj.setPan(selectedCard.cardNumber);
                    reqObj.setCvv2("");
                    String cardType = null;

                    String visaCardVal = null;
                    String mastercardVal = null;
                    cardType = CardNetwork.getCardType(selectedCard.cardNumber != null ? selectedCard.cardNumber : selectedCard.cardNumber);
                    // A null card type means the number's network is not recognised, so an error
                    // toast is shown and no request is made.
                    if (cardType == null) {
                        UiUtils.showErrorToast(getContext(), getString(R.string.error_card_type_not_supported));
                    } else {
                        visaCardVal = "w.ds.pt.card_visa";
                        mastercardVal = "w.ds.pt.card_mastercard";

                        // The card type selects which group id resource is sent: one for Visa, one
                        // for Mastercard, and null for any other recognised network.
                        if (cardType.equals(visaCardVal)) {
                            sfGpId = getResources().getString(R.string.sf_gp_id_for_visa_card);
                        } else if (cardType.equals(mastercardVal)) {
                            sfGpId = getResources().getString(R.string.sf_gp_id_for_master_card);

                        } else {

                            sfGpId = null;

                        }
                        favId = selectedCard.cardId;

                        // Empty text, a parsed value of zero or less, or a NumberFormatException
                        // from parseAmount each set validationFlag, which shows an alert instead
                        // of submitting. For example "0" is rejected, while a parsed 250.0 sets
                        // the request amount to "250.0" through String.valueOf.
                        boolean validationFlag = false;
                        if (!amountText.equals("")) {
                            try {
                                amount = ServiceApiClient.parseAmount(amountText);
                                if (amount > 0) {
                                    reqObj.setAmount(String.valueOf(amount));
                                } else {
                                    validationFlag = true;
                                }
                            } catch (NumberFormatException nfe) {
                                validationFlag = true;
                            }
                        } else {
                            validationFlag = true;
                        }

                        if (validationFlag) {
                            UiUtils.showAlert(getActivity(), getActivity().getString(R.string.error_amount_valid));
                            return;
                        }
                        // Copied into finals so the request carries the values captured on this
                        // click.
                        final String favIdArg = favId;
                        final String sfGpIdArg = sfGpId;

                        // The request is sent only when the guard allows it, and its subscription
                        // is tracked so onDestroy can cancel it.
                        if (doubleClickGuard.check(getActivity())) {
                            Subscription subscription = makeLoadMoneyRequest(reqObj, favIdArg, sfGpIdArg);
                            subscriptions.add(subscription);
                        }
                    }
                }
            }
        });

        UiUtils.styleButton(getActivity(), btnContinue);

        // Created here but attached to the pager only in showCards, once cardList is known.
        pagerAdapter = new CardPagerAdapter(getChildFragmentManager());

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public final void onPageScrolled(int p1, float p2, int p3) {

            }

            @Override
            public final void onPageSelected(int p1) {
                // Only the settled page matters; the scroll callbacks are left empty.
                selectedPosition = p1;
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }

        });

        return rootView;
    }


    /**
     * Builds one read-only CardFragmentV2 page per entry in cardList. FragmentStatePagerAdapter
     * keeps only nearby pages alive and rebuilds others through getItem.
     */
    public final class CardPagerAdapter extends FragmentStatePagerAdapter {
        public CardPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public final Fragment getItem(int position) {
            // Also overwrites the outer selectedCard as a side effect.
            selectedCard = cardList.get(position);
            CardFragmentV2 page = CardFragmentV2.newInstance(selectedCard);
            // Pages are display-only: not editable and with no listener for card actions.
            page.editable = false;
            page.cardListener = null;
            return page;
        }

        // Also switches the screen between the card views and the empty state
        @Override
        public final int getCount() {
            // A null list returns 0 without touching the views. An empty list switches to the
            // empty state. Any other list shows the card views and returns its size.
            if (cardList != null) {
                if (cardList.isEmpty()) {
                    showNoCardState();
                    return 0;
                } else {
                    updateCardViews(cardList.size());
                    return cardList.size();
                }
            }
            return 0;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Cards passed by the host activity under "QCOCardDataList" skip the repository fetch.
        Bundle extras = getActivity().getIntent().getExtras();
        if (extras != null) {
            cardList = (List<QCOCardData>) extras.getSerializable("QCOCardDataList");
        }

        // loadCards calls showCards on success, so both branches end in showCards.
        if (cardList == null) {
            loadCards();
        } else {
            showCards();
        }
    }

    //region Load Cards

    public final void loadCards() {
        Observable<Boolean> observable = Observable.create(new Observable.OnSubscribe<Boolean>() {

            @Override
            public final void call(Subscriber<? super Boolean> subscriber) {
                try {
                    // Runs on the IO scheduler; the UI reads the new cardList only after onNext is
                    // delivered on the main thread.
                    cardList = CardRepository.fetchCards(getContext(), true);
                    subscriber.onNext(true);

                } catch (Throwable e) {
                    subscriber.onError(e);
                } finally {
                    subscriber.onCompleted();
                }
            }
        });

        // The wait view is shown before subscribing and hidden in both onNext and onError.
        if (loadingView != null)
            loadingView.showWait(true);

        Subscription subscription = observable
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Boolean>() {

                    @Override
                    public final void onCompleted() {
                    }

                    @Override
                    public final void onError(Throwable e) {
                        if (loadingView != null)
                            loadingView.showWait(false);

                        // On failure the error is handled and showCards is not called.
                        UiUtils.handleError(getActivity(), e, true);
                    }

                    @Override
                    public final void onNext(Boolean result) {
                        if (loadingView != null)
                            loadingView.showWait(false);

                        showCards();
                    }
                });
        subscriptions.add(subscription);
    }

    final void showCards() {
        if (cardList != null) {
            cardArray = cardList.toArray(new QCOCardData[0]);
            updateCardViews(cardList.size());

            if (cardArray != null) {
                // Setting the adapter makes the pager call getCount, which also refreshes the card
                // views.
                viewPager.setAdapter(pagerAdapter);

                // Example: with three cards and cardId "last", initialPosition is 2. With several
                // matching ids the loop keeps the last match, and with none initialPosition keeps
                // its previous value.
                if (cardId != null) {
                    if ("last".equals(cardId)) {
                        initialPosition = cardList.size() - 1;
                    } else {
                        for (int i = 0; i < cardList.size(); i++) {
                            if (cardId.equals(cardList.get(i).cardId)) {
                                initialPosition = i;
                            }
                        }
                    }
                }

                // Jumps straight to the page without a scroll animation.
                viewPager.setCurrentItem(initialPosition, false);

                pageIndicator.setViewPager(viewPager);
            }
        } else {
            // Without a card list, the resource integer chooses the path. A value of 1 shows the
            // empty state in place; any other value opens the new-card screen through the host
            // activity with request code 100.
            if (getResources().getInteger(R.integer.load_money_cards_var) == 1) {
                cardArray = new QCOCardData[0];
                pagerAdapter.notifyDataSetChanged();
                showNoCardState();
            } else {
                Intent intent = new Intent(activity, LoadMoneyNewCardActivityV2A2.class);
                getActivity().startActivityForResult(intent, 100);
            }
        }
    }

    /**
     * Hides everything card-related, Continue included, and shows the no-card text; the add-card
     * area keeps its current visibility.
     */
    private void showNoCardState() {
        onlyDCCardTxt.setVisibility(View.GONE);
        noCardText.setVisibility(View.VISIBLE);
        viewPager.setVisibility(View.GONE);
        pageIndicatorLayout.setVisibility(View.GONE);
        btnContinue.setVisibility(View.GONE);
    }

    /**
     * Example: size 1 hides the page indicator, while size 3 shows it.
     */
    private void updateCardViews(int size) {
        if (size == 1) {
            pageIndicatorLayout.setVisibility(View.GONE);
        } else {
            pageIndicatorLayout.setVisibility(View.VISIBLE);
        }
        noCardText.setVisibility(View.GONE);
        linearLayoutAddCard.setVisibility(View.VISIBLE);
        TxtInputAmountLayout.setVisibility(View.VISIBLE);
        viewPager.setVisibility(View.VISIBLE);
        btnContinue.setVisibility(View.VISIBLE);
    }

    @Override
    public void onDestroy() {
        // Cancels pending card loads and load requests so their observers stop receiving results.
        subscriptions.unsubscribe();
        super.onDestroy();
    }

    /**
     * Sends reqObj with favId and sfGpId through WalletFundService on an IO thread and handles the
     * response on the main thread. Returns the subscription for the caller to track.
     */
    private Subscription makeLoadMoneyRequest(final LoadMoneyReqV2 reqObj, final String favId, final String sfGpId) {
        Observable<LoadMoneyRes> observable = Observable.create(new Observable.OnSubscribe<LoadMoneyRes>() {
            @Override
            public final void call(Subscriber<? super LoadMoneyRes> subscriber) {
                try {
                    LoadMoneyRes res = WalletFundService.loadMoney(getActivity(), favId, sfGpId, reqObj);
                    subscriber.onNext(res);
                } catch (Throwable e) {
                    subscriber.onError(e);
                } finally {
                    subscriber.onCompleted();
                }
            }
        });

        if (loadingView != null)
            loadingView.showWait(true);

        return observable
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<LoadMoneyRes>() {
                    @Override
                    public final void onCompleted() {
                    }

                    @Override
                    public final void onError(Throwable e) {
                        try {
                            if (loadingView != null)
                                loadingView.showWait(false);

                            // The error handler is given a Runnable that finishes the host
                            // activity.
                            UiUtils.handleError(getActivity(), e, false, true, true,
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            getActivity().finish();
                                        }
                                    });
                        } finally {
                            // allow another submit only after a delay
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    (new Handler()).postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            doubleClickGuard.reset();
                                        }
                                    }, 10000);
                                }
                            });
                        }
                    }

                    @Override
                    public final void onNext(LoadMoneyRes responseObj) {
                        try {
                            if (loadingView != null)
                                loadingView.showWait(false);
                            if (responseObj != null) {

                                // Action 1 or 2 opens the detail screen with the response's input
                                // list and the same favId and sfGpId. Any other action opens the
                                // status screen with the full response.
                                if (responseObj.getAction() == 2 || responseObj.getAction() == 1) {


                                    Intent intent = new Intent(getActivity(), LoadMoneyDetailActivityV2.class);
                                    intent.putExtra("inputList", (Serializable) responseObj.getInputList());
                                    intent.putExtra("sfGpId", sfGpId);
                                    intent.putExtra("favId", favId);
                                    getActivity().startActivityForResult(intent, 100);
                                    UiUtils.showLongToast(getActivity(), getString(R.string.label_pls_provide_additional_input));
                                } else {

                                    Intent intent = new Intent(getActivity(), LoadMoneyStatusActivity.class);
                                    intent.putExtra("wibmo.wallet.loadmoney.LoadMoneyRes", responseObj);
                                    getActivity().startActivityForResult(intent, 100);

                                }
                            }
                        } catch (Exception e) {
                            // Failures while opening the next screen are reported to Bugsnag
                            // rather than thrown, and the guard reset below still runs.
                            Bugsnag.notify(e);
                        } finally {

                            // Same 10-second delayed reset as the error path, so the guard reopens
                            // after either outcome.
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    (new Handler()).postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            doubleClickGuard.reset();
                                        }
                                    }, 10000);
                                }
                            });
                        }
                    }
                });

    }

}
