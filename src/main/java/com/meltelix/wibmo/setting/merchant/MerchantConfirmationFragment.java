/*
 * Shows the values collected during merchant signup read-only and submits them to the backend,
 * either as a new enrollment or as an update of existing merchant details. The arguments carry the
 * MerchantSignupDetails under "mDetails", plus a merchantSignup flag that decides which buttons
 * appear. Next picks one of three paths from the static UserSession.p2MerchantStatus: enroll when
 * it is 4 or 0, update after an alert when it is -1, and update directly otherwise. Each path
 * builds an Observable that makes a blocking Retrofit call on the io scheduler and emits whether
 * the response code was "000". Results arrive on the main thread, where the wait view is hidden
 * and a toast or error is shown. The subscription is kept in a field so onDestroy can cancel a
 * call still running.
 */
package com.meltelix.wibmo.setting.merchant;

import android.app.AlertDialog;
import android.content.DialogInterface;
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
import com.meltelix.wibmo.backend.ServiceProvider;
import com.meltelix.wibmo.backend.pojo.MerchantSignupDetails;
import com.meltelix.wibmo.backend.pojo.WibmoResponse;
import com.meltelix.wibmo.core.UserSession;
import com.meltelix.wibmo.core.WibmoApi;
import com.meltelix.wibmo.core.WibmoAuthExpiredException;
import com.meltelix.wibmo.core.WibmoException;
import com.meltelix.wibmo.core.android.UiUtils;
import com.meltelix.wibmo.core.android.WaitView;
import com.meltelix.wibmo.core.android.util.DeviceInfo2;
import com.meltelix.wibmo.hdfc.R;

import retrofit2.Call;
import retrofit2.Response;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.Subscription;

public class MerchantConfirmationFragment extends Fragment {
  @BindView(R.id.main_btnNext) Button btnNext;
  @BindView(R.id.main_btnBack) Button btnBack;
  @BindView(R.id.main_btnEdit) Button btnEdit;

  @BindView(R.id.store_name_value) TextView storeName;
  @BindView(R.id.business_type_value) TextView businessType;
  @BindView(R.id.addr_line1_value) TextView address;
  @BindView(R.id.pincode_value) TextView pinCode;
  @BindView(R.id.city_value) TextView city;

  @BindView(R.id.acc_name_value) TextView accName;
  @BindView(R.id.acc_number_value) TextView accNumber;
  @BindView(R.id.ifsc_code_value) TextView ifscCode;

  MerchantSignupDetails details;
  /**
   * The host activity cast to WaitView; the cast throws ClassCastException if the activity does
   * not implement it.
   */
  WaitView progress;
  SignupStepListener listener;
  /**
   * Holds the latest submission; each Next press overwrites it, and onDestroy unsubscribes it if
   * it is still active.
   */
  Subscription subscription;

  private View rootView = null;

  /**
   * Read from the arguments; defaults to false when none are given.
   */
  public boolean merchantSignup;

