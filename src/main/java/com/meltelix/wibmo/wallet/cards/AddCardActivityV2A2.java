/*
 * A second add-card screen that handles its form itself, without a fragment. onCreate picks a
 * compact or full layout from the "useCompactLayout" extra, binds the form views with ButterKnife,
 * and wires expiry fields that move focus on, a save button and a scan button. The save click
 * validates the fields in order. If all pass and the double-click guard allows it,
 * CardRepository.addCard runs on an IO thread, then the form is cleared and the screen finishes
 * with RESULT_OK. The scan button requests camera permission with code 16 before starting the
 * scanner; onRequestPermissionsResult resumes that path, and onActivityResult copies the scan
 * result into the number and expiry fields.
 */
package com.meltelix.wibmo.wallet.cards;

import rx.schedulers.Schedulers;
import rx.android.schedulers.AndroidSchedulers;
import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.meltelix.wibmo.core.android.base.WibmoLoggedinNonTopLevelActivity;
import com.meltelix.wibmo.core.android.UiUtils;
import com.meltelix.wibmo.core.android.qco.QCOCardData;
import com.meltelix.wibmo.core.android.util.CardScanHelper;
import com.meltelix.wibmo.core.android.UiUtils;
import com.meltelix.wibmo.hdfc.R;
import com.meltelix.wibmo.util.PreventDoubleClick;

import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;

import java.util.Calendar;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.Subscription;

/**
 * Activity for adding a new card.
 */
public class AddCardActivityV2A2 extends WibmoLoggedinNonTopLevelActivity {
    /**
     * Defaults to false, so the alias field is validated unless this is set to true.
     */
    boolean skipAlias;
    @BindView(R.id.continue_btn)
    Button btnAddCard;
    @BindView(R.id.scan_card_1)
    ImageView mainScanCard;
    @BindView(R.id.edit_alias)
    EditText aliasName;
    @BindView(R.id.edit_cardnum)
    EditText editCardnum;
    @BindView(R.id.edit_exp_mm)
    EditText expMM;
    @BindView(R.id.edit_exp_yyyy)
    EditText expYYYY;
    @BindView(R.id.edit_name_on_card)
    EditText nocEditText;
    /**
     * The true initial value is replaced in onCreate by the intent extra before the layout is
     * chosen.
     */
    private boolean compactLayout = true;
    /**
     * Checked before each save; both save callbacks reset it in finally blocks so that a later tap
     * can save again.
     */
    final PreventDoubleClick doubleClickGuard = new PreventDoubleClick();



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        doOnCreatePreChecks();
        Bundle bundle = getIntent().getExtras();
        // A missing key reads as false, which selects the full layout.
        compactLayout = bundle.getBoolean("useCompactLayout");

        if (compactLayout)
        {
            setContentView(R.layout.fragment_add_card_v2_iap);
        } else {
            setContentView(R.layout.fragment_add_card_v2a2);
        }
        doOnCreatePostChecks();
        initCustomActionBar(false, true);

        com.meltelix.wibmo.core.android.ui.OverlayHelper.showOverlay(getActivity(),
                R.layout.coach_mark_view_addcard_v2);

        doHouseKeeping();

        // Must follow setContentView, because the @BindView fields are looked up in the inflated
        // layout, and every listener below uses them.
        ButterKnife.bind(this);

