/*
 * Renders business users as list rows showing the business name and, only when the user has a
 * business URL, a link icon that opens that URL in an external app. getView inflates each row once
 * and caches its views in a UserViewHolder stored as the view tag, so recycled rows skip the view
 * lookups; the users list is read by position both while binding and later when the icon is
 * clicked.
 */
package com.telrovan.adapter;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.telrovan.R;
import com.telrovan.models.UserData;

import java.util.ArrayList;

public final class BroadcastUserAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    protected Context context;
    protected ArrayList<UserData> users = new ArrayList<> ();

    public BroadcastUserAdapter(Context context,ArrayList<UserData> list) {
        inflater = LayoutInflater.from(context);
        this.context = context;
        this.users=list;
    }


    @Override
    public final Object getItem(final int index) {
        return users.get(index);
    }

    public final int getCount() {
        return users.size();
    }

    public final long getItemId(final int index) {
        return 0;
    }

    /**
     * rowView is null only when the list has no recycled row to reuse; otherwise the tag set at
     * first inflation already holds the cached views.
     */
    public final View getView(final int position, View rowView, final ViewGroup parent) {
        UserViewHolder holder;
        if (rowView == null) {
            rowView = inflater.inflate(R.layout.broadcast_user, parent, false);
            holder = new UserViewHolder();
            holder.nameView = (TextView) rowView.findViewById(R.id.tvBroadcastUser);
            holder.linkView = (ImageView) rowView.findViewById(R.id.ivBusinessLink);
            rowView.setTag(holder);
        } else {
            holder = (UserViewHolder) rowView.getTag();
        }
        // Visibility is set both ways because a recycled row may still show the icon left over
        // from a user that had a URL.
        holder.linkView.setVisibility(!TextUtils.isEmpty(users.get(position).businessURL) ? View.VISIBLE : View.GONE);
        holder.nameView.setText(users.get(position).businessName);
        // The listener is replaced on every bind, so a recycled row opens the URL of the user now
        // at this position, not of the one it first showed.
        holder.linkView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openBusinessUrl(users.get(position).businessURL);
            }
        });
        return rowView;
    }
    /**
     * Opening business's external website; retries with an http:// prefix when no activity handles the raw URL
     */
    final void openBusinessUrl(String url) {
        try {
            Intent uriIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            context.startActivity(uriIntent);
        } catch (ActivityNotFoundException exception) {
            Intent uriIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + url));
            context.startActivity(uriIntent);
        }
    }

    public final class UserViewHolder {
        TextView nameView;
        ImageView linkView;
    }
}
