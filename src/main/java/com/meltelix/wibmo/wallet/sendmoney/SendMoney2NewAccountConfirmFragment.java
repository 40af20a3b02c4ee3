/*
 * Fragment for the confirmation screen, which shows a transfer request and moves it on to the
 * status screen. The hosting activity fills the package-private views and the request field after
 * inflation, so the fragment never reads the intent itself. The confirm button uses a resource
 * flag and DeviceAuthHelper to choose between prompting for device credentials and calling
 * openStatusScreen directly; cancel closes the host. openStatusScreen starts the status activity
 * from the host, so that result arrives in the host's onActivityResult, not here.
 */
package com.meltelix.wibmo.wallet.sendmoney;

import rx.subscriptions.CompositeSubscription;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bugsnag.android.Bugsnag;
import com.meltelix.wibmo.backend.pojo.SendMoneyToBankRequest;
import com.meltelix.wibmo.core.android.UiUtils;
import com.meltelix.wibmo.core.android.WaitView;
import com.meltelix.wibmo.hdfc.R;
import com.meltelix.wibmo.main.MyApplication;
import com.meltelix.wibmo.setting.DeviceAuthHelper;
import com.meltelix.wibmo.setting.pref.AppPreferenceUtils;
import com.meltelix.wibmo.util.PreventDoubleClick;
import com.google.android.gms.analytics.Tracker;

/**
 * Fragment for confirming send money to a new bank account
 */
public class SendMoney2NewAccountConfirmFragment extends Fragment {

 /*
    *********************************************************************************
    * Injected Fields
    *********************************************************************************
    */

    @BindView(R.id.sendmoney_rec_name)
    TextView viewName;
    @BindView(R.id.sendmoney_account_number)
    TextView viewAccount;
    @BindView(R.id.sendmoney_bankbranch_code)
    TextView viewBankBranchCode;
    @BindView(R.id.accountType)
    TextView viewAccountType;
    @BindView(R.id.sendmoney_txtAmntDesc)
    TextView viewDesc;
    @BindView(R.id.sendmoney_amount)
    TextView viewAmount;
    @BindView(R.id.button_cancel)
    Button btnCancel;
    @BindView(R.id.btnConfirm)
    Button btnConfirm;

    /*
    *********************************************************************************
    * Local Fields
    *********************************************************************************
    */

    private View rootView = null;
    /**
     * Set by SendMoney2AccountConfirmActivity and forwarded unchanged to the status screen; it
     * stays null when the host had no request extra.
     */
    SendMoneyToBankRequest request;


    private WaitView callback;
    private Tracker tracker = null;

    private CompositeSubscription subscriptions = new CompositeSubscription();

    final PreventDoubleClick clickGuard = new PreventDoubleClick();


 /*
    *********************************************************************************
    * Local Methods
    *********************************************************************************
     */

    public SendMoney2NewAccountConfirmFragment() {
        // required empty constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // The instance is retained across configuration changes, so request and callback keep
        // their values while the view is rebuilt.
        setRetainInstance(true);

        // A retained rootView may still sit in an old container; it is detached before a fresh
        // view is inflated to replace it.
        if (rootView != null) {
            final ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        }

        // If inflation fails, the error goes to Bugsnag and the fragment has no view; the
        // listeners below are then never set.
        try {
            rootView = inflater.inflate(R.layout.fragment_sendmoney_new_account_confirm, container, false);
            ButterKnife.bind(this, rootView);

        } catch (InflateException e) {
            Bugsnag.notify(e);
            return null;
        }

        // The host must implement WaitView, or this cast throws ClassCastException.
        if ( callback == null ) {
            callback = (WaitView) getActivity();
        }

        // Obtain the shared Tracker instance.
        MyApplication application = (MyApplication) getActivity().getApplication();
        tracker = application.getTracker();

        // With the preference on, taps are dropped while another window covers the button.
        btnConfirm.setFilterTouchesWhenObscured(AppPreferenceUtils.isPreventTapjackingEnabled(getContext()));
        btnConfirm.setOnClickListener(new View.OnClickListener() {

            @Override
            public final void onClick(View v) {
                boolean isDeviceAuthEnabled = getResources().getBoolean(R.bool.enable_device_auth_session);

                // If its enabled then check for device authentication
                if ( isDeviceAuthEnabled ) {
                    // A true result shows the credential prompt, and the flow resumes in the
                    // host's onActivityResult; a false result opens the status screen directly.
                    boolean isAuthValid = DeviceAuthHelper.isAuthValid();

                    // Check if the device needs authentication
                    if ( isAuthValid ) {
                        DeviceAuthHelper.promptDeviceCredential(getActivity());
                    } else {
                        // Valid authentication recently, just open next screen
                        openStatusScreen();
                    }
                } else {
                    // Feature is not enabled, open next screen
                    openStatusScreen();
                }
            }
        });

        //Cancels the wallet flow
        btnCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public final void onClick(View v) {

                if (clickGuard.check(getActivity())) {
                    // finish activity
                    getActivity().finish();
                }
            }
        });

        UiUtils.styleButtonByType(getActivity(), btnCancel, 'N');
        UiUtils.styleButtonByType(getActivity(), btnConfirm, 'P');

        return rootView;
    }

    /**
     * Public so the host can call it after authentication succeeds. It sends the request under the
     * same key the confirm activity reads and starts the status activity from the host with code
     * 105, which the host forwards to its own caller before finishing.
     */
    public final void openStatusScreen() {
        Intent intent = new Intent(getActivity(), SendMoney2NewAccountStatusActivity.class);
        intent.putExtra("SendMoneyToBankRequest", request);

        getActivity().startActivityForResult(intent, 105);
    }
}