        // Moves focus to the year once two month characters are typed, matching the two-character
        // month the save check requires.
        expMM.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() == 2) {
                    expYYYY.requestFocus();
                }
            }
        });

        // A four-character year, the length the save check requires, moves focus on to the name on
        // card.
        expYYYY.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() == 4) {
                    nocEditText.requestFocus();
                }
            }
        });

        // Validates in the same order as AddCardActivity.submitCard. Each failure shows a toast
        // and nulls data, which skips the remaining checks and the save.
        btnAddCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final AddCardActivityV2A2 host = AddCardActivityV2A2.this;
                QCOCardData data = new QCOCardData();
                if (!host.skipAlias) {
                    data.aliasName = host.aliasName.getText().toString();

                    if (data.aliasName.length() < 2) {
                        UiUtils.showLongToast(host.getActivity(), host.getActivity()
                                .getString(R.string.error_alias_missing));
                        data = null;
                    }
                }

                if (data != null) {
                    // Dashes are removed before the length check, so "1234-5678-9012-3456" counts
                    // as 16 characters; other separators stay and count toward the length.
                    data.cardNumber = host.editCardnum.getText().toString();

                    //Removing '-'s from CN
                    data.cardNumber = data.cardNumber.replaceAll("-", "");

                    // Accepted card number lengths are 13, 16 and 19 digits
                    if (data.cardNumber.length() != 13 && data.cardNumber.length() != 16 && data.cardNumber.length() != 19) {
                        UiUtils.showLongToast(host.getActivity(), host.getActivity()
                                .getString(R.string.error_card_num_bad));
                        data = null;
                    }
                    // Validate the card number.
                    else if (!com.meltelix.wibmo.core.LuhnValidator.isValidLuhn(data.cardNumber)) {
                        UiUtils.showLongToast(host.getActivity(), host.getActivity()
                                .getString(R.string.error_card_num_bad));
                        data = null;
                    }
                    else {

                        data.nameOnCard = host.nocEditText.getText().toString();

                        // Name on card only needs two or more characters.
                        if (data.nameOnCard.length() < 2) {
                            UiUtils.showLongToast(host.getActivity(),
                                    host.getActivity().getString(
                                            R.string.error_card_nuc_bad));
                            data = null;
                        }

                        else {

                            data.expiryMonth = host.expMM.getText().toString();

                            // Month must be exactly two characters, so "03" passes and "3" fails.
                            if (data.expiryMonth.length() != 2) {
                                UiUtils.showLongToast(host.getActivity(),
                                        host.getActivity().getString(
                                                R.string.error_card_exp_bad));
                                data = null;
                            } else {

                                data.expiryYear = host.expYYYY.getText().toString();

                                // Year must be exactly four characters, so a two-character year
                                // such as "30" fails here.
                                if (data.expiryYear.length() != 4) {
                                    UiUtils.showLongToast(host.getActivity(), host.getActivity()
                                            .getString(R.string.error_card_exp_bad));
                                    data = null;
                                } else {

                                    // Reject past expiry years, invalid months and expired months of the current year
                                    if(Integer.parseInt(data.expiryYear)< Calendar.getInstance().get(Calendar.YEAR) ||
                                            Integer.parseInt(data.expiryMonth)> 12 || Integer.parseInt(data.expiryMonth)< 1) {
                                        // A year before the current one, or a month outside 1 to
                                        // 12, fails here. Calendar.MONTH is zero-based, so the
                                        // else branch rejects current-year months before the
                                        // present one: in March it returns 2, so 01 and 02 fail
                                        // and 03 passes.
                                        UiUtils.showLongToast(host.getActivity(), host.getActivity()
                                                .getString(R.string.error_card_exp_bad));data = null;
                                    }
                                    else if (Integer.parseInt(data.expiryYear)== Calendar.getInstance()
                                            .get(Calendar.YEAR) &&
                                            Integer.parseInt(data.expiryMonth)<= Calendar.getInstance().get(Calendar.MONTH))
                                    {UiUtils.showLongToast(host.getActivity(), host.getActivity()
                                            .getString(R.string.error_card_exp_bad));data = null;}


                                }
                            }


                        }
                    }}

                // Only a fully validated card gets here; cardData and activity are final so that
                // the callbacks can capture them.
                if (data != null) {
                    final QCOCardData cardData = data;

                    final Activity activity = host.getActivity();

                    // When the guard refuses, this click only hides the keyboard; no second save
                    // request is made.
                    if (host.doubleClickGuard.check(host.getActivity())) {
                        // CardRepository.addCard runs inside this OnSubscribe on the Schedulers.io
                        // thread set below. Success emits true, and any Throwable is sent to
                        // onError.
                        Observable<Boolean> observable = Observable
                                .create(new Observable.OnSubscribe<Boolean>() {
                                    @Override
                                    public void call(Subscriber<? super Boolean> subscriber) {
                                        try {
                                            CardRepository.addCard(
                                                    host.getActivity(),
                                                    cardData);
                                            subscriber.onNext(new Boolean(true));
                                        } catch (Throwable ex) {
                                            subscriber.onError(ex);
                                        } finally {
                                            subscriber.onCompleted();
                                        }
                                    }
                                });

                        // Shown before subscribing and hidden again in both onNext and onError.
                        host.showWait(true);

                        // observeOn(mainThread) makes the callbacks run on the UI thread, since
                        // they update views and finish the activity.
                        Subscription subscription = observable
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(new Observer<Boolean>() {

                                    @Override
                                    public void onCompleted() {
                                    }

                                    @Override
                                    public void onError(Throwable e) {
                                        // The finally block resets the guard even if hiding the
                                        // wait indicator or handling the error throws, so the user
                                        // can retry.
                                        try {
                                            host.showWait(false);
                                            UiUtils.handleError(activity, e, true);
                                        } finally {
                                            host.doubleClickGuard.reset();
                                        }
                                    }

                                    @Override
                                    public void onNext(Boolean t) {
                                        try {
                                            host.showWait(false);
                                            UiUtils.showLongToast(host.getActivity(), host.getString(R.string.label_card_added_successfully));
                                            // The alias, number and expiry fields are cleared,
                                            // then an intent with no extras is returned with
                                            // RESULT_OK, so the caller learns only that a card was
                                            // added.
                                            host.aliasName.getText().clear();
                                            host.editCardnum.getText().clear();
                                            host.expMM.getText().clear();
                                            host.expYYYY.getText().clear();
                                            Intent intent = new Intent();
                                            host.setResult(Activity.RESULT_OK, intent);
                                            host.finish();
                                        } finally {
                                            host.doubleClickGuard.reset();
                                        }
                                    }

                                });

                        // The subscription is added to compositeSubscription, a field the base
                        // activity provides.
                        host.compositeSubscription.add(subscription);
                    }
                }
                //to hide the keyboard
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            // Runs on every click, whether validation failed, the guard refused or the save
            // started.
            imm.hideSoftInputFromWindow(AddCardActivityV2A2.this.getCurrentFocus().getWindowToken(), 0);
            }
        });

        mainScanCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final AddCardActivityV2A2 host = AddCardActivityV2A2.this;
                // With no camera permission, the request uses code 16, either directly or after
                // the rationale alert. With permission granted, the scanner starts only when
                // CardIOActivity reports the device can read cards; otherwise the tap does
                // nothing.
                if (ActivityCompat.checkSelfPermission(host.getActivity(), Manifest.permission.CAMERA
                ) != PackageManager.PERMISSION_GRANTED) {
                    // The permission has not been granted.
                    // Request the permission.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(host.getActivity(), Manifest.permission.CAMERA)) {

                        // The request is made only from the alert's runnable, so it follows the
                        // rationale the user has been shown.
                        UiUtils.showAlert(host.getActivity(), host.getString(R.string.camera_scan_card_permission_rationale), new Runnable() {

                            @Override
                            public void run() {
                                ActivityCompat.requestPermissions(host.getActivity(),
                                        new String[]{Manifest.permission.CAMERA},
                                        16);
                            }
                        });
                    } else {
                        // Camera permission need has never been asked for yet, or asked
                        // before but the user asked the system to never ask again.
                        ActivityCompat.requestPermissions(host.getActivity(),
                                new String[]{Manifest.permission.CAMERA},
                                16);
                    }
                } else if (CardIOActivity.canReadCardWithCamera()) {
                    // The camera permission has been granted and the device supports
                    // card scan, so launch the card scanner.
                    host.scanCard();
                }
            }
        });

        //Set font family
        UiUtils.styleButton(getActivity(), btnAddCard);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any result that carries the scan extra is handled, whatever its requestCode or
        // resultCode.
        if (data != null && data.hasExtra("io.card.payment.scanResult")) {
            CreditCard card = data.getParcelableExtra("io.card.payment.scanResult");

            if ( (card != null) && (editCardnum != null) ) {
                editCardnum.setText(card.cardNumber);
                if (card.isExpiryValid()) {

                    // The month is padded to the two characters the save check expects: 7 becomes
                    // "07" and 12 stays "12". The year is written as returned.
                    if (card.expiryMonth > 9) {
                        expMM.setText(card.expiryMonth + "");
                    } else {
                        expMM.setText("0" + card.expiryMonth);
                    }
                    expYYYY.setText(card.expiryYear + "");
                }
                // Consume the scan result so it is handled only once.
                data.removeExtra("io.card.payment.scanResult");
            }
        }
    }

    /**
     * Starts the scanner with request code 11; onActivityResult recognises the outcome by its
     * scan-result extra rather than by this code.
     */
    public final void scanCard() {
        CardScanHelper.startCardScan(getActivity(),
                11);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Code 16 matches the requests made from the scan button. A single granted result starts
        // the scanner; a denial or an empty result shows the missing-permission alert. Other codes
        // go to the base class.
        if (requestCode == 16) {
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                scanCard();
            } else {
                UiUtils.showAlert(this.activity,
                        this.getString(R.string.camera_scan_card_permission_missing_msg));
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }


}
