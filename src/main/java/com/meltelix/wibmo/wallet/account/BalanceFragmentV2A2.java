/*
 * Shows the wallet balance and a flippable front and back view of the first linked card, loading
 * both from the server when the session has no card or the history cache is flagged fresh.
 * refreshData chooses between drawing from UserSession at once and running loadCardFromServer on
 * an io thread, whose result reaches updateBalanceText and bindCardViews on the main thread.
 * bindCardViews builds the card views once per inflated view, marked by a tag on the flipper, and
 * wires flipping, copying the card number and the lock or unlock control on the back. All
 * background work shares one CompositeSubscription that is cleared when the view is destroyed, and
 * a PreventDoubleClick guard blocks the lock control until a request ends.
 */
package com.meltelix.wibmo.wallet.account;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.Subscription;
import rx.schedulers.Schedulers;
import rx.android.schedulers.AndroidSchedulers;
import rx.subscriptions.CompositeSubscription;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.bugsnag.android.Bugsnag;
import com.meltelix.wibmo.core.Credentials;
import com.meltelix.wibmo.core.UserSession;
import com.meltelix.wibmo.core.WibmoApi;
import com.meltelix.wibmo.core.android.UiUtils;
import com.meltelix.wibmo.core.android.WaitView;
import com.meltelix.wibmo.core.android.animation.AnimationFactory;
import com.meltelix.wibmo.core.android.image.BankLogoHelper;
import com.meltelix.wibmo.core.android.util.ClipboardUtil;
import com.meltelix.wibmo.core.android.util.NotificationUtil;
import com.meltelix.wibmo.hdfc.R;
import com.meltelix.wibmo.util.PreventDoubleClick;
import com.meltelix.wibmo.wallet.CardDetails;

import java.util.concurrent.TimeUnit;


public class BalanceFragmentV2A2 extends Fragment {

    /**
     * Layout inflated in onCreateView; the balance text, card containers and flipper are looked up
     * in it.
     */
    private View rootView;
    /**
     * Set only when the host activity implements WaitView, so each showWait call below is guarded
     * by a null check.
     */
    WaitView progressHost;
    /**
     * First entry of the session's linked-card list, or null while none is known; written in
     * onCreateView and by the background task in loadCardFromServer, and read by the card views
     * and the lock control.
     */
    private Credentials linkedCard = null;
    /**
     * Back face of the card, set by bindCardViews; updateHotlistButton reads its label and icon,
     * so it needs a card to have been built first.
     */
    private View cardBackView = null;
    /**
     * Set when a server fetch still returns no linked cards; bindCardViews then shows the
     * add-money toast instead of a card.
     */
    private boolean linkPending;
    private Activity activity;
    private Context context;
    private LayoutInflater inflater;
    /**
     * Static, so it keeps the ClipboardClearThread from the latest long-press across fragment
     * instances; each long-press replaces it.
     */
    private static ClipboardClearThread clearClipboardTask;
    /**
     * Holds the card load, lock requests and flip hint; onDestroyView clears it, which
     * unsubscribes them while leaving the composite usable for the next view.
     */
    CompositeSubscription subscriptions = new CompositeSubscription();
    /**
     * Gates the lock control; changeCardLock's callbacks reset it when a request ends, and
     * onDestroyView resets it so a new view starts unblocked.
     */
    final PreventDoubleClick clickGuard = new PreventDoubleClick();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        activity = getActivity();
        // Application context, used to bind the card back and to post the card notification.
        context = activity.getApplicationContext();
        this.inflater = inflater;
        rootView = inflater.inflate(R.layout.fragment_wallet_account_balance_v2a2, container, false);
        if(activity!=null && activity instanceof WaitView) {
            progressHost = (WaitView) activity;
        }
        cardFlipper = (ViewAnimator) rootView.findViewById(R.id.pccards_view_flipper);

        // Only the first entry of the linked-card list is used as the card. A null list leaves the
        // card unset, so refreshData loads it from the server.
        if(UserSession.getLinkedCards()!=null) {
            linkedCard = UserSession.getLinkedCards().get(0);
        } else {
            linkedCard = null;
        }

