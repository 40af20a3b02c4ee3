/*
 * Asks the user to confirm deleting one address picked from a list passed in the launching
 * intent's "bundle" extra, and finishes as soon as the answer is handled. Yes runs
 * AddressService.deleteAddress on an IO thread through an RxJava Observable. Back on the main
 * thread, it sets RESULT_OK only when the service returned 1. No, or cancelling the dialog, sets
 * result code 202 and finishes. No content view is set, so the dialog is all the user sees, and
 * the running delete is held in a CompositeSubscription that onDestroy unsubscribes.
 */
package com.meltelix.wibmo.setting.address;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.bugsnag.android.Bugsnag;
import com.meltelix.wibmo.backend.pojo.Address;
import com.telrovan.R;

import java.util.List;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class DeleteAddressActivity extends AppCompatActivity {
    Activity activity;
    private AddressService addressService;
    Address address;
    private List<Address> addressList = null;
    private int position = 0;
    /**
     * Written by the delete call on the IO thread and read in onNext on the main thread; only the
     * value 1 counts as success.
     */
    int result = 0;
    protected CompositeSubscription compositeSubscription;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        Bundle bundle = getIntent().getBundleExtra("bundle");
        if(bundle!=null){
            addressList = (List<Address>) bundle.getSerializable("addressList");
            position = bundle.getInt("position");

        }else{
            // Without the bundle there is nothing to delete, so the activity closes before
            // addressService and compositeSubscription are created.
            activity.finish();
            return;
        }
        addressService = new AddressService();
        // getInt gives 0 when "position" is absent, so the first entry is used in that case.
        address = addressList.get(position);
        compositeSubscription = new CompositeSubscription();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(getApplication().getString(com.meltelix.wibmo.hdfc.R.string.confirm_delete))
                .setPositiveButton(getApplication().getString(R.string.label_yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                        final Observable<Boolean> closingObservable =
                                Observable.create(new Observable.OnSubscribe<Boolean>() {
                                    @Override
                                    public void call(final Subscriber<? super Boolean> subscriber) {
                                        try {
                                            // The service's return code goes into the field; the
                                            // value emitted is always TRUE and carries no outcome.
                                            result = addressService.deleteAddress(activity, address, address.getAddressId());
                                            subscriber.onNext(Boolean.TRUE);
                                        } catch (Throwable e) {
                                            subscriber.onError(e);
                                        } finally {
                                            subscriber.onCompleted();
                                        }
                                    }
                                });

                        // The delete runs off the main thread, and results come back on it because
                        // setResult and finish act on the activity.
                        Subscription s = closingObservable
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(new Observer<Boolean>() {
                                    @Override
                                    public void onCompleted() {
                                    }

                                    @Override
                                    public void onError(Throwable e) {
                                        // No setResult here, so after a failed delete the caller
                                        // gets the activity's default result code.
                                        finish();
                                    }

                                    @Override
                                    public void onNext(final Boolean result) {
                                        // Reads the outer field, not the Boolean parameter that
                                        // shadows it; for example, a service return of 0 finishes
                                        // without RESULT_OK.
                                        if (DeleteAddressActivity.this.result == 1) {
                                            activity.setResult(Activity.RESULT_OK);
                                        }
                                        activity.finish();
                                    }
                                });
                        compositeSubscription.add(s);


                    }
                })
                .setNegativeButton(getApplication().getString(R.string.label_no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        try {
                            // User cancelled the dialog
                            if(dialog !=null) {
                                dialog.dismiss();
                                // Same code as the cancel listener below, so declining and
                                // dismissing look alike to the caller.
                                activity.setResult(202);
                                activity.finish();
                            }
                        } catch (IllegalArgumentException e) {
                            // Ignored
                        }
                    }
                });


        // A back press or a touch outside the dialog cancels it without reaching the negative
        // button, so this listener sets the same result.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                activity.setResult(202);
                activity.finish();
            }
        });
        Dialog alertDialog = builder.create();
        try {
            alertDialog.show();
        } catch (Throwable e) {
            // If the dialog cannot be shown, the error is reported and the activity closes, since
            // it has nothing else to show.
            Bugsnag.notify(e);
            finish();
        }


    }

    @Override
    protected void onDestroy() {
        // Null when onCreate returned early for a missing bundle.
        if(compositeSubscription!=null) {
            compositeSubscription.unsubscribe();
        }
        super.onDestroy();
    }






}
