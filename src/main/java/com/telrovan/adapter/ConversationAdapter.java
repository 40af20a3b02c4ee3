/*
 * Shows conversations in a RecyclerView, each row with last message, formatted time, unread badge,
 * display name and a round avatar loaded asynchronously. Binding reads the adapter's conversations
 * list by position, and the avatar URL is built through Cloudinary from a user map in ImageHelper
 * keyed by the part of the jabber id before "@". getFilter narrows rows by name, drawing from the
 * fragment's conversations list so the full set survives when the adapter's own list is swapped
 * for filtered results; row clicks go to the optional listener.
 */
package com.telrovan.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cloudinary.Transformation;
import com.telrovan.R;
import com.telrovan.activity.homeScreen.MyMessagesFragment;
import com.telrovan.helper.APIHelper;
import com.telrovan.helper.ImageHelper;
import com.telrovan.helper.KiaskIntializer;
import com.telrovan.helper.TelroVanConstants;
import com.telrovan.models.Conversation;
import com.telrovan.models.UserData;
import com.koushikdutta.ion.Ion;

import java.util.ArrayList;
import java.util.List;

public final class ConversationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    protected Context context;
    protected ArrayList<Conversation> conversations = new ArrayList<>();
    private LayoutInflater inflater;
    public OnConversationClickListener listener;
    MyMessagesFragment fragment;

    public ConversationAdapter(Context context,ArrayList<Conversation> list,MyMessagesFragment fragment) {
        inflater = LayoutInflater.from(context);
        this.context = context;
        this.conversations=list;
        this.fragment=fragment;
    }


    /**
     * The type comes from each conversation, but onCreateViewHolder inflates the same row layout
     * whatever the type.
     */
    public final int getItemViewType(int position) {

        return conversations.get(position).viewType;

    }

    @Override
    public final int getItemCount() {
        return conversations.size();
    }


@Override
public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    return new ConversationViewHolder(inflater.inflate(R.layout.row_conversation, parent, false));
}

@Override
public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    ConversationViewHolder conversationViewHolder = (ConversationViewHolder) holder;
    conversationViewHolder.messageView.setText(conversations.get(position).lastmessage);
    conversationViewHolder.timeStampView.setText(APIHelper.
            getMessageTimestamp(conversations.get(position).timeStamp));
    // Appending "" passes a string, since setText with a bare int would treat the number as a
    // string resource id.
    conversationViewHolder.countView.setText(conversations.get(position).unread + "");
    conversationViewHolder.countView.setVisibility(conversations.get(position).unread > 0 ? View.VISIBLE : View.GONE);
    // A non-empty companyName is shown only for non-broadcast conversations; broadcasts always
    // show conversationName.
    String name = (!conversations.get(position).isBroadcast && !TextUtils.isEmpty(conversations.get(position).companyName)) ? conversations.get(position).companyName : conversations.get(position).conversationName;
    conversationViewHolder.nameView.setText(name);
    String userJID = conversations.get(position).jabberId.split("@")[0];
    boolean broadcast = conversations.get(position).isBroadcast;
    TelroVanConstants.logInfo("iUrl", userJID);
    // Ion loads the bitmap off the main thread; the broadcast or chat avatar drawable serves both
    // as placeholder while loading and as fallback when loading fails.
    Ion.with(context)
            .load(getProfileImageUrl(userJID, broadcast)).withBitmap().centerCrop()
            .placeholder(broadcast ? R.drawable.broadcast_avatar_circle : R.drawable.chat_avatar_circle)
            .error(broadcast ? R.drawable.broadcast_avatar_circle : R.drawable.chat_avatar_circle).intoImageView(conversationViewHolder.avatarView);

}


/**
 * Getting profile image url of user and business; returns an empty string on failure
 */
private static String getProfileImageUrl(String uid, boolean isBroadcast) {
    String imageUrl = "";
    UserData userData = ImageHelper.getInstance().mUserMap.get(uid);
    try {
        // Business users get the "_business" suffix, so their logo and personal photo sit under
        // separate public ids; broadcasts replace the id altogether.
        if (isBroadcast) {
            uid = "";
        } else if (userData != null && userData.isBusiness) {
            uid = uid + "_business";
        }
        // A stored value not starting with "http" is used as a Cloudinary version for the public
        // id, while an absolute URL is pulled remotely with type "fetch". Both paths apply a 100
        // by 100 transformation with radius "max", which rounds the image. Any exception here is
        // caught below and yields an empty string.
        if (!(userData.isBusiness ? userData.businessLogoURL : userData.profilePic).startsWith("http")) {
            imageUrl = KiaskIntializer.mCloudinary.url().version(userData.isBusiness ? userData.businessLogoURL : userData.profilePic).transformation(new Transformation().width(100).height(100).radius("max")).generate(uid);
        } else {
            imageUrl = KiaskIntializer.mCloudinary.url().transformation(new Transformation().width(100).height(100).radius("max")).type("fetch").generate(userData.isBusiness ? userData.businessLogoURL : userData.profilePic);
        }
        TelroVanConstants.logInfo("Profile Url", imageUrl);
    } catch (Exception exception) {
        imageUrl = "";
        TelroVanConstants.logWarning("ConversationAdapter loadImage", exception.getMessage());
    }
    return imageUrl;
}

/**
 * ViewHolder for a single conversation row
 */

public final class ConversationViewHolder extends RecyclerView.ViewHolder {

    private TextView timeStampView;
    private ImageView avatarView;
    private TextView nameView;
    private TextView messageView;
    private TextView countView;
    private View itemView;

    public ConversationViewHolder(View view) {
        super(view);
        itemView = view;
        avatarView = (ImageView) view.findViewById(R.id.ivProfileAvatar);
        timeStampView = (TextView) view.findViewById(R.id.tvChatTimeStamp);
        messageView = (TextView) view.findViewById(R.id.tvChatText);
        nameView = (TextView) view.findViewById(R.id.tvChatName);
        countView = (TextView) view.findViewById(R.id.tvCount);
        // The position is read when the click happens, because the position the row was bound at
        // can be stale after inserts, removals or filtering; NO_POSITION means the row currently
        // has no adapter position and the click is ignored.
        itemView.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    int position = getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION) {
                        return;
                    }
                    Conversation conversation = conversations.get(position);
                    getAdapterPosition();
                    listener.onConversationClick(conversation);
                }
            }
        });
    }
}

/**
 * Filters the fragment's full conversation list by conversation name
 */
public Filter getFilter() {
    return new Filter() {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults filterResults = new FilterResults();
            List<Conversation> tempList = new ArrayList<>();
            // On the first filter the adapter's current list is kept in the fragment as the
            // unfiltered source, so later filters search the full set even after publishResults
            // has replaced the adapter's list.
            if (fragment.conversations == null) {
                fragment.conversations = conversations;
            }
            if (constraint != null) {
                if (fragment.conversations != null & fragment.conversations.size() > 0) {
                    for (Conversation conversation : fragment.conversations) {
                        // Keeps conversations whose lowercased name contains the lowercased constraint text.
                        if (conversation.conversationName.toLowerCase().contains(constraint.toString().toLowerCase())) {
                            tempList.add(conversation);
                        }
                    }
                }
                filterResults.values = tempList;
            }

            return filterResults;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // After the swap the whole RecyclerView rebinds, and the positions used by binding and
            // clicks refer to the filtered list.
            conversations = (ArrayList<Conversation>) results.values;
            notifyDataSetChanged();
        }
    };
}


    /**
     * Callback for clicks on a conversation row
     */
    public interface OnConversationClickListener {
        void onConversationClick(Conversation conversation);
    }
}
