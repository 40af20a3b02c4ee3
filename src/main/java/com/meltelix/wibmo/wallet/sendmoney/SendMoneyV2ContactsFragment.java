/*
 * Shows the device's contacts that have an email address or a phone number of at least ten
 * characters, filtered by contactType, and lets the user search them by name and pick one, which
 * is handed to SendMoneyV2DetailActivity. onActivityCreated starts loadContacts. loadContacts
 * reads the contacts provider on an IO thread, then back on the main thread stores the result in
 * allContacts and builds the adapter through setupAdapter. Search text narrows allContacts into
 * filteredContacts, and the click listener looks up a position in filteredContacts when it is
 * non-empty and in allContacts otherwise. A picked contact goes to DetectContactName, which either
 * opens the detail screen or, when the name has no letters or is an email, first offers to open
 * the contact in the contacts app.
 */
package com.meltelix.wibmo.wallet.sendmoney;

import rx.schedulers.Schedulers;
import rx.android.schedulers.AndroidSchedulers;
import android.app.Activity;
import android.app.SearchManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SearchView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bugsnag.android.Bugsnag;
import com.meltelix.wibmo.core.android.UiUtils;
import com.meltelix.wibmo.core.android.WaitView;
import com.meltelix.wibmo.core.android.ui.DividerItemDecoration;
import com.meltelix.wibmo.core.pojo.SendMoneyContactBean;
import com.meltelix.wibmo.hdfc.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.Subscription;
import rx.subscriptions.CompositeSubscription;
import timber.log.Timber;

/**
 * A fragment representing a list of Items.
 * <p/>
 */
public class SendMoneyV2ContactsFragment extends Fragment
{
    /**
     * Chooses which rows loadContacts keeps: "email", "mobile" or "both"; when it is null, no row
     * is kept.
     */
    String contactType;
    @BindView(R.id.list)
    RecyclerView listView;

    ContactAdapter adapter;
    /**
     * Replaced as a whole by each finished load; it is null only before onCreateView.
     */
    List<SendMoneyContactBean> allContacts = null;

    private SearchView searchView;
    /**
     * Search results; while this list is empty, click positions index into allContacts.
     */
    List<SendMoneyContactBean> filteredContacts;

    ContactClickListener clickListener;
    WaitView loadingCallback; // Activity that implements WaitView gets notified about wait events
    View rootView = null;
    private LinearLayoutManager layoutManager; // Layout Manager

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public SendMoneyV2ContactsFragment()
    {
    }

