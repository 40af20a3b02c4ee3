/*
 * Builds the home dashboard screen and keeps its banners, hints and balance header in step with
 * the user's card and session state. onCreate looks up the views and attaches tile handlers, most
 * of which log a UI event through WibmoEventService before opening a screen through UiUtils. It
 * also starts two io-thread jobs, one that tints the tile icons and one that loads the dashboard
 * item list, and adds both to compositeSubscription. A large scan banner appears on a fresh start
 * and collapses to a small one when a CountDownTimer ends, when it is tapped, or on resume after a
 * pause. Coach marks run as a chain (manage-card, then profile, then a delayed SIM prompt and
 * offer overlay), each gated on the earlier ones not having shown. The card reminder check calls
 * back into onComplete, which may show an indefinite snackbar or refresh the balance header.
 */
package com.meltelix.wibmo.wallet.other.dash;

import rx.schedulers.Schedulers;
import rx.android.schedulers.AndroidSchedulers;
import android.app.Activity;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.meltelix.wibmo.core.CoreHelper;
import com.meltelix.wibmo.core.UserSession;
import com.meltelix.wibmo.core.android.RemoteConfigFlags;
import com.meltelix.wibmo.core.android.UiUtils;
import com.meltelix.wibmo.core.android.base.DashboardBaseActivity;
import com.meltelix.wibmo.core.android.service.WibmoEventService;
import com.meltelix.wibmo.core.android.ui.OverlayHelper;
import com.meltelix.wibmo.core.android.ui.TintImageView;
import com.meltelix.wibmo.core.android.util.UiHelper;
import com.meltelix.wibmo.core.pojo.DashItemInfo;
import com.meltelix.wibmo.core.pojo.UserProfile;
import com.meltelix.wibmo.core.pojo.WibmoEvent;
import com.meltelix.wibmo.hdfc.R;
import com.meltelix.wibmo.setting.VerifySimActivity;
import com.meltelix.wibmo.wallet.account.DashboardBalanceOnlyFragment;
import com.meltelix.wibmo.wallet.cards.CardReminderHelper;
import com.meltelix.wibmo.wallet.cards.ResultCallback;
import com.meltelix.wibmo.wallet.other.DashItemRouter;

import java.util.List;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.Subscription;

/**
 * Home dashboard. It wires the tiles, the collapsible scan-to-pay banner, the optional balance
 * header, coach marks and the add-card reminder. It implements ResultCallback so the card
 * reminder check can call onComplete.
 */
public class DashboardS4Activity extends DashboardBaseActivity implements ResultCallback
{
    /**
     * Pull-to-refresh wrapper around the balance header; it is disabled when the dashboard balance
     * resource flag is off.
     */
    private SwipeRefreshLayout balanceSwipeRefresh;
    /**
     * Run after each balance refresh to dismiss the add-card snackbar once cards exist; it is
     * assigned only in the balance-enabled branch of onCreate, so it stays null otherwise.
     */
    private Runnable checkDoneTask;
    /**
     * Written on an io thread by loadDashItems and read on the main thread by the category tile
     * handler; while it is null, a tile tap starts a reload instead of opening an item.
     */
    private List<DashItemInfo> dashItems;
    /**
     * Key passed to DashItemRouter.fetchDashItems; it is recomputed from wibmoProgram before every
     * loadDashItems call.
     */
    private String dashItemsKey;
    /**
     * Each coach-mark flag holds the result of OverlayHelper.showOverlay and suppresses the later
     * hints in the chain while it is true.
     */
    private boolean showProfileCoachMark;
    private boolean showOfferCoachMark; 
    /**
     * With the coach-mark action resource on, this is also set true while the card check is
     * pending, so the profile and SIM hints wait for onComplete.
     */
    private boolean showManageCardCoachMark;
    /**
     * Large and small variants of the scan banner inside scanLayout; the handlers below keep
     * exactly one of them visible.
     */
    private RelativeLayout mVisaScanLayout;
    private RelativeLayout mVisaScanSmallLayout;
    private ScrollView scroller;
    /**
     * Layout params shared by every banner state change and reapplied to scroller: a bottom margin
     * of 70 goes with the large banner and 40 with the small one.
     */
    private RelativeLayout.LayoutParams scrollLayoutParams;
    private TintImageView scanToPayImage;
    private FrameLayout scanLayout;
    /**
     * Result of the SIM verification prompt; when it is true, the offer overlay is not shown.
     */
    private boolean simVerificationShown;
    /**
     * Runs the delayed SIM and offer hint; its pending callbacks are cleared in onDestroy.
     */
    private final Handler simHintHandler = new Handler();
    /**
     * Resource flag for the scan banner, kept so onResume can decide whether to collapse it.
     */
    private boolean mVisaEnabled;
    /**
     * Set only in onPause and not cleared in this class, so every resume after the first pause
     * shows the small banner.
     */
    private boolean paused;
    /**
     * Add-card hint created in onComplete; both onComplete and checkDoneTask dismiss it.
     */
    private Snackbar snackbar;
    /**
     * Resource flag that enables the add-card reminder; read near the end of onCreate and checked
     * again on resume.
     */
    private boolean reminderToAddCard;
    private LinearLayout lastLoginLayout;
    private DashboardBalanceOnlyFragment balanceFragment;
    private FrameLayout balanceFragmentLayout;

