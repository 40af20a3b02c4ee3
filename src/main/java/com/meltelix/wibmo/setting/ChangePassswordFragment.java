/*
 * Collects the current PIN, a new PIN and its confirmation, checks them on the device, and only
 * then submits the change in the background. Submission fetches an RSA public key for the program
 * id from UserSession and passes it with the request bean to WibmoApi.changePin2 on an IO thread,
 * delivering the boolean result on the main thread. On success the screen either opens the
 * settings activity with a confirmation message or, when a callBackActivity argument was supplied,
 * finishes its host and continues the post-login route. The host activity must implement WaitView,
 * and each submission's subscription is kept until onDestroy cancels them all.
 */
package com.meltelix.wibmo.setting;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.meltelix.wibmo.core.UserSession;
import com.meltelix.wibmo.core.WibmoApi;
import com.meltelix.wibmo.core.android.LoginRouter;
import com.meltelix.wibmo.core.android.UiUtils;
import com.meltelix.wibmo.core.android.WaitView;
import com.meltelix.wibmo.core.pojo.ChangePwdReqBean;
import com.meltelix.wibmo.core.pojo.WibmoRSAKeyInfo;
import com.meltelix.wibmo.hdfc.R;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.Subscription;
import rx.subscriptions.CompositeSubscription;

public class ChangePassswordFragment extends Fragment {

    static String logTag = "ChangePassswordFragment";

    @BindView(R.id.main_btnSave)
    Button  cpButton;

    @BindView(R.id.main_pwd_edit)
    EditText pwdEt;

    @BindView(R.id.main_newpwd_edit)
    EditText newPwdEt;

    @BindView(R.id.main_newpwd_edit2)
    EditText confirmNewPwdEt;

    Context appContext;

    Activity hostActivity;
    /**
     * Same object as hostActivity, cast in onCreateView; a host that does not implement WaitView
     * makes that cast throw ClassCastException.
     */
    WaitView progressHost;

    /**
     * Stays null unless the fragment arguments carry a callBackActivity string; only whether it is
     * null is tested, and that picks one of the two success routes in onNext.
     */
    String callBackActivity = null;

    private View rootView;

    /**
     * Created in the constructor so it exists before any submission; every submitPasswordChange
     * call that passes validation adds one subscription to it.
     */
    private CompositeSubscription subscriptions;

    public ChangePassswordFragment() {
        subscriptions = new CompositeSubscription();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        setHasOptionsMenu(true);
        this.hostActivity = getActivity();
        this.progressHost = (WaitView) this.hostActivity;
        // The application context, not the activity, is what the background key fetch and PIN
        // change receive.
        this.appContext = getActivity().getApplicationContext();

        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_change_password, container, false);
        ButterKnife.bind(this, rootView);

        // Arguments are absent when the host did not call setArguments, which leaves
        // callBackActivity null.
        Bundle b = getArguments();
        if (b != null) {
            callBackActivity = b.getString("callBackActivity");
        }

