/*
 * Lets the user type, pick from contacts or choose a saved mobile or data-card number, and once
 * the field holds ten characters it passes that number and a service code to
 * RechargeAmountActivity or RechargeShellActivity. In onCreate, the "service" extra sets
 * rechargeType, which chooses the title, icon, hint and whether the saved-number spinner shows.
 * For a logged-in mobile recharge, saved numbers are fetched on an IO thread and put into the
 * spinner on the main thread. The text watcher and the spinner listener build the same intent, and
 * validationEnabled ties the contact picker to the watcher's error toast. A result for request 202
 * closes this screen with the same result code, and onStart/onStop open and close an app-indexing
 * view action.
 */
package com.meltelix.wibmo.exmodules.billpay;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.CardView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.meltelix.wibmo.core.android.RemoteConfigFlags;
import com.meltelix.wibmo.core.android.UiUtils;
import com.meltelix.wibmo.core.android.base.WibmoNonLoggedinActivity;
import com.meltelix.wibmo.core.android.qco.QCOMobileData;
import com.meltelix.wibmo.core.android.service.CacheService;
import com.meltelix.wibmo.core.android.ui.TintImageView;
import com.meltelix.wibmo.core.android.util.PermissionUtils;
import com.meltelix.wibmo.core.UserSession;
import com.meltelix.wibmo.hdfc.R;
import com.meltelix.wibmo.setting.mobile.AccessStringService2;
import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.List;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class RechargeActivity extends WibmoNonLoggedinActivity {

    @BindView(R.id.recharge_footer_tv)
    TextView rechargeFooterTextView;

    @BindView(R.id.page_icon)
    ImageView pageiconImageView;

    @BindView(R.id.or1)
    View orView;

    @BindView(R.id.my_number_ll)
    View myNumberView;

    @BindView(R.id.pick_from_contacts)
    View pickFromContactView;

    @BindView(R.id.page_circle_bg)
    TintImageView pageCircleBgImageView;

    @BindView(R.id.rc_ph_type_value)
    RadioGroup rcPhTypeRadioGroup;

    @BindView(R.id.myNumberSpinner)
    Spinner myNumbersSpinner;

    @BindView(R.id.main_mobile)
    EditText phoneNumberEditText;

    /**
     * 1 selects the mobile layout and "rc-*" service codes, 2 the data-card layout and "data-*"
     * codes, and any other value hides the saved-number views; a non-zero "service" extra
     * overrides the default.
     */
    private int rechargeType = 1;
    private TextView orLabelView;
    private CardView myNumberCardView;
    /**
     * Array copy of mobileDataList that backs the spinner adapter; it is an empty array when the
     * fetch returned null.
     */
    QCOMobileData[] mobileDataArray = null;
    /**
     * Written on the IO thread by the fetch. Once onNext runs, a non-empty list has a placeholder
     * at index 0, so spinner positions equal list indexes.
     */
    List<QCOMobileData> mobileDataList;
    ArrayAdapter<QCOMobileData> numbersAdapter = null;

    private GoogleApiClient apiClient;
    private String appIndexTitle;

    /**
     * Gates the operator and circle cache downloads. When native recharge is off it also sends
     * mobile recharges to RechargeAmountActivity instead of the shell screen.
     */
    private boolean shouldPrefetchCache = true;
    /**
     * Cleared when the contact picker opens. The next edit that does not leave ten characters
     * shows one error toast and sets the flag again. A cancelled pick also sets it again.
     */
    private boolean validationEnabled = true;

    public RechargeActivity() {
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        doOnCreatePreChecks();

        //noinspection ConstantConditions
        int ui_var = activity.getResources().getInteger(R.integer.ui_var_billpay);
        setContentView(R.layout.activity_recharge_phone_num);
        doOnCreatePostChecks();

        // Must follow setContentView, because the bound views are looked up in the layout it just
        // inflated.
        ButterKnife.bind(this);

        initCustomActionBar(false, true);
        // Same views as orView and myNumberView, looked up again with concrete types; only the
        // logged-out branch uses these to hide them.
        orLabelView = (TextView) findViewById(R.id.or1);
        myNumberCardView = (CardView) findViewById(R.id.my_number_ll);
        String rechargeFooterMessage = RemoteConfigFlags.getRechargeFooterMessage();
        rechargeFooterTextView.setText(rechargeFooterMessage);

        // If write-contacts access is missing, a rationale dialog is shown first and the system
        // request follows from its runnable; setup of the screen goes on without waiting for the
        // answer.
        int permissionCheck = PermissionUtils.checkPermission(activity, Manifest.permission.WRITE_CONTACTS);


        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            PermissionUtils.showDialogThen(activity,
                    getString(R.string.contacts_info_write_permission_rationale),
                    new Runnable() {
                        @Override
                        public void run() {
                            ActivityCompat.requestPermissions(
                                    activity,
                                    new String[]{Manifest.permission.WRITE_CONTACTS},
                                    12
                            );
                        }
                    });
        }

        findViewById(R.id.pick_from_contacts).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UiUtils.hideKeyboard(activity);
                // The picked number arrives through setText, so clearing the flag makes the
                // watcher report a picked value that is not ten characters long. Request code 1
                // routes the result to onActivityResult.
                validationEnabled = false;
                UiUtils.pickContact(activity, ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE,
                        1);
            }
        });

        phoneNumberEditText.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
                String message = "Len: " + phoneNumberEditText.getText().length();
                // The check counts characters, not digits, so any ten-character text launches the
                // next screen.
                if (phoneNumberEditText.getText().length() == 10) {
                    validationEnabled = true;
                    String phoneNumber = phoneNumberEditText.getText().toString();
                    String service = "rc";
                    int checkedRadioButtonId = rcPhTypeRadioGroup.getCheckedRadioButtonId();
                    message = "Recharge Type:" + rechargeType;
                    if (rechargeType == 1) {
                        if (checkedRadioButtonId == R.id.rc_ph_type_pre) {
                            service = "rc-pre";
                        } else if (checkedRadioButtonId == R.id.rc_ph_type_post) {
                            service = "rc-post";
                        }
                    } else if (rechargeType == 2) {
                        if (checkedRadioButtonId == R.id.rc_ph_type_pre) {
                            service = "data-pre";
                        } else if (checkedRadioButtonId == R.id.rc_ph_type_post) {
                            service = "data-post";
                        }
                    }
                    // With native recharge on, the amount screen is started for result 202, and
                    // onActivityResult then finishes this screen with that result. Otherwise it is
                    // started without a result: the amount screen for a mobile recharge while
                    // prefetching, the shell screen in every other case.
                    if (getResources().getBoolean(R.bool.enable_native_recharge)) {
                        Intent intent = new Intent(activity, RechargeAmountActivity.class);
                        intent.putExtra("action_data", phoneNumber);
                        intent.putExtra("service", service);
                        activity.startActivityForResult(intent, 202);
                    } else {
                        if (shouldPrefetchCache && rechargeType == 1) {
                            Intent intent = new Intent(activity, RechargeAmountActivity.class);
                            intent.putExtra("action_data", phoneNumber);
                            intent.putExtra("service", service);
                            activity.startActivity(intent);
                        } else {
                            Intent intent = new Intent(activity, RechargeShellActivity.class);
                            intent.putExtra("action_data", phoneNumber);
                            intent.putExtra("service", service);
                            activity.startActivity(intent);
                        }
                    }
                    // Clearing the field runs afterTextChanged again with length 0.
                    // validationEnabled was just set to true, so neither branch fires and there is
                    // no second launch or toast.
                    phoneNumberEditText.setText("");
                    // Returns the spinner to its placeholder row, which onItemSelected ignores.
                    if (UserSession.isLoggedIn()) {
                        myNumbersSpinner.setSelection(0);
                    }
                } else if (!validationEnabled) {
                    validationEnabled = true;
                    UiUtils.showErrorToast(getActivity(), getString(R.string.label_select_valid_num));
                }
            }

            public void beforeTextChanged(CharSequence s,
                                          int start, int count, int after) {

            }

            public void onTextChanged(CharSequence s,
                                      int start, int before, int count) {

            }
        });

        phoneNumberEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                phoneNumberEditText.setCursorVisible(true);
            }
        });

        // getInt returns 0 when the key is absent, and 0 keeps the default rechargeType of 1.
        Bundle intentExtras = getIntent().getExtras();
        int rechargeLinesService = 0;
        if (null != intentExtras) {
            rechargeLinesService = intentExtras.getInt("service");
        }

        if (rechargeLinesService != 0) {
            rechargeType = rechargeLinesService;
        }
        if (rechargeType == 1) {
            String title = getString(R.string.menu_billpayment);
            setActionBarTitle(title);
            myNumberView.setVisibility(View.VISIBLE);
            orView.setVisibility(View.VISIBLE);
            // setTransitionName exists only from Lollipop on, so older devices skip it.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                ((ImageView) findViewById(R.id.page_icon)).setTransitionName("mobile_transition");
            }
            pageiconImageView.setImageResource(R.drawable.icon_mobile_rc);
            // When the billpay UI variant is 4, the icon keeps its own colours; every other
            // variant tints it.
            if (ui_var != 4) {
                pageiconImageView.setColorFilter(getResources().getColor(R.color.recharge_icon_tint));
            }
            pageCircleBgImageView.setColorFilter(getResources().getColor(R.color.mobile_circle_bg_color));

            phoneNumberEditText.setHint(R.string.label_enter_mobile_num);


        } else if (rechargeType == 2) {
            setActionBarTitle(getString(R.string.label_data_card));
            myNumberView.setVisibility(View.GONE);
            orView.setVisibility(View.GONE);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                ((ImageView) findViewById(R.id.page_icon)).setTransitionName("data_card_transition");
            }
            pageiconImageView.setImageResource(R.drawable.icon_datacard_rc);
            if (ui_var != 4) {
                pageiconImageView.setColorFilter(getResources().getColor(R.color.recharge_icon_tint));
            }
            pageCircleBgImageView.setColorFilter(getResources().getColor(R.color.data_circle_bg_color));
            phoneNumberEditText.setHint(R.string.label_enter_data_card_num);
        } else {
            // For any other type, the title, icon and hint stay as the layout sets them; only the
            // saved-number views are hidden.
            myNumberView.setVisibility(View.GONE);
            orView.setVisibility(View.GONE);
        }
        if (UserSession.isLoggedIn()) {

            // Looked up again by id; the null check lets a layout without the spinner skip the
            // saved-number feature.
            myNumbersSpinner = (Spinner) findViewById(R.id.myNumberSpinner);
            if ((rechargeType == 1) && (myNumbersSpinner != null)) {
                myNumbersSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {


                    @Override
                    public void onItemSelected(AdapterView<?> arg0, View arg1,
                                               int position, long id) {
                        // Position 0 is the placeholder added in onNext, so choosing it, or the
                        // spinner's first selection callback, launches nothing.
                        if (position != 0) {
                            // Safe indexing, because the adapter's array was copied from this same
                            // list after the placeholder was inserted.
                            QCOMobileData number = mobileDataList.get(position);
                            String phoneNumber = number.mobileNumber;
                            String service = "rc";
                            int checkedRadioButtonId = rcPhTypeRadioGroup.getCheckedRadioButtonId();
                            String message = "Recharge Type:" + rechargeType;
                            if (rechargeType == 1) {
                                if (checkedRadioButtonId == R.id.rc_ph_type_pre) {
                                    service = "rc-pre";
                                } else if (checkedRadioButtonId == R.id.rc_ph_type_post) {
                                    service = "rc-post";
                                }
                            } else if (rechargeType == 2) {
                                if (checkedRadioButtonId == R.id.rc_ph_type_pre) {
                                    service = "data-pre";
                                } else if (checkedRadioButtonId == R.id.rc_ph_type_post) {
                                    service = "data-post";
                                }
                            }
                            // Same routing as in the text watcher: a result-bearing amount screen,
                            // or the amount or shell screen started without a result.
                            if (getResources().getBoolean(R.bool.enable_native_recharge)) {
                                Intent intent = new Intent(activity, RechargeAmountActivity.class);
                                intent.putExtra("action_data", phoneNumber);
                                intent.putExtra("service", service);
                                activity.startActivityForResult(intent, 202);
                            } else {
                                if (shouldPrefetchCache && rechargeType == 1) {
                                    Intent intent = new Intent(activity, RechargeAmountActivity.class);
                                    intent.putExtra("action_data", phoneNumber);
                                    intent.putExtra("service", service);
                                    activity.startActivity(intent);
                                } else {
                                    Intent intent = new Intent(activity, RechargeShellActivity.class);
                                    intent.putExtra("action_data", phoneNumber);
                                    intent.putExtra("service", service);
                                    activity.startActivity(intent);
                                }
                            }
                            phoneNumberEditText.setText("");
                            if (UserSession.isLoggedIn()) {
                                myNumbersSpinner.setSelection(0);
                            }
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> arg0) {
                    }
                });

                // subscribeOn below moves this onto the io scheduler. The list is stored straight
                // into mobileDataList rather than emitted, so onNext only signals that the field
                // is ready to read.
                Observable<Boolean> mobileObservable = Observable.create(new Observable.OnSubscribe<Boolean>() {
                    @Override
                    public void call(Subscriber<? super Boolean> subscriber) {
                        try {
                            mobileDataList = AccessStringService2.fetchAccessStrings(RechargeActivity.this);
                            subscriber.onNext(new Boolean(true));
                        } catch (Throwable tr) {
                            String message = "Error: " + tr;
                            subscriber.onError(tr);

                        } finally {
                            subscriber.onCompleted();
                        }

                    }
                });

                // The wait indicator is turned off again by onCompleted on success or by onError
                // on failure.
                showWait(true);
                Subscription sub = mobileObservable
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Observer<Boolean>() {
                            @Override
                            public void onCompleted() {
                                showWait(false);
                            }

                            @Override
                            public void onError(Throwable e) {
                                showWait(false);
                                UiUtils.handleError(RechargeActivity.this, e, true);
                            }

                            @Override
                            public void onNext(Boolean aBoolean) {

                                // Example: two saved numbers A and B become [placeholder, A, B],
                                // so spinner position 2 selects B. An empty list gets no
                                // placeholder, and a null list gives an empty spinner.
                                if (mobileDataList != null) {
                                    if (mobileDataList.size() != 0) {
                                        //added default option at the top
                                        QCOMobileData mData = new QCOMobileData();
                                        mData.mobileNumber = getString(R.string.label_select_mobile_num);
                                        mobileDataList.add(0, mData);

                                    }
                                    mobileDataArray = mobileDataList.toArray(new QCOMobileData[0]);
                                } else {
                                    mobileDataArray = new QCOMobileData[0];
                                }


                                // ArrayAdapter shows each QCOMobileData through its toString.
                                numbersAdapter = new ArrayAdapter<QCOMobileData>(RechargeActivity.this, android.R.layout.simple_spinner_item, mobileDataArray);
                                numbersAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                myNumbersSpinner.setAdapter(numbersAdapter);

                            }
                        });
                // Kept in the base class's compositeSubscription together with its other
                // subscriptions.
                compositeSubscription.add(sub);
            }
        } else {
            // A logged-out user has no saved numbers, so the card and the "or" divider are hidden.
            orLabelView.setVisibility(View.GONE);
            myNumberCardView.setVisibility(View.GONE);
        }

        doHouseKeeping();

        // Queues operator and circle list downloads in the background so they are ready for the
        // next screen.
        if (shouldPrefetchCache) {
            CacheService.enqueueDownload(activity, "DownloadRetailOperator");
            CacheService.enqueueDownload(activity, "DownloadCircleList");
        }

        try {
            // If building the client throws, apiClient stays null, and the try blocks in onStart
            // and onStop absorb the resulting exceptions.
            apiClient = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();
        } catch (Throwable t) {
            String message = "Error: " + t;
        }

        appIndexTitle = getString(R.string.label_recharge_appindex_title, getString(com.telrovan.R.string.app_name));
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        // Up navigation: when UiUtils.isTopActivity reports true, the home screen is opened first;
        // in both cases this screen finishes and the item counts as handled.
        if (item.getItemId() == android.R.id.home) {
            if (UiUtils.isTopActivity(activity)) {
                UiUtils.goToHome(activity, null);
            }
            finish();
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, final int resultCode, Intent data) {
        // Check which request we're responding to
        if (resultCode == Activity.RESULT_OK) {
            // Request 1 is the contact pick. readPhoneToView writes into phoneNumberEditText,
            // which sends the number through the text watcher.
            if (requestCode == 1) {
                UiUtils.readPhoneToView(data, null, null, phoneNumberEditText, RechargeActivity.this);
            }

        } else {
            if (requestCode == 1) {
                // A cancelled pick sets the flag again, so the user's next typing does not raise
                // the error toast.
                validationEnabled = true;
            }
        }

        // Checked apart from the code above so that every result of the amount screen, success or
        // not, is passed on before this screen closes.
        if (requestCode == 202) {
            setResult(resultCode);
            finish();
        }
    }


    @Override
    public void onStart() {
        super.onStart();

        try {
            // The view action started here must match the one ended in onStop, so both build the
            // same title and URI.
            apiClient.connect();

            Action viewAction = Action.newAction(
                    Action.TYPE_VIEW,
                    appIndexTitle,
                    null,
                    Uri.parse("android-app://" + getString(R.string.app_package_name) + "/wibmo/recharge"));

            AppIndex.AppIndexApi.start(apiClient, viewAction);
        } catch (Throwable t) {
            String message = "Error: " + t;
        }
    }

    @Override
    public void onStop() {
        try {
            Action viewAction = Action.newAction(
                    Action.TYPE_VIEW,
                    appIndexTitle,
                    null,
                    Uri.parse("android-app://" + getString(R.string.app_package_name) + "/wibmo/recharge"));
            // Ends the indexing action before disconnecting and before the superclass stop runs.
            AppIndex.AppIndexApi.end(apiClient, viewAction);
            apiClient.disconnect();
        } catch (Throwable t) {
            String message = "Error: " + t;
        }

        super.onStop();
    }


}
