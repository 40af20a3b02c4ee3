/*
 * Builds the dashboard screen. Tile clicks enqueue a UI event and open their screens, and the top
 * area shows either the balance fragment or the last-login row. The configurable dashboard items
 * load in the background into dashItems, which the shared tile listener reads. Coach marks, the
 * SIM verification prompt and the offer-widget hint are chained through boolean fields, so each
 * later hint is tried only when the earlier ones were not shown. CardReminderHelper calls back
 * onComplete, and onComplete and onResume then show or dismiss an indefinite snackbar that asks
 * the user to add a card. Contact permissions use request codes 12 and 18, and
 * onRequestPermissionsResult resumes the steps that onCreate would have taken.
 */
package com.meltelix.wibmo.wallet.other.dash;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.meltelix.wibmo.core.android.RemoteConfigFlags;
import com.meltelix.wibmo.core.android.UiUtils;
import com.meltelix.wibmo.core.android.base.DashboardBaseActivity;
import com.meltelix.wibmo.core.android.service.WibmoEventService;
import com.meltelix.wibmo.core.android.ui.OverlayHelper;
import com.meltelix.wibmo.core.android.util.PermissionUtils;
import com.meltelix.wibmo.core.android.util.UiHelper;
import com.meltelix.wibmo.core.CoreHelper;
import com.meltelix.wibmo.core.UserSession;
import com.meltelix.wibmo.core.WibmoApi;
import com.meltelix.wibmo.core.pojo.DashItemInfo;
import com.meltelix.wibmo.core.pojo.UserProfile;
import com.meltelix.wibmo.core.pojo.WibmoEvent;
import com.meltelix.wibmo.hdfc.R;
import com.meltelix.wibmo.setting.VerifySimActivity;
import com.meltelix.wibmo.wallet.account.DashboardBalanceOnlyFragment;
import com.meltelix.wibmo.wallet.cards.CardReminderHelper;
import com.meltelix.wibmo.wallet.cards.ResultCallback;
import com.meltelix.wibmo.wallet.other.DashItemRouter;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Dashboard screen with tiles, a balance area and the card reminder. It implements ResultCallback
 * so the card reminder can call onComplete.
 */
public class DashboardS5Activity extends DashboardBaseActivity implements ResultCallback {
    private LinearLayout manageCardsLayout = null;
    private RelativeLayout.LayoutParams balanceLayoutParams = null;
    /**
     * Hint flags shared by showCoachMarks, its delayed runnable and onComplete; each later hint
     * checks the earlier flags and is skipped once an earlier one was shown.
     */
    private boolean manageProfileCoachMarkShown;
    private boolean dashCoachMarkShown;
    private boolean simVerifyHintShown;
    /**
     * Created with the activity, so its delayed runnables run on the main thread; onDestroy clears
     * it so the SIM hint never fires after the screen is gone.
     */
    private final Handler simHintHandler = new Handler();
    private boolean offerWidgetCoachMarkShown;
    /**
     * Holds the value from CoreHelper.getJsonDashboardItemsUrl and is read by loadDashItems on a
     * background thread; it is set again before each reload.
     */
    private String programCode;
    /**
     * Null until loadDashItems finishes on the io thread; the shared tile listener treats null as
     * not loaded yet and starts a reload.
     */
    private List<DashItemInfo> dashItems;
    /**
     * Kept so the indefinite snackbar can be dismissed later, either by onComplete or by
     * linkedCardsCheckTask after a balance refresh.
     */
    private Snackbar linkedCardsSnackbar;

    /**
     * Read once in onCreate from the enable_reminder_to_add_card resource; it gates both the
     * dismissal in linkedCardsCheckTask and the onComplete call in onResume.
     */
    private boolean addCardReminderEnabled;
    /**
     * Built only when the balance area is enabled; it is passed as the callback of each balance
     * refresh.
     */
    private Runnable linkedCardsCheckTask;
    private TextView rechargeTitleView;
    LinearLayout dealsLayout = null;
    private LinearLayout historyLayout = null;
    private LinearLayout offersLayout = null;
    private LinearLayout walletLayout = null;