  public MerchantConfirmationFragment() { }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);
    setRetainInstance(true);

    //Check if the view is returned from Backstack
    if (rootView != null) {
      ViewGroup parent = (ViewGroup) rootView.getParent();
      if (parent != null)
        parent.removeView(rootView);
    }

    try {
      rootView = inflater.inflate(R.layout.fragment_merchant_confirmation, container, false);
      ButterKnife.bind(this, rootView);

    } catch (InflateException e) {
      Bugsnag.notify(e);
      return null;
    }

    Bundle bundle = getArguments();
    if(bundle != null) {
      details = (MerchantSignupDetails) bundle.get("mDetails");
      merchantSignup = bundle.getBoolean("merchantSignup");
    }

    progress = (WaitView) getActivity();

    // During signup the user can go Back or confirm with Next; outside signup only Edit is
    // offered.
    if (merchantSignup) {
      btnBack.setVisibility(View.VISIBLE);
      btnEdit.setVisibility(View.GONE);
      btnNext.setVisibility(View.VISIBLE);
    } else {
      btnEdit.setVisibility(View.VISIBLE);
      btnBack.setVisibility(View.GONE);
      btnNext.setVisibility(View.GONE);
    }

    // Status 4 or 0 leads to the enrollment path in the Next handler, so the label reads confirm;
    // any other status updates existing details.
    if (UserSession.p2MerchantStatus == 4
        || UserSession.p2MerchantStatus == 0){
      btnNext.setText(getString(R.string.label_confirm));
    } else {
      btnNext.setText(getString(R.string.text_update));
    }

    UiUtils.styleButtonByType(getActivity(), btnNext, 'P');
    UiUtils.styleButtonByType(getActivity(), btnBack, 'N');
    UiUtils.styleButton(getActivity(), btnEdit);
    UiUtils.hideKeyboard(getActivity());

    // Details and its address must both be present; otherwise an error toast is shown and the
    // activity finishes, while the handlers below are still wired and the view is still returned.
    if(details != null && details.getMerchantAddressDetails() != null) {
      storeName.setText(details.getStoreName());
      // The business type is an index into the string array, so 0 shows the first entry; a value
      // outside the array's bounds throws ArrayIndexOutOfBoundsException.
      businessType.setText(getResources().getStringArray(R.array.array_merchant_business_type)[details.getBusinessType()]);
      address.setText(details.getMerchantAddressDetails().getLine1());
      pinCode.setText(details.getMerchantAddressDetails().getZipCode());
      city.setText(details.getMerchantAddressDetails().getCity());

      accName.setText(details.getMerchantName());
      accNumber.setText(details.getBankAccountNumber());
      ifscCode.setText(details.getBranchCode());
    } else {
      UiUtils.showErrorToast(getActivity(),
              getString(R.string.error_generic_try_after_st));
      getActivity().finish();
    }

    btnNext.setOnClickListener(view -> {
      if (UserSession.p2MerchantStatus == 4 || UserSession.p2MerchantStatus == 0) {

        // The body of call runs on the io thread because of subscribeOn below; it fills session
        // and device data into details, then executes the enrollment request synchronously.
        Observable updateProfileObservable = Observable.create(new Observable.OnSubscribe() {
          @Override
          public void call(Object o) {
            Subscriber observer = (Subscriber) o;
            try {
              if(details != null) {
                // Only enrollment adds the user name and account number from UserSession; the
                // update paths add just device and GPS data to what details already holds.
                details.setMobileNumber(UserSession.getUserName(getActivity()));
                details.setWibmoAccountNumber(UserSession.getPcAccountNumber2());

                details.setSimAndDeviceData(DeviceInfo2.getSimAndDeviceData(getActivity()));
                details.setGpsInfo(DeviceInfo2.getGpsInfo(getActivity()));

                // The country code is lowercased before it is sent.
                Call<WibmoResponse> responseCall = ServiceProvider.userProfileService().enrollAsMerchant(
                        UserSession.getCountryCode(getActivity()).toLowerCase(), UserSession.getProgramIdValue(),
                        UserSession.getUserId(), UserSession.getAuthToken(), details);

                try {
                  Response<WibmoResponse> response = responseCall.execute();
                  new StringBuilder("isSuccessful: ").append(response.isSuccessful());

                  // Only an HTTP success reaches onNext: true when the body's code is "000", false
                  // for any other code. A null body throws here and is reported as the generic
                  // error by the catch below.
                  if(response.isSuccessful()) {
                    WibmoResponse signupResponse = response.body();
                    new StringBuilder("getResCode: ").append(signupResponse.getResCode());
                    new StringBuilder("getResDesc: ").append(signupResponse.getResDesc());
                    observer.onNext("000".equals(signupResponse.getResCode()));

                  } else {
                    // Non-success HTTP responses go to WibmoApi.throwResponseError, and whatever
                    // it throws passes through the catches below.
                    WibmoApi.throwResponseError(response);
                  }

                } catch (WibmoAuthExpiredException e) {
                  // Auth expiry and other WibmoExceptions are rethrown unchanged so the error
                  // handler can tell them apart; any other exception becomes a WibmoException
                  // carrying the generic retry message.
                  throw e;
                } catch (WibmoException e) {
                  throw e;
                } catch (Exception e) {
                  throw new WibmoException(getActivity().getString(R.string.error_generic_try_after_st));
                }
              } else {
                UiUtils.showErrorToast(getActivity(),
                        getString(R.string.error_generic_try_after_st));
                getActivity().finish();
              }

            } catch (Throwable e) {
              // Every failure, the rethrown ones included, reaches the subscriber's onError; the
              // finally block then calls onCompleted after onNext and onError alike.
              observer.onError(e);

            } finally {
              observer.onCompleted();
            }
          }
        });

        // The wait view is shown before subscribing and hidden again in onNext or onError.
        progress.showWait(true);
        // subscribeOn moves the network call to the io scheduler; observeOn brings onNext and
        // onError back to the main thread for the UI work.
        subscription = updateProfileObservable
                .subscribeOn(rx.schedulers.Schedulers.io())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new Observer() {
                  @Override
                  public void onNext(Object o) {
                    Boolean result = (Boolean) o;
                    if(result) {
                      // -1: signup submitted, awaiting approval
                      UserSession.p2MerchantStatus = -1;
                      UiUtils.showLongToast(getActivity(), getString(R.string.label_merchant_signup_success));
                    } else {
                      UiUtils.showErrorToast(getActivity(),
                              getString(R.string.error_generic_try_after_st));
                    }

                    // Unsubscribes, hides the wait view and closes the activity whether or not the
                    // code was "000".
                    subscription.unsubscribe();
                    progress.showWait(false);
                    getActivity().finish();

                  }

                  @Override
                  public void onCompleted() { }

                  @Override
                  public void onError(Throwable e) {
                    progress.showWait(false);
                    subscription.unsubscribe();
                    // On error the activity stays open, so the user can press Next again;
                    // UiUtils.handleError decides how e is presented.
                    UiUtils.handleError(getActivity(), e, false);
                  }
                });
      } else if (UserSession.p2MerchantStatus == -1) {
        // With status -1 the update request is sent only after the user accepts an alert that
        // cannot be cancelled by tapping outside it.
        String alertString = getActivity().getString(R.string.label_merchant_status_alert);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(alertString).setCancelable(false)
                .setPositiveButton(getActivity().getString(R.string.label_ok), new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int id) {
                    // Same steps as the direct update path: refresh device and GPS data, call
                    // updateMerchantDetails, emit whether the code was "000".
                    Observable updateProfileObservable = Observable.create(new Observable.OnSubscribe() {
                      @Override
                      public void call(Object o) {
                        Subscriber observer = (Subscriber) o;
                        try {
                          if(details != null) {

                            details.setSimAndDeviceData(DeviceInfo2.getSimAndDeviceData(getActivity()));
                            details.setGpsInfo(DeviceInfo2.getGpsInfo(getActivity()));

                            Call<WibmoResponse> responseCall = ServiceProvider.userProfileService().updateMerchantDetails(
                                UserSession.getCountryCode(getActivity()).toLowerCase(), UserSession.getProgramIdValue(),
                                    UserSession.getUserId(), UserSession.getAuthToken(), details);

                            try {
                              Response<WibmoResponse> response = responseCall.execute();
                              new StringBuilder("isSuccessful: ").append(response.isSuccessful());

                              if(response.isSuccessful()) {
                                WibmoResponse signupResponse = response.body();
                                new StringBuilder("getResCode: ").append(signupResponse.getResCode());
                                new StringBuilder("getResDesc: ").append(signupResponse.getResDesc());
                                observer.onNext("000".equals(signupResponse.getResCode()));

                              } else {
                                WibmoApi.throwResponseError(response);
                              }

                            } catch (WibmoAuthExpiredException e) {
                              throw e;
                            } catch (WibmoException e) {
                              throw e;
                            } catch (Exception e) {
                              throw new WibmoException(getActivity().getString(R.string.error_generic_try_after_st));
                            }
                          } else {
                            UiUtils.showErrorToast(getActivity(),
                                    getString(R.string.error_generic_try_after_st));
                            getActivity().finish();
                          }

                        } catch (Throwable e) {
                          observer.onError(e);

                        } finally {
                          observer.onCompleted();
                        }
                      }
                    });

                    progress.showWait(true);
                    subscription = updateProfileObservable
                            .subscribeOn(rx.schedulers.Schedulers.io())
                            .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new Observer() {
                              @Override
                              public void onNext(Object o) {
                                Boolean result = (Boolean) o;
                                // Unlike enrollment, a successful update leaves p2MerchantStatus
                                // unchanged.
                                subscription.unsubscribe();
                                progress.showWait(false);

                                if(result) {
                                  UiUtils.showLongToast(getActivity(), getString(R.string.label_merchant_update_success));
                                } else {
                                  UiUtils.showErrorToast(getActivity(),
                                          getString(R.string.error_generic_try_after_st));
                                }

                                getActivity().finish();
                              }

                              @Override
                              public void onCompleted() { }

                              @Override
                              public void onError(Throwable e) {
                                progress.showWait(false);
                                subscription.unsubscribe();
                                UiUtils.handleError(getActivity(), e, false);
                              }
                            });
                  }
                })
          .setNegativeButton(getActivity().getString(R.string.label_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface d, int id) {
              // Cancelling only dismisses the dialog; an IllegalArgumentException from dismiss is
              // swallowed.
              if (d != null) {
                try {
                  d.dismiss();
                } catch (IllegalArgumentException e) {
                }
              }
            }
          });
        AlertDialog alertDialog = builder.create();

        try {
          // Any error from show is swallowed, and in that case pressing Next does nothing visible.
          alertDialog.show();
        } catch (Throwable e) {
        }

      } else {

        // Any status other than 4, 0 or -1 sends the update at once, without an alert.
        Observable updateProfileObservable = Observable.create(new Observable.OnSubscribe() {
          @Override
          public void call(Object o) {
            Subscriber observer = (Subscriber) o;
            try {
              if(details != null) {

                // Only device and GPS data are refreshed here; the mobile and account numbers go
                // out as details already holds them.
                details.setSimAndDeviceData(DeviceInfo2.getSimAndDeviceData(getActivity()));
                details.setGpsInfo(DeviceInfo2.getGpsInfo(getActivity()));

                Call<WibmoResponse> responseCall = ServiceProvider.userProfileService().updateMerchantDetails(
                        UserSession.getCountryCode(getActivity()).toLowerCase(), UserSession.getProgramIdValue(),
                        UserSession.getUserId(), UserSession.getAuthToken(), details);

                try {
                  Response<WibmoResponse> response = responseCall.execute();
                  new StringBuilder("isSuccessful: ").append(response.isSuccessful());

                  if(response.isSuccessful()) {
                    WibmoResponse signupResponse = response.body();
                    new StringBuilder("getResCode: ").append(signupResponse.getResCode());
                    new StringBuilder("getResDesc: ").append(signupResponse.getResDesc());
                    observer.onNext("000".equals(signupResponse.getResCode()));

                  } else {
                    WibmoApi.throwResponseError(response);
                  }

                } catch (WibmoAuthExpiredException e) {
                  throw e;
                } catch (WibmoException e) {
                  throw e;
                } catch (Exception e) {
                  throw new WibmoException(getActivity().getString(R.string.error_generic_try_after_st));
                }
              } else {
                UiUtils.showErrorToast(getActivity(),
                        getString(R.string.error_generic_try_after_st));
                getActivity().finish();
              }

            } catch (Throwable e) {
              observer.onError(e);

            } finally {
              observer.onCompleted();
            }
          }
        });

        progress.showWait(true);
        subscription = updateProfileObservable
                .subscribeOn(rx.schedulers.Schedulers.io())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new Observer() {
                  @Override
                  public void onNext(Object o) {
                    // The subscription is cancelled and the wait view hidden before the toast, and
                    // the activity closes in both cases.
                    Boolean result = (Boolean) o;
                    subscription.unsubscribe();
                    progress.showWait(false);

                    if(result) {
                      UiUtils.showLongToast(getActivity(), getString(R.string.label_merchant_update_success));
                    } else {
                      UiUtils.showErrorToast(getActivity(),
                              getString(R.string.error_generic_try_after_st));
                    }

                    getActivity().finish();
                  }

                  @Override
                  public void onCompleted() { }

                  @Override
                  public void onError(Throwable e) {
                    progress.showWait(false);
                    subscription.unsubscribe();
                    // The activity stays open on error, so the update can be retried.
                    UiUtils.handleError(getActivity(), e, false);
                  }
                });
      }
    });

    btnBack.setOnClickListener(view -> {
      // During signup Back returns to the bank details step with details unchanged; otherwise it
      // just closes the activity.
      if(merchantSignup) {
        listener.showStep(MerchantSignupDetails.BANK_DETAILS, details);
      } else {
        getActivity().finish();
      }
    });

    btnEdit.setOnClickListener(v -> {
      // Edit closes this screen and opens the signup flow prefilled with the current details.
      getActivity().finish();
      UiUtils.openMerchantSignup(getActivity(), details);
    });

    return rootView;
  }

  @Override
  public void onDestroy() {
    // Stops delivery from a submission still in flight, so its callbacks no longer run once the
    // fragment is destroyed.
    if (subscription != null && !subscription.isUnsubscribed()) {
      subscription.unsubscribe();
    }
    super.onDestroy();
  }
}
