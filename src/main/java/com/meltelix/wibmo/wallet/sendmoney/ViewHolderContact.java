/*
 * Holds the views of one contact row and forwards taps on the whole row to a ContactClickListener
 * as a position number.
 */
package com.meltelix.wibmo.wallet.sendmoney;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.meltelix.wibmo.hdfc.R;

import de.hdodenhof.circleimageview.CircleImageView;

/**
 * View holder for a contact row; passes clicks to a {@link ContactClickListener}.
 */
class ViewHolderContact extends RecyclerView.ViewHolder implements View.OnClickListener {

    @BindView(R.id.imgPhoneIcn)
    CircleImageView imgContactIcn;

    @BindView(R.id.txtContactTxt)
    TextView txtName;

    @BindView(R.id.phone_email)
    TextView txtEmailOrPhone;

    public ContactClickListener listener;

    public ViewHolderContact(View itemView, ContactClickListener listener) {
        super(itemView);
        this.listener = listener;
        ButterKnife.bind(ViewHolderContact.this, itemView);
        itemView.setOnClickListener(this);
    }

    @Override
    public void onClick(View pView) {
        // The position comes from the row view's tag, not the adapter, so the code that binds the
        // row must set the tag to its index. A missing tag or one whose text is not an integer
        // makes parseInt throw NumberFormatException, and listener must be non-null.
        int position = Integer.parseInt("" + pView.getTag());
        listener.onContactClick(position);
    }

}
