/*
 * Lists the funding sources of one group picked on the previous screen, with the amount and group
 * read from the extras. When no group arrives, the error is reported to Bugsnag and the screen
 * finishes without a layout. Otherwise the Observable's body runs on an io thread: two plain
 * threads fetch new and favourite sources at the same time, and their results are flattened into
 * one array of headings, entries and "N/A" placeholders. On the main thread that array fills the
 * list. Tapping a real entry opens LoadMoneyDetailActivity with request 100, and its result code
 * is passed back before this screen finishes.
 */
package com.meltelix.wibmo.wallet.loadmoney;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bugsnag.android.Bugsnag;
import com.meltelix.wibmo.core.CoreHelper;
import com.meltelix.wibmo.core.WibmoAuthExpiredException;
import com.meltelix.wibmo.core.android.UiUtils;
import com.meltelix.wibmo.core.android.base.WibmoLoggedinNonTopLevelActivity;
import com.meltelix.wibmo.core.pojo.FavSourceOfFund;
import com.meltelix.wibmo.core.pojo.NewSourceOfFund;
import com.meltelix.wibmo.core.pojo.SFGroupType;
import com.meltelix.wibmo.core.pojo.SourceOfFund;
import com.meltelix.wibmo.hdfc.R;
import com.meltelix.wibmo.wallet.SourceOfFundRepository;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class LoadMoneyListSelectActivity extends WibmoLoggedinNonTopLevelActivity {
    /**
     * Static, so every instance shares it; it is cleared when the list has been shown or when the
     * error alert is raised.
     */
    static volatile boolean loading = false;
    long amount;
    /**
     * Written by both worker threads and read after each join; Thread.join makes the worker's
     * writes visible to the waiting thread.
     */
    boolean hasError = false;
    boolean authExpired = false;
    SFGroupType sfGroupType = null;
    ListView listView = null;
    SourceOfFundAdapter adapter = null;
    /**
     * Flattened rows in display order; SourceOfFundAdapter.getView indexes this array directly, so
     * it must be the same array the adapter was built from.
     */
    SourceOfFund[] funds = null;
    List<NewSourceOfFund> newFunds = null;

    List<FavSourceOfFund> favFunds = null;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        doOnCreatePreChecks();

        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            amount = extras.getLong("amount");
            // Both this key and "amount" are put again on the intent sent to the detail screen, so
            // the two screens must use matching keys.
            sfGroupType = (SFGroupType)extras.getSerializable("com.meltelix.pc.android.loadmoney.SFGroupType");
            if (sfGroupType != null) {
                new StringBuilder().append("sfGroupType N: ").append(sfGroupType.getName());
                new StringBuilder().append("sfGroupType I: ").append(sfGroupType.getId());
            }

        } else if (sfGroupType != null) {
            new StringBuilder().append("sfgroup not got.. old is ").append(sfGroupType.getName());
        }
        // Without a group nothing can be fetched, so the screen closes before any layout or load
        // is set up.
        if (sfGroupType == null) {
            Bugsnag.notify(new Exception("sfGroupType was null.. calling finish"));
            finish();
        } else {
            // Captured so the anonymous Observable, thread and listener classes below can reach
            // this instance's fields.
            final LoadMoneyListSelectActivity activity = this;
            setContentView(R.layout.activity_wallet_load_money_list_select);
            doOnCreatePostChecks();
            initCustomActionBar(false, true);

            listView = (ListView) findViewById(R.id.moneyListSelectView);

            TextView tv = (TextView) findViewById(R.id.lmoney_listselect_hello_text);
            // Appends the group name to whatever greeting text the layout already holds.
            tv.setText(tv.getText() + " " + sfGroupType.getName());

            doHouseKeeping();

            // The body runs when subscribed below; subscribeOn moves it to an io thread, so the
            // blocking joins never stall the UI.
            Observable o = Observable.create(new Observable.OnSubscribe() {
                @Override
                public final void call(Object sub) {
                    Subscriber subscriber = (Subscriber)sub;
                    try {
                        new StringBuilder().append("In updatedata: ").append(activity.sfGroupType);
                        // Reset before each run so a flag left from an earlier load cannot fail
                        // this one.
                        activity.hasError = false;
                        activity.authExpired = false;
                        // get the new sources of fund
                        final Thread t1 = new Thread() {
                            @Override
                            public final void run() {
                                try {
                                    activity.newFunds = SourceOfFundRepository.getNewSourceOfFunds(activity, activity.sfGroupType);
                                } catch (WibmoAuthExpiredException e) {
                                    activity.authExpired = true;
                                } catch(Exception e) {
                                    Bugsnag.notify(e);
                                    activity.hasError = true;
                                }
                            }
                        };

                        // get the favourites
                        final Thread t2 = new Thread() {
                            @Override
                            public final void run() {
                                try {
                                    activity.favFunds = SourceOfFundRepository.getFavSourceOfFunds(activity, activity.sfGroupType);
                                } catch (WibmoAuthExpiredException e) {
                                    activity.authExpired = true;
                                } catch(Exception e) {
                                    Bugsnag.notify(e);
                                    activity.hasError = true;
                                }
                            }
                        };

                        // Both threads start before either join so the two fetches overlap; the
                        // new-sources section is built while the favourites may still be loading.
                        t2.start();
                        t1.start();


                        List<SourceOfFund> result = new ArrayList<SourceOfFund>();
                        // The flags are shared, so a failure that t2 has already flagged also
                        // surfaces here, with the "t1" message.
                        t1.join();
                        // Auth expiry is checked first, so it wins when both flags are set.
                        if (activity.authExpired) {
                            throw new WibmoAuthExpiredException("Please login");
                        } else if (activity.hasError) {
                            throw new Exception("Something went wrong! t1");
                        } else {
                            // Example: two new sources A and B give ["New" heading, A, B]; none or
                            // a null list gives ["New", "N/A"].
                            result.add(new SourceOfFund("New", true));
                            if (activity.newFunds != null && !activity.newFunds.isEmpty()) {
                                for (int i=0; i < activity.newFunds.size(); i++) {
                                    NewSourceOfFund nsf = activity.newFunds.get(i);
                                    SourceOfFund sf =  new SourceOfFund(nsf.getName(), false);
                                    sf.setNewFund(nsf);
                                    result.add(sf);
                                }
                            } else {
                                result.add(new SourceOfFund("N/A"));
                            }
                        }

                        // get favourite fundings
                        new StringBuilder().append("SF Grp ID: ").append(activity.sfGroupType.getId());

                        // The group id "CARD" chooses the linked-cards heading; every other id
                        // gets the favourites heading.
                        if ("CARD".equals(activity.sfGroupType.getId())) {
                            result.add(new SourceOfFund(getString(R.string.label_linked_cards), true));
                        } else {
                            result.add(new SourceOfFund(getString(R.string.lmoney_fav_string), true));
                        }

                        // The heading is added before this join, so it sits between the two
                        // sections whatever order the threads finish in.
                        t2.join();
                        if (activity.authExpired) {
                            throw new WibmoAuthExpiredException("Please login");
                        } else if (activity.hasError) {
                            throw new Exception("Something went wrong! t2");
                        } else {
                            if (activity.favFunds != null && !activity.favFunds.isEmpty()) {
                                for (int i=0; i < activity.favFunds.size(); i++) {
                                    FavSourceOfFund fsf = activity.favFunds.get(i);
                                    SourceOfFund sf =  new SourceOfFund(fsf.getName(), false);
                                    sf.setFavFund(fsf);
                                    result.add(sf);
                                }
                            } else {
                                result.add(new SourceOfFund("N/A"));
                            }

                            // Example: one new source X and no favourites give four rows: "New",
                            // X, the second heading and "N/A".
                            activity.funds = result.toArray(new SourceOfFund[0]);
                            // onNext is reached only on the success path; both failure branches
                            // throw into the catch below.
                            subscriber.onNext(new Boolean(true));
                        }
                    } catch (Throwable e) {

                        subscriber.onError(e);
                    } finally {
                        // onCompleted is sent even after onError; the observer's onCompleted below
                        // does nothing, so only onError or onNext changes the screen.
                        subscriber.onCompleted();
                    }
                }
            });

            // The wait indicator goes on before subscribing, and both onError and onNext turn it
            // off.
            showWait(true);
            // observeOn hands the results to the main thread, where the list and dialogs may be
            // touched.
            Subscription subscription = o.subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer() {
                        @Override
                        public final void onCompleted() {
                        }
                        @Override
                        public final void onError(Throwable e) {
                            activity.showWait(false);
                            UiUtils.handleError(activity, e, true);
                        }
                        @Override
                        public final void onNext(Object o) {
                            activity.showWait(false);
                            new StringBuilder().append("In update gui: showerror ").append(activity.hasError);
                            new StringBuilder().append("sflsListAdapter: ").append(activity.adapter);
                            if (activity.hasError) {
                                UiUtils.showAlert(activity, "We had an error, please try after some time");
                                loading = false;
                                finish();
                            } else {

                                // The adapter and click listener are bound only once, even if
                                // onNext were delivered again.
                                if (activity.adapter == null && activity.funds != null) {
                                    activity.adapter = new SourceOfFundAdapter(activity, activity.funds);
                                    new StringBuilder().append("getAdapter: ").append(activity.listView.getAdapter());
                                    if (activity.listView.getAdapter() == null) {
                                        activity.listView.setAdapter(activity.adapter);

                                        AdapterView.OnItemClickListener completeListener = new AdapterView.OnItemClickListener() {
                                            @Override
                                            public final void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                                                // The clicked row is the SourceOfFund from the
                                                // adapter, carrying its new or favourite fund data
                                                // for the detail screen.
                                                SourceOfFund brandId = (SourceOfFund)parent.getItemAtPosition(position);
                                                new StringBuilder().append("Go: ").append(brandId.getName());

                                                new StringBuilder().append("Got FD: ").append(brandId.getName());
                                                new StringBuilder().append("Got fdgroup: ").append(activity.sfGroupType.getName());

                                                // headings and placeholders are not selectable
                                                if (!brandId.isHeading() && !"N/A".equals(brandId.getName())) {
                                                    // go to funding details
                                                    Intent intent = new Intent(activity, LoadMoneyDetailActivity.class);

                                                    intent.putExtra("com.meltelix.pc.android.loadmoney.SFGroupType", activity.sfGroupType);
                                                    intent.putExtra("com.meltelix.pc.android.loadmoney.SourceOfFund", brandId);
                                                    intent.putExtra("amount", activity.amount);

                                                    // Request code 100 is matched in onActivityResult,
                                                    // which forwards the outcome and closes this list.
                                                    startActivityForResult(intent, 100);
                                                }
                                            }
                                        };
                                        activity.listView.setOnItemClickListener(completeListener);
                                    }
                                }

                                loading = false;
                            }
                        }
                    });

            // Registered with the base class's compositeSubscription rather than kept in a local
            // field.
            compositeSubscription.add(subscription);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home finishes the screen but does not return early, so handleMenuItem and super still
        // run and decide the return value.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        boolean handled = CoreHelper.handleMenuItem(item, this);
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Forwarding the result code and finishing lets the outcome travel up to
        // LoadMoneyListSourceActivity, which forwards request 100 the same way.
        if (requestCode == 100) {
            setResult(resultCode);
            finish();
        }
    }

    /**
     * Rows are styled by kind: headings, placeholders and selectable sources.
     */
    final class SourceOfFundAdapter extends ArrayAdapter<SourceOfFund> {
        public SourceOfFundAdapter(Context context,
                                   SourceOfFund[] items) {
            super(context, R.layout.activity_wallet_load_money_list_select_row,
                    items);
        }
        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;

            if (v == null) {
                LayoutInflater vi = (LayoutInflater) getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(
                        R.layout.activity_wallet_load_money_list_select_row, null);
            }

            // Reads the outer funds array by position rather than getItem; the two agree because
            // the adapter was created from that same array.
            SourceOfFund item = funds[position];

            if (item != null) {
                TextView tt = (TextView) v.findViewById(R.id.lmlsr_name);
                tt.setText(item.getName());
                tt.setTag(item);

                // Headings use the heading style with no indent; entries and "N/A" use the row
                // style indented by 60 pixels on the left.
                if (item.isHeading()) {
                    tt.setTextAppearance(LoadMoneyListSelectActivity.this, R.style.SendMoneyListSelectHeading);
                    tt.setPadding(0, 5, 0, 5);
                } else {
                    tt.setTextAppearance(LoadMoneyListSelectActivity.this, R.style.SendMoneyListSelect);
                    tt.setPadding(60, 5, 0, 5);
                }

                // Headings and "N/A" rows hide the row image, matching the rows the click listener
                // ignores; INVISIBLE keeps its space so text stays aligned.
                if (item.isHeading() || item.getName().equals("N/A")) {
                    ImageView iv = (ImageView) v.findViewById(R.id.lmlsr_img);
                    iv.setVisibility(View.INVISIBLE);
                } else {
                    ImageView iv = (ImageView) v.findViewById(R.id.lmlsr_img);
                    iv.setVisibility(View.VISIBLE);
                }
            }
            return v;
        }
    }
}
