/*
 * Shows the user's first linked card as a flippable view, with number, expiry and holder name on
 * the front, and cvv2 plus a lock or unlock control on the back, together with the wallet balance.
 * onCreateView takes the first card from UserSession and builds the view at once when that card
 * has a cvv2. Otherwise refresh fetches the linked cards on an io thread and calls buildCardView
 * on the main thread. A tag on rootView makes buildCardView add the card views only once. Each
 * background task (refresh, lock or unlock, balance fetch, first-time flip timer) is added to one
 * CompositeSubscription that onDestroy cancels. When opened from the dashboard, a continue button
 * returns the card to the calling activity as its result.
 */
package com.meltelix.wibmo.wallet.account;

import rx.schedulers.Schedulers;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.bugsnag.android.Bugsnag;
import com.meltelix.wibmo.core.CardNetwork;
import com.meltelix.wibmo.core.Credentials;
import com.meltelix.wibmo.core.CoreHelper;
import com.meltelix.wibmo.core.ServiceApiClient;
import com.meltelix.wibmo.core.UserSession;
import com.meltelix.wibmo.core.WibmoApi;
import com.meltelix.wibmo.core.android.UiUtils;
import com.meltelix.wibmo.core.android.WaitView;
import com.meltelix.wibmo.core.android.animation.AnimationFactory;
import com.meltelix.wibmo.core.android.image.BankLogoHelper;
import com.meltelix.wibmo.core.android.util.ClipboardUtil;
import com.meltelix.wibmo.core.android.util.NotificationUtil;
import com.meltelix.wibmo.hdfc.R;
import com.meltelix.wibmo.setting.pref.AppPreferenceUtils;
import com.meltelix.wibmo.util.PreventDoubleClick;
import com.meltelix.wibmo.wallet.CardDetails;
import com.meltelix.wibmo.wallet.cards.CardActionListener;

import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.subscriptions.CompositeSubscription;

/**
 * Virtual card is displayed in this fragment.
 */
public class CardFragment extends Fragment {

  /**
   * Set in onCreateView; refresh's background work reads or fetches linked cards only when this is
   * non-null.
   */
  Activity activity;
  /**
   * First entry of UserSession's linked-card list. buildCardView, copyCardDetails,
   * updateHotlistButton and the continue handler all read it.
   */
  Credentials card = null;
  private View rootView = null;
  ViewAnimator flipper;
  private LayoutInflater inflater;
  private ViewGroup container;

  /**
   * Set by refresh when the session still has no linked-card list after fetching; buildCardView
   * then takes its no-card branch.
   */
  boolean needsAddMoney = false;
  /**
   * Guards refresh against a second run while one is in flight. It is written on the main thread
   * in refresh and in both result callbacks.
   */
  volatile boolean refreshing = false;
  /**
   * Static so stopClipboardThread can reach the thread started by the latest copy from any
   * instance; each copy replaces it.
   */
  private static ClipboardClearThread clipboardThread;
  /**
   * Inflated by buildCardView; updateHotlistButton looks up its views here, so it can only run
   * after the back side is built.
   */
  private View cardBackView = null;


  /**
   * Amount the continue button checks against the available balance.
   */
  public double amount;
  private Button continueButton;
  /**
   * Dashboard mode: onCreateView calls refresh, no waiting indicator is shown during refresh, and
   * the continue button replaces the header note and cvv2 help.
   */
  public boolean fromDashboard = false;
  private TextView headerNoteView;
  private TextView noCardTextView;
  private View cvv2HelpView;
  private Context appContext;
  private ImageView adImageView = null;
  private boolean loaded = false;
  /**
   * Notified through onNoCards when dashboard mode finds no card; it must be set before that case
   * can occur.
   */
  public CardActionListener cardManager;

  /**
   * Holds every Rx task this fragment starts, so onDestroy can cancel them together.
   */
  CompositeSubscription subscriptions = new CompositeSubscription();
  /**
   * Accepts one lock/unlock tap at a time; the blockUnblockCards callbacks reset it.
   */
  final PreventDoubleClick clickGuard = new PreventDoubleClick();
  /**
   * Kept in a field so the timer can remove and cancel itself from inside its own onNext.
   */
  Subscription timerSubscription = null;

