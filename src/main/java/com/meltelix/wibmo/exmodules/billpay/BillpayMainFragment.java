/*
 * Builds the recharge and bill-payment menu screen: it inflates a layout of tappable rows, wires
 * each row to open a recharge, bill-pay, school-fees or shell activity, and hides rows that the
 * current program or resource flags do not allow. The current WibmoProgram from UserSession
 * decides which rows are shown. It also decides whether the screen stays open and which slide list
 * URL the child SlidePagerFragment gets. Two RxJava subscriptions run alongside: one tints the row
 * icons on the main thread, the other fetches a bill-pay offer on an io thread and then shows or
 * hides the offer block. Both are held in one CompositeSubscription and cancelled in onDestroy.
 */
package com.meltelix.wibmo.exmodules.billpay;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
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
import android.widget.TextView;

import com.bugsnag.android.Bugsnag;
import com.meltelix.wibmo.core.CoreHelper;
import com.meltelix.wibmo.core.UserSession;
import com.meltelix.wibmo.core.android.UiUtils;
import com.meltelix.wibmo.core.android.slide.SlidePagerFragment;
import com.meltelix.wibmo.core.pojo.BillPayOfferBean;
import com.meltelix.wibmo.core.pojo.WibmoProgram;
import com.meltelix.wibmo.exmodules.SchoolFeesActivity;
import com.meltelix.wibmo.exmodules.SmartBuyShellActivity;
import com.meltelix.wibmo.hdfc.R;
import com.meltelix.wibmo.wallet.other.offers.OffersService;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.internal.util.ScalarSynchronousObservable;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class BillpayMainFragment extends Fragment {
    /**
     * Kept as a field so click listeners and the offer callback can look up views after
     * onCreateView has returned.
     */
    View rootView = null;
    /**
     * Application context, used only to build the slide list URL for the child pager.
     */
    private Context appContext = null;
    private boolean enabled = true;
    /**
     * Gates the school-fees row together with the program theme check; when false the row is
     * hidden.
     */
    private boolean schoolFeesEnabled = false;
    private SlidePagerFragment slidePager;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The view returned by the base call is not used; this method inflates and returns its own
        // layout.
        super.onCreateView(inflater, container, savedInstanceState);
        final Activity activity = getActivity();
        appContext = activity.getApplicationContext();

        rootView = inflater.inflate(R.layout.fragment_billpay_main, container, false);
        // Read once per view creation; the click listeners read the field at click time, so they
        // see this value.
        nativeRechargeEnabled = getResources().getBoolean(R.bool.enable_native_recharge);

        offerText = (TextView) rootView.findViewById(R.id.PartnerOffer);
        offerTerms = (TextView) rootView.findViewById(R.id.PartnerOfferTerms);

        // May be null. The theme checks below treat null as allowed, and the screen is closed near
        // the end when it is null.
        WibmoProgram program = UserSession.getProgramById(UserSession.getProgramIdValue());
        //mobile
        LinearLayout ll_mobile = (LinearLayout) rootView.findViewById(R.id.ll_mobile);
        ll_mobile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activity, RechargeActivity.class);
                // Mobile and data card send an int service extra (1 and 2), while DTH sends the
                // string "dth", so RechargeActivity and DthRechargeAmountActivity read different
                // extra types.
                intent.putExtra("service", 1);

                // Three paths. With native recharge on API 21 or later, it starts for result with
                // a shared-element animation on the icon. With native recharge on older APIs, it
                // starts for result with no animation, because setTransitionName needs API 21.
                // Otherwise it does a plain start that returns no result.
                if (nativeRechargeEnabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    View sharedView = rootView.findViewById(R.id.image_mobile);
                    String transitionName = "mobile_transition";
                    sharedView.setTransitionName(transitionName);
                    Pair<View, String> p1 = Pair.create(sharedView, sharedView.getTransitionName());
                    ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity(), p1);
                    // Request code 202 is the same in all three rows, so the hosting activity's
                    // onActivityResult cannot tell from the code which row started it.
                    ActivityCompat.startActivityForResult(activity, intent, 202, options.toBundle());
                } else if (nativeRechargeEnabled) {
                    activity.startActivityForResult(intent, 202);
                } else {
                    activity.startActivity(intent);
                }
            }
        });

        //datacard
        LinearLayout ll_datacard = (LinearLayout) rootView.findViewById(R.id.ll_datacard);
        ll_datacard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, RechargeActivity.class);
                intent.putExtra("service", 2);
                if (nativeRechargeEnabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    View sharedView = rootView.findViewById(R.id.image_datacard);
                    String transitionName = "data_card_transition";
                    sharedView.setTransitionName(transitionName);
                    Pair<View, String> p1 = Pair.create(sharedView, sharedView.getTransitionName());
                    ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity(), p1);
                    ActivityCompat.startActivityForResult(BillpayMainFragment.this.getActivity(), intent, 202, options.toBundle());
                } else if (nativeRechargeEnabled) {
                    activity.startActivityForResult(intent, 202);
                } else {
                    activity.startActivity(intent);
                }
            }
        });

        //dth
        LinearLayout ll_DthRecharge = (LinearLayout) rootView.findViewById(R.id.ll_dth);
        ll_DthRecharge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, DthRechargeAmountActivity.class);
                intent.putExtra("service", "dth");
                // Same version and flag gating as the mobile row, but when native recharge is off,
                // DTH goes to RechargeShellActivity instead of DthRechargeAmountActivity.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && nativeRechargeEnabled) {
                    View sharedView = rootView.findViewById(R.id.image_dth);
                    String transitionName = "transition";
                    sharedView.setTransitionName(transitionName);
                    Pair<View, String> p1 = Pair.create(sharedView, sharedView.getTransitionName());
                    ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity(), p1);
                    ActivityCompat.startActivityForResult(BillpayMainFragment.this.getActivity(), intent, 202, options.toBundle());
                } else if (nativeRechargeEnabled) {
                    activity.startActivityForResult(intent, 202);
                } else {
                    Intent intent1 = new Intent(activity, RechargeShellActivity.class);
                    intent1.putExtra("service", "dth");
                    activity.startActivity(intent1);
                }
            }
        });

        //more billpay
        LinearLayout ll_MoreBillPayServices = (LinearLayout) rootView.findViewById(R.id.ll_more_billpay);
        // The row is hidden only when a program exists and its theme id differs from the one
        // tested here. For example, a null program keeps the row visible and clickable, though the
        // screen is finished further down.
        if (program != null && !program.getThemeId().equals("HDFC")) {
            ll_MoreBillPayServices.setVisibility(View.GONE);
        } else {
            ll_MoreBillPayServices.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setMessage(activity.getString(R.string.label_offers_confirm_sbbill))
                            .setTitle(activity.getString(R.string.label_welcome_to_sb))
                            .setCancelable(false)
                            .setPositiveButton(activity.getString(R.string.label_proceed), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    Intent intent = new Intent(activity, SmartBuyShellActivity.class);
                                    // Started through the fragment's own startActivity and
                                    // getString, unlike the other rows, which go through the
                                    // activity.
                                    intent.putExtra("service_url", getString(R.string.ex_module_smartbuy_more_bill));
                                    startActivity(intent);
                                }
                            })
                            .setNegativeButton(activity.getString(com.telrovan.R.string.label_no), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // The IllegalArgumentException from dismiss is swallowed, so a
                                    // dialog whose window is already detached does not crash the
                                    // click.
                                    if (dialog != null) {
                                        try {
                                            dialog.dismiss();
                                        } catch (IllegalArgumentException e) {
                                        }
                                    }
                                }
                            });

                    Dialog dialog = builder.create();
                    // If the confirmation dialog cannot be shown, the error is reported to Bugsnag
                    // and the user is taken straight to the destination without confirming.
                    try {
                        dialog.show();
                    } catch (final Throwable t) {
                        Bugsnag.notify(t);
                        Intent intent = new Intent(activity, SmartBuyShellActivity.class);
                        intent.putExtra("service_url", getString(R.string.ex_module_smartbuy_more_bill));
                        startActivity(intent);
                    }
                }
            });
        }

        //School/Colloge fees
        LinearLayout ll_MoreSchoolServices = (LinearLayout) rootView.findViewById(R.id.ll_school);
        // The null check lets layouts without a school row skip this block entirely.
        if (ll_MoreSchoolServices != null) {
            // The listener is attached only when the flag is set and the program is absent or has
            // the tested theme; in every other case the row is hidden.
            if (schoolFeesEnabled && (program == null || program.getThemeId().equals("HDFC"))) {
                ll_MoreSchoolServices.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setMessage(activity.getString(R.string.label_school_confirm_fees))
                                .setTitle(activity.getString(R.string.label_welcome_to_school_college_fees))
                                .setCancelable(false)
                                .setPositiveButton(activity.getString(R.string.label_proceed), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        Intent intent = new Intent(activity, SchoolFeesActivity.class);
                                        activity.startActivity(intent);
                                    }
                                })
                                .setNegativeButton(activity.getString(com.telrovan.R.string.label_no), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        if (dialog != null) {
                                            try {
                                                dialog.dismiss();
                                            } catch (IllegalArgumentException e) {
                                            }
                                        }
                                    }
                                });

                        Dialog dialog = builder.create();
                        try {
                            dialog.show();
                        } catch (final Throwable t) {
                            Bugsnag.notify(t);
                            Intent intent = new Intent(activity, SchoolFeesActivity.class);
                            activity.startActivity(intent);
                        }
                    }
                });
            } else {
                ll_MoreSchoolServices.setVisibility(View.GONE);
            }
        }


        LinearLayout ll_billPay = (LinearLayout) rootView.findViewById(R.id.ll_bill_pay);
        // Visibility follows a resource flag, but the listener below is attached either way; a
        // GONE view receives no taps, so it only fires when the flag is true.
        if (getResources().getBoolean(R.bool.enable_utility_billpay_service)) {
            ll_billPay.setVisibility(View.VISIBLE);
        } else {
            ll_billPay.setVisibility(View.GONE);
        }
        ll_billPay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activity, RechargeShellActivity.class);
                intent.putExtra("service", "utilityPay");
                activity.startActivity(intent);
            }
        });

        // Captured so the icon callback uses the activity as it was during view creation.
        final FragmentActivity fragmentActivity = getActivity();
        // Emits a single true on an io thread and delivers it on the main thread. The icon tinting
        // below therefore runs in a later main-thread pass rather than inline in onCreateView.
        final Subscription schedulersSubscription =
                ScalarSynchronousObservable.create(new Boolean(true))
                        .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Observer<Boolean>() {
                            @Override
                            public void onCompleted() {
                            }

                            @Override
                            public void onError(Throwable e) {
                                // Any error during tinting is passed to the shared error handler
                                // with the captured activity.
                                UiUtils.handleError(fragmentActivity, e);
                            }

                            @Override
                            public void onNext(Boolean aBoolean) {
                                // All six icons share one tint color and one load size; only the
                                // view id and drawable differ.
                                Resources resources = fragmentActivity.getResources();
                                final int tintColor = resources.getColor(R.color.dashboard_image_tint);
                                UiUtils.loadTintedImage(fragmentActivity, R.id.image_mobile, R.drawable.icon_mobile_rc,
                                        R.dimen.dashboard_icon_image_load_size,
                                        tintColor);
                                UiUtils.loadTintedImage(fragmentActivity, R.id.image_datacard, R.drawable.icon_datacard_rc,
                                        R.dimen.dashboard_icon_image_load_size,
                                        tintColor);
                                UiUtils.loadTintedImage(fragmentActivity, R.id.image_dth, R.drawable.icon_dth_rc,
                                        R.dimen.dashboard_icon_image_load_size,
                                        tintColor);
                                // The bill pay and more-billpay icons both use the same calendar
                                // drawable.
                                UiUtils.loadTintedImage(fragmentActivity, R.id.bill_pay, R.drawable.icon_calender,
                                        R.dimen.dashboard_icon_image_load_size,
                                        tintColor);
                                UiUtils.loadTintedImage(fragmentActivity, R.id.image_more_billpay, R.drawable.icon_calender,
                                        R.dimen.dashboard_icon_image_load_size,
                                        tintColor);
                                UiUtils.loadTintedImage(fragmentActivity, R.id.image_school, R.drawable.icon_school,
                                        R.dimen.dashboard_icon_image_load_size,
                                        tintColor);

                            }
                        });
        // Added so onDestroy can cancel a delivery that has not run yet.
        subscriptions.add(schedulersSubscription);

        // Loads the bill pay offer in the background and shows it once available
        final Subscription offerSubscription = Observable.create(new Observable.OnSubscribe<Boolean>() {
                    @Override
                    public void call(Subscriber<? super Boolean> subscriber) {
                        try {
                            // The program is re-read on the worker thread rather than reusing the
                            // local from above.
                            WibmoProgram wibmoProgram = UserSession.getProgramById(UserSession.getProgramIdValue());
                            // A missing program becomes an error, and since onError below is
                            // empty, the offer block is then left as the layout defined it.
                            if (wibmoProgram == null) {
                                throw new IllegalStateException("wibmoProgram was null!");
                            }
                            // The result goes into the offer field, which the main-thread onNext
                            // reads; a null offer is a valid result and hides the block.
                            offer = OffersService.fetchBillPayOffer(getActivity(), wibmoProgram);
                            subscriber.onNext(new Boolean(true));
                        } catch (Throwable e) {
                            subscriber.onError(e);
                            return;
                        } finally {
                            subscriber.onCompleted();
                        }
                    }
                }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Boolean>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                    }

                    @Override
                    public void onNext(Boolean aBoolean) {
                        LinearLayout ll_more_offers = (LinearLayout) rootView.findViewById(R.id.ll_more_offers);

                        // For example, a non-null offer fills both text views and shows the block,
                        // while null hides it.
                        if (null != offer) {
                            offerText.setText(offer.getOfferText());
                            offerTerms.setText(offer.getOfferDescription());
                            ll_more_offers.setVisibility(View.VISIBLE);
                        } else ll_more_offers.setVisibility(View.GONE);
                    }
                });


        // Both subscriptions are now in the composite, including on the path below where the
        // screen is closed.
        subscriptions.add(offerSubscription);


        // Handled after the subscriptions are created, so the icon and offer work may already be
        // queued when the activity is finished.
        if (program == null) {
            // no program available, close the screen
            getActivity().finish();
            // Returning null leaves the fragment without a view; listeners set above are never
            // reached by the user.
            return null;
        }

        // The child pager is looked up by id inside the inflated layout, and its URL is set before
        // the view is returned.
        slidePager = (SlidePagerFragment) getChildFragmentManager().findFragmentById(R.id.slidePaggerFragment);
        slidePager.urlToUse = CoreHelper.getSlideListUrl(appContext, program);
        return rootView;
    }

    /**
     * Written on an io thread by the offer fetch and read on the main thread in onNext.
     */
    BillPayOfferBean offer;
    TextView offerText;
    TextView offerTerms;
    private boolean nativeRechargeEnabled;
    /**
     * Created with the fragment, not with the view, so one composite spans the fragment's whole
     * life. Once unsubscribed, RxJava's CompositeSubscription immediately unsubscribes anything
     * added later.
     */
    private CompositeSubscription subscriptions = new CompositeSubscription();

    @Override
    public void onDestroy() {
        // Cancels pending icon and offer deliveries so their callbacks do not touch views or the
        // activity after destruction.
        subscriptions.unsubscribe();
        super.onDestroy();
    }
}
