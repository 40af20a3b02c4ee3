/*
 * Collects a new card's alias, number, expiry and name on card, and either hands the card back to
 * the calling activity or submits a load-money request with it. The continue button checks the
 * fields in order and stops at the first failure with a toast. If the host intent asks for card
 * selection, the card details go onto that intent as the activity's result and the activity
 * finishes. Otherwise WalletFundService.loadMoney runs on an IO thread, and its response opens a
 * detail or a status screen with request code 100. The scan icon gets camera permission and starts
 * a scan whose result fills the number and expiry fields in onActivityResult. The host activity
 * must implement WaitView, because it is cast to that type when the view is created.
 */
package com.meltelix.wibmo.wallet.loadmoney;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.meltelix.wibmo.core.CardNetwork;
import com.meltelix.wibmo.core.LuhnValidator;
import com.meltelix.wibmo.core.UserSession;
import com.meltelix.wibmo.core.android.RemoteConfigFlags;
import com.meltelix.wibmo.core.android.UiUtils;
import com.meltelix.wibmo.core.android.WaitView;
import com.meltelix.wibmo.core.android.qco.QCOCardData;
import com.meltelix.wibmo.core.android.util.CardScanHelper;
import com.meltelix.wibmo.core.android.util.PermissionUtils;
import com.meltelix.wibmo.core.pojo.LoadMoneyReqV2;
import com.meltelix.wibmo.core.pojo.LoadMoneyRes;
import com.meltelix.wibmo.hdfc.R;
import com.meltelix.wibmo.setting.pref.AppPreferenceUtils;
import com.meltelix.wibmo.sdk.inapp.pojo.CardInfo;
import com.meltelix.wibmo.util.PreventDoubleClick;
import com.meltelix.wibmo.wallet.WalletFundService;
import com.meltelix.wibmo.wallet.cards.CardActionListener;

import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;

import java.io.Serializable;
import java.util.Calendar;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

/**
 * This fragment is used to enter the new credit card details..
 */

public class LoadMoneyNewCardFragmentV2 extends Fragment {

    /**
     * Spinner control taken from the host activity in onCreateView when still null, and cleared in
     * onDetach, so every use checks it for null first.
     */
    WaitView progressListener;
    CardActionListener cardManager;

    /**
     * Sent as the request amount through String.valueOf, so 500.0 goes out as "500.0".
     */
    double amount;
    /**
     * While false, an alias of at least two characters is required before any other field is
     * checked.
     */
    boolean aliasOptional;

    @BindView(R.id.continue_btn) Button btnAddMoney;

    @BindView(R.id.scan_card_1) ImageView mainScanCard;

    @BindView(R.id.edit_alias) EditText aliasName;
    @BindView(R.id.edit_cardnum) EditText editCardnum;
    @BindView(R.id.edit_exp_mm) EditText expMM;
    @BindView(R.id.edit_exp_yyyy) EditText expYYYY;
    @BindView(R.id.edit_name_on_card) EditText nocEditText;
    @BindView(R.id.main_notice_value) TextView noteTxt;

    /**
     * Last card that passed every check, or null after a failed attempt; the async request
     * callback reads it, not the fields on screen.
     */
    private QCOCardData cardData;
    /**
     * Read from the host intent's "reqForCardSel" extra and stays false when the intent has no
     * extras; it picks the button label and what a valid card is used for.
     */
    private boolean cardSelectionRequested;

    private View rootView = null;
    boolean readyToPay = true;
    /**
     * Shared by every load attempt, so a new request can start only after the guard is reset,
     * which happens 10 seconds after a response or error arrives.
     */
    final PreventDoubleClick doubleClickGuard = new PreventDoubleClick();
    /**
     * Holds each running load request so onDestroy can cancel any that have not finished.
     */
    private CompositeSubscription subscriptions = new CompositeSubscription();


    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // The fragment survives a configuration change, so an earlier rootView may still sit
        // inside a parent; it is detached before a fresh layout is inflated and bound.
        setRetainInstance(true);
        if (rootView != null) {
            ViewGroup parent = (ViewGroup)rootView.getParent();
                if (parent != null)
                    parent.removeView(rootView);
        }