        UiUtils.styleButton(hostActivity, cpButton);
        cpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitPasswordChange();
            }
        });

        return rootView;
    }

    /**
     * Checks run in a fixed order, and the first failure shows one error toast and stops: blank
     * current PIN, blank new PIN, new PIN length outside 4 to 12 inclusive, then confirmation
     * mismatch. For example, a new PIN of three characters fails the length check even when the
     * confirmation matches, and one of thirteen fails the same way. Only when all checks pass is
     * the background request built and subscribed.
     */
    private void submitPasswordChange() {

        final ChangePwdReqBean changePwdReqBean = new ChangePwdReqBean();
        changePwdReqBean.setPassword(pwdEt.getText().toString());
        changePwdReqBean.setNewPassword(newPwdEt.getText().toString());

        //Change PWD validation
        if (changePwdReqBean.getPassword().length() == 0) {
            UiUtils.showErrorToast(hostActivity, getString(R.string.label_current_pin_blank));
        } else if (changePwdReqBean.getNewPassword().length() == 0) {
            UiUtils.showErrorToast(hostActivity, getString(R.string.label_new_pin_blank));
        } else if ((changePwdReqBean.getNewPassword().length() < 4) || (changePwdReqBean.getNewPassword().length() > 12)) {
            UiUtils.showErrorToast(hostActivity, getString(R.string.label_bad_new_pin));
        } else if (!changePwdReqBean.getNewPassword().equals(confirmNewPwdEt.getText().toString())) {
            UiUtils.showErrorToast(hostActivity, getString(R.string.label_confirm_pin_dont_match));
        } else {

            // Nothing runs until the subscribe below; each call fetches a fresh public key before
            // sending the change, and a null key is turned into an exception so onError handles it
            // like any other failure.
            Observable<Boolean> changePwd = Observable.create(new Observable.OnSubscribe<Boolean>() {

                @Override
                public void call(Subscriber<? super Boolean> subscriber) {
                    try {
                        WibmoRSAKeyInfo info = WibmoApi.fetchPublicKey(appContext, UserSession.getProgramIdValue());

                        if(info==null) throw new Exception("WibmoRSAKeyInfo was null!");

                        boolean result = WibmoApi.changePin2(appContext, changePwdReqBean, info);
                        subscriber.onNext(new Boolean(result));
                    } catch (Throwable throwable) {
                        subscriber.onError(throwable);
                    }finally{
                        subscriber.onCompleted();
                    }
                }
            });

            // The wait indicator is shown before subscribing and hidden again in both onError and
            // onNext.
            this.progressHost.showWait(true);

            // Network work runs on an IO thread; results are moved to the main thread because the
            // observer touches views and starts activities.
            Subscription subscription = changePwd.subscribeOn(rx.schedulers.Schedulers.io())
                    .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(new Observer<Boolean>() {

                        @Override
                        public void onCompleted() {
                        }

                        @Override
                        public void onError(Throwable e) {
                            progressHost.showWait(false);
                            UiUtils.handleError(hostActivity, e, false);
                        }

                        @Override
                        public void onNext(Boolean success) {

                            progressHost.showWait(false);

                            if (success)  {

                                // With no callback argument, settings opens with NEW_TASK and
                                // CLEAR_TOP, so an existing settings instance comes to the front
                                // and activities above it are removed; the confirmation text goes
                                // in the msg extra.
                                if (callBackActivity == null) {

                                    // A resource value of 2 picks SettingActivityA2; any other
                                    // value picks SettingActivity.
                                    boolean useAltTheme = getActivity().getResources().getInteger(R.integer.ui_var_setting) == 2;
                                    Class<?> MAIN_ACTIVITY = useAltTheme ? SettingActivityA2.class : SettingActivity.class;
                                    Intent intent = new Intent(hostActivity, MAIN_ACTIVITY);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    intent.putExtra("msg", getString(R.string.label_secure_pin_now_changed));
                                    startActivity(intent);
                                }
                                else {
                                    // With a callback argument, the code confirms with a toast and
                                    // finishes the host. It clears the force action only when that
                                    // equals 15, then hands the host intent's extras and data to
                                    // LoginRouter to continue the post-login route.
                                    UiUtils.showLongToast(hostActivity, getString(R.string.label_secure_pin_now_changed));
                                    hostActivity.finish();
                                    if (UserSession.getForceAction() == 15L)
                                        UserSession.clearForceAction();
                                    LoginRouter.navigateAfterLogin(hostActivity,
                                            hostActivity.getIntent().getExtras(),
                                            hostActivity.getIntent().getData(),
                                            UserSession.getThemeActivityClass(hostActivity));
                                }


                            }
                            else {
                                // The request completed but returned false.
                                UiUtils.showAlert(hostActivity, getString(com.telrovan.R.string.error_generic_try_after_st));
                            }
                        }

                    });

            // Kept so onDestroy can cancel a pending request and stop its callbacks from reaching
            // a destroyed fragment.
            subscriptions.add(subscription);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // ok_menu supplies the menu_close item, which this fragment treats as submit rather than
        // close.
        inflater.inflate(R.menu.ok_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);

        new StringBuilder("item: ").append(item.getItemId());
        if (item.getItemId() == R.id.menu_close) {
            submitPasswordChange();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        // Cancels every subscription added by submissions.
        if (subscriptions != null) {
            subscriptions.unsubscribe();
        }

        super.onDestroy();
    }

}
