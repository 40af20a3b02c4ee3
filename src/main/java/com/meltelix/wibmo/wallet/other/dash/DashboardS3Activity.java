/*
 * Builds the home dashboard and wires each tile to a screen. onCreate inflates the layout, gives
 * most tiles a click handler that usually enqueues a UI event before opening a screen, sets up
 * swipe-to-refresh for the balance fragment, and starts two background jobs into
 * compositeSubscription: one that loads the tinted icons, and loadDashItems, which fills the
 * volatile dashItems list that six tiles share through one listener keyed by view tag.
 * setupCoachMarks orders the hint overlays and the delayed SIM prompt with boolean flags, so each
 * later hint is skipped once an earlier flag is true. onComplete, reached from CardReminderHelper
 * and onResume, dismisses or shows the add-card snackbar and reruns the coach-mark logic.
 */
package com.meltelix.wibmo.wallet.other.dash;

import rx.schedulers.Schedulers;
import rx.android.schedulers.AndroidSchedulers;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.meltelix.wibmo.core.CoreHelper;
import com.meltelix.wibmo.core.UserSession;
import com.meltelix.wibmo.core.android.base.DashboardBaseActivity;
import com.meltelix.wibmo.core.android.RemoteConfigFlags;
import com.meltelix.wibmo.core.android.UiUtils;
import com.meltelix.wibmo.core.android.service.WibmoEventService;
import com.meltelix.wibmo.core.android.ui.OverlayHelper;
import com.meltelix.wibmo.core.pojo.DashItemInfo;
import com.meltelix.wibmo.core.pojo.UserProfile;
import com.meltelix.wibmo.core.pojo.WibmoEvent;
import com.meltelix.wibmo.hdfc.R;
import com.meltelix.wibmo.setting.AccountQRActivity;
import com.meltelix.wibmo.setting.VerifySimActivity;
import com.meltelix.wibmo.wallet.account.DashboardBalanceOnlyFragment;
import com.meltelix.wibmo.wallet.cards.CardReminderHelper;
import com.meltelix.wibmo.wallet.cards.ResultCallback;
import com.meltelix.wibmo.wallet.other.DashItemRouter;
import com.meltelix.wibmo.wallet.other.NetSafeShellActivity;

import java.util.List;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.Subscription;

/**
 * Home dashboard screen. It implements ResultCallback so that CardReminderHelper can call
 * onComplete once it has checked the user's linked cards. onResume also calls onComplete.
 */
public class DashboardS3Activity extends DashboardBaseActivity implements ResultCallback
{
  private LinearLayout sendMoneyLayout = null;
  private LinearLayout addMoneyLayout = null;
  LinearLayout netSafeLayout = null;
  private LinearLayout offersLayout = null;
  LinearLayout dealsLayout = null;
  private RelativeLayout.LayoutParams manageCardsLayoutParams = null;
  private LinearLayout manageCardsLayout = null;
  private LinearLayout balanceLayout;
  LinearLayout merchantClubLayout = null;
  /**
   * Passed with balanceRefreshLayout to refreshBalanceWithCallback in onResume and on swipe, so it
   * runs after a balance refresh.
   */
  private Runnable balanceRefreshTask;
  /**
   * Read from a resource at the end of onCreate and false until then; it gates the snackbar
   * dismissal in balanceRefreshTask and the onComplete call in onResume.
   */
  private boolean reminderToAddCard;
  /**
   * Created in onComplete and left on screen until the next onComplete dismisses and nulls it, or
   * balanceRefreshTask dismisses it once cards are added.
   */
  private Snackbar linkCardSnackbar;
  /**
   * Written on an io thread in loadDashItems and read on the main thread by the shared tile
   * listener, hence volatile; null until a load has stored its result.
   */
  private volatile List<DashItemInfo> dashItems;
  /**
   * Holds the value from CoreHelper.getJsonDashboardItemsUrl, which loadDashItems passes to
   * DashItemRouter.fetchDashItems; it is set before every load.
   */
  private String programCode;
  private boolean simVerificationShown;
  /**
   * Created with the looper of the thread that constructs the activity; it posts the delayed SIM
   * prompt in setupCoachMarks and is cleared in onDestroy.
   */
  private final Handler simHintHandler = new Handler();
  private boolean dashCoachShown;
  private boolean manageProfileCoachShown;
  private boolean offerWidgetCoachShown;
  private LinearLayout lastLoginLayout;
  private DashboardBalanceOnlyFragment balanceFragment;
  private SwipeRefreshLayout balanceRefreshLayout;
  private TextView rechargeText;

