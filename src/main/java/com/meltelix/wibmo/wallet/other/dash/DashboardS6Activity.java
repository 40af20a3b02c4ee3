/*
 * Sets up the dashboard screen. It greets the user, then shows either a balance fragment with
 * pull-to-refresh or a last-login line, depending on a resource flag, and wires the wallet,
 * shopping and bill-pay tiles to their screens. The add-card reminder runs through
 * CardReminderHelper, which calls back into onComplete. onComplete, onResume and the balance
 * refresh callback share linkedCardsSnackbar and remindAddCard to show or dismiss an indefinite
 * hint. showCoachMarks tries the card, profile and offer overlays in that order. Scene transitions
 * to the wallet and bill-pay screens are used only on Lollipop and later, where the transition
 * views are looked up.
 */
package com.meltelix.wibmo.wallet.other.dash;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.util.Pair;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.meltelix.wibmo.core.UserSession;
import com.meltelix.wibmo.core.android.RemoteConfigFlags;
import com.meltelix.wibmo.core.android.UiUtils;
import com.meltelix.wibmo.core.android.base.DashboardBaseActivity;
import com.meltelix.wibmo.core.android.ui.OverlayHelper;
import com.meltelix.wibmo.core.pojo.UserProfile;
import com.meltelix.wibmo.exmodules.billpay.BillpayActivityV1A4;
import com.meltelix.wibmo.hdfc.R;
import com.meltelix.wibmo.wallet.account.DashboardBalanceOnlyFragment;
import com.meltelix.wibmo.wallet.account.WalletActivityV2;
import com.meltelix.wibmo.wallet.cards.CardReminderHelper;
import com.meltelix.wibmo.wallet.cards.ResultCallback;
import com.meltelix.wibmo.wallet.other.DashItemRouter;

/**
 * Dashboard screen. It implements ResultCallback so that CardReminderHelper can call onComplete
 * once the linked-card check finishes; this activity passes itself as the callback in onCreate and
 * showCoachMarks.
 */
public class DashboardS6Activity extends DashboardBaseActivity implements ResultCallback {

	/**
	 * The name and last-login views are optional bindings, so they are null when the layout lacks
	 * them; each use in onCreate checks for null first.
	 */
	@BindView(R.id.main_hi_name_value) TextView nameTextView;
	@BindView(R.id.main_lastlogin_value) TextView lastLoginTextView;

	/**
	 * The wallet, shopping and bill-pay tiles are required bindings, so onCreate sets their click
	 * listeners without null checks.
	 */
	@BindView(R.id.ll_wallet) LinearLayout walletTitle;
	@BindView(R.id.ll_shopping) LinearLayout shoppingTitle;
	@BindView(R.id.ll_recharge_billpay) LinearLayout billpayTitle;
	@BindView(R.id.main_last_login) LinearLayout lastLoginLayout;

	@BindView(R.id.balFragmentLayout) FrameLayout balFragmentLayout;
	/**
	 * Looked up by fragment id only after setContentView has inflated it. onCreate sets its
	 * balanceViewLayout orientation, and pull-to-refresh and onResume use its
	 * refreshBalanceWithCallback.
	 */
	private DashboardBalanceOnlyFragment balanceFragment;

	@BindView(R.id.balSwipeRefreshLayout) SwipeRefreshLayout swipeRefreshLayout;

	/**
	 * Shared-element sources for the wallet and bill-pay transitions. They are assigned only on
	 * Lollipop and later and stay null below that, matching the version checks in the click
	 * handlers.
	 */
	private View addMoneyView, sendMoneyView, manageCardsView;
	private View mobileView, dataCardView, dthView, quickRepeatView;

