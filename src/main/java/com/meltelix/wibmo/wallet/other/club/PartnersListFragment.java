/*
 * Inflates the wallet partner list screen and keeps references to its ListView and progress bar.
 * The nested PartnerListAdapter renders an array of MerchantAppPartner entries as rows showing
 * category, name and image. Tapping a row opens the partner's app or its store page.
 */
package com.meltelix.wibmo.wallet.other.club;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bugsnag.android.Bugsnag;
import com.meltelix.wibmo.core.android.UiUtils;
import com.meltelix.wibmo.core.android.util.image.ImageSetterPojo;
import com.meltelix.wibmo.core.pojo.MerchantAppPartner;
import com.meltelix.wibmo.hdfc.R;
import com.meltelix.wibmo.main.MyApplication;

import java.util.List;

public class PartnersListFragment extends Fragment {
    Context context;
    private View rootView = null;
    ListView listView = null;
    List<MerchantAppPartner> partners;
    PartnerListAdapter adapter = null;
    private ProgressBar progressBar;
    int placeholderImage;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        context = getActivity();
        // Inflate the layout for this fragment

        if (rootView != null) {
            // A view left from an earlier creation is detached from its old parent before the
            // layout is inflated again.
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null)
                parent.removeView(rootView);
        }

        try {
            rootView = inflater.inflate(R.layout.fragment_wallet_partners_list, container, false);

        } catch (InflateException e) {
            // Inflation failures are reported to Bugsnag rather than rethrown.
            Bugsnag.notify(e);

        }

        listView = (ListView) rootView.findViewById(R.id.partnerListView);
        progressBar = (ProgressBar) rootView.findViewById(R.id.fwpl_partners_progress_bar);
        return rootView;

    }

    /**
     * ArrayAdapter whose rows are built in getView from the array it was given, indexed by list
     * position.
     */
    final class PartnerListAdapter extends ArrayAdapter<MerchantAppPartner> {

        private MerchantAppPartner[] partnerArray = null;

        public PartnerListAdapter(Context context, MerchantAppPartner[] partners) {
            super(context, R.layout.fragment_wallet_partnerlist_rows, partners);
            this.partnerArray = partners;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Reuses convertView when the list supplies one and inflates the row layout only for a
            // new row, using the fragment's context field to get the inflater.
            if (convertView == null) {
                LayoutInflater vi = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = vi.inflate(R.layout.fragment_wallet_partnerlist_rows, null);
            }

            final MerchantAppPartner partner = partnerArray[position];
            // Only a non-null entry fills the category, name and image views; the tag and click
            // handler below are set for every row.
            if (partner != null) {
                TextView category = (TextView) convertView
                        .findViewById(R.id.partner_category);
                category.setText(partner.getPartnerCategory());

                TextView name = (TextView) convertView
                        .findViewById(R.id.partner_name);
                name.setText(partner.getPartnerName());

                ImageView image = (ImageView) convertView
                        .findViewById(R.id.partner_image);

                ImageSetterPojo imageSetterPojo = new ImageSetterPojo();
                imageSetterPojo.view = image;
                // The bag icon is shown while the image loads and when it fails.
                imageSetterPojo.placeholder = R.drawable.icon_bag;
                imageSetterPojo.errorResId = R.drawable.icon_bag;
                MyApplication.imageLoader.fetchImage(partner.getPartnerImage(), imageSetterPojo);

            }

            // The click handler is replaced on each bind, so a recycled row always acts on the
            // entry now shown at this position.
            convertView.setTag(partner);
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A row with no entry or no app package does nothing when tapped.
                    if (partner == null || partner.getPartnerAppPackage() == null)
                        return;
                    UiUtils.openAppOrStore(getActivity(), partner.getPartnerAppPackage());
                }
            });

            return convertView;
        }
    }

}
