package com.telrovan.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telrovan.R;
import com.telrovan.activity.FindBusinessActivity;
import com.telrovan.models.UserData;
import com.telrovan.xmpp.NotificationRegistry;
import com.telrovan.xmpp.XmppConnectionManager;
import com.telrovan.helper.KiaskIntializer;
import com.telrovan.helper.TelroVanConstants;

import org.jivesoftware.smack.roster.Roster;

import java.util.ArrayList;

/**
 * Business rows with the online dot of each business. A tap opens the chat, a long tap selects
 * the business for one message to several; while anything is selected a tap selects or
 * deselects too. With a header, the first row explains the list of online businesses.
 */
public final class BusinessAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_HEADER = 0;
    private static final int TYPE_BUSINESS = 1;

    private final LayoutInflater inflater;
    private final ArrayList<UserData> businesses;
    private final boolean hasHeader;
    private final BusinessSelectionListener listener;
    public BusinessRemovalListener removalListener;

    public BusinessAdapter(Context context, ArrayList<UserData> businesses, boolean hasHeader, BusinessSelectionListener listener) {
        this.inflater = LayoutInflater.from(context);
        this.businesses = businesses;
        this.hasHeader = hasHeader;
        this.listener = listener;
    }

    @Override
    public int getItemViewType(int position) {
        return hasHeader && position == 0 ? TYPE_HEADER : TYPE_BUSINESS;
    }

    @Override
    public int getItemCount() {
        return businesses.size() + (hasHeader && !businesses.isEmpty() ? 1 : 0);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_HEADER) {
            return new RecyclerView.ViewHolder(inflater.inflate(R.layout.row_business_header, parent, false)) {
            };
        }
        return new BusinessViewHolder(inflater.inflate(R.layout.row_business, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        if (!(viewHolder instanceof BusinessViewHolder)) {
            return;
        }
        BusinessViewHolder holder = (BusinessViewHolder) viewHolder;
        final UserData business = businesses.get(hasHeader ? position - 1 : position);
        holder.nameView.setText(business.businessName);
        holder.nameView.setCompoundDrawablesWithIntrinsicBounds(isOnline(business) ? R.drawable.online_dot : R.drawable.offline_dot, 0, 0, 0);
        holder.descriptionView.setText(business.description);
        holder.itemView.setSelected(business.isSelected);
        holder.selectedView.setVisibility(business.isSelected ? View.VISIBLE : View.GONE);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (FindBusinessActivity.businessCache.isEmpty()) {
                    listener.onUserClicked(business);
                } else {
                    toggle(business);
                }
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                toggle(business);
                return true;
            }
        });
    }

    private void toggle(UserData business) {
        if (business.isSelected) {
            if (removalListener != null) {
                removalListener.onBusinessRemoved(business);
            }
        } else {
            listener.onBusinessSelected(business);
        }
    }

    private static boolean isOnline(UserData business) {
        if (!NotificationRegistry.getInstance(KiaskIntializer.getContext()).isConnected) {
            return false;
        }
        return Roster.getInstanceFor(XmppConnectionManager.getConnection())
                .getPresence(business.username + TelroVanConstants.USER_SUFFIX).isAvailable();
    }

    static final class BusinessViewHolder extends RecyclerView.ViewHolder {
        final TextView nameView;
        final TextView descriptionView;
        final View selectedView;

        BusinessViewHolder(View view) {
            super(view);
            nameView = (TextView) view.findViewById(R.id.tvBusinessName);
            descriptionView = (TextView) view.findViewById(R.id.tvBusinessDescription);
            selectedView = view.findViewById(R.id.ivSelected);
        }
    }

    public interface BusinessSelectionListener {
        void onBusinessSelected(UserData data);

        void onUserClicked(UserData data);
    }

    public interface BusinessRemovalListener {
        void onBusinessRemoved(UserData data);
    }
}
