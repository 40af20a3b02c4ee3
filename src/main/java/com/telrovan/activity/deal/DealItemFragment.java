/*
 * Shows one deal as a pager card. onCreateView inflates the item layout and keeps its views, and
 * onViewCreated fills them from the Deal stored in the fragment arguments under the key "deals".
 * The view fields must be bound before onViewCreated runs.
 */
package com.telrovan.activity.deal;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.telrovan.R;
import com.telrovan.helper.APIHelper;
import com.telrovan.models.Deal;
import com.koushikdutta.ion.Ion;

public class DealItemFragment extends Fragment {

    private Deal deal;
    private ImageView dealImage;
    private TextView titleView, dealTextView, offerCodeView, validityView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.item_deal, container, false);
        dealImage = (ImageView) view.findViewById(R.id.ivDealImage);
        titleView = (TextView) view.findViewById(R.id.tvDealTitle);
        dealTextView = (TextView) view.findViewById(R.id.tvDealText);
        offerCodeView = (TextView) view.findViewById(R.id.tvOfferCode);
        validityView = (TextView) view.findViewById(R.id.tvValidity);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getArguments() != null) {
            deal = (Deal) getArguments().getSerializable("deals");
        }

        // Load the deal image into the image view
        Ion.with(getActivity()).load(deal.imageFile).withBitmap().centerCrop().error(R.color.deal_red).intoImageView(dealImage);
        titleView.setText(deal.title);
        dealTextView.setText(deal.dealText);
        offerCodeView.setText(deal.promoCode);
        // The end date is not shown as stored. APIHelper.getDealTimestamp turns it into the
        // validity text.
        validityView.setText(APIHelper.getDealTimestamp(deal.endDate));
    }
}
