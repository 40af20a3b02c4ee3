/*
 * Shows one saved payment card and lets the user make it the primary card, delete it, and link or
 * unlink a billing or shipping address. onCreateView picks and inflates a layout, binds the views,
 * starts refreshPrimaryState and wires the click handlers. onActivityCreated then reads the card
 * from the arguments and fills in the card views. When the remote address flag is on, it also
 * loads the user's addresses and the card's linked address. Each background step uses the same
 * pattern: Observable.create runs a blocking service call on the IO scheduler, the result comes
 * back on the main thread, the host's WaitView spinner is shown around the call, and the
 * Subscription goes into subscriptions so onDestroy can cancel it. Fields carry the shared state
 * between steps: preferences and primaryCardId for the primary card, addressList, linkedAddress
 * and addressAlias for addresses, and resultCode for the last link or unlink call; outcomes are
 * reported to cardListener.
 */
package com.meltelix.wibmo.wallet.cards;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bugsnag.android.Bugsnag;
import com.meltelix.wibmo.backend.pojo.Address;
import com.meltelix.wibmo.core.CardNetwork;
import com.meltelix.wibmo.core.ServiceApiClient;
import com.meltelix.wibmo.core.android.RemoteConfigFlags;
import com.meltelix.wibmo.core.android.UiUtils;
import com.meltelix.wibmo.core.android.WaitView;
import com.meltelix.wibmo.core.android.qco.QCOCardData;
import com.meltelix.wibmo.hdfc.R;
import com.meltelix.wibmo.setting.address.AddressService;
import com.meltelix.wibmo.setting.address.ListAllAddressActivity;
import com.meltelix.wibmo.setting.address.ViewAddressActivity;
import com.meltelix.wibmo.wallet.UserPreferenceService2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

/**
 * A simple {@link Fragment} subclass.
 */
public class CardFragmentV2 extends Fragment {
    @BindView(R.id.fragment_cards_img_primary)
    ImageView makePrimary;
    @BindView(R.id.fragment_cards_img_delete)
    ImageView delete;
    @BindView(R.id.fragment_cards_img_add)
    ImageView addCard;
    @BindView(R.id.card_type)
    ImageView imgCardType;
    @BindView(R.id.text_exp_mm)
    TextView exp_mm;
    @BindView(R.id.text_exp_yyyy)
    TextView exp_yyyy;
    @BindView(R.id.text_cardnum)
    TextView cardNum;
    @BindView(R.id.text_name_on_card)
    TextView cardName;
    @BindView(R.id.text_alias)
    TextView alias;
    /**
     * Controls the host's progress spinner. onCreateView sets it to the host activity when it is
     * still null, and onDetach clears it. Every use checks for null because it can be cleared
     * while a background call is still running.
     */
    WaitView waitCallback ;
    /**
     * User preference map. Background threads in refreshPrimaryState and the make-primary handlers
     * write it, and main-thread callbacks read it. The key "defaultPaymentCard" holds the primary
     * card's id, and is set to "0" when the primary is removed.
     */
    Map<String, String> preferences = new HashMap<>() ;
    /**
     * Starts empty and is replaced when refreshPrimaryState finishes. An empty string means the
     * first refresh has not finished, and delete taps are ignored until then.
     */
    private String primaryCardId = "" ;
    /**
     * The card shown here, read from the "item" argument in onActivityCreated; it is null before
     * that, which is why the click handlers check it.
     */
    QCOCardData cardData ;
    /**
     * Kept across re-creation because the instance is retained, so onCreateView may find it still
     * attached to an earlier parent.
     */
    private View rootView = null;
    /**
     * Set by the owner of this fragment. Only the add-card handler checks it for null; the other
     * handlers call it directly, so it must be set before those actions can run.
     */
    public CardActionListener cardListener ;
    /**
     * Read only in onCreateView, so it must be set before the view is created; false hides the
     * make-primary and delete controls.
     */
    public boolean editable  = true;
    @BindView(R.id.address_lyt)
    LinearLayout addressLayout;
    @BindView(R.id.address_text_view)
    TextView addressView;
    @BindView(R.id.edit_icon)
    ImageView editIcon;
    @BindView(R.id.link_icon)
    ImageView linkIcon;
    @BindView(R.id.unlink_address)
    FrameLayout ulinkAddress;
    @BindView(R.id.link_address)
    FrameLayout linkAddress;
    @BindView(R.id.view_edit_options)
    View editOptionsView;
    /**
     * The address linked to this card, loaded by the card's addressId in onActivityCreated and
     * passed to ViewAddressActivity when the address text is tapped.
     */
    Address linkedAddress;
    /**
     * Alias of linkedAddress. Non-null means the card has a linked address; it decides which of
     * the link and unlink controls are shown and whether tapping the address text opens its
     * details.
     */
    java.lang.String addressAlias;
    /**
     * Created only when the billing and shipping address flag is on.
     */
    AddressService addressManager;
    /**
     * Holds every pending background call so onDestroy can cancel them all at once.
     */
    CompositeSubscription subscriptions = new CompositeSubscription();
    /**
     * The user's addresses, null unless the address flag is on. The link step in onActivityResult
     * indexes into it with the position returned by the address picker.
     */
    List<Address> addressList = null;
    /**
     * Status code from the last linkAddressToCard or unlinkAddressFromCard call, set on the IO
     * thread and read in onNext: 1 shows the success toast, any other value shows the generic
     * error toast.
     */
    int resultCode= 0;
    /**
     * A public no-argument constructor lets the framework re-create the fragment; data is passed
     * through newInstance arguments instead.
     */
    public CardFragmentV2() {
    }

