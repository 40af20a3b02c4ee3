/*
 * Collects a new card's details and an amount, checks them, and sends a wallet load-money request
 * off the main thread. A click on btnAddMoney runs extractCardData, picks a group id from the card
 * type, parses the amount, then wraps WalletFundService.loadMoney in an Observable that runs on
 * the IO scheduler and reports back on the main thread. The response opens a detail or a status
 * screen, both with request code 100, and onActivityResult then closes this screen with that
 * child's result code. The scan icon asks for camera permission and starts a scan, whose result
 * also arrives through onActivityResult and fills the card fields. Every request subscription goes
 * into one CompositeSubscription, which onDestroy unsubscribes.
 */
package com.meltelix.wibmo.wallet.loadmoney;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.meltelix.wibmo.core.CardNetwork;
import com.meltelix.wibmo.core.LuhnValidator;
import com.meltelix.wibmo.core.ServiceApiClient;
import com.meltelix.wibmo.core.UserSession;
import com.meltelix.wibmo.core.android.UiUtils;
import com.meltelix.wibmo.core.android.base.WibmoLoggedinNonTopLevelActivity;
import com.meltelix.wibmo.core.android.qco.QCOCardData;
import com.meltelix.wibmo.core.android.ui.OverlayHelper;
import com.meltelix.wibmo.core.android.util.CardScanHelper;
import com.meltelix.wibmo.core.android.util.PermissionUtils;
import com.meltelix.wibmo.core.pojo.LoadMoneyReqV2;
import com.meltelix.wibmo.core.pojo.LoadMoneyRes;
import com.meltelix.wibmo.hdfc.R;
import com.meltelix.wibmo.wallet.WalletFundService;

import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;

