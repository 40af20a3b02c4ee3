/*
 * Binds a list of send-money contacts into RecyclerView rows, one row per list entry. Each row
 * shows a display name and either the first phone number or, failing that, the first email
 * address. The contact image is loaded with that same value. Rows with neither get empty text and
 * a default person icon. The click listener given to the constructor is passed to every view
 * holder this adapter creates.
 */
package com.meltelix.wibmo.wallet.sendmoney;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.meltelix.wibmo.core.android.UiUtils;
import com.meltelix.wibmo.core.pojo.SendMoneyContactBean;
import com.meltelix.wibmo.hdfc.R;

import java.util.List;

final class ContactAdapter extends RecyclerView.Adapter {
    private List<SendMoneyContactBean> contacts;
    /**
     * Holds the contact of the row bound most recently; every bind overwrites it.
     */
    private SendMoneyContactBean currentContact;
    private ContactClickListener listener;
    private Context context;

    @Override
    public final int getItemCount() {
        return contacts.size();
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_sendmoney_list_row, parent, false);
        return new ViewHolderContact(view, listener);
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ViewHolderContact viewHolder = (ViewHolderContact) holder;
        String mobile = null, email = null;
        currentContact = contacts.get(position);
        // The row position is stored as a string tag, e.g. position 3 is stored as "3".
        viewHolder.itemView.setTag(String.valueOf(position));
        if (currentContact != null) {
            try {
                //prevent for special characters
                if (!"null".equals(currentContact.getName()) && !UiUtils.isValidEmail(currentContact.getName()) && currentContact.getName().matches(".*[a-zA-Z]+.*")) {
                    viewHolder.txtName.setText(currentContact.getName());
                } else {
                    viewHolder.txtName.setText(R.string.label_no_name_in_brakets);
                }

                //if phone number available
                if (currentContact.getPhoneNo() != null && !currentContact.getPhoneNo().isEmpty()) {
                    // Phone takes priority over email. The first phone value is trimmed and used
                    // to look up the contact image. The shown text uses the untrimmed value after
                    // the mobile label.
                    mobile = currentContact.getPhoneNo().iterator().next().trim();
                    UiUtils.loadContactImage(context, viewHolder.imgContactIcn, mobile);
                    viewHolder.txtEmailOrPhone.setText(context.getString(R.string.label_mobile_with_colan) + currentContact.getPhoneNo().iterator().next());
                } else if (currentContact.getEmailId() != null && !currentContact.getEmailId().isEmpty()) {
                    email = currentContact.getEmailId().iterator().next().trim();
                    UiUtils.loadContactImage(context, viewHolder.imgContactIcn, email);
                    viewHolder.txtEmailOrPhone.setText(context.getString(R.string.label_email_with_colan) + currentContact.getEmailId().iterator().next());
                } else {
                    // With neither phone nor email, the text is cleared so a recycled row does not
                    // keep the previous contact's value, and the default icon is set.
                    viewHolder.txtEmailOrPhone.setText("");
                    viewHolder.imgContactIcn.setImageResource(R.drawable.social_person_dark);
                }
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Keeps the caller's list reference; rows read from it at bind time.
     */
    ContactAdapter(Context con, List<SendMoneyContactBean> contactItems, ContactClickListener list) {
        this.context = con;
        this.contacts = contactItems;
        this.listener = list;
    }
}