	/**
	 * Record which coach-mark overlays were shown; a true value for an earlier mark stops the
	 * later ones from being tried.
	 */
	private boolean coachMarkCardsShown;
	private boolean coachMarkOfferShown;
	private boolean coachMarkProfileShown;
	/**
	 * Holds the enable_reminder_to_add_card resource. It is set in onCreate only after
	 * showCoachMarks has run, and the refresh callback and onResume read it.
	 */
	private boolean remindAddCard;
	/**
	 * Passed to every balance refresh. It stays null when the balance flag is off or the layout
	 * has no pull-to-refresh view.
	 */
	private Runnable balanceRefreshCallback;
	/**
	 * Created with LENGTH_INDEFINITE in onComplete, so it stays on screen until onComplete, the
	 * refresh callback or its own action removes it.
	 */
	private Snackbar linkedCardsSnackbar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		doOnCreatePreChecks();
		setContentView(R.layout.activity_dashboard_s6);
		ButterKnife.bind(this);

		balanceFragment = (DashboardBalanceOnlyFragment) getSupportFragmentManager().findFragmentById(R.id.balanceFragment);
		initCustomActionBar(true, false);
		doOnCreatePostChecks();
		setActionBarTitle(getString(R.string.dashboard));

		if (nameTextView != null) {
			nameTextView.setText(UserSession.getFirstName(getActivity()));
		}

