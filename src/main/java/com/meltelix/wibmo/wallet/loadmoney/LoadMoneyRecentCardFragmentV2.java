/*
 * Shows the user's saved cards as a swipeable pager and, when Continue is tapped, either hands the
 * chosen card back to the calling activity or sends a load-money request for it in the background.
 * onCreateView inflates and binds the views and wires the button and page listener.
 * onActivityCreated then reads the intent extras and either uses a card list passed in or fetches
 * one on an IO thread. populateCards turns that list into pager pages and picks the starting page.
 * The page listener and the click handler share selectedPos, and every Rx subscription goes into
 * one CompositeSubscription that is cancelled in onDestroy.
 */
package com.meltelix.wibmo.wallet.loadmoney;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.meltelix.wibmo.core.CardNetwork;
import com.meltelix.wibmo.core.android.RemoteConfigFlags;
import com.meltelix.wibmo.core.android.UiUtils;
import com.meltelix.wibmo.core.android.WaitView;
import com.meltelix.wibmo.core.android.qco.QCOCardData;
import com.meltelix.wibmo.core.pojo.LoadMoneyReqV2;
import com.meltelix.wibmo.core.pojo.LoadMoneyRes;
import com.meltelix.wibmo.hdfc.R;
import com.meltelix.wibmo.setting.pref.AppPreferenceUtils;
import com.meltelix.wibmo.util.PreventDoubleClick;
import com.meltelix.wibmo.wallet.WalletFundService;
import com.meltelix.wibmo.wallet.cards.CardFragmentV2;
import com.meltelix.wibmo.wallet.cards.CardActionListener;
import com.meltelix.wibmo.wallet.cards.CardRepository;
import com.viewpagerindicator.PageIndicator;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class LoadMoneyRecentCardFragmentV2 extends Fragment {
    /**
     * Set by the click handler from the card's network type, then copied into a final local before
     * the background request so later taps cannot change a request already in flight.
     */
    String sfGpId;
    String favId;
    /**
     * Comes from the "QCOCardDataList" intent extra or from CardRepository; pager positions and
     * selectedPos index straight into it.
     */
    List<QCOCardData> cardList;
    /**
     * Not assigned anywhere in this class; loadCards passes it to fetchCardsByBin, and showNoCards
     * reads its first element, so in card-selection mode it must hold at least one entry.
     */
    public ArrayList cardTypes;
    @BindView(R.id.continue_btn)
    Button btnContinue;
    @BindView(R.id.pager_indicator_layout)
    LinearLayout pageIndicatorLayout;
    /**
     * Falls back to the host activity in onCreateView and is cleared in onDetach; every use is
     * null-checked because the view can outlive an attachment.
     */
    WaitView progressCallback;
    /**
     * Not assigned in this class; each page fragment receives it, and showNoCards calls it in
     * selection mode, so it must be set before an empty list is shown there.
     */
    CardActionListener cardSelector;
    @BindView(R.id.indicator_circle)
    PageIndicator pageIndicator;
    @BindView(R.id.viewPager)
    ViewPager viewPager;
    @BindView(R.id.nocard_textview)
    TextView noCardText;
    @BindView(R.id.only_dc_card_textview)
    TextView onlyDCCardTxt;
    /**
     * Read from the "reqForCardSel" extra; true makes Continue return the card instead of loading
     * money.
     */
    boolean isCardSelection;
    double amount;
    private QCOCardData selectedCard;
    private QCOCardData[] cardArray = null;
    private View rootView = null;
    private CardPagerAdapter pagerAdapter;
    /**
     * Picks the first page: null keeps position 0, "last" jumps to the final card, and any other
     * value is matched against each card's cardId.
     */
    String cardId = null;
    private int initialPosition = 0;
    /**
     * Updated only by onPageSelected and read by the Continue handler to choose which card to act
     * on.
     */
    private int selectedPos = 0;
    /**
     * check() gates each load request, and reset() reopens the guard 10 seconds after a result or
     * error arrives.
     */
    final PreventDoubleClick doubleClickGuard = new PreventDoubleClick();
    /**
     * Holds the card fetch and every load request so onDestroy can cancel any still running.
     */
    private CompositeSubscription subscriptions = new CompositeSubscription();

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Because the instance is retained across configuration changes, rootView may still hang
        // off an old parent, which is why it is detached below before a new view is inflated.
        setRetainInstance(true);
        //noinspection ConstantConditions
        if (null != rootView) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (null != parent) {
                parent.removeView(rootView);
            }
        }
        try {
            rootView = inflater.inflate(R.layout.fragment_recent_card_v2, container, false);
        } catch (InflateException e) {
            throw e;
        }
        // Binding must happen before any @BindView field is touched, including btnContinue in
        // onActivityCreated.
        ButterKnife.bind(LoadMoneyRecentCardFragmentV2.this, rootView);
        if (progressCallback == null) {
            // The cast throws ClassCastException if the host activity does not implement WaitView.
            progressCallback = (WaitView) getActivity();
        }

        // display text which type of credit card supported for load money
        if(RemoteConfigFlags.isCreditCardForLoadMoneyDisabled()) {
            onlyDCCardTxt.setVisibility(View.VISIBLE);
        } else {
            onlyDCCardTxt.setVisibility(View.GONE);
        }

        // Whether touches are dropped while another window covers the button follows a user
        // preference.
        btnContinue.setFilterTouchesWhenObscured(AppPreferenceUtils.isPreventTapjackingEnabled(getContext()));
        btnContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Re-reading by selectedPos avoids relying on selectedCard, which the pager
                // adapter overwrites whenever it builds a neighbouring page; after swiping to the
                // third card selectedPos is 2 and cardList.get(2) is used.
                selectedCard= cardList.get(selectedPos);

                if(null!=selectedCard)
                {
                    if(isCardSelection)
                    {
                        // Selection mode writes the card fields onto the activity's own launch
                        // intent and returns it with RESULT_OK, so the caller receives number, id,
                        // network type and onUs.
                        Intent returnIntent=getActivity().getIntent();
                        returnIntent.putExtra("cardNumber",selectedCard.cardNumber);
                        returnIntent.putExtra("cardId",selectedCard.cardId);
                        // The network type is worked out from the BIN when one is stored,
                        // otherwise from the full card number.
                        returnIntent.putExtra("cardType",CardNetwork.getCardType(selectedCard.bin!=null ? selectedCard.bin : selectedCard.cardNumber));
                        returnIntent.putExtra("onUs",selectedCard.onUs);
                        getActivity().setResult(Activity.RESULT_OK,returnIntent);
                        getActivity().finish();

                    }
                    else
                    {
                        // The anonymous Callback2 is created and its onComplete called at once, so
                        // the whole request path runs synchronously inside this click.
                        new com.meltelix.wibmo.core.android.util.Callback2(){

                            @Override
                            public void onComplete() {
                                 final  LoadMoneyReqV2 request = new LoadMoneyReqV2();
                                request.setAlias(selectedCard.aliasName);
                                request.setAmount(String.valueOf(amount));
                                request.setChName(selectedCard.nameOnCard);
                                request.setIsSaveToFav(false);
                                request.setExpiry(selectedCard.expiryYear + selectedCard.expiryMonth);
                                request.setPan(selectedCard.cardNumber);

                                // A saved card is charged without sending a CVV.
                                request.setCvv2(null);

                                final  String errorMessage = getString(R.string.error_card_type_not_supported);
                                final String cardType = CardNetwork.getCardType(selectedCard.bin != null ? selectedCard.bin : selectedCard.cardNumber);
                                // An unrecognised card number or BIN ends the tap with an error
                                // toast; no request is built into a call and the guard is never
                                // checked.
                                if (cardType == null) {
                                    UiUtils.showErrorToast(getContext(), errorMessage);
                                    return;
                                }

                                // Only Visa and Mastercard map to a string resource; any other
                                // network still sends the request with sfGpId null.
                                if (cardType.equals("w.ds.pt.card_visa")) {
                                    sfGpId =  getResources().getString(R.string.sf_gp_id_for_visa_card);
                                } else if (cardType.equals("w.ds.pt.card_mastercard")) {
                                    sfGpId =  getResources().getString(R.string.sf_gp_id_for_master_card);
                                } else {
                                    sfGpId = null;
                                }

                               favId = selectedCard.cardId;

                                new StringBuilder("LoadMoney FAVID:").append(selectedCard.cardId).append("LoadMoney SFGID:").append(sfGpId)
                                        .append("LoadMoney EXPIRY").append(selectedCard.expiryYear).append(selectedCard.expiryMonth)
                                        .append("LoadMoney Alias").append(selectedCard.aliasName);
                                final String mFavId=favId;
                                final String msfGpId=sfGpId;
                                // When the guard refuses, the tap is ignored silently, with no
                                // wait view and no message.
                                if (doubleClickGuard.check(getActivity())) {


                                Observable.OnSubscribe<Object> oo = new Observable.OnSubscribe<Object>() {

                                    @Override
                                    public void call(Subscriber<? super Object> subscriber) {
                                        try {
                                            // Runs on an IO thread because of subscribeOn below,
                                            // while results are delivered on the main thread
                                            // through observeOn.
                                            LoadMoneyRes response = WalletFundService.loadMoney(getActivity(),mFavId,msfGpId, request);


                                            subscriber.onNext(response);

                                        } catch (Throwable e) {
                                            subscriber.onError(e);
                                        } finally {
                                            subscriber.onCompleted();
                                        }
                                    }
                                };


                                Observable<Object> observable = Observable.create(oo);
                                // The wait view is shown before subscribing and hidden again in
                                // whichever of onNext or onError runs.
                                if (progressCallback != null) {progressCallback.showWait(true); }
                                Subscription subscription = observable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                                        .subscribe(new Observer<Object>()
                                        {

                                            @Override
                                            public void onNext(Object result) {
                                                try {
                                                    final LoadMoneyRes response = (LoadMoneyRes) result;
                                                    final int FIRST_STEP_ACTION = 2;
                                                    final int FINAL_ACTION = 1;

                                                    if (progressCallback != null) {
                                                        progressCallback.showWait(false);
                                                    }

                                                    // A null response only hides the wait view; nothing
                                                    // is launched, though the finally block still
                                                    // schedules the guard reset.
                                                    if (response == null) {
                                                        return;
                                                    } else if (response.getAction() == FINAL_ACTION || response.getAction() == FIRST_STEP_ACTION) {
                                                        Intent intent = new Intent(getActivity(), LoadMoneyDetailActivityV2.class);
                                                        intent.putExtra("inputList", (Serializable) response.getInputList());
                                                        intent.putExtra("sfGpId", msfGpId);
                                                        intent.putExtra("favId",mFavId);
                                                        // The activity is started through the host activity,
                                                        // so its result with request code 100 reaches the
                                                        // host and not this fragment.
                                                        getActivity().startActivityForResult(intent, 100);
                                                        UiUtils.showLongToast(getActivity(),getString(R.string.label_pls_provide_additional_input));

                                                    } else {
                                                        Intent intent = new Intent(getActivity(), LoadMoneyStatusActivity.class);
                                                        intent.putExtra("wibmo.wallet.loadmoney.LoadMoneyRes", response);
                                                        getActivity().startActivityForResult(intent, 100);

                                                    }

                                                } catch (Exception e) {
                                                } finally {
                                                    {
                                                        //enable the doubleclick guard
                                                        getActivity().runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                Handler handler = new Handler();
                                                                // The reset is posted 10 × 1000 = 10000 ms later on
                                                                // a Handler created on the UI thread, so the button
                                                                // stays blocked for 10 seconds even after success.
                                                                handler.postDelayed(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        doubleClickGuard.reset();
                                                                    }
                                                                }, 10 * 1000); // 10 sec timeout
                                                            }

                                                        });


                                                    }
                                                }
                                            }

                                            @Override
                                            public void onCompleted() {
                                            }

                                            @Override
                                            public void onError(Throwable e) {
                                                try {
                                                    if (progressCallback!= null) {progressCallback.showWait(false); }
                                                    // If the error handler runs the supplied Runnable,
                                                    // the host activity finishes.
                                                    UiUtils.handleError(getActivity(), e, false, true, true, new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            getActivity().finish();
                                                        }
                                                    });
                                                } finally {
                                                    // The error path reopens the guard with the same
                                                    // 10-second delay as onNext.
                                                    getActivity().runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            final Handler handler = new Handler();
                                                            handler.postDelayed(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    doubleClickGuard.reset();
                                                                }
                                                            }, 10 * 1000); // 10 sec timeout
                                                        }

                                                    });
                                                }
                                            }
                                        });
                                // Registering the subscription lets onDestroy cancel a request
                                // still in flight.
                                subscriptions.add(subscription);
                                }

                            }


                        }.onComplete();
                    }
                }


            }
        });

        UiUtils.styleButton(getActivity(),btnContinue);
        // The child fragment manager makes this fragment own the page fragments.
        pagerAdapter = new CardPagerAdapter(getChildFragmentManager());
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int position) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                selectedPos = position;
            }
        });
        return rootView;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // With no extras, cardList keeps any earlier value and isCardSelection keeps its current
        // value, false on first creation.
        Bundle b=getActivity().getIntent().getExtras();
        if(b!=null)
        {
            // The extra is cast without a type check, so its elements must really be QCOCardData.
            cardList=(List) b.getSerializable("QCOCardDataList");
            isCardSelection=b.getBoolean("reqForCardSel",false);
            if(isCardSelection)
                btnContinue.setText(getString(R.string.label_pay));
            else
                btnContinue.setText(getString(R.string.label_add_money));
        }

        // Cards are fetched only when the caller did not pass a list; otherwise the passed list is
        // shown directly.
        if(cardList==null)
        {
            loadCards();
        }
        else
            populateCards();

    }

    public void loadCards() {
        Observable.OnSubscribe<Boolean> oo = new Observable.OnSubscribe<Boolean>() {

            @Override
            public void call(Subscriber<? super Boolean> subscriber) {
                try {
                    // Selection mode fetches only cards matching cardTypes; load mode calls
                    // fetchCards with true.
                    if(isCardSelection)
                        cardList=CardRepository.fetchCardsByBin(getContext(),cardTypes);
                    else
                        cardList=CardRepository.fetchCards(getContext(), true);
                    // The emitted value only signals completion; cardList itself is assigned here
                    // on the IO thread and then read by populateCards on the main thread.
                    subscriber.onNext(new Boolean(true));
                } catch (Throwable e) {
                    subscriber.onError(e);
                } finally {
                    subscriber.onCompleted();

                }
            }
        };

        Observable<Boolean> observable = Observable.create(oo);
        if (progressCallback != null) { progressCallback.showWait(true); }
        Subscription subscription = observable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Boolean>() {
                    final Runnable callback = null;
                    @Override
                    public void onNext(Boolean result) {
                        if (progressCallback != null) { progressCallback.showWait(false); }
                        populateCards();
                        if (callback != null) { callback.run(); }
                    }

                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        if (progressCallback != null) { progressCallback.showWait(false); }
                        // A failed fetch hides the wait view and leaves the pager without an
                        // adapter.
                        UiUtils.handleError(getActivity(), e, true);
                    }
                });
        subscriptions.add(subscription);
    }

    final void populateCards() {
        // A non-null but empty list also takes this branch; the adapter's getCount then calls
        // showNoCards when the pager asks for its count.
        if (cardList != null) {
            cardArray = cardList.toArray(new QCOCardData[0]);
            showCardPager();
        } else {
            // With no list, an empty array is set, the adapter is notified, and the no-cards text
            // is shown without the adapter ever being attached.
            cardArray = new QCOCardData[0];
            pagerAdapter.notifyDataSetChanged();
            showNoCards();
            return;
        }

        if (cardArray == null) {
            return;
        }

        // Attaching the adapter makes the pager call getCount, which also toggles the card and
        // no-card views.
        viewPager.setAdapter(pagerAdapter);
        // if cardId is null, keep the default select card position 0
        if (cardId != null) {
            if ("last".equals(cardId)) {
                // With four cards, "last" gives 4 − 1 = 3.
                initialPosition = (cardList.size() - 1);
            } else {
                // The loop does not break, so when ids repeat the last match wins; no match leaves
                // initialPosition at its earlier value.
                for (int i = 0; i < cardList.size(); i++) {
                    if (cardId.equals(cardList.get(i).cardId)) {
                        initialPosition = i;
                    }
                }
            }
        }
        // false jumps straight to the page without a scroll animation.
        viewPager.setCurrentItem(initialPosition,false);
        // The indicator is attached after the adapter so it can read the page count.
        pageIndicator.setViewPager(viewPager);
    }
    private void showNoCards() {

        // Selection mode names only the first requested network; an entry that is not Visa,
        // Mastercard or RuPay is formatted in as an empty string.
        if(isCardSelection)
        {
            String cardtypeString="";
            if(cardTypes.get(0).toString().equalsIgnoreCase("w.ds.pt.card_visa"))
                cardtypeString=getString(R.string.label_visa);
            else if(cardTypes.get(0).toString().equalsIgnoreCase("w.ds.pt.card_mastercard"))
                cardtypeString=getString(R.string.label_master_card);
            else if(cardTypes.get(0).toString().equalsIgnoreCase("w.ds.pt.card_rupay"))
                cardtypeString=getString(R.string.label_rupay);
            noCardText.setText(String.format(getString(R.string.label_link_specific_cards_desc),cardtypeString));
            cardSelector.onNoCards();
        }
        else
        {
            noCardText.setText(getString(R.string.label_cm_link_cards_desc));
        }

        // The debit-card-only notice is hidden along with the pager, indicator and button, leaving
        // only the message.
        noCardText.setVisibility(View.VISIBLE);
        onlyDCCardTxt.setVisibility(View.GONE);
        viewPager.setVisibility(View.GONE);
        pageIndicatorLayout.setVisibility(View.GONE);
        btnContinue.setVisibility(View.GONE);

    }

    private void showCardPager() {
        noCardText.setVisibility(View.GONE);
        viewPager.setVisibility(View.VISIBLE);
        pageIndicatorLayout.setVisibility(View.VISIBLE);
        btnContinue.setVisibility(View.VISIBLE);
    }

    @Override
    public void onDetach() {
        // The host activity is gone, so the next attach picks up the new activity's wait view.
        progressCallback = null;
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        // Cancelling here stops pending fetch and load callbacks from touching views or a
        // finishing activity after the fragment is destroyed.
        subscriptions.unsubscribe();
        super.onDestroy();
    }

    /**
     * FragmentStatePagerAdapter creates page fragments as they are needed, one CardFragmentV2 per
     * card, each read-only and sharing cardSelector.
     */
    public final class CardPagerAdapter extends FragmentStatePagerAdapter {
        public CardPagerAdapter(final FragmentManager fm) {
            super(fm);
        }

        @Override
        public final Fragment getItem(final int position) {
            // This overwrites the shared selectedCard with whichever page is being built, often a
            // neighbour of the visible one.
            selectedCard = cardList.get(position);
            CardFragmentV2 fragment = CardFragmentV2.newInstance(selectedCard);
            fragment.editable = false;
            fragment.cardListener = cardSelector;
            return fragment;
        }

        @Override
        public final int getCount() {
            // getCount shows the pager or the no-card text as a side effect; a null list returns 0
            // without changing any view.
            int count = 0;
            if (null != cardList) {
                if (cardList.isEmpty()) {
                    showNoCards();
                } else {
                    showCardPager();
                    count = cardList.size();
                }
            }
            return count;
        }
    }
}
