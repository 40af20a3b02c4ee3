/*
 * Lets a logged-in user delete their account after re-entering their password. A click on the save
 * button checks the entered text locally, then calls the server's delete on an IO thread and
 * handles the answer on the main thread. On success it shows a notice, clears stored user data and
 * logs out later; a false answer shows an alert, and a thrown error goes to the shared error
 * handler. The request's subscription joins the base class's composite subscription, and the home
 * and close menu items finish the screen.
 */
package com.meltelix.wibmo.setting;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.meltelix.wibmo.core.ServerApi;
import com.meltelix.wibmo.core.UserSession;
import com.meltelix.wibmo.core.android.UiUtils;
import com.meltelix.wibmo.core.android.base.WibmoLoggedinNonTopLevelActivity;
import com.meltelix.wibmo.core.pojo.ChangePwdReqBean;
import com.meltelix.wibmo.hdfc.R;

import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class DeleteAccountActivity extends WibmoLoggedinNonTopLevelActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        doOnCreatePreChecks();
        setContentView(R.layout.activity_delete_account);
        doOnCreatePostChecks();

        initCustomActionBar(false,true);

        // Fields are captured as final locals so the click listener below can read the password
        // box and style the same button.
        final EditText pwdEdit = (EditText)findViewById(R.id.main_pwd_edit);
        final Button btnSave = (Button)findViewById(R.id.main_btnSave);
        UiUtils.styleButton(activity,btnSave);

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final ChangePwdReqBean bean = new ChangePwdReqBean();
                bean.setPassword(pwdEdit.getText().toString());
                // Empty input gets its own message before the range check, so a blank field never
                // reports a bad length.
                if(bean.getPassword().length() == 0) {
                    UiUtils.showLongToast(activity, getString(R.string.label_current_pin_blank));
                    return;
                }
                // Allowed length is 3 to 12 characters inclusive: "ab" (2) is rejected here, "abc"
                // (3) and a 12-character entry pass.
                if(bean.getPassword().length() < 3 || bean.getPassword().length() > 12) {
                    UiUtils.showLongToast(activity, getString(R.string.label_bad_new_pin));
                    return;
                }

                // Nothing runs until subscribe below; subscribeOn moves the server call onto an IO
                // thread and observeOn brings every callback back to the main thread for the UI
                // work.
                Subscription subs = Observable.create(new Observable.OnSubscribe<Boolean>() {
                    @Override
                    public void call(Subscriber<? super Boolean> subscriber) {
                        try {
                            // The result arrives as a single boolean, emitted once; any exception
                            // from the call is passed to onError instead.
                            boolean ok = ServerApi.deleteUser(DeleteAccountActivity.this, bean);
                            subscriber.onNext(new Boolean(ok));
                        }catch(Throwable ex) {
                            subscriber.onError(ex);
                        }  finally {
                            // onCompleted runs in every outcome; the observer's onCompleted is
                            // empty, so only onNext and onError affect the screen.
                            subscriber.onCompleted();
                        }
                    }
                }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Observer<Boolean>() {
                            @Override
                            public void onCompleted() {
                            }

                            @Override
                            public void onError(Throwable throwable) {
                                UiUtils.handleError(DeleteAccountActivity.this, throwable,true);
                            }

                            @Override
                            public void onNext(Boolean b) {
                                // False means the server did not delete the account, so the user
                                // stays logged in and sees a generic alert.
                                if(b.booleanValue()) {

                                    UiUtils.showLongToast(DeleteAccountActivity.this, getString(R.string.label_account_will_be_deleted));
                                    // Stored user data is cleared at once, before the delayed
                                    // logout below.
                                    UserSession.clearUserData(DeleteAccountActivity.this);
                                    // Logs out 5000 ms later, on a timer, so the screen keeps
                                    // answering while the notice shows; the logout runs even if
                                    // the screen closes first.
                                    Observable.timer(5000, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread())
                                            .subscribe(new Action1<Long>() {
                                                @Override
                                                public void call(Long tick) {
                                                    UiUtils.logout(DeleteAccountActivity.this,true);
                                                }
                                            });
                                }else {
                                    UiUtils.showAlert(DeleteAccountActivity.this, getString(com.telrovan.R.string.error_generic_try_after_st));
                                }
                            }
                        });//subscribe

                // Tracking the subscription in the activity's composite set lets it be released
                // along with the others it holds.
                compositeSubscription.add(subs);
            }//onClick
        });

        doHouseKeeping();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.ok_menu, menu);
        // Returning true makes the inflated menu appear.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        if(item.getItemId() == android.R.id.home){
            finish();
        }
        if (item.getItemId() == R.id.menu_close) {
            finish();
        }
        // Both items finish the screen but still fall through to the superclass handler.
        return super.onOptionsItemSelected(item);
    }

}
