/*
 * Lets a logged-in user enter a card and save it. onCreate connects the layout's AddCardFragment
 * and the save button, and both that button and the ok menu item lead to submitCard. submitCard
 * reads each field from the fragment's rootView and validates them in a fixed order, stopping at
 * the first failure with a toast. Once every check passes, it runs CardRepository.addCard on an IO
 * thread and reports back on the main thread. The fragment holds the shared state: this activity
 * as its waitDialog, the pendingAction run on success, and the subscriptions list that keeps the
 * save request. Activity results are forwarded to the fragment, and a granted camera permission
 * opens the fragment's card scanner.
 */
package com.meltelix.wibmo.wallet.cards;

import rx.schedulers.Schedulers;
import rx.android.schedulers.AndroidSchedulers;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.meltelix.wibmo.core.android.base.WibmoLoggedinNonTopLevelActivity;
import com.meltelix.wibmo.core.android.UiUtils;
import com.meltelix.wibmo.core.android.qco.QCOCardData;
import com.meltelix.wibmo.core.android.UiUtils;
import com.meltelix.wibmo.hdfc.R;

import java.util.Calendar;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.Subscription;

/**
 * Activity hosting the add-card form.
 */

public class AddCardActivity extends WibmoLoggedinNonTopLevelActivity  {

    /**
     * Set in onCreate from the inflated layout; submitCard reads the fragment's views and fields,
     * so this must be set before any save.
     */
    private AddCardFragment addCardFragment;
    private View rootView = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        doOnCreatePreChecks();
        setContentView(R.layout.activity_add_card);
        doOnCreatePostChecks();
        initCustomActionBar(false, true);


        // The fragment is looked up only after setContentView has inflated the layout. The
        // activity is then handed to it as the wait indicator that submitCard shows and hides.
        this.addCardFragment = (AddCardFragment) getSupportFragmentManager().findFragmentById(R.id.addCardFragment);
        this.addCardFragment.waitDialog = this;

        com.meltelix.wibmo.core.android.ui.OverlayHelper.showOverlay(getActivity(),
                R.layout.coach_mark_view_add_card_activity);

        doHouseKeeping();

        Button button = (Button) findViewById(R.id.main_btnSave);

