/*
 * Builds the bill-pay home screen: a grid of recharge and bill tiles over a slide pager, with
 * tinted tile icons. The current program gives the slide-list URL and the JSON URL from which the
 * bill tiles' dash items are fetched off the main thread. Mobile, data-card and DTH tiles open
 * recharge screens directly, and the scene transition is used only on Lollipop and later with
 * native recharge on. The other bill tiles share one listener that looks up the loaded dash item
 * by the tile's tag. Every Rx subscription goes into one composite that onDestroy unsubscribes.
 */
package com.meltelix.wibmo.exmodules.billpay;

import rx.schedulers.Schedulers;
import rx.android.schedulers.AndroidSchedulers;
import rx.subscriptions.CompositeSubscription;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.meltelix.wibmo.core.android.UiUtils;
import com.meltelix.wibmo.core.android.slide.SlideActionHandler;
import com.meltelix.wibmo.core.android.slide.SlidePagerFragment;
import com.meltelix.wibmo.core.android.ui.OverlayHelper;
import com.meltelix.wibmo.core.CoreHelper;
import com.meltelix.wibmo.core.UserSession;
import com.meltelix.wibmo.core.pojo.DashItemInfo;
import com.meltelix.wibmo.core.pojo.WibmoProgram;
import com.meltelix.wibmo.hdfc.R;
import com.meltelix.wibmo.sdk.shell.GenericIAPShellActivity;
import com.meltelix.wibmo.wallet.other.DashItemRouter;
import com.meltelix.wibmo.wallet.other.offers.OfferConfirmActivity;

import java.util.List;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.Subscription;
import rx.internal.util.ScalarSynchronousObservable;

public class BillpayMainFragmentV1A2 extends Fragment {
    /**
     * Inflated layout, kept so the click handlers can find the icon views used as shared
     * transition elements.
     */
    private View rootView = null;
    private Context appContext = null;
    private CompositeSubscription subscriptions = new CompositeSubscription();
    /**
     * Null until the first successful fetch in loadDashItems; the shared tile listener treats null
     * as still loading.
     */
    private List<DashItemInfo> dashItems;
    /**
     * Set in onCreateView before loadDashItems runs, because the background fetch reads it.
     */
    private String billpayJsonUrl;
    private SlidePagerFragment slidePagerFragment;
    /**
     * Read once from a boolean resource; it picks between the native recharge screens, started for
     * a result, and the fallbacks, started plainly.
     */
    private boolean nativeRechargeEnabled;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        final Activity activity = getActivity();
        appContext = activity.getApplicationContext();
        nativeRechargeEnabled = getResources().getBoolean(R.bool.enable_native_recharge);

        rootView = inflater.inflate(R.layout.fragment_billpay_main_v1a2, container, false);

        // Without a current program no URLs can be built, so the host activity is finished and no
        // view is returned: no listeners are wired and no subscriptions are started.
        WibmoProgram wibmoProgram = UserSession.getProgramById(UserSession.getProgramIdValue());
        if (wibmoProgram == null) {
            getActivity().finish();
            return null;
        }

        billpayJsonUrl = CoreHelper.getJsonBillpayUrl(activity, wibmoProgram);

        slidePagerFragment = (SlidePagerFragment) this.getChildFragmentManager().findFragmentById(R.id.slidePaggerFragment);
        // The slide pager is a child fragment declared in the inflated layout, so it can only be
        // looked up after inflation.
        slidePagerFragment.urlToUse = CoreHelper.getSlideListBillpayUrl(appContext, wibmoProgram);


