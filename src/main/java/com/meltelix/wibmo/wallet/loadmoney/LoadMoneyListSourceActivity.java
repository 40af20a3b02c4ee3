/*
 * Shows the funding-source groups in a grid and sends the user to the screen for the chosen group.
 * Each onStart starts loadSourceGroups unless a load is already running, guarded by a static flag.
 * The load refreshes SFGroupType data on an io thread, forced or only if required. Back on the
 * main thread it either binds a grid adapter once or, when there is exactly one group, selects
 * that group directly. selectSourceGroup reloads on a missing group or id, opens QR or mPOS
 * screens for special ids, and otherwise opens a details screen chosen from resource values with
 * request 100. That request's result is forwarded to the caller.
 */
package com.meltelix.wibmo.wallet.loadmoney;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.meltelix.wibmo.core.CoreHelper;
import com.meltelix.wibmo.core.android.UiUtils;
import com.meltelix.wibmo.core.android.base.WibmoLoggedinTopLevelActivity;
import com.meltelix.wibmo.core.pojo.SFGroupType;
import com.meltelix.wibmo.hdfc.R;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class LoadMoneyListSourceActivity extends WibmoLoggedinTopLevelActivity {
    /**
     * Static and volatile, so it is shared by all instances and threads; it is set in onStart and
     * cleared in onError and in onNext's finally.
     */
    private static volatile boolean refreshing = false;
    private long amount;
    private GridView gridView = null;
    private SFGroupTypeAdapter adapter = null;
    /**
     * Once set by selectSourceGroup, every later load in this instance uses updateForce instead of
     * updateIfRequired.
     */
    private boolean forceUpdate;
    private ImageView cardImage;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        doOnCreatePreChecks();

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Stays 0 when there are no extras; the value is only passed on to the next screen.
            amount = extras.getLong("amount");
        }

        setContentView(R.layout.activity_wallet_load_money_src_list);
        useDialogForWait = true;
        doOnCreatePostChecks();
        initCustomActionBar(true, false);

        gridView = (GridView) findViewById(R.id.loadMoneySrcGridview);

        doHouseKeeping();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        if (item.getItemId() == android.R.id.home) {
            finish();
            handled = true;
        } else {
            handled = CoreHelper.handleMenuItem(item, this);
            if (!handled) {
                handled = super.onOptionsItemSelected(item);
            }
        }

        return handled;
    }

    @Override
    protected void onStart()
    {
        super.onStart();


        // onStart runs on every return to this screen; the flag skips a new load while one is in
        // flight.
        if (!refreshing) {
            refreshing = true;
            loadSourceGroups();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // A finished child flow with request 100 closes this screen too, passing its result code
        // up.
        if (requestCode == 100) {
            setResult(resultCode);
            finish();
        }
    }

    /**
     * Routes a picked group: a null group or id forces a reload of the group data, ids "qrcode",
     * "mpos" and "mposbill" open their UiUtils screens, and any other id opens a details screen
     * with the amount and group as extras.
     */
    final void selectSourceGroup(final SFGroupType item) {
        // A null item can come from getAt(0) in the single-group path, so it forces a fresh load
        // instead of opening a screen.
        if (item == null) {
            new StringBuilder().append("item was null :( ").append(SFGroupType.getValues());
            forceUpdate = true;
            loadSourceGroups();
        } else {

            new StringBuilder().append("Got : ").append(item.getName());
            new StringBuilder().append("Got : ").append(item.getId());

            if (item.getId() == null) {
                forceUpdate = true;
                loadSourceGroups();
            } else {
                if (item.getId().equals("qrcode")) {
                    // go to make a qr code
                    UiUtils.openMakeQrCode(this);
                } else if (item.getId().equals("mpos")) {
                    UiUtils.openMPosAmount(this);
                } else if (item.getId().equals("mposbill")) {
                    UiUtils.openMPosBill(this);
                }
                else {
                    // go to funding details
                    // check UI to use

                    Intent intent;

                    // Only the "CARD" group with the compact-UI flag gets the card screens.
                    // Example: load_money_cards_var 1 opens LoadMoneyV2AmountActivity, any other
                    // value opens LoadMoneyDetailActivityV2A2, and a non-card group or a disabled
                    // flag opens LoadMoneyListSelectActivity.
                    if (getResources().getBoolean(R.bool.enable_loadmoney_compact_ui) &&
                            item.getId().equals("CARD")) {
                        Activity activity = this.getActivity();
                        Resources rsrc = activity.getResources();
                        int res = rsrc.getInteger(R.integer.load_money_cards_var);
                        if (res==1) {
                            intent = new Intent(activity, com.meltelix.wibmo.wallet.loadmoney.LoadMoneyV2AmountActivity.class);
                        }
                        else {
                            intent = new Intent(activity, com.meltelix.wibmo.wallet.loadmoney.LoadMoneyDetailActivityV2A2.class);
                        }
                    }
                    else {
                        intent = new Intent(this, LoadMoneyListSelectActivity.class);
                    }
                    intent.putExtra("com.meltelix.pc.android.loadmoney.SFGroupType", item);
                    intent.putExtra("amount", amount);

                    // Every route sent here uses request 100, so onActivityResult treats them all
                    // alike.
                    startActivityForResult(intent, 100);
                }
            }
        }
    }

    private void loadSourceGroups() {
        final LoadMoneyListSourceActivity activity = this;
        Observable o = Observable.create(
                new Observable.OnSubscribe() {
                    @Override
                    public final void call(Object sub) {
                        Subscriber subscriber = (Subscriber)sub;

                        try {
                            // Runs on the io thread, so the SFGroupType update may block without
                            // freezing the UI.
                            if (forceUpdate) {
                                SFGroupType.updateForce(LoadMoneyListSourceActivity.this);
                            } else {
                                SFGroupType.updateIfRequired(LoadMoneyListSourceActivity.this);
                            }
                            // Only a signal; onNext reads the refreshed data back through
                            // SFGroupType's static accessors.
                            subscriber.onNext(new Boolean(true));
                        } catch (Throwable e) {

                            subscriber.onError(e);
                        } finally {

                            subscriber.onCompleted();
                        }
                    }
                });

        showWait(true);
        Subscription subscription = o.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        new Observer() {
                            @Override
                            public final void onCompleted() {
                            }

                            @Override
                            public final void onError(Throwable e) {
                                // The wait indicator is turned off before the error is shown, on
                                // both the error and success paths.
                                activity.showWait(false);
                                // allow a later onStart to retry the load
                                refreshing = false;
                                UiUtils.handleError(activity, e, true);
                            }

                            @Override
                            public final void onNext(Object o) {
                                activity.showWait(false);
                                new StringBuilder().append("sfListAdapter: ").append(activity.adapter);
                                try {
                                    // The adapter is built at most once per instance, and only
                                    // when group data exists.
                                    if ((activity.adapter == null) && (SFGroupType.getArray() != null)) {
                                        // Any count other than 1, including 0, builds the grid.
                                        // Example: three groups give a three-cell grid, while one
                                        // group skips the grid and opens that group straight away.
                                        if (SFGroupType.count() != 1) {
                                            new StringBuilder().append("We only have more than one sf ").append(SFGroupType.count());
                                            activity.adapter = new SFGroupTypeAdapter(activity, SFGroupType.getArray());
                                            if (activity.gridView.getAdapter() == null) {
                                                activity.gridView.setAdapter(activity.adapter);

                                                AdapterView.OnItemClickListener completeListener = new AdapterView.OnItemClickListener() {
                                                    @Override
                                                    public final void onItemClick(
                                                            AdapterView<?> parent, View v, int position, long id) {
                                                        // The clicked cell's SFGroupType goes to
                                                        // selectSourceGroup, the same path as the
                                                        // single-group case.
                                                        SFGroupType item = (SFGroupType)parent.getItemAtPosition(position);
                                                        new StringBuilder().append("Go: ").append(item.getName());

                                                        activity.selectSourceGroup(item);
                                                    }
                                                };

                                                activity.gridView.setOnItemClickListener(completeListener);
                                            }
                                        }
                                        else {
                                            // If getAt(0) yields null, selectSourceGroup forces a
                                            // reload instead of navigating.
                                            activity.selectSourceGroup(SFGroupType.getAt(0));
                                        }
                                    }
                                } finally {
                                    // Cleared in finally so an exception while binding the grid
                                    // still lets a later onStart retry.
                                    refreshing = false;
                                }
                            }
                        });

        compositeSubscription.add(subscription);
    }

    /**
     * Each cell shows a group's name and an icon chosen from that name.
     */
    final class SFGroupTypeAdapter
            extends ArrayAdapter<SFGroupType>
    {
        public SFGroupTypeAdapter(Context context,
                                  SFGroupType[] items) {
            super(context, R.layout.activity_wallet_load_money_src_grid,
                    items);
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;

            if (v == null) {
                LayoutInflater vi = (LayoutInflater) getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(
                        R.layout.activity_wallet_load_money_src_grid, null);
            }

            // Reads from getItem, so the row matches the array that gives the count and the click.
            SFGroupType item = getItem(position);

            if (item != null) {
                TextView tt = (TextView) v.findViewById(R.id.lmsg_name);
                tt.setText(item.getName());
                // The tag keeps the group object on the name view.
                tt.setTag(item);

                ImageView iri = (ImageView) v.findViewById(R.id.lmsg_img);

                // Icons are chosen by display name, not id; a name not listed leaves the image
                // view as it is, and a null name skips the icon step.
                if (item.getName() != null) {
                    if (item.getName().equals("Facebook")) {
                        iri.setImageResource(R.drawable.facebook);
                    } else if (item.getName().equals("Airtime")) {
                        iri.setImageResource(R.drawable.mobile_recharge);
                    } else if (item.getName().equals("Cards")) {
                        iri.setImageResource(R.drawable.card);
                        // Keeps a reference to the most recently bound "Cards" icon view.
                        cardImage = iri;
                    } else if (item.getName().equals("Create eBill")) {
                        iri.setImageResource(R.drawable.scan_bill);
                    } else if (item.getName().equals("Bank A/C")) {
                        iri.setImageResource(R.drawable.bank);
                    } else if (item.getName().equals("mPOS")) {
                        iri.setImageResource(R.drawable.mpos);
                    } else if (item.getName().equals("Cash")) {
                        iri.setImageResource(R.drawable.cash);
                    } else {
                        new StringBuilder().append("unknown name: ").append(item.getName());
                    }
                }
            }
            return v;
        }
    }
}