        //Set font family
        UiUtils.styleButton(this.activity, button);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AddCardActivity.this.submitCard();
            }
        });

    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Only request code 16 is handled here. Exactly one granted result opens the fragment's
        // card scanner, while a denial or an empty result shows the missing-permission alert.
        // Other codes go to the base class.
        if (requestCode == 16) {
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (this.addCardFragment != null) {
                    this.addCardFragment.openCardScanner();
                }
            } else {
                UiUtils.showAlert(this.activity,
                        this.getString(R.string.camera_scan_card_permission_missing_msg));
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }


    /**
     * Builds a QCOCardData from the form. data is set to null at the first failing check, which
     * shows that check's toast and also skips every later check and the save. The order is: alias
     * (unless hidden), number length, LuhnValidator, name on card, month length, year length, then
     * the expiry range.
     */
    private void submitCard() {


        final AddCardFragment fragment = this.addCardFragment;
        // Stored as the fragment's pendingAction only after validation passes; onNext runs it to
        // return RESULT_OK to the caller and close this screen.
        Runnable closeOnSuccess = new Runnable() {
            @Override
            public void run() {
                AddCardActivity.this.setResult(Activity.RESULT_OK);
                AddCardActivity.this.finish();
            }
        };

        QCOCardData data = new QCOCardData();
        // When the fragment shows the alias field, at least two characters are required; a hidden
        // alias skips this check and leaves aliasName as QCOCardData built it.
        if (!fragment.hideAlias) {
            data.aliasName = ((TextView) fragment.rootView
                    .findViewById(R.id.main_alias_edit)).getText().toString();

            if (data.aliasName.length() < 2) {
                UiUtils.showLongToast(fragment.getActivity(), fragment.getActivity()
                        .getString(R.string.error_alias_missing));
                data = null;
            }
        }

        if (data != null) {
            // Dashes are stripped before the length check, so "1234-5678-9012-3456" counts as 16
            // characters and goes on to LuhnValidator; any other separator, such as a space, is
            // kept and counts toward the length.
            data.cardNumber = ((TextView) fragment.rootView
                    .findViewById(R.id.main_cardnum_edit)).getText()
                    .toString();

            //Removing '-'s from CN
            data.cardNumber = data.cardNumber.replaceAll("-", "");

            // Accepted card number lengths are 13, 16 and 19 digits
            if (data.cardNumber.length() != 13 && data.cardNumber.length() != 16 && data.cardNumber.length() != 19) {
                UiUtils.showLongToast(fragment.getActivity(), fragment.getActivity()
                        .getString(R.string.error_card_num_bad));
                data = null;
            }
            // Validate the card number.
            else if (!com.meltelix.wibmo.core.LuhnValidator.isValidLuhn(data.cardNumber)) {
                UiUtils.showLongToast(fragment.getActivity(), fragment.getActivity()
                        .getString(R.string.error_card_num_bad));
                data = null;
            } else {

                data.nameOnCard = ((TextView) fragment.rootView
                        .findViewById(R.id.main_cardnoc_edit)).getText()
                        .toString();

                // Name on card only needs two or more characters; its content is not checked.
                if (data.nameOnCard.length() < 2) {
                    UiUtils.showLongToast(fragment.getActivity(),
                            fragment.getActivity().getString(
                                    R.string.error_card_nuc_bad));
                    data = null;
                }

                else {

                    data.expiryMonth = ((TextView) fragment.rootView
                            .findViewById(R.id.main_cardexp_mm_edit))
                            .getText().toString();

                    // Month must be exactly two characters, so "3" fails here and "03" passes on.
                    if (data.expiryMonth.length() != 2) {
                        UiUtils.showLongToast(fragment.getActivity(),
                                fragment.getActivity().getString(
                                        R.string.error_card_exp_bad));
                        data = null;
                    } else {

                        data.expiryYear = ((TextView) fragment.rootView
                                .findViewById(R.id.main_cardexp_yyyy_edit))
                                .getText().toString();

                        // Year must be exactly four characters; a two-character year such as "30"
                        // fails here.
                        if (data.expiryYear.length() != 4) {
                            UiUtils.showLongToast(fragment.getActivity(), fragment.getActivity()
                                    .getString(R.string.error_card_exp_bad));
                            data = null;
                        } else {

                            // Reject past expiry years, invalid months and expired months of the current year
                            if(Integer.parseInt(data.expiryYear)< Calendar.getInstance().get(Calendar.YEAR) ||
                                    Integer.parseInt(data.expiryMonth)< 1 || Integer.parseInt(data.expiryMonth)> 12) {
                                // A year before the current one, or a month outside 1 to 12, fails
                                // this first test. Calendar.MONTH is zero-based, so the else
                                // branch rejects current-year months before the present one: in
                                // March get(MONTH) returns 2, so 01 and 02 fail and 03 passes.
                                UiUtils.showLongToast(fragment.getActivity(), fragment.getActivity()
                                        .getString(R.string.error_card_exp_bad));data = null;
                            }
                            else if (Integer.parseInt(data.expiryYear)== Calendar.getInstance()
                                    .get(Calendar.YEAR) &&
                                    Integer.parseInt(data.expiryMonth)<= Calendar.getInstance().get(Calendar.MONTH))
                            {UiUtils.showLongToast(fragment.getActivity(), fragment.getActivity()
                                    .getString(R.string.error_card_exp_bad));data = null;}


                        }
                    }


                }
            }
        }

        // Only a fully validated card reaches the save; cardData and activity are final copies
        // that the anonymous callbacks capture.
        if (data != null) {
            // Set before the request starts so that onNext finds it when the save succeeds.
            fragment.pendingAction = closeOnSuccess;

            final QCOCardData cardData = data;

            final FragmentActivity activity = fragment.getActivity();

            // The OnSubscribe body runs CardRepository.addCard on the Schedulers.io thread chosen
            // below. Success emits true, and any Throwable goes to onError.
            Observable<Boolean> observable = Observable
                    .create(new Observable.OnSubscribe<Boolean>() {
                        @Override
                        public void call(Subscriber<? super Boolean> subscriber) {
                            try {
                                CardRepository.addCard(
                                        fragment.getActivity(),
                                        cardData);
                                subscriber.onNext(true);
                            } catch (Throwable ex) {
                                subscriber.onError(ex);
                            } finally {
                                subscriber.onCompleted();
                            }
                        }
                    });

            // Shown before subscribing; both onNext and onError hide it again.
            fragment.waitDialog.showWait(true);

            // observeOn(mainThread) delivers the callbacks on the UI thread, where they touch the
            // wait indicator, toasts and finish.
            Subscription subscription = observable
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<Boolean>() {

                        @Override
                        public void onCompleted() {
                        }

                        @Override
                        public void onError(Throwable e) {
                            // On failure the wait indicator is hidden and the error goes to
                            // UiUtils.handleError; the form stays open with its input.
                            fragment.waitDialog.showWait(false);
                            UiUtils.handleError(activity, e, true);
                        }

                        @Override
                        public void onNext(Boolean t) {
                            fragment.waitDialog
                                    .showWait(false);
                            UiUtils.showLongToast(fragment
                                    .getActivity(), fragment
                                    .getString(R.string.label_card_added_successfully));
                            // Runs closeOnSuccess, which this same call set before subscribing.
                            if (fragment.pendingAction != null) {
                                fragment.pendingAction.run();
                            }
                        }

                    });

            // The subscription is kept in the fragment's list; this method never unsubscribes it
            // itself.
            fragment.subscriptions.add(subscription);
        }

    }


    @Override
    protected void onResume() {
        super.onResume();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.ok_close_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result = false;

        // Home finishes and consumes the event. Close finishes and ok submits, but in both cases
        // the base class result is returned.
        if (item.getItemId() == android.R.id.home) {
            finish();
            result = true;
        } else
        {
            if (item.getItemId() == R.id.menu_close) {
                finish();
            }
            if (item.getItemId() == R.id.menu_ok) {
                submitCard();
            }
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Results are forwarded so the fragment receives results for activities started through
        // this activity.
        if (this.addCardFragment != null) {
            this.addCardFragment.onActivityResult(requestCode, resultCode, data);
        }
    }
}
