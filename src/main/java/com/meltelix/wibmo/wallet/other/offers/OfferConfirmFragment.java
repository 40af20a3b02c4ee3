/*
 * Asks the user to confirm an offer and then runs its action. The host activity writes the action
 * code, action data, slide JSON and offer id straight into this fragment's package fields. The
 * confirm button records the offer id in a map shared by the whole process, runs the action and
 * closes the activity. Later openings of the same offer skip the prompt until clearConfirmedOffers
 * empties the map.
 */
package com.meltelix.wibmo.wallet.other.offers;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.meltelix.wibmo.core.android.UiUtils;
import com.meltelix.wibmo.core.android.slide.SlideActionHandler;
import com.meltelix.wibmo.hdfc.R;
import com.meltelix.wibmo.main.MyApplication;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;
import java.util.Map;

public class OfferConfirmFragment extends Fragment {

    private Tracker tracker = null;
    /**
     * -1 means no slide action, and performAction then opens the deals screen instead.
     */
    int actionCode = -1;
    String actionData;
    String slideJson;
    String offerId;
    private Context context;
    private Button confirmButton;
    /**
     * Static, so it lives as long as the process. Only true is ever stored, and callers check just
     * that a key is present.
     */
    static Map<String, Boolean> confirmedOffers = new HashMap<String, Boolean>();

    public static void clearConfirmedOffers() {
        confirmedOffers.clear();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        context = getActivity();

        View v = inflater.inflate(R.layout.fragment_confirm_offer, container, false);

        MyApplication application = (MyApplication) getActivity().getApplication();
        tracker = application.getTracker();

        confirmButton = (Button) v.findViewById(R.id.btn_confirm_offers);
        UiUtils.styleButton(getActivity(), confirmButton, true);

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The id is recorded before the action runs, so opening the same offer again goes
                // straight to the action.
                confirmedOffers.put(offerId, new Boolean(true));
                performAction();
                getActivity().finish();
                return;
            }
        });
        return v;
    }

    /**
     * A code of -1 opens deals; any other code, together with the action data and slide JSON, goes
     * to the slide action handler.
     */
    public final void performAction() {

        if (actionCode == -1) {
            UiUtils.openDeals(getActivity());
        } else {
            SlideActionHandler.handleSlideAction(getActivity(), actionCode, actionData, slideJson);
        }
    }
}