    private LinearLayout manageCardsLayout = null;
    private RelativeLayout.LayoutParams layoutParams = null;

    private LinearLayout offersLayout = null;
    private LinearLayout walletLayout = null;
    /**
     * One-shot timer that collapses the large scan banner; it is cancelled in onPause.
     */
    private CountDownTimer mVisaScanTimer = null;

    /**
     * Collapses the banner after a pause, re-runs the card reminder outcome if cards were added
     * meanwhile, and refreshes the balance while the history cache is marked fresh.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        // After returning from another screen the user gets the small banner, because the timer
        // was cancelled in onPause and would not collapse the large one.
        if(mVisaEnabled && paused)
        {
            mVisaScanLayout.setVisibility(View.GONE);
            mVisaScanSmallLayout.setVisibility(View.VISIBLE);
            scrollLayoutParams.setMargins(0, 0, 0, 40);
            scroller.setLayoutParams(scrollLayoutParams);
        }

        // A card may have been added on a screen opened from here, so onComplete runs again to
        // dismiss the snackbar and move the coach-mark chain on.
        if(reminderToAddCard)
        {
            if(UserSession.hasAddedCardsFlag(activity.getApplicationContext()))
            {
                onComplete();
            }
        }

        // The swipe handler sets this flag, so once a user has swiped, later resumes also refresh
        // the balance.
        if (UserSession.isHistoryCacheFresh()) {
            balanceFragment.refreshBalanceWithCallback(balanceSwipeRefresh, checkDoneTask);
        }
    }

    /**
     * Cancelling the timer keeps onFinish from changing layouts while the activity is not visible;
     * onResume applies the collapsed state instead.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        paused = true;
        if(mVisaScanTimer != null)
            mVisaScanTimer.cancel();
    }

    @Override
    protected void onDestroy()
    {
        // Drops a pending SIM or offer hint so it cannot run against a destroyed activity.
        simHintHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

	/**
	 * The order matters: base-class pre-checks, then the layout, then the post-checks, and only
	 * then view lookups, because every lookup below needs the inflated layout.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

        doOnCreatePreChecks();

		setContentView(R.layout.activity_dashboard_s4);

		initCustomActionBar(true,false);

		doOnCreatePostChecks();


        // wibmoProgram is provided by the base class; without it the title and the dashboard item
        // key cannot be built, so the activity closes before touching any views.
        if (wibmoProgram == null)
		{
			finish();
			return;
		}

		setActionBarTitle(String.format(getString(R.string.label_home_v2), wibmoProgram.getProgramName()));

        TextView text = (TextView) findViewById(R.id.main_hi_name_value);
        if (null != text)
		{
			text.setText(UserSession.getFirstName(getActivity()));
		}

        TextView ll = (TextView) findViewById(R.id.main_lastlogin_value);
        if (null != ll)
        {
            ll.setText(UserSession.getLastLoginTime());
        }

        // The banner views are looked up inside scanLayout so that hiding scanLayout hides both
        // variants at once.
        this.scanLayout = (FrameLayout) findViewById(R.id.main_scan_layout);
        this.mVisaScanLayout = (RelativeLayout) scanLayout.
                findViewById(R.id.mVisaScan);
        this.mVisaScanSmallLayout = (RelativeLayout) scanLayout.
                findViewById(R.id.mVisaScanSmall);
        // New params with full width and wrapped height; the bottom margin is set later, depending
        // on which banner shows.
        this.scrollLayoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        this.scroller = (ScrollView) findViewById(R.id.scroller);
        this.scanToPayImage = (TintImageView) scanLayout.findViewById(R.id.scanToPay);
        lastLoginLayout = (LinearLayout) findViewById(R.id.main_last_login);

        balanceFragment = (DashboardBalanceOnlyFragment) getSupportFragmentManager()
                .findFragmentById(R.id.balanceFragment);
        balanceFragmentLayout = (FrameLayout) findViewById(R.id.balFragmentLayout);
        balanceSwipeRefresh = (SwipeRefreshLayout) findViewById(R.id.balSwipeRefreshLayout);
        // Sets the three colors used by the refresh spinner.
        balanceSwipeRefresh.setColorSchemeColors(getResources().getColor(
                com.telrovan.R.color.logo_color_blue), getResources().getColor(com.telrovan.R.color.logo_color_green),
                getResources().getColor(com.telrovan.R.color.logo_color_orange));

        // With the balance header on, it replaces the last-login row, and a long first name pushes
        // the balance layout into a vertical stack.
        if (getActivity().getResources().getBoolean(R.bool.enable_dashboard_balance)) {
            lastLoginLayout.setVisibility(View.GONE);
            balanceFragmentLayout.setVisibility(View.VISIBLE);
            // Worked example: with a limit of 12 and the name "ABCDEFGHIJKLMN" (14 chars), 14 >=
            // 12, so the layout goes vertical and the name becomes the first 9 chars plus "...",
            // 12 in total; the limit must be at least 3 for the substring.
            int nameLength = getResources().getInteger(R.integer.dashboard_name_length_limit_for_hort_balance);
            if(text.getText().toString().length() >= nameLength)
            {
                balanceFragment.balanceViewLayout.setOrientation(LinearLayout.VERTICAL);
                text.setText(text.getText().toString().substring(0, nameLength - 3) + "...");
            }
            else
            {
                balanceFragment.balanceViewLayout.setOrientation(LinearLayout.HORIZONTAL);
            }

            // Checks getAddedCards rather than the cached flag, so the snackbar is dismissed as
            // soon as a refresh reports linked cards.
            checkDoneTask = new Runnable() {
                @Override
                public void run() {
                    if(reminderToAddCard)
                    {
                        if (UserSession.getAddedCards(getApplicationContext())) {
                            if (snackbar != null)
                                snackbar.dismiss();
                        }
                    }
                }
            };

            // Marks the history cache fresh before refreshing, which also makes later onResume
            // calls refresh the balance.
            balanceSwipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    UserSession.setHistoryCacheFresh(true);
                    balanceFragment.refreshBalanceWithCallback(balanceSwipeRefresh, checkDoneTask);
                }
            });
        } else {
            // Without the balance header, the last-login row shows and pull-to-refresh is turned
            // off.
            lastLoginLayout.setVisibility(View.VISIBLE);
            balanceFragmentLayout.setVisibility(View.GONE);
            balanceSwipeRefresh.setEnabled(false);
        }

        walletLayout = (LinearLayout) findViewById(R.id.ll_wallet);

        // Logs the "wallet" status and opens the QR screen; the pay/send tile below logs the same
        // status and opens the same screen, so analytics cannot tell the two apart.
        if (null != walletLayout)
        {
            walletLayout.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    WibmoEvent event = new WibmoEvent();
                    event.setEventType(WibmoEvent.TYPE_UI);
                    event.setStatus("wallet");
                    WibmoEventService.enqueueEvent(getApplicationContext(), 
                            "DashBoard", event);

                    UiUtils.showQr(activity);
                }
            });
        }

        manageCardsLayout = (LinearLayout) findViewById(R.id.ll_manage_cards);     
        if (null != manageCardsLayout)
        {
            manageCardsLayout.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    WibmoEvent event = new WibmoEvent();
                    event.setEventType(WibmoEvent.TYPE_UI);
                    event.setStatus("manage cards");
                    WibmoEventService.enqueueEvent(getApplicationContext(), 
                            "DashBoard", event);

                    UiUtils.openManageCards(activity);
                }
            });
        }

        LinearLayout historyLayout = (LinearLayout) findViewById(R.id.ll_history);
        if (null != historyLayout) 
        {
            historyLayout.setOnClickListener(new View.OnClickListener() 
            {
                @Override
                public void onClick(View v) 
                {
                    WibmoEvent event = new WibmoEvent();
                    event.setEventType(WibmoEvent.TYPE_UI);
                    event.setStatus("transactions");
                    WibmoEventService.enqueueEvent(getApplicationContext(), 
                            "DashBoard", event);

                    UiUtils.openAccountHistory(activity);
                }
            });
        }

        // Settings is the only tile here that opens a screen without logging an event.
        LinearLayout settingsLayout = (LinearLayout) findViewById(R.id.ll_settings);
        if (null != settingsLayout) 
        {
            settingsLayout.setOnClickListener(new View.OnClickListener() 
            {
                @Override
                public void onClick(View v) 
                {
                    UiUtils.openSettings(activity);
                }
            });
        }

        LinearLayout billPayLayout = (LinearLayout) findViewById(R.id.ll_bill_pay);
        if (null != billPayLayout) 
        {
            billPayLayout.setOnClickListener(new View.OnClickListener() 
            {
                @Override
                public void onClick(View v) 
                {
                    WibmoEvent event = new WibmoEvent();
                    event.setEventType(WibmoEvent.TYPE_UI);
                    event.setStatus("billpay");
                    WibmoEventService.enqueueEvent(getApplicationContext(), 
                            "DashBoard", event);

                    UiUtils.openBillpay(activity);
                }
            });
        }

        LinearLayout mVisaLayout = (LinearLayout) findViewById(R.id.ll_mvisa);
        if (null != mVisaLayout) 
        {
            // When the resource flag is off the tile is hidden and gets no listener.
            if(getResources().getBoolean(R.bool.enable_mvisa)) 
            {
                mVisaLayout.setOnClickListener(new View.OnClickListener() 
                {
                    @Override
                    public void onClick(View v) 
                    {
                        WibmoEvent event = new WibmoEvent();
                        event.setEventType(WibmoEvent.TYPE_UI);
                        event.setStatus("mvisa");
                        WibmoEventService.enqueueEvent(getApplicationContext(), 
                                "DashBoard", event);

                        UiUtils.openMVisaMerchantHome(activity);
                    }
                });
            }
            else {
                mVisaLayout.setVisibility(View.GONE);
            }
        }

        LinearLayout scanLlLayout = (LinearLayout) findViewById(R.id.scan_ll);
        if (null != scanLlLayout) 
        {
            scanLlLayout.setOnClickListener(new View.OnClickListener() 
            {
                @Override
                public void onClick(View v) 
                {
                    // The remote flag is read at tap time, so a remote change takes effect without
                    // recreating the activity.
                    if (!RemoteConfigFlags.isMvisaDisabled()) 
                    {
                        UiUtils.openMVisaMerchantHome(activity);
                    } 
                    else 
                    {
                        UiUtils.openTryLater(activity);
                    }
                }
            });
        }


        LinearLayout upiLayout = (LinearLayout) findViewById(R.id.upi_ll);
        if (null != upiLayout) 
        {
            upiLayout.setOnClickListener(new View.OnClickListener() 
            {
                @Override
                public void onClick(View v) 
                {
                    // Opens a placeholder screen titled with the UPI label.
                    UiUtils.openComingSoon(activity, getString(R.string.label_upi));
                }
            });
        }

        LinearLayout paySendLayout = (LinearLayout) findViewById(R.id.pay_send_ll);
        if (null != paySendLayout) 
        {
            paySendLayout.setOnClickListener(new View.OnClickListener() 
            {
                @Override
                public void onClick(View v) 
                {
                    WibmoEvent event = new WibmoEvent();
                    event.setEventType(WibmoEvent.TYPE_UI);
                    event.setStatus("wallet");
                    WibmoEventService.enqueueEvent(getApplicationContext(), 
                            "DashBoard", event);

                    UiUtils.showQr(activity);
                }
            });
        }


        LinearLayout reqMoneyLayout = (LinearLayout) findViewById(R.id.req_money_ll);
        if (null != reqMoneyLayout) 
        {
            reqMoneyLayout.setOnClickListener(new View.OnClickListener() 
            {
                @Override
                public void onClick(View v) 
                {
                    WibmoEvent event = new WibmoEvent();
                    event.setEventType(WibmoEvent.TYPE_UI);
                    event.setStatus("req money");
                    WibmoEventService.enqueueEvent(getApplicationContext(),
                            "DashBoard", event);

                    UiUtils.openAccountQr(activity);
                }
            });
        }

        // Captured for the anonymous observer, where this refers to the observer.
        final Activity currentActivity = this;

        // Runs System.gc on an io thread, then loads the tinted tile icons on the main thread in
        // onNext; the emitted Boolean is ignored, and errors go to UiUtils.handleError.
        Subscription s = Observable.create(new Observable.OnSubscribe<Boolean>() 
        {
           @Override
           public void call(Subscriber<? super Boolean> subscriber) 
           {
               try 
               {
                   System.gc();
                   subscriber.onNext(new Boolean(true));
               }
               catch(Throwable t) 
               {
                   subscriber.onError(t);
               }
               finally 
               {
                   subscriber.onCompleted();
               }
           }
       })
       .subscribeOn(Schedulers.io())
       .observeOn(AndroidSchedulers.mainThread())
       .subscribe(new Observer() 
       {
           @Override
           public void onCompleted() 
           {
           }

           @Override
           public void onError(Throwable e) 
           {
               UiUtils.handleError(currentActivity, e, true);
           }

           @Override
           public void onNext(Object isImageLoadDone) 
           {
               int colorFilter = currentActivity.getResources().getColor(R.color.dashboard_image_tint);

               UiUtils.loadTintedImage(currentActivity, R.id.image_bill_pay,
                       R.drawable.icon_calender, R.dimen.dashboardv4_icon_image_load_size, colorFilter);

               UiUtils.loadTintedImage(currentActivity, R.id.image_travel,
                       R.drawable.icon_travel, R.dimen.dashboardv4_icon_image_load_size, colorFilter);

               UiUtils.loadTintedImage(currentActivity, R.id.image_shopping,
                       R.drawable.icon_cart, R.dimen.dashboardv4_icon_image_load_size, colorFilter);

               UiUtils.loadTintedImage(currentActivity, R.id.image_movies,
                       R.drawable.icon_movie, R.dimen.dashboardv4_icon_image_load_size, colorFilter);

               UiUtils.loadTintedImage(currentActivity, R.id.image_dining,
                       R.drawable.icon_dine, R.dimen.dashboardv4_icon_image_load_size, colorFilter);

               UiUtils.loadTintedImage(currentActivity, R.id.image_gifting,
                       R.drawable.icon_present, R.dimen.dashboardv4_icon_image_load_size, colorFilter);

               UiUtils.loadTintedImage(currentActivity, R.id.image_taxi,
                       R.drawable.icon_taxi, R.dimen.dashboardv4_icon_image_load_size, colorFilter);

               UiUtils.loadTintedImage(currentActivity, R.id.image_grocery,
                       R.drawable.icon_grocery, R.dimen.dashboardv4_icon_image_load_size, colorFilter);

               UiUtils.loadTintedImage(currentActivity, R.id.image_offers,
                       R.drawable.icon_offers, R.dimen.dashboardv4_icon_image_load_size, colorFilter);

               // The kiask icon is loaded only under the same remote flag that shows its tile
               // below.
               if (RemoteConfigFlags.isKiaskEnabled())
               {
                   UiUtils.loadTintedImage(currentActivity, R.id.image_kiask,
                           R.drawable.icon_kiask, R.dimen.dashboardv4_icon_image_load_size, colorFilter);
               }

               UiUtils.loadTintedImage(currentActivity, R.id.image_wallet,
                       R.drawable.icon_money, R.dimen.dashboardv4_icon_image_load_size, colorFilter);

               UiUtils.loadTintedImage(currentActivity, R.id.image_history,
                       R.drawable.icon_history, R.dimen.dashboardv4_icon_image_load_size, colorFilter);

               UiUtils.loadTintedImage(currentActivity, R.id.image_manage_cards,
                       R.drawable.icon_card_manage, R.dimen.dashboardv4_icon_image_load_size, colorFilter);

               UiUtils.loadTintedImage(currentActivity, R.id.image_mvisa,
                       R.drawable.icon_shop, R.dimen.dashboardv4_icon_image_load_size, colorFilter);

               // The pay and request-money icons use a separate color, while the last two icons
               // pass 0 as their color.
               int colorNoFilter = currentActivity.getResources().getColor(R.color.hdfc_blue);

               UiUtils.loadTintedImage(currentActivity, R.id.image_pay_send,
                       R.drawable.icon_pay, R.dimen.dashboardv4_icon_image_load_size, colorNoFilter);

               UiUtils.loadTintedImage(currentActivity, R.id.image_req_money,
                       R.drawable.icon_request_money, R.dimen.dashboardv4_icon_image_load_size, colorNoFilter);

               UiUtils.loadTintedImage(currentActivity, R.id.image_upi,
                       R.drawable.icon_upi, R.dimen.dashboardv4_icon_image_load_size, 0);

               UiUtils.loadTintedImage(currentActivity, R.id.image_scan,
                       R.drawable.bharatqr, R.dimen.dashboardv4_icon_image_load_size, 0);
           }
       });

       // Registered with compositeSubscription, the same container used by loadDashItems and the
       // card reminder check.
       this.compositeSubscription.add(s);

        doHouseKeeping();

        // Shared handler for the category tiles: the tapped view's tag is compared with each
        // DashItemInfo id and the first match is opened. A tag with no match does nothing. If the
        // list has not loaded yet, the tap only starts a reload and the user must tap again.
        View.OnClickListener oclBtnOpenPopup = new View.OnClickListener() 
        {
            @Override
            public void onClick(View v) 
            {
                String tag = (String)v.getTag();

                if (dashItems != null) 
                {
                    for (int i = 0; i < dashItems.size(); i++) 
                    {
                        if (dashItems.get(i).getId().equals(tag)) 
                        {
                            DashItemInfo dii = dashItems.get(i);
                            DashItemRouter.openDashItem(activity, dii);
                            break;
                        }
                    }
                } 
                else 
                {
                    dashItemsKey = CoreHelper.getJsonDashboardItemsUrl(activity, wibmoProgram);
                    loadDashItems();
                }
            }
        };

        // attachClickListener skips ids that are not in the layout, so these tiles are optional in
        // the layout.
        attachClickListener(R.id.ll_travel, oclBtnOpenPopup);
        attachClickListener(R.id.ll_shopping, oclBtnOpenPopup);
        attachClickListener(R.id.ll_movies, oclBtnOpenPopup);
        attachClickListener(R.id.ll_dining, oclBtnOpenPopup);
        attachClickListener(R.id.ll_gifting, oclBtnOpenPopup);
        attachClickListener(R.id.ll_taxi, oclBtnOpenPopup);
        attachClickListener(R.id.ll_grocery, oclBtnOpenPopup);

        LinearLayout llGift = (LinearLayout) findViewById(R.id.ll_gifting);
        findViewById(R.id.tableRowkiask);
        LinearLayout llKiaskChat = (LinearLayout) findViewById(R.id.ll_kiaskchat);


        // Gifting and kiask chat share one slot; the remote flag decides which one is visible.
        if (RemoteConfigFlags.isKiaskEnabled()) 
        {
            llGift.setVisibility(View.GONE);
            llKiaskChat.setVisibility(View.VISIBLE);
        } 
        else 
        {
            llGift.setVisibility(View.VISIBLE);
            llKiaskChat.setVisibility(View.GONE);
        }

        if (null != llKiaskChat) 
        {
            if (RemoteConfigFlags.isKiaskEnabled()) 
            {
                llKiaskChat.setOnClickListener(new View.OnClickListener() 
                {
                    @Override
                    public void onClick(View v) 
                    {
                        UiHelper.openDashboardItem(activity);
                    }
                });
            } 
            else 
            {
                llKiaskChat.setVisibility(View.GONE);
            }
        }

        // First load of the dashboard items; tile taps before it finishes fall back to a reload.
        dashItemsKey = CoreHelper.getJsonDashboardItemsUrl(activity, wibmoProgram);
        loadDashItems();

        showCoachMarks();

        // The resource holds seconds, so for example 5 becomes 5000 ms; the interval equals the
        // duration, so only onFinish does any work.
        final long time = getActivity().getResources().
                getInteger(R.integer.time_to_show_for_mvisa_scan) * 1000;
        this.mVisaScanTimer = new CountDownTimer(time, time)
        {
            @Override
            public void onTick(long millisecond){}

            @Override
            public void onFinish()
            {
                mVisaScanLayout.setVisibility(View.GONE);
                mVisaScanSmallLayout.setVisibility(View.VISIBLE);
                scrollLayoutParams.setMargins(0, 0, 0, 40);
                scroller.setLayoutParams(scrollLayoutParams);
            }
        };
        // The banner needs both the resource flag on and the remote flag not disabling it;
        // otherwise the whole scan area is hidden.
        mVisaEnabled = getActivity().getResources().getBoolean(R.bool.enable_mvisa);
        boolean mVisaDisabled = RemoteConfigFlags.isMvisaDisabled();
        if(mVisaEnabled && !mVisaDisabled)
        {
            // A null bundle means a first start, which shows the large banner and starts the
            // timer; after recreation (see onSaveInstanceState) the banner starts collapsed.
            if(savedInstanceState == null)
            {
                mVisaScanLayout.setVisibility(View.VISIBLE);
                mVisaScanSmallLayout.setVisibility(View.GONE);
                scrollLayoutParams.setMargins(0, 0, 0, 70);
                scroller.setLayoutParams(scrollLayoutParams);
                mVisaScanTimer.start();
            }
            else
            {
                mVisaScanLayout.setVisibility(View.GONE);
                mVisaScanSmallLayout.setVisibility(View.VISIBLE);
                scrollLayoutParams.setMargins(0, 0, 0, 40);
                scroller.setLayoutParams(scrollLayoutParams);
            }
        }
        else
        {
            scanLayout.setVisibility(View.GONE);
        }

        this. offersLayout = (LinearLayout) findViewById(R.id.ll_offers);
        if (null != offersLayout)
        {
            offersLayout.setOnClickListener(
                    new View.OnClickListener() { // event handler
                        @Override
                        public void onClick(View v)
                        {

                            WibmoEvent event = new WibmoEvent();
                            event.setEventType(WibmoEvent.TYPE_UI);
                            event.setStatus("offers");
                            WibmoEventService.enqueueEvent(getApplicationContext(),
                                    "DashBoard", event);

                            UiUtils.openOffer(activity);
                        }
                    });
        }

        // Tapping the small banner expands it and restarts the timer, tapping the large one
        // collapses it, and tapping the image inside opens merchant home.
        this.mVisaScanSmallLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mVisaScanLayout.setVisibility(View.VISIBLE);
                mVisaScanSmallLayout.setVisibility(View.GONE);
                scrollLayoutParams.setMargins(0, 0, 0, 70);
                scroller.setLayoutParams(scrollLayoutParams);
                mVisaScanTimer.start();
            }
        });

        this.scanToPayImage.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                UiUtils.openMVisaMerchantHome(activity);
            }
        });

        this.mVisaScanLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mVisaScanLayout.setVisibility(View.GONE);
                mVisaScanSmallLayout.setVisibility(View.VISIBLE);
                scrollLayoutParams.setMargins(0, 0, 0, 40);
                scroller.setLayoutParams(scrollLayoutParams);
            }
        });

        // When the coach-mark action flag is on, showCoachMarks has already started the card
        // check, so it is started here only in the other case to avoid running it twice.
        reminderToAddCard = getActivity().getResources().getBoolean(R.bool.enable_reminder_to_add_card);

        if(reminderToAddCard && !getResources().getBoolean(R.bool.enable_manage_card_coachmark_action)) {

            // The check is skipped once the cached added-cards flag is set.
            boolean hasKeys = UserSession.hasAddedCardsFlag(activity.getApplicationContext());
            if (!hasKeys) {
                CardReminderHelper.checkCardsAndRemind(getActivity(), compositeSubscription,
                        this);
            }
        }
	}

    /**
     * Chains the hints: first the manage-card mark, then the profile mark, then after a delay the
     * SIM prompt, and finally the offer overlay. Each step runs only if the earlier ones did not
     * show. It is called from onCreate and again from onComplete.
     */
    private void showCoachMarks()
    {
        if (getResources().getBoolean(R.bool.enable_manage_card_coachmark_action))
        {
            // Here the manage-card mark waits for the card check; the flag is set true so the
            // later hints hold back until onComplete decides.
            if (!UserSession.hasAddedCardsFlag(activity.getApplicationContext())) {
                this.showManageCardCoachMark = true;
                CardReminderHelper.checkCardsAndRemind(getActivity(), compositeSubscription, this);
            } else {
                this.showManageCardCoachMark = false;
            }
        }
        else
        {
            // Without the action flag, the overlay is shown at once and its return value gates the
            // rest.
            this.showManageCardCoachMark = OverlayHelper.showOverlay(
                    activity, R.layout.coach_mark_view_dash_v4);
        }

        // The profile hint needs both the manage-card mark not showing and no profile picture key.
        if(!this.showManageCardCoachMark && UserProfile.getUserPicKey() == null)
        {
           this.showProfileCoachMark = OverlayHelper.showOverlay(
                    activity, R.layout.coach_mark_view_manage_profile);
        }

        final boolean isOfferCoachMarkEnable = getResources().getBoolean(R.bool.enable_offer_widget);
        if(!this.showManageCardCoachMark && !this.showProfileCoachMark)
        {
            // The runnable checks the flags again when it runs because onComplete may have changed
            // them during the delay, which is read from a resource in milliseconds.
            simHintHandler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    simVerificationShown = VerifySimActivity.promptSimVerification(activity);
                    // The showOfferCoachMark guard keeps the offer overlay from showing a second
                    // time when showCoachMarks runs again.
                    if(!showManageCardCoachMark && !showProfileCoachMark &&
                            !simVerificationShown && isOfferCoachMarkEnable && !showOfferCoachMark)
                    {
                        showOfferCoachMark = OverlayHelper.showOverlay(
                                activity, R.layout.coach_mark_view_offer_widget);
                    }
                }
            }, getResources().getInteger(R.integer.sim_veri_hint_delay_mili));
        }
    }

    /**
     * Returns whether a view with that id existed and got the listener; the callers here ignore
     * the result.
     */
    private boolean attachClickListener(int resourceId, View.OnClickListener listener)
    {
        View view = findViewById(resourceId);
        boolean done = false;
        if (view != null)
        {
            view.setOnClickListener(listener);
            done = true;
        }

        return done;
    }

    /**
     * ResultCallback entry, called by CardReminderHelper and by onResume; it dismisses any current
     * snackbar first so a new one is not stacked on top.
     */
    @Override
    public void onComplete()
    {
        if (snackbar != null)
            snackbar.dismiss();
        if(getResources().getBoolean(R.bool.enable_manage_card_coachmark_action)) {
            // Overlay work is posted to the UI thread because it changes views.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // With no cards the manage-card overlay shows with refreshRunnable; otherwise
                    // the flag is cleared and the chain restarts so the profile, SIM and offer
                    // hints get their turn.
                    if (!UserSession.getAddedCards(getApplicationContext())) {
                        showManageCardCoachMark = OverlayHelper.showOverlay(activity, R.layout.coach_mark_view_dash_v4, refreshRunnable);
                    } else {
                        showManageCardCoachMark = false;
                        showCoachMarks();
                    }
                }
            });
        }
        // The add-card hint appears only from a set login count onward; for example, with a limit
        // of 3 it shows on the third login and later ones.
        int limit = getResources().getInteger(R.integer.min_login_count_to_check_likned_cards);
        if (UserSession.getLoginCount(getApplicationContext()) >= limit) {

            // With the balance view on, no cards and no available balance, it refreshes the balance and
            // passes this activity as the callback instead of showing the snackbar.
            if (getActivity().getResources().getBoolean(R.bool.enable_dashboard_balance)
                    && !UserSession.getAddedCards(getApplicationContext())
                    && UserSession.getAvailableBalance() == null) {
                refreshBalanceThen(this);
            } else if(!UserSession.getAddedCards(getApplicationContext()))
            {
                // The hint stays until it is dismissed and is anchored to the takeToManageCards
                // view; its action opens manage cards.
                snackbar = Snackbar.make(findViewById(R.id.takeToManageCards),
                        activity.getString(R.string.label_hint_linked_card_verification), Snackbar.LENGTH_INDEFINITE).
                        setAction(activity.getString(R.string.label_add_card_now), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                UiUtils.openManageCards(getActivity());
                            }
                        });
                snackbar.setActionTextColor(activity.getResources().getColor(R.color.snackbar_action_color));
                // The snackbar's own text view is looked up so its color can match the app's
                // resources.
                TextView textView = (TextView) snackbar.getView()
                        .findViewById(com.telrovan.R.id.snackbar_text);
                textView.setTextColor(activity.getResources().getColor(R.color.snackbar_text_color));
                snackbar.show();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Ensures the bundle is non-null on recreation, which is how onCreate tells a restart from
        // a first start; the stored value itself is not read here.
        outState.putBoolean("configChanged",true);
    }


    /**
     * Fetches the dashboard items on an io thread and stores them in dashItems; the observer is
     * empty, so a failure is silent and dashItems keeps its previous value.
     */
    private void loadDashItems() 
   {
     Activity currentActivity = getActivity();

     Subscription s = Observable.create(new Observable.OnSubscribe<Boolean>() 
     {
         @Override
         public void call(Subscriber<? super Boolean> subscriber) 
         {
             try 
             {
                 // Throwing here routes the missing-program case to onError, which ignores it, so
                 // dashItems stays unchanged.
                 if (UserSession.getProgramById(UserSession.getProgramIdValue()) == null)
                 {
                     throw new IllegalStateException("wibmoProgram was null!");
                 }

                 dashItems = DashItemRouter.fetchDashItems(currentActivity, 
                         dashItemsKey, true);
                 if(dashItems != null)
                 {
                     // Only the first item with id "billpay" passes its slide JSON to CoreHelper;
                     // any later duplicates are ignored.
                     for (int i = 0; i < dashItems.size(); i++)
                     {
                         if(dashItems.get(i).getId().equals("billpay"))
                         {
                             CoreHelper.setSlideListBillpayUrl(dashItems.get(i).getSlideJson());
                             break;
                         }
                     }
                 }
                 // The emitted value is only a completion signal; the observer does nothing with
                 // it.
                 subscriber.onNext(new Boolean(true));
             } 
             catch (Throwable t) 
             {
                 subscriber.onError(t);
             } 
             finally 
             {
                 subscriber.onCompleted();
             }
         }
     })
     .subscribeOn(Schedulers.io())
     .observeOn(AndroidSchedulers.mainThread())
     .subscribe(new Observer() 
     {
         @Override
         public void onCompleted() 
         {
         }

         @Override
         public void onError(Throwable e) 
         {
         }

         @Override
         public void onNext(Object isDashItemsLoaded) 
         {
         }
     });

     // Tracked with the other subscriptions in compositeSubscription.
     compositeSubscription.add(s);
   }   
}