import java.io.Serializable;
import java.util.Calendar;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class LoadMoneyNewCardActivityV2A2 extends WibmoLoggedinNonTopLevelActivity {
    /**
     * Card built on the latest click; it is null when any field failed its check, and then no
     * request is made.
     */
    private QCOCardData cardData;
    /**
     * Created in the constructor so it exists before any click; it collects each request
     * subscription so onDestroy can cancel them all at once.
     */
    private CompositeSubscription subscriptions;
    /**
     * Set by ServiceApiClient.parseAmount on each click; only a value above zero is sent.
     */
    private double amount;
    private String amountText;
    /**
     * When true, extractCardData neither reads nor checks the alias field, and aliasName is not
     * set by this class.
     */
    boolean skipAlias;
    /**
     * These view fields are filled by ButterKnife.bind through the generated binding class; they
     * are null before that call and after unbind.
     */
    @BindView(R.id.edit_alias)
    EditText aliasName;
    @BindView(R.id.scan_card_1)
    ImageView mainScanCard;
    @BindView(R.id.edit_cardnum)
    EditText editCardnum;
    @BindView(R.id.edit_exp_mm)
    EditText expMM;
    @BindView(R.id.edit_exp_yyyy)
    EditText expYYYY;
    @BindView(R.id.edit_name_on_card)
    EditText nocEditText;
    @BindView(R.id.checkBox_save_to_faev)
    CheckBox checkBoxIsFave;
    @BindView(R.id.continue_btn)
    Button btnAddMoney;
    @BindView(R.id.edit_amount)
    EditText amountEditText;
    public LoadMoneyNewCardActivityV2A2() {
        subscriptions = new CompositeSubscription();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        doOnCreatePreChecks();

        setContentView(R.layout.fragment_loadmoney_newv2a2);


        doOnCreatePostChecks();
        // Kept as a final local so the anonymous listeners and the Observer can reach this
        // activity's private fields and methods.
        final LoadMoneyNewCardActivityV2A2 screen = this;

        initCustomActionBar(false, true);
        // Must run before any listener is attached, since expMM, btnAddMoney and the other views
        // are null until then.
        ButterKnife.bind(screen);
        //--------Auto focus the year edittext once the month has two digits------
        expMM.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Also fires whenever an edit leaves exactly two characters, for example typing
                // "0" then "7" moves focus to the year after "07".
                if (editable.length() == 2) {
                    expYYYY.requestFocus();
                }
            }
        });
        btnAddMoney.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // Returns null after showing its own toast when any field fails, so the block
                // below is skipped and no amount error is shown as well.
                screen.cardData = extractCardData();
                amountText = amountEditText.getText().toString();
                // Starts as invalid and is cleared only after a positive parsed amount, so an
                // empty field, zero, a negative value or a parse failure all end in the amount
                // toast below.
                int invalidAmount = 1;
                if (cardData != null) {
                    String sf_gp_id = null;
                    final LoadMoneyReqV2 v = new LoadMoneyReqV2();
                    v.setAlias(cardData.aliasName);
                    v.setChName(cardData.nameOnCard);
                    if (checkBoxIsFave.isChecked()) {
                        v.setIsSaveToFav(true);
                    } else {
                        v.setIsSaveToFav(false);
                    }
                    // expiry is sent as year followed by month
                    v.setExpiry(cardData.expiryYear + cardData.expiryMonth);
                    v.setPan(cardData.cardNumber);
                    // No CVV is collected on this screen, so an empty string is sent.
                    v.setCvv2("");
                    // A null type means the number matched no supported network: the user gets a
                    // toast and no request or amount check follows.
                    String cardType = CardNetwork.getCardType(cardData.cardNumber);
                    if (cardType == null) {
                        UiUtils.showErrorToast(activity, getString(R.string.error_card_type_not_supported));
                    } else {
                        // Only these two type keys set a group id; any other non-null type leaves
                        // sf_gp_id null, and the request still goes out with that null id.
                        if (cardType.equals("w.ds.pt.card_visa")) {
                            sf_gp_id = getResources().getString(R.string.sf_gp_id_for_visa_card);

                        } else if (cardType.equals("w.ds.pt.card_mastercard")) {
                            sf_gp_id = getResources().getString(R.string.sf_gp_id_for_master_card);
                        }

                        if (!amountText.equals("")) {
                            try {
                                // A NumberFormatException from parsing is caught below and shown
                                // as the amount error; a parsed 100.0 would be sent as "100.0" by
                                // String.valueOf.
                                amount = ServiceApiClient.parseAmount(amountText);
                                if (amount > 0) {
                                    v.setAmount(String.valueOf(amount));
                                    invalidAmount = 0;

                                    // Copied to a final local so the anonymous OnSubscribe and
                                    // Observer can capture it.
                                    final String gpId = sf_gp_id;
                                    // Any Throwable from loadMoney goes to onError instead of
                                    // escaping, and the finally block signals completion in both
                                    // the success and the error case.
                                    Observable<LoadMoneyRes> observable = Observable.create(new Observable.OnSubscribe<LoadMoneyRes>() {
                                        @Override
                                        public void call(Subscriber<? super LoadMoneyRes> subscriber) {

                                            try {
                                                // Blocking call that runs on the IO thread because
                                                // of subscribeOn below; the second argument is
                                                // passed as null.
                                                LoadMoneyRes result = WalletFundService.loadMoney(screen.getActivity(), null, gpId, v);
                                                subscriber.onNext(result);
                                            } catch (Throwable t) {
                                                subscriber.onError(t);
                                            } finally {
                                                subscriber.onCompleted();
                                            }
                                        }
                                    });
                                    // The wait indicator goes on before subscribing; onNext and
                                    // onError each turn it off, while onCompleted does nothing.
                                    screen.showWait(true);
                                    // subscribeOn moves the blocking call off the main thread, and
                                    // observeOn brings the results back so the handlers can touch
                                    // views and start activities.
                                    Subscription subscription = observable.subscribeOn(Schedulers.io())
                                            .observeOn(AndroidSchedulers.mainThread())
                                            .subscribe(new Observer<LoadMoneyRes>() {
                                                public void onCompleted() {
                                                    ;
                                                }

                                                public void onError(Throwable error) {
                                                    screen.showWait(false);
                                                    // The Runnable passed here finishes this screen if
                                                    // handleError runs it.
                                                    UiUtils.handleError(screen.getActivity(), error, false, true, true, new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            screen.getActivity().finish();
                                                        }
                                                    });
                                                }

                                                public void onNext(LoadMoneyRes loadMoneyRes) {
                                                    screen.showWait(false);
                                                    // A null response only hides the wait indicator and
                                                    // leaves the user on this screen.
                                                    if (loadMoneyRes != null) {
                                                        // For action 1 or 2 the detail screen gets the
                                                        // response's input list and the group id; any other
                                                        // action opens the status screen with the whole
                                                        // response.
                                                        if (loadMoneyRes.getAction() == 2 || loadMoneyRes.getAction() == 1) {
                                                            Intent in = new Intent(screen.getActivity(), LoadMoneyDetailActivityV2.class);

                                                            in.putExtra("inputList", (Serializable) loadMoneyRes.getInputList());
                                                            in.putExtra("sfGpId", gpId);
                                                            // Request code 100 makes onActivityResult pass this
                                                            // child's result code on and finish this screen.
                                                            screen.getActivity().startActivityForResult(in, 100);
                                                            UiUtils.showLongToast(screen.getActivity(), screen.getString(R.string.label_pls_provide_additional_input));
                                                        } else {
                                                            Intent in = new Intent(screen.getActivity(), LoadMoneyStatusActivity.class);
                                                            in.putExtra("wibmo.wallet.loadmoney.LoadMoneyRes", loadMoneyRes);
                                                            screen.getActivity().startActivityForResult(in, 100);
                                                        }
                                                    }
                                                }
                                            });

                                    // Kept so onDestroy can unsubscribe, after which the Observer
                                    // is no longer called for this screen.
                                    subscriptions.add(subscription);

                                } else {
                                    invalidAmount = 1;
                                }
                            } catch (NumberFormatException e) {
                                invalidAmount = 1;
                            }
                        }

                        if (invalidAmount == 1) {
                            UiUtils.showLongToast(getActivity(), getActivity().getString(R.string.error_amount_valid));
                        }
                    }
                }
            }
        });

        UiUtils.styleButton(getActivity(), btnAddMoney);

        mainScanCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // check camera permissions.
                int status = ActivityCompat.checkSelfPermission(getActivity(),
                        Manifest.permission.CAMERA);
                // Request code 11 starts the scan; its result is picked up in onActivityResult by
                // the scan extra, not by this code.
                switch (status) {
                    case PackageManager.PERMISSION_GRANTED:
                        // When the device cannot read cards with the camera, the tap does nothing.
                        if (CardIOActivity.canReadCardWithCamera()) {
                            CardScanHelper.startScan(getActivity(), 11);
                        }
                        break;

                    default:
                        // Both branches request CAMERA with request code 16; the rationale dialog
                        // is shown first only when Android says one should be shown.
                        if (ActivityCompat.shouldShowRequestPermissionRationale(
                                getActivity(),
                                Manifest.permission.CAMERA)) {
                            PermissionUtils.showDialogThen(getActivity(),
                                    getString(R.string.camera_scan_card_permission_rationale),
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            ActivityCompat.requestPermissions(
                                                    getActivity(),
                                                    new String[]{Manifest.permission.CAMERA},
                                                    16);

                                        }
                                    }
                            );
                        } else {
                            ActivityCompat.requestPermissions(
                                    getActivity(),
                                    new String[]{Manifest.permission.CAMERA},
                                    16);
                        }


                }
            }
        });

        // The name field is prefilled with the session user's full name; the user can edit it, and
        // extractCardData still checks its length.
        String fullName = UserSession.getFullName(getActivity());
        nocEditText.setText(fullName);

        doHouseKeeping();

        OverlayHelper.showOverlay(getActivity(), R.layout.coach_mark_view_addcard_v2);
    }

    /**
     * Reads and checks fields in a fixed order (alias, number, name, month, year, then the expiry
     * date), stopping at the first failure with a toast and a null return, so each click shows at
     * most one error.
     */
    private QCOCardData extractCardData() {
        QCOCardData cardData = new QCOCardData();
        if (!skipAlias) {
            cardData.aliasName = aliasName.getText().toString();
            if (cardData.aliasName.length() < 2) {
                UiUtils.showLongToast(getActivity(), getActivity().getString(R.string.error_alias_missing));
                return null;
            }
        }


        cardData.cardNumber = editCardnum.getText().toString();

        // Dashes are removed before the length and Luhn checks, so "1234-5678-9012-3456" becomes
        // sixteen digits; spaces and other characters are kept.
        cardData.cardNumber = cardData.cardNumber.replaceAll("-", "");
        // Only 13, 16 or 19 characters pass, so a 15-character number is rejected here.
        if (!(cardData.cardNumber.length() == 13 || cardData.cardNumber.length() == 16 || cardData.cardNumber.length() == 19)) {
            UiUtils.showLongToast(getActivity(), getActivity().getString(R.string.error_card_num_bad));
            return null;
        }

        // The Luhn checksum rejects numbers of a valid length whose digits fail that checksum.
        if (!LuhnValidator.isValidLuhn(cardData.cardNumber)) {
            UiUtils.showLongToast(getActivity(), getActivity().getString(R.string.error_card_num_bad));
            return null;
        }

        cardData.nameOnCard = nocEditText.getText().toString();
        if (cardData.nameOnCard.length() < 2) {
            UiUtils.showLongToast(getActivity(), getActivity().getString(R.string.error_card_nuc_bad));
            return null;
        }

        cardData.expiryMonth = expMM.getText().toString();
        // Exactly two characters are required, so "7" fails and "07" passes; the value range is
        // checked further down.
        if (cardData.expiryMonth.length() != 2) {
            UiUtils.showLongToast(getActivity(), getActivity().getString(R.string.error_card_exp_bad));
            return null;
        }

        cardData.expiryYear = expYYYY.getText().toString();
        if (cardData.expiryYear.length() != 4) {
            UiUtils.showLongToast(getActivity(), getActivity().getString(R.string.error_card_exp_bad));
            return null;
        }

        // A year before the current one, or a month outside 1 to 12, is rejected.
        if (((Integer.parseInt(cardData.expiryYear) < Calendar.getInstance().get(Calendar.YEAR)) || (Integer.parseInt(cardData.expiryMonth) > 12) || (Integer.parseInt(cardData.expiryMonth) < 1))) {

            UiUtils.showLongToast(getActivity(), getActivity().getString(R.string.error_card_exp_bad));
            return null;
        } else if ((Integer.parseInt(cardData.expiryYear) == Calendar.getInstance().get(Calendar.YEAR)) && (Integer.parseInt(cardData.expiryMonth) <= Calendar.getInstance().get(Calendar.MONTH))) {
                UiUtils.showLongToast(getActivity(), getActivity().getString(R.string.error_card_exp_bad));
                return null;
            }
            return cardData;
    }

    /**
     * Unsubscribing stops pending handlers from touching the views of a destroyed screen; in
     * RxJava a subscription added to the composite after this is unsubscribed at once.
     */
    @Override
    public void onDestroy() {
        subscriptions.unsubscribe();
        super.onDestroy();
    }

    /**
     * Handles two flows: a scan result, found by the presence of its extra whatever the request
     * code, and request code 100 from the detail or status screen.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data != null && data.hasExtra(CardIOActivity.EXTRA_SCAN_RESULT)) {
            CreditCard s = data.getParcelableExtra(CardIOActivity.EXTRA_SCAN_RESULT);
            if (s == null) {
                return;
            }
            editCardnum.setText(s.cardNumber);
            if (s.isExpiryValid()) {
                // Single-digit months are zero-padded to the two characters extractCardData
                // requires, so 7 becomes "07" and 12 stays "12"; setting two characters also fires
                // the watcher that focuses the year.
                if (s.expiryMonth > 9) {
                    expMM.setText(s.expiryMonth + "");
                } else {
                    expMM.setText("0" + s.expiryMonth);
                }
                // The year is set only when the scan reports a valid expiry; otherwise both expiry
                // fields keep what the user typed.
                expYYYY.setText(s.expiryYear + "");
            }
            // The scan extra is removed from this Intent once its values have been applied.
            data.removeExtra(CardIOActivity.EXTRA_SCAN_RESULT);
        }

        // The child's result code is passed on unchanged and this screen closes, returning to
        // whatever started it.
        if (requestCode == 100) {
            setResult(resultCode);
            finish();
        }
    }
}