    private LinearLayout lastLoginLayout;

    CircleImageView profileImage;
    /**
     * Found by id in onCreate and used by pull-to-refresh and onResume to reload the balance.
     */
    private DashboardBalanceOnlyFragment balanceFragment;
    private FrameLayout balanceFragmentLayout;
    private SwipeRefreshLayout balanceRefreshLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The base-class checks wrap the layout and action bar setup; every findViewById below
        // needs setContentView to have inflated activity_dashboard_s5 first.
        doOnCreatePreChecks();
        setContentView(R.layout.activity_dashboard_s5);
        initCustomActionBar(true, false);
        doOnCreatePostChecks();
        setActionBarTitle(getString(R.string.dashboard));
        rechargeTitleView = (TextView) findViewById(R.id.rechargeTitle);

        TextView nameView = (TextView) findViewById(R.id.main_hi_name_value);
        if (nameView != null) {
            nameView.setText(UserSession.getFirstName(getActivity()));
        }
        profileImage = (CircleImageView) findViewById(R.id.profile_img);

        TextView lastLoginView = (TextView) findViewById(R.id.main_lastlogin_value);
        if (lastLoginView != null) {
            lastLoginView.setText(UserSession.getLastLoginTime());
        }

        lastLoginLayout = (LinearLayout) findViewById(R.id.main_last_login);

