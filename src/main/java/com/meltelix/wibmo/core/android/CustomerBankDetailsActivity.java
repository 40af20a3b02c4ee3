/*
 * Lets a logged-in user say whether they hold an existing bank customer ID, type it in, and send
 * it to the server. Having any intent extras decides the mode. With extras, the screen is a step
 * in a post-login flow: "remind later" is shown, and leaving continues through LoginRouter.
 * Without extras, "remind later" is hidden and the form is prefilled from UserSession. The update
 * button validates the ID length, calls WibmoApi.updateBankCustomerId on the io scheduler, and
 * handles the result on the main thread. The views are injected by ButterKnife, so they can only
 * be used after bind runs in onCreate.
 */
package com.meltelix.wibmo.core.android;

import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.meltelix.wibmo.core.UserSession;
import com.meltelix.wibmo.core.WibmoApi;
import com.meltelix.wibmo.core.android.base.WibmoLoggedinTopLevelActivity;
import com.meltelix.wibmo.hdfc.R;
import com.meltelix.wibmo.util.TextEditor;

import java.util.HashMap;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.Subscription;

public class CustomerBankDetailsActivity extends WibmoLoggedinTopLevelActivity {

    private static String TAG = "CustomerBankDetails";
    /**
     * Marks input that passed validation. Any other result string is shown to the user as the
     * error text.
     */
    private String validStatus = "Valid";

    /**
     * This field and the other view fields stay null until ButterKnife.bind in onCreate.
     */
    @BindView(R.id.kyc_details)
    RadioGroup kycDetailsRadioGrp;
    @BindView(R.id.cancel_textbutton)
    Button remindLater;

    @BindView(R.id.customerID)
    TextEditor customerId;

    @BindView(R.id.updateButton)
    Button updateCustomerDetails;
    @BindView(R.id.page_title)
    TextView pageTitle;

    private Bundle extras;
    private Uri launchData;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        doOnCreatePreChecks();

        setContentView(R.layout.activity_bank_details);

        doOnCreatePostChecks();

        initCustomActionBar(false, true);

        // Binding must follow setContentView, because the views are looked up in the inflated
        // layout. pageTitle on the next line depends on this order.
        ButterKnife.bind(this);

        pageTitle.setText(getString(R.string.label_ask_for_customer_id, wibmoProgram.getBankName()));

        if (getIntent().getExtras() != null) {
            extras = getIntent().getExtras();
            launchData = getIntent().getData();

            remindLater.setVisibility(View.VISIBLE);
        } else {

            remindLater.setVisibility(View.GONE);
            // With "remind later" hidden, the update button is widened to the full row.
            updateCustomerDetails.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            // Finding existing customer bank details
            final String checkStatusId = UserSession.getCustomerIdSetStatus();

            // A stored status of "1" or "0" selects the first radio button and shows the stored
            // ID. Any other status selects the second button and hides the field.
            if (checkStatusId.equalsIgnoreCase("1") | checkStatusId.equalsIgnoreCase("0")) {
                RadioButton existing = (RadioButton) kycDetailsRadioGrp.getChildAt(0);
                existing.setChecked(true);
                customerId.setText(UserSession.getCustomerId());

                if(UserSession.getCustomerId() != null) {
                    // Places the cursor after the prefilled ID.
                    customerId.setSelection(UserSession.getCustomerId().length());
                }

                customerId.setVisibility(View.VISIBLE);
            } else {
                RadioButton existing = (RadioButton) kycDetailsRadioGrp.getChildAt(1);
                existing.setChecked(true);
                customerId.setVisibility(View.GONE);
            }

        }

        doHouseKeeping();

