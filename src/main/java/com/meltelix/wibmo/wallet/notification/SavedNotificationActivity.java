/*
 * Shows the notifications that NotificationCache saved on disk in a RecyclerView. The user can
 * filter them by type with a spinner and pick rows to delete. loadNotifications reads the cache,
 * builds a NotificationAdapter and wires the spinner and select-all listeners; the spinner and the
 * delete action call it again. selectMode is shared state: the menu item, a long press on a row
 * and the back key change it, and the adapter reads it on each bind to show row checkboxes and
 * retitle the menu. selectedNotifications collects the checked rows and is the list that the
 * delete action passes to NotificationCache.removeNotifications.
 */
package com.meltelix.wibmo.wallet.notification;

import rx.schedulers.Schedulers;
import rx.android.schedulers.AndroidSchedulers;
import rx.internal.util.ScalarSynchronousObservable;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.meltelix.wibmo.core.android.UiUtils;
import com.meltelix.wibmo.core.android.base.WibmoLoggedinTopLevelActivity;
import com.meltelix.wibmo.core.android.util.ActionActivity;
import com.meltelix.wibmo.core.android.util.image.BitmapCallback;
import com.meltelix.wibmo.core.android.util.image.ImageSetterPojo;
import com.meltelix.wibmo.hdfc.R;
import com.meltelix.wibmo.main.MyApplication;

import java.util.ArrayList;
import java.util.List;

import rx.Observer;
import rx.internal.util.ScalarSynchronousObservable;

public class SavedNotificationActivity extends WibmoLoggedinTopLevelActivity {

    private LinearLayoutManager layoutManager;

    @BindView(R.id.notificationList)
    RecyclerView recList;

    @BindView(R.id.noNotifications)
    TextView noNotifications;

    @BindView(R.id.selectAllNotification)
    CheckBox selectAll;

    /**
     * Set to the activity in onCreate; the adapters, menu tinting and cache calls use it.
     */
    private Context context;
    /**
     * Mirrors the select-all checkbox. Toggling it fills or empties selectedNotifications, which each
     * row reads when bound in select mode to set its own checkbox.
     */
    private boolean allSelected;

    private NotificationAdapter adapter;

    /**
     * True while rows show checkboxes for deletion. The menu's select action or a row long press
     * sets it; delete or the back key clears it. Each bind reads it, so code that changes it then
     * calls notifyDataSetChanged for the rows to follow.
     */
    boolean selectMode;

    /**
     * Rows checked for deletion. The contains and remove calls match entries through
     * GenericNotificationData's equals. Only the select-all listener clears this list.
     */
    List<GenericNotificationData> selectedNotifications = new ArrayList<>();

    /**
     * Kept from onCreateOptionsMenu so that code outside the menu callbacks, such as binding and
     * back handling, can retitle the clear-cache item.
     */
    private Menu menu;

    // Notification type selector spinner.
    @BindView(R.id.notificationTypeSpinner)
    Spinner notificationTypeSpinner;
    /**
     * Rebuilt on each non-empty loadNotifications from the array_notification_cache labels; the
     * spinner listener compares these label texts.
     */
    private ArrayAdapter spinnerAdapter;

    /**
     * Last list read from the cache; null or empty shows the empty-state text instead of the list.
     * Filtering by type never overwrites it, so the full list can be shown again without reading
     * the disk.
     */
    private List<GenericNotificationData> notificationsFromDisk = null;

    // True while the list is filtered by notification type.
    private boolean reloadingByType;

    // ********************************************************************************************

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        doOnCreatePreChecks();
        setContentView(R.layout.activity_saved_notification);
        doOnCreatePostChecks();
        initCustomActionBar(true, false);
        context = this.getActivity();

        // Binding needs the content view set above; the bound view fields are null until this call
        // returns.
        ButterKnife.bind(this);
        recList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recList.setLayoutManager(layoutManager);

