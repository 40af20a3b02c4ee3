/*
 * Collects the payment choice for the checkout. It shows a spinner of payment-type labels, a
 * spinner of the user's saved cards with the chosen card's expiry, a CVV field and an include
 * checkbox. Choices go straight into the shared checkoutRes as cardFlag, paymentType and
 * merchantId. The CVV is read only when the host activity calls refresh() on submit, so the view
 * is kept in rootView for refresh() to reach the field after onCreateView.
 */
package com.meltelix.wibmo.core.android.qco;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.meltelix.wibmo.core.android.UiUtils;
import com.meltelix.wibmo.hdfc.R;

import java.util.ArrayList;
import java.util.List;

/** Payment info fragment. */
@SuppressWarnings("deprecation")
public class QCOPaymentInfoFragment extends QCOBaseFragment {
    /** Root View. */
    private View rootView = null;

    /**
     * On create view.
     *
     * @param inflater the inflater
     * @param container the container
     * @param savedInstanceState the saved instance state
     * @return the view
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        restoreState(savedInstanceState);

        rootView = inflater.inflate(R.layout.fragment_qco_pay, null);

        final CheckBox checkBox = (CheckBox) rootView.findViewById(R.id.qco_pay_check);

        // Both branches leave the box checked. "M" for "w.ds.pay" only disables it, so cardFlag
        // starts as "1".
        if ("M".equals(checkoutReq.requiredData.get("w.ds.pay"))) {
            checkBox.setChecked(true);
            checkBox.setEnabled(false);
        } else {
            checkBox.setChecked(true);
            checkBox.setEnabled(true);
        }

        if (checkBox.isChecked()) {
            checkoutRes.cardFlag = "1";
        } else {
            checkoutRes.cardFlag = "0";
        }

        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    checkoutRes.cardFlag = "1";
                } else {
                    checkoutRes.cardFlag = "0";
                }
            }
        });
        new StringBuilder().append("req getPaymentTypeNames: ").append(checkoutReq.paymentTypeLabels);
        new StringBuilder().append("req getPaymentType: ").append(checkoutReq.paymentTypes);

        // labels and types are parallel lists read by the same index: picking labels[i] stores
        // types[i], so types must be at least as long as labels.
        final List<String> labels = new ArrayList<String>();
        labels.addAll(checkoutReq.paymentTypeLabels);

        final List<String> types = new ArrayList<String>();
        types.addAll(checkoutReq.paymentTypes);

        final Spinner spinner = (Spinner) rootView.findViewById(R.id.pay_types);
        final ArrayAdapter spinnerArrayAdapter = new ArrayAdapter(getActivity(), android.R.layout.simple_spinner_item, labels);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(spinnerArrayAdapter);

        List<QCOCardData> cards = checkoutReq.userData.cardList;

        // With no saved cards the card spinner gets an empty list instead of null.
        if (cards == null) {
            cards = new ArrayList<QCOCardData>();
        }

        final Spinner payOptions = (Spinner) rootView.findViewById(R.id.pay_options);
        final ArrayAdapter cardAdaptor = new ArrayAdapter(getActivity(), android.R.layout.simple_spinner_item, cards);
        cardAdaptor.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        payOptions.setAdapter(cardAdaptor);

        final RelativeLayout cardLayout = (RelativeLayout) rootView.findViewById(R.id.pi_data_card);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, final int arg2, long arg3) {
                String value = labels.get(arg2);
                // This test uses the display labels: "COD" and "Wibmo Card" hide the card picker
                // and its detail block, and any other label shows them. refresh() tests the stored
                // type codes instead.
                if (value.equals("COD")) {
                    // INVISIBLE hides the view but keeps its space.
                    payOptions.setVisibility(View.INVISIBLE);
                    cardLayout.setVisibility(View.INVISIBLE);
                } else if (value.equals("Wibmo Card")) {
                    payOptions.setVisibility(View.INVISIBLE);
                    cardLayout.setVisibility(View.INVISIBLE);
                } else {
                    payOptions.setVisibility(View.VISIBLE);
                    cardLayout.setVisibility(View.VISIBLE);
                }
                // For example, picking position 1 in labels [COD, X] stores types.get(1), which is
                // the code refresh() later checks.
                checkoutRes.paymentType = types.get(arg2);
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
                // ignored
            }
        });

        final TextView value = (TextView) rootView.findViewById(R.id.pi_data_exp_value);
        final List<QCOCardData> cardOptions = cards;

        payOptions.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                QCOCardData card = cardOptions.get(arg2);
                value.setText(card.expiryDate());
                // The chosen card's expiry fills the detail text, and its cardId is stored in
                // checkoutRes.merchantId.
                checkoutRes.merchantId = card.cardId;
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
                // ignored
            }
        });

        final ImageView imageView = (ImageView) rootView.findViewById(R.id.qco_pay_edit);

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the same label test as the type spinner: "COD" and "Wibmo Card" get an
                // error toast, and any other type gets a coming-soon toast.
                int selected = spinner.getSelectedItemPosition();
                final String value = labels.get(selected);
                if (value.equals("COD") || value.equals("Wibmo Card")) {
                    UiUtils.showLongToast(getActivity(), getString(R.string.error_edit));
                } else {
                    UiUtils.showLongToast(getActivity(), getString(R.string.label_coming_soon));
                }
            }
        });

        return rootView;
    }

    @Override
    public final void refresh() {
        // Called from the host activity's submit handler. An IllegalArgumentException thrown here
        // stops the submit, and its message is shown as a toast.
        final String paytype = checkoutRes.paymentType;
        // The codes "w.ds.pt.cod" and "w.ds.pt.wibmo_ecard" need no CVV. Any other value needs
        // one, including null when no type was ever selected.
        if ("w.ds.pt.cod".equals(paytype) || "w.ds.pt.wibmo_ecard".equals(paytype)) {
            // do nothing
        } else {
            if (rootView != null) {
                final TextView cvvEditText = (TextView) rootView.findViewById(R.id.pi_data_cvv_input);
                final String cvv;
                cvv = cvvEditText.getText().toString().trim();
                if (cvv.length() == 0) {
                    throw new IllegalArgumentException("Please enter CVV2/CVC2!");
                }
                // The trimmed CVV goes into checkoutRes.amount and the field is then cleared, so a
                // second submit needs the CVV typed again.
                checkoutRes.amount = cvv;
                cvvEditText.setText("");
            } else {
                // Without a view no CVV can have been entered, so this fails the same way as an
                // empty field.
                throw new IllegalArgumentException("Please enter CVV2/CVC2!");
            }
        }
    }
}
