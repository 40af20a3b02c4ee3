/*
 * Runs a three-step merchant signup (store details, bank details, confirmation), with one fragment
 * per step inside the merchant_signup container. A fragment ends its step by calling showStep
 * through SignupStepListener with the MerchantSignupDetails collected so far. showStep records the
 * step and the details, restyles the three step headers and pushes the step's fragment onto the
 * back stack. Back and home walk the steps in reverse, moving currentStep before the back stack is
 * popped, so currentStep, the headers and the visible fragment must stay in agreement. Both fields
 * are saved with the instance state.
 */
package com.meltelix.wibmo.setting.merchant;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;
import android.widget.FrameLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.meltelix.wibmo.backend.pojo.MerchantSignupDetails;
import com.meltelix.wibmo.core.android.base.WibmoLoggedinNonTopLevelActivity;
import com.meltelix.wibmo.hdfc.R;

public class MerchantSignupActivity extends WibmoLoggedinNonTopLevelActivity implements SignupStepListener {

    private static String TAG = "MerchantSignup";

    /**
     * Holds the step name and is compared case-insensitively against the MerchantSignupDetails
     * constants. It is null until onCreate sets it, through showStep or from the saved state, so
     * the handlers below rely on onCreate having set it.
     */
    private String currentStep;

    /**
     * Holds the details passed between the steps. Each showStep call replaces it with the object
     * the calling fragment sends, and it is saved under "mDetails".
     */
    private MerchantSignupDetails signupDetails;

    @BindView(R.id.merchant_signup)
    FrameLayout merchantSignupLayout;

    @BindView(R.id.titleBankDetails)
    TextView titleBankDetails;

    @BindView(R.id.titleConfirmation)
    TextView titleConfirmation;

    @BindView(R.id.titleStoreDetails)
    TextView titleStoreDetails;

    /**
     * These hold the latest fragment created for each step, or the one found by tag after
     * recreation. onCreate resets their listener, and onBackPressed reads
     * confirmationFragment.merchantSignup.
     */
    private MerchantStoreDetailsFragment storeDetailsFragment;
    private MerchantBankDetailsFragment bankDetailsFragment;
	private MerchantConfirmationFragment confirmationFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        doOnCreatePreChecks();
        setContentView(R.layout.activity_merchant_signup);
        doOnCreatePostChecks();

        initCustomActionBar(false, true);

        ButterKnife.bind(this);

        Bundle args = getIntent().getExtras();
        // There are three start paths: restore the saved state, start from the "mDetails" intent
        // extra (null if absent), or start with no details. The last two both open the store step.
        if (savedInstanceState != null) {
            // The fragment manager has restored the steps and their back stack, so only the state
            // and the fragment listeners are put back.
            currentStep = savedInstanceState.getString("currentStep");
            signupDetails = (MerchantSignupDetails) savedInstanceState.getSerializable("mDetails");
            // The lookup tags are the class names showStep used when adding each fragment, so the
            // two places must match. A step never reached is not found and stays null.
            storeDetailsFragment = (MerchantStoreDetailsFragment) getSupportFragmentManager().findFragmentByTag(MerchantStoreDetailsFragment.class.getName());
            bankDetailsFragment = (MerchantBankDetailsFragment) getSupportFragmentManager().findFragmentByTag(MerchantBankDetailsFragment.class.getName());
            confirmationFragment = (MerchantConfirmationFragment) getSupportFragmentManager().findFragmentByTag(MerchantConfirmationFragment.class.getName());
            // The listener is a plain field and is not saved, so it is pointed at this instance
            // again. Otherwise Next or Back inside a restored step would call a stale or null
            // listener.
            if (storeDetailsFragment != null) {
                storeDetailsFragment.listener = this;
            }
            if (bankDetailsFragment != null) {
                bankDetailsFragment.listener = this;
            }
            if (confirmationFragment != null) {
                confirmationFragment.listener = this;
            }
            // The header views are freshly inflated, so they are restyled from the restored
            // currentStep.
            updateTitleStyles();
        } else if (args != null) {
            signupDetails = (MerchantSignupDetails) args.get("mDetails");
            showStep(MerchantSignupDetails.STORE_DETAILS, signupDetails);
        } else {
            showStep(MerchantSignupDetails.STORE_DETAILS, null);
        }

