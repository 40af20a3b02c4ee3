/*
 * Fills a list row for each send-money group type with an icon and a localised label. Rows are
 * inflated from the layout id given to the constructor, or reused when the list supplies a convert
 * view. The item for each position comes from DFGroupType.getAt, not from the array handed to the
 * superclass. Its name or id then picks the icon and label pair.
 */
package com.meltelix.wibmo.wallet.sendmoney;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.meltelix.wibmo.core.pojo.DFGroupType;
import com.meltelix.wibmo.hdfc.R;

public final class GroupTypeAdapter extends ArrayAdapter<DFGroupType> {

    private Context context;
    /**
     * Layout inflated for every new row.
     */
    int layoutResId;

    public GroupTypeAdapter(Context context, int layoutResourceId, DFGroupType[] items) {
        super(context, layoutResourceId, items);
        this.context = context;
        this.layoutResId = layoutResourceId;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            LayoutInflater inflater = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
            // Inflated with a null parent, so the row is not attached here; the list attaches the
            // returned view.
            row = inflater.inflate(layoutResId, null);
        }

        // A null result from getAt leaves the row exactly as it was inflated or recycled.
        DFGroupType item = DFGroupType.getAt(position);
        if (item != null) {
            TextView textHolder = (TextView) row.findViewById(R.id.smdlr_name);
            // The text view carries the group type itself as its tag, so code handling a click can
            // read the chosen item from the view.
            textHolder.setTag(item);
            if (item.getName() == null)
                new StringBuilder("Name was null for ").append(item.getId());
            else {
                ImageView iconHolder = (ImageView) row.findViewById(R.id.smdlr_img);
                // Checks run in order and the first match wins. The names Facebook, Airtime and
                // Cards are tested first, then the ids qrcode and bank, then the names Mobile and
                // Email. An item matching none of these keeps whatever icon and text the row
                // already had.
                if (item.getName().equals("Facebook")) {
                    iconHolder.setImageResource(R.drawable.facebook);
                    textHolder.setText(context.getResources().getString(R.string.label_facebook));
                } else if (item.getName().equals("Airtime")) {
                    iconHolder.setImageResource(R.drawable.mobile_recharge);
                    textHolder.setText(context.getResources().getString(R.string.label_airtime));
                } else if (item.getName().equals("Cards")) {
                    iconHolder.setImageResource(R.drawable.card);
                    textHolder.setText(context.getResources().getString(R.string.label_card));
                } else if (item.getId().equals("qrcode")) {
                    iconHolder.setImageResource(R.drawable.scan_bill);
                    textHolder.setText(context.getResources().getString(R.string.label_qrcode));
                } else if (item.getId().equals("bank")) {
                    iconHolder.setImageResource(R.drawable.bank);
                    textHolder.setText(context.getResources().getString(R.string.label_bank));
                } else if (item.getName().equals("Mobile")) {
                    iconHolder.setImageResource(R.drawable.mobile);
                    textHolder.setText(context.getResources().getString(R.string.label_mobile));
                } else if (item.getName().equals("Email")) {
                    iconHolder.setImageResource(R.drawable.email);
                    textHolder.setText(context.getResources().getString(R.string.label_email));
                } else {
                    new StringBuilder("unknown name: ").append(item.getName());
                }
            }
        }
        return row;
    }
}
