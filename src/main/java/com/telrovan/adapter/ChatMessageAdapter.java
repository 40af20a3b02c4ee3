/*
 * Displays the messages of one chat conversation as rows in a RecyclerView, picking one of five
 * row layouts from each message's stored view type. onCreateViewHolder inflates the layout for
 * that type, ChatViewHolder looks up only the views that layout has, and onBindViewHolder fills
 * them with text, timestamps, delivery ticks, avatars, shared images or transaction details.
 * Avatars and shared images are built as Cloudinary URLs and loaded with Ion. The context is cast
 * to ChatScreenActivity throughout, so the adapter only works when built with that activity; the
 * activity's conversation, current user and payment fields are read and written during binding and
 * clicks.
 */
package com.telrovan.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cloudinary.Transformation;
import com.meltelix.wibmo.sdk.WibmoSDK;
import com.meltelix.wibmo.sdk.inapp.InAppTxnIdCallback;
import com.meltelix.wibmo.sdk.inapp.pojo.TransactionInfo;
import com.meltelix.wibmo.sdk.inapp.pojo.WPayInitRequest;
import com.telrovan.R;
import com.telrovan.activity.ChatScreenActivity;
import com.telrovan.activity.FullScreenImage;
import com.telrovan.core.KiaskDatabase;
import com.telrovan.xmpp.NotificationRegistry;
import com.telrovan.helper.APIHelper;
import com.telrovan.helper.GsonHelper;
import com.telrovan.helper.ImageHelper;
import com.telrovan.helper.KiaskData;
import com.telrovan.helper.KiaskIntializer;
import com.telrovan.helper.TelroVanConstants;
import com.telrovan.models.Conversation;
import com.telrovan.models.KiaskMessage;
import com.telrovan.models.TransactionDetail;
import com.telrovan.models.TransactionPaymentDetail;
import com.telrovan.models.UserData;
import com.koushikdutta.ion.Ion;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.DecimalFormat;
import java.util.ArrayList;

// View types: 0 own text, 1 own image, 2 other text, 3 other image, 4 other transaction
public final class ChatMessageAdapter extends RecyclerView.Adapter {

    private LayoutInflater inflater;
    protected Context context;
    /**
     * Signed-in user's profile, read once in the constructor; only its username is used, to load
     * the avatar on own rows.
     */
    private UserData userData;
    /**
     * The constructor replaces this with the caller's list, so messages added through addMessage
     * also appear in the caller's list.
     */
    protected ArrayList<KiaskMessage> messages = new ArrayList<>();

    /**
     * Returns the view type stored on the message, so every message must already carry a value
     * from 0 to 4 that matches one of the layouts inflated below.
     */
    @Override
    public int getItemViewType(int position) {
        return messages.get(position).viewType;
    }

    /**
     * Caches the views of one row; which fields are set depends on the view type it was built for,
     * and fields a type does not use stay null.
     */
    public class ChatViewHolder extends RecyclerView.ViewHolder{
        private View rootView;
        private ImageView avatarView;
        private TextView messageText;
        private TextView timestampText;
        private TextView nameText;
        private ImageView statusIcon;
        private ImageView chatImage;
        private TextView transactionIdText;
        private TextView transactionForText;
        private TextView transactionAmountText;
        private TextView errorLabel;
        private TextView errorText;
        private LinearLayout transactionLayout;
        private TextView payButton;

       /**
        * Views common to all layouts are looked up first; if a layout lacks one of them, the
        * platform returns null for it.
        */
       public ChatViewHolder(View view, int viewType){
           super(view);
           rootView = view;
           avatarView = (ImageView)view.findViewById(R.id.ivProfileAvatar);
           timestampText = (TextView)view.findViewById(R.id.tvChatTimeStamp);
           messageText = (TextView)view.findViewById(R.id.tvChatText);
           statusIcon = (ImageView)view.findViewById(R.id.ivStatus);

           // Type 0 has no case because its layout only needs the common views; type 4 adds the
           // pay button and transaction fields.
           switch (viewType){
               case 1:
                   chatImage = (ImageView)view.findViewById(R.id.ivChatImage);
                   break;
               case 2:
                   nameText = (TextView)view.findViewById(R.id.tvChatName);
                   break;
               case 3:
                   nameText = (TextView)view.findViewById(R.id.tvChatName);
                   chatImage = (ImageView)view.findViewById(R.id.ivChatImage);
                   break;
               case 4:

                   payButton = (TextView)view.findViewById(R.id.tvPayZap);
                   transactionLayout = (LinearLayout)view.findViewById(R.id.linearTransaction);
                   nameText = (TextView)view.findViewById(R.id.tvChatName);
                   transactionIdText = (TextView)view.findViewById(R.id.tvTransactionId);
                   transactionForText = (TextView)view.findViewById(R.id.tvTransactionFor);
                   transactionAmountText = (TextView)view.findViewById(R.id.tvTransactionAmount);
                   errorLabel = (TextView)view.findViewById(R.id.tvTransactionErrMsgLabel);
                   errorText = (TextView)view.findViewById(R.id.tvTransactionErrMsg);
                   break;
               default:
                   break;
           }
       }
    }

