/*
 * Runs one chat screen over XMPP. The chat is either one-to-one with a person or business, or a
 * broadcast conversation that sends each message to several businesses. onCreate reads the
 * Conversation from the intent and loads its stored messages and the partner or broadcast user
 * data from KiaskDatabase. It registers this activity with KiaskMessenger and ChatSubscriber, so
 * incoming messages, typing states, last-activity and delivery updates arrive through the listener
 * methods, which post their UI work with runOnUiThread. Outgoing text and images go through
 * sendXmppMessage, either directly or once per recipient via sendBroadcastMessage, and each
 * message is saved through ChatNotifier. onActivityResult completes the flows started here: image
 * picking and upload, recipient picking, and in-app payment results.
 */
package com.telrovan.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cloudinary.Transformation;
import com.cloudinary.utils.ObjectUtils;
import com.meltelix.wibmo.sdk.WibmoSDK;
import com.meltelix.wibmo.sdk.inapp.pojo.WPayInitRequest;
import com.meltelix.wibmo.sdk.inapp.pojo.WPayResponse;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.telrovan.R;
import com.telrovan.adapter.BroadcastUserAdapter;
import com.telrovan.adapter.ChatMessageAdapter;
import com.telrovan.adapter.MoreOptionsAdapter;
import com.telrovan.activity.deal.KiaskDealsActivity;
import com.telrovan.core.ChatNotifier;
import com.telrovan.core.KiaskDatabase;
import com.telrovan.customViews.MyLinearLayoutManager;
import com.telrovan.xmpp.ChatSubscriber;
import com.telrovan.xmpp.NotificationRegistry;
import com.telrovan.xmpp.XmppConnectionManager;
import com.telrovan.xmpp.callback.MessageStatusListener;
import com.telrovan.xmpp.callback.StatusListener;
import com.telrovan.xmpp.callback.XmppMessageCallback;
import com.telrovan.helper.APIHelper;
import com.telrovan.helper.GsonHelper;
import com.telrovan.helper.ImagePicker;
import com.telrovan.helper.KiaskData;
import com.telrovan.helper.KiaskIntializer;
import com.telrovan.helper.KiaskMessageHandler;
import com.telrovan.helper.KiaskMessenger;
import com.telrovan.helper.TelroVanClient;
import com.telrovan.helper.TelroVanConstants;
import com.telrovan.helper.WindowCustomising;
import com.telrovan.models.BroadcastUser;
import com.telrovan.models.BroadcastUserWaiting;
import com.telrovan.models.BusinessUpdateResponse;
import com.telrovan.models.Conversation;
import com.telrovan.models.GenericResponse;
import com.telrovan.models.KiaskMessage;
import com.telrovan.models.MoreOptions;
import com.telrovan.models.SubCategory;
import com.telrovan.models.TransactionDetail;
import com.telrovan.models.UserData;
import com.telrovan.swipemenu.SwipeMenu;
import com.telrovan.swipemenu.SwipeMenuCreator;
import com.telrovan.swipemenu.SwipeMenuItem;
import com.telrovan.swipemenu.SwipeMenuListView;
import com.koushikdutta.ion.Ion;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.UUID;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.chat.Chat;
import org.jivesoftware.smack.chat.ChatManager;
import org.jivesoftware.smack.packet.DefaultExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.PushAttributes;
import org.jivesoftware.smackx.chatstates.ChatState;
import org.jivesoftware.smackx.chatstates.ChatStateManager;
import org.jivesoftware.smackx.receipts.DeliveryReceiptRequest;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public final class ChatScreenActivity extends SmackBaseActivity implements TextWatcher, View.OnClickListener,
        MessageStatusListener, XmppMessageCallback, StatusListener {
    public static final String TAG = ChatScreenActivity.class.getSimpleName();
    private EditText messageInput;
    private ImageButton sendButton;
    private ImageButton cameraButton;
    private RecyclerView messageRecycler;
    ChatMessageAdapter messageAdapter;
    /**
     * For a single chat this holds the partner's full jabber id; for a broadcast it holds the same
     * comma-separated username list as broadcastIds. It serves as the send target, the chat-state
     * target and the active chat id given to NotificationRegistry.
     */
    private String recipientId;
    PopupWindow ratingPopup;
    /**
     * Absolute path of the last picked image, taken from its MediaStore row in onActivityResult.
     * ImageUploadTask uploads from it, and sendBroadcastMessage copies it into image messages.
     */
    private String imagePath;
    /**
     * Created once in onCreate and reused by every ImageUploadTask, which shows it before the
     * upload and dismisses it afterwards.
     */
    private ProgressDialog uploadDialog;
    SwipeMenuListView businessListView;
    /**
     * Set and cleared only by onLastActivityChanged, so the "online" label is shown once after an
     * idle report rather than on every zero-idle update.
     */
    private boolean isPartnerOnline;
    private long lastPaymentTime;
    private LinearLayout dealLayout;
    private TextView dealText;
    public Conversation conversation;
    /**
     * broadcastIds split on commas. loadBroadcastUsers builds broadcastUserList in this same
     * order, and sendBroadcastMessage reads both arrays with one index, so the two must always be
     * refreshed together.
     */
    public String[] broadcastJabberIds;
    public UserData partnerUserData;
    public UserData currentUserData;
    /**
     * Public field. onActivityResult subtracts it from the payment-result time to log how many
     * seconds the payment took.
     */
    public long startTime;
    public WPayInitRequest payInitRequest;
    /**
     * Public fields read when the charge call succeeds. The transaction is marked paid and stored
     * on this message, and both must be non-null for that to happen.
     */
    public KiaskMessage paymentMessage;
    public TransactionDetail transactionDetail;
    private Toolbar toolbar;
    private TextView titleText;
    private TextView subtitleText;
    private TextView ratingText;
    private LinearLayout toolbarLayout;
    private ImageView profileAvatar;
    private TextView categoriesText;
    private TextView descriptionText;
    private TextView chatStateText;
    private RelativeLayout profileLayout;
    private LinearLayoutManager layoutManager = new LinearLayoutManager(this);
    /**
     * Backing list shared with ChatMessageAdapter. Changes made here, such as the initial load and
     * status updates, are followed by an adapter notification so the rows redraw.
     */
    private ArrayList<KiaskMessage> messages = new ArrayList<>();
    /**
     * Average rating shown in the toolbar. It stays 0 for people and broadcasts and is formatted
     * to one decimal place in onCreateOptionsMenu.
     */
    private float rating = 0;
    boolean isBroadcast = false;
    /**
     * Comma-separated usernames of the broadcast recipients. It stays empty when no BroadcastUser
     * row exists for the conversation.
     */
    public String broadcastIds = "";
    public ArrayList<UserData> broadcastUserList = new ArrayList<>();
    boolean isBusiness = false;
    /**
     * Set in onCreate when the partner's username equals one fixed value. When true it hides the
     * subtitle, the rating view and the link and map options.
     */
    private boolean isSupportChat = false;

    /**
     * Sorts the given list in place by username, then joins the names with commas and removes the
     * trailing comma. For example, users "zed" and "amy" produce "amy,zed", and an empty list
     * returns "" because the trim is skipped. Because the sort happens in place, calling this on
     * broadcastUserList also reorders the rows the member adapter shows.
     */
    static String joinUsernames(ArrayList<UserData> users) {
        Collections.sort(users, new UsernameComparator());
        String selectedUsers = "";

        for (UserData userData : users)
            selectedUsers += userData.username + ",";
        if (users.size() > 0) {
            selectedUsers = selectedUsers.substring(0, selectedUsers.length() - 1);
        }
        return selectedUsers;
    }

    /**
     * Builds the toolbar and views, then loads the conversation passed under the "data" extra. The
     * order matters: the partner or broadcast users must be loaded before the deal banner check
     * and before the options menu reads isBusiness, rating and broadcastJabberIds. When there are
     * no extras, conversation and recipientId stay unset, and no messages load.
     */
    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_screen);
        uploadDialog = new ProgressDialog(this);
        uploadDialog.setCanceledOnTouchOutside(false);
        uploadDialog.setMessage("Sending Image");

        WindowCustomising.setStatusBarTint(this);

        toolbar = (Toolbar) this.findViewById(R.id.appToolbar);
        toolbarLayout = (LinearLayout) toolbar.findViewById(R.id.linearToolBar);
        titleText = (TextView) toolbar.findViewById(R.id.tvToolbarTitleFirst);
        subtitleText = (TextView) toolbar.findViewById(R.id.tvToolbarTitleSecond);

        setSupportActionBar(toolbar);

        toolbar.setBackgroundColor(KiaskIntializer.ACTIONBAR_BACKGROUND_COLOR);
        titleText.setTextColor(KiaskIntializer.ACTIONBAR_TITLE_COLOR);
        subtitleText.setTextColor(KiaskIntializer.ACTIONBAR_SUBTITLE_COLOR);

        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // The back arrow is chosen to contrast with the title colour: a dark title colour gets the
        // black icon, otherwise the white one.
        toolbar.setNavigationIcon(APIHelper.isColorDark(KiaskIntializer.ACTIONBAR_TITLE_COLOR)
                ? R.drawable.back_black : R.drawable.back_white);

        chatStateText = (TextView) findViewById(R.id.tvChatState);

        profileAvatar = (ImageView) findViewById(R.id.ivProfileAvatar);
        categoriesText = (TextView) findViewById(R.id.tvCategories);
        descriptionText = (TextView) findViewById(R.id.tvDescription);
        profileLayout = (RelativeLayout) findViewById(R.id.relativeProfile);
        messageInput = (EditText) findViewById(R.id.etMessage);
        sendButton = (ImageButton) findViewById(R.id.ibSend);
        cameraButton = (ImageButton) findViewById(R.id.ibCamera);
        messageRecycler = (RecyclerView) findViewById(R.id.rvChatMessages);
        sendButton.setOnClickListener(this);
        cameraButton.setOnClickListener(this);
        messageRecycler.setLayoutManager(layoutManager);
        messageInput.addTextChangedListener(this);
        dealLayout = (LinearLayout) findViewById(R.id.llDeal);
        dealText = (TextView) findViewById(R.id.tvDealText);
        // The signed-in user's profile. sendXmppMessage reads its name and business name to add
        // sender extensions and push nicknames.
        currentUserData = KiaskData.getInstance(KiaskIntializer.getContext()).getUserData();
        messageAdapter = new ChatMessageAdapter(this, messages);
        messageRecycler.setAdapter(messageAdapter);
        toolbarLayout.setOnClickListener(this);
        dealLayout.setOnClickListener(this);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            conversation = extras.getParcelable("data");
            // Opening the chat marks it read and clears its deleted flag, so a chat removed
            // through the "delete" option reappears in the list once it is opened again.
            KiaskDatabase.getInstance(KiaskIntializer.getContext()).markConversationRead(conversation);
            KiaskDatabase.getInstance(KiaskIntializer.getContext()).setConversationDeleted(conversation, false);
            isBroadcast = conversation.isBroadcast;
            TelroVanConstants.logInfo("Conversation", conversation.toString());
            if (isBroadcast) {
                if (isBroadcast) {
                    try {
                        // The broadcast's recipients are stored separately, keyed by the
                        // conversation id as a string. Any failure here is caught below and leaves
                        // the header empty.
                        BroadcastUser broadcastUser = KiaskDatabase.getInstance(KiaskIntializer.getContext()).getBroadcastUserByConversationId(String.valueOf(conversation.id));
                        if (broadcastUser != null) {
                            TelroVanConstants.logInfo("BroadcastUsers", broadcastUser.toString());
                            broadcastIds = broadcastUser.broadCastIds;
                            broadcastJabberIds = broadcastIds.split(",");
                            TelroVanConstants.logInfo("Broadcast Usernames",
                                    KiaskDatabase.getInstance(KiaskIntializer.getContext()).getWaitingUsers(conversation).toString());
                            loadBroadcastUsers();
                        }
                        // Runs even when no BroadcastUser row was found. In that case recipientId
                        // becomes the empty broadcastIds and broadcastUserList stays empty.
                        recipientId = broadcastIds;
                        // Chat type 2 marks a broadcast and 1 a single chat. onBackPressed resets
                        // both the type and the id.
                        NotificationRegistry.getInstance(KiaskIntializer.getContext()).activeChatType = 2;
                        NotificationRegistry.getInstance(KiaskIntializer.getContext()).activeChatId = recipientId;
                        refreshBroadcastHeader();
                    } catch (Exception e) {
                        TelroVanConstants.logWarning("getBroadcastDetail", e.getLocalizedMessage());
                    }
                }
            } else {
                recipientId = conversation.jabberId;
                // The part of the jabber id before "@" is the username. Comparing it to one fixed
                // value is what marks the support chat.
                String uName = recipientId.split("@")[0];
                isSupportChat = uName.equals("945f892fe4670c99a78b2a6864dd32b2");
                NotificationRegistry.getInstance(KiaskIntializer.getContext()).activeChatType = 1;
                NotificationRegistry.getInstance(KiaskIntializer.getContext()).activeChatId = recipientId;
                refreshPartnerInfo();
            }
            // Stored messages are fetched by the conversation id as a string and appended once to
            // the shared list. The view then scrolls to the last row.
            messages.addAll(KiaskDatabase.getInstance(KiaskIntializer.getContext()).getMessagesForConversation(String.valueOf(conversation.id)));
            TelroVanConstants.logInfo("Messages", messages.toString());

            messageAdapter.notifyDataSetChanged();
            messageRecycler.scrollToPosition(messageAdapter.getItemCount() - 1);
            // Only single chats subscribe to the partner's presence and state. Broadcasts have no
            // single jabber id to follow.
            if (!isBroadcast) {
                ChatSubscriber.subscribe(recipientId, this);
            }
        }

        // partnerUserData is set only for single chats, so broadcasts always hide the banner. One
        // deal shows its title; for example, three deals show the offers_count string formatted
        // with 3.
        if (partnerUserData != null && partnerUserData.activeDeals != null && partnerUserData.activeDeals.size() > 0) {
            dealLayout.setVisibility(View.VISIBLE);
            dealText.setText(partnerUserData.activeDeals.size() == 1 ? partnerUserData.activeDeals.get(0).title
                    : getString(R.string.offers_count, partnerUserData.activeDeals.size()));
        } else {
            dealLayout.setVisibility(View.GONE);
            dealText.setText("");
        }

        // Registers this activity for incoming messages and user status. onDestroy removes both
        // registrations.
        KiaskMessenger.getInstance().setXmppMessageCallBack(this);
        KiaskMessenger.getInstance().setUserStatusCallBack(this);
    }

    /**
     * Reloads the partner from KiaskDatabase by the username part of the jabber id and redraws the
     * title, subtitle and rating. The rating listener saves the server's copy first and then calls
     * this, so the reload returns the updated values. Any exception is logged, and the header
     * keeps its previous text.
     */
    final void refreshPartnerInfo() {
        try {
            KiaskDatabase.getInstance(KiaskIntializer.getContext());
            String userName = conversation.jabberId.split("@")[0];
            partnerUserData = KiaskDatabase.getUserDataByUsername(userName);
            TelroVanConstants.logInfo("UserData", partnerUserData.toString());
            if (partnerUserData != null) {
                isBusiness = partnerUserData.isBusiness;
                if (isBusiness)
                    subtitleText.setVisibility(partnerUserData.isNameHidden ? View.GONE : View.VISIBLE);

                // Businesses show rating divided by ratingCount. For example, a stored 20 over 4
                // ratings shows 5.0. A count of 0 shows the raw value, which avoids dividing by
                // zero. People always get 0.
                rating = isBusiness
                        ? (partnerUserData.ratingCount > 0 ? partnerUserData.rating / partnerUserData.ratingCount : partnerUserData.rating)
                        : 0;
                // Forces onCreateOptionsMenu to run again so the rating action view reflects the
                // new isBusiness and rating.
                invalidateOptionsMenu();
                if (isBusiness) {
                    titleText.setText(partnerUserData.businessName);
                } else {
                    titleText.setText(shortenName(partnerUserData.name));
                }

                // For a business, the title carries the business name and the subtitle carries the
                // owner's shortened name in light grey. The support chat blanks and hides the
                // subtitle.
                if (isBusiness) {
                    subtitleText.setTextColor(Color.LTGRAY);
                    subtitleText.setText(isSupportChat ? "" : shortenName(partnerUserData.name));
                    titleText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                } else {
                    subtitleText.setVisibility(View.GONE);
                }
                if (isSupportChat)
                    subtitleText.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            TelroVanConstants.logWarning("ChatScreenActivity", e.getMessage());
        }
    }

    /**
     * Keeps the first word whole and reduces each later word to its first letter. For example,
     * "First Middle Last" becomes "First M L". Empty words from repeated spaces are skipped.
     */
    private static String shortenName(String str) {
        String result = "";
        String[] names = str.split(" ");
        for (int i = 0; i < names.length; ++i) {
            if (i == 0) {
                result = names[0];
            } else if (names[i].length() > 0) {
                result += (" " + names[i].substring(0, 1));
            }
        }
        return result;
    }

    /**
     * Shows the first broadcast user's business name in the title with the online dot and the
     * second user's name in the subtitle with the offline dot. Further users appear only as the
     * "+N" count in the menu. The subtitle is hidden when fewer than two users remain.
     */
    private void refreshBroadcastHeader() {
        for (int i = 0; i < broadcastUserList.size(); ++i) {
            if(i == 0)
            {
                titleText.setText(broadcastUserList.get(i).businessName);
                titleText.setCompoundDrawablesWithIntrinsicBounds(isBroadcast ? R.drawable.online_dot : 0, 0, 0, 0);
            }
            else if(i == 1)
            {
                subtitleText.setText(broadcastUserList.get(i).businessName);
                subtitleText.setCompoundDrawablesWithIntrinsicBounds(isBroadcast ? R.drawable.offline_dot : 0, 0, 0, 0);
            }
        }

        if (isBroadcast && broadcastUserList.size() < 2) {
            subtitleText.setVisibility(View.GONE);
        }
        invalidateOptionsMenu();
    }

    /**
     * Rebuilds broadcastUserList with one database lookup per id, in the same order as
     * broadcastJabberIds. Clearing the list first keeps repeated calls after recipient changes
     * from duplicating users.
     */
    private void loadBroadcastUsers() {
        broadcastUserList.clear();
        for (String id : broadcastJabberIds) {
            UserData userData = KiaskDatabase.getInstance(KiaskIntializer.getContext()).getUserDataByUsername(id);
            broadcastUserList.add(userData);
        }
    }

    /**
     * Hides the profile panel on touch, then dispatches the touch event as usual.
     *
     * @param ev the motion event
     * @return true if the touch events are consumed
     */
    @Override
    public final boolean dispatchTouchEvent(MotionEvent ev) {
        // Only the id of the focused view is checked, not where the touch lands. Any touch closes
        // the open profile panel unless the panel itself holds focus.
        if (getCurrentFocus().getId() != R.id.relativeProfile) {
            if (profileLayout.getVisibility() == View.VISIBLE) {
                profileLayout.setVisibility(View.GONE);
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Called to populate the menu items in this activity
     */
    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_chat, menu);

        // The overflow icon is picked to contrast with the toolbar title colour, in the same way
        // as the back arrow in onCreate.
        int resid = R.drawable.overflow_white;
        if (APIHelper.isColorDark(KiaskIntializer.ACTIONBAR_TITLE_COLOR))
            resid = R.drawable.overflow_black;

        MenuItem actionMore = menu.findItem(R.id.action_more);
        actionMore.setIcon(resid).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        MenuItem actionRating = menu.findItem(R.id.action_rating);

        // A fresh TextView is made on every menu build. It becomes the rating item's action view
        // only in the branches that call setActionView.
        ratingText = new TextView(this);
        ratingText.setGravity(Gravity.CENTER);
        ratingText.setTextColor(KiaskIntializer.ACTIONBAR_TITLE_COLOR);

        // Single business chats, other than support, show the rating. Broadcasts, and other
        // business chats, take the count branch. Chats with a person show nothing.
        if (!isBroadcast && isBusiness && !isSupportChat) {
            TelroVanConstants.logInfo("Rating", rating + "");
            actionRating.setActionView(ratingText);

            SpannableStringBuilder ratingStr = new SpannableStringBuilder();
            // The format leaves a trailing space, and the ImageSpan covers that last character, so
            // the star icon is drawn in its place. For example, 4.5 renders as "4.5" followed by
            // the icon.
            ratingStr.append(String.format("%.1f ", rating));
            ratingStr.setSpan(new ImageSpan(ratingText.getContext(), R.drawable.tb_rating), ratingStr.length() - 1, ratingStr.length(), 0);
            ratingStr.append("  ");
            ratingText.setText(ratingStr);

            // Tapping the rating opens a popup below the overflow item. Its RatingBar reports to
            // ratingChangeListener, and the dismiss button only closes the popup.
            ratingText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!isBroadcast && isBusiness) {
                        View anchorView = findViewById(R.id.action_more);
                        View popupView = getLayoutInflater().inflate(R.layout.rate_business, null);
                        ratingPopup = new PopupWindow(ChatScreenActivity.this);
                        ratingPopup.setContentView(popupView);
                        ratingPopup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
                        ratingPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
                        ratingPopup.setFocusable(true);
                        ratingPopup.showAsDropDown(anchorView);

                        ((TextView) popupView.findViewById(R.id.tvRate)).setText("Rate " + partnerUserData.businessName);
                        popupView.findViewById(R.id.ibRateDismiss).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ratingPopup.dismiss();
                            }
                        });
                        ((RatingBar) popupView.findViewById(R.id.ratingBar)).
                                setOnRatingBarChangeListener(ratingChangeListener);
                    }
                }
            });

        } else if (isBroadcast || (!isBroadcast && isBusiness)) {
            try {
                // More than two recipients shows how many are not named in the header. For
                // example, five users show "+3", because the title and subtitle already name two.
                if (broadcastJabberIds.length > 2) {
                    actionRating.setActionView(ratingText);
                    ratingText.setText("+" + (broadcastUserList.size() - 2));
                } else {
                    ratingText.setText("");
                }
            } catch (Exception e) {
                TelroVanConstants.logWarning("onCreateOptionsMenu", e.getLocalizedMessage());
            }

        } else {
            TelroVanConstants.logInfo("Rating", rating + "");
        }
        return true;
    }

    /**
     * Closes the rating popup and sends the chosen star value for the partner. On a "success"
     * body, the returned user is saved before refreshPartnerInfo reloads it. Failures and other
     * statuses leave the shown rating unchanged.
     */
    RatingBar.OnRatingBarChangeListener ratingChangeListener = new RatingBar.OnRatingBarChangeListener() {
        @Override
        public void onRatingChanged(RatingBar ratingBar, float v, boolean b) {
            if (ratingPopup.isShowing())
                ratingPopup.dismiss();

            TelroVanClient.get().rateBusiness(partnerUserData.id, v)
                    .enqueue(new Callback<BusinessUpdateResponse>() {
                        @Override
                        public void onResponse(Call<BusinessUpdateResponse> call, Response<BusinessUpdateResponse> response) {
                            try {
                                if (response != null && response.body() != null && response.body().status.equals("success")) {
                                    KiaskDatabase.getInstance(KiaskIntializer.getContext()).saveUserData(response.body().data);
                                    partnerUserData = response.body().data;
                                    refreshPartnerInfo();
                                }
                            } catch (Exception e) {
                                TelroVanConstants.logWarning("saveRating", e.getLocalizedMessage());
                            }
                        }

                        @Override
                        public void onFailure(Call<BusinessUpdateResponse> call, Throwable t) {
                        }
                    });
        }
    };


    /**
     * Called to react to items selected in the menu
     *
     * @param item The item that was selected
     */
    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int itemId = item.getItemId();
        // The toolbar's up arrow goes through onBackPressed so the active-chat registry is reset
        // the same way as with the hardware back key.
        if (itemId == android.R.id.home) {
            onBackPressed();
            return true;

        } else if (itemId == R.id.action_more) {
            LayoutInflater inflater = LayoutInflater.from(this);
            final View view = inflater.inflate(R.layout.chat_more_option, null);

            final MyLinearLayoutManager verticalLinearLayoutManager =
                    new MyLinearLayoutManager(this);

            // The link and map rows are added only for single business chats with a non-empty URL
            // or latitude, and never for the support chat. The delete row is always last.
            ArrayList<MoreOptions> options = new ArrayList<>();

            if (!isBroadcast && isBusiness) {
                if (!TextUtils.isEmpty(partnerUserData.businessURL)
                        && !isSupportChat) {
                    options.add(new MoreOptions(partnerUserData.businessURL, 0, R.drawable.link_black));
                }
                if (!TextUtils.isEmpty(partnerUserData.latitude)
                        && !isSupportChat) {
                    options.add(new MoreOptions(partnerUserData.businessName + getString(R.string.on_google_maps), 1, R.drawable.location_black));
                }
            }
            options.add(new MoreOptions(!isBroadcast ? getString(R.string.delete_chat) : getString(R.string.delete_query), 2, R.drawable.delete_chat));
            final MoreOptionsAdapter moreOptionsAdapter = new MoreOptionsAdapter(this, options);

            // A bottom sheet style dialog. Its window attributes are set to bottom gravity and
            // full width before show() so the sheet spans the screen.
            final AlertDialog dialog = new AlertDialog.Builder(this, R.style.DialogSlideAnim)
                    .setView(view)
                    .create();

            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {
                    RecyclerView taskListRecyclerView = (RecyclerView) view.findViewById(R.id.rvMoreOptions);
                    taskListRecyclerView.setLayoutManager(verticalLinearLayoutManager);

                    taskListRecyclerView.setAdapter(moreOptionsAdapter);
                    // The listener branches on the adapter position: 0 opens the business URL, 1
                    // opens MapActivity with the partner, and 2 marks the conversation deleted and
                    // leaves. Every choice then closes the dialog.
                    moreOptionsAdapter.listener = new MoreOptionsAdapter.OnOptionClickListener() {
                        @Override
                        public void onOptionSelected(int position) {

                            if (position == 0) {
                                openIntentUrl(ChatScreenActivity.this, partnerUserData.businessURL);
                            } else if (position == 1) {
                                Intent intent = new Intent(ChatScreenActivity.this, MapActivity.class);
                                intent.putExtra("data", partnerUserData);
                                startActivity(intent);

                            } else if (position == 2) { //Delete chat
                                // Only the deleted flag is set; messages are not removed. Opening
                                // the chat again clears the flag in onCreate.
                                KiaskDatabase.getInstance(KiaskIntializer.getContext()).setConversationDeleted(conversation, true);
                                onBackPressed();
                            }
                            dialog.dismiss();
                        }
                    };
                }
            });

            WindowManager.LayoutParams wmlp = dialog.getWindow().getAttributes();

            wmlp.gravity = Gravity.BOTTOM | Gravity.FILL_HORIZONTAL;
            wmlp.width = WindowManager.LayoutParams.MATCH_PARENT;

            dialog.show();
            return true;

        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public final void onClick(View v) {
        TelroVanConstants.logInfo("ChatScreenActivity id", "Clicked : " + v.getId());

        if (v.getId() == R.id.ibSend) {
            // The id becomes both the stanza id and the stored message id: the recipient id up to
            // its first "@" plus a random UUID. A broadcast recipientId has no "@", so the whole
            // comma list becomes the prefix.
            String id = recipientId.split("@")[0] + UUID.randomUUID().toString();

            // Text that is empty after trimming sends nothing. Otherwise single chats send one
            // stanza, and broadcasts send one per recipient.
            if (messageInput.getText().toString().trim().length() > 0 && !isBroadcast) {
                sendXmppMessage(conversation, messageInput.getText().toString().trim(), recipientId, 0, id);
            } else if (messageInput.getText().toString().trim().length() > 0 && isBroadcast) {
                sendBroadcastMessage(messageInput.getText().toString().trim(), 0, id);
            }
        } else if (v.getId() == R.id.ibCamera) {
            boolean permissionGranted = false;

            // From API 23, camera, write and read storage are requested together under request
            // code 2, and onRequestPermissionsResult opens the picker once all three are granted.
            // On older versions, permissions are granted at install, so the picker opens at once.
            if (Build.VERSION.SDK_INT >= 23) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                        != PackageManager.PERMISSION_GRANTED
                        || ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED
                        || ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 2);
                } else
                    permissionGranted = true;
            } else
                permissionGranted = true;
            if (permissionGranted)
                openImagePicker();
        } else if (v.getId() == R.id.linearToolBar) {
            // For a broadcast, the toolbar opens a sheet for managing members when more than one
            // user exists. For a single business chat it fills and shows the profile panel. For a
            // person it does nothing.
            if (isBroadcast) {
                TelroVanConstants.logInfo("ChatScreenActivity mLinearToolbar", "Clicked");
                if (broadcastUserList.size() > 1) {
                    LayoutInflater inflater = LayoutInflater.from(this);
                    final View view = inflater.inflate(R.layout.add_remove_broadcast, null);
                    final BroadcastUserAdapter adapter = new BroadcastUserAdapter(this, broadcastUserList);
                    final AlertDialog dialog = new AlertDialog.Builder(this, R.style.DialogSlideAnim)
                            .setView(view)
                            .create();

                    dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface dialog2) {
                            TextView addBusiness = (TextView) view.findViewById(R.id.ibAddBusiness);
                            businessListView = (SwipeMenuListView) view.findViewById(R.id.listView);
                            // removing users by swiping is only allowed while more than two remain
                            if (broadcastUserList.size() > 2)
                                businessListView.swipeDisabled = false;
                            else
                                businessListView.swipeDisabled = true;

                            businessListView.setAdapter(adapter);

                            // set creator
                            businessListView.setMenuCreator(swipeMenuCreator);
                            addBusiness.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                    // Hands the current comma-separated ids to BusinessPicker. Its
                                    // result arrives in onActivityResult under request code 111,
                                    // and the sheet is closed first.
                                    Intent newBusinessIntent = new Intent(ChatScreenActivity.this, BusinessPicker.class);
                                    newBusinessIntent.putExtra("businesses", broadcastIds);
                                    startActivityForResult(newBusinessIntent, 111);
                                }
                            });

                            businessListView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(int position, int index) {
                                    // Index 0 is the only swipe item, "Remove", which is built by
                                    // swipeMenuCreator.
                                    switch (index) {
                                        case 0:
                                            // Removal happens only while more than two users
                                            // remain, so a broadcast never drops below two. For
                                            // example, removing one user from three leaves two and
                                            // turns swiping off.
                                            if (broadcastUserList.size() > 2) {
                                                broadcastUserList.remove(position);
                                                TelroVanConstants.logInfo("UserData Removed", broadcastUserList.toString());
                                                TelroVanConstants.logInfo("UserData Removed", joinUsernames(broadcastUserList));
                                                adapter.notifyDataSetChanged();
                                                // Stores the new recipient list, sorted by
                                                // joinUsernames, and redraws the header and
                                                // conversation name.
                                                updateBroadcastRecipients(joinUsernames(broadcastUserList));
                                            }
                                            if (broadcastUserList.size() > 2)
                                                businessListView.swipeDisabled = false;
                                            else
                                                businessListView.swipeDisabled = true;
                                            break;
                                    }
                                    return false;
                                }
                            });
                        }
                    });

                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {

                        }
                    });

                    WindowManager.LayoutParams wmlp = dialog.getWindow().getAttributes();

                    wmlp.gravity = Gravity.BOTTOM | Gravity.FILL_HORIZONTAL;
                    wmlp.width = WindowManager.LayoutParams.MATCH_PARENT;

                    dialog.show();
                } else
                    new KiaskMessageHandler().showToast("Cannot remove last user", this);
            } else if (!isBroadcast && isBusiness) {
                String id = conversation.jabberId.split("@")[0];

                // Requests a 100 by 100 pixel copy of the image "/<username>.jpg" from Cloudinary.
                // Ion loads it into the avatar and shows the empty_image drawable while loading or
                // on error.
                String url = KiaskIntializer.mCloudinary.url()
                        .transformation(new Transformation().width(100).height(100))
                        .generate("/" + id + ".jpg");
                TelroVanConstants.logInfo("Profile Url", url);
                Ion.with(this)
                        .load(url)
                        .withBitmap()
                        .placeholder(R.drawable.empty_image)
                        .error(R.drawable.empty_image)
                        .intoImageView(profileAvatar);


                // Categories and description come from the loaded partner. The panel is then made
                // visible; dispatchTouchEvent hides it again on the next touch.
                categoriesText.setText(buildCategoriesText(partnerUserData));
                descriptionText.setText(partnerUserData.description);

                profileLayout.setVisibility(View.VISIBLE);
            } else if (!isBroadcast && !isBusiness) {
                //No Profile for now
            }
        } else if (v.getId() == R.id.llDeal) {
            Intent intent = new Intent(this, KiaskDealsActivity.class);
            // The whole partner record is passed under "deals" for KiaskDealsActivity to read its
            // active deals.
            intent.putExtra("deals", partnerUserData);
            startActivity(intent);
        }
    }

    /**
     * Request code 234 sends the picked image back to onActivityResult, where it is stored,
     * uploaded and sent.
     */
    private void openImagePicker() {
        Intent pickImageIntent = ImagePicker.getPickImageIntent(ChatScreenActivity.this);
        startActivityForResult(pickImageIntent, 234);
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions,
                                                 int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 2 matches the camera and storage request in onClick. The three results are read in
        // the order they were requested.
        switch (requestCode) {
            case (2): {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED
                        && grantResults[1] == PackageManager.PERMISSION_GRANTED
                        && grantResults[2] == PackageManager.PERMISSION_GRANTED) {
                    openImagePicker();
                }
            }
        }
    }

    /**
     * Builds the single red "Remove" item for each swipeable row. Its width scales 90 units by the
     * screen's horizontal density over 160; for example, 320 xdpi gives 180 pixels.
     */
    SwipeMenuCreator swipeMenuCreator = new SwipeMenuCreator() {
        @Override
        public void create(SwipeMenu menu) {
            // create "remove" item
            SwipeMenuItem deleteItem = new SwipeMenuItem(
                    getApplicationContext());
            // set item background
            deleteItem.background = new ColorDrawable(Color.rgb(0xF9,
                    0x3F, 0x25));
            // set item width
            deleteItem.width = Math.round(getResources().getDisplayMetrics().xdpi / 160.0f * 90.0f);
            // set item title
            deleteItem.title = "Remove";
            // set item title fontsize
            deleteItem.titleSize = 18;
            // set item title font color
            deleteItem.titleColor = Color.WHITE;
            // add to menu
            menu.addMenuItem(deleteItem);
        }
    };

    /**
     * Sends one XMPP message per recipient through that recipient's own conversation, then shows
     * one combined message in this broadcast. Index i reads broadcastJabberIds and
     * broadcastUserList together, so both must hold the same users in the same order. Every stanza
     * and the combined message share one id.
     */
    private void sendBroadcastMessage(String messageBody, int filetype, String id) {
        for (int i = 0; i < broadcastJabberIds.length; ++i) {
            // Each recipient's conversation is found by username plus USER_SUFFIX. A missing one
            // is created with hasNeverReplied set, saved to get its id, and queued with
            // ChatNotifier.
            Conversation partnerConvo = KiaskDatabase.getInstance(KiaskIntializer.getContext()).findConversationByJabberId(broadcastUserList.get(i).username + TelroVanConstants.USER_SUFFIX);
            if (partnerConvo == null) {
                partnerConvo = new Conversation();
                partnerConvo.viewType = filetype;
                partnerConvo.jabberId = broadcastUserList.get(i).username + TelroVanConstants.USER_SUFFIX;
                partnerConvo.timeStamp = System.currentTimeMillis();
                partnerConvo.hasNeverReplied = true;
                try {
                    partnerConvo.conversationName = broadcastUserList.get(i).name;
                } catch (Exception e) {
                    TelroVanConstants.logWarning("sendBroadcastToBusiness", e.getLocalizedMessage());
                }
                partnerConvo.companyName = broadcastUserList.get(i).businessName;
                partnerConvo.id = KiaskDatabase.getInstance(KiaskIntializer.getContext()).saveConversation(partnerConvo);

                ChatNotifier.getInstance().queueBroadcast(partnerConvo, broadcastJabberIds[i]);
            }
            ChatNotifier.getInstance();
            String partnerUsername = partnerConvo.jabberId.split("@")[0];
            // A waiting record is stored only once for each pair of broadcast conversation and
            // username, so repeated broadcasts to the same user do not duplicate it.
            if (!KiaskDatabase.getInstance(KiaskIntializer.getContext()).isUserWaiting(String.valueOf(conversation.id), partnerUsername.split("@")[0])) {
                KiaskDatabase.getInstance(KiaskIntializer.getContext()).saveBroadcastUserWaiting(new BroadcastUserWaiting(conversation, partnerUsername.split("@")[0]));
            } else {
                TelroVanConstants.logInfo("DataBaseUtils", "Username already waiting");
            }
            // isBroadcast is true here, so sendXmppMessage saves each copy but does not add it to
            // this screen's list.
            sendXmppMessage(partnerConvo, messageBody, partnerConvo.jabberId, filetype, id);
        }
        // The combined message is addressed to the whole comma list and stored as delivered at
        // once. Image types 1 and 3 also keep the local file path so the row can show the picture.
        KiaskMessage kiaskMessage = new KiaskMessage(conversation, broadcastIds, id,
                messageBody, true, TelroVanConstants.MESSAGE_STATUS_DELIVERED, filetype, System.currentTimeMillis());

        if (filetype == 1 || filetype == 3)
            kiaskMessage.filePath = imagePath;

        messageAdapter.addMessage(kiaskMessage);
        kiaskMessage.conversation = conversation;
        kiaskMessage.name = conversation.conversationName;
        kiaskMessage.companyName = conversation.companyName;
        // Goes through ChatNotifier's incoming path rather than saveMessage, with the broadcast's
        // own name and company attached.
        ChatNotifier.getInstance().handleIncomingMessage(kiaskMessage);
        messageRecycler.smoothScrollToPosition(messageAdapter.getItemCount() - 1);
        messageInput.setText("");
    }

    @Override
    public void onMessageReceived(final KiaskMessage kiaskMessage) {
        TelroVanConstants.logInfo("ChatScreenActivity", kiaskMessage.toString());
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Messages for any other conversation are ignored here, and the shared list is
                // changed only on the UI thread.
                if (kiaskMessage.conversation.id == conversation.id) {
                    messageAdapter.addMessage(kiaskMessage);
                    messageRecycler.smoothScrollToPosition(messageAdapter.getItemCount() - 1);
                }
            }
        });
    }

    @Override
    public void onTypingStatusChanged(final String status, final String identifier) {
        TelroVanConstants.logInfo("ChatScreenActivity message status", status);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                //Need to set text if identifier matches recipientId
                final String suffix = getString(R.string.typing);

                // For a broadcast, the sender's username must appear inside the comma-separated
                // broadcastIds. This is a substring check, so a username that is part of a longer
                // one also matches.
                if (isBroadcast) {
                    UserData userData = KiaskDatabase.getInstance(KiaskIntializer.getContext()).getUserDataByUsername(identifier.split("@")[0]);
                    if (broadcastIds.contains(identifier.split("@")[0])) {
                        updateChatStateLabel(status, userData.businessName + suffix);
                    }
                } else {
                    // For a single chat, the identifier must equal the full recipient jabber id.
                    // The label uses the business name for businesses and the shortened name for
                    // people.
                    if (identifier.equals(recipientId)) {
                        updateChatStateLabel(status, isBusiness ?
                                (partnerUserData.businessName + suffix) : (shortenName(partnerUserData.name) + suffix));
                    }
                }
            }
        });
    }

    @Override
    public void onLastActivityChanged(final long idle, long timestamp, final String identifier) {
        TelroVanConstants.logInfo("LastActivity", idle + " : " + timestamp + " : " + identifier);
        try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // An idle time above zero shows the partner's absent message, or the offline
                    // string when it is empty, and sets the flag. A later zero idle shows the
                    // online string only if the flag is set, then clears it, so that string
                    // appears once per change.
                    if (idle > 0) {
                        isPartnerOnline = true;
                        chatStateText.setVisibility(View.VISIBLE);
                        if (!TextUtils.isEmpty(partnerUserData.absentMessageForClient))
                            chatStateText.setText(partnerUserData.absentMessageForClient);
                        else
                            chatStateText.setText(R.string.offline_last_activity);
                    } else {
                        if (isPartnerOnline) {
                            chatStateText.setVisibility(View.VISIBLE);
                            chatStateText.setText(R.string.online_last_activity);
                            isPartnerOnline = false;
                        }
                    }
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * "composing" shows the label, and "active" or "paused" hide it. Any other status leaves
     * visibility unchanged, but the text is always replaced.
     */
    private void updateChatStateLabel(String status, String label) {
        if (status.equals("composing")) {
            chatStateText.setVisibility(View.VISIBLE);
        } else if (status.equals("active")) {
            chatStateText.setVisibility(View.GONE);
        } else if (status.equals("paused")) {
            chatStateText.setVisibility(View.GONE);
        }
        chatStateText.setText(label);
    }

    @Override
    public void onMessageDelivered(final KiaskMessage kiaskMessage) {
        //Need to find kiask message and notify update the recycler
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // indexOf matches with KiaskMessage's equals method, so the callback's object must
                // compare equal to the one in the list. Unknown messages are ignored.
                int index = messages.indexOf(kiaskMessage);
                if (index != -1) {
                    messages.get(index).messageStatus = TelroVanConstants.MESSAGE_STATUS_DELIVERED;
                    messageAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    public void onMessageSent(final KiaskMessage kiaskMessage) {
        //Need to find kiask message and notify update the recycler
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int index = messages.indexOf(kiaskMessage);
                if (index != -1) {
                    messages.get(index).messageStatus = TelroVanConstants.MESSAGE_STATUS_ACK;
                    messageAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Builds a chat stanza whose id is the shared message id, saves a matching KiaskMessage
     * through ChatNotifier, then sends the stanza with a delivery receipt request. The save
     * happens before the network send, so a message is stored even when the connection is down,
     * and the input is cleared either way.
     */
    private void sendXmppMessage(Conversation conversation, String messageBody, String recId, int filetype, String id) {
        String status = "normal";
        Message message = new Message();
        message.setTo(recId);
        message.setBody(messageBody);
        message.setStanzaId(id);
        message.setType(Message.Type.chat);
        // File types 1 and 3 are tagged "file"; everything else is "normal". The tag goes into
        // both the push attributes and the subject named "chatType".
        if (filetype == 1 || filetype == 3) {
            status = "file";
        }
        PushAttributes.setCustomPushNotificationAttributes(message, "messageId", id);
        PushAttributes.setCustomPushNotificationAttributes(message, "chatType", status);

        message.addSubject("chatType", status);
        // The sender's name and business name travel as "x" extensions. The "nick" push attribute
        // is set from the name and then again from the business name when both exist.
        if (currentUserData != null && currentUserData.name != null) {
            //Add extension element
            DefaultExtensionElement customPacket = new DefaultExtensionElement("x", "senderName");
            customPacket.setValue("data", currentUserData.name);

            message.addExtension(customPacket);
            PushAttributes.setCustomizePushNotificationAttributes(message, "nick", currentUserData.name);
        }
        if (currentUserData != null && currentUserData.businessName != null) {
            //Add extension element
            DefaultExtensionElement customPacket = new DefaultExtensionElement("x", "companyName");
            customPacket.setValue("data", currentUserData.businessName);

            message.addExtension(customPacket);
            PushAttributes.setCustomizePushNotificationAttributes(message, "nick", currentUserData.businessName);
        }

        // Starts with status SENT. onMessageSent and onMessageDelivered later change the copy in
        // the list to ACK and DELIVERED.
        KiaskMessage kiaskMessage = new KiaskMessage(conversation, recId, id,
                messageBody, true, TelroVanConstants.MESSAGE_STATUS_SENT, filetype, System.currentTimeMillis());


        if (!isBroadcast)
            messageAdapter.addMessage(kiaskMessage);
        // A single chat always clears hasNeverReplied. A per-recipient conversation in a broadcast
        // keeps its own value. For example, a freshly created one stays true.
        conversation.hasNeverReplied = this.conversation.isBroadcast && conversation.hasNeverReplied;
        kiaskMessage.conversation = conversation;
        kiaskMessage.name = conversation.conversationName;
        kiaskMessage.companyName = conversation.companyName;
        ChatNotifier.getInstance().saveMessage(kiaskMessage);

        try {
            DeliveryReceiptRequest.addTo(message);
            XmppConnectionManager.getConnection().sendStanza(message);
            if (!isBroadcast)
                messageRecycler.smoothScrollToPosition(messageAdapter.getItemCount() - 1);
        } catch (SmackException.NotConnectedException e) {
            TelroVanConstants.logWarning("sendMessage", e.getLocalizedMessage());
        }
        messageInput.setText("");
    }

    /**
     * Creates a Chat for the recipient on each call and sends the state only when
     * NotificationRegistry has chat states enabled. A disconnected session is logged and otherwise
     * ignored.
     */
    private static void sendChatState(String recId, ChatState state) {
        Chat chat = ChatManager.getInstanceFor(XmppConnectionManager.getConnection()).createChat(recId);

        try {
            NotificationRegistry registry = NotificationRegistry.getInstance(KiaskIntializer.getContext());
            if (registry.chatStateEnabled)
                ChatStateManager.getInstance(XmppConnectionManager.getConnection()).setCurrentState(state, chat);
        } catch (SmackException.NotConnectedException e) {
            TelroVanConstants.logWarning("setChatState", e.getLocalizedMessage());
        }
    }

    /**
     * Status changes only redraw every row. Any exception while posting the redraw is logged.
     */
    @Override
    public void onUserStatusChanged(final String status) {
        try {
            TelroVanConstants.logInfo("ChatScreenActivity status", status);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    messageAdapter.notifyDataSetChanged();
                }
            });
        } catch (Exception e) {
            TelroVanConstants.logWarning("onUserStatusChanged", e.getLocalizedMessage());
        }
    }

    /**
     * Applies a new comma-separated recipient list. It saves the BroadcastUser row, updates
     * recipientId, broadcastIds and the split array, and reloads the user list. It then rebuilds
     * the conversation name from the business names, writes that name to the conversation row,
     * notifies the conversation listener, and redraws the header. Any failure is logged, and work
     * already done stays applied.
     */
    private void updateBroadcastRecipients(final String ids) {
        try {
            KiaskDatabase.getInstance(KiaskIntializer.getContext()).updateBroadcastUser(new BroadcastUser(conversation, ids));
            recipientId = ids;
            NotificationRegistry.getInstance(KiaskIntializer.getContext()).activeChatId = recipientId;
            broadcastIds = ids;
            broadcastJabberIds = ids.split(",");
            loadBroadcastUsers();
            ChatNotifier.getInstance();
            conversation.conversationName = ChatNotifier.joinBusinessNames(broadcastUserList);
            KiaskDatabase database = KiaskDatabase.getInstance(KiaskIntializer.getContext());
            // persist the new conversation name
            try {
                // ORMLite update of the conversation's name column only. SelectArg binds the name
                // as a query parameter, so quotes inside business names do not break the
                // statement.
                UpdateBuilder<Conversation, Integer> updateBuilder = KiaskDatabase.conversationDao.updateBuilder();
                updateBuilder.where().like("id", conversation.id);
                updateBuilder.updateColumnValue("conversationName", new SelectArg(conversation.conversationName));
                KiaskDatabase.conversationDao.update(updateBuilder.prepare());
                if (database.conversationListener != null) {
                    database.conversationListener.onConversationUpdated(conversation);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            refreshBroadcastHeader();
        } catch (Exception e) {
            TelroVanConstants.logWarning("refreshBroadcastRelatedData", e.getLocalizedMessage());
        }
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count,
                                        int after) {

    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public final void afterTextChanged(Editable s) {
        // "composing" is sent only when the text length becomes exactly 1, either from the first
        // typed character or from deleting down to one. Clearing the box sends "paused". For
        // example, typing "hi" sends one state, at "h".
        if (s.toString().length() == 1) {
            sendChatState(recipientId, ChatState.composing);
        } else if (s.toString().length() == 0) {
            sendChatState(recipientId, ChatState.paused);
        }
    }

    /**
     * Joins the business's category names with ", " and strips the final separator. For example,
     * Food and Cafe become "Food, Cafe". No categories, or a null user, gives "".
     */
    private static String buildCategoriesText(UserData userData) {
        String cat = "";
        if (userData != null) {
            String categoriesSelected = "";
            for (SubCategory category : userData.businessCategories)
                categoriesSelected += category.name + ", ";
            if (categoriesSelected.length() > 2)
                categoriesSelected = categoriesSelected.substring(0, categoriesSelected.length() - 2);
            else
                categoriesSelected = "";
            cat = categoriesSelected;
            TelroVanConstants.logInfo("Categories Selected", categoriesSelected);
        }
        return cat;
    }

    /**
     * Resets the active chat id and type that onCreate set, then stops the ChatSubscriber
     * subscription. Errors from unsubscribing are ignored.
     */
    @Override
    public final void onBackPressed() {
        super.onBackPressed();
        NotificationRegistry.getInstance(KiaskIntializer.getContext()).activeChatId = "";
        NotificationRegistry.getInstance(KiaskIntializer.getContext()).activeChatType = 0;
        try {
            ChatSubscriber.unsubscribe();
        } catch (Exception e) {
        }
    }

    /**
     * Removes both callbacks registered in onCreate so KiaskMessenger stops calling into this
     * screen. Errors are ignored.
     */
    @Override
    protected final void onDestroy() {
        super.onDestroy();
        try {
            KiaskMessenger.getInstance().removeXmppMessageCallBack(ChatScreenActivity.this);
            KiaskMessenger.getInstance().removeUserStatusCallBack(ChatScreenActivity.this);
        } catch (Exception e) {
        }
    }

    @Override
    protected final void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Payment result
        if (requestCode == WibmoSDK.REQUEST_CODE_IAP_PAY) {
            lastPaymentTime = System.currentTimeMillis();
            long elapsedTime = lastPaymentTime - startTime;
            StringBuilder stringBuilder = new StringBuilder();
            if (resultCode == Activity.RESULT_OK) {
                final WPayResponse response = WibmoSDK.processInAppResponseWPay(intent);

                new StringBuilder("resCode: ").append(response.getResCode()).append("; ResDesc: ")
                        .append(response.getResDesc());

                stringBuilder.append("resCode: " + response.getResCode()).append("\n");
                stringBuilder.append("resDesc: " + response.getResDesc()).append("\n");
                stringBuilder.append("wPayTxnId: " + response.getWibmoTxnId()).append("\n");
                stringBuilder.append("merAppData: " + response.getMerAppData()).append("\n");
                stringBuilder.append("merTxnId: " + response.getMerTxnId()).append("\n");
                stringBuilder.append("msgHash: " + response.getMsgHash()).append("\n");
                stringBuilder.append("dataPickUpCode: " + response.getDataPickUpCode()).append("\n");

                // Only "000" triggers the charge call, which sends the request id and the SDK's
                // transaction id, code, pickup code, hash and description. A blocking progress
                // dialog stays up until the call returns or fails.
                if (response.getResCode().equals("000")) {
                    final ProgressDialog dialog = new ProgressDialog(this);
                    dialog.setMessage(getString(R.string.please_wait));
                    dialog.setCancelable(false);
                    dialog.show();
                    TelroVanClient.get().charge(transactionDetail.requestGeneratedId, response.getWibmoTxnId(), response.getResCode(),
                            response.getDataPickUpCode(), response.getMsgHash(), response.getResDesc())
                            .enqueue(new Callback<GenericResponse>() {
                                @Override
                                public void onResponse(Call<GenericResponse> call, Response<GenericResponse> response) {
                                    try {
                                        dialog.dismiss();
                                        // On a "success" body, the transaction is marked paid,
                                        // attached to paymentMessage as its merchant transaction
                                        // id and JSON, and saved through the adapter.
                                        if (response != null && response.body() != null && response.body().status.equals("success") &&
                                                transactionDetail != null && paymentMessage != null) {
                                            transactionDetail.isPaymentDone = true;

                                            paymentMessage.transactionId = transactionDetail.merTxnId;
                                            paymentMessage.transactionData = GsonHelper.toJson(transactionDetail);

                                            messageAdapter.saveTransaction(paymentMessage);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }

                                @Override
                                public void onFailure(Call<GenericResponse> call, Throwable t) {
                                    try {
                                        dialog.dismiss();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                }
            } else {
                // A cancelled or failed payment may still carry "ResCode" and "ResDesc" extras,
                // and these are logged when present.
                if (intent != null) {
                    String resCode = intent.getStringExtra("ResCode");
                    String resDesc = intent.getStringExtra("ResDesc");


                    stringBuilder.append("resCode: " + resCode).append("\n");
                    stringBuilder.append("resDesc: " + resDesc).append("\n");
                }
            }

            // Integer division rounds down to whole seconds. For example, 2500 ms logs "2 sec".
            stringBuilder.append("\nTime: " + elapsedTime / 1000).append(" sec\n");

            TelroVanConstants.logInfo("TransactionDetails", stringBuilder.toString());
        } else if (requestCode == 234) {
            if (resultCode == Activity.RESULT_OK) {
                // The picked bitmap is stored in MediaStore, and its file path is read back from
                // the DATA column into imagePath. That path is then uploaded under a new id. A
                // null bitmap only shows a toast.
                Bitmap bitmap = ImagePicker.getImageFromResult(this, resultCode, intent);

                if (bitmap != null) {

                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
                    // insertImage returns the new image's content URI as a string. Querying that
                    // URI gives the row whose DATA column holds the file path.
                    String path = MediaStore.Images.Media.insertImage(getApplicationContext().getContentResolver(), bitmap, "Title", null);

                    Uri tempUri = Uri.parse(path);
                    Cursor cursor = getContentResolver().query(tempUri, null, null, null, null);
                    cursor.moveToFirst();
                    int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                    String picPath = cursor.getString(idx);
                    cursor.close();

                    File f = new File(picPath);
                    imagePath = f.getAbsolutePath();

                    TelroVanConstants.logInfo("Image Path", imagePath);
                    // The upload id is the text before the first comma of recipientId plus a
                    // random UUID. The same id later becomes the message id.
                    String id = recipientId.split(",")[0] + UUID.randomUUID().toString();
                    new ImageUploadTask(id).execute();
                } else {
                    new KiaskMessageHandler().showToast("Issue loading image", this);
                }
            }
        } else if (requestCode == 111) {
            // Code 111 returns the list chosen in BusinessPicker under "businesses". After
            // applying it, swiping in an open member sheet is allowed only while more than two
            // users remain.
            if (resultCode == Activity.RESULT_OK) {
                try {
                    TelroVanConstants.logInfo("ChatScreenActivity onActivityResult", "Data : " + intent.getExtras().getString("businesses"));
                    updateBroadcastRecipients(intent.getExtras().getString("businesses"));
                    if (businessListView != null) {
                        if (broadcastUserList.size() > 2)
                            businessListView.swipeDisabled = false;
                        else
                            businessListView.swipeDisabled = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Uploads imagePath off the UI thread and then sends the "shared image" message with file type
     * 1. The message carries publicId, so the stored message and the uploaded image share one id.
     */
    private final class ImageUploadTask extends AsyncTask {
        String publicId = "";

        public ImageUploadTask(String publicImageId) {
            super();
            publicId = publicImageId;
        }

        @Override
        protected final void onPreExecute() {
            super.onPreExecute();
            uploadDialog.show();
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            return uploadImage();
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The message is sent after the task finishes; uploadImage returns null when the
            // upload fails, and then no message is sent.
            uploadDialog.dismiss();
            if (result == null)
                return;
            if (!isBroadcast)
                sendXmppMessage(conversation, getString(R.string.shared_image), recipientId, 1, publicId);
            else
                sendBroadcastMessage(getString(R.string.shared_image), 1, publicId);
        }

        /**
         * Returns null only when the upload throws IOException. Success, an empty imagePath and
         * any other exception all return "", so a message is still sent in those cases.
         */
        private String uploadImage() {
            try {

                if (!TextUtils.isEmpty(imagePath)) {
                    try {

                        // Uploads the file with Cloudinary's public_id set to the message id, then
                        // logs the URL generated for that id.
                        KiaskIntializer.mCloudinary.uploader().upload(new File(imagePath), ObjectUtils.asMap("public_id", publicId));
                        TelroVanConstants.logInfo("Image uploaded", KiaskIntializer.mCloudinary.url().generate(publicId));
                    } catch (IOException e) {
                        TelroVanConstants.logWarning("uploadImage", e.getLocalizedMessage());
                        return null;
                    }
                }
            } catch (Exception e) {
                TelroVanConstants.logWarning("Upload doInBackground", e.getLocalizedMessage());
            }
            return "";
        }
    }

    static void openIntentUrl(ChatScreenActivity activity, String url) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException anfe) {
            url = "http://" + url;
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }
    }

    /**
     * Orders UserData objects by username with String.compareTo, which is case-sensitive.
     * Upper-case names therefore sort before lower-case ones; for example, "Zed" sorts before
     * "amy".
     */
    public static final class UsernameComparator implements Comparator {
        @Override
        public final int compare(Object first, Object second) {
            UserData firstUser = (UserData) first;
            UserData secondUser = (UserData) second;
            return firstUser.username.compareTo(secondUser.username);
        }
    }
}