        rootView = inflater.inflate(R.layout.fragment_add_money_new_card_v2, container, false);
        ButterKnife.bind(this, rootView);
        final String note;
        // The supported-cards note names RuPay only when the remote flag allows it, and otherwise
        // the placeholder is filled with an empty string.
        if (RemoteConfigFlags.isRupayCardEnabled()) {
            note = String.format(getString(R.string.cards_supported_note), getString(R.string.label_rupay_with_slash));
        } else {
            note = String.format(getString(R.string.cards_supported_note), "");
        }
        if (note != null){
            noteTxt.setText(note);
        }

        // Moves focus to the year as soon as two month digits are typed.
        expMM.addTextChangedListener(new TextWatcher() {
            public final void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public final void onTextChanged(CharSequence s, int start, int before, int count) {}
            public final void afterTextChanged(Editable editable) {
                if (editable.length() == 2) {
                    expYYYY.requestFocus();
                }
            }
        });

        // Moves focus to the name on card as soon as four year digits are typed.
        expYYYY.addTextChangedListener(new TextWatcher() {
            public final void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public final void onTextChanged(CharSequence s, int start, int before, int count) {}
            public final void afterTextChanged(Editable editable) {
                if (editable.length() == 4) {
                    nocEditText.requestFocus();
                }
            }
        });

        // The host activity's intent is read here, and the same intent object is later filled in
        // as the result in selection mode.
        final Bundle extras = getActivity().getIntent().getExtras();

        if (extras != null) {
            cardSelectionRequested = extras.getBoolean("reqForCardSel", false);
            if (cardSelectionRequested) {
                btnAddMoney.setText(getString(R.string.label_pay));
            } else {
                btnAddMoney.setText(getString(R.string.label_add_money));
            }
        }