		if (getActivity().getResources().getBoolean(R.bool.enable_dashboard_balance)) {
			if (lastLoginLayout != null) {
				lastLoginLayout.setVisibility(View.GONE);
			}
			if (balFragmentLayout != null) {
				balFragmentLayout.setVisibility(View.VISIBLE);
			}

			// Long names switch the balance row to vertical and are cut to the limit. With a limit
			// of 20, a 25-character name keeps its first 17 characters plus "...", 20 in all. A
			// name of exactly 20 is cut too, because the test is >=. The limit must be at least 3
			// for the substring end to be valid.
			int nameCharLimit = getResources().getInteger(R.integer.dashboard_name_length_limit_for_hort_balance);
			if (nameTextView != null && nameTextView.getText().toString().length() >= nameCharLimit) {
				balanceFragment.balanceViewLayout.setOrientation(LinearLayout.VERTICAL);
				nameTextView.setText(nameTextView.getText().toString().substring(0, nameCharLimit - 3) + "...");
			} else {
				balanceFragment.balanceViewLayout.setOrientation(LinearLayout.HORIZONTAL);
			}
			if (swipeRefreshLayout != null) {
				balanceRefreshCallback = new Runnable() {
					@Override public final void run() {
						if (remindAddCard && UserSession.getAddedCards(getApplicationContext())) {
							if (linkedCardsSnackbar != null) {
								linkedCardsSnackbar.dismiss();
							}
						}
					}
				};
				swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
					@Override public final void onRefresh() {
						// onResume refreshes the balance whenever this flag is set, so setting it
						// here also affects later resumes.
						UserSession.setHistoryCacheFresh(true);
						balanceFragment.refreshBalanceWithCallback(swipeRefreshLayout, balanceRefreshCallback);
					}
				});
			}
		} else {
			if (lastLoginLayout != null) {
				lastLoginLayout.setVisibility(View.VISIBLE);
			}
			if (balFragmentLayout != null) {
				balFragmentLayout.setVisibility(View.GONE);
			}
			if (swipeRefreshLayout != null) {
				// Without the balance view there is nothing to refresh, so the pull gesture is
				// turned off.
				swipeRefreshLayout.setEnabled(false);
			}
		}

		// Runs before remindAddCard is read, so on the manage-card coach-mark path the card check
		// starts from here.
		showCoachMarks();

		this.remindAddCard = getActivity().getResources().getBoolean(R.bool.enable_reminder_to_add_card);
		// Skipped when the manage-card coach-mark action is on, because showCoachMarks already
		// starts the card check in that case. As a result, onCreate starts the check at most once.
		if (remindAddCard && !this.getResources().getBoolean(R.bool.enable_manage_card_coachmark_action)
				&& !UserSession.hasAddedCardsFlag(activity.getApplicationContext())) {
			CardReminderHelper.checkCardsAndRemind(getActivity(), compositeSubscription, this);
		}

		if (lastLoginTextView != null) {
			lastLoginTextView.setText(UserSession.getLastLoginTime());
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			addMoneyView = findViewById(R.id.image_add_money);
			sendMoneyView = findViewById(R.id.image_send_money);
			manageCardsView = findViewById(R.id.image_manage_cards);

			mobileView = findViewById(R.id.image_mobile);
			dataCardView = findViewById(R.id.image_datacard);
			dthView = findViewById(R.id.image_dth);
			quickRepeatView = findViewById(R.id.image_quick_repete);
		}
		walletTitle.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View view) {
				new StringBuilder().append("isWalletUnderMaintenance=").append(RemoteConfigFlags.isWalletUnderMaintenance());
				// When remote config reports wallet maintenance, the try-later screen opens
				// instead of the wallet.
				if (!RemoteConfigFlags.isWalletUnderMaintenance()) {
					Intent startIntent = new Intent(activity, WalletActivityV2.class);
					// The refresh extra is passed as the String "true", not as a boolean.
					startIntent.putExtra("wibmo.wallet.account.refresh", "true");

					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						// Names are set just before the pairs are built. The target screen's views
						// need the same names for the shared-element animation to link them.
						addMoneyView.setTransitionName("add_money_transition");
						sendMoneyView.setTransitionName("send_money_transition");
						manageCardsView.setTransitionName("fay_card_transition");

						Pair[] pairs = new Pair[3];
						pairs[0] = Pair.create(addMoneyView, addMoneyView.getTransitionName());
						pairs[1] = Pair.create(sendMoneyView, sendMoneyView.getTransitionName());
						pairs[2] = Pair.create(manageCardsView, manageCardsView.getTransitionName());

						ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity(), pairs);
						ActivityCompat.startActivity(getActivity(), startIntent, options.toBundle());
					} else {
						activity.startActivity(startIntent);
					}
				} else {
					UiUtils.openTryLater(activity);
				}
			}
		});

		shoppingTitle.setOnClickListener(new View.OnClickListener() {
			@Override public final void onClick(View view) {
				DashItemRouter.navigateToCategory(activity, R.id.nav_shopping);
			}
		});

		billpayTitle.setOnClickListener(new View.OnClickListener() {
			@Override public final void onClick(View view) {
				new StringBuilder().append("isRcUnderMaintenance=").append(RemoteConfigFlags.isRechargeUnderMaintenance());
				// When remote config reports recharge maintenance, the try-later screen opens
				// instead of bill pay.
				if (!RemoteConfigFlags.isRechargeUnderMaintenance()) {
					Intent startIntent = new Intent(activity, BillpayActivityV1A4.class);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						mobileView.setTransitionName("mobile_transition");
						dataCardView.setTransitionName("data_card_transition");
						dthView.setTransitionName("dth_transition");
						quickRepeatView.setTransitionName("quick_repete_transition");
						Pair[] pairs = new Pair[4];
						pairs[0] = Pair.create(mobileView, mobileView.getTransitionName());
						pairs[1] = Pair.create(dataCardView, dataCardView.getTransitionName());
						pairs[2] = Pair.create(dthView, dthView.getTransitionName());
						pairs[3] = Pair.create(quickRepeatView, quickRepeatView.getTransitionName());
						ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity(), pairs);
						ActivityCompat.startActivity(getActivity(), startIntent, options.toBundle());
					} else {
						getActivity().startActivity(startIntent);
					}
				} else {
					UiUtils.openTryLater(activity);
				}
			}
		});

		doHouseKeeping();
	}

	/**
	 * With the manage-card action on and no added-cards flag, coachMarkCardsShown is set true
	 * before the card check ends. This holds back the profile and offer marks until onComplete
	 * either shows the card overlay or clears the flag and calls back here. The offer mark, once
	 * shown, is not tried again by this activity.
	 */
	private void showCoachMarks() {
		if (getResources().getBoolean(R.bool.enable_manage_card_coachmark_action)) {
			if (!UserSession.hasAddedCardsFlag(activity.getApplicationContext())) {
				coachMarkCardsShown = true;
				CardReminderHelper.checkCardsAndRemind(getActivity(), compositeSubscription, this);
			} else {
				coachMarkCardsShown = false;
			}
		} else {
			coachMarkCardsShown = OverlayHelper.showOverlay(activity, R.layout.coach_mark_view_dash_v4);
		}

		// The profile mark is offered only while the user has no picture key.
		if (!coachMarkCardsShown && UserProfile.getUserPicKey() == null) {
			coachMarkProfileShown = OverlayHelper.showOverlay(activity, R.layout.coach_mark_view_manage_profile);
		}

		boolean showOfferWidget = getResources().getBoolean(R.bool.enable_offer_widget);
		if (!coachMarkCardsShown && !coachMarkProfileShown && showOfferWidget && !coachMarkOfferShown) {
			coachMarkOfferShown = OverlayHelper.showOverlay(activity, R.layout.coach_mark_view_offer_widget);
		}

	}

	@Override public void onResume() {
		super.onResume();
		new StringBuilder().append("UserData.isRefreshBalance()").append(String.valueOf(UserSession.isHistoryCacheFresh()));
		if (UserSession.isHistoryCacheFresh()) {
			balanceFragment.refreshBalanceWithCallback(swipeRefreshLayout, balanceRefreshCallback);
		}
		// Once the added-cards flag is set, each resume replays onComplete so the hint and card
		// coach mark follow the current card state.
		if (remindAddCard && UserSession.hasAddedCardsFlag(activity.getApplicationContext())) {
			onComplete();
		}
	}

	/**
	 * Called by CardReminderHelper when its card check ends, and by onResume. Any earlier hint is
	 * dismissed first, before a new one can be created below.
	 */
	@Override public final void onComplete() {
		new StringBuilder("hasLinkedCards: ").append(UserSession.getAddedCards(getApplicationContext()));
		if (linkedCardsSnackbar != null) {
			linkedCardsSnackbar.dismiss();
		}

		if (getResources().getBoolean(R.bool.enable_manage_card_coachmark_action)) {
			// Posted to the UI thread so the overlay is shown on the main thread, whichever thread
			// calls onComplete.
			activity.runOnUiThread(new java.lang.Runnable() {
				@Override public final void run() {
					if (!UserSession.getAddedCards(getApplicationContext())) {
						coachMarkCardsShown = OverlayHelper.showOverlay(activity, R.layout.coach_mark_view_dash_v4, refreshRunnable);
					} else {
						coachMarkCardsShown = false;
						// With cards present, the card mark is cleared and showCoachMarks runs
						// again, so the profile or offer mark can appear instead.
						showCoachMarks();
					}
				}
			});
		}

		// The hint waits for enough logins. With a minimum of 3, for example, the first and second
		// logins show nothing.
		if (UserSession.getLoginCount(getApplicationContext()) >= getResources().getInteger(R.integer.min_login_count_to_check_likned_cards)) {
			// With the balance shown, no cards and no available balance, the balance is refreshed first,
			// with this activity passed as the ResultCallback.
			if (getActivity().getResources().getBoolean(R.bool.enable_dashboard_balance) && !UserSession.getAddedCards(getApplicationContext()) && UserSession.getAvailableBalance() == null) {
				refreshBalanceThen(this);
			} else if (!UserSession.getAddedCards(getApplicationContext())) {
				// Anchored to the takeToManageCards view. Its action opens card management.
				linkedCardsSnackbar = Snackbar.make(findViewById(R.id.takeToManageCards), activity.getString(R.string.label_hint_linked_card_verification), Snackbar.LENGTH_INDEFINITE)
						.setAction(activity.getString(R.string.label_add_card_now), new View.OnClickListener() {
							@Override public void onClick(View view) {
								UiUtils.openManageCards(getActivity());
							}
						});
				linkedCardsSnackbar.setActionTextColor(activity.getResources().getColor(R.color.snackbar_action_color));
				TextView textView = (TextView) linkedCardsSnackbar.getView().findViewById(com.telrovan.R.id.snackbar_text);
				textView.setTextColor(activity.getResources().getColor(R.color.snackbar_text_color));
				linkedCardsSnackbar.show();
			}
		}
	}

}