  public final void refresh() {

    // A call made while a refresh is running is ignored. The flag is cleared in onNext or onError,
    // not in onCompleted.
    if (refreshing == false) {
      refreshing = true;

      final Activity currentActivity = getActivity();
      // Work runs on a background scheduler and builds the card view on the main thread. If the
      // linked-card list is missing, or its first entry has no cvv2, the linked cards are fetched
      // again. If there is still no list afterwards, needsAddMoney is set so buildCardView takes
      // the no-card path.
      Observable<Boolean> networkCall = Observable.create(new Observable.OnSubscribe<Boolean>() {
        @Override
        public final void call(Subscriber<? super Boolean> subscriber) {

            // onCompleted is sent from finally on both paths, and the observer's onCompleted is
            // empty, so the visible work happens in onNext or onError.
            try {

              if (activity != null) {
                // get(0) expects a non-empty list; an empty list throws here, and the exception
                // reaches onError.
                if (UserSession.getLinkedCards() == null || UserSession.getLinkedCards().get(0).cvv2 == null) {
                  WibmoApi.fetchLinkedCards(activity, true);
                  if (UserSession.getLinkedCards() != null) {
                    card = UserSession.getLinkedCards().get(0);
                  } else {
                    card = null;
                    needsAddMoney = true;
                  }
                } else if (card == null) {
                  card = UserSession.getLinkedCards().get(0);
                }
              }

              subscriber.onNext(true);
            }
            catch (Throwable e) {

              subscriber.onError(e);
            }
            finally {
              subscriber.onCompleted();
            }

        }
      });


      // The same fromDashboard test gates both stopping calls below, so each start is paired with
      // one stop.
      if (fromDashboard == false) {
        setWaiting(true);
      }

      // Work runs on the io scheduler and results are observed on the main thread, so
      // buildCardView touches views on the UI thread.
      Subscription rxRequest = networkCall.onBackpressureBuffer()
              .subscribeOn(Schedulers.io())
              .observeOn(AndroidSchedulers.mainThread())
              .subscribe(new Observer<Object>() {

                @Override
                public final void onCompleted() {

                }

                @Override
                public final void onError(Throwable e) {
                  refreshing = false;
                  if (fromDashboard == false) {
                    setWaiting(false);
                  }

                  UiUtils.handleError(currentActivity, e, true);
                }

                @Override
                public final void onNext(Object isOKObject) {

                  refreshing = false;
                  if (fromDashboard == false) {
                    setWaiting(false);
                  }


                  buildCardView();

                }

              });

      // Registered so onDestroy can cancel a refresh that is still running.
      subscriptions.add(rxRequest);

    }

  }