    /**
     * Each view type maps to its own row layout.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = null;
        if(viewType == 0){
            view = inflater.inflate(R.layout.row_chat_me_text, parent, false);
        }else if(viewType == 1){
            view = inflater.inflate(R.layout.row_chat_me_image, parent, false);
        }else if(viewType == 2){
            view = inflater.inflate(R.layout.row_chat_other_text, parent, false);
        }else if(viewType == 3){
            view = inflater.inflate(R.layout.row_chat_other_image, parent, false);
        }else if(viewType == 4){
            view = inflater.inflate(R.layout.row_chat_other_transaction, parent, false);
        }
        return new ChatViewHolder(view, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
        ChatViewHolder holder = (ChatViewHolder) viewHolder;

        // Each branch fills only the views that its layout has, so the order of the type checks
        // does not matter.
        final int itemType = getItemViewType(position);
        if(itemType == 0){

            holder.messageText.setText(messages.get(position).message);
            holder.timestampText.setText(APIHelper.getMessageTimestamp(messages.get(position).timeStamp));

            // ACK shows the sent tick and DELIVERED shows the delivered tick; any other status
            // leaves 0, which clears the drawable on a recycled row.
            int statusDrawable = 0;
            if(messages.get(position).messageStatus == TelroVanConstants.MESSAGE_STATUS_ACK){
                statusDrawable = R.drawable.sent;
            }else if(messages.get(position).messageStatus == TelroVanConstants.MESSAGE_STATUS_DELIVERED){
                statusDrawable = R.drawable.delivered;
            }

            holder.timestampText.setCompoundDrawablesWithIntrinsicBounds(statusDrawable, 0, 0, 0);
            // Own rows always show the signed-in user's avatar, looked up by their username.
            loadAvatar(true, userData.username, holder.avatarView);
        }else if(itemType == 1){
            TelroVanConstants.logInfo("View Type","1");
            holder.timestampText.setText(APIHelper.getMessageTimestamp(messages.get(position).timeStamp));

            int statusDrawable = 0;
            if(messages.get(position).messageStatus == TelroVanConstants.MESSAGE_STATUS_ACK){
                statusDrawable = R.drawable.sent;
            }else if(messages.get(position).messageStatus == TelroVanConstants.MESSAGE_STATUS_DELIVERED){
                statusDrawable = R.drawable.delivered;
            }
            holder.timestampText.setCompoundDrawablesWithIntrinsicBounds(statusDrawable, 0, 0, 0);

            loadAvatar(true, userData.username, holder.avatarView);
            loadSharedImage(messages.get(position).messageId, holder.chatImage);
        }else if(itemType == 2){
            // In a broadcast conversation the text is replaced by a styled "responded" notice
            // built from the sender's name and company; otherwise the plain message is shown.
            holder.messageText.setText(((ChatScreenActivity)context).conversation.isBroadcast?buildBroadcastText(messages.get(position).name +", "+ messages.get(position).companyName):messages.get(position).message);
            holder.timestampText.setText(APIHelper.getMessageTimestamp(messages.get(position).timeStamp));
            // The avatar key is the part of the jabber id before the first "@", for example
            // "alice@host" gives "alice"; an id without "@" is used whole.
            loadAvatar(false, messages.get(position).jabberId.split("@")[0], holder.avatarView);
        }else if(itemType == 3){
            TelroVanConstants.logInfo("View Type","3");
            // Broadcast image rows hide the picture and show the broadcast notice text in its
            // place; otherwise the shared image is loaded.
            holder.chatImage.setVisibility(((ChatScreenActivity)context).conversation.isBroadcast?View.GONE:View.VISIBLE);
            holder.timestampText.setText(APIHelper.getMessageTimestamp(messages.get(position).timeStamp));
            loadAvatar(false, messages.get(position).jabberId.split("@")[0], holder.avatarView);
            if(!((ChatScreenActivity)context).conversation.isBroadcast)
                loadSharedImage(messages.get(position).messageId, holder.chatImage);
            else holder.messageText.setText(((ChatScreenActivity)context).conversation.isBroadcast?buildBroadcastText(messages.get(position).name +", "+ messages.get(position).companyName):messages.get(position).message);

        }else if(itemType == 4){
            // The transaction fields come from the JSON stored on the message, parsed into a
            // TransactionDetail.
            final TransactionDetail detail = (TransactionDetail)GsonHelper.getGson(messages.get(position).transactionData, TransactionDetail.class);
            String status = messages.get(position).message;
            // Only the exact status text "Transaction Initiated" shows the pay button; INVISIBLE
            // keeps its space so the row layout does not shift.
            if(status.equals("Transaction Initiated")){
                holder.payButton.setVisibility(View.VISIBLE);
            }else {
                holder.payButton.setVisibility(View.INVISIBLE);
            }
            // Three colour schemes are chosen: initiated, successful, and any other status text,
            // which falls through to the failed colours.
            holder.transactionLayout.setBackgroundColor(status.equals("Transaction Initiated")?context.getResources().getColor(R.color.transation_initiated_bg):status.equals("Transaction Successful")?context.getResources().getColor(R.color.transation_successful_bg):context.getResources().getColor(R.color.transation_failed_bg));
            holder.messageText.setTextColor(status.equals("Transaction Initiated")?context.getResources().getColor(R.color.transation_initiated):status.equals("Transaction Successful")?context.getResources().getColor(R.color.transation_successful):context.getResources().getColor(R.color.transation_failed));
            holder.messageText.setText(((ChatScreenActivity)context).conversation.isBroadcast?buildBroadcastText(messages.get(position).name +", "+ messages.get(position).companyName):messages.get(position).message);
            holder.timestampText.setText(APIHelper.getMessageTimestamp(messages.get(position).timeStamp));
            holder.transactionIdText.setText(detail.merTxnId);
            holder.transactionForText.setText(detail.txnDesc);
            // The integer part uses "#" only, so 1234.5 formats as "1,234.50" and 0.5 as ".50"; a
            // null or non-numeric amount makes parseDouble throw.
            DecimalFormat df = new DecimalFormat("###,###,###,###.00");
            String amount= ""+ df.format(Double.parseDouble(detail.txnAmount));
            holder.transactionAmountText.setText(amount);
            // The error label and text are shown together when the detail has an error message and
            // hidden together otherwise.
            if(!TextUtils.isEmpty(detail.errorMsg)){
               holder.errorLabel.setVisibility(View.VISIBLE);
                holder.errorText.setText(detail.errorMsg);
                holder.errorText.setVisibility(View.VISIBLE);
            }else {
                holder.errorLabel.setVisibility(View.GONE);
                holder.errorText.setVisibility(View.GONE);
            }
            loadAvatar(false, messages.get(position).jabberId.split("@")[0], holder.avatarView);

            KiaskDatabase.getInstance(KiaskIntializer.getContext());
            // Asks the database whether this message and merchant transaction id already have a
            // completed transaction, and that result sets the pay button's enabled state.
            boolean isPaymentComplete = KiaskDatabase.hasCompletedTransaction(messages.get(position).messageId, detail.merTxnId);

            holder.payButton.setEnabled(isPaymentComplete);
            TelroVanConstants.logInfo("Payment Button disabled",detail.isPaymentDone+" : "+messages.get(position).transactionStatus);
            // On click, a WPayInitRequest is rebuilt from the payment JSON kept in the transaction
            // detail and handed to WibmoSDK.
            holder.payButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The payment JSON is a separate string inside the detail, parsed here on each
                    // click rather than at bind time.
                    TransactionPaymentDetail paymentDetail = (TransactionPaymentDetail)GsonHelper.getGson(detail.jsonBody, TransactionPaymentDetail.class);
                    ((ChatScreenActivity)context).payInitRequest = new WPayInitRequest();
                    ((ChatScreenActivity)context).payInitRequest.setTxnType("WPay");
                    TransactionInfo info = new TransactionInfo();
                    info.setTxnAmtKnown(paymentDetail.transactionInfo.isTxnAmtKnown());
                    info.setTxnAmount(paymentDetail.transactionInfo.getTxnAmount());
                    info.setTxnCurrency(paymentDetail.transactionInfo.getTxnCurrency());
                    // The stored payment type is a single string, so it is wrapped in a
                    // one-element array for the SDK.
                    info.setSupportedPaymentType(new String[]{paymentDetail.transactionInfo.getSupportedPaymentType()});
                    info.setChargeLater(paymentDetail.transactionInfo.isChargeLater());
                    info.setTxnDesc(paymentDetail.transactionInfo.getTxnDesc());
                    info.setMerAppData(paymentDetail.transactionInfo.getMerAppData());
                    ((ChatScreenActivity)context).payInitRequest.setTransactionInfo(info);
                    ((ChatScreenActivity)context).payInitRequest.setMerchantInfo(paymentDetail.merchantInfo);
                    ((ChatScreenActivity)context).payInitRequest.setCustomerInfo(paymentDetail.customerInfo);
                    // The transaction id callback is registered before the in-app flow starts.
                    WibmoSDK.setInAppTxnIdCallback(txnIdCallback);
                    ((ChatScreenActivity)context).payInitRequest.setMsgHash(paymentDetail.msgHash);
                    ((ChatScreenActivity)context).payInitRequest.getTransactionInfo().setMerTxnId(paymentDetail.transactionInfo.getMerTxnId());
                    ((ChatScreenActivity)context).paymentMessage = messages.get(position);
                    ((ChatScreenActivity)context).transactionDetail = detail;
                    // The request, the message and its detail are stored on the activity before
                    // WibmoSDK starts the in-app flow from it.
                    WibmoSDK.startForInApp((AppCompatActivity)context, ((ChatScreenActivity)context).payInitRequest);
                }
            });

            holder.transactionLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TelroVanConstants.logInfo("Message",messages.get(position).toString());
                }
            });
        }
        // In a broadcast conversation, tapping another user's message opens a new chat screen for
        // the conversation found by that sender's jabber id.
        if(((ChatScreenActivity)context).conversation.isBroadcast && !messages.get(position).isMe){
            holder.messageText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    KiaskDatabase.getInstance(KiaskIntializer.getContext());
                    Conversation conversation = KiaskDatabase.findConversationByJabberId(String.valueOf(messages.get(position).jabberId));
                    Intent intent = new Intent(context, ChatScreenActivity.class);
                    intent.putExtra("data", conversation);
                    context.startActivity(intent);
                }
            });
        }

        NotificationRegistry.notificationIds.get(messages.get(position).jabberId);
        // Only image rows have chatImage set, so the full-screen viewer is wired only for types 1
        // and 3; it receives the message id as the image key.
        if(itemType == 1 || itemType == 3){
            holder.chatImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, FullScreenImage.class);
                    intent.putExtra("image", messages.get(position).messageId);
                    context.startActivity(intent);
                }
            });
        }
    }

    /**
     * The user data is read through the application context from KiaskIntializer, not from the
     * context passed in.
     */
    public ChatMessageAdapter(Context context, ArrayList<KiaskMessage> messages){
        inflater = LayoutInflater.from(context);
        this.context = context;
        this.messages = messages;

        userData = KiaskData.getInstance(KiaskIntializer.getContext()).getUserData();
    }

