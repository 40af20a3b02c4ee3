/*
 * Builds the bill-pay menu with four tappable tiles (mobile, data card, DTH, quick repeat) and
 * opens a recharge screen for whichever tile is tapped. It gives up at once when the session has
 * no current program. Each tap is gated by a remote block flag. The enable_native_recharge
 * resource decides which screen opens, whether a result is requested and whether a shared-element
 * transition runs. A one-shot Rx subscription loads the three tile icons. It is tracked in a
 * composite that onDestroy cancels.
 */
package com.meltelix.wibmo.exmodules.billpay;

import rx.schedulers.Schedulers;
import rx.android.schedulers.AndroidSchedulers;
import android.app.Activity;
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

import com.meltelix.wibmo.core.android.RemoteConfigFlags;
import com.meltelix.wibmo.core.android.UiUtils;
import com.meltelix.wibmo.core.UserSession;
import com.meltelix.wibmo.core.CoreHelper;
import com.meltelix.wibmo.core.pojo.WibmoProgram;
import com.meltelix.wibmo.hdfc.R;

import rx.Observer;
import rx.Subscription;
import rx.internal.util.ScalarSynchronousObservable;
import rx.subscriptions.CompositeSubscription;

public class BillpayMainFragmentV1A4 extends Fragment {
    private View rootView = null;
    private String programTitle;
    private WibmoProgram program;
    /**
     * Read from resources on each onCreateView; true means the tapped screen is started for
     * request code 202, and false means it is started with no result requested.
     */
    private boolean nativeRechargeEnabled;
    /**
     * Holds the icon-loading subscription so onDestroy can cancel it if it has not yet delivered.
     */
    private CompositeSubscription subscriptions = new CompositeSubscription();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        final Activity activity = getActivity();
        nativeRechargeEnabled = getResources().getBoolean(R.bool.enable_native_recharge);
        rootView = inflater.inflate(R.layout.fragment_billpay_main_v1a4, container, false);
        // Resolves the current program from the session's program ID. When none is found the host
        // activity is finished and a null view is returned, so no listeners or icon loading are
        // set up.
        this.program = UserSession.getProgramById(UserSession.getProgramIdValue());
        if (this.program == null) {
            getActivity().finish();
            return null;
        }
        this.programTitle = this.program.getProgramName();
        ((LinearLayout) rootView.findViewById(R.id.ll_mobile)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The block flag is checked on each tap rather than at view creation, so a change
                // in the flag takes effect without rebuilding the view.
                if (!RemoteConfigFlags.isBlocked()) {
                    Intent intent = new Intent(activity, RechargeActivity.class);
                    // Mobile passes the service as int 1 and data card as int 2, while DTH passes
                    // the String "dth", so each receiving screen must read the extra with the
                    // matching type.
                    intent.putExtra("service", 1);
                    // Three cases: native recharge on Lollipop or later animates the tile image as
                    // a shared element, native recharge on older versions starts plainly for a
                    // result, and otherwise no result is requested.
                    if (nativeRechargeEnabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        View imageView = rootView.findViewById(R.id.image_mobile);
                        // The name is set right before building the pair so the pair's key matches
                        // the view's transition name.
                        imageView.setTransitionName("mobile_transition");
                        Pair[] pairs = new Pair[1];
                        pairs[0] = Pair.create(imageView, imageView.getTransitionName());
                        ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity(), pairs);
                        // Started through the host activity, so the result for code 202 arrives in
                        // the activity's onActivityResult, not in this fragment.
                        ActivityCompat.startActivityForResult(getActivity(), intent, 202, options.toBundle());
                    } else if (nativeRechargeEnabled) {
                        activity.startActivityForResult(intent, 202);
                    } else {
                        activity.startActivity(intent);
                    }
                } else {
                    UiUtils.showBlockedMessage(getActivity());
                }
            }
        });
        ((LinearLayout) rootView.findViewById(R.id.ll_datacard)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!RemoteConfigFlags.isBlocked()) {
                    Intent intent = new Intent(activity, RechargeActivity.class);
                    intent.putExtra("service", 2);
                    if (nativeRechargeEnabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        View imageView = rootView.findViewById(R.id.image_datacard);
                        imageView.setTransitionName("data_card_transition");
                        Pair[] pairs = new Pair[1];
                        pairs[0] = Pair.create(imageView, imageView.getTransitionName());
                        ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity(), pairs);
                        ActivityCompat.startActivityForResult(getActivity(), intent, 202, options.toBundle());
                    } else if (nativeRechargeEnabled) {
                        activity.startActivityForResult(intent, 202);
                    } else {
                        activity.startActivity(intent);
                    }
                } else {
                    UiUtils.showBlockedMessage(getActivity());
                }
            }
        });
        ((LinearLayout) rootView.findViewById(R.id.ll_dth)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!RemoteConfigFlags.isBlocked()) {
                    // Unlike mobile and data card, DTH switches target class on the flag: the
                    // amount screen when native recharge is on, the shell screen otherwise.
                    if (nativeRechargeEnabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        Intent intent = new Intent(activity, DthRechargeAmountActivity.class);
                        intent.putExtra("service", "dth");
                        View image_dth = rootView.findViewById(R.id.image_dth);
                        image_dth.setTransitionName("transition");
                        Pair[] pairs = new Pair[1];
                        pairs[0] = Pair.create(image_dth, image_dth.getTransitionName());
                        ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity(), pairs);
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
                } else {
                    UiUtils.showBlockedMessage(getActivity());
                }
            }
        });
        ((LinearLayout) rootView.findViewById(R.id.ll_quick_repeate)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!RemoteConfigFlags.isBlocked()) {
                    // Quick repeat ignores nativeRechargeEnabled and always requests a result with
                    // code 202.
                    Intent intent = new Intent(activity, QuickRepeateActivity.class);
                    activity.startActivityForResult(intent, 202);
                } else {
                    UiUtils.showBlockedMessage(getActivity());
                }
            }
        });

        // Captured once so the Rx callbacks use this activity reference even after the fragment is
        // detached.
        final FragmentActivity fragmentActivity = getActivity();

        // Loads the recharge tile icons off the main thread, then delivers on the main thread
        Subscription fragmentOperatorIcons = ScalarSynchronousObservable.create(new Boolean(true)).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        // Any failure in the chain is passed to the shared error handler with the
                        // captured activity.
                        UiUtils.handleError(fragmentActivity, e);
                    }

                    @Override
                    public void onNext(Object aBoolean) {
                        // The emitted Boolean is ignored. The single onNext call loads the three
                        // tile icons into views found by ID in the activity, all at the same
                        // dashboard size dimension.
                        UiUtils.loadTintedImage(fragmentActivity, R.id.image_mobile, R.drawable.icon_mobile_rc, R.dimen.dashboard_icon_image_load_size, 0);
                        UiUtils.loadTintedImage(fragmentActivity, R.id.image_datacard, R.drawable.icon_datacard_rc, R.dimen.dashboard_icon_image_load_size, 0);
                        UiUtils.loadTintedImage(fragmentActivity, R.id.image_dth, R.drawable.icon_dth_rc, R.dimen.dashboard_icon_image_load_size, 0);
                    }
                });
        // Added so onDestroy can cancel a load that is still pending.
        subscriptions.add(fragmentOperatorIcons);
        return rootView;
    }

    @Override
    public void onDestroy() {
        // Runs before super.onDestroy. After this the composite stays unsubscribed, and RxJava
        // unsubscribes at once anything added to it later.
        subscriptions.unsubscribe();
        super.onDestroy();
    }


}