  @Override
  public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                                 final Bundle savedInstanceState) {
    // Kept because buildCardView inflates the card layouts later, possibly from the refresh
    // callback after this method has returned.
    this.inflater = inflater;
    this.container = container;

    // FLAG_SECURE blocks screenshots and screen recording of the window unless the capture
    // preference is on.
    if (!AppPreferenceUtils.isScreenCapturingEnabled(getActivity())) {
      getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
              WindowManager.LayoutParams.FLAG_SECURE);
    }
    rootView = inflater.inflate(R.layout.fragment_wallet_wibmocard, container, false);

    // Keeps this fragment instance, and with it card, fromDashboard and amount, across
    // configuration changes.
    setRetainInstance(true);
    flipper = (ViewAnimator) rootView.findViewById(R.id.pccards_view_flipper);

    adImageView = (ImageView) rootView.findViewById(R.id.ad_img);
    continueButton = (Button) rootView.findViewById(R.id.continue_btn);
    headerNoteView = (TextView) rootView.findViewById(R.id.headerNote);
    noCardTextView = (TextView) rootView.findViewById(R.id.noCardText);
    appContext = getActivity().getApplicationContext();
    cvv2HelpView = rootView.findViewById(R.id.cvv2_help);

    UiUtils.styleButton(getActivity(), continueButton);

    if (UserSession.getLinkedCards() != null) {
      card = UserSession.getLinkedCards().get(0);
    } else {
      card = null;
    }

    activity = getActivity();

    // With no host activity, no view is returned.
    if (activity == null) {
      return null;
    }

    if (fromDashboard == true) {
      // The refresh is asynchronous, so the buildCardView call below may run first; the tag check
      // inside buildCardView stops the second call from adding the views again.
      refresh();
    }

    // The card view is built only when the first entry has a cvv2. Otherwise the bare layout
    // is returned and a refresh may fill it in later.
    if (card != null && card.cvv2 != null) {
      return buildCardView();
    } else {
      return rootView;
    }
  }


  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setHasOptionsMenu(true);
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
  {
    inflater.inflate(R.menu.card_fragment_menu, menu);
    super.onCreateOptionsMenu(menu, inflater);
  }

  @SuppressWarnings("ResourceType")
  @Override
  public boolean onOptionsItemSelected(MenuItem menuItem) {
    boolean handled = true;
    int itemId = menuItem.getItemId();
    // Any exception from copying is swallowed, and the item still counts as handled.
    if (itemId == R.id.menu_copy_clip) {
      try {
        copyCardDetails(appContext);
      } catch (Exception e) {

      }

    } else {
      handled = super.onOptionsItemSelected(menuItem);
    }
    return handled;
  }

  final View buildCardView() {
    // The tag is set only after the card views are built, so later calls return without adding
    // duplicate front and back views. The no-card branch sets no tag and can run again.
    if (rootView.getTag() != null) {
      return rootView;
    }


    final LinearLayout cardFrontView = (LinearLayout) rootView.findViewById(R.id.pccards_cardview);
    final LinearLayout flippingView = (LinearLayout) rootView.findViewById(R.id.pccards_cardview_back);

    CardDetails cardDetails;
    if (card != null) {
      new StringBuilder("Adding card.. status ").append(card.status);

      cardDetails = new CardDetails();
      cardDetails.pan = card.cardNumber;
      // Joins the expiry month with the expiry year minus its first two characters, e.g. "07" and "2026" give
      // "0726". The year must have at least two characters, or substring throws.
      cardDetails.expiry = card.expiryMonth + card.expiryYear.substring(2);
      cardDetails.cvv2 = card.cvv2;

      // Names of 20 characters or more are cut to their first 19; for example, a 25-character name
      // shows 19 characters and a 19-character name shows in full.
      if (UserSession.getFullName(getActivity()) != null) {
        if (UserSession.getFullName(getActivity()).length() < 20) {
          cardDetails.holderName = UserSession.getFullName(getActivity());
        } else {
          cardDetails.holderName = UserSession.getFullName(getActivity()).substring(0, 19);
        }
      } else {
        cardDetails.holderName = "";
      }
      cardDetails.showQr = false;
      cardDetails.isPrimary = true;
      View cardFrontLayout;
      // A boolean resource picks which front layout is inflated; both are bound by the same
      // bindCardFront call.
      if (activity.getResources().getBoolean(R.bool.visa_standard_card)) {
        cardFrontLayout = inflater.inflate(R.layout.view_card_front_v2, cardFrontView, false);
      } else {
        cardFrontLayout = inflater.inflate(R.layout.view_card_front, cardFrontView, false);

      }
      final View cardView = cardFrontLayout;

      RelativeLayout cardDisplayRL = (RelativeLayout) cardView.findViewById(R.id.carddisplay_rl);
      BankLogoHelper.loadCardBackground(activity, cardDisplayRL);
      cardDetails.bindCardFront(cardFrontLayout);
      // The front, the back and the animator itself each run the same right-to-left flip, so a tap
      // on either side toggles the visible face.
      cardFrontLayout.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          AnimationFactory.flipTransition(flipper, AnimationFactory.FlipDirection.RIGHT_LEFT);
        }
      });

      cardFrontView.addView(cardView);
      TextView cardText = (TextView) cardFrontLayout.findViewById(R.id.carddisplay_card);
      // A long press on the card number copies it; a short tap only shows a toast explaining the
      // long press.
      cardText.setOnLongClickListener(new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
          copyCardDetails(appContext);
          return true;
        }
      });
      cardText.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          UiUtils.showShortToast(activity, getString(R.string.clipboard_help));
        }
      });
      cardDetails.showCancel = false;

      // Back side of the card from Here
      cardBackView = inflater.inflate(R.layout.view_card_back, flippingView, false);
      RelativeLayout cardBackRL = (RelativeLayout) cardBackView.findViewById(R.id.cardback_rl);
      BankLogoHelper.setCardBackground(activity, cardBackRL);
      cardDetails.bindCardBack(appContext, cardBackView);

      cardBackView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          AnimationFactory.flipTransition(flipper, AnimationFactory.FlipDirection.RIGHT_LEFT);
        }
      });

      flippingView.addView(cardBackView);

      flipper.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
          AnimationFactory.flipTransition(flipper, AnimationFactory.FlipDirection.RIGHT_LEFT);
        }
      });
      // The action is chosen by comparing the current label, ignoring case, with the lock and
      // unlock strings. The blocked label matches neither, so a tap then starts nothing.
      final TextView hotlistButton = (TextView) cardBackView.findViewById(R.id.cardback_hotlist_text);
      ((TextView) cardBackView.findViewById(R.id.cardback_hotlist_area)).setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          if (clickGuard.check(getActivity())) {
            Resources resources = getActivity().getResources();
            if (hotlistButton.getText().toString().equalsIgnoreCase(resources.getString(R.string.label_lock_card))) {
              blockUnblockCards("lock");
            } else if (hotlistButton.getText().toString()
                    .equalsIgnoreCase(resources.getString(R.string.label_unlock_card))) {
              blockUnblockCards("unlock");
            }
          }
        }
      });


      // Must run after cardBackView is assigned above.
      updateHotlistButton();

      TextView balanceTV = (TextView) rootView.findViewById(R.id.balance_card);

      // A cached balance is shown at once; otherwise refreshBalance fetches it and writes the same
      // TextView in its callback.
      if (UserSession.getAvailableBalance() != null) {
        balanceTV.setText(UserSession.getCurrencyText() + " " + UserSession.getAvailableBalance());
      }
      else {
        refreshBalance();
      }


      // Made visible only once a card has been built.
      LinearLayout balanceLL = (LinearLayout) rootView.findViewById(R.id.balance_ll);
      balanceLL.setVisibility(View.VISIBLE);

      rootView.setTag("updated");



      if (UserSession.getCardFlipShownOnce(activity) == false) {


        final Activity currentActivity = getActivity();

        // flips the card on the first tick and back on the second, then stops
        timerSubscription = Observable.interval(1, TimeUnit.SECONDS).subscribeOn(
                Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Long>() {

                  @Override
                  public final void onCompleted() {

                  }

                  @Override
                  public final void onError(Throwable e) {
                    UiUtils.handleError(currentActivity, e, true);

                  }

                  @Override
                  public final void onNext(Long number) {

                    // interval emits 0, 1, 2 at about 1, 2 and 3 seconds. Tick 0 does nothing,
                    // tick 1 flips to the back and tick 2 flips to the front and cancels the
                    // timer.
                    if (number == 1) {
                      AnimationFactory.flipTransition(flipper, AnimationFactory.FlipDirection.RIGHT_LEFT);
                    } else if (number == 2) {
                      AnimationFactory.flipTransition(flipper, AnimationFactory.FlipDirection.RIGHT_LEFT);
                      // Removed from the composite first so the composite no longer holds the
                      // finished timer.
                      subscriptions.remove(timerSubscription);
                      timerSubscription.unsubscribe();
                    }

                  }

                });



        subscriptions.add(timerSubscription);

      }

      if (fromDashboard == true) {
        continueButton.setVisibility(View.VISIBLE);
        headerNoteView.setVisibility(View.GONE);
        cvv2HelpView.setVisibility(View.GONE);

        continueButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {

            new StringBuilder("cStatus: ").append(card.status);

            // With status 2 the card counts as locked (see updateHotlistButton) and cannot be
            // used to continue.
            if (card.status == 2) {
              UiUtils.showErrorToast(getActivity(), getString(R.string.error_card_locked_iap));
            } else {
              // check for sufficient amount
              if (UserSession.getAvailableBalance() != null) {
                try {
                  // A negative difference is the shortfall, e.g. -150 is passed on as 150. The
                  // check runs only when an available balance is cached.
                  long diff = ServiceApiClient.differenceFromCurrent(amount);
                  // Only a shortfall stops here; a difference of zero or more falls through to
                  // returning the card.
                  if (diff < 0) {
                    CoreHelper.showInsufficientFundsDialog(activity, diff * -1, R.string.label_confirm_loadmoeny_iap, true);

                    return;
                  }

                } catch (IllegalStateException e) {
                  // An IllegalStateException from the balance check counts as the card being
                  // unavailable, and no result is returned.
                  UiUtils.showErrorToast(getActivity(), getString(R.string.label_card_not_available));
                  return;
                }
              }


              // Reuses the launching intent as the result, with the card number, a card id of "-1"
              // and the network type derived from the number, then closes the activity.
              Intent intent = getActivity().getIntent();
              intent.putExtra("cardNumber", card.cardNumber);
              intent.putExtra("cardId", "-1");
              intent.putExtra("cardType", CardNetwork.getCardType(card.cardNumber));
              getActivity().setResult(Activity.RESULT_OK, intent);
              getActivity().finish();


            }
          }
        });
      } else {
        continueButton.setVisibility(View.GONE);
        headerNoteView.setVisibility(View.VISIBLE);
        cvv2HelpView.setVisibility(View.VISIBLE);
      }
    } else {

      // Reached when no card is loaded. The toast and exit happen only when refresh found no
      // linked cards and a second account number exists; otherwise the bare layout stays.
      adImageView.setVisibility(View.INVISIBLE);
      if (needsAddMoney == true && UserSession.getPcAccountNumber2() != null) {

        UiUtils.showLongToast(getActivity(), getString(R.string.label_add_money_to_wallet_get_card));
        // Outside the dashboard the activity closes; on the dashboard the no-card text is shown
        // and cardManager is told.
        if (fromDashboard == false) {
          getActivity().finish();
        } else {
          noCardTextView.setVisibility(View.VISIBLE);
          cardManager.onNoCards();
        }
      }
    }

    return rootView;

  }



  /**
   * Interrupts the thread started by the latest copy, then calls its clearClipboard with false;
   * with no copy yet, nothing happens.
   */
  public static void stopClipboardThread() {
    if (clipboardThread != null) {
      try {
        clipboardThread.interrupt();
      } catch (Exception e) {
      }
    }

    if (clipboardThread != null) {
      clipboardThread.clearClipboard(false);
    }
  }


  /**
   * Copies the card number, shows a toast, and posts a notification carrying cvv2 and an expiry
   * such as "07/2026". A failure in the notification goes to Bugsnag and does not stop the copy.
   * It then starts a new ClipboardClearThread with the application context and stores it in the
   * static field.
   */
  private void copyCardDetails(Context applicationContext) {
    ClipboardUtil.copyToClipboard(activity, getString(R.string.label_card_number), card.cardNumber);
    UiUtils.showLongToast(activity, getString(R.string.label_clipboard_card_copied));

    try {
        NotificationUtil.showCardNotification(applicationContext, getString(R.string.label_clipboard_card_copied), card.cvv2, card.expiryMonth + "/" + card.expiryYear, card.cardNumber);
    } catch (Exception e) {
      Bugsnag.notify(e);
    }

    getActivity();
    clipboardThread = new ClipboardClearThread();
    clipboardThread.context = getActivity().getApplicationContext();
    clipboardThread.start();
  }

  /**
   * Status 2 shows the unlock label (card locked), status 1 the lock label, and any other status
   * the blocked label with the secure icon.
   */
  final void updateHotlistButton() {
    TextView hs = (TextView) cardBackView.findViewById(R.id.cardback_hotlist_text);
    ImageView iv = (ImageView) cardBackView.findViewById(R.id.cardback_hotlist_icon);
    if (card.status == 2) {
      hs.setText(R.string.label_unlock_card);
      iv.setImageResource(R.drawable.device_access_accounts_dark);
    } else if (card.status == 1) {
      hs.setText(R.string.label_lock_card);
      iv.setImageResource(R.drawable.device_access_secure);
    } else {
      hs.setText(R.string.label_card_blocked);
      iv.setImageResource(R.drawable.device_access_secure);
    }
  }

  /**
   * Uses the host's wait display when the activity implements WaitView; otherwise it only locks
   * the screen orientation, and a false call resets it. Calls with true and false must come in
   * pairs.
   */
  public final void setWaiting(boolean flag) {
    Activity currentActivity = getActivity();
    WaitView wc = currentActivity instanceof WaitView ? (WaitView) currentActivity : null;

    if (flag) {
      if (wc != null) {
        wc.startWait();
      } else {
        // disable screen orientation effect
        UiUtils.lockOrientation(currentActivity);
      }
    } else {
      if (wc != null) {
        wc.stopWait();
      } else {
        // enable screen orientation effect
        UiUtils.resetOrientation(currentActivity);
      }
    }
  }


  /**
   * Takes "lock" or "unlock" from the hotlist tap. "lock" sends true to WibmoApi.blockUnblockCards
   * and "unlock" sends false; any other value emits false without a network call.
   */
  private void blockUnblockCards(final String status) {
    final Activity currentActivity = getActivity();
    Observable<Boolean> networkCall = Observable.create(new Observable.OnSubscribe<Boolean>() {
      @Override
      public void call(Subscriber<? super Boolean> subscriber) {
        boolean isOK = false;

          try {

            if (status.equals("lock")) {
              UiUtils.showLongToast(getActivity(), getString(R.string.label_locking_card));
              isOK = WibmoApi.blockUnblockCards(getActivity(), true);

              if (isOK == true) {
                UiUtils.showLongToast(getActivity(), getString(R.string.label_card_locked));
              }
            } else if (status.equals("unlock")) {
              UiUtils.showLongToast(getActivity(), getString(R.string.label_unlocking_wait));
              isOK = WibmoApi.blockUnblockCards(getActivity(), false);


              if (isOK == true) {
                UiUtils.showLongToast(getActivity(), getString(R.string.label_card_unlocked));
              }


            } else {
            }


            // The emitted flag is not read by onNext, which redraws the button from card.status.
            subscriber.onNext(isOK);
          }
          catch (Throwable e) {

            subscriber.onError(e);

          }
          finally {
            subscriber.onCompleted();
          }

      }
    });

    setWaiting(true);

    Subscription rxRequest = networkCall.subscribeOn(
            Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Observer<Object>() {

              @Override
              public final void onCompleted() {
              }

              @Override
              public final void onError(Throwable e) {
                try {
                  setWaiting(false);

                  UiUtils.handleError(currentActivity, e, true);

                } finally {
                  // The guard is reset in finally so another tap is accepted even if the UI update
                  // throws.
                  clickGuard.reset();
                }
              }

              @Override
              public final void onNext(Object isOKObject) {
                try {
                  setWaiting(false);

                  updateHotlistButton();
                } finally {
                  clickGuard.reset();
                }

              }

            });

    subscriptions.add(rxRequest);

  }

  @Override
  public void onDestroy() {
    // Cancels pending refresh, lock/unlock, balance and timer work so none of their callbacks
    // touch views after destruction.
    subscriptions.unsubscribe();
    super.onDestroy();

  }

  /**
   * Fetches the account balance on an io thread and writes it to the balance view on the main
   * thread. It returns false only when there is no host activity; true means the fetch was
   * started, not that it succeeded.
   */
  public final boolean refreshBalance() {
    final Activity currentActivity = getActivity();
    if (currentActivity == null) {
      return false;
    }


    Observable<Boolean> networkCall = Observable.create(new Observable.OnSubscribe<Boolean>() {
      @Override
      public final void call(final Subscriber<? super Boolean> subscriber) {

        try {

          WibmoApi.fetchAccountBalance(currentActivity);

          subscriber.onNext(true);
        }
          catch (Throwable e) {

          subscriber.onError(e);
        }
          finally {
          subscriber.onCompleted();
        }

      }
    });


    setWaiting(true);

    Subscription rxRequest = networkCall.subscribeOn(
            Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Observer<Object>() {

              @Override
              public final void onCompleted() {

              }

              @Override
              public final void onError(Throwable E) {
                setWaiting(false);

                UiUtils.handleError(currentActivity, E, true, false);
              }

              @Override
              public final void onNext(Object isOKObject) {

                setWaiting(false);

                // Reads the balance from UserSession, which the fetch above is expected to have
                // updated.
                TextView balanceTV = (TextView) rootView.findViewById(R.id.balance_card);
                balanceTV.setText(UserSession.getCurrencyText() + " " +
                        UserSession.getAvailableBalance());

              }

            });

    subscriptions.add(rxRequest);


    return true;
  }


}
