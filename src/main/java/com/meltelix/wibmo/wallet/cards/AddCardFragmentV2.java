/*
 * Collects a new card (alias, number, expiry and name on card) in a retained fragment, validates
 * it, and saves it in the background. onCreateView picks one of two layouts, binds the views with
 * ButterKnife, and wires focus auto-advance and the add button. It then calls setupViews for alias
 * visibility, the supported-cards note and the scan button. A tap on the add button runs
 * buildCardData, which shows a toast and returns null at the first failing check. A valid card
 * goes to saveCard, which runs CardRepository.addCard on the io scheduler and handles the result
 * on the main thread.
 */
package com.meltelix.wibmo.wallet.cards;

import rx.schedulers.Schedulers;
import rx.android.schedulers.AndroidSchedulers;
import rx.subscriptions.CompositeSubscription;
import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.meltelix.wibmo.core.LuhnValidator;
import com.meltelix.wibmo.core.UserSession;
import com.meltelix.wibmo.core.android.RemoteConfigFlags;
import com.meltelix.wibmo.core.android.UiUtils;
import com.meltelix.wibmo.core.android.WaitView;
import com.meltelix.wibmo.core.android.qco.QCOCardData;
import com.meltelix.wibmo.core.android.util.CardScanHelper;
import com.meltelix.wibmo.core.android.util.PermissionUtils;
import com.meltelix.wibmo.hdfc.R;
import com.meltelix.wibmo.setting.pref.AppPreferenceUtils;

import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;

import java.util.Calendar;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.Subscription;

public class AddCardFragmentV2 extends Fragment {
    /**
     * Told to select "last" and to refresh after a successful save. saveCard calls it without a
     * null check, so it must be set before a card is saved.
     */
    CardActionListener cardsAdapter;

    @BindView(R.id.main_notice_value)
    public TextView supportedTextView;

    @BindView(R.id.continue_btn)
    Button btnAddCard;

    @BindView(R.id.scan_card_1)
    public ImageView mainScanCard;

    @BindView(R.id.edit_alias)
    EditText aliasName;

    @BindView(R.id.edit_cardnum)
    public EditText editCardnum;

    @BindView(R.id.edit_exp_mm)
    public EditText expMM;

    @BindView(R.id.edit_exp_yyyy)
    public EditText expYYYY;

    @BindView(R.id.edit_name_on_card)
    public EditText nocEditText;

    /**
     * Kept across onCreateView calls because the instance is retained. A later call detaches it
     * from its old parent before inflating afresh.
     */
    public View rootView = null;


    /**
     * Run once after a successful save and then cleared. The add button clears it before saving.
     */
    Runnable pendingAction;
    /**
     * Supplied by the caller or, failing that, the host activity. It shows and hides the progress
     * state around saveCard.
     */
    public WaitView waitDialog;
    /**
     * When true, hides both the alias field and the add button, and buildCardData skips the alias
     * check.
     */
    public boolean aliasHidden;

    /**
     * Chooses between the two layouts. It is saved under "Val" in onSaveInstanceState and restored
     * from there in onCreateView.
     */
    boolean iapLayout = true;