    /**
     * The instance is retained, so rootView may still hang in the previous activity's layout; it
     * is detached from that parent before a fresh view is inflated, bound and configured. Returns
     * null when inflation fails, after logging and reporting the error.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);
        setRetainInstance(true);

        if (rootView != null)
        {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null)
            {
                parent.removeView(rootView);
            }
        }
        try
        {
            rootView = inflater.inflate(R.layout.fragment_sendmoney_contact_list_v2, container, false);
            ButterKnife.bind(this, rootView);

        }
        catch (InflateException e)
        {
            Timber.e("Error: " + e);
            Bugsnag.notify(e);
            return null;
        }

        // Both lists start empty, so a search or a click before loading finishes iterates over
        // nothing instead of null.
        allContacts = new ArrayList<SendMoneyContactBean>();

        filteredContacts = new ArrayList<>();

        // Set the layout manager
        layoutManager = new LinearLayoutManager(getActivity());
        // this is the default;

        this.layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        // vertical layout manager
        this.listView.setLayoutManager(this.layoutManager);
        this.listView.addItemDecoration(new DividerItemDecoration(getContext()));

        // The host activity must implement WaitView or this cast throws; a callback that is
        // already set is kept.
        if (this.loadingCallback == null)
        {
            this.loadingCallback = (WaitView) getActivity();
        }

        // Positions come from the adapter being shown: while filteredContacts is empty they index
        // allContacts, otherwise filteredContacts; an index outside the chosen list is ignored.
        this.clickListener = new ContactClickListener()
        {
            @Override
            public void onContactClick(int position)
            {
                if (SendMoneyV2ContactsFragment.this.filteredContacts.isEmpty() && SendMoneyV2ContactsFragment.this.allContacts != null && SendMoneyV2ContactsFragment.this.allContacts.size() > position)
                {
                    DetectContactName(SendMoneyV2ContactsFragment.this.allContacts.get(position));
                }
                else if (SendMoneyV2ContactsFragment.this.filteredContacts != null && SendMoneyV2ContactsFragment.this.filteredContacts.size() > position)
                {
                    DetectContactName(SendMoneyV2ContactsFragment.this.filteredContacts.get(position));
                }

            }
        };
        // Without this, onCreateOptionsMenu is not called and the search item never appears.
        this.setHasOptionsMenu(true);
        return rootView;
    }

    /**
     * Loading starts here, after onCreateView has set up listView and clickListener, which
     * setupAdapter relies on.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        loadContacts();
    }

    // true when a contact in the list already holds this email id or phone number
    static boolean matchesContactInfo(String input, List<SendMoneyContactBean> twList)
    {
        // Scans in order and stops at the first bean whose email ids, then phone numbers, contain
        // input; an empty list yields false.
        boolean flag = false;
        for (SendMoneyContactBean contacts : twList)
        {
            flag = contacts.getEmailId().contains(input);
            if (flag)
            {
                break;
            }

            flag = contacts.getPhoneNo().contains(input);
            if (flag)
            {
                break;
            }

        }
        return flag;
    }

    /**
     * A name with no ASCII letter, such as a bare number like "98765 43210", or a name that is an
     * email address counts as missing, and the user is asked whether to fix the contact or
     * continue. A null name also counts as having no letters and takes the dialog path.
     */
    private void DetectContactName(final SendMoneyContactBean contact)
    {
        Timber.d("ClickedName " + contact.getName());

        final String name = contact.getName();
        boolean hasChars = false;
        boolean isEmail = false;

        if (contact.getName() != null)
        {
            hasChars = contact.getName().matches(".*[a-zA-Z]+.*");
            isEmail = UiUtils.isValidEmail(contact.getName());
        }

        // For "Home", hasChars is true and isEmail is false, so the else branch runs and the
        // detail screen opens at once.
        if (!hasChars || (hasChars && isEmail))
        {
            // Positive button: look the name up in the contacts provider and open that contact.
            // Negative button: continue with the name replaced.
            UiUtils.showConfirmDialog(getActivity(), getString(R.string.label_contact_name_missing),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            try
                            {
                                Intent intent = null;

                                ContentResolver contactResolver = getActivity().getContentResolver();
                                Cursor cursor = null;
                                String displayname = "";
                                String _id = "";

                                // The name is looked up as an email address or as a phone number.
                                // The contact's _ID is taken from the first matching row only.
                                boolean byEmail = UiUtils.isValidEmail(name);
                                String idColumn = byEmail ? ContactsContract.CommonDataKinds.Email.CONTACT_ID : ContactsContract.PhoneLookup._ID;
                                Uri searchUri = byEmail
                                        ? Uri.withAppendedPath(ContactsContract.CommonDataKinds.Email.CONTENT_LOOKUP_URI, Uri.encode(name))
                                        : Uri.withAppendedPath(
                                        ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(name));
                                try
                                {
                                    // Only the display name and id columns are requested, and the
                                    // cursor is closed in finally even when reading fails.
                                    cursor = contactResolver.query(searchUri, new String[]{
                                                    ContactsContract.PhoneLookup.DISPLAY_NAME,
                                                    idColumn},
                                            null,
                                            null,
                                            null);
                                    if (cursor != null && cursor.moveToNext())
                                    {
                                        displayname = cursor.getString(cursor.getColumnIndexOrThrow(
                                                ContactsContract.PhoneLookup.DISPLAY_NAME));

                                        _id = cursor.getString(cursor.getColumnIndexOrThrow(
                                                idColumn));
                                    }

                                }
                                finally
                                {
                                    if (cursor != null)
                                    {
                                        cursor.close();
                                    }
                                }

                                // An email match opens the contact for viewing and a phone match
                                // opens it for editing; the result goes back to the activity under
                                // request code 1001, not to this fragment.
                                if (UiUtils.isValidEmail(name))
                                {
                                    intent = new Intent(Intent.ACTION_VIEW);
                                }
                                else
                                {
                                    intent = new Intent(Intent.ACTION_EDIT);
                                }
                                intent.setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, String.valueOf(_id)));
                                getActivity().startActivityForResult(intent, 1001);
                            }
                            catch (Throwable ex)
                            {
                                // Any failure in the lookup or the launch is only logged and
                                // reported, so the dialog closes without navigating.
                                Timber.e("Error: " + ex);
                                Bugsnag.notify(ex);
                            }
                        }
                    }, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // This changes the bean itself, so the same object held in the list
                            // also carries "No Name" afterwards.
                            contact.setName("No Name");
                            Intent i = new Intent(SendMoneyV2ContactsFragment.this.getActivity(), SendMoneyV2DetailActivity.class);
                            i.putExtra("sendMoneyContactData", contact);

                            SendMoneyV2ContactsFragment.this.getActivity().startActivityForResult(i, 101);

                        }
                    });
        }
        else
        {

            Timber.d("name: " + contact.getName());
            // Same launch as the negative dialog button: the detail screen gets the bean under
            // "sendMoneyContactData" and reports back under request code 101.
            Intent i = new Intent(SendMoneyV2ContactsFragment.this.getActivity(), SendMoneyV2DetailActivity.class);
            i.putExtra("sendMoneyContactData", contact);

            SendMoneyV2ContactsFragment.this.getActivity().startActivityForResult(i, 101);

        }
    }

    @Override
    public void onDetach()
    {
        // The callback is dropped only when it is the departing activity, so the next onCreateView
        // reads it again from the new host.
        if (this.loadingCallback == getActivity())
        {
            this.loadingCallback = null;
        }
        super.onDetach();
    }

    @Override
    public void onDestroy()
    {
        // Stops any contact load still running, so its result is not delivered to a destroyed
        // fragment.
        this.subscriptions.unsubscribe();
        super.onDestroy();
    }

    /**
     * Holds every subscription made by loadContacts until onDestroy.
     */
    private CompositeSubscription subscriptions = new CompositeSubscription();

    /**
     * Reads contacts on Schedulers.io and publishes them on the main thread. The result list
     * belongs to this call alone and replaces allContacts only in onNext, so the shown list never
     * changes while the cursor is read. getActivity is read again on the worker thread, so the
     * fragment must still be attached when the query starts.
     */
    public final void loadContacts()
    {
        final Activity activity = getActivity();
        final List<SendMoneyContactBean> loaded = new ArrayList<SendMoneyContactBean>();

        Observable<Boolean> observable = Observable.create(new Observable.OnSubscribe<Boolean>()
        {
            @Override
            public void call(Subscriber<? super Boolean> subscriber)
            {
                try
                {
                    // Clearing makes a resubscription start from an empty list.
                    loaded.clear();
                    long start = System.currentTimeMillis();
                    ContentResolver cr = SendMoneyV2ContactsFragment.this.getActivity().getContentResolver();
                    Cursor crPhones = null;
                    HashSet<String> arrEmails = null;
                    HashSet<String> arrPhones = null;
                    SendMoneyContactBean detail = null;

                    try
                    {
                        // Each data row holds one phone number or one email, sorted by sort_key. A
                        // person with two numbers yields two rows and so two beans, which are
                        // merged only through the duplicate check below.
                        crPhones = cr.query(
                                ContactsContract.Data.CONTENT_URI, new String[]{
                                        ContactsContract.Data._ID,
                                        ContactsContract.Data.DISPLAY_NAME,
                                        android.provider.ContactsContract.CommonDataKinds.Phone.NUMBER,
                                        android.provider.ContactsContract.CommonDataKinds.Phone.NUMBER,
                                },
                                ContactsContract.Data.MIMETYPE + "=?"+ " OR " +ContactsContract.Data.MIMETYPE + "=?",
                                new String[]{ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE}, "sort_key ASC");

                        // If the query returned null, this call throws; the inner catch logs it
                        // and loading still finishes with an empty list.
                        if (crPhones.moveToFirst())
                        {
                            do
                            {
                                arrEmails = new HashSet<>();
                                arrPhones = new HashSet<>();
                                // Each row gets a fresh bean and fresh sets, so no row shares
                                // state with the previous one.
                                detail = new SendMoneyContactBean();
                                detail.setName(crPhones.getString(1));
                                // Phone.NUMBER maps to the same data column that holds an email
                                // row's address, so column 2 carries either kind of value.
                                String oneString = crPhones.getString(2);
                                if (UiUtils.isValidEmail(oneString))
                                {
                                    arrEmails.add(oneString.toLowerCase());
                                }
                                else
                                {
                                    // For "(022) 1234-5678" the brackets are removed, leaving "022
                                    // 1234-5678" with 13 characters, which passes the length test;
                                    // "12345" is dropped. Spaces and dashes stay and count toward
                                    // the length before normalizePhone runs.
                                    oneString = oneString.replaceAll("\\[|\\]|\\(|\\)", ""); // removing special character

                                    // keeping only numbers of at least 10 characters
                                    if (oneString.length() >= 10)
                                    {
                                        arrPhones.add(UiUtils.normalizePhone(oneString));
                                    }
                                }
                                detail.setPhoneNo(arrPhones);
                                detail.setEmailId(arrEmails);

                                // An email row is kept for "email" or "both" and a phone row for
                                // "mobile" or "both", in each case only when matchesContactInfo
                                // finds no earlier bean holding that value.
                                if (SendMoneyV2ContactsFragment.this.contactType != null)
                                {
                                    // ensuring we got a mail id or mobile number of contact
                                    if (!arrEmails.isEmpty() || !arrPhones.isEmpty())
                                    {
                                        // email entries are checked first, then mobile entries
                                        if (SendMoneyV2ContactsFragment.this.allContacts != null && !arrEmails.isEmpty())
                                        {
                                            // checking if user selects email or both and searching the mail id in the entire list
                                            if ((SendMoneyV2ContactsFragment.this.contactType.equals("email") ||
                                                    SendMoneyV2ContactsFragment.this.contactType.equals("both")) &&
                                                    (!matchesContactInfo(arrEmails.iterator().next(), loaded)))
                                            {
                                                loaded.add(detail);
                                            }
                                        }
                                        else if (SendMoneyV2ContactsFragment.this.allContacts != null && !arrPhones.isEmpty())
                                        {
                                            if ((SendMoneyV2ContactsFragment.this.contactType.equals("mobile") ||
                                                    SendMoneyV2ContactsFragment.this.contactType.equals("both")) &&
                                                    (!matchesContactInfo(arrPhones.iterator().next(), loaded)))
                                            {
                                                loaded.add(detail);
                                            }
                                        }
                                    }
                                }
                            }
                            while (crPhones.moveToNext());
                        }
                    }
                    catch (Throwable ex)
                    {
                        Timber.e("Error: " + ex);
                       Bugsnag.notify(ex);
                    }
                    finally
                    {
                        if (crPhones != null)
                        {
                            crPhones.close();
                        }
                    }
                    // timeElapsed / 1000 is integer division, so 2500 ms is logged as 2 secs.
                    long finish = System.currentTimeMillis();
                    long timeElapsed = finish - start;
                    Timber.d("ContactDetailsCursor finished in " + (timeElapsed / 1000) + " secs");

                    // Emitted even when the inner query failed, so the screen shows whatever rows
                    // were read before the failure.
                    subscriber.onNext(new Boolean(true));
                }
                catch (Throwable ex)
                {
                    Timber.e("Error: " + ex);
                    // onCompleted still runs in finally after onError; the observer's onCompleted
                    // does nothing.
                    subscriber.onError(ex);
                }
                finally
                {
                    subscriber.onCompleted();
                }
            }
        });

        // Start wait animation
        if (this.loadingCallback != null)
        {
            // Started before subscribing and stopped in onNext or onError, so each load ends the
            // wait it began.
            this.loadingCallback.startWait();
        }

        Subscription subscription =
                observable.subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Observer<Boolean>()
                        {
                            @Override
                            public void onNext(Boolean ret)
                            {
                                // The whole list is swapped and the adapter rebuilt over it;
                                // filteredContacts is left as it was.
                                SendMoneyV2ContactsFragment.this.allContacts = loaded;
                                setupAdapter();

                                // Stop wait animation
                                if (SendMoneyV2ContactsFragment.this.loadingCallback != null)
                                {
                                    SendMoneyV2ContactsFragment.this.loadingCallback.stopWait();
                                }
                            }

                            @Override
                            public void onCompleted()
                            {
                            }

                            @Override
                            public void onError(Throwable ex)
                            {
                                // Stop wait animation
                                if (SendMoneyV2ContactsFragment.this.loadingCallback != null)
                                {
                                    SendMoneyV2ContactsFragment.this.loadingCallback.stopWait();
                                }

                                // Uses the activity captured when loading began.
                                UiUtils.handleError(activity, ex, true);
                            }
                        });

        this.subscriptions.add(subscription);
    }

    /**
     * Builds a new adapter over allContacts each time, which also restores the full list when the
     * search text is cleared. It needs the activity attached and listView bound.
     */
    public final void setupAdapter()
    {

        adapter = new ContactAdapter(getActivity().getApplicationContext(), allContacts, this.clickListener);
        listView.setAdapter(adapter);


    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.options_menu_search, menu);
        if (getActivity() != null)
        {

            // Ties the search view to the searchable configuration of the host activity.
            final SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
            searchView = (SearchView) menu.findItem(R.id.searchItem).getActionView();
            searchView.setSearchableInfo(searchManager
                    .getSearchableInfo(getActivity().getComponentName()));
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
            {
                @Override
                public boolean onQueryTextSubmit(String newText)
                {
                    // Returning false on submit leaves submission to SearchView's default
                    // handling; filtering happens on each text change.
                    return false;
                }


                @Override
                public boolean onQueryTextChange(String newText)
                {
                    // An empty query clears the filter, which also makes clicks map to allContacts
                    // again.
                    if (TextUtils.isEmpty(newText))
                    {
                        SendMoneyV2ContactsFragment.this.filteredContacts.clear();
                        setupAdapter();
                    }
                    else
                    {
                        searchProductList(newText.toString());
                    }
                    return true;
                }


            });
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {

        // Opening the search item shows the keyboard for the focused view and wires the framework
        // close button.
        if (item.getItemId() == R.id.searchItem)
        {

            View v = rootView.findFocus();
            if (getActivity() != null)
            {
                InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (mgr != null)
                {
                    mgr.showSoftInput(v, 0);
                }
            }

            // The close button and the text field are found through their framework resource
            // names.
            int searchCloseButtonId = searchView.getContext().getResources()
                    .getIdentifier("android:id/search_close_btn", null, null);
            ImageView closeButton = searchView.findViewById(searchCloseButtonId);
            closeButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    int searchId = searchView.getContext().getResources()
                            .getIdentifier("android:id/search_src_text", null, null);
                    EditText searchPlate = searchView.findViewById(searchId);
                    searchPlate.setText("");
                    // Clearing filteredContacts makes later clicks resolve against allContacts
                    // positions.
                    SendMoneyV2ContactsFragment.this.filteredContacts.clear();
                    if (getActivity() != null)
                    {
                        InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        mgr.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
                    }
                }
            });

            searchView.setQueryHint(getResources().getString(R.string.label_search));
        }
        // Every item is reported as handled.
        return true;
    }

    /**
     * Case-insensitive substring match on the name: the query "OM" is lowered to "om" and matches
     * "Home", and beans with a null name are skipped. The results replace filteredContacts, and a
     * new adapter over them is shown.
     */
    private void searchProductList(String searchText)
    {
        searchText = searchText.toLowerCase();
        filteredContacts.clear();
        for (int i = 0; i < this.allContacts.size(); i++)
        {
            if (this.allContacts.get(i).getName() != null && this.allContacts.get(i).getName().toLowerCase().contains(searchText))
            {
                filteredContacts.add(this.allContacts.get(i));
            }
        }

        adapter = new ContactAdapter(getActivity().getApplicationContext(), filteredContacts, this.clickListener);
        adapter.notifyDataSetChanged();
        this.listView.setAdapter(adapter);
    }
}