  private LinearLayout kiaskLayout;
  private LinearLayout myQrLayout;

  @Override
  public void onResume()
  {
    super.onResume();
    // When the reminder is enabled and the added-cards flag is now set, onComplete reruns so a
    // leftover snackbar is dismissed and the coach marks are re-evaluated.
    if (reminderToAddCard)
    {
      if (UserSession.hasAddedCardsFlag(activity.getApplicationContext()))
      {
        onComplete();
      }
    }

    // The balance only refreshes on resume when the history cache is flagged fresh; a swipe sets
    // that flag at its start.
    if (UserSession.isHistoryCacheFresh())
    {
      balanceFragment.refreshBalanceWithCallback(balanceRefreshLayout, balanceRefreshTask);
    }
  }

  @Override
  protected void onDestroy()
  {
    // A null token removes every pending callback and message, so the delayed SIM prompt cannot
    // run against a destroyed activity.
    simHintHandler.removeCallbacksAndMessages(null);
    super.onDestroy();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    doOnCreatePreChecks();
    // setContentView must come before every findViewById below; a view absent from this layout
    // comes back null, so the views used here without a null check must exist in it.
    setContentView(R.layout.activity_dashboard_s3_v2);
    initCustomActionBar(true, false);
    doOnCreatePostChecks();
    setActionBarTitle(getString(R.string.dashboard));
    rechargeText = (TextView) findViewById(R.id.rechargeText);

    kiaskLayout = (LinearLayout) findViewById(R.id.ll_kiask);
    myQrLayout = (LinearLayout) findViewById(R.id.ll_myqr);
    // Only the visibility of the kiask tile follows the remote flag; no click listener is attached
    // to it.
    if (RemoteConfigFlags.isKiaskEnabled()){
      kiaskLayout.setVisibility(View.VISIBLE);
    }else{
      kiaskLayout.setVisibility(View.GONE);
    }

    TextView mUserName = (TextView) findViewById(R.id.main_hi_name_value);
    if (mUserName != null)
    {
      mUserName.setText(UserSession.getFirstName(getActivity()));
    }

    TextView lastLoginTimeView = (TextView) findViewById(R.id.main_lastlogin_value);
    if (lastLoginTimeView != null)
    {
      lastLoginTimeView.setText(UserSession.getLastLoginTime());
    }
    lastLoginLayout = (LinearLayout) findViewById(R.id.main_last_login);
    lastLoginLayout.setVisibility(View.VISIBLE);

    // The balance fragment is looked up by id in the support fragment manager, and onResume and
    // the swipe listener use it.
    balanceFragment = (DashboardBalanceOnlyFragment) getSupportFragmentManager().findFragmentById(R.id.balanceFragment);
    balanceRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.balSwipeRefreshLayout);
    balanceRefreshLayout.setColorSchemeColors(
        getResources().getColor(com.telrovan.R.color.logo_color_blue),
        getResources().getColor(com.telrovan.R.color.logo_color_green),
        getResources().getColor(com.telrovan.R.color.logo_color_orange));
    balanceRefreshTask = new Runnable()
    {
      public final void run()
      {
        // All three conditions are needed: the reminder must be enabled, cards must now be added,
        // and a snackbar must exist to dismiss.
        if (
            reminderToAddCard
            &&
            (UserSession.getAddedCards(getApplicationContext()))
            &&
            (DashboardS3Activity.this.linkCardSnackbar != null)
            )
        {
          DashboardS3Activity.this.linkCardSnackbar.dismiss();
        }
      }
    };
    balanceRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
    {
      @Override
      public final void onRefresh()
      {
        // Marking the cache fresh here also makes the next onResume refresh the balance.
        UserSession.setHistoryCacheFresh(true);
        balanceFragment.refreshBalanceWithCallback(balanceRefreshLayout, balanceRefreshTask);
      }
    });

    dealsLayout = (LinearLayout) findViewById(R.id.ll_deals);
    if (dealsLayout != null)
    {
      dealsLayout.setOnClickListener(new View.OnClickListener()
      {
        public final void onClick(View v)
        {
          // Each tracked tile builds a TYPE_UI WibmoEvent whose status names the tile and enqueues
          // it under "DashBoard" before opening its screen.
          WibmoEvent myWibmoEvent = new WibmoEvent();
          myWibmoEvent.setEventType(WibmoEvent.TYPE_UI);
          myWibmoEvent.setStatus("deals");
          WibmoEventService.enqueueEvent(getApplicationContext(), "DashBoard", myWibmoEvent);

          UiUtils.openDeals(activity);
        }
      });
    }

    offersLayout = (LinearLayout) findViewById(R.id.ll_offers);
    if (offersLayout != null)
    {
      offersLayout.setOnClickListener(new View.OnClickListener()
      {
        public final void onClick(View v)
        {
          WibmoEvent myWibmoEvent = new WibmoEvent();
          myWibmoEvent.setEventType(WibmoEvent.TYPE_UI);
          myWibmoEvent.setStatus("offers");
          WibmoEventService.enqueueEvent(getApplicationContext(), "DashBoard", myWibmoEvent);

          UiUtils.openOffer(activity);

        }
      });
    }

    sendMoneyLayout = (LinearLayout) findViewById(R.id.ll_sendmoney);
    if (sendMoneyLayout != null)
    {
      sendMoneyLayout.setOnClickListener(new View.OnClickListener()
      {
        public final void onClick(View v)
        {
          // While the wallet is under maintenance no event is logged and the try-later screen
          // opens instead of send money.
          if (!RemoteConfigFlags.isWalletUnderMaintenance())
          {
            WibmoEvent myWibmoEvent = new WibmoEvent();
            myWibmoEvent.setEventType(WibmoEvent.TYPE_UI);
            myWibmoEvent.setStatus("sendmoney");
            WibmoEventService.enqueueEvent(getApplicationContext(), "DashBoard", myWibmoEvent);

            UiUtils.openSendMoney(activity);

          }
          else
          {
            UiUtils.openTryLater(getActivity());
          }
        }
      });
    }
    addMoneyLayout = (LinearLayout) findViewById(R.id.ll_add_money);
    if (addMoneyLayout != null)
    {
      addMoneyLayout.setOnClickListener(new View.OnClickListener()
      {
        public final void onClick(View v)
        {
          // Same maintenance gate as send money; this handler passes the activity, not the
          // application context, to enqueueEvent.
          if (!RemoteConfigFlags.isWalletUnderMaintenance())
          {
            WibmoEvent myWibmoEvent = new WibmoEvent();
            myWibmoEvent.setEventType(WibmoEvent.TYPE_UI);
            myWibmoEvent.setStatus("loadmoney");
            WibmoEventService.enqueueEvent(getActivity(), "DashBoard", myWibmoEvent);

            UiUtils.openLoadMoney(getActivity());

          }
          else
          {
            UiUtils.openTryLater(getActivity());
          }
        }
      });
    }
    netSafeLayout = (LinearLayout) findViewById(R.id.ll_vcard);
    if (netSafeLayout != null)
    {
      netSafeLayout.setOnClickListener(new View.OnClickListener()
      {
        public final void onClick(View v)
        {
          WibmoEvent myWibmoEvent = new WibmoEvent();
          myWibmoEvent.setEventType(WibmoEvent.TYPE_UI);
          myWibmoEvent.setStatus("netsafe");
          WibmoEventService.enqueueEvent(getApplicationContext(), "DashBoard", myWibmoEvent);

          Intent intent = new Intent(activity, NetSafeShellActivity.class);
          activity.startActivity(intent);
        }
      });
    }
    merchantClubLayout = (LinearLayout) findViewById(R.id.ll_wm_club);

    if (merchantClubLayout != null)
      {
        merchantClubLayout.setOnClickListener(new View.OnClickListener()
        {
          public final void onClick(View v)
          {
            WibmoEvent myWibmoEvent = new WibmoEvent();
            myWibmoEvent.setEventType(WibmoEvent.TYPE_UI);
            myWibmoEvent.setStatus("wibmoMerchantClub");
            WibmoEventService.enqueueEvent(getApplicationContext(), "DashBoard", myWibmoEvent);

            UiUtils.openPartnerClub(activity);
          }
        });
      }    

    manageCardsLayout = (LinearLayout) findViewById(R.id.ll_manage_cards);
    manageCardsLayoutParams = new RelativeLayout.LayoutParams(android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT, android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT);
    manageCardsLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    manageCardsLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
    manageCardsLayoutParams.setMargins(30, 0, 0, 200);

    // Unlike most tiles, manage cards is used without a null check.
    manageCardsLayout.setOnClickListener(new View.OnClickListener()
    {
      public final void onClick(View v)
      {
        WibmoEvent myWibmoEvent = new WibmoEvent();
        myWibmoEvent.setEventType(WibmoEvent.TYPE_UI);
        myWibmoEvent.setStatus("manage cards");
        WibmoEventService.enqueueEvent(getApplicationContext(), "DashBoard", myWibmoEvent);

        UiUtils.openManageCards(activity);
      }
    });



    LinearLayout historyLayout = (LinearLayout) findViewById(R.id.ll_history);
    historyLayout.setOnClickListener(new View.OnClickListener()
    {
      public final void onClick(View v)
      {
        WibmoEvent myWibmoEvent = new WibmoEvent();
        myWibmoEvent.setEventType(WibmoEvent.TYPE_UI);
        myWibmoEvent.setStatus("transactions");
        WibmoEventService.enqueueEvent(getApplicationContext(), "DashBoard", myWibmoEvent);

        UiUtils.openAccountHistory(activity);
      }
    });
    // The wallet card and settings tiles open their screens without enqueuing any event.
    LinearLayout walletCardLayout = (LinearLayout) findViewById(R.id.ll_wallet_card);
    if (walletCardLayout != null)
    {
      walletCardLayout.setOnClickListener(new View.OnClickListener()
      {
        public final void onClick(View v)
        {
          UiUtils.openAccountCard(activity);
        }
      });
    }

    LinearLayout settingsLayout = (LinearLayout) findViewById(R.id.ll_settings);
    if (settingsLayout != null)
    {
      settingsLayout.setOnClickListener(new View.OnClickListener()
      {
        public final void onClick(View v)
        {
          UiUtils.openSettings(activity);
        }
      });
    }
    LinearLayout billpayLayout = (LinearLayout) findViewById(R.id.ll_bill_pay);
    if (billpayLayout != null)
    {
      billpayLayout.setOnClickListener(new View.OnClickListener()
      {
        public final void onClick(View v)
        {
          WibmoEvent myWibmoEvent = new WibmoEvent();
          myWibmoEvent.setEventType(WibmoEvent.TYPE_UI);
          myWibmoEvent.setStatus("billpay");
          WibmoEventService.enqueueEvent(getApplicationContext(), "DashBoard", myWibmoEvent);

          UiUtils.openBillpay(activity);
        }
      });
    }

    LinearLayout mvisaLayout = (LinearLayout) findViewById(R.id.ll_mvisa);
    if (mvisaLayout != null)
    {
      // The mvisa tile stays clickable only when the resource enables it and the remote flag does
      // not disable it; otherwise it is hidden.
      if (getResources().getBoolean(R.bool.enable_mvisa) && !RemoteConfigFlags.isMvisaDisabled())
      {
        mvisaLayout.setOnClickListener(new View.OnClickListener()
        {
          public final void onClick(View v)
          {
            WibmoEvent myWibmoEvent = new WibmoEvent();
            myWibmoEvent.setEventType(WibmoEvent.TYPE_UI);
            myWibmoEvent.setStatus("mvisa");
            WibmoEventService.enqueueEvent(getApplicationContext(), "DashBoard", myWibmoEvent);

            UiUtils.openMVisaMerchantHome(activity);
          }
        });
      }
      else
      {
        mvisaLayout.setVisibility(View.GONE);
      }
    }

    balanceLayout = (LinearLayout) findViewById(R.id.bal_layout);
    // Tapping the balance area shows the QR through UiUtils.showQr, while the my-QR tile below
    // starts AccountQRActivity directly.
    balanceLayout.setOnClickListener(new View.OnClickListener()
    {
      public final void onClick(View v)
      {
        UiUtils.showQr(getActivity());
      }
    });



    myQrLayout.setOnClickListener(new View.OnClickListener() {
      public final void onClick(View v)
      {
        Intent intent = new Intent(activity, AccountQRActivity.class);
        activity.startActivity(intent);
      }
    });





    // Runs a GC off the main thread, then loads the tinted dashboard icons on the main thread
    Subscription backGroundStuff = Observable.create(new Observable.OnSubscribe<Boolean>()
    {
      public final void call(Subscriber<? super Boolean> subscriber)
      {
        try
        {
          // The Boolean emitted here carries no information; it only triggers onNext, which
          // observeOn delivers on the main thread so the image views can be touched.
          System.gc();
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
    }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<Boolean>()
    {
      public final void onCompleted()
      {
      }

      public final void onError(Throwable e)
      {
        // A failure on the io side reaches this handler on the main thread through
        // UiUtils.handleError.
        UiUtils.handleError(DashboardS3Activity.this, e, true);
      }

      public final void onNext(Boolean result)
      {
        // Icons for deals, netsafe and wm_club load only when those tiles exist, the mvisa icon
        // depends only on the resource flag, and the rest are loaded unconditionally with one
        // shared tint colour.
        int iconTint = getResources().getColor(R.color.dashboard_image_tint);
        if (DashboardS3Activity.this.dealsLayout != null)
        {
          UiUtils.loadTintedImage(DashboardS3Activity.this, R.id.image_deals, R.drawable.icon_offers, R.dimen.dashboard_icon_image_load_size, iconTint);
        }
        if (DashboardS3Activity.this.netSafeLayout != null)
        {
          UiUtils.loadTintedImage(DashboardS3Activity.this, R.id.image_vcard, R.drawable.icon_card_check, R.dimen.dashboard_icon_image_load_size, iconTint);
        }
        UiUtils.loadTintedImage(DashboardS3Activity.this, R.id.image_bill_pay, R.drawable.icon_billpay, R.dimen.dashboard_icon_image_load_size, iconTint);
        UiUtils.loadTintedImage(DashboardS3Activity.this, R.id.image_send_money, R.drawable.icon_sendmoney, R.dimen.dashboard_icon_image_load_size, iconTint);
        UiUtils.loadTintedImage(DashboardS3Activity.this, R.id.image_shopping, R.drawable.icon_cart, R.dimen.dashboard_icon_image_load_size, iconTint);
        UiUtils.loadTintedImage(DashboardS3Activity.this, R.id.image_history, R.drawable.icon_history, R.dimen.dashboard_icon_image_load_size, iconTint);
        UiUtils.loadTintedImage(DashboardS3Activity.this, R.id.image_manage_cards, R.drawable.icon_card_manage, R.dimen.dashboard_icon_image_load_size, iconTint);
        UiUtils.loadTintedImage(DashboardS3Activity.this, R.id.image_wallet_card, R.drawable.icon_card, R.dimen.dashboard_icon_image_load_size, iconTint);
        UiUtils.loadTintedImage(DashboardS3Activity.this, R.id.image_setting, R.drawable.icon_setting, R.dimen.dashboard_icon_image_load_size, iconTint);
        UiUtils.loadTintedImage(DashboardS3Activity.this, R.id.image_add_money, R.drawable.add_money_icon, R.dimen.dashboard_icon_image_load_size, iconTint);
        UiUtils.loadTintedImage(DashboardS3Activity.this, R.id.image_kiask, R.drawable.chat_icon, R.dimen.dashboard_icon_image_load_size, iconTint);
        UiUtils.loadTintedImage(DashboardS3Activity.this, R.id.image_travel, R.drawable.icon_bus, R.dimen.dashboard_icon_image_load_size, iconTint);
        UiUtils.loadTintedImage(DashboardS3Activity.this, R.id.image_discount, R.drawable.discount_icon, R.dimen.dashboard_icon_image_load_size, iconTint);
        UiUtils.loadTintedImage(DashboardS3Activity.this, R.id.image_gifting, R.drawable.nav_icon_gifting, R.dimen.dashboard_icon_image_load_size, iconTint);
        UiUtils.loadTintedImage(DashboardS3Activity.this, R.id.image_offers, R.drawable.icon_offers, R.dimen.dashboard_icon_image_load_size, iconTint);
        UiUtils.loadTintedImage(DashboardS3Activity.this, R.id.image_grocery, R.drawable.icon_grocery, R.dimen.dashboard_icon_image_load_size, iconTint);
        UiUtils.loadTintedImage(DashboardS3Activity.this, R.id.image_coupon, R.drawable.icon_coupon, R.dimen.dashboard_icon_image_load_size, iconTint);
        if (merchantClubLayout != null)
        {
          UiUtils.loadTintedImage(DashboardS3Activity.this, R.id.image_wm_club, R.drawable.icon_cart, R.dimen.dashboard_icon_image_load_size, iconTint);
        }
        if (getResources().getBoolean(R.bool.enable_mvisa))
        {
          UiUtils.loadTintedImage(DashboardS3Activity.this, R.id.image_mvisa, R.drawable.scan_bill, R.dimen.dashboard_icon_image_load_size, iconTint);
        }
      }
    });
    // Adding the subscription to compositeSubscription lets the base activity hold it alongside
    // the dashboard-item load and the card-reminder checks.
    compositeSubscription.add(backGroundStuff);

    doHouseKeeping();

    // The six tiles below share this listener; each view's tag is a dashboard item id.
    View.OnClickListener rightClickListener = new View.OnClickListener()
    {
      public final void onClick(View view)
      {
        // For example, if dashItems holds ids [a, b] and the tag is b, the loop matches at i = 1
        // and routes that item; when no id matches, the tap does nothing.
        String itemId = (String) view.getTag();
        if (dashItems != null)
        {
          for (int i = 0; i < dashItems.size(); i++)
          {
            if (dashItems.get(i).getId().equals(itemId))
            {
              DashItemInfo dashItem = dashItems.get(i);
              DashItemRouter.openDashItem(activity, dashItem);
              return;
            }
          }
          return;
        }
        // With dashItems still null, because the first load has not finished or did not store a
        // list, the tap starts a new load and opens nothing itself.
        programCode = CoreHelper.getJsonDashboardItemsUrl(activity, DashboardS3Activity.this.wibmoProgram);
        loadDashItems();
      }
    };
    ((LinearLayout) findViewById(R.id.ll_shopping)).setOnClickListener(rightClickListener);
    ((LinearLayout) findViewById(R.id.bus_tickets)).setOnClickListener(rightClickListener);
    ((LinearLayout) findViewById(R.id.ll_discount)).setOnClickListener(rightClickListener);
    ((LinearLayout) findViewById(R.id.ll_gifting)).setOnClickListener(rightClickListener);
    ((LinearLayout) findViewById(R.id.ll_coupon)).setOnClickListener(rightClickListener);
    ((LinearLayout) findViewById(R.id.ll_grocery)).setOnClickListener(rightClickListener);
    // Initial load of the dashboard items; the shared tile listener can route only after this
    // stores a list.
    programCode = CoreHelper.getJsonDashboardItemsUrl(activity, wibmoProgram);
    loadDashItems();

    setupCoachMarks();
    // This is read after setupCoachMarks has run, so the check below and the one in
    // setupCoachMarks start the card check under opposite values of the coachmark-action resource,
    // and at most one of them runs per onCreate.
    reminderToAddCard = getActivity().getResources().getBoolean(R.bool.enable_reminder_to_add_card);
    if (reminderToAddCard
        &&
        (!getResources().getBoolean(R.bool.enable_manage_card_coachmark_action))
        &&
        (!UserSession.hasAddedCardsFlag(activity.getApplicationContext()))
        )
    {
      CardReminderHelper.checkCardsAndRemind(getActivity(), compositeSubscription, this);
    }
  }

  /**
   * Chooses which hints to show and stores each boolean result in a flag that blocks the later
   * hints. With the manage-card coachmark action enabled and no added-cards flag, dashCoachShown
   * is set true before any overlay appears, and the overlay itself comes later from onComplete.
   * Otherwise the dashboard overlay is requested directly. onComplete calls this again once cards
   * are found.
   */
  private void setupCoachMarks()
  {

    if (getResources().getBoolean(R.bool.enable_manage_card_coachmark_action))
    {

      if (!UserSession.hasAddedCardsFlag(activity.getApplicationContext()))
      {
        dashCoachShown = true;
        CardReminderHelper.checkCardsAndRemind(getActivity(), compositeSubscription, this);
      }
      else
      {
        dashCoachShown = false;
      }
    }
    else
    {
      dashCoachShown = OverlayHelper.showOverlay(activity, R.layout.coach_mark_view_dash_v4);
    }

    // The profile hint is tried only when the dashboard hint flag is false and the user has no
    // picture key.
    if (!dashCoachShown && UserProfile.getUserPicKey() == null)
    {
      manageProfileCoachShown = OverlayHelper.showOverlay(activity, R.layout.coach_mark_view_manage_profile);
    }

    final boolean offerWidgetEnabled = getResources().getBoolean(R.bool.enable_offer_widget);
    if (!dashCoachShown && !manageProfileCoachShown)
    {
      // The resource value is used as the postDelayed delay, in milliseconds.
      simHintHandler.postDelayed(new Runnable()
      {
        public void run()
        {
          // The flags are checked again when the runnable fires, because onComplete can change
          // dashCoachShown during the delay. offerWidgetCoachShown stops a second offer overlay.
          simVerificationShown = VerifySimActivity.promptSimVerification(activity);
          if (!dashCoachShown && !manageProfileCoachShown && !simVerificationShown && offerWidgetEnabled && (!offerWidgetCoachShown))
          {
            offerWidgetCoachShown = OverlayHelper.showOverlay(activity, R.layout.coach_mark_view_offer_widget);
          }
        }
      }, getResources().getInteger(R.integer.sim_veri_hint_delay_mili));
    }

    // The recharge label switches to the recharge-or-billpay wording when the utility billpay
    // resource is enabled.
    if (getResources().getBoolean(R.bool.enable_utility_billpay_service)){
      rechargeText.setText(getString(R.string.label_recharge_or_billpay));
    }else {
      rechargeText.setText(getString(R.string.recharge_text));
    }

  }

  /**
   * Fetches the dashboard items on an io thread and stores them in dashItems; the main-thread
   * observer does no work. A local copy of the activity is captured for the inner class.
   */
  private void loadDashItems()
  {
    final Activity activity = getActivity();
    final Subscription subscription = Observable.create(new Observable.OnSubscribe<Boolean>()
    {
      public final void call(Subscriber<? super Boolean> subscriber)
      {
        try
        {
          // The fetch runs only when a program exists for the current program id; otherwise an
          // IllegalStateException goes to onError and dashItems keeps its previous value.
          if (UserSession.getProgramById(UserSession.getProgramIdValue()) != null)
          {
            // Assigning the volatile field makes the list visible to the tile listener on the main
            // thread.
            DashboardS3Activity.this.dashItems = DashItemRouter.fetchDashItems(activity, DashboardS3Activity.this.programCode, true);
            if (DashboardS3Activity.this.dashItems != null)
            {
              for (int i = 0; i < DashboardS3Activity.this.dashItems.size(); i++)
              {
                // Only the first item with id "billpay" gives its slide JSON to CoreHelper, after
                // which the loop stops.
                if (DashboardS3Activity.this.dashItems.get(i).getId().equals("billpay"))
                {
                  CoreHelper.setSlideListBillpayUrl(DashboardS3Activity.this.dashItems.get(i).getSlideJson());
                  break;
                }
              }
            }
            // After this return the finally block still calls onCompleted.
            subscriber.onNext(new Boolean(true));
            return;
          }
          throw new IllegalStateException("wibmoProgram was null!");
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
    }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<Boolean>()
    {
      public void onCompleted()
      {
      }

      public void onError(Throwable e)
      {

      }

      public void onNext(Boolean aBoolean)
      {
      }
    });
    compositeSubscription.add(subscription);
  }

  /**
   * Runs after CardReminderHelper's check and from onResume; the overlay part is posted with
   * runOnUiThread, and the snackbar part runs on the calling thread.
   */
  @Override
  public final void onComplete()
  {
    new StringBuilder("hasLinkedCards: ").append(UserSession.getAddedCards(getApplicationContext()));
    // Any earlier snackbar is dismissed and cleared first, so repeated calls do not stack
    // snackbars.
    if (linkCardSnackbar != null)
    {
      linkCardSnackbar.dismiss();
      linkCardSnackbar = null;
    }
    if (getResources().getBoolean(R.bool.enable_manage_card_coachmark_action))
    {
      activity.runOnUiThread(new Runnable()
      {
        public final void run()
        {
          // If there are still no cards, the dashboard overlay is shown with refreshRunnable; if
          // there are cards, the flag resets and setupCoachMarks re-evaluates the remaining hints.
          if (!UserSession.getAddedCards(getApplicationContext()))
          {
            dashCoachShown = OverlayHelper.showOverlay(activity, R.layout.coach_mark_view_dash_v4, refreshRunnable);
          }
          else
          {
            dashCoachShown = false;
            setupCoachMarks();
          }
        }
      });
    }
    // The link-card prompt is considered only once the login count reaches the resource threshold;
    // with a threshold of 3 and a count of 2, nothing below runs.
    if (UserSession.getLoginCount(getApplicationContext()) >= getResources().getInteger(R.integer.min_login_count_to_check_likned_cards))
    {
      // With the dashboard balance enabled, no cards and no available balance, a balance refresh runs
      // with this activity as the callback, and the snackbar is not shown.
      if (getActivity().getResources().getBoolean(R.bool.enable_dashboard_balance) && !UserSession.getAddedCards(getApplicationContext()) && UserSession.getAvailableBalance() == null)
      {
        refreshBalanceThen(this);
      }
      else if (!UserSession.getAddedCards(getApplicationContext()))
      {
        // The indefinite snackbar is anchored on the takeToManageCards view, and its action opens
        // manage cards. It stays until the next onComplete or balanceRefreshTask dismisses it.
        linkCardSnackbar = Snackbar.make(findViewById(R.id.takeToManageCards)
            , activity.getString(R.string.label_hint_linked_card_verification)
            , Snackbar.LENGTH_INDEFINITE)
            .setAction(activity.getString(R.string.label_add_card_now)
            , new View.OnClickListener()
            {
              public void onClick(View v)
              {
                UiUtils.openManageCards(getActivity());
              }
            });
        linkCardSnackbar.setActionTextColor(activity.getResources().getColor(R.color.snackbar_action_color));
        // The snackbar's message view is found by id so its text can be recoloured to the resource
        // colour.
        TextView tv = (TextView) linkCardSnackbar.getView().findViewById(com.telrovan.R.id.snackbar_text);
        tv.setTextColor(activity.getResources().getColor(R.color.snackbar_text_color));
        linkCardSnackbar.show();
      }
    }


  }
}