        return rootView;
    }

    /**
     * Holds the card front and back; a non-null tag means bindCardViews has already built the card
     * for this view.
     */
    ViewAnimator cardFlipper;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Draws the balance already in the session before refreshData may start a server load;
        // with no account number this call closes the host activity.
        updateBalanceText();
        refreshData();
    }

    @Override
    public void onDestroyView() {
        // Stops pending callbacks so none of them update views of the destroyed layout.
        subscriptions.clear();
        // Re-enables the lock control in case a request was cut off before its callback could
        // reset the guard.
        clickGuard.reset();
        super.onDestroyView();
    }

    private void updateBalanceText() {
        // The currency text is shown as the currency label and the available balance as the
        // amount. If the text equals currency_rs_text it is shown as the symbol, e.g. the symbol followed by "
        // 150.00". "NA" is shown bare, and a missing value shows "...". With no account number, the
        // host activity is closed.
        if (UserSession.getPcAccountNumber2() != null) {
            TextView balanceText = (TextView)rootView.findViewById(R.id.balance_value);
            if ((UserSession.getCurrencyText() != null) && (UserSession.getAvailableBalance() != null)) {
                if (!"NA".equals(UserSession.getAvailableBalance()))
                {
                    if (getString(R.string.currency_rs_text).equals(UserSession.getCurrencyText())) {
                        balanceText.setText(getString(R.string.currency_rs_symbol)+" " + UserSession.getAvailableBalance());
                    } else {
                        balanceText.setText(UserSession.getCurrencyText()+" " + UserSession.getAvailableBalance());
                    }
                }
                else
                {
                    balanceText.setText(UserSession.getAvailableBalance());
                }
            }
            else
            {
                balanceText.setText("...");
            }
        } else {
            // getActivity returns null once the fragment is detached, so finish is skipped then.
            if (getActivity() != null) {
                getActivity().finish();
            }
        }
    }

    /**
     * Consumes the fresh-history flag and forces a server load when it was set; otherwise loads
     * from the server only if no card is known, and else redraws from the session straight away.
     */
    public final void refreshData() {
        if(UserSession.isHistoryCacheFresh()) {
            // Cleared before loading, so a failed load is not retried by the next refresh; with a
            // card already known that refresh redraws cached data.
            UserSession.setHistoryCacheFresh(false);
            loadCardFromServer();
        } else {
            if (linkedCard == null) {
                loadCardFromServer();
            } else {
                // If the card was built before, the flipper tag makes bindCardViews skip, so only
                // the balance text changes.
                updateBalanceText();
                bindCardViews();
            }
        }
    }

    /**
     * Runs the blocking calls on an io thread: the balance is fetched on every call, the linked
     * cards only when the session has none, and the first card is stored in linkedCard; results
     * are drawn on the main thread.
     */
    private void loadCardFromServer() {
        // Captured when the load starts; it is passed to the balance fetch and to the error
        // handler.
        final Activity activity = getActivity();
        Observable<Boolean> observable = Observable.create(new Observable.OnSubscribe<Boolean>(){
            @Override
            public final void call(Subscriber<? super Boolean> observer) {
                try {
                    WibmoApi.fetchAccountBalance(activity);
                    if (UserSession.getLinkedCards() == null)
                    {
                        WibmoApi.fetchLinkedCards(getActivity(), true);
                        if(UserSession.getLinkedCards()!=null) {
                            linkedCard = UserSession.getLinkedCards().get(0);
                        } else {
                            linkedCard = null;
                            // With still no card after the fetch, this flag makes bindCardViews
                            // show the add-money toast.
                            linkPending = true;
                        }
                    }
                    else
                    {
                        // A card already chosen is kept, so a forced refresh does not replace it
                        // with the list's first entry.
                        if (linkedCard == null)
                        {
                            linkedCard = UserSession.getLinkedCards().get(0);
                        }
                    }
                    // The subscriber ignores this value; onNext only signals that the fetches
                    // finished without throwing.
                    observer.onNext(new Boolean(true));
                } catch (Throwable e) {
                    // Any failure, from the balance or the card fetch, goes to onError, which
                    // hides the wait view and reports through UiUtils.handleError.
                    observer.onError(e);
                } finally {
                    observer.onCompleted();
                }
            }
        });

        // Shown on the calling thread before subscribing and hidden in both onNext and onError.
        if (progressHost != null)  {
            progressHost.showWait(true);
        }

        // subscribeOn keeps the network calls off the main thread; observeOn brings the callbacks
        // back to it because they touch views.
        Subscription subscription = observable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<Boolean>() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
                if (progressHost != null)  progressHost.showWait(false);
                UiUtils.handleError(activity, e, true, false);
            }

            @Override
            public void onNext(Boolean success) {
                if (progressHost != null)  progressHost.showWait(false);
                updateBalanceText();
                bindCardViews();
            }
        });

        subscriptions.add(subscription);
    }

    /**
     * Interval subscription of the flip hint, kept in a field so its own onNext can stop it after
     * the second flip.
     */
    Subscription flipSubscription = null;

    /**
     * Builds the card front and back once per view from linkedCard; with no card it only shows the
     * add-money toast when a server fetch found none.
     */
    private void bindCardViews() {
        // The tag is set only after a successful build, so later calls do not add a second copy of
        // the card views to the containers.
        if (cardFlipper.getTag() == null) {
            LinearLayout cardContainer = (LinearLayout)rootView.findViewById(R.id.pccards_cardview);
            LinearLayout cardContainemBack = (LinearLayout)rootView.findViewById(R.id.pccards_cardview_back);
            if (linkedCard != null) {
                CardDetails cardDetails = new CardDetails();
                cardDetails.pan = linkedCard.cardNumber;
                // Expiry is the expiry month followed by the expiry year minus its first two characters. For
                // example, month "AB" and year "WXYZ" give "ABYZ".
                cardDetails.expiry = linkedCard.expiryMonth + linkedCard.expiryYear.substring(2);
                cardDetails.cvv2 = linkedCard.cvv2;
                // Holder names of 20 or more characters are cut to the first 19; for example a
                // 25-character name keeps characters 0 to 18, while a 19-character name is kept
                // whole.
                if (UserSession.getFullName(getActivity())!=null) {
                    if (UserSession.getFullName(getActivity()).length()<20) {
                        cardDetails.holderName = UserSession.getFullName(getActivity());
                    } else {
                        cardDetails.holderName = UserSession.getFullName(getActivity()).substring(0, 19);
                    }
                } else {
                    cardDetails.holderName = "";
                }
                cardDetails.showQr = false;
                cardDetails.isPrimary = true;

                View cardView = null;
                // Screen width in dp picks the layouts: 320 dp or less uses the small card front
                // and back, anything wider the regular ones.
                int dp = UiUtils.pxToDp(activity, UiUtils.getScreenWidth(activity));

                if (dp<=320) {
                    cardView = inflater.inflate(R.layout.view_card_front_small, cardContainer, false);
                } else {
                    cardView = inflater.inflate(R.layout.view_card_front, cardContainer, false);
                }
                RelativeLayout carddisplay_rl = (RelativeLayout)cardView.findViewById(R.id.carddisplay_rl);
                BankLogoHelper.loadCardBackground(activity, carddisplay_rl);
                cardDetails.bindCardFront(cardView);
                // Tapping the front, the back or the flipper itself runs the same right-to-left
                // flip.
                cardView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AnimationFactory.flipTransition(cardFlipper, AnimationFactory.FlipDirection.RIGHT_LEFT);
                    }
                });
                cardContainer.addView(cardView);

                TextView cardText = (TextView)cardView.findViewById(R.id.carddisplay_card);
                // Returning true consumes the long press, so the short-tap toast below does not
                // fire as well.
                cardText.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        ClipboardUtil.copyToClipboard(activity, getString(R.string.label_card_number), linkedCard.cardNumber);
                        UiUtils.showLongToast(activity, getString(R.string.label_clipboard_card_copied));
                        try {
                            // A failure to post the notification is only reported to Bugsnag, so
                            // the clipboard clear still starts.
                            NotificationUtil.showCardNotification(context, getString(R.string.label_clipboard_card_copied), linkedCard.cvv2,
                            linkedCard.expiryMonth+"/"+linkedCard.expiryYear, linkedCard.cardNumber);
                        } catch (Exception e) {
                            Bugsnag.notify(e);
                        }
                        // Each long press stores a new thread with the application context in the
                        // static field and starts it.
                        clearClipboardTask = new ClipboardClearThread();
                        clearClipboardTask.context = getActivity().getApplicationContext();
                        clearClipboardTask.start();
                        return true;
                    }
                });
                // A short tap only shows the clipboard help toast; copying needs a long press.
                cardText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        UiUtils.showShortToast(activity, getString(R.string.clipboard_help));
                    }
                });

                cardDetails.showCancel = false;

                if (dp<=320) {
                    cardBackView = inflater.inflate(R.layout.view_card_back_small, cardContainemBack, false);
                } else {
                    cardBackView = inflater.inflate(R.layout.view_card_back, cardContainemBack, false);
                }
                RelativeLayout carddisplay_rl_back = (RelativeLayout)cardBackView.findViewById(R.id.cardback_rl);
                BankLogoHelper.setCardBackground(activity, carddisplay_rl_back);
                cardDetails.bindCardBack(context, cardBackView);
                cardBackView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AnimationFactory.flipTransition(cardFlipper, AnimationFactory.FlipDirection.RIGHT_LEFT);
                    }
                });
                cardContainemBack.addView(cardBackView);
                cardFlipper.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AnimationFactory.flipTransition(cardFlipper, AnimationFactory.FlipDirection.RIGHT_LEFT);
                    }
                });
                final TextView hotlistText = (TextView)cardBackView.findViewById(R.id.cardback_hotlist_text);
                ((TextView)cardBackView.findViewById(R.id.cardback_hotlist_area)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // A request starts only when clickGuard.check passes; changeCardLock's
                        // callbacks reset the guard.
                        if (clickGuard.check(getActivity())) {
                            Resources recsRc = getActivity().getResources();
                            // The action is chosen from the label shown, compared ignoring case
                            // with the lock and unlock strings; a label that matches neither
                            // starts no request.
                            if (hotlistText.getText().toString().equalsIgnoreCase(recsRc.getString(R.string.label_lock_card))) {
                                changeCardLock("lock");
                            } else if (hotlistText.getText().toString().equalsIgnoreCase(recsRc.getString(R.string.label_unlock_card))) {
                                changeCardLock("unlock");
                            }
                        }
                    }
                });
                // Sets the lock label and icon from linkedCard.status now that cardBackView
                // exists.
                updateHotlistButton();

                TextView theTextView = (TextView)rootView.findViewById(R.id.balance_card);
                // Uses the raw currency text with no symbol swap, unlike balance_value; the null
                // check lets a layout without a balance_card view work.
                if (theTextView != null) theTextView.setText(UserSession.getCurrencyText() + " " + UserSession.getAvailableBalance());
                LinearLayout bl = (LinearLayout)rootView.findViewById(R.id.balance_ll);
                bl.setVisibility(View.VISIBLE);
                // Marks the build done only on this path, so the no-card path leaves the tag null
                // and a later call can still build the card.
                cardFlipper.setTag("updated");
                if (!UserSession.getCardFlipShownOnce(activity)) {
                    // Flip the card over and back again as a hint
                    final FragmentActivity activity = getActivity();
                    // interval emits 0, 1, 2 and so on, one a second starting after the first
                    // second; tick 0 does nothing, tick 1 flips the card and tick 2 flips it
                    // again, so the hint ends about three seconds after the build.
                    flipSubscription = Observable.interval(1, TimeUnit.SECONDS).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new Observer<Long>() {
                                @Override
                                public void onCompleted() {
                                }

                                @Override
                                public void onError(Throwable e) {
                                    UiUtils.handleError(activity, e, true);
                                }

                                @Override
                                public void onNext(Long aLong) {
                                    if (aLong==1) {
                                        AnimationFactory.flipTransition(cardFlipper, AnimationFactory.FlipDirection.RIGHT_LEFT);
                                    } else if (aLong==2) {
                                        // After the second flip the interval is taken out of the
                                        // composite and stopped, so no further ticks arrive.
                                        AnimationFactory.flipTransition(cardFlipper, AnimationFactory.FlipDirection.RIGHT_LEFT);
                                        subscriptions.remove(flipSubscription);
                                        flipSubscription.unsubscribe();
                                    }
                                }
                            });
                    subscriptions.add(flipSubscription);
                }
            } else {
                // The toast shows only after a server fetch found no linked card and the account
                // number is still set.
                if (linkPending) {
                    if (UserSession.getPcAccountNumber2() != null) {
                        UiUtils.showLongToast(getActivity(), getString(R.string.label_add_money_to_wallet_get_card));
                    }
                }
            }
        }
    }

    /**
     * Sends a lock or unlock request on an io thread, then on the main thread hides the wait view,
     * redraws the lock control from linkedCard.status and resets the click guard. A cardAction
     * other than "lock" or "unlock" sends no request and emits false.
     */
    private void changeCardLock(final String cardAction) {
        final FragmentActivity activity = getActivity();
        Observable<Boolean> observable = Observable.create(new Observable.OnSubscribe<Boolean>(){
            @Override
            public final void call(Subscriber<? super Boolean> observer) {
                boolean actionResult = false;
                try {
                    if (cardAction.equals("lock")) {
                        UiUtils.showLongToast(getActivity(), getString(R.string.label_locking_card));
                        // The lock branch passes true to blockUnblockCards; the unlock branch
                        // passes false.
                        actionResult = WibmoApi.blockUnblockCards(getActivity(), true);
                        // The success toast appears only when the call returns true; a false
                        // result still reaches onNext.
                        if (actionResult) {
                            UiUtils.showLongToast(getActivity(), getString(R.string.label_card_locked));
                        }
                    } else if (cardAction.equals("unlock")){
                        UiUtils.showLongToast(getActivity(), getString(R.string.label_unlocking_wait));
                        actionResult = WibmoApi.blockUnblockCards(getActivity(), false);
                        if (actionResult) {
                            UiUtils.showLongToast(getActivity(), getString(R.string.label_card_unlocked));
                        }
                    }
                    // The emitted result is not read by onNext, which redraws and resets the guard
                    // either way.
                    observer.onNext(new Boolean(actionResult));
                } catch (Throwable e) {
                    observer.onError(e);
                } finally {
                    observer.onCompleted();
                }
            }
        });
        if (progressHost != null)  {
            progressHost.showWait(true);
        }
        Subscription subscription = observable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<Boolean>() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
                if (progressHost != null)  progressHost.showWait(false);
                UiUtils.handleError(activity, e, true);
                // Reset on failure as well as success, so the control can be used again after any
                // outcome.
                clickGuard.reset();
            }

            @Override
            public void onNext(Boolean success) {
                if (progressHost != null)  progressHost.showWait(false);
                updateHotlistButton();
                clickGuard.reset();
            }
        });
        subscriptions.add(subscription);
    }

    /**
     * Maps linkedCard.status to the lock control on the card back: 2 gives the unlock label and
     * accounts icon, 1 the lock label and secure icon, and any other value the blocked label with
     * the secure icon. Needs cardBackView and linkedCard set, as after bindCardViews has built a
     * card.
     */
    final void updateHotlistButton() {
        TextView hotlistText = (TextView)cardBackView.findViewById(R.id.cardback_hotlist_text);
        ImageView icon = (ImageView)cardBackView.findViewById(R.id.cardback_hotlist_icon);
        if (linkedCard.status == 2) {
            hotlistText.setText(getString(R.string.label_unlock_card));
            icon.setImageResource(R.drawable.device_access_accounts_dark);
        } else if (linkedCard.status == 1){
            hotlistText.setText(R.string.label_lock_card);
            icon.setImageResource(R.drawable.device_access_secure);
        } else {
            hotlistText.setText(R.string.label_card_blocked);
            icon.setImageResource(R.drawable.device_access_secure);
        }
    }
}
