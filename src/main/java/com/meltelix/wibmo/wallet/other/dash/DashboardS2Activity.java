/*
 * Drives the main dashboard screen. onCreate wires each tile to open its screen, most of them
 * first logging a UI event under "DashBoard". It also finds the balance fragment, loads tinted
 * tile icons through a one-shot RxJava stream delivered on the main thread, chains the first-run
 * hints, and sets up swipe-to-refresh and the add-card reminder. As the ResultCallback, onComplete
 * shows or dismisses a snackbar urging the user to link a card, and onResume calls it again once
 * cards exist. The balance fragment is refreshed from three places: activity results,
 * swipe-to-refresh and the balance step inside onComplete.
 */
package com.meltelix.wibmo.wallet.other.dash;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meltelix.wibmo.core.UserSession;
import com.meltelix.wibmo.core.android.UiUtils;
import com.meltelix.wibmo.core.android.base.DashboardBaseActivity;
import com.meltelix.wibmo.core.android.service.WibmoEventService;
import com.meltelix.wibmo.core.android.ui.OverlayHelper;
import com.meltelix.wibmo.core.pojo.UserProfile;
import com.meltelix.wibmo.core.pojo.WibmoEvent;
import com.meltelix.wibmo.hdfc.R;
import com.meltelix.wibmo.setting.VerifySimActivity;
import com.meltelix.wibmo.wallet.account.BalanceFragmentV2A2;
import com.meltelix.wibmo.wallet.cards.CardReminderHelper;
import com.meltelix.wibmo.wallet.cards.ResultCallback;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class DashboardS2Activity extends DashboardBaseActivity implements ResultCallback {

    private BalanceFragmentV2A2 balanceFragment;

    /**
     * Records whether the profile-photo hint appeared; the later hints only show when it did not.
     */
    private boolean coachMarkShown;
    /**
     * Read as a gate on every hint in onCreate and in the delayed runnable.
     */
    private boolean coachMarksDisabled;
    private boolean simVerifyPromptShown;
    /**
     * Created only when the SIM hint is scheduled; onDestroy clears its pending runnable so the
     * hint cannot fire after the activity is gone.
     */
    private Handler simHintHandler;

    private LinearLayout manageCardsLayout = null;

    /**
     * Loaded from a boolean resource in onCreate and checked again in onResume.
     */
    private boolean reminderEnabled;
    /**
     * Held so onComplete can dismiss an earlier snackbar before deciding whether to show a new
     * one.
     */
    private Snackbar linkCardSnackbar;


    private SwipeRefreshLayout txnRefreshLayout = null;
    LinearLayout offersLayout = null;
    LinearLayout wmClubLayout = null;
    private LinearLayout sendMoneyLayout = null;
    private LinearLayout loadMoneyLayout = null;

    @Override
    public void onResume() {
        super.onResume();

        // Once cards have been added, for example after returning from the card screen, onComplete
        // dismisses the reminder snackbar and then finds nothing more to show.
        if (reminderEnabled && UserSession.getAddedCards(activity.getApplicationContext())) {
            onComplete();
        }
    }

    @Override
    protected void onDestroy() {
        if (simHintHandler != null) {
            simHintHandler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes 100 and 101 are handled the same way: the balance is refreshed only on
        // RESULT_OK, and cancelled or other codes are ignored.
        if (requestCode == 100) {
            if (resultCode == RESULT_OK) {
                balanceFragment.refreshData();
            }
        } else if (requestCode == 101) {
            if (resultCode == RESULT_OK) {
                balanceFragment.refreshData();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs before the content view is set; the post-checks run only after the custom action
        // bar exists.
        doOnCreatePreChecks();

        setContentView(R.layout.activity_dashboard_s2);

        initCustomActionBar(true, false);

        doOnCreatePostChecks();
        setActionBarTitle(getString(R.string.dashboard));
        TextView helloTextView = (TextView) findViewById(R.id.main_hi_name_value);
        // Views checked for null here are optional in the layout; those used without a check
        // (manage cards, history, the refresh layout) must be present or onCreate fails.
        if (helloTextView != null) {
            helloTextView.setText(UserSession.getUserName(getActivity()));
        }

        TextView lastLoginTextView = (TextView) findViewById(R.id.main_lastlogin_value);
        if (lastLoginTextView != null) {
            lastLoginTextView.setText(UserSession.getLastLoginTime());
        }

        offersLayout = (LinearLayout) findViewById(R.id.ll_offers);
        if (offersLayout != null) {
            offersLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    WibmoEvent event = new WibmoEvent();
                    event.setEventType(WibmoEvent.TYPE_UI);
                    event.setStatus("offers");
                    WibmoEventService.enqueueEvent(getApplicationContext(), "DashBoard", event);
                    UiUtils.openOffer(activity);
                }
            });
        }

        sendMoneyLayout = (LinearLayout) findViewById(R.id.ll_sendmoney);
        if (sendMoneyLayout != null) {
            sendMoneyLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    WibmoEvent event = new WibmoEvent();
                    event.setEventType(WibmoEvent.TYPE_UI);
                    event.setStatus("sendmoney");
                    WibmoEventService.enqueueEvent(getApplicationContext(), "DashBoard", event);
                    UiUtils.openSendMoney(activity);
                }
            });
        }

        loadMoneyLayout = (LinearLayout) findViewById(R.id.ll_loadmoney);
        if (loadMoneyLayout != null) {
            loadMoneyLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    WibmoEvent event = new WibmoEvent();
                    event.setEventType(WibmoEvent.TYPE_UI);
                    event.setStatus("loadmoney");
                    WibmoEventService.enqueueEvent(getApplicationContext(), "DashBoard", event);
                    UiUtils.openLoadMoney(activity);
                }
            });
        }

        wmClubLayout = (LinearLayout) findViewById(R.id.ll_wm_club);
        if (wmClubLayout != null) {
            wmClubLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    WibmoEvent event = new WibmoEvent();
                    event.setEventType(WibmoEvent.TYPE_UI);
                    event.setStatus("wibmoMerchantClub");
                    WibmoEventService.enqueueEvent(getApplicationContext(), "DashBoard", event);
                    UiUtils.openPartnerClub(activity);
                }
            });
        }

        manageCardsLayout = (LinearLayout) findViewById(R.id.ll_manage_cards);
        manageCardsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WibmoEvent event = new WibmoEvent();
                event.setEventType(WibmoEvent.TYPE_UI);
                event.setStatus("manage cards");
                WibmoEventService.enqueueEvent(getApplicationContext(), "DashBoard", event);
                UiUtils.openManageCards(activity);
            }
        });

        LinearLayout historyLayout = (LinearLayout) findViewById(R.id.ll_history);

        historyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WibmoEvent event = new WibmoEvent();
                event.setEventType(WibmoEvent.TYPE_UI);
                event.setStatus("transactions");
                WibmoEventService.enqueueEvent(getApplicationContext(), "DashBoard", event);
                UiUtils.openAccountHistory(activity);
            }
        });

        // Unlike the other tiles, settings opens without logging an event.
        LinearLayout settingsLayout = (LinearLayout) findViewById(R.id.ll_settings);
        if (settingsLayout != null) {
            settingsLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UiUtils.openSettings(activity);
                }
            });
        }

        LinearLayout billPayLayout = (LinearLayout) findViewById(R.id.ll_bill_pay);
        if (billPayLayout != null) {
            billPayLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    WibmoEvent event = new WibmoEvent();
                    event.setEventType(WibmoEvent.TYPE_UI);
                    event.setStatus("billpay");
                    WibmoEventService.enqueueEvent(getApplicationContext(), "DashBoard", event);
                    UiUtils.openBillpay(activity);
                }
            });
        }


        // A static fragment from the layout; onActivityResult and the refresh listener call into
        // it without a null check.
        balanceFragment = (BalanceFragmentV2A2) getSupportFragmentManager().findFragmentById(R.id.balanceFragmentV2A2);

        // Emits a single true and completes; the value only serves as a trigger for the icon
        // loading in onNext.
        Observable<Boolean> keyboardFetchingObservable = Observable.create(new Observable.OnSubscribe<Boolean>() {
            @Override
            public void call(final Subscriber<? super Boolean> subscriber) {
                try {
                    subscriber.onNext(new Boolean(true));
                } catch (Throwable e) {
                    subscriber.onError(e);
                } finally {
                    subscriber.onCompleted();
                }

            }
        });

        // Subscribed on the IO scheduler but observed on the main thread, so onNext, which touches
        // views, runs on the UI thread.
        final Subscription subscription = keyboardFetchingObservable
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Boolean>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        UiUtils.handleError(DashboardS2Activity.this, e, true);
                    }

                    @Override
                    public void onNext(Boolean aBoolean) {
                        int tintColor = getResources().getColor(R.color.dashboard_image_tint);

                        // Offers and merchant-club icons load only when their tiles exist in this
                        // layout; the other icons are loaded unconditionally.
                        if (offersLayout != null) {
                            UiUtils.loadTintedImage(DashboardS2Activity.this, R.id.image_offers, R.drawable.icon_offers, R.dimen.dashboard_icon_image_load_size, tintColor);
                        }

                        UiUtils.loadTintedImage(DashboardS2Activity.this, R.id.image_bill_pay, R.drawable.icon_billpay, R.dimen.dashboard_icon_image_load_size, tintColor);
                        UiUtils.loadTintedImage(DashboardS2Activity.this, R.id.image_sendmoney, R.drawable.icon_sendmoney, R.dimen.dashboard_icon_image_load_size, tintColor);
                        UiUtils.loadTintedImage(DashboardS2Activity.this, R.id.image_loadmoney, R.drawable.icon_loadmoney, R.dimen.dashboard_icon_image_load_size, tintColor);
                        UiUtils.loadTintedImage(DashboardS2Activity.this, R.id.image_history, R.drawable.icon_history, R.dimen.dashboard_icon_image_load_size, tintColor);
                        UiUtils.loadTintedImage(DashboardS2Activity.this, R.id.image_manage_cards, R.drawable.icon_card_manage, R.dimen.dashboard_icon_image_load_size, tintColor);
                        UiUtils.loadTintedImage(DashboardS2Activity.this, R.id.image_setting, R.drawable.icon_setting, R.dimen.dashboard_icon_image_load_size, tintColor);

                        if (wmClubLayout != null) {
                            UiUtils.loadTintedImage(DashboardS2Activity.this, R.id.image_wm_club, R.drawable.icon_cart, R.dimen.dashboard_icon_image_load_size, tintColor);
                        }
                    }
                });

        // Registered with the base class's composite, the same one the card reminder check
        // receives below.
        compositeSubscription.add(subscription);

        doHouseKeeping();

        // The photo hint is tried only while the profile has no picture key; showOverlay's result
        // records whether it appeared.
        if (!coachMarksDisabled && UserProfile.getUserPicKey() == null) {
            //first hint to add photo
            coachMarkShown = OverlayHelper.showOverlay(activity, R.layout.coach_mark_view_manage_profile);
        }
        final boolean enableOfferWidget = getResources().getBoolean(R.bool.enable_offer_widget);
        // Hints are chained: the SIM prompt is scheduled only if the photo hint did not show, and
        // the offer-widget hint only if the SIM prompt then did not show and the widget is
        // enabled.
        if (!coachMarksDisabled && !coachMarkShown) {
            //sim verification hint
            simHintHandler = new Handler();
            simHintHandler.postDelayed(new Runnable() {
                public void run() {
                    simVerifyPromptShown = VerifySimActivity.promptSimVerification(activity);
                    if (!coachMarksDisabled && !coachMarkShown && !simVerifyPromptShown && enableOfferWidget) {
                        OverlayHelper.showOverlay(activity, R.layout.coach_mark_view_offer_widget);
                    }
                }
            }, getResources().getInteger(R.integer.sim_veri_hint_delay_mili));
        }

        txnRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.txnSwipeRefreshLayout);
        txnRefreshLayout.setColorSchemeResources(
                com.telrovan.R.color.logo_color_blue, com.telrovan.R.color.logo_color_green,
                com.telrovan.R.color.logo_color_orange);
        txnRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Sets the history refresh flag so that the data refreshed next includes
                // transaction history, not just the balance.
                UserSession.setRefreshHistory(true);
                balanceFragment.refreshData();
            }
        });

        reminderEnabled = getActivity().getResources().getBoolean(R.bool.enable_reminder_to_add_card);

        // The reminder check runs only when no cards are recorded, and receives this activity as
        // its ResultCallback, so the reminder result arrives in onComplete.
        if (reminderEnabled && !UserSession.getAddedCards(activity.getApplicationContext())) {

            CardReminderHelper.checkCardsAndRemind(getActivity(), compositeSubscription, this);
        }
    }

    @Override
    public void showWait(boolean showWait) {
        super.showWait(showWait);
        // Mirrors the base busy state onto the swipe spinner; it relies on txnRefreshLayout having
        // been set in onCreate.
        txnRefreshLayout.setRefreshing(showWait);
    }

    @Override
    public final void onComplete() {

        new StringBuilder()
                .append("hasLinkedCards: ").append(UserSession.getAddedCards(getApplicationContext()));
        if (linkCardSnackbar != null) {
            linkCardSnackbar.dismiss();
        }
        int minLogins = getResources().getInteger(R.integer.min_login_count_to_check_likned_cards);
        // For example, if the resource minimum is 3 and this is the second login, the method
        // returns after the dismissal and shows nothing.
        if (UserSession.getLoginCount(getApplicationContext()) < minLogins) {
            return;
        }
        if (getActivity().getResources().getBoolean(R.bool.enable_dashboard_balance)) {
            if (!UserSession.getAddedCards(getApplicationContext())) {
                if (UserSession.getAvailableBalance() == null) {
                    refreshBalanceThen(this);
                    return;
                }
            }
        }
        if (!UserSession.getAddedCards(getApplicationContext())) {
            // LENGTH_INDEFINITE keeps the prompt up until it is dismissed here or replaced; its
            // action opens the card management screen.
            linkCardSnackbar = Snackbar.make(findViewById(R.id.takeToManageCards), activity.getString(R.string.label_hint_linked_card_verification), Snackbar.LENGTH_INDEFINITE)
                    .setAction(activity.getString(R.string.label_add_card_now), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            UiUtils.openManageCards(getActivity());
                        }
                    });
            linkCardSnackbar.setActionTextColor(activity.getResources().getColor(R.color.snackbar_action_color));
            // The message view is found by the snackbar library's text id so its colour can be set
            // apart from the action colour.
            TextView textView = (TextView) linkCardSnackbar.getView().findViewById(com.telrovan.R.id.snackbar_text);
            textView.setTextColor(activity.getResources().getColor(R.color.snackbar_text_color));
            linkCardSnackbar.show();
        }
    }
}