        FragmentManager fm = getSupportFragmentManager();
        balanceFragment = (DashboardBalanceOnlyFragment) fm.findFragmentById(R.id.balanceFragment);
        balanceFragmentLayout = (FrameLayout) findViewById(R.id.balFragmentLayout);
        balanceRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.balSwipeRefreshLayout);

        // The refresh spinner cycles through these three colors.
        balanceRefreshLayout.setColorSchemeColors(getResources().getColor(com.telrovan.R.color.logo_color_blue), getResources().getColor(com.telrovan.R.color.logo_color_green), getResources().getColor(com.telrovan.R.color.logo_color_orange));

        // With the balance area on, the balance fragment replaces the last-login row and
        // pull-to-refresh is wired; with it off, the row shows and the swipe gesture is disabled.
        if (getActivity().getResources().getBoolean(R.bool.enable_dashboard_balance)) {
            lastLoginLayout.setVisibility(View.GONE);
            balanceFragmentLayout.setVisibility(View.VISIBLE);
            // Names at or above this length stack the balance view vertically and are cut to fit.
            // With a limit of 12, a 14-character name keeps its first 9 characters plus three
            // dots, 12 in all. A name of exactly 12 is cut the same way, and the limit must be at
            // least 3 for substring to work.
            final int ideaLength = getResources().getInteger(R.integer.dashboard_name_length_limit_for_hort_balance);
            if(nameView.getText().toString().length()>=ideaLength){
                balanceFragment.balanceViewLayout.setOrientation(LinearLayout.VERTICAL);
                nameView.setText(nameView.getText().toString().substring(0,ideaLength-3)+"...");
            }else{
                balanceFragment.balanceViewLayout.setOrientation(LinearLayout.HORIZONTAL);
            }
            linkedCardsCheckTask = new Runnable() {
                @Override
                public void run() {
                    // Dismisses the add-card snackbar after a refresh, but only once UserSession
                    // reports added cards; otherwise the snackbar stays up.
                    if (addCardReminderEnabled && UserSession.getAddedCards(getApplicationContext()) && linkedCardsSnackbar != null) {
                        linkedCardsSnackbar.dismiss();
                    }
                }
            };

            balanceRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // Marks the history cache as fresh before refreshing; onResume reads the same
                    // flag to decide whether to refresh the balance again.
                    UserSession.setHistoryCacheFresh(true);
                    balanceFragment.refreshBalanceWithCallback(balanceRefreshLayout, linkedCardsCheckTask);
                }
            });

        } else {
            lastLoginLayout.setVisibility(View.VISIBLE);
            balanceFragmentLayout.setVisibility(View.GONE);
            balanceRefreshLayout.setEnabled(false);
        }

        dealsLayout = (LinearLayout) findViewById(R.id.ll_deals);
        // Optional tiles are null-checked because the layout may omit them; each one enqueues a UI
        // event under "DashBoard" with its own status string, then opens its screen.
        if (dealsLayout != null) {
            dealsLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    WibmoEvent wibmoEvent = new WibmoEvent();
                    wibmoEvent.setEventType(WibmoEvent.TYPE_UI);
                    wibmoEvent.setStatus("deals");
                    WibmoEventService.enqueueEvent(getApplicationContext(), "DashBoard", wibmoEvent);
                    UiUtils.openOffer(activity);
                }
            });
        }

        walletLayout = (LinearLayout) findViewById(R.id.ll_wallet);
        if (walletLayout != null) {
            walletLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    WibmoEvent wibmoEvent = new WibmoEvent();
                    wibmoEvent.setEventType(WibmoEvent.TYPE_UI);
                    wibmoEvent.setStatus("wallet");
                    WibmoEventService.enqueueEvent(getApplicationContext(), "DashBoard", wibmoEvent);
                    UiUtils.showQr(activity);
                }
            });
        }

        manageCardsLayout = (LinearLayout) findViewById(R.id.ll_manage_cards);
        // Neither this view nor ll_history is null-checked, so the layout must contain both.
        manageCardsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WibmoEvent wibmoEvent = new WibmoEvent();
                wibmoEvent.setEventType(WibmoEvent.TYPE_UI);
                wibmoEvent.setStatus("manage cards");
                WibmoEventService.enqueueEvent(getApplicationContext(), "DashBoard", wibmoEvent);
                UiUtils.openManageCards(activity);
            }
        });

        ((LinearLayout) findViewById(R.id.ll_history)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WibmoEvent wibmoEvent = new WibmoEvent();
                wibmoEvent.setEventType(WibmoEvent.TYPE_UI);
                wibmoEvent.setStatus("transactions");
                WibmoEventService.enqueueEvent(getApplicationContext(), "DashBoard", wibmoEvent);
                UiUtils.openAccountHistory(activity);
            }
        });

        LinearLayout walletCardLayout = (LinearLayout) findViewById(R.id.ll_wallet_card);
        if (walletCardLayout != null) {
            // This tile opens its screen without enqueuing an event.
            walletCardLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UiUtils.openAccountCard(activity);
                }
            });
        }

        LinearLayout billPayLayout = (LinearLayout) findViewById(R.id.ll_bill_pay);
        if (billPayLayout != null) {
            billPayLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    WibmoEvent wibmoEvent = new WibmoEvent();
                    wibmoEvent.setEventType(WibmoEvent.TYPE_UI);
                    wibmoEvent.setStatus("billpay");
                    WibmoEventService.enqueueEvent(getApplicationContext(), "DashBoard", wibmoEvent);
                    UiUtils.openBillpay(activity);
                }
            });
        }

        LinearLayout mvisaLayout = (LinearLayout) findViewById(R.id.ll_mvisa);
        if (mvisaLayout != null) {
            // The tile stays clickable only when the resource flag is on and the remote flag does
            // not disable it; otherwise it is hidden.
            if (getResources().getBoolean(R.bool.enable_mvisa) && !RemoteConfigFlags.isMvisaDisabled()) {
                mvisaLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        WibmoEvent wibmoEvent = new WibmoEvent();
                        wibmoEvent.setEventType(WibmoEvent.TYPE_UI);
                        wibmoEvent.setStatus("mvisa");
                        WibmoEventService.enqueueEvent(getApplicationContext(), "DashBoard", wibmoEvent);
                        UiUtils.openMVisaMerchantHome(activity);
                    }
                });
            } else {
                mvisaLayout.setVisibility(View.GONE);
            }
        }

        // The background step only emits one signal. The visible work runs in onNext on the main
        // thread, where the tile icons are tinted and the profile image is loaded; an error goes
        // to UiUtils.handleError instead.
        Subscription loadSubscription = Observable.create(new Observable.OnSubscribe<Boolean>() {
            @Override
            public void call(final Subscriber<? super Boolean> s) {
                try {
                    System.gc();
                    s.onNext(true);
                } catch (Throwable e) {
                    s.onError(e);
                } finally {
                    s.onCompleted();
                }
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
                UiUtils.handleError(DashboardS5Activity.this, e, true);
            }

            @Override
            public void onNext(Object result) {
                // One tint color from dashboard_image_tint is applied to every icon.
                int iconFilterColor = DashboardS5Activity.this.getResources().getColor(R.color.dashboard_image_tint);
                // The deals icon is tinted only when its tile exists, and the kiask and ll_mvisa
                // icons only when their own flags are on.
                if (dealsLayout != null) {
                    UiUtils.loadTintedImage(DashboardS5Activity.this, R.id.image_deals, R.drawable.icon_cart, R.dimen.dashboard_icon_image_load_size, iconFilterColor);
                }
                UiUtils.loadTintedImage(DashboardS5Activity.this, R.id.image_bill_pay, R.drawable.icon_billpay, R.dimen.dashboard_icon_image_load_size, iconFilterColor);
                UiUtils.loadTintedImage(DashboardS5Activity.this, R.id.image_sendmoney, R.drawable.icon_money, R.dimen.dashboard_icon_image_load_size, iconFilterColor);
                UiUtils.loadTintedImage(DashboardS5Activity.this, R.id.image_wallet, R.drawable.icon_wallet, R.dimen.dashboard_icon_image_load_size, iconFilterColor);
                UiUtils.loadTintedImage(DashboardS5Activity.this, R.id.image_history, R.drawable.icon_history, R.dimen.dashboard_icon_image_load_size, iconFilterColor);
                UiUtils.loadTintedImage(DashboardS5Activity.this, R.id.image_manage_cards, R.drawable.nav_icon_card_manage, R.dimen.dashboard_icon_image_load_size, iconFilterColor);
                UiUtils.loadTintedImage(DashboardS5Activity.this, R.id.image_wallet_card, R.drawable.icon_card_check, R.dimen.dashboard_icon_image_load_size, iconFilterColor);
                UiUtils.loadTintedImage(DashboardS5Activity.this, R.id.image_shopping, R.drawable.icon_shop, R.dimen.dashboard_icon_image_load_size, iconFilterColor);
                UiUtils.loadTintedImage(DashboardS5Activity.this, R.id.image_setting, R.drawable.icon_setting, R.dimen.dashboard_icon_image_load_size, iconFilterColor);
                UiUtils.loadTintedImage(DashboardS5Activity.this, R.id.image_vcard, R.drawable.icon_card_check, R.dimen.dashboard_icon_image_load_size, iconFilterColor);
                if (RemoteConfigFlags.isKiaskEnabled()) {
                    UiUtils.loadTintedImage(DashboardS5Activity.this, R.id.image_kiask, R.drawable.icon_kiask, R.dimen.dashboard_icon_image_load_size, iconFilterColor);
                }
                if (getResources().getBoolean(R.bool.enable_mvisa)) {
                    UiUtils.loadTintedImage(DashboardS5Activity.this, R.id.image_mvisa, R.drawable.icon_mvisa, R.dimen.dashboard_icon_image_load_size, iconFilterColor);
                }

                // The profile image loads after the icons, into the view found earlier in
                // onCreate.
                UiUtils.loadProfileImage(DashboardS5Activity.this, profileImage);
            }
        });
        // Kept in compositeSubscription along with the other background work of this screen.
        compositeSubscription.add(loadSubscription);

        doHouseKeeping();

        View.OnClickListener dashItemClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each dash-item tile carries its item id as its tag. The first item in dashItems
                // with an equal id is routed, and a tag with no match does nothing. If the items
                // have not loaded, the tap only recomputes programCode and reloads, so a later tap
                // opens the item.
                String dashItemId = (String) v.getTag();
                if (dashItems != null) {
                    for (int index = 0; index < dashItems.size(); index++) {
                        if (dashItems.get(index).getId().equals(dashItemId)) {
                            DashItemInfo dashItemInfo = dashItems.get(index);
                            DashItemRouter.openDashItem(activity, dashItemInfo);
                            break;
                        }
                    }
                } else {
                    programCode = CoreHelper.getJsonDashboardItemsUrl(activity, wibmoProgram);
                    loadDashItems();
                }
            }
        };

        LinearLayout shoppingLayout = (LinearLayout) findViewById(R.id.ll_shopping);
        // The shopping tile uses the shared listener, so its tag must equal a dash item id.
        shoppingLayout.setOnClickListener(dashItemClickListener);

        LinearLayout primitiveChat = (LinearLayout) findViewById(R.id.ll_kiaskchat);
        // The kiask chat tile is hidden unless the remote flag enables it; when shown, it opens
        // through UiHelper instead of the shared dash-item listener.
        if (primitiveChat != null) {
            if (RemoteConfigFlags.isKiaskEnabled()) {
                primitiveChat.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        UiHelper.openDashboardItem(activity);
                    }
                });
            } else {
                primitiveChat.setVisibility(View.GONE);
            }
        }

        // First load of the dash items; its result lands in dashItems without any UI update.
        programCode = CoreHelper.getJsonDashboardItemsUrl(activity, wibmoProgram);
        loadDashItems();

        // When the coach-mark action flag is on, showCoachMarks runs the card check instead. So
        // the check starts here only when that flag is off and the added-cards flag is not yet
        // set.
        addCardReminderEnabled = getActivity().getResources().getBoolean(R.bool.enable_reminder_to_add_card);
        if (addCardReminderEnabled && !getResources().getBoolean(R.bool.enable_manage_card_coachmark_action)) {
            if(!UserSession.hasAddedCardsFlag(activity.getApplicationContext())) {
                CardReminderHelper.checkCardsAndRemind(getActivity(), compositeSubscription, this);
            }
        }

        // The recharge tile title mentions bill payment only when the utility bill-pay service is
        // enabled.
        if(getResources().getBoolean(R.bool.enable_utility_billpay_service)){
            rechargeTitleView.setText(getString(R.string.label_recharge_or_billpay));
        }else{
            rechargeTitleView.setText(getString(R.string.label_activity_recharge));
        }

        // Coach marks and contact sync start from here only when isDeleteCustomContact is false.
        // Without WRITE_CONTACTS, a rationale dialog leads to request code 12, and
        // onRequestPermissionsResult repeats the else branch once the permission is granted; a
        // denial shows no coach marks.
        if (!UserSession.isDeleteCustomContact(activity)) {
            if (PermissionUtils.checkPermission(activity, Manifest.permission.WRITE_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                PermissionUtils.showDialogThen(activity, getString(R.string.contacts_info_write_permission_rationale), new Runnable() {
                    @Override
                    public void run() {
                        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_CONTACTS}, 12);
                    }
                });
            } else {
                showCoachMarks();
                // GET_ACCOUNTS is requested with code 18 before contacts are synced; if it is
                // already granted, the sync starts at once.
                if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.GET_ACCOUNTS}, 18);
                } else {
                    WibmoApi.syncContacts(getActivity(), compositeSubscription);
                }
            }
        }
    }


    /**
     * Tries the hints in order: the dash coach mark, then the profile coach mark while no user
     * picture key exists, then the SIM verification prompt after a delay set in resources, then
     * the offer-widget overlay. Each step runs only if none of the earlier ones was shown.
     */
    private void showCoachMarks() {
        if (getResources().getBoolean(R.bool.enable_manage_card_coachmark_action)) {
            // With the coach-mark action on and no added-cards flag, dashCoachMarkShown is set
            // true before the card check completes, which holds back the profile and SIM hints.
            // onComplete later either shows the dash overlay or clears the flag and calls this
            // method again.
            if (!UserSession.hasAddedCardsFlag(activity.getApplicationContext())) {
                dashCoachMarkShown = true;
                CardReminderHelper.checkCardsAndRemind(getActivity(), compositeSubscription, this);
            } else {
                dashCoachMarkShown = false;
            }
        } else {
            // showOverlay reports whether the overlay was actually shown, and that result drives
            // the steps below.
            dashCoachMarkShown = OverlayHelper.showOverlay(activity, R.layout.coach_mark_view_dash_v4);
        }
        if (!dashCoachMarkShown) {
            if (UserProfile.getUserPicKey() == null) {
                manageProfileCoachMarkShown = OverlayHelper.showOverlay(activity, R.layout.coach_mark_view_manage_profile);
            }
        }
        final boolean enableOfferWidget = getResources().getBoolean(R.bool.enable_offer_widget);
        if (!dashCoachMarkShown && !manageProfileCoachMarkShown) {
            // The SIM prompt waits sim_veri_hint_delay_mili milliseconds. The flags are checked
            // again inside the runnable because onComplete may have changed dashCoachMarkShown in
            // the meantime.
            simHintHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    simVerifyHintShown = VerifySimActivity.promptSimVerification(activity);
                    if (!dashCoachMarkShown && !manageProfileCoachMarkShown && !simVerifyHintShown && enableOfferWidget && !offerWidgetCoachMarkShown){
                        // Once showOverlay reports this overlay as shown,
                        // offerWidgetCoachMarkShown keeps it from showing again if the method runs
                        // a second time.
                        offerWidgetCoachMarkShown = OverlayHelper.showOverlay(activity, R.layout.coach_mark_view_offer_widget);
                    }
                }
            }, getResources().getInteger(R.integer.sim_veri_hint_delay_mili));
        }
    }

    @Override
    protected void onDestroy() {
        // Removes every pending runnable, including a delayed SIM prompt, so none runs against a
        // destroyed activity.
        simHintHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Once the added-cards flag is set, onComplete dismisses the snackbar and updates the
        // coach mark state.
        if (addCardReminderEnabled && UserSession.hasAddedCardsFlag(activity.getApplicationContext())) {
            onComplete();
        }
        // Reloads the balance whenever the history cache flag is set, for example after a
        // pull-to-refresh.
        if (UserSession.isHistoryCacheFresh()) {
            balanceFragment.refreshBalanceWithCallback(balanceRefreshLayout, linkedCardsCheckTask);
        }
    }

    /**
     * Fetches the dashboard items on an io thread into dashItems, using the programCode that
     * callers set first.
     */
    private void loadDashItems() {
        final Activity currentActivity = getActivity();
        Subscription loadSubscription = Observable.create(new Observable.OnSubscribe<Boolean>() {
            @Override
            public void call(final Subscriber<? super Boolean> s) {
                try {
                    // Fails early when no program matches the current program id; the exception
                    // reaches onError.
                    if (UserSession.getProgramById(UserSession.getProgramIdValue()) == null) {
                        throw new IllegalStateException("wibmoProgram was null!");
                    }

                    // The first item with id "billpay" has its slide JSON handed to CoreHelper,
                    // and later items with that id are ignored.
                    dashItems = DashItemRouter.fetchDashItems(currentActivity, programCode, true);
                    if(dashItems!=null){
                        for(int i = 0;i<dashItems.size();i++){
                            if(dashItems.get(i).getId().equals("billpay")){
                                CoreHelper.setSlideListBillpayUrl(dashItems.get(i).getSlideJson());
                                break;
                            }
                        }
                    }

                    s.onNext(true);
                } catch (Throwable e) {
                    s.onError(e);
                } finally {
                    s.onCompleted();
                }
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onNext(Object result) {

            }
        });
        // The subscriber callbacks do nothing. A failed load leaves dashItems unchanged, and the
        // next tile tap retries only while dashItems is null.
        compositeSubscription.add(loadSubscription);
    }

    /**
     * Called back by CardReminderHelper, which receives this activity as its ResultCallback. It
     * is also called directly from onResume once the added-cards flag is set.
     */
    @Override
    public final void onComplete() {
        new StringBuilder("hasLinkedCards: ").append(UserSession.getAddedCards(getApplicationContext()));
        // Any snackbar from an earlier call is dismissed first, so at most one from this field is
        // showing.
        if (linkedCardsSnackbar != null) {
            linkedCardsSnackbar.dismiss();
        }
        if(this.getResources().getBoolean(R.bool.enable_manage_card_coachmark_action)) {
            // The overlay work is posted to the UI thread, whichever thread calls this method.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(!UserSession.getAddedCards(getApplicationContext())){
                        // With no added cards, the dash coach mark shows with refreshRunnable;
                        // with cards, the flag is cleared and showCoachMarks starts the hint chain
                        // over.
                        dashCoachMarkShown = OverlayHelper.showOverlay(activity, R.layout.coach_mark_view_dash_v4, refreshRunnable);
                    }else{
                        dashCoachMarkShown = false;
                        showCoachMarks();
                    }
                }
            });
        }
        // The snackbar logic runs only from the configured login count on: with a minimum of 3,
        // the first two logins skip it.
        if(UserSession.getLoginCount(getApplicationContext())>=this.getResources().getInteger(R.integer.min_login_count_to_check_likned_cards)){
            // With the balance shown, no added cards and no available balance, this hands off to
            // refreshBalanceThen with this as the callback instead of building the snackbar.
            if (getActivity().getResources().getBoolean(R.bool.enable_dashboard_balance) && !UserSession.getAddedCards(getApplicationContext()) && null==UserSession.getAvailableBalance()) {
                refreshBalanceThen(this);
            } else if(!UserSession.getAddedCards(getApplicationContext())) {
                // LENGTH_INDEFINITE keeps the snackbar up until it is dismissed, either in the
                // next onComplete or in linkedCardsCheckTask after cards are added; its action
                // opens card management.
                linkedCardsSnackbar = Snackbar.make(this.findViewById(R.id.takeToManageCards), activity.getString(R.string.label_hint_linked_card_verification), Snackbar.LENGTH_INDEFINITE)
                        .setAction(activity.getString(R.string.label_add_card_now), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                UiUtils.openManageCards(getActivity());
                            }
                        });
                linkedCardsSnackbar.setActionTextColor(activity.getResources().getColor(R.color.snackbar_action_color));
                // The message view is looked up by the snackbar_text id so its text can be
                // recolored.
                TextView textView = (TextView) linkedCardsSnackbar.getView().findViewById(com.telrovan.R.id.snackbar_text);
                textView.setTextColor(activity.getResources().getColor(R.color.snackbar_text_color));
                linkedCardsSnackbar.show();
            }
        }
    }

    /**
     * Request code 12 is the WRITE_CONTACTS request and 18 is the GET_ACCOUNTS request, both from
     * onCreate; any other code goes to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 12) {
            // Only a single granted result counts; a denial ends the chain without coach marks or
            // sync.
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Granting WRITE_CONTACTS leads to the same steps onCreate takes when it is
                // already granted: coach marks, then GET_ACCOUNTS or the contact sync.
                showCoachMarks();
                if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.GET_ACCOUNTS}, 18);
                } else {
                    WibmoApi.syncContacts(getActivity(), compositeSubscription);
                }
            }
        } else if (requestCode == 18) {
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Granting GET_ACCOUNTS starts the contact sync that onCreate would have started.
                WibmoApi.syncContacts(getActivity(), compositeSubscription);
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