        LinearLayout mobileLayout = (LinearLayout) rootView.findViewById(R.id.ll_mobile);
        mobileLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, RechargeActivity.class);
                // Mobile passes service as the int 1, data card as 2, and DTH passes the string
                // "dth", so a receiver must read each with the matching type.
                intent.putExtra("service", 1);

                // Scene transitions need API 21, so older devices with native recharge on take the
                // plain startActivityForResult branch.
                if (nativeRechargeEnabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    View mobileRc = rootView.findViewById(R.id.image_mobile);
                    // The name is set just before the options are built because
                    // makeSceneTransitionAnimation pairs the view with its current transition
                    // name.
                    mobileRc.setTransitionName("mobile_transition");

                    @SuppressWarnings("unchecked")
                    Pair<View, String> p2 = Pair.create(mobileRc, mobileRc.getTransitionName());

                    ActivityOptionsCompat options =
                            ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity(), p2);

                    // Started through the activity with request code 202, so the result goes to
                    // the host activity's onActivityResult, not to this fragment.
                    ActivityCompat.startActivityForResult(getActivity(), intent, 202, options.toBundle());
                } else if (nativeRechargeEnabled) {
                    activity.startActivityForResult(intent, 202);
                } else {
                    // With native recharge off no result is asked for.
                    activity.startActivity(intent);
                }
            }
        });

        LinearLayout datacardLayout = (LinearLayout) rootView.findViewById(R.id.ll_datacard);
        datacardLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, RechargeActivity.class);
                intent.putExtra("service", 2);

                if (nativeRechargeEnabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    View dataCardRc = rootView.findViewById(R.id.image_datacard);
                    // Same flow as the mobile tile, with its own icon and transition name.
                    dataCardRc.setTransitionName("data_card_transition");

                    @SuppressWarnings("unchecked")
                    Pair<View, String> p2 = Pair.create(dataCardRc, dataCardRc.getTransitionName());

                    ActivityOptionsCompat options =
                            ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity(), p2);

                    ActivityCompat.startActivityForResult(getActivity(), intent, 202, options.toBundle());
                } else if (nativeRechargeEnabled) {
                    activity.startActivityForResult(intent, 202);
                } else {
                    activity.startActivity(intent);
                }
            }
        });


        LinearLayout dthLayout = (LinearLayout) rootView.findViewById(R.id.ll_dth);
        dthLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // DTH opens a separate amount screen when native recharge is on, and
                // RechargeShellActivity when it is off.
                if (nativeRechargeEnabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    Intent intent = new Intent(activity, DthRechargeAmountActivity.class);
                    intent.putExtra("service", "dth");

                    View dthRc = rootView.findViewById(R.id.image_dth);
                    dthRc.setTransitionName("transition");

                    @SuppressWarnings("unchecked") Pair<View, String> p2 = Pair.create(dthRc, dthRc.getTransitionName());

                    ActivityOptionsCompat options =
                            ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity(), p2
                            );

                    ActivityCompat.startActivityForResult(getActivity(), intent, 202, options.toBundle());
                } else if (nativeRechargeEnabled) {
                    Intent intent = new Intent(activity, DthRechargeAmountActivity.class);
                    intent.putExtra("service", "dth");
                    activity.startActivityForResult(intent, 202);
                } else {
                    Intent intent = new Intent(activity, RechargeShellActivity.class);
                    intent.putExtra("service", "dth");
                    activity.startActivity(intent);
                }

            }
        });


        LinearLayout regCustomerLayout = (LinearLayout) rootView.findViewById(R.id.ll_reg_customer);
        // Only this tile is looked up as optional; the other tiles are used without a null check.
        if (regCustomerLayout != null) {
            regCustomerLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(activity, GenericIAPShellActivity.class);
                    intent.putExtra("page_title", activity.getString(R.string.title_reg_billpay));
                    intent.putExtra("url_to_post", activity.getString(R.string.ex_module_billpay_reg));
                    // Passed as the string "false", not a boolean.
                    intent.putExtra("use_load_url", "false");
                    activity.startActivity(intent);
                }
            });
        }


        View.OnClickListener dashItemClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tile's String tag is matched against DashItemInfo ids; if nothing matches,
                // the tap does nothing.
                String actionTitle = (String) v.getTag();
                // When the fetch has not finished or has failed, the tap shows a wait message and
                // starts another fetch instead of acting.
                if (dashItems == null) {
                    UiUtils.showLongToast(activity, activity.getString(R.string.label_progress_wait));
                    loadDashItems();
                    return;
                }
                for (int i = 0; i < dashItems.size(); i++) {
                    if (dashItems.get(i).getId().equals(actionTitle)) {
                        // Items flagged for a disclaimer go through OfferConfirmActivity with
                        // their action data; the others are dispatched at once by
                        // SlideActionHandler.
                        if (dashItems.get(i).isShowDisclaimer()) {
                            Intent intent = new Intent(activity, OfferConfirmActivity.class);
                            intent.putExtra("actionCode", dashItems.get(i).getActionCode());
                            intent.putExtra("actionData", dashItems.get(i).getActionData());
                            intent.putExtra("slideJson", dashItems.get(i).getSlideJson());
                            // For a label of Electricity this sends "BillPay|Electricity".
                            intent.putExtra("actionId", "BillPay|" + dashItems.get(i).getLabel());
                            activity.startActivity(intent);
                        } else {
                            SlideActionHandler.handleSlideAction(getActivity(), dashItems.get(i).getActionCode(), dashItems.get(i).getActionData(), dashItems.get(i).getSlideJson());
                        }
                        // The first item with a matching id wins.
                        break;
                    }
                }
            }
        };

        final FragmentActivity fragmentActivity = getActivity();

        // One value is emitted on the io scheduler and delivered on the main thread, so the
        // tinting runs in a later main-thread pass after onCreateView has returned. It uses the
        // activity and view ids rather than rootView.
        Subscription subscription = ScalarSynchronousObservable.create(Boolean.valueOf(true))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        UiUtils.handleError(fragmentActivity, e);
                    }

                    @Override
                    public void onNext(Object bool) {
                        // One tint colour from resources is applied to all ten tile icons.
                        int tint = fragmentActivity.getResources().getColor(R.color.dashboard_image_tint);
                        UiUtils.loadTintedImage(fragmentActivity, R.id.image_mobile, R.drawable.icon_mobile_rc, R.dimen.dashboard_icon_image_load_size, tint);
                        UiUtils.loadTintedImage(fragmentActivity, R.id.image_datacard, R.drawable.icon_datacard_rc, R.dimen.dashboard_icon_image_load_size, tint);
                        UiUtils.loadTintedImage(fragmentActivity, R.id.image_dth, R.drawable.icon_dth_rc, R.dimen.dashboard_icon_image_load_size, tint);
                        UiUtils.loadTintedImage(fragmentActivity, R.id.image_reg_customer, R.drawable.icon_reg_bil, R.dimen.dashboard_icon_image_load_size, tint);
                        UiUtils.loadTintedImage(fragmentActivity, R.id.image_electricity, R.drawable.icon_bulb, R.dimen.dashboard_icon_image_load_size, tint);
                        UiUtils.loadTintedImage(fragmentActivity, R.id.image_gas, R.drawable.icon_flame, R.dimen.dashboard_icon_image_load_size, tint);
                        UiUtils.loadTintedImage(fragmentActivity, R.id.image_water, R.drawable.icon_drop, R.dimen.dashboard_icon_image_load_size, tint);
                        UiUtils.loadTintedImage(fragmentActivity, R.id.image_insurance, R.drawable.icon_umberla, R.dimen.dashboard_icon_image_load_size, tint);
                        UiUtils.loadTintedImage(fragmentActivity, R.id.image_donations, R.drawable.icon_donation, R.dimen.dashboard_icon_image_load_size, tint);
                        UiUtils.loadTintedImage(fragmentActivity, R.id.image_fees, R.drawable.icon_graduate, R.dimen.dashboard_icon_image_load_size, tint);
                    }
                });
        // Added to the composite so onDestroy cancels a delivery still pending.
        subscriptions.add(subscription);

        // Starts the tile data fetch as soon as the view is built, so the first tap usually finds
        // dashItems already loaded.
        loadDashItems();

        LinearLayout electricityLayout = (LinearLayout) rootView.findViewById(R.id.ll_electricity);
        // All six bill tiles share the listener, which tells them apart only by their tags.
        electricityLayout.setOnClickListener(dashItemClickListener);

        LinearLayout gasLayout = (LinearLayout) rootView.findViewById(R.id.ll_gas);
        gasLayout.setOnClickListener(dashItemClickListener);

        LinearLayout waterLayout = (LinearLayout) rootView.findViewById(R.id.ll_water);
        waterLayout.setOnClickListener(dashItemClickListener);

        LinearLayout insuranceLayout = (LinearLayout) rootView.findViewById(R.id.ll_insurance);
        insuranceLayout.setOnClickListener(dashItemClickListener);

        LinearLayout donationsLayout = (LinearLayout) rootView.findViewById(R.id.ll_donations);
        donationsLayout.setOnClickListener(dashItemClickListener);

        LinearLayout feesLayout = (LinearLayout) rootView.findViewById(R.id.ll_fees);
        feesLayout.setOnClickListener(dashItemClickListener);

        return rootView;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after the host activity exists, so the coach-mark layout for the
        // registered-customers tile can be laid over it.
        OverlayHelper.showOverlay(getActivity(), R.layout.coach_mark_billpay_reg_customers);
    }

    /**
     * Fills dashItems as a side effect inside the subscribe call; the observer reports a
     * failure, which leaves dashItems null so the next tile tap retries.
     */
    private void loadDashItems() {
        final Activity activity = getActivity();
        // The OnSubscribe body runs on an io thread because of subscribeOn, and the observer
        // callbacks arrive on the main thread.
        Subscription subscription = Observable.create(new Observable.OnSubscribe() {
            @Override
            public void call(Object o) {
                Subscriber subscriber = (Subscriber) o;
                try {
                    // The program is checked again at fetch time. A missing program becomes an
                    // IllegalStateException sent to onError, and no fetch is made.
                    WibmoProgram wibmoProgram = UserSession.getProgramById(UserSession.getProgramIdValue());
                    if (wibmoProgram == null) {
                        throw new IllegalStateException("wibmoProgram was null!");
                    }

                    // The field is written here on the io thread. Nothing is passed to onNext, so
                    // readers see the list only through the field.
                    dashItems = DashItemRouter.fetchDashItems(activity, billpayJsonUrl, false);
                    subscriber.onNext(true);
                } catch (Throwable e) {
                    subscriber.onError(e);
                } finally {
                    subscriber.onCompleted();
                }
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        // Errors are reported through UiUtils with the current activity, and
                        // dashItems keeps its previous value.
                        UiUtils.handleError(getActivity(), e);
                    }

                    @Override
                    public void onNext(Object o) {
                    }
                });
        // Shares the composite with the tint subscription, so onDestroy stops both.
        subscriptions.add(subscription);
    }

    @Override
    public void onDestroy() {
        // Unsubscribing stops main-thread deliveries to observers that hold the activity once the
        // fragment is gone.
        subscriptions.unsubscribe();
        super.onDestroy();
    }
}
