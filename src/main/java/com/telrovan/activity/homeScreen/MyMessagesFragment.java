/*
 * Lists the active conversations from KiaskDatabase in a RecyclerView, filters them from the
 * action bar search view, and keeps them current by registering as the database's
 * conversationListener. Clicking a conversation opens ChatScreenActivity; if the peer's profile is
 * not stored locally, it is fetched first through TelroVanClient. The conversations list is shared
 * with ConversationAdapter. The database callbacks change the list and then post
 * notifyDataSetChanged to the UI thread. Calls happen in this order: onCreate loads the list,
 * onViewCreated builds the adapter and registers the listener, and onDestroy unregisters it.
 * onActivityCreated cancels the notifications recorded in NotificationRegistry.
 */
package com.telrovan.activity.homeScreen;

import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import com.telrovan.R;
import com.telrovan.adapter.ConversationAdapter;
import com.telrovan.activity.ChatScreenActivity;
import com.telrovan.core.KiaskDatabase;
import com.telrovan.xmpp.NotificationRegistry;
import com.telrovan.helper.KiaskIntializer;
import com.telrovan.helper.KiaskMessageHandler;
import com.telrovan.helper.TelroVanClient;
import com.telrovan.helper.TelroVanConstants;
import com.telrovan.models.Conversation;
import com.telrovan.models.VendorResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MyMessagesFragment extends Fragment implements ConversationAdapter.OnConversationClickListener, KiaskDatabase.ConversationListener {

    //data members
    private RecyclerView conversationList;
    private ConversationAdapter adapter;
    /**
     * The adapter gets this same list instance, so any add, remove or sort here shows up after
     * notifyDataSetChanged.
     */
    public ArrayList<Conversation> conversations = new ArrayList<>();
    /**
     * The initializer runs before the fragment is attached. onViewCreated replaces this manager
     * with one built from the attached activity.
     */
    private LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_my_messages, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);    //Cancel notification
        try {
            NotificationManager notificationManager = (NotificationManager) getActivity().getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            // Each registry value is cast to an int notification id and cancelled, and its entry
            // is removed, so the loop tries to empty the registry. Any exception is printed and
            // ends the loop without crashing the screen.
            Iterator it = NotificationRegistry.notificationIds.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry pair = (Map.Entry) it.next();
                System.out.println(pair.getKey() + " = " + pair.getValue());
                notificationManager.cancel((int) pair.getValue());
                it.remove();
                NotificationRegistry.notificationIds.remove(pair.getKey());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The list is loaded once per fragment instance, before the adapter exists.
        conversations.addAll(KiaskDatabase.getInstance(KiaskIntializer.getContext()).getActiveConversations());
        TelroVanConstants.logInfo("Conversation", conversations.toString());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        conversationList = (RecyclerView) view.findViewById(R.id.rvConversations);
        layoutManager = new LinearLayoutManager(getActivity());
        conversationList.setLayoutManager(layoutManager);
        adapter = new ConversationAdapter(getActivity(), conversations, this);
        conversationList.setAdapter(adapter);
        adapter.listener = this;
        // Database callbacks reach this fragment only while this field points at it. onDestroy
        // sets it back to null.
        KiaskDatabase.getInstance(KiaskIntializer.getContext()).conversationListener = MyMessagesFragment.this;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.action_search).setVisible(true).setEnabled(true);
        menu.findItem(R.id.action_more).setVisible(false).setEnabled(false);
        SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Empty or null text resets the filter with "". Any other text is passed on as
                // typed, and returning true marks the change as handled.
                if (TextUtils.isEmpty(newText)) {
                    adapter.getFilter().filter("");
                } else {
                    adapter.getFilter().filter(newText.toString());
                }
                return true;
            }
        });
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public final void onConversationSaved(final Conversation conversation) {
        try {
            // indexOf relies on Conversation.equals. A conversation is added at the front only if
            // it is not already listed and is neither deleted nor never-replied. The sort still
            // runs in every case.
            if (conversations.indexOf(conversation) == -1 && !conversation.isDeleted && !conversation.hasNeverReplied) {
                conversations.add(0, conversation);
            }
            Collections.sort(conversations);
            // Database callbacks may arrive off the UI thread, so the refresh is posted. If the
            // fragment is detached, getActivity() is null and the exception is caught.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adapter.notifyDataSetChanged();
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public final void onConversationUpdated(final Conversation conversation) {
        try {
            // The existing element is updated field by field rather than replaced, and its name is
            // kept for broadcasts. Only this branch re-sorts. A newly added conversation stays at
            // index 0 until a later sort.
            int index = conversations.indexOf(conversation);
            if (index != -1) {
                conversations.get(index).id = conversation.id;
                conversations.get(index).lastmessage = conversation.lastmessage;
                conversations.get(index).unread = conversation.unread;
                if(!conversation.isBroadcast){
                    conversations.get(index).conversationName = conversation.conversationName;
                }
                conversations.get(index).timeStamp = conversation.timeStamp;
                Collections.sort(conversations);
            } else if (index == -1 && !conversation.isDeleted && !conversation.hasNeverReplied) {
                conversations.add(0, conversation);
            }
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adapter.notifyDataSetChanged();
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public final void onConversationDeleted(final Conversation conversation) {
        try {
            int index = conversations.indexOf(conversation);
            // Only the first equal element is removed. The refresh is skipped when the fragment
            // has no activity.
            if (index != -1) {
                conversations.remove(index);
            }
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public final void onConversationClick(Conversation conversation) {
        // Broadcasts open directly. Otherwise the username is the jabberId before "@", so
        // "user1@server" gives "user1". A stored user opens the chat at once; an unknown one shows
        // a non-cancelable dialog while the profile is fetched asynchronously.
        if(!conversation.isBroadcast) {
            if(KiaskDatabase.getInstance(KiaskIntializer.getContext()).getUserDataByUsername(conversation.jabberId.split("@")[0]) != null){
                Intent chatIntent = new Intent(getActivity(), ChatScreenActivity.class);
                chatIntent.putExtra("data", conversation);
                startActivity(chatIntent);
            } else {
                final String username = conversation.jabberId.split("@")[0];
                final ProgressDialog progressDialog = new ProgressDialog(getActivity());
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setMessage(getString(R.string.loading_profile));
                progressDialog.show();
                Call<VendorResponse> serviceCall =  TelroVanClient.get().fetchProfile(username);
                serviceCall.enqueue(new ProfileFetchCallback(this, progressDialog, conversation));
            }
        } else {
            Intent chatIntent = new Intent(getActivity(), ChatScreenActivity.class);
            chatIntent.putExtra("data", conversation);
            startActivity(chatIntent);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            KiaskDatabase.getInstance(KiaskIntializer.getContext()).conversationListener = null;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * A static callback that keeps explicit references to the dialog, the clicked conversation and
     * the fragment that must start the chat.
     */
    static final class ProfileFetchCallback implements Callback<VendorResponse> {
        final ProgressDialog progressDialog;
        final Conversation conversation;
        final MyMessagesFragment fragment;

        ProfileFetchCallback(MyMessagesFragment fragment1, ProgressDialog progressDialog1, Conversation conversation1) {
            fragment=fragment1;
            progressDialog=progressDialog1;
            conversation=conversation1;
        }

        @Override
        public final void onResponse(Call<VendorResponse> call, Response<VendorResponse> response) {
            try {
                // The dialog is dismissed first, so it closes whether or not the profile loads.
                progressDialog.dismiss();
                // Success needs a body whose status is "success". The vendor is saved, its names
                // are copied onto the conversation and persisted, and then the chat opens with the
                // updated conversation. Any other response shows the failed-profile toast.
                if (response != null && response.body() != null &&
                        response.body().status.equals("success")) {
                    KiaskDatabase.getInstance(KiaskIntializer.getContext()).saveUserData(response.body().vendor);
                    conversation.companyName = response.body().vendor.businessName;
                    conversation.conversationName = response.body().vendor.name;
                    conversation.isNameHidden = response.body().vendor.isNameHidden;
                    KiaskDatabase.getInstance(KiaskIntializer.getContext()).updateConversationNames(conversation);
                    Intent chatIntent = new Intent(fragment.getActivity(), ChatScreenActivity.class);
                    chatIntent.putExtra("data", conversation);
                    fragment.startActivity(chatIntent);
                } else {
                    new KiaskMessageHandler().showToast(fragment.getString(R.string.failed_profile), fragment.getActivity());
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        @Override
        public final void onFailure(Call<VendorResponse> call, Throwable t) {
            // A network failure also dismisses the dialog and shows the toast. Exceptions, for
            // example from a detached fragment, are only printed.
            try {
                progressDialog.dismiss();
                new KiaskMessageHandler().showToast(fragment.getString(R.string.failed_profile), fragment.getActivity());
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
}