        kycDetailsRadioGrp.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Only the existing_yes option shows the ID field.
                if (checkedId == R.id.existing_yes) {
                    // Show edit text here
                    customerId.setVisibility(View.VISIBLE);
                } else {
                    // Hide edit text here
                    customerId.setVisibility(View.GONE);
                }
            }
        });

        remindLater.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In the post-login flow, finishAndReturn also continues navigation. Without
                // extras, the screen just closes.
                finish();

                if (getIntent().getExtras() != null) {
                    finishAndReturn();
                }
            }
        });


        updateCustomerDetails.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // We will validate here before sending to server
                if (customerId.getVisibility() == View.VISIBLE) {
                    // An empty ID and one shorter than the valid_customer_id_length resource get
                    // the same error. If that integer is 8, "12345" fails and "12345678" passes.
                    // When the field is hidden, no check runs.
                    final String validateMessage = customerId.getText().toString().isEmpty()
                            ? getString(R.string.label_customer_id_error)
                            : customerId.getText().toString().length() < getActivity().getResources().getInteger(R.integer.valid_customer_id_length)
                            ? getString(R.string.label_customer_id_error)
                            : validStatus;

                    if (!validateMessage.equalsIgnoreCase(validStatus)) {
                        UiUtils.showErrorToast(getActivity(), validateMessage);
                        return;
                    }
                }

                Subscription jmSubscription = Observable.create(new Observable.OnSubscribe<Boolean>() {
                    @Override
                    public void call(Subscriber<? super Boolean> subscriber) {
                        try {
                            // Status "1" means the user has an existing ID, and "2" covers the
                            // other choice. The field text is sent in both cases.
                            final String statusString = kycDetailsRadioGrp.getCheckedRadioButtonId() == R.id.existing_yes ? "1" : "2";
                            HashMap<String, String> bankCustomerIdData = new HashMap<>(2);

                            bankCustomerIdData.put("id", customerId.getText().toString());
                            bankCustomerIdData.put("status", statusString);

                            // This is a blocking call on the io thread, and anything it throws
                            // reaches onError through the catch below.
                            WibmoApi.updateBankCustomerId(getActivity(), bankCustomerIdData);

                            subscriber.onNext(new Boolean(true));
                        } catch (Throwable err) {
                            subscriber.onError(err);
                        } finally {
                            subscriber.onCompleted();
                        }
                    }
                }).subscribeOn(rx.schedulers.Schedulers.io()).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new Observer() {
                    @Override
                    public void onNext(Object o) {
                        // On success, the post-login flow moves on to the next screen, and the
                        // standalone mode simply closes.
                        finish();
                        if (getIntent().getExtras() != null) {
                            finishAndReturn();
                        }

                    }

                    @Override
                    public void onCompleted() {
                        showWait(false);
                    }

                    @Override
                    public void onError(Throwable e) {
                        finish();
                        // On failure the screen closes and the error is shown through
                        // UiUtils.handleError.
                        UiUtils.handleError(activity, e, true);
                    }
                });

                // The subscription is kept in the inherited compositeSubscription rather than
                // dropped.
                compositeSubscription.add(jmSubscription);

            }
        });

        UiUtils.styleButtonByType(getApplicationContext(), remindLater, 'N');
        UiUtils.styleButtonByType(getApplicationContext(), updateCustomerDetails, 'P');

    }

    /**
     * Closes the screen and continues the login navigation, passing along this screen's own intent
     * extras and data plus the theme's activity class.
     */
    final void finishAndReturn() {

        finish();
        LoginRouter.navigateAfterLogin(activity, getIntent().getExtras(), getIntent().getData(), UserSession.getThemeActivityClass(activity));
    }

    @Override
    public void onBackPressed() {
        // Unlike "remind later", back always calls finishAndReturn, even when the screen was
        // opened without extras.
        super.onBackPressed();
        finishAndReturn();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.close_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        // Handle item selection
        if (item.getItemId() == android.R.id.home) {
            // The home button and the close menu item behave the same way.
            finishAndReturn();
        } else if (item.getItemId() == R.id.menu_close) {
            finishAndReturn();
        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

}
