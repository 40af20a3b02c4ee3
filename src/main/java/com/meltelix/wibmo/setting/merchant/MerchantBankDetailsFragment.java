/*
 * Collects the merchant's bank account name, account number and branch code as one step of a
 * multi-step signup, prefilled from the MerchantSignupDetails passed in the arguments under
 * "mDetails". onCreateView inflates and binds the layout, styles the buttons and wires two click
 * handlers that share the same details object. Next validates the three fields, writes them into
 * details and asks the SignupStepListener to show the confirmation step. Back returns to the store
 * details step with the same object. The listener field has to be assigned before either button is
 * pressed.
 */
package com.meltelix.wibmo.setting.merchant;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.InputFilter;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bugsnag.android.Bugsnag;
import com.meltelix.wibmo.backend.pojo.MerchantSignupDetails;
import com.meltelix.wibmo.core.android.UiUtils;
import com.meltelix.wibmo.hdfc.R;
import com.meltelix.wibmo.util.TextEditor;

public class MerchantBankDetailsFragment extends Fragment {
  @BindView(R.id.main_btnNext) Button btnNext;
  @BindView(R.id.main_btnBack) Button btnBack;

  @BindView(R.id.accountName) TextEditor accName;
  @BindView(R.id.accountNumber) TextEditor accNumber;
  @BindView(R.id.ifscCode) TextEditor ifscCode;

  /**
   * Signup state shared between steps and changed in place by the Next handler, so it has to be
   * non-null once Next passes validation.
   */
  private MerchantSignupDetails details;
  SignupStepListener listener;

  /**
   * Kept on the retained instance; a view from an earlier call is detached from its parent before
   * a new one replaces it.
   */
  private View rootView = null;

  public MerchantBankDetailsFragment() {

  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);
    // Keeps this instance, and with it details and rootView, across configuration changes.
    setRetainInstance(true);

    //Check if the view is returned from Backstack
    if (rootView != null) {
      // The old root may still sit in its previous container, so it is removed from there before a
      // fresh view is inflated.
      ViewGroup parent = (ViewGroup) rootView.getParent();
      if (parent != null)
        parent.removeView(rootView);
    }

    try {
      rootView = inflater.inflate(R.layout.fragment_merchant_bank_details, container, false);
      ButterKnife.bind(this, rootView);

    } catch (InflateException e) {
      // On inflation failure the error is reported and null is returned, so the fragment has no
      // view and no click handlers are wired.
      Bugsnag.notify(e);
      return null;
    }

    Bundle bundle = getArguments();
    if(bundle != null) {
      // Without arguments, details keeps whatever value it already had, which is null on first
      // creation.
      details = (MerchantSignupDetails) bundle.get("mDetails");
    }

    // Next and Back get different style types, so the two buttons render differently.
    UiUtils.styleButtonByType( getActivity(), btnNext, 'P');
    UiUtils.styleButtonByType(getActivity(), btnBack, 'N');

    // Uppercases the branch code as it is typed or pasted; setFilters replaces any filters the
    // view already had.
    ifscCode.setFilters(new InputFilter[] {new InputFilter.AllCaps()});
    accName.requestFocus();

    // Prefilling from details keeps earlier input when the user comes back to this step.
    if(details != null) {
      accName.setText(details.getMerchantName());
      accNumber.setText(details.getBankAccountNumber());
      ifscCode.setText(details.getBranchCode());
    }

    btnNext.setOnClickListener(view -> {
      boolean doContinue = true;

      // Checks run in order and only the first failure is shown: any field blank after trimming,
      // then an account number under 6 characters, then a branch code not exactly 11 characters.
      // For example, a blank name with a 5-digit account number reports only the blank-field
      // error.
      if(accName.getText().toString().trim().equalsIgnoreCase("")
          || accNumber.getText().toString().trim().equalsIgnoreCase("")
          || ifscCode.getText().toString().trim().equalsIgnoreCase("")) {
        doContinue = false;
        UiUtils.showErrorToast(getActivity(), getString(R.string.error_fields_blank));
      } else if(accNumber.length() < 6 ) {
        doContinue = false;
        UiUtils.showErrorToast(getActivity(), getActivity().getString(R.string.label_enter_valid_account_number));
      } else if(ifscCode.length() != 11 ) {
        doContinue = false;
        UiUtils.showErrorToast(getActivity(), getActivity().getString(R.string.label_enter_valid_bank_branch_code));
      }

      if(doContinue) {
        // Values are stored exactly as typed, without trimming; each setter returns the details
        // object, so the calls chain.
        details.setMerchantName(accName.getText().toString())
            .setBankAccountNumber(accNumber.getText().toString())
            .setBranchCode(ifscCode.getText().toString());
        listener.showStep(MerchantSignupDetails.CONFIRMATION_DETAILS, details);
      }
    });

    btnBack.setOnClickListener(view -> {
      // Back neither validates nor saves the current fields; it passes details as last saved.
      listener.showStep(MerchantSignupDetails.STORE_DETAILS, details);
    });

    return rootView;
  }
}