        // reloadingByType is false on first creation, so this first load reads the cache.
        loadNotifications();

        doHouseKeeping();
    }

    /**
     * With saved rows, it shows them in a new adapter and registers fresh spinner and select-all
     * listeners, replacing those of any earlier call. With none, it hides the list, select-all and
     * spinner and shows the no-notifications text.
     */
    private void loadNotifications() {
        // Reload from disk unless a type filter is active.
        if (!reloadingByType) {
            notificationsFromDisk = NotificationCache.loadNotifications(getActivity());
        }
        if (notificationsFromDisk != null && !notificationsFromDisk.isEmpty()) {
            // The spinner listener captures this reference, so it filters against the list loaded
            // in this call.
            final List<GenericNotificationData> notificationList = notificationsFromDisk;
            noNotifications.setVisibility(View.GONE);
            new StringBuilder("Size of notificationListFromDisk: ").append(notificationsFromDisk.size());
            adapter = new NotificationAdapter(context, notificationsFromDisk);
            recList.setVisibility(View.VISIBLE);
            recList.removeAllViews();
            recList.setAdapter(adapter);

            // Populate notification type selector spinner.
            spinnerAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item,
                    getResources().getStringArray(R.array.array_notification_cache));
            spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            notificationTypeSpinner.setAdapter(spinnerAdapter);
            notificationTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                // Compares the selected label, ignoring case, against two fixed labels. Each label
                // keeps only the rows whose action matches its action string and shows them in a
                // fresh adapter, or shows the type-not-available text if none match. Any other
                // label returns to the full list, but only while a filter is on, so picking it
                // again does nothing.
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Filter the list by the selected notification type.
                    if (notificationTypeSpinner.getSelectedItem().toString()
                            .equalsIgnoreCase("Generic Notifications")) {
                        // Marks a filter as active, so a later loadNotifications from the
                        // all-types branch reuses notificationsFromDisk instead of reading the
                        // cache.
                        reloadingByType = true;
                        // Sized to the full list as an upper bound: for example, 10 saved rows of
                        // which 3 have action NotifyGeneric give a 3-row list.
                        List<GenericNotificationData> notificationData = new ArrayList<>(notificationList.size());
                        for (int i = 0; i < notificationList.size(); i++) {
                            if (notificationList.get(i).action.equalsIgnoreCase("NotifyGeneric"))
                                notificationData.add(notificationList.get(i));
                        }
                        // If data is available for the selected type.
                        if (!notificationData.isEmpty()) {
                            noNotifications.setVisibility(View.GONE);
                            new StringBuilder("Size of notificationListFromDisk for selected Type: ")
                                    .append(notificationData.size());
                            // Replacing the adapter field means select-all then copies only these
                            // filtered rows.
                            adapter = new NotificationAdapter(context, notificationData);
                            recList.setVisibility(View.VISIBLE);
                            recList.removeAllViews();
                            recList.setAdapter(adapter);
                            adapter.notifyDataSetChanged();
                        } else {
                            // Select-all and the spinner stay visible here, unlike the empty-cache
                            // case, so the user can pick another type.
                            recList.setVisibility(View.GONE);
                            noNotifications.setText(getString(R.string.label_notificationtype_not_available));
                            noNotifications.setVisibility(View.VISIBLE);
                        }
                    } else if (notificationTypeSpinner.getSelectedItem().toString()
                            .equalsIgnoreCase("Offer Notifications")) {
                        // Same path as the branch above, keyed on rows whose action is
                        // NotifyOffer.
                        reloadingByType = true;
                        List<GenericNotificationData> notificationData = new ArrayList<>(notificationList.size());
                        for (int i = 0; i < notificationList.size(); i++) {
                            if (notificationList.get(i).action.equalsIgnoreCase("NotifyOffer"))
                                notificationData.add(notificationList.get(i));
                        }
                        // If data is available for the selected type.
                        if (!notificationData.isEmpty()) {
                            noNotifications.setVisibility(View.GONE);
                            new StringBuilder("Size of notificationListFromDisk for selected Type: ")
                                    .append(notificationData.size());
                            adapter = new NotificationAdapter(context, notificationData);
                            recList.setVisibility(View.VISIBLE);
                            recList.removeAllViews();
                            recList.setAdapter(adapter);
                            adapter.notifyDataSetChanged();
                        } else {
                            recList.setVisibility(View.GONE);
                            noNotifications.setText(getString(R.string.label_notificationtype_not_available));
                            noNotifications.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // loadNotifications runs while the flag is still true, so it rebuilds from
                        // the in-memory notificationsFromDisk rather than the cache. The flag is
                        // cleared only after it returns.
                        if (reloadingByType) {
                            loadNotifications();
                            reloadingByType = false;
                        }
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    // no ops.
                }
            });
            // On clicking the topmost option to select all notifications
            selectAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                // Rebuilds selectedNotifications from scratch. Checking copies every row of the
                // current adapter, filtered or full; unchecking leaves the list empty.
                @Override
                public void onCheckedChanged(CompoundButton selectAllBox, boolean isChecked) {
                    if (selectAllBox.isChecked()) {
                        allSelected = true;
                    } else {
                        allSelected = false;
                    }
                    // Clearing before addAll keeps repeated checks from adding the same rows
                    // twice.
                    selectedNotifications.clear();
                    if (allSelected) {
                        selectedNotifications.addAll(adapter.notifications);
                    }
                    // Rows read selectedNotifications when bound, so this rebind is what ticks or
                    // unticks each row's checkbox.
                    adapter.notifyDataSetChanged();
                }
            });
        } else {
            recList.setVisibility(View.GONE);
            // Nothing can be selected or filtered, so those controls are hidden.
            selectAll.setVisibility(View.GONE);
            notificationTypeSpinner.setVisibility(View.GONE);
            noNotifications.setText(getString(R.string.label_notification_not_available));
            noNotifications.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.menu = menu;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.notification_clear, menu);
        return true;
    }

    /**
     * The single clear-cache item acts by its current title. While it reads the select label it
     * enters select mode; once updateMenuItems has retitled it to the delete label, it deletes.
     * Titles are compared with the same localized strings that updateMenuItems sets.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();
        if (id == R.id.menu_clear_cache) {
            String sel = getString(R.string.label_select);
            String del = getString(R.string.label_delete);

            if (item.getTitle().equals(sel)) {
                // adapter stays null until a load finds saved rows, so with an empty cache this
                // title does nothing.
                if (adapter != null) {
                    selectMode = true;
                    // The rebind makes onBindViewHolder call updateMenuItems, which retitles this
                    // item to delete, and show select-all.
                    adapter.notifyDataSetChanged();
                }
            } else if (item.getTitle().equals(del)) {
                // Remove the selected notifications and reload the list
                if (!selectedNotifications.isEmpty()) {
                    // Deletes from the cache, leaves select mode and clears the type filter, so
                    // the reload reads the cache again and shows the full list.
                    NotificationCache.removeNotifications(context, selectedNotifications);
                    selectMode = false;
                    selectAll.setVisibility(View.GONE);
                    updateMenuItems(menu);
                    reloadingByType = false;
                    loadNotifications();
                } else {
                    // Pressing delete with nothing checked only shows a toast and stays in select
                    // mode.
                    UiUtils.showErrorToast(getActivity(), getString(R.string.label_notification_delete_alert));
                }
            }
            // The item is reported as consumed whatever its title was, even when nothing changed.
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Runs before the menu is shown, keeping the item's title in line with selectMode.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        updateMenuItems(menu);
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * In select mode the item shows on the bar with the delete title and a white-tinted icon;
     * otherwise it moves to the overflow with the select title. mutate() gives this icon its own
     * drawable state, so the tint does not reach other users of the same drawable.
     */
    private void updateMenuItems(Menu menu) {
        if (selectMode) {
            MenuItem item = menu.findItem(R.id.menu_clear_cache);
            item.setTitle(R.string.label_delete);
            item.getIcon().mutate().setColorFilter(context.getResources().getColor(R.color.white_color),
                    PorterDuff.Mode.SRC_IN);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        } else {
            MenuItem item = menu.findItem(R.id.menu_clear_cache);
            item.setTitle(R.string.label_select);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        }
    }

    @Override
    public void onBackPressed() {
        // A back press first leaves select mode. It hides the checkboxes and select-all and
        // restores the select title. Only a later press, or a press while the list is hidden, goes
        // to the superclass.
        if (recList.getVisibility() == View.VISIBLE) {
            // Leave selection mode first.
            if (selectMode) {
                selectMode = false;
                updateMenuItems(menu);
                selectAll.setVisibility(View.GONE);
                adapter.notifyDataSetChanged();
            } else {
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Binds each GenericNotificationData to a card row. It reads and writes the activity's
     * selectMode, selectedNotifications, selectAll and menu, so changing those and then calling
     * notifyDataSetChanged updates every row.
     */
    final class NotificationAdapter extends RecyclerView.Adapter<NotificationViewHolder> {

        Context context;
        private List<GenericNotificationData> notifications;

        @Override
        public NotificationViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
            // attachToRoot is false because the RecyclerView adds the row itself; parent still
            // supplies the layout params.
            final View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.card_notifications, parent, false);

            return new NotificationViewHolder(itemView);
        }

        /**
         * Holders are recycled, so each bind resets what an earlier row may have set on the
         * holder: checkbox state and visibility, the image tag, and the click and long-click
         * listeners.
         */
        @Override
        public void onBindViewHolder(final NotificationViewHolder holder, int position) {
            if (notifications != null) {
                final GenericNotificationData data = notifications.get(position);
                if (data != null) {
                    String type = data.action;

                    if (selectMode) {
                        // Each row bound in select mode retitles the menu and shows select-all,
                        // which is how the menu and long-press paths reach the bar.
                        updateMenuItems(menu);
                        holder.selNotification.setVisibility(View.VISIBLE);
                        selectAll.setVisibility(View.VISIBLE);
                        // The old listener holds the previous row's data, so it is removed before
                        // setChecked. Otherwise restoring the box from selectedNotifications would
                        // add or remove that other row.
                        holder.selNotification.setOnCheckedChangeListener(null);
                        holder.selNotification.setChecked(selectedNotifications.contains(data));
                    } else {
                        holder.selNotification.setVisibility(View.GONE);
                    }

                    holder.notificationMainDesc.setText(data.title);
                    holder.notificationSubDesc.setText(data.detail);

                    // Concatenation gives the time's string form. Everything from the first "GMT"
                    // on is dropped: for example, a 30-character string with GMT at index 20 keeps
                    // its first 20 characters. Text without GMT is shown whole.
                    String timestamp = "" + data.time;
                    // Cut the text off at the "GMT" time zone part
                    if (timestamp.contains("GMT")) {
                        int idx = timestamp.indexOf("GMT");
                        timestamp = timestamp.substring(0, idx);
                    }
                    holder.notificationTime.setText(timestamp);

                    // A long press anywhere on the card enters select mode; the rebind then shows
                    // every checkbox and select-all.
                    holder.notificationLayout.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            selectMode = true;
                            selectAll.setVisibility(View.VISIBLE);
                            notifyDataSetChanged();
                            return true;
                        }
                    });
                    // Handle Selection of notifications when user wants to delete them.
                    holder.selNotification.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        // Keeps selectedNotifications in step with this row's box. The contains
                        // check means unchecking a row that is not in the list is a no-op.
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            if (buttonView.isChecked()) {
                                selectedNotifications.add(data);
                            } else if (!selectedNotifications.isEmpty()) {
                                // Deselect/remove notification from list if checkbox is unchecked.
                                if (selectedNotifications.contains(data))
                                    selectedNotifications.remove(data);
                            }

                        }
                    });

                    // Get bitmap bound to Notification UI only if the type for the same is NotifyOffer.
                    if (type.equalsIgnoreCase("NotifyOffer")) {
                        // The tag records which data this holder shows, so the callback can drop a
                        // bitmap that arrives after the holder has been rebound to another row.
                        holder.offerImage.setTag(data);
                        final BitmapCallback bitmapCallback = new BitmapCallback() {
                            @Override
                            public void run() {
                                // Reference comparison: any other object, or the null tag set for
                                // non-offer rows, rejects the bitmap.
                                if (holder.offerImage.getTag() != data) {
                                    return;
                                }
                                holder.offerImage.setVisibility(View.VISIBLE);
                                holder.offerImage.setImageBitmap(bitmap);
                            }
                        };
                        // subscribeOn only moves the single emission to an io thread. observeOn
                        // delivers onNext, and so the fetchImage call, on the main thread. Errors
                        // are ignored.
                        ScalarSynchronousObservable.create(new Boolean(true))
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(new Observer<Boolean>() {

                                    @Override
                                    public void onCompleted() {
                                    }

                                    @Override
                                    public void onError(Throwable e) {
                                    }

                                    @Override
                                    public void onNext(Boolean b) {
                                        // The loader receives the callback through isp; run() then
                                        // reads the bitmap field of BitmapCallback.
                                        final ImageSetterPojo isp = new ImageSetterPojo();
                                        isp.callback = bitmapCallback;
                                        MyApplication.imageLoader.fetchImage(data.imageUrl, isp);
                                    }
                                });
                        // Launch action if card is clicked.
                        holder.notificationLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // A zero action id or null action data leaves the tap doing
                                // nothing.
                                if (data.actionOnClick != 0 && data.actionOnClickData != null) {
                                    // Launch associated action
                                    final Intent intent = new Intent(context, ActionActivity.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    // The data URI carries the current elapsed-realtime value, so
                                    // each launch's intent data differs from earlier ones.
                                    intent.setData(Uri.parse("foobar://" + SystemClock.elapsedRealtime()));
                                    intent.putExtra("ACTION_ID", data.actionOnClick);
                                    intent.putExtra("ACTION_DATA", data.actionOnClickData);
                                    startActivity(intent);
                                }
                            }
                        });
                    } else {
                        // Non-offer rows hide the image and clear both the tag and the click
                        // listener. A recycled holder then shows no old offer image, accepts no
                        // late bitmap and launches no old action.
                        holder.offerImage.setVisibility(View.GONE);
                        holder.offerImage.setTag(null);
                        holder.notificationLayout.setOnClickListener(null);
                    }
                }
            }
        }

        public NotificationAdapter(Context context, List<GenericNotificationData> notifications) {
            this.notifications = notifications;
            this.context = context;
        }

        @Override
        public int getItemCount() {
            return notifications.size();
        }
    }

    /**
     * Holds one card's views. ButterKnife.bind fills the annotated fields through the matching
     * binding class, so they are set once the constructor returns.
     */
    class NotificationViewHolder extends RecyclerView.ViewHolder {

        @BindView(R.id.notification_main_desc)
        TextView notificationMainDesc;

        @BindView(R.id.notification_sub_desc)
        TextView notificationSubDesc;

        @BindView(R.id.notification_date_time)
        TextView notificationTime;

        @BindView(R.id.offerImage)
        ImageView offerImage;

        @BindView(R.id.notificationLayout)
        LinearLayout notificationLayout;

        @BindView(R.id.selectNotification)
        CheckBox selNotification;

        public NotificationViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }
    }

}