        doHouseKeeping();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones read in onCreate. signupDetails is written with
        // putSerializable and read back with a cast, so MerchantSignupDetails must stay
        // Serializable.
        outState.putString("currentStep", currentStep);
        outState.putSerializable("mDetails", signupDetails);
    }

    @Override
    public void showStep(String step, MerchantSignupDetails details) {

        // Both fields are set before any styling, because updateTitleStyles reads currentStep.
        // step must not be null. A value matching none of the three constants changes the fields
        // but shows no fragment.
        currentStep = step;
        signupDetails = details;

        if (step.equalsIgnoreCase(MerchantSignupDetails.STORE_DETAILS)) {

            updateTitleStyles();

            titleStoreDetails.setBackgroundColor(getResources().getColor(R.color.primary_image_tint));
            titleBankDetails.setBackgroundColor(getResources().getColor(R.color.hdfc_grey));
            titleConfirmation.setBackgroundColor(getResources().getColor(R.color.hdfc_grey));

            storeDetailsFragment = new MerchantStoreDetailsFragment();
            storeDetailsFragment.listener = this;

            // The store fragment reads this in onCreateView to prefill its form; null leaves the
            // form blank.
            Bundle args = new Bundle();
            args.putSerializable("mDetails", details);
            storeDetailsFragment.setArguments(args);

            FragmentTransaction fragTransaction = getSupportFragmentManager().beginTransaction();
            // onCreate finds this fragment again by its class-name tag. The same name on the
            // back-stack entry lets one back press pop exactly this step.
            fragTransaction.replace(merchantSignupLayout.getId(), storeDetailsFragment, MerchantStoreDetailsFragment.class.getName());
            fragTransaction.addToBackStack(MerchantStoreDetailsFragment.class.getName());
            fragTransaction.commit();

        } else if (step.equalsIgnoreCase(MerchantSignupDetails.BANK_DETAILS)) {

            updateTitleStyles();

            // For example, showStep(BANK_DETAILS, d) called from the store step sets currentStep
            // to bank and highlights the bank header. It then pushes this fragment above the store
            // entry, so the back stack holds store, then bank.
            bankDetailsFragment = new MerchantBankDetailsFragment();
            bankDetailsFragment.listener = this;

            Bundle args = new Bundle();
            args.putSerializable("mDetails", details);
            bankDetailsFragment.setArguments(args);

            FragmentTransaction fragTransaction = getSupportFragmentManager().beginTransaction();
            fragTransaction.replace(merchantSignupLayout.getId(), bankDetailsFragment, MerchantBankDetailsFragment.class.getName());
            fragTransaction.addToBackStack(MerchantBankDetailsFragment.class.getName());
            fragTransaction.commit();

        } else if (step.equalsIgnoreCase(MerchantSignupDetails.CONFIRMATION_DETAILS)) {

            updateTitleStyles();
			
            confirmationFragment = new MerchantConfirmationFragment();
            confirmationFragment.listener = this;

            Bundle args = new Bundle();
            args.putSerializable("mDetails", details);
            // The flag is passed as "merchantSignup". onBackPressed moves back to bank details
            // only when confirmationFragment.merchantSignup is true.
            args.putBoolean("merchantSignup", true);
            confirmationFragment.setArguments(args);

            FragmentTransaction fragTransaction = getSupportFragmentManager().beginTransaction();
            fragTransaction.replace(merchantSignupLayout.getId(), confirmationFragment, MerchantConfirmationFragment.class.getName());
            fragTransaction.addToBackStack(MerchantConfirmationFragment.class.getName());
            fragTransaction.commit();
        }
    }

    /**
     * Restyles all three headers from currentStep alone. The current step gets the primary tint
     * background and white text; the others get a grey background and black text, with arrow
     * drawables placed per step. Each branch sets every header, so earlier styling does not
     * matter. currentStep must already be set and not null.
     */
    private void updateTitleStyles() {

        if (currentStep.equalsIgnoreCase(MerchantSignupDetails.STORE_DETAILS)) {

            titleStoreDetails.setBackgroundColor(getResources().getColor(R.color.primary_image_tint));
            titleStoreDetails.setTextColor(getResources().getColor(R.color.white_color));
            titleStoreDetails.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.right_arrow_without_trans), null);

            titleBankDetails.setBackgroundColor(getResources().getColor(R.color.hdfc_grey));
            titleBankDetails.setTextColor(getResources().getColor(R.color.black_color));
            titleBankDetails.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.right_arrow_without_trans), null);

            titleConfirmation.setBackgroundColor(getResources().getColor(R.color.hdfc_grey));   
            titleConfirmation.setTextColor(getResources().getColor(R.color.black_color));
            titleConfirmation.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
			
        } else if (currentStep.equalsIgnoreCase(MerchantSignupDetails.BANK_DETAILS)) {

            titleStoreDetails.setBackgroundColor(getResources().getColor(R.color.hdfc_grey));
            titleStoreDetails.setTextColor(getResources().getColor(R.color.black_color));
            titleStoreDetails.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);

            titleBankDetails.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.right_arrow_with_trans), null, getResources().getDrawable(R.drawable.right_arrow_without_trans), null);
            titleBankDetails.setBackgroundColor(getResources().getColor(R.color.primary_image_tint));
            titleBankDetails.setTextColor(getResources().getColor(R.color.white_color));

            titleConfirmation.setBackgroundColor(getResources().getColor(R.color.hdfc_grey));
            titleConfirmation.setTextColor(getResources().getColor(R.color.black_color));
            titleConfirmation.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
			
        } else if (currentStep.equalsIgnoreCase(MerchantSignupDetails.CONFIRMATION_DETAILS)) {

            titleStoreDetails.setBackgroundColor(getResources().getColor(R.color.hdfc_grey));
            titleStoreDetails.setTextColor(getResources().getColor(R.color.black_color));
            titleStoreDetails.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.right_arrow_without_trans), null);

            titleBankDetails.setBackgroundColor(getResources().getColor(R.color.hdfc_grey));
            titleBankDetails.setTextColor(getResources().getColor(R.color.black_color));
            titleBankDetails.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);

            titleConfirmation.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.right_arrow_with_trans), null, null, null);
            titleConfirmation.setBackgroundColor(getResources().getColor(R.color.primary_image_tint));
            titleConfirmation.setTextColor(getResources().getColor(R.color.white_color));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {

            // Home moves back one step the same way as back, so the back-stack entry is removed.
            if (currentStep.equalsIgnoreCase(MerchantSignupDetails.BANK_DETAILS)) {
                onBackPressed();
            } else if (currentStep.equalsIgnoreCase(MerchantSignupDetails.CONFIRMATION_DETAILS)) {
                onBackPressed();
            } else {
                // On the store step, home closes the signup, as onBackPressed does.
                activity.finish();
            }

            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {

        // currentStep is moved back before super pops the top entry, so the headers match the step
        // that becomes visible. For example, on confirmation with merchantSignup set, currentStep
        // becomes bank, the headers restyle, and super pops the confirmation entry to show the
        // bank fragment.
        if (currentStep.equalsIgnoreCase(MerchantSignupDetails.STORE_DETAILS)) {
            activity.finish();
        } else if (currentStep.equalsIgnoreCase(MerchantSignupDetails.CONFIRMATION_DETAILS)) {
            // If the confirmation fragment is missing or merchantSignup is false, currentStep
            // stays on confirmation while super still pops.
            if (confirmationFragment != null && confirmationFragment.merchantSignup) {
                currentStep = MerchantSignupDetails.BANK_DETAILS;
                updateTitleStyles();
            }
        } else if (currentStep.equalsIgnoreCase(MerchantSignupDetails.BANK_DETAILS)) {
            currentStep = MerchantSignupDetails.STORE_DETAILS;
            updateTitleStyles();
        }

        super.onBackPressed();
    }
}
