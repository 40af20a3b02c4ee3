package com.meltelix.wibmo.wallet.account;

import rx.subscriptions.CompositeSubscription;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.meltelix.wibmo.core.Credentials;
import com.meltelix.wibmo.core.ServiceApiClient;
import com.meltelix.wibmo.core.UserSession;
import com.meltelix.wibmo.hdfc.R;
import com.meltelix.wibmo.wallet.CardDetails;
import com.meltelix.wibmo.wallet.CardDisplayDialog;


public class LinkedCardsFragment extends Fragment {

    private static volatile boolean initialized = false;
    Credentials card = null;
    private View view = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_wallet_account_linkedcards, container, false);

        // A non-null linked-card list is assumed to have at least one entry; the first one is read as
        // the linked card.
        if (UserSession.getLinkedCards() != null)
            card = UserSession.getLinkedCards().get(0);
        else
            card = null;

        if (card != null) {

            TextView cardValueTxt = (TextView) view.findViewById(R.id.linkedcards_card_value);
            String value = card.cardNumber;
            // Keeps the first four and last four characters with eight X between, so the card number
            // needs at least four characters. For example, "1111222233334444" becomes
            // "1111XXXXXXXX4444" before spacing.
            cardValueTxt.setText(ServiceApiClient.spaceEveryFourDigits(value.substring(0, 4) +
                    "XXXXXXXX" + value.substring(value.length() - 4, value.length())));

            TextView viewDetailsTxt = (TextView) view.findViewById(R.id.linkedcards_viewdetails);

            // One listener serves both the masked number and the "view details" text, so either
            // tap opens the same dialog.
            View.OnClickListener fragmentListener = new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    FragmentManager fragmentManager = getFragmentManager();

                    CardDetails cardDetails = new CardDetails();
                    cardDetails.pan = card.cardNumber;
                    // Expiry is the expiry month followed by the expiry year minus its first two characters, so
                    // the year needs at least two characters. For example, "AB" + "XYCD" gives
                    // "ABCD".
                    cardDetails.expiry = card.expiryMonth + card.expiryYear.substring(2);
                    cardDetails.cvv2 = card.cvv2;
                    cardDetails.holderName = UserSession.getFullName(getActivity());

                    CardDisplayDialog dialog = new CardDisplayDialog();
                    dialog.cardDetails = cardDetails;
                    dialog.show(fragmentManager, "dialog");
                }
            };

            cardValueTxt.setOnClickListener(fragmentListener);
            viewDetailsTxt.setOnClickListener(fragmentListener);
        }

        return view;

    }

    private CompositeSubscription subscriptions = new CompositeSubscription(); // to facilitate clean unsubscriptions on lifecycle events
    @Override
    public void onDestroy() {
        subscriptions.unsubscribe();
        super.onDestroy();
    }

}