    /**
     * Appends to the shared list and refreshes every row, not just the new one.
     */
    public void addMessage(KiaskMessage message){
        messages.add(message);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    /**
     * Builds "name", a newline, "Responded to your query", a blank line and "VIEW RESPONSE", then
     * styles the middle line in the timestamp colour and the last line larger, bold and blue.
     */
    private SpannableString buildBroadcastText(String name){
        String about = "Responded to your query";
        String response = "\n"+about;
        String view = "\n\nVIEW RESPONSE";
        String text = name+response+view;

        SpannableString viewString = new SpannableString(text);

        StyleSpan typeface = new StyleSpan(Typeface.BOLD);

        // Example: a 7-character name puts the newline at 7 and the 23-character notice at 8–30,
        // so the span covers 7 to 31.
        viewString.setSpan(new RelativeSizeSpan(1f),name.length(),name.length()+about.length()+1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        viewString.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.color_timestamp)),name.length(),name.length()+about.length()+1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Skipping the notice and the two newlines, "VIEW RESPONSE" starts at name length + 23 +
        // 3, which is 33 for a 7-character name, and runs to the end.
        viewString.setSpan(new RelativeSizeSpan(1.2f),name.length()+about.length()+3,viewString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        viewString.setSpan(typeface,name.length()+about.length()+3,viewString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        viewString.setSpan(new ForegroundColorSpan(Color.BLUE),name.length()+about.length()+3,viewString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return viewString;

    }

    /**
     * The same circular placeholder is shown while loading and on failure.
     */
    private void loadAvatar(boolean isMe, String from, ImageView view){

        String avatarUrl = getAvatarUrl(isMe, from);
        Ion.with(context)
                .load(avatarUrl)
                .withBitmap()
                .centerCrop()
                .placeholder(R.drawable.chat_avatar_circle)
                .error(R.drawable.chat_avatar_circle)
                .intoImageView(view);
    }

    /**
     * Own avatars use the activity's current user; others are looked up by username in
     * ImageHelper's user map. A missing user or path throws inside the try, so the method then
     * returns the empty string.
     */
    private String getAvatarUrl(boolean isMe, String username){

        UserData user = isMe?((ChatScreenActivity)context).currentUserData:ImageHelper.getInstance().mUserMap.get(username);

        String avatarUrl = "";

        try {
            // Business users get "_business" appended to the public id, and their logo URL is used
            // in place of the profile picture.
            if(user!=null && user.isBusiness) username+="_business";
            String avatarPath = user.isBusiness?user.businessLogoURL:user.profilePic;

            // A path without "http" is passed as the version and the username becomes the public
            // id; a full http URL is instead wrapped as a "fetch" URL. Both are cropped to a
            // circular 100×100 image.
            if(!avatarPath.startsWith("http"))
                avatarUrl = KiaskIntializer.mCloudinary.url()
                        .version(user.isBusiness?user.businessLogoURL:user.profilePic)
                        .transformation(new Transformation()
                                .width(100)
                                .height(100)
                                .radius("max"))
                        .generate(username);
            else
                avatarUrl = KiaskIntializer.mCloudinary.url()
                        .transformation(new Transformation()
                                .width(100)
                                .height(100)
                                .radius("max")).type("fetch")
                        .generate(avatarPath);


            TelroVanConstants.logInfo("Profile Url", avatarUrl);
        } catch (Exception e) {
            TelroVanConstants.logWarning("MessageAdapter loadImage", e.getMessage());
        }

        return avatarUrl;
    }

    /**
     * The message id holds the shared image reference, URL-encoded and optionally followed by "||"
     * and more data.
     */
    private void loadSharedImage(String image, ImageView view){

        String imageUrl;
        try {
            // For example, "abc%7C%7Cxyz" decodes to "abc||xyz" and only "abc" is kept as the
            // Cloudinary public id.
            imageUrl = URLDecoder.decode(image, "UTF-8");
            if(imageUrl.contains("||"))
            {
                image = imageUrl.split("\\|\\|")[0];
            }
            else image = imageUrl;

        }catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // Shared images are fitted into 100×100 without cropping, unlike the circular avatars.
        String avatarUrl = KiaskIntializer.mCloudinary.url()
                .transformation(new Transformation().width(100).height(100).crop("fit"))
                .generate(image);
        TelroVanConstants.logInfo("Shared Image Url", avatarUrl);

        Ion.with(context)
                .load(avatarUrl)
                .withBitmap()
                .placeholder(R.drawable.empty_image)
                .error(R.drawable.empty_image)
                .intoImageView(view);
    }

    /**
     * Saves the message's new transaction data and updates its transaction status in the database,
     * then copies the data onto the matching item in the list and redraws.
     */
    public void saveTransaction(final KiaskMessage message){
        try {
            KiaskDatabase.getInstance(KiaskIntializer.getContext());
            KiaskDatabase.updateMessageTransactionData(message.jabberId, message.messageId, message.transactionData);
            KiaskDatabase.getInstance(KiaskIntializer.getContext());
            KiaskDatabase.updateTransactionStatus(message.transactionId, 2);
            // indexOf finds the item by equals; if no item matches it returns -1 and get throws,
            // so the catch logs a warning after the database writes have already been done.
            messages.get(messages.indexOf(message)).transactionData = message.transactionData;
            notifyDataSetChanged();
        } catch (Exception e) {
            TelroVanConstants.logWarning("Message Adapter", "Transaction message not found");
        }
    }

    /**
     * Accepts every transaction id record from the SDK by always returning true.
     */
    InAppTxnIdCallback txnIdCallback = new InAppTxnIdCallback() {
        @Override
        public boolean recordInit(Context context, String wibmoTxnId, String merTxnId) {
            return true;
        }
    };
}