    @Override
    public void onDestroy() {
        // clear unsubscribes every pending call, so no callback touches the views after this
        // point, and it leaves the composite usable, unlike unsubscribe.
        subscriptions.clear();
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        // Compared before super.onDetach while getActivity still returns the host; a callback that
        // is not the host activity is kept.
        if(waitCallback == getActivity())
            waitCallback = null;
        super.onDetach();
    }

    /**
     * Provides a new instance of the fragment
     */
    public static CardFragmentV2 newInstance(QCOCardData cardData) {

        CardFragmentV2 fragment = new CardFragmentV2();

        Bundle args = new Bundle();
        // onActivityCreated reads the card from this "item" key; the "addressList" entry is stored
        // as null and is not read in this class.
        args.putSerializable("item", cardData);
        args.putSerializable("addressList", null);
        fragment.setArguments(args);

        return fragment;
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The arguments are read here, after onCreateView has already run, so
        // refreshPrimaryState's result and the click handlers see cardData only once this has
        // executed.
        this.cardData = (getArguments() != null)? (QCOCardData) getArguments().getSerializable("item"): null;
        // Starts two independent background loads, the address list and the card's linked address,
        // which can finish in either order.
        if(RemoteConfigFlags.isBillingShippingAddressEnabled()){
            addressManager = new AddressService();
            addressList = new ArrayList<>();
            Observable<Boolean> listLinked = Observable.create(new Observable.OnSubscribe<Boolean>() {
                @Override
                public void call(final Subscriber<? super Boolean> subscriber) {
                    try {
                        // The picker position handled in onActivityResult is used as an index into
                        // this list, so it relies on the picker listing addresses in the same
                        // order.
                        addressList = addressManager.getUserAddresses(getActivity());
                        subscriber.onNext(new Boolean(true));
                    } catch (Throwable e) {
                        subscriber.onError(e);
                    } finally {
                        // Calls made through subscribe(Observer) are wrapped in RxJava 1's safe
                        // subscriber, so this onCompleted is dropped after onError, and each
                        // stream ends with exactly one terminal call.
                        subscriber.onCompleted();
                    }
                }
            });
            if(waitCallback != null)
                waitCallback.showWait(true);

            final Subscription subscription = listLinked.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<Object>() {

                @Override
                public void onNext(final Object d) {
                    // The unlink click handler is attached only if waitCallback is non-null when
                    // the address list arrives.
                    if(waitCallback != null) {
                        waitCallback.showWait(false);
                        ulinkAddress.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Observable<Boolean> unLink = Observable.create(new Observable.OnSubscribe<Boolean>() {
                                    @Override
                                    public void call(final Subscriber<? super Boolean> subscriber) {
                                        try {
                                            // The result code is stored in the shared field on the
                                            // IO thread and checked in onNext on the main thread.
                                            resultCode = AddressService.unlinkAddressFromCard(getActivity(), cardData.cardId);
                                            subscriber.onNext(new Boolean(true));
                                        } catch (Throwable e) {
                                            subscriber.onError(e);
                                        } finally {
                                            subscriber.onCompleted();
                                        }
                                    }
                                });
                                if(waitCallback != null)
                                    waitCallback.showWait(true);
                                final Subscription subscription = unLink.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<Object>() {
                                    @Override
                                    public void onNext(final Object d) {
                                        if(waitCallback != null)
                                        {
                                            waitCallback.showWait(false);
                                            if(resultCode == 1)
                                                UiUtils.showLongToast(getActivity(), getActivity().getResources().getString(R.string.label_address_unlinked));
                                            else
                                                UiUtils.showErrorToast(getActivity(), getActivity().getResources().getString(com.telrovan.R.string.error_generic_try_after_st));
                                        }
                                    }

                                    @Override
                                    public void onCompleted() {
                                        // The owner is asked to refresh after onNext, whether the
                                        // code was 1 or not; after onError, completion is dropped
                                        // and no refresh happens.
                                        cardListener .onRefresh();
                                    }

                                    @Override
                                    public void onError(Throwable e) {
                                        if(waitCallback != null)
                                            waitCallback.showWait(false);
                                        UiUtils.handleError(getActivity(), e, true);
                                        // A failed unlink reports the error and then closes the
                                        // host activity.
                                        getActivity().finish();
                                    }
                                });
                                subscriptions.add(subscription);
                            }
                        });
                    }
                }

                @Override
                public void onCompleted() {
                    if(waitCallback != null)
                        waitCallback.showWait(false);
                }

                @Override
                public void onError(Throwable e) {
                    if(waitCallback != null)
                        waitCallback.showWait(false);
                    // A failure to load the list is reported without closing the activity.
                    UiUtils.handleError(getActivity(), e,  false);
                }
            }) ;
            subscriptions.add(subscription);
            // Captured in a final local so the background call reads the id present when the load
            // started.
            final java.lang.String addrId  = this.cardData.addressId;
            Observable<Boolean> listLinked2 = Observable.create(new Observable.OnSubscribe<Boolean>() {
                @Override
                public void call(final Subscriber<? super Boolean> subscriber) {
                    try {
                        linkedAddress = AddressService.getAddressById2(getActivity(), addrId);
                        subscriber.onNext(new Boolean(true));
                    } catch (Throwable e) {
                        subscriber.onError(e);
                    } finally {
                        subscriber.onCompleted();
                    }
                }
            });
            if(waitCallback != null)
                waitCallback.showWait(true);

            final Subscription subscription2 = listLinked2.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<Object>() {

                @Override
                public void onNext(final Object d) {
                    if(waitCallback != null)
                    {
                        waitCallback.showWait(false);
                        // The alias is taken only when waitCallback is non-null; otherwise
                        // addressAlias stays null and onCompleted shows the not-linked state.
                        if(linkedAddress != null)
                            addressAlias = linkedAddress.getAliasName();
                    }
                }

                @Override
                public void onCompleted() {
                    // Exceptions from these view updates are caught and ignored, leaving the
                    // address views as they were.
                    try {
                        // For a card linked to an address with alias "Home": the text shows Home,
                        // the unlink control and edit icon appear, and the link icon is hidden.
                        // With no alias, the text shows the no-address label and only the link
                        // icon is shown.
                        if(addressAlias != null)
                        {
                            ulinkAddress.setVisibility(View.VISIBLE);
                            addressView.setText(addressAlias);
                            editIcon.setVisibility(View.VISIBLE);
                            linkIcon.setVisibility(View.GONE);
                        }
                        else {
                            ulinkAddress.setVisibility(View.GONE);
                            addressView.setText(getActivity().getResources().getString(R.string.label_no_address_linked));
                            editIcon.setVisibility(View.GONE);
                            linkIcon.setVisibility(View.VISIBLE);
                        }
                    }
                    catch(Exception e)
                    {

                    }
                }

                @Override
                public void onError(Throwable e) {
                    if(waitCallback != null)
                        waitCallback.showWait(false);
                    // A failure to load the linked address is reported with the flag set to true,
                    // unlike the list load above.
                    UiUtils.handleError(getActivity(), e,  true);
                }
            }) ;
            subscriptions.add(subscription2);
        }

        // In onActivityCreated
        try {

            // Any exception in this block is caught and ignored, leaving the remaining card views
            // as inflated.
            alias.setText(this.cardData.aliasName);
            String maskedCardNum = ServiceApiClient.maskCardNumber(this.cardData.cardNumber) ;
            cardNum.setText(maskedCardNum);
            // The BIN is used when present and the full card number otherwise. The returned
            // network key picks the logo, and an unknown network clears the image.
            String cardType = CardNetwork.getCardType(this.cardData.bin != null? this.cardData.bin : this.cardData.cardNumber);

            if(cardType.equals("w.ds.pt.card_visa")) {
                imgCardType.setImageResource(R.drawable.card_icon_visa);
            } else if(cardType.equals("w.ds.pt.card_mastercard")) {
                imgCardType.setImageResource(R.drawable.card_icon_mastercard);
            } else if(cardType.equals("w.ds.pt.card_rupay")) {
                imgCardType.setImageResource(R.drawable.card_icon_rupay);
            } else {
                imgCardType.setImageBitmap(null);
            }
            // The expiry month and year are shown exactly as stored on the card.
            exp_mm.setText(this.cardData.expiryMonth);
            exp_yyyy.setText(this.cardData.expiryYear);
            cardName.setText(this.cardData.nameOnCard);
        }catch(Exception e) {
        }


    }

    /**
     * Loads the user preferences on the IO thread, then on the main thread sets primaryCardId and
     * colours the make-primary icon. It is called from onCreateView and again after each
     * make-primary change. Because it writes primaryCardId, its first result is what unlocks the
     * delete handler.
     */
    final void refreshPrimaryState() {
        Observable<Boolean> getListObservable = Observable.create(new Observable.OnSubscribe<Boolean>() {
            @Override
            public void call(final Subscriber<? super Boolean> subscriber) {
                try {
                    try {
                        // A failed load is swallowed here, so the previous preferences map is kept
                        // and onNext still runs with it instead of reaching onError.
                        preferences = UserPreferenceService2.getUserPreferences2(getActivity());
                    } catch (Exception e) {
                    }
                    subscriber.onNext(new Boolean(true));
                } catch (Throwable e) {
                    subscriber.onError(e);
                } finally {
                    subscriber.onCompleted();
                }
            }
        });
        if(waitCallback != null)
            waitCallback.showWait(true);

        final Subscription subscription = getListObservable
                .onBackpressureBuffer()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Object>() {

                    @Override
                    public void onNext(final Object d) {
                        if(waitCallback != null) {
                            waitCallback.showWait(false);
                        }
                        // After this line, primaryCardId is no longer the initial empty string
                        // unless the stored value is empty. It becomes null when the map is null
                        // or has no "defaultPaymentCard" key.
                        primaryCardId = preferences !=null? preferences.get("defaultPaymentCard") : null;
                        // For example, a stored "defaultPaymentCard" of "42" and a card id of "42"
                        // turn the icon green; any other id, null or "0" turns it dark grey.
                        if(primaryCardId != null && primaryCardId.equals(cardData.cardId)) {
                            makePrimary.setColorFilter(Color.argb(255, 0, 255, 0));
                        } else {
                            makePrimary.setColorFilter(Color.argb(255, 169, 169, 169));
                        }
                    }

                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        if(waitCallback != null)
                            waitCallback.showWait(false);
                        UiUtils.handleError(getActivity(), e,  true);
                    }
                }) ;
        subscriptions.add(subscription);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {

        // The fragment instance survives configuration changes, so fields such as rootView,
        // preferences and cardData keep their values.
        setRetainInstance(true);

        // An earlier root view is detached from its old parent before a new one is inflated in its
        // place.
        if(rootView != null) {
            ViewGroup parent = (ViewGroup)rootView.getParent();
            if(parent != null)
                parent.removeView(rootView);
        }
        try {
            // The manage_cards_var resource chooses the layout family, and the screen width in dp
            // chooses the small variant. For example, 480 px at density 1.5 is 320 dp, which picks
            // the small layout; 720 px at density 2 is 360 dp, which picks the normal one.
            int varNum = getResources().getInteger(R.integer.manage_cards_var);
            int screenWidth = UiUtils.pxToDp(getActivity(), UiUtils.getScreenWidth(getActivity()));
            if(varNum == 1) {
                if(screenWidth <= 320)
                    rootView = inflater.inflate(R.layout.fragment_card_v2_small, container, false);
                else
                    rootView = inflater.inflate(R.layout.fragment_card_v2, container, false);
            } else {
                if(screenWidth <= 320)
                    rootView = inflater.inflate(R.layout.fragment_card_v2a2_small, container, false);
                else
                    rootView = inflater.inflate(R.layout.fragment_card_v2a2, container, false);
            }

            ButterKnife.bind(this, rootView);
            // The address section is shown only under the same flag that makes onActivityCreated
            // load the addresses.
            if(RemoteConfigFlags.isBillingShippingAddressEnabled())
                addressLayout.setVisibility(View.VISIBLE);
            else
                addressLayout.setVisibility(View.GONE);
        } catch(InflateException e) {
            // Inflation errors are rethrown unchanged.
            throw e;
        }

        // waitCallback is assigned only after this call, so on a first creation the spinner is not
        // shown for this load unless the field was already set.
        refreshPrimaryState();
        if(waitCallback == null)
            waitCallback = (WaitView)getActivity();

        // Captured so the nested handlers can read this fragment's primaryCardId and cardData.
        final CardFragmentV2 fragment = CardFragmentV2.this;

        // A boolean resource decides whether the make-primary control exists at all.
        boolean manageCardsFavEnabled = getResources().getBoolean(R.bool.manage_cards_fav_enabled);
        if(!manageCardsFavEnabled) {
            makePrimary.setVisibility(View.GONE);
        } else {
            makePrimary.setVisibility(View.VISIBLE);
            makePrimary.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(cardData != null) {
                        java.lang.String cardId = cardData.cardId;
                        final FragmentActivity activity = CardFragmentV2.this.getActivity();
                        // The tap toggles: on the current primary card it clears the default, on
                        // any other card it makes this card the default.
                        if((primaryCardId != null) && primaryCardId.equals(cardId)) {
                            Observable<Boolean> removeDefaultRx = Observable.create(new Observable.OnSubscribe<Boolean>() {
                                @Override
                                public void call(final Subscriber<? super Boolean> subscriber) {
                                    try {
                                        // Uses the map cached by the last refresh rather than
                                        // fetching it again, and creates an empty map when none
                                        // was loaded.
                                        if(preferences == null) {
                                            preferences = new HashMap<String, String>() ;
                                        }
                                        // "0" is stored instead of removing the key, so the next
                                        // refresh reads "0" and no longer matches this card.
                                        preferences.put("defaultPaymentCard","0");
                                        UserPreferenceService2.saveUserPreferences(activity, preferences);
                                        subscriber.onNext(new Boolean(true));
                                    } catch (Throwable e) {
                                        subscriber.onError(e);
                                    } finally {
                                        subscriber.onCompleted();
                                    }
                                }
                            });
                            if(waitCallback != null)
                                waitCallback.showWait(true);

                            final Subscription subscription = removeDefaultRx.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<Object>() {

                                @Override
                                public void onNext(final Object d) {

                                    if(waitCallback != null)
                                        waitCallback.showWait(false);
                                    UiUtils.showLongToast(activity, getString(R.string.label_remove_card_primary));
                                    // The refresh re-reads the preferences so the icon and
                                    // primaryCardId match what was just saved.
                                    refreshPrimaryState();
                                }

                                @Override
                                public void onCompleted() {
                                }

                                @Override
                                public void onError(Throwable e) {
                                    if(waitCallback != null)
                                        waitCallback.showWait(false);
                                    UiUtils.handleError(activity, e,  false);
                                }
                            }) ;
                            subscriptions.add(subscription);
                        } else {
                            Observable<Boolean> getListObservable = Observable.create(new Observable.OnSubscribe<Boolean>() {
                                @Override
                                public void call(final Subscriber<? super Boolean> subscriber) {
                                    try {
                                        // The preferences are fetched again just before writing,
                                        // so other keys keep their latest values when the map is
                                        // saved.
                                        preferences = UserPreferenceService2.getUserPreferences2(activity);
                                        if(preferences == null) {
                                            preferences = new HashMap<String, String>() ;
                                        }
                                        java.lang.String cardId = fragment.cardData.cardId ;
                                        preferences.put("defaultPaymentCard",cardId);
                                        UserPreferenceService2.saveUserPreferences(activity, preferences);
                                        subscriber.onNext(new Boolean(true));
                                    } catch (Throwable e) {
                                        subscriber.onError(e);
                                    } finally {
                                        subscriber.onCompleted();
                                    }
                                }
                            });
                            if(waitCallback != null)
                                waitCallback.showWait(true);
                            final Subscription subscription = getListObservable.onBackpressureBuffer()
                                    .subscribeOn(Schedulers.io())
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe(new Observer<Object>() {

                                        @Override
                                        public void onNext(final Object d) {
                                            if(waitCallback != null) {
                                                waitCallback.showWait(false);
                                            }
                                            // The owner is notified right after the refresh
                                            // starts, not after it finishes.
                                            UiUtils.showLongToast(getActivity(), getString(R.string.label_card_primary));
                                            refreshPrimaryState();
                                            if(cardData.cardId!= null)
                                                new StringBuilder("Card Id = ").append(cardData.cardId);
                                            cardListener.onCardSelected(cardData.cardId);
                                            cardListener .onRefresh();
                                        }

                                        @Override
                                        public void onCompleted() {
                                        }

                                        @Override
                                        public void onError(Throwable e) {
                                            if(waitCallback != null)
                                                waitCallback.showWait(false);
                                            UiUtils.handleError(activity, e,  false);
                                        }
                                    }) ;
                            subscriptions.add(subscription);
                        }
                    }
                }
            }) ;
        }

        // what should we do when delete is clicked
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final QCOCardData data = fragment.cardData;
                if(data != null) {
                    // IF this is the primary card then the card can't be deleted.
                    java.lang.String cardId = data.cardId ;
                    if("".equals(fragment.primaryCardId))
                        return;
                    // A null primaryCardId, meaning no stored default, falls through to the
                    // confirmation, so the card can be deleted.
                    if((fragment.primaryCardId != null) && fragment.primaryCardId.equals(cardId)) {
                        UiUtils.showLongToast(fragment.getContext(), fragment.getString(R.string.label_can_not_delete_primary_card));
                        return;
                    } else {
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(fragment.getActivity());

                        // setCancelable(false) means only the Yes and No buttons close the dialog.
                        alertDialogBuilder.setMessage(fragment.getActivity().getString(R.string.confirm_delete))
                                .setCancelable(false)
                                .setPositiveButton(fragment.getActivity().getString(com.telrovan.R.string.label_yes), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        final Activity activity = fragment.getActivity();
                                        Observable<Boolean> deleteObservable = Observable.create(new Observable.OnSubscribe<Boolean>() {
                                            @Override
                                            public void call(final Subscriber<? super Boolean> subscriber) {
                                                try {
                                                    // The boolean result from deleteCard becomes the
                                                    // emitted item: false leads to the error toast in
                                                    // onNext, and a thrown exception leads to onError.
                                                    boolean result = CardRepository.deleteCard(activity, data);
                                                    subscriber.onNext(new Boolean(result));
                                                } catch (Throwable e) {
                                                    subscriber.onError(e);
                                                } finally {
                                                    subscriber.onCompleted();
                                                }
                                            }
                                        });
                                        if(waitCallback != null)
                                            waitCallback.showWait(true);
                                        final Subscription subscription = deleteObservable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<Object>() {

                                            @Override
                                            public void onNext(final Object d) {
                                                if(waitCallback != null)
                                                    waitCallback.showWait(false);
                                                if(!Boolean.TRUE.equals(d)) {
                                                    UiUtils.showErrorToast(activity, activity.getResources().getString(com.telrovan.R.string.error_generic_try_after_st));
                                                    return;
                                                }
                                                UiUtils.showLongToast(activity, fragment.getString(R.string.label_card_deleted));
                                                // After a successful delete, the owner receives
                                                // "last" as the selected card and is then asked to
                                                // refresh.
                                                cardListener.onCardSelected("last");
                                                cardListener .onRefresh() ;
                                            }

                                            @Override
                                            public void onCompleted() {
                                            }

                                            @Override
                                            public void onError(Throwable e) {
                                            if(waitCallback != null)
                                                waitCallback.showWait(false);
                                            UiUtils.handleError(activity, e,  false);
                                            }
                                        });
                                        subscriptions.add(subscription);
                                    }
                                })
                                .setNegativeButton(fragment.getActivity().getString(com.telrovan.R.string.label_no), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        if(dialog != null)
                                            try {
                                                // dismiss can throw IllegalArgumentException when
                                                // the dialog's window is no longer attached; that
                                                // case is ignored.
                                                dialog.dismiss();
                                            } catch(IllegalArgumentException e) {
                                            }
                                    }
                                });
                        AlertDialog alert = alertDialogBuilder.create();
                        try {
                            // If the dialog cannot be shown, for example while the host is
                            // finishing, the error is sent to Bugsnag instead of crashing.
                            alert.show();
                        }catch(Throwable e) {
                            Bugsnag.notify(e);
                        }
                    }
                }
            }
        }) ;

        if(addCard != null) {
            addCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (cardListener != null) {
                        // The add icon hands control to the owner through onNoCards, which must
                        // start the add-card flow.
                        cardListener.onNoCards();
                    }
                }
            });
        }

        // Layouts with editOptionsView hide or show the whole group; otherwise the two icons are
        // toggled directly. With editable true makePrimary is shown again only when the favourite
        // flag is on.
        if(!editable) {

            if(editOptionsView != null)
                editOptionsView.setVisibility(View.GONE);
            else {
                makePrimary.setVisibility(View.GONE);
                delete.setVisibility(View.GONE);
            }
        } else {
            if(editOptionsView != null)
                editOptionsView.setVisibility(View.VISIBLE);
            else {
                if(manageCardsFavEnabled)
                    makePrimary.setVisibility(View.VISIBLE);
                delete.setVisibility(View.VISIBLE);
            }
        }
        addressView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Details open only when a linked address is known. Request code 193 is not
                // handled in onActivityResult, so what that screen returns is ignored here.
                if(addressAlias != null)
                {
                    Intent intent = new Intent(getActivity(), ViewAddressActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("FROM_CARD_ACTIVITY", true);
                    bundle.putSerializable("ADDRESS", linkedAddress);
                    intent.putExtra("bundle", bundle);
                    startActivityForResult(intent, 193);
                }
            }
        });
        linkAddress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ListAllAddressActivity.class);
                // Opens the address list in selection mode without the delete icon; the choice
                // comes back to onActivityResult under request code 110.
                intent.putExtra("HIDE_DELETE_ICON", true);
                intent.putExtra("SELECT_ADDRESS", true);
                startActivityForResult(intent, 110);
            }
        });
        return rootView ;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK from the address picker, request code 110, is acted on; other results
        // and request codes do nothing.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 110:
                    // Exceptions while reading the extras or setting up the link call are caught
                    // and ignored.
                    try {
                        if (null != data && null != data.getExtras()) {
                            boolean addressSelected = data.getExtras().getBoolean("address_selected");
                            if(addressSelected){
                                // The position defaults to -1 when absent. Any position outside
                                // addressList throws inside the background call and is handled in
                                // onError.
                                final int position = data.getExtras().getInt("position", -1);
                                Observable<Boolean> linkFunc = Observable.create(new Observable.OnSubscribe<Boolean>() {
                                    @Override
                                    public void call(final Subscriber<? super Boolean> subscriber) {
                                        try {
                                            // CardFragmentV2.this is needed because the resultCode
                                            // parameter of this method hides the field that onNext
                                            // reads.
                                            CardFragmentV2.this.resultCode = AddressService.linkAddressToCard(getActivity(), cardData.cardId, addressList.get(position).getAddressId());
                                            new StringBuilder("result= ").append(CardFragmentV2.this.resultCode);
                                            subscriber.onNext(new Boolean(true));
                                        } catch (Throwable e) {
                                            subscriber.onError(e);
                                        } finally {
                                            subscriber.onCompleted();
                                        }
                                    }
                                });
                                if(waitCallback != null)
                                    waitCallback.showWait(true);
                                final Subscription subscription = linkFunc.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<Object>() {
                                    @Override
                                    public void onNext(final Object d) {
                                        if(waitCallback != null)
                                        {
                                            waitCallback.showWait(false);
                                        }
                                        if(CardFragmentV2.this.resultCode == 1)
                                            UiUtils.showLongToast(getActivity(), getActivity().getResources().getString(R.string.label_address_linked));
                                        else
                                            UiUtils.showErrorToast(getActivity(), getActivity().getResources().getString(com.telrovan.R.string.error_generic_try_after_st));
                                    }

                                    @Override
                                    public void onCompleted() {
                                        // The owner is asked to refresh after onNext has shown the
                                        // outcome, whether the link succeeded or not.
                                        cardListener .onRefresh();
                                    }

                                    @Override
                                    public void onError(Throwable e) {
                                        if(waitCallback != null)
                                            waitCallback.showWait(false);
                                        UiUtils.handleError(getActivity(), e, true);
                                        // A failed link reports the error and then closes the host
                                        // activity, the same as a failed unlink.
                                        getActivity().finish();
                                    }
                                });
                                subscriptions.add(subscription);
                            }
                        }
                    } catch (Exception e) {
                    }
                    break;
            }
        }
    }
}