        // When the preference is on, taps are ignored while another window covers the button.
        btnAddMoney.setFilterTouchesWhenObscured(AppPreferenceUtils.isPreventTapjackingEnabled(getContext()));
        btnAddMoney.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View v) {
                // The checks run in a fixed order and each one runs only while validationDone is
                // still true, so only the first failing field produces a toast.
                QCOCardData cData = new QCOCardData();
                boolean validationDone = true;
                if (!aliasOptional) {
                    cData.aliasName = aliasName.getText().toString();
                    if (cData.aliasName.length() < 2) {
                        UiUtils.showLongToast(getActivity(),getActivity().getString(R.string.error_alias_missing));
                        validationDone = false;
                    }
                }
                if (validationDone) {
                    cData.cardNumber = editCardnum.getText().toString();
                    // Dashes are removed before the length and Luhn checks, so
                    // "4111-1111-1111-1111" becomes 16 digits.
                    cData.cardNumber = cData.cardNumber.replaceAll("-", "");
                    // Only 13, 16 or 19 digits are accepted; a wrong length and a failed Luhn
                    // checksum show the same message.
                    if (cData.cardNumber.length() != 13 && cData.cardNumber.length() != 16 && cData.cardNumber.length() != 19){
                        UiUtils.showLongToast(getActivity(),getActivity().getString(R.string.error_card_num_bad));
                        validationDone = false;
                    } else if (!LuhnValidator.isValidLuhn(cData.cardNumber)){
                        UiUtils.showLongToast(getActivity(),getActivity().getString(R.string.error_card_num_bad));
                        validationDone = false;
                    }
                }
                if (validationDone) {
                    cData.nameOnCard = nocEditText.getText().toString();
                    if (cData.nameOnCard.length() < 2){
                        UiUtils.showLongToast(getActivity(),getActivity().getString(R.string.error_card_nuc_bad));
                        validationDone = false;
                    }
                }
                if (validationDone) {
                    cData.expiryMonth = expMM.getText().toString();
                    if (cData.expiryMonth.length() != 2)  {
                        UiUtils.showLongToast(getActivity(),getActivity().getString(R.string.error_card_exp_bad));
                        validationDone = false;
                    }
                }
                if (validationDone) {
                    cData.expiryYear = expYYYY.getText().toString();
                    if (cData.expiryYear.length() != 4) {
                        UiUtils.showLongToast(getActivity(),getActivity().getString(R.string.error_card_exp_bad));
                        validationDone = false;
                    }
                }
                if (validationDone) {
                    // The year must not be before the current year and the month must be 1 to 12;
                    // Integer.parseInt is safe only if the two length checks above passed.
                    if (Integer.parseInt(cData.expiryYear) >= Calendar.getInstance().get(Calendar.YEAR) && Integer.parseInt(cData.expiryMonth) <= 12 && Integer.parseInt(cData.expiryMonth) >= 1) {
                        // Calendar.MONTH counts from zero, so in March it gives 2 and months 01
                        // and 02 of this year are rejected while 03 is still accepted.
                        if (Integer.parseInt(cData.expiryYear) == Calendar.getInstance().get(Calendar.YEAR) && Integer.parseInt(cData.expiryMonth) <= Calendar.getInstance().get(Calendar.MONTH)) {
                            UiUtils.showLongToast(getActivity(),getActivity().getString(R.string.error_card_exp_bad));
                            validationDone = false;
                        }
                    } else {
                        UiUtils.showLongToast(getActivity(),getActivity().getString(R.string.error_card_exp_bad));
                        validationDone = false;
                    }
                }

                // A failed attempt clears any card saved by an earlier successful attempt.
                cardData = validationDone ? cData : null;

                if (cardData != null) {
                    // Selection mode does not call the server; the card goes back as a CardInfo
                    // along with its network type and onUs flag.
                    if (cardSelectionRequested) {
                        Intent i = getActivity().getIntent();
                        final CardInfo cardInfo = new CardInfo();
                        cardInfo.setCardnumber(cardData.cardNumber);
                        cardInfo.setNameOnCard(cardData.nameOnCard);
                        cardInfo.setExpiryMM(cardData.expiryMonth);
                        cardInfo.setExpiryYYYY(cardData.expiryYear);

                        i.putExtra("cardInfo", cardInfo);
                        // The network type is taken from bin when it is set, and otherwise from
                        // the full card number.
                        i.putExtra("cardType", CardNetwork.getCardType(cardData.bin != null ? cardData.bin : cardData.cardNumber));

                        i.putExtra("onUs", cardData.onUs);
                        getActivity().setResult(Activity.RESULT_OK, i);
                        getActivity().finish();
                    } else {
                        // The callback is built and then run right away, below, in the same click.
                        final com.meltelix.wibmo.core.android.util.Callback2 continueCallback = new com.meltelix.wibmo.core.android.util.Callback2() {
                            public final void onComplete() {
                                String sfGpId = null;
                                final LoadMoneyReqV2 loadMoneyReq;
                                loadMoneyReq = new LoadMoneyReqV2();
                                loadMoneyReq.setAlias(cardData.aliasName);
                                loadMoneyReq.setAmount(String.valueOf(amount));
                                loadMoneyReq.setChName(cardData.nameOnCard);
                                loadMoneyReq.setIsSaveToFav(true);
                                // Expiry is sent as year then month, so 2027 and 05 become
                                // "202705".
                                loadMoneyReq.setExpiry(cardData.expiryYear + cardData.expiryMonth);
                                loadMoneyReq.setPan(cardData.cardNumber);
                                // No CVV is taken on this screen, so the request always carries
                                // null for it.
                                loadMoneyReq.setCvv2(null);

                                // A card whose network type cannot be found gets an error toast
                                // and no request.
                                final String cardType = CardNetwork.getCardType(cardData.cardNumber);
                                if (cardType == null) {
                                    UiUtils.showErrorToast(getContext(),getString(R.string.error_card_type_not_supported));
                                } else {
                                    // Only the Visa and Mastercard types select an sfGpId
                                    // resource; for any other supported type, sfGpId stays null
                                    // and is sent that way.
                                    if (cardType.equals("w.ds.pt.card_visa")) {
                                        sfGpId = getResources().getString(R.string.sf_gp_id_for_visa_card);
                                    } else if (cardType.equals("w.ds.pt.card_mastercard")) {
                                        sfGpId = getResources().getString(R.string.sf_gp_id_for_master_card);
                                    }
                                    final String finalSfGpId = sfGpId;
                                    // When the guard refuses, the click is dropped with no message
                                    // and no request.
                                    if (doubleClickGuard.check(getActivity())) {
                                        // load money with the new card; the response decides the next screen
                                        Observable<LoadMoneyRes> loadMoney = Observable.create(new Observable.OnSubscribe<LoadMoneyRes>() {
                                            @Override
                                            public final void call(Subscriber<? super LoadMoneyRes> subscriber) {
                                                // Runs on the IO scheduler; any Throwable from the
                                                // service call reaches the observer's onError on the
                                                // main thread.
                                                try {
                                                    final LoadMoneyRes loadMoneyRes = WalletFundService.loadMoney(getActivity(), null, finalSfGpId, loadMoneyReq);
                                                    subscriber.onNext(loadMoneyRes);
                                                } catch (Throwable e) {
                                                    subscriber.onError(e);
                                                } finally {
                                                    subscriber.onCompleted();
                                                }
                                            }
                                        });
                                        // The spinner is shown before subscribing and hidden in
                                        // both onNext and onError.
                                        if (progressListener != null) {
                                            progressListener.showWait(true);
                                        }
                                        subscriptions.add(loadMoney.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<LoadMoneyRes>() {
                                            @Override
                                            public final void onCompleted() {
                                            }

                                            @Override
                                            public final void onError(Throwable e) {
                                                // The error handler is given a runnable that
                                                // finishes the activity, and the finally block still
                                                // schedules the guard reset.
                                                try {
                                                    if (progressListener != null) {
                                                        progressListener.showWait(false);
                                                    }
                                                    UiUtils.handleError(getActivity(), e, false, true, true, new Runnable() {
                                                        @Override
                                                        public final void run() {
                                                            getActivity().finish();
                                                        }
                                                    });
                                                } finally {
                                                    // The reset is posted 10000 ms later, so the button
                                                    // stays blocked for 10 seconds after each failure.
                                                    getActivity().runOnUiThread(new Runnable() {
                                                        public final void run() {
                                                            new Handler().postDelayed(new Runnable() {
                                                                @Override
                                                                public final void run() {
                                                                    doubleClickGuard.reset();
                                                                }
                                                            }, 10000L);
                                                        }
                                                    });
                                                }
                                            }

                                            // A null response only hides the spinner and schedules
                                            // the guard reset, and no screen is opened.
                                            public final void onNext(LoadMoneyRes loadMoneyRes) {
                                                try {
                                                    if (progressListener != null) {
                                                        progressListener.showWait(false);
                                                    }
                                                    if (loadMoneyRes != null) {
                                                        // Action 1 or 2 means the server needs more input,
                                                        // so its input list and sfGpId go to the detail
                                                        // screen; any other action goes straight to the
                                                        // status screen.
                                                        if (loadMoneyRes.getAction() == 2 || loadMoneyRes.getAction() == 1) {
                                                            Intent intent = new Intent(getActivity(), LoadMoneyDetailActivityV2.class);
                                                            intent.putExtra("inputList",(Serializable) loadMoneyRes.getInputList());
                                                            intent.putExtra("sfGpId", finalSfGpId);
                                                            getActivity().startActivityForResult(intent, 100);
                                                            UiUtils.showLongToast(getActivity(), getString(R.string.label_pls_provide_additional_input));
                                                        } else {
                                                            Intent intent = new Intent(getActivity(), LoadMoneyStatusActivity.class);
                                                            intent.putExtra("wibmo.wallet.loadmoney.LoadMoneyRes", loadMoneyRes);
                                                            getActivity().startActivityForResult(intent, 100);
                                                        }
                                                    }
                                                } catch (Exception e) {
                                                    UiUtils.handleError(getActivity(), e, false, true, true, new Runnable() {
                                                        @Override
                                                        public final void run() {
                                                            getActivity().finish();
                                                        }
                                                    });
                                                } finally {
                                                    // As in onError, the guard is reset 10 seconds after
                                                    // the response is handled.
                                                    getActivity().runOnUiThread(new Runnable() {
                                                        public final void run() {
                                                            new Handler().postDelayed(new Runnable() {
                                                                @Override
                                                                public final void run() {
                                                                    doubleClickGuard.reset();
                                                                }
                                                            }, 10000L);
                                                        }
                                                    });
                                                }
                                            }
                                        }));
                                    }
                                }
                            }
                        };
                        continueCallback.onComplete();
                    }
                }
            }
        });

        UiUtils.styleButton(getActivity(), btnAddMoney);
        // A host activity that does not implement WaitView makes this cast throw.
        if (progressListener == null) {
            progressListener = ((WaitView) getActivity());
        }

        mainScanCard.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View v) {
                // Without camera permission a tap only asks for it, with request code 16 and a
                // rationale dialog first when Android says one should be shown; the scan does not
                // start in the same tap.
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.CAMERA)) {
                        PermissionUtils.showDialogThen(getActivity(), getString(R.string.camera_scan_card_permission_rationale), new Runnable() {
                            public final void run() {
                                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA}, 16);
                            }
                        });
                    } else {
                        ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA}, 16);
                    }
                } else if (CardIOActivity.canReadCardWithCamera()) {
                    // Scanning starts only when the device can read cards with its camera;
                    // otherwise the tap does nothing.
                    startCardScan();
                }

            }
        });

        // The name on card starts as the signed-in user's full name, which the user can change.
        String fullName = UserSession.getFullName(getActivity());
        nocEditText.setText(fullName);

        // The custom cursor is applied only when the boolean resource turns it on.
        if (getResources().getBoolean(R.bool.enable_custom_cursor)) {
            UiUtils.setCursorDrawable(aliasName);
            UiUtils.setCursorDrawable(editCardnum);
            UiUtils.setCursorDrawable(expMM);
            UiUtils.setCursorDrawable(expYYYY);
            UiUtils.setCursorDrawable(nocEditText);
        }
        return rootView;
    }

    /**
     * Starts the card scanner with request code 11.
     */
    public final void startCardScan() {
        CardScanHelper.startScan(getActivity(), 11);
    }

    /**
     * Any result that carries a scan extra fills the form, whatever its request code; a request
     * code of 100 with RESULT_OK also records that the user has added a card.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data != null && data.hasExtra(CardIOActivity.EXTRA_SCAN_RESULT)) {
            CreditCard scanResult = data.getParcelableExtra(CardIOActivity.EXTRA_SCAN_RESULT);
            if (scanResult == null) {
                return;
            }

            final EditText editCardNum = editCardnum;
            if (editCardNum != null) {
               editCardNum.setText(scanResult.cardNumber);
                if (scanResult.isExpiryValid()) {
                    // Single-digit months get a leading zero, so 7 becomes "07" and passes the
                    // two-character check and the focus jump.
                    if (scanResult.expiryMonth > 9) {
                        expMM.setText(scanResult.expiryMonth + "");
                    } else {
                        expMM.setText("0" + scanResult.expiryMonth); // pad to two digits
                    }
                    // The expiry fields are filled only when the scanner reports a valid expiry;
                    // the card number is filled in either case.
                    expYYYY.setText(scanResult.expiryYear + "");
                }
                // The scan extra is removed so the same result is not applied to the form again.
                data.removeExtra(CardIOActivity.EXTRA_SCAN_RESULT);
            }
        }
        // The added-cards flag is written only when it is not already set.
        if(requestCode==100 && resultCode==Activity.RESULT_OK){
            if(!UserSession.getAddedCards(getContext())){
                UserSession.setAddedCards(getContext(), true);
            }
        }
    }


    /**
     * The spinner control is dropped so that nothing calls into an activity the fragment has left.
     */
    @Override
    public void onDetach() {
        progressListener = null;
        super.onDetach();
    }

    /**
     * Pending load requests are cancelled so their callbacks do not run after the fragment is
     * destroyed.
     */
    public void onDestroy() {
        subscriptions.unsubscribe();

        super.onDestroy();
    }
}
