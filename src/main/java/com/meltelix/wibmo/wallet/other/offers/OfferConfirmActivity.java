/*
 * Shows a confirmation screen for an offer action. It reads an action code, action data, slide
 * JSON and offer id from the intent extras and titles the action bar from the category text before
 * the first "|" in the action data. It then hands all four values to the embedded confirm
 * fragment. If that offer id is already in the fragment's static confirmed map, the action runs at
 * once and the activity finishes without waiting for the user.
 */
package com.meltelix.wibmo.wallet.other.offers;

import android.os.Bundle;

import com.meltelix.wibmo.core.android.base.WibmoLoggedinTopLevelActivity;
import com.meltelix.wibmo.hdfc.R;

public class OfferConfirmActivity extends WibmoLoggedinTopLevelActivity {

    private int actionCode;
    private OfferConfirmFragment confirmFragment;
    private String actionData;
    private String slideJson;
    private String actionId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        doOnCreatePreChecks();
        setContentView(R.layout.activity_offer_confirm);
        doOnCreatePostChecks();
        initCustomActionBar(true, false);
        doHouseKeeping();

        // The fragment is declared in the layout, so it can only be found after setContentView has
        // run.
        this.confirmFragment = (OfferConfirmFragment) getSupportFragmentManager()
                .findFragmentById(R.id.offerConfirmFragment);

        Bundle extras = this.getIntent().getExtras();

        if (extras != null) {

            actionCode = extras.getInt("actionCode");
            actionData = extras.getString("actionData");
            slideJson = extras.getString("slideJson");
            actionId = extras.getString("actionId");

            // For example "Movies|..." takes the localized movies label, while "Gifts|x" is not a
            // listed category and becomes the title "Gifts". Action data without any "|" leaves
            // the title unchanged.
            int index=actionData.indexOf("|");
            if(index != -1) {
                switch (actionData.substring(0, index)) {

                    case "Dining & Home Delivery":
                        setActionBarTitle(getString(R.string.label_dining_home_del_with_newline));
                        break;
                    case "Fees":
                        setActionBarTitle(getString(R.string.label_fees));
                        break;
                    case "Electricity":
                        setActionBarTitle(getString(R.string.label_electricity));
                        break;

                    case "Movies":
                        setActionBarTitle(getString(R.string.label_movies));
                        break;

                    case "Shopping":
                        setActionBarTitle(getString(R.string.label_shopping));
                        break;

                    case "Travel":
                        setActionBarTitle(getString(R.string.title_travel));
                        break;

                    case "Water":
                        setActionBarTitle(getString(R.string.label_water));
                        break;

                    case "SmartBuy":
                        setActionBarTitle(getString(R.string.title_smartbuy));
                        break;
                    default:
                        setActionBarTitle(actionData.substring(0, index));
                        break;
                }
            }

            // These package-visible fields are read later by performAction, whether the user
            // confirms or the offer is replayed at once below.
            this.confirmFragment.actionCode = actionCode;
            this.confirmFragment.actionData = actionData;
            this.confirmFragment.slideJson = slideJson;
            this.confirmFragment.offerId = actionId;
            // an offer confirmed before is acted on at once without asking again
            if (OfferConfirmFragment.confirmedOffers.get(this.confirmFragment.offerId) != null) {
                // The action starts before finish, so it still has this activity to launch from.
                this.confirmFragment.performAction();
                finish();
            }
        }
    }

}
