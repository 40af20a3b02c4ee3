/*
 * Lists businesses from a paged online search and lets the user select several. In normal mode the
 * send button opens a one-to-one or broadcast chat with them. In picker mode it returns their
 * usernames to the calling activity. The selection lives in the static
 * FindBusinessActivity.businessCache, which this fragment reads, fills and clears, and the
 * isSelected flag on each listed item follows it. onActivityCreated builds the adapter, registers
 * listeners and loads page 0. Scrolling appends later pages, while refresh or search reset to page
 * 0. Each successful response is written to the database by SaveBusinessesTask. onDestroy removes
 * the registered listeners.
 */
package com.telrovan.activity.homeScreen;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.telrovan.KiaskService;
import com.telrovan.R;
import com.telrovan.activity.BusinessPicker;
import com.telrovan.activity.ChatScreenActivity;
import com.telrovan.activity.FindBusinessActivity;
import com.telrovan.adapter.BusinessAdapter;
import com.telrovan.core.ChatNotifier;
import com.telrovan.core.KiaskDatabase;
import com.telrovan.customViews.BusinessScrollListener;
import com.meltelix.wibmo.core.android.ui.DividerItemDecoration;
import com.telrovan.xmpp.NotificationRegistry;
import com.telrovan.xmpp.callback.StatusListener;
import com.telrovan.helper.KiaskData;
import com.telrovan.helper.KiaskIntializer;
import com.telrovan.helper.KiaskMessageHandler;
import com.telrovan.helper.KiaskMessenger;
import com.telrovan.helper.TelroVanClient;
import com.telrovan.helper.TelroVanConstants;
import com.telrovan.models.BusinessResponse;
import com.telrovan.models.Conversation;
import com.telrovan.models.UserData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class BusinessPagerFragment extends Fragment implements BusinessAdapter.BusinessSelectionListener, BusinessAdapter.BusinessRemovalListener, KiaskDatabase.UserDataListener, StatusListener {

    /**
     * The adapter is given the same list object as businesses. Code here changes that list and
     * then calls notifyDataSetChanged.
     */
    BusinessAdapter adapter;
    ArrayList<UserData> businesses = new ArrayList<>();
    /**
     * hasHeader comes from the "HAS_HEADER" argument and is passed to both the adapter and the
     * search call. hasSelection is set by updateSendButton to whether the cache holds any
     * business.
     */
    private boolean hasHeader = false, hasSelection;
    /**
     * Becomes true when the host activity is a BusinessPicker. It changes the send action, the
     * button label and the rule for removing a selection.
     */
    public boolean pickerMode = false;
    /**
     * selectedUsernames is rebuilt from scratch on every joinUsernames call.
     */
    private String query, latitude, longitude, selectedUsernames = "";
    private RecyclerView recyclerView;
    private Button sendButton;
    private SharedPreferences preferences;
    private TextView emptyView;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Index of the last page requested. 0 is the first page.
     */
    private int page = 0;
    /**
     * The same manager is handed to the scroll listener below and set on the list in
     * onViewCreated, so both use one scroll position.
     */
    private LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
    private BusinessScrollListener scrollListener = new BusinessScrollListener(layoutManager) {
        @Override
        public void onLoadMore(int page) {
            BusinessPagerFragment.this.page = page;
            loadBusinesses(false, query, BusinessPagerFragment.this.page);
        }
    };
    private SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            latitude = preferences.getString("lat", "");
            longitude = preferences.getString("long", "");
            scrollListener.resetState();
            BusinessPagerFragment.this.page = 0;
            loadBusinesses(true, query, BusinessPagerFragment.this.page);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_business_pager, container, false);
    }

    /**
     * The list, refresh layout, send button and empty view are bound only when arguments exist.
     * onActivityCreated and the load callbacks rely on them.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        if (bundle != null) {
            hasHeader = bundle.getBoolean("HAS_HEADER");
            recyclerView = (RecyclerView) view.findViewById(R.id.rvNearbyBusiness);
            swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);

            recyclerView.setHasFixedSize(true);
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.addItemDecoration(new DividerItemDecoration(getActivity()));

            sendButton = (Button) view.findViewById(R.id.btSendMessage);
            sendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Outside picker mode, more than one selected business opens a broadcast
                    // conversation and exactly one opens a direct chat. The button only becomes
                    // visible through updateSendButton while the cache is non-empty.
                    if (!pickerMode) {
                        if (FindBusinessActivity.businessCache.size() > 1) {
                            // groupchat case
                            Conversation existingConversation = KiaskDatabase.getInstance(KiaskIntializer.getContext()).getConversationByJabberId(joinUsernames(FindBusinessActivity.businessCache));
                            if (existingConversation == null) {
                                TelroVanConstants.logInfo("BusinessPagerFragmnet", joinUsernames(FindBusinessActivity.businessCache));
                                ChatNotifier.getInstance();
                                ArrayList<UserData> userDatas = FindBusinessActivity.businessCache;
                                String joinedNames = joinUsernames(FindBusinessActivity.businessCache);
                                //save user(s)
                                for(UserData userData : userDatas){
                                    KiaskDatabase.getInstance(KiaskIntializer.getContext()).saveUserData(userData);
                                }
                                Conversation conversation = new Conversation();
                                conversation.conversationName = ChatNotifier.joinBusinessNames(userDatas);
                                conversation.jabberId = joinedNames;
                                conversation.lastmessage = "";
                                conversation.viewType = 0;
                                conversation.isBroadcast = true;
                                // saveConversation returns the new row id. The conversation is
                                // then read back by that id, and the stored copy is passed to the
                                // chat screen.
                                int id = KiaskDatabase.getInstance(KiaskIntializer.getContext()).saveConversation(conversation);
                                conversation = KiaskDatabase.getInstance(KiaskIntializer.getContext()).getConversationById(String.valueOf(id));
                                ChatNotifier.getInstance();
                                ChatNotifier.queueBroadcast(conversation,joinUsernames(FindBusinessActivity.businessCache));
                                Intent intent = new Intent(getActivity(), ChatScreenActivity.class);
                                intent.putExtra("data", conversation);
                                startActivity(intent);
                            } else {
                                Intent intent = new Intent(getActivity(), ChatScreenActivity.class);
                                intent.putExtra("data", existingConversation);
                                startActivity(intent);
                            }
                        } else {
                            openChat(FindBusinessActivity.businessCache.get(0));
                        }
                        // Both paths end by emptying the shared cache and clearing the list flags,
                        // which also hides the button.
                        FindBusinessActivity.businessCache.clear();
                        clearSelection();
                    } else {
                        // Picker mode stores the picked users, returns their joined usernames as
                        // "businesses" with RESULT_OK, and closes the picker.
                        for (UserData userData : FindBusinessActivity.businessCache) {
                            KiaskDatabase.getInstance(KiaskIntializer.getContext()).saveUserData(userData);
                        }
                        Intent data = new Intent();
                        data.putExtra("businesses", joinUsernames(FindBusinessActivity.businessCache));
                        getActivity().setResult(Activity.RESULT_OK,data);
                        getActivity().finish();
                    }

                }
            });

            emptyView = (TextView) view.findViewById(R.id.tvEmptyScreen);
            swipeRefresh.setOnRefreshListener(refreshListener);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // "lat" and "long" default to an empty string, which loadBusinesses sends as null.
        preferences = getActivity().getSharedPreferences("com.Kiask.SHARED_PREFERENCES", Context.MODE_PRIVATE);
        // This fragment is passed as the selection listener. The removal listener is set
        // separately below.
        adapter = new BusinessAdapter(getActivity(), businesses, hasHeader, this);
        updateSelectionState();

        // For a picker, the cache is replaced with the businesses the picker already holds, so
        // those start selected. The button shows "Done" at once.
        if (getActivity() instanceof BusinessPicker) {
            FindBusinessActivity.businessCache.clear();
            pickerMode = true;
            sendButton.setText(getString(R.string.button_done));
            sendButton.setVisibility(View.VISIBLE);
            FindBusinessActivity.businessCache.addAll(((BusinessPicker) getActivity()).businesses);
            TelroVanConstants.logInfo("UserData Picker", pickerMode + "");
        }

        // Registers for user status changes. onUserStatusChanged then redraws the list.
        KiaskMessenger.getInstance().setUserStatusCallBack(this);
        recyclerView.addOnScrollListener(scrollListener);
        recyclerView.setAdapter(adapter);
        adapter.removalListener = this;
        // Registers for saved user data, so onUserDataSaved can swap in updated rows. This and the
        // status callback are removed in onDestroy.
        KiaskDatabase.getInstance(KiaskIntializer.getContext()).userDataListeners.add(this);
        latitude = preferences.getString("lat", "");
        longitude = preferences.getString("long", "");
        // The first load asks for page 0 with no query and replaces the list.
        loadBusinesses(true, null, 0);
    }

    /**
     * Only sets flags to true for businesses found in the cache, using UserData equality. Flags
     * are never cleared here.
     */
    final void updateSelectionState() {
        for (UserData business : businesses) {
            boolean selectedOffCache = FindBusinessActivity.businessCache.contains(business);
            if (selectedOffCache) {
                business.isSelected = true;
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * In picker mode this does nothing. Otherwise the direct chat key is the username plus
     * USER_SUFFIX. A missing conversation is created, saved and queued. An existing one gets the
     * current name, company and hidden-name flag before it is opened.
     */
    final void openChat(UserData data) {
        if (!pickerMode) {
            Conversation existingConversation = KiaskDatabase.getInstance(KiaskIntializer.getContext()).findConversationByJabberId(data.username + TelroVanConstants.USER_SUFFIX);
            if (existingConversation == null) {
                TelroVanConstants.logInfo("BusinessPagerFragmnet", data.toString());
                ChatNotifier.getInstance();
                KiaskDatabase.getInstance(KiaskIntializer.getContext()).saveUserData(data);
                Conversation conversation = new Conversation();
                conversation.conversationName = data.name;
                conversation.jabberId = data.username + TelroVanConstants.USER_SUFFIX;
                conversation.lastmessage = "";
                conversation.viewType = 0;
                conversation.companyName = data.businessName;
                conversation.isNameHidden = data.isNameHidden;
                int id = KiaskDatabase.getInstance(KiaskIntializer.getContext()).saveConversation(conversation);
                conversation = KiaskDatabase.getInstance(KiaskIntializer.getContext()).getConversationById(String.valueOf(id));
                ChatNotifier.getInstance();
                // The plain username, without the suffix, is what gets queued here.
                ChatNotifier.queueBroadcast(conversation, data.username);
                Intent intent = new Intent(getActivity(), ChatScreenActivity.class);
                intent.putExtra("data", conversation);
                startActivity(intent);
            } else {
                //Update the title if there has been any change
                existingConversation.conversationName = data.name;
                existingConversation.companyName = data.businessName;
                existingConversation.isNameHidden = data.isNameHidden;
                KiaskDatabase.getInstance(KiaskIntializer.getContext()).saveUserData(data);
                KiaskDatabase.getInstance(KiaskIntializer.getContext()).updateConversationNames(existingConversation);
                //Start chat
                Intent intent = new Intent(getActivity(), ChatScreenActivity.class);
                intent.putExtra("data", existingConversation);
                startActivity(intent);
            }
        }
    }

    /**
     * Resets only the flags on loaded rows and hides the button. Emptying the cache is left to the
     * caller.
     */
    final void clearSelection() {
        for (UserData business : businesses) {
            business.isSelected = false;
        }
        sendButton.setVisibility(View.GONE);
        adapter.notifyDataSetChanged();
    }

    /**
     * In picker mode the label is "Done". Otherwise it counts the selection: 1 gives "Send
     * messages to 1 business" and 3 gives "Send messages to 3 businesses".
     */
    final void updateSendButton() {
        hasSelection = FindBusinessActivity.businessCache.size() > 0;
        sendButton.setVisibility(FindBusinessActivity.businessCache.size() > 0 ? View.VISIBLE : View.GONE);
        String text = pickerMode ? "Done" : FindBusinessActivity.businessCache.size() == 1 ? "Send messages to " +
                FindBusinessActivity.businessCache.size() + " business" :
                "Send messages to " + FindBusinessActivity.businessCache.size() + " businesses";
        sendButton.setText(text);
    }

    @Override
    public void onBusinessSelected(UserData data) {
        data.isSelected = true;
        adapter.notifyDataSetChanged();
        FindBusinessActivity.businessCache.add(data);
        updateSendButton();
        TelroVanConstants.logInfo("Broadcast List Ids onBusinessSelectedListener", joinUsernames(FindBusinessActivity.businessCache));
    }

    @Override
    public void onBusinessRemoved(UserData data) {
        TelroVanConstants.logInfo("UserData to remove", data.toString());
        // In picker mode, removal is refused when exactly two remain, so a picked group keeps at
        // least two members. With three selected, one removal leaves two and the next is refused.
        if (pickerMode && FindBusinessActivity.businessCache.size() == 2) {//pick group
            new KiaskMessageHandler().showToast("Broadcast users size cannot be less that 2", getActivity());
        } else {
            data.isSelected = false;
            adapter.notifyDataSetChanged();
            FindBusinessActivity.businessCache.remove(data);
            TelroVanConstants.logInfo("Broadcast List Ids onBusinessRemoved", joinUsernames(FindBusinessActivity.businessCache));
            updateSendButton();
        }
    }

    /**
     * Sorts the given list in place by username, which reorders the shared cache. It then joins
     * the names with commas and cuts the trailing comma. ["bob","al"] gives "al,bob", and an empty
     * list gives "".
     */
    public String joinUsernames(ArrayList<UserData> list) {
        Collections.sort(list, new UsernameComparator());
        selectedUsernames = "";
        for (UserData userData : list) {
            selectedUsernames += userData.username + ",";
        }
        return list.size() > 0 ? (selectedUsernames = selectedUsernames.substring(0, selectedUsernames.length() - 1)) : "";
    }

    /**
     * Shows the spinner and requests 10 results per page with the aggregator key and secret,
     * location (or null), hasHeader and the query. Only a body with status "success" changes the
     * list, and clear drops old rows first.
     */
    private void loadBusinesses(final boolean clear, String query, int page) {
        swipeRefresh.setRefreshing(true);
        Call<BusinessResponse> call = TelroVanClient.get().searchOnline(KiaskData.getInstance(getActivity()).getAggregatorKey(),
                KiaskData.getInstance(getActivity()).getAggregatorSecret(),
                page, 10,
                !TextUtils.isEmpty(latitude) ? latitude : null, !TextUtils.isEmpty(longitude) ? longitude : null,
                hasHeader, query);
        call.enqueue(new Callback<BusinessResponse>() {
            @Override
            public void onResponse(Call<BusinessResponse> call, final Response<BusinessResponse> response) {
                try {
                    swipeRefresh.setRefreshing(false);
                    if (response != null && response.body() != null &&
                            response.body().status.equals("success")) {
                        TelroVanConstants.logInfo("UserData response", response.toString());
                        if (clear)
                            businesses.clear();
                        businesses.addAll(response.body().data);
                        updateSelectionState();
                        updateSendButton();

                        // The service gets only this page's rows, and only when the host activity
                        // has a non-null kiaskService.
                        if (getActivity() instanceof FindBusinessActivity) {
                            if (((FindBusinessActivity) getActivity()).kiaskService != null) {
                                KiaskService.setUsers(response.body().data);
                            }

                        } else if (getActivity() instanceof BusinessPicker) {
                            if (((BusinessPicker) getActivity()).kiaskService != null) {
                                KiaskService.setUsers(response.body().data);
                            }
                        }

                        adapter.notifyDataSetChanged();

                        // In picker mode, rows are also marked from the picker's own list, besides
                        // the cache.
                        if (pickerMode) {
                            for (UserData userData : businesses) {
                                boolean selectedOffCache = ((BusinessPicker) getActivity()).businesses.contains(userData);
                                if (selectedOffCache) {
                                    userData.isSelected = true;
                                }
                            }
                            adapter.notifyDataSetChanged();
                        }
                        // Saves the whole accumulated list, not just this page. The task holds
                        // a copy of this list.
                        new SaveBusinessesTask(new ArrayList<>(businesses)).execute();
                    }
                    // This runs for non-success responses too, so the empty text shows whenever
                    // nothing is loaded.
                    emptyView.setVisibility(businesses.size() > 0 ? View.GONE : View.VISIBLE);

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(Call<BusinessResponse> call, Throwable e) {
                // On failure the spinner stops and the page index is left as it was. The empty
                // text appears only if no rows are loaded.
                try {
                    swipeRefresh.setRefreshing(false);
                    emptyView.setVisibility(businesses.size() > 0 ? View.GONE : View.VISIBLE);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * Clears the list and resets paging before the request, so old results disappear at once. The
     * stored query is reused by later pages and refreshes.
     */
    public void search(String query) {
        this.query = query;
        latitude = preferences.getString("lat", "");
        longitude = preferences.getString("long", "");
        scrollListener.resetState();
        page = 0;
        sendButton.setVisibility(View.GONE);
        businesses.clear();
        adapter.notifyDataSetChanged();
        loadBusinesses(true, this.query, 0);
    }

    @Override
    public void onUserClicked(UserData data) {
        //Cancel notification
        if (!TextUtils.isEmpty(data.username)) {
            try
            {
                NotificationManager nMgr = (NotificationManager) getActivity().getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
                Iterator myVeryOwnIterator = NotificationRegistry.notificationIds.entrySet().iterator();
                while(myVeryOwnIterator.hasNext())
                {
                    Map.Entry m = (Map.Entry)myVeryOwnIterator.next();
                    new StringBuilder(" key value is ").append(m.getValue());
                    System.out.println(m.getKey() + " = " + m.getValue());
                    int notificationID = (int)m.getValue();
                    nMgr.cancel(notificationID);
                    myVeryOwnIterator.remove(); // avoids a ConcurrentModificationException
                    NotificationRegistry.notificationIds.remove(m.getKey());
                }
            }
            catch(Exception e)
            {
            }
        }
        openChat(data);
    }

    @Override
    public void onUserStatusChanged(final String status) {
        try {
            TelroVanConstants.logInfo("BusinessPagerFragment status", status);
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adapter.notifyDataSetChanged();
                }
            });
        } catch (Exception e) {
            TelroVanConstants.logWarning("BusinessPagerFragment", e.getMessage());
        }


    }

    @Override
    public void onUserDataSaved(UserData userData) {
        int index = businesses.indexOf(userData);
        TelroVanConstants.logInfo("Index", String.valueOf(index));
        if (index != -1) {
            businesses.set(index, userData);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            KiaskMessenger.getInstance().removeUserStatusCallBack(this);
            KiaskDatabase.getInstance(KiaskIntializer.getContext()).userDataListeners.remove(this);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Calls updateUserData for each business on a background thread. It iterates its own list, so
     * later changes to the fragment's list do not affect it. An exception stops the remaining
     * saves.
     */
    public final class SaveBusinessesTask extends AsyncTask<Void, Void, Void> {
        private ArrayList<UserData> businesses;

        public SaveBusinessesTask(ArrayList<UserData> businesses) {
            this.businesses = businesses;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            return saveBusinesses();
        }

        private Void saveBusinesses() {
            try {
                ChatNotifier.getInstance();
                for (UserData business : businesses) {
                    KiaskDatabase.getInstance(KiaskIntializer.getContext()).updateUserData(business);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            TelroVanConstants.logInfo("Kiask", "******Businesses Saved********");
        }
    }

    /**
     * Orders by the natural String order of username, which is case-sensitive, so "Bob" sorts
     * before "al".
     */
    public static final class UsernameComparator implements Comparator {
        @Override
        public int compare(Object o, Object o2) {
            UserData user1 = (UserData) o;
            UserData user2 = (UserData) o2;

            return user1.username.compareTo(user2.username);
        }
    }
}