    CompositeSubscription subscriptions = new CompositeSubscription();


    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Keeps this instance, with its fields, across configuration changes, so rootView and
        // waitDialog can already be set when onCreateView runs again.
        setRetainInstance(true);
        if(savedInstanceState !=null) {
            iapLayout = savedInstanceState.getBoolean("Val");
        }
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null)
                parent.removeView(rootView);
        }
        // When the app preference turns screen capture off, FLAG_SECURE keeps the window out of
        // screenshots and non-secure displays while card details are on screen.
        if (!AppPreferenceUtils.isScreenCapturingEnabled(getActivity())) {
            getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }
            if (iapLayout) {
                rootView = inflater.inflate(R.layout.fragment_add_card_v2_iap , container,
                        false);
            }else {
                rootView = inflater.inflate(R.layout.fragment_add_card_v2 , container,
                        false);

            }


        // Fills the @BindView fields from the new view through AddCardFragmentV2_ViewBinding.
        // Everything below needs those fields.
        ButterKnife.bind(this, rootView);
        // Moves focus to the year field as soon as two month digits are present, for example after
        // typing "0" then "7".
        expMM.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if(s.length()==2){
                  expYYYY.requestFocus();
                }


            }
        });

        // Likewise moves focus to the name on card once four year digits have been typed.
        expYYYY.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if(s.length()==4){
                  nocEditText.requestFocus();
                }


            }
        });
        // When buildCardData returns null it has already shown its own toast, so nothing else is
        // shown here. The keyboard is hidden whether or not the card was valid.
        btnAddCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                QCOCardData cardData = buildCardData();
                if (cardData != null) {
                    pendingAction = null;
                    saveCard(cardData);
                }
                InputMethodManager inputManager = (InputMethodManager)
                        getActivity().
                                getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(rootView.
                                getWindowToken(),
                        0);
            }
        });
        // Applies the custom cursor to all five input fields, but only when the resource flag
        // turns it on.
        if (getResources().getBoolean(R.bool.enable_custom_cursor)) {
            UiUtils.setCursorDrawable(aliasName);
            UiUtils.setCursorDrawable(editCardnum);
            UiUtils.setCursorDrawable(expMM);
            UiUtils.setCursorDrawable(expYYYY);
            UiUtils.setCursorDrawable(nocEditText);
        }
        // A WaitView set by the caller is kept unless it is an activity, which is replaced by the
        // current host. Otherwise the host activity must implement WaitView, or this cast throws.
        if(waitDialog == null || waitDialog instanceof FragmentActivity)
            waitDialog = (WaitView) getActivity();

        // setupViews needs the bound views, so it runs after ButterKnife.bind.
        setupViews();

        // Pre-fills the name on card with the session's full name, which the user can still edit.
        String userName = UserSession.getFullName(getActivity());
        nocEditText.setText(userName);

        UiUtils.styleButton(getActivity(), btnAddCard);
        return rootView;
    }

    /**
     * Applies aliasHidden (which also hides the add button), formats the supported-cards note and
     * sets the scan button's listener. It dereferences the bound views, so it needs them to exist.
     */
    public final void setupViews() {
        if(aliasHidden) {
            aliasName.setVisibility(View.GONE);
            btnAddCard.setVisibility(View.GONE);
        } else {
            aliasName.setVisibility(View.VISIBLE);
            // Focus starts in the alias field whenever that field is shown.
            aliasName.requestFocus();
            btnAddCard.setVisibility(View.VISIBLE);
        }

        // The note's format argument is the label_rupay_with_slash string when the remote flag
        // enables those cards, and an empty string otherwise.
        if (RemoteConfigFlags.isRupayCardEnabled()) {
            supportedTextView.setText(String.format(getString(R.string.cards_supported_note), getString(R.string.label_rupay_with_slash)));
        }else {
            supportedTextView.setText(String.format(getString(R.string.cards_supported_note), ""));

        }
        mainScanCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Without the camera permission the tap only requests it with code 16, through the
                // rationale dialog when one is due. The scanner opens on a later tap.
                if (ActivityCompat.
                        checkSelfPermission(getActivity(), Manifest.permission.CAMERA) !=
                        PackageManager.PERMISSION_GRANTED) {
                    if (ActivityCompat.
                            shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.CAMERA)) {
                        PermissionUtils.showDialogThen(getActivity(), getString(R.string.camera_scan_card_permission_rationale), new Runnable() {
                            @Override
                            public void run() {
                                ActivityCompat.
                                        requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA}, 16);
                            }
                        });
                    } else {
                        ActivityCompat.
                                requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA}, 16);
                    }
                } else {
                    // Devices where card.io cannot read cards with the camera get no response to
                    // the tap.
                    if (CardIOActivity.canReadCardWithCamera()) {
                        openCardScanner();
                    }
                }
            }
        });
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saved so that a recreated view picks the same layout in onCreateView.
        outState.putBoolean("Val", iapLayout);
        super.onSaveInstanceState(outState);
    }

    /**
     * Starts the scan from the host activity with 11 as the request code.
     */
    public final void openCardScanner() {
        CardScanHelper.startCardScan(getActivity(), 11);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data != null) {
            if (data.hasExtra(CardIOActivity.EXTRA_SCAN_RESULT)) {
                CreditCard scanResult = data.getParcelableExtra(CardIOActivity.EXTRA_SCAN_RESULT);
                // The editCardnum check keeps the method from writing into fields that have not
                // been bound yet.
                if (scanResult != null && editCardnum != null) {
                    editCardnum.setText(scanResult.cardNumber);

                    if (scanResult.isExpiryValid()) {

                        // Pads a one-digit month: 7 gives "07", while 12 stays "12".
                        if (scanResult.expiryMonth > 9) {
                            expMM.setText("" + scanResult.expiryMonth);
                        } else {
                            expMM.setText("0" + scanResult.expiryMonth);
                        }
                        expYYYY.setText("" + scanResult.expiryYear);
                    }

                    // Clears the scan from the intent once it is in the form.
                    data.removeExtra(CardIOActivity.EXTRA_SCAN_RESULT);
                }
            }
        }
    }

    /**
     * Reads the form into a QCOCardData and validates it field by field. The first failing check
     * shows its error toast and returns null, so the caller only ever receives a card that passed
     * every check.
     */
    public final QCOCardData buildCardData() {
        QCOCardData cardData = new QCOCardData();

        // The alias needs at least two characters, but only when it is shown.
        if (!aliasHidden) {
            cardData.aliasName = aliasName.getText().toString();
            if (cardData.aliasName.length() < 2) {
                UiUtils.showLongToast(getActivity(), getActivity().getString(R.string.error_alias_missing));
                return null;
            }
        }

        cardData.cardNumber = editCardnum.getText().toString();
        // Hyphens are stripped before the length check. A 19-character entry with three hyphens
        // becomes 16 digits and passes, while 15 digits would fail.
        cardData.cardNumber = cardData.cardNumber.replaceAll("-", "");

        if (cardData.cardNumber.length() != 13 && cardData.cardNumber.length() != 16 && cardData.cardNumber.length() != 19) {
            UiUtils.showLongToast(getActivity(), getActivity().getString(R.string.error_card_num_bad));
            return null;
        }

        // After the length check the digits must also pass the Luhn checksum. Both failures show
        // the same message.
        if (!LuhnValidator.isValidLuhn(cardData.cardNumber)) {
            UiUtils.showLongToast(getActivity(), getActivity().getString(R.string.error_card_num_bad));
            return null;
        }


        cardData.nameOnCard = nocEditText.getText().toString();

        // The name on card needs at least two characters.
        if (cardData.nameOnCard.length() < 2) {
            UiUtils.showLongToast(getActivity(), getActivity().getString(R.string.error_card_nuc_bad));
            return null;
        }


        cardData.expiryMonth = expMM.getText().toString();

        // The month must be exactly two characters, so "7" is rejected and "07" accepted. The year
        // below must be exactly four.
        if (cardData.expiryMonth.length() != 2) {
            UiUtils.showLongToast(getActivity(), getActivity().getString(R.string.error_card_exp_bad));
            return null;
        }

        cardData.expiryYear = expYYYY.getText().toString();

        if (cardData.expiryYear.length() != 4) {
            UiUtils.showLongToast(getActivity(), getActivity().getString(R.string.error_card_exp_bad));
            return null;
        }
        // Rejects a year before the current one, or a month outside 1 to 12.
        if (Integer.parseInt(cardData.expiryYear) < Calendar.getInstance().get(Calendar.YEAR) || Integer.parseInt(cardData.expiryMonth) > 12 || Integer.parseInt(cardData.expiryMonth) < 1) {
            UiUtils.showLongToast(getActivity(), getActivity().getString(R.string.error_card_exp_bad));
            return null;
        }
        // Calendar.MONTH is zero-based, so this rejects months before the current one
        if (Integer.parseInt(cardData.expiryYear) == Calendar.getInstance().get(Calendar.YEAR) && Integer.parseInt(cardData.expiryMonth) <= Calendar.getInstance().get(Calendar.MONTH)) {
            UiUtils.showLongToast(getActivity(), getActivity().getString(R.string.error_card_exp_bad));
            return null;
        }
        return cardData;
    }

    /**
     * Wraps CardRepository.addCard in an Observable that emits true on success or passes on the
     * thrown error. The work runs on the io scheduler and the observer below runs on the main
     * thread, so it may touch views.
     */
    private void saveCard(final QCOCardData cardData) {
        // Taken once here, so the background call and the error handler both use this activity
        // rather than calling getActivity later.
        final FragmentActivity activity = getActivity();
        Observable obs = Observable.create(new Observable.OnSubscribe() {
            @Override
            public final void call(Object o) {
                Subscriber subscriber = (Subscriber) o;
                try {
                    CardRepository.addCard(activity, cardData);
                    subscriber.onNext(new Boolean(true));
                } catch (Throwable e) {
                    subscriber.onError(e);
                } finally {
                    subscriber.onCompleted();
                }
            }
        });

        // The wait view is shown before subscribing and hidden again in both onNext and onError.
        if (waitDialog != null) {
            waitDialog.showWait(true);
        }
        Subscription subscription = obs.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer() {
                    @Override
                    public final void onNext(Object o) {
                        if (waitDialog != null) {
                            waitDialog.showWait(false);
                        }
                        UiUtils.showLongToast(getActivity(), getString(R.string.label_card_added_successfully));
                        if (pendingAction != null) {
                            pendingAction.run();
                            pendingAction = null;
                        }


                        // Passes "last" to onCardSelected and then has the listener refresh.
                        cardsAdapter.onCardSelected("last");
                        cardsAdapter.onRefresh();
                        // Clears the alias, number and expiry fields so another card can be
                        // entered. The name on card is left as it is.
                        aliasName.getText().clear();
                        editCardnum.getText().clear();
                        expMM.getText().clear();
                        expYYYY.getText().clear();


                    }

                    @Override
                    public final void onCompleted() {

                    }

                    @Override
                    public final void onError(Throwable e) {

                        if (waitDialog != null) {
                            waitDialog.showWait(false);
                        }
                        UiUtils.handleError(activity, e, true);
                    }
                }
        );
        // Held so that onDestroy can unsubscribe it and stop callbacks once the fragment is gone.
        subscriptions.add(subscription);
    }


    @Override
    public void onDestroy() {
        subscriptions.unsubscribe();
        super.onDestroy();
    }

}
