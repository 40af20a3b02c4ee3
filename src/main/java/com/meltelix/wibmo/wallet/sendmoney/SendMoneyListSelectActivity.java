/*
 * Lists the send-money destinations for one group type and opens the detail screen for the one the
 * user taps. onCreate reads the group type from the intent extras and sets up the screen. It then
 * runs an Observable on an io thread, which starts separate threads for the new, favourite and
 * (only for group id "CARD" with salt enabled) wallet destinations. Each section is built after
 * its thread is joined, and all of them are flattened into the `fundDestinations` array that the
 * adapter renders. The fetch threads share `fetchFailed` and the list fields with the background
 * builder and the main-thread observer. A tapped row's result comes back through onActivityResult
 * and is passed on to this activity's caller.
 */
package com.meltelix.wibmo.wallet.sendmoney;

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

import com.meltelix.wibmo.core.CoreHelper;
import com.meltelix.wibmo.core.android.UiUtils;
import com.meltelix.wibmo.core.android.base.WibmoLoggedinNonTopLevelActivity;
import com.meltelix.wibmo.core.pojo.DFGroupType;
import com.meltelix.wibmo.core.pojo.FavFundDestination;
import com.meltelix.wibmo.core.pojo.FundDestination;
import com.meltelix.wibmo.core.pojo.NewFundDestination;
import com.meltelix.wibmo.core.pojo.WalletFundDestination;
import com.meltelix.wibmo.hdfc.R;
import com.meltelix.wibmo.wallet.WalletFundApi;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class SendMoneyListSelectActivity extends
        WibmoLoggedinNonTopLevelActivity {
    /**
     * Static, so it is shared across instances of this activity; the shown code only ever sets it
     * back to false, once the list is shown or the fetch has failed.
     */
    static volatile boolean uiBusy = false;
    /**
     * Any fetch thread sets this on its own exception. It is checked after each join on the
     * builder thread and again on the main thread in onNext.
     */
    boolean fetchFailed = false;

    /**
     * Read from the intent extras, then used for every fetch, for the greeting text and as an
     * extra for the detail screen.
     */
    DFGroupType dfGroupType = null;

    ListView listView = null;
    FundDestinationAdapter adapter = null;

    /**
     * Flattened rows with headings and placeholders, built on the background thread. The adapter's
     * getView indexes this array directly by position.
     */
    FundDestination[] fundDestinations = null;
    /**
     * Written by the fetch threads and read by the builder only after the matching join, which
     * makes the writes visible to it.
     */
    List<NewFundDestination> newFundDestinations = null;
    List<FavFundDestination> favFundDestinations = null;
    List<WalletFundDestination> walletFundDestinations = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        doOnCreatePreChecks();

        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            // Only the extra under this key is read; with no extras, `dfGroupType` keeps its field
            // value.
            dfGroupType = (DFGroupType) bundle
                    .getSerializable("com.meltelix.pc.android.sendmoney.DFGroupType");
            logd("dfGroupType: " + dfGroupType.getName());
        } else {
            logd("fdgroup not got.. old is " + dfGroupType.getName());
        }

        setContentView(R.layout.activity_wallet_send_money_list_select);

        doOnCreatePostChecks();

        initCustomActionBar(false, true);

        listView = (ListView) findViewById(R.id.moneyListSelectView);

        TextView tv = (TextView) findViewById(R.id.smoney_listselect_hello_text);
        // Appends the group name to the layout's own text, e.g. a layout text "Send to" and a name
        // "Card" show "Send to Card".
        String plainText = tv.getText() + " " + dfGroupType.getName();
        tv.setText(plainText);

        doHouseKeeping();

        // The call body runs on an io thread because of subscribeOn below, so blocking joins here
        // do not stall the UI.
        Observable observable = Observable
                .create(new Observable.OnSubscribe() {
                    @Override
                    final public void call(final Object arg) {
                        final Subscriber sub = (Subscriber) arg;
                        try {
                            logd("In updatedata: " + dfGroupType);
                            logd("dfGroupType ID: " + dfGroupType.getId());
                            // Cleared before any fetch thread starts, so a failure is only counted
                            // when it comes from this run.
                            fetchFailed = false;
                            // new, favourite and wallet destinations are fetched in parallel
                            Thread t1 = null;
                            Thread t2 = null;
                            // Fetches the new destinations. It is the first thread joined, because
                            // the "New" section comes first in the list.
                            final Thread t3 = new Thread() {
                                @Override
                                final public void run() {
                                    try {
                                        newFundDestinations = WalletFundApi
                                                .getNewFundDestinations(SendMoneyListSelectActivity.this,
                                                        dfGroupType);
                                    } catch (Exception e) {
                                        loge("Error[updatedata]: " + e);
                                        fetchFailed = true;
                                    }
                                }
                            };
                            t1 = new Thread() {
                                @Override
                                final public void run() {
                                    try {
                                        favFundDestinations = WalletFundApi
                                                .getFavFundDestinations(SendMoneyListSelectActivity.this,
                                                        dfGroupType);
                                    } catch (Exception e) {
                                        loge("Error[updatedata]: " + e);
                                        fetchFailed = true;
                                    }
                                }
                            };
                            // Favourites and new destinations are fetched at the same time; the
                            // wallet thread is created next but started only under the condition
                            // below.
                            t1.start();
                            t3.start();

                            t2 = new Thread() {
                                @Override
                                final public void run() {
                                    try {
                                        walletFundDestinations = WalletFundApi
                                                .getWalletFundDestinations(SendMoneyListSelectActivity.this,
                                                        dfGroupType);
                                    } catch (Exception e) {
                                        loge("Error[updatedata]: " + e);
                                        fetchFailed = true;
                                    }
                                }
                            };
                            // The same test guards the join further down, so the start and the
                            // join must stay in step.
                            if(CoreHelper.isSaltEnabled(SendMoneyListSelectActivity.this) && 
                            		"CARD".equals(dfGroupType.getId())) {
                            	t2.start();
                            }
                            // Waits only for the new destinations. The favourite and wallet
                            // fetches may still be running while the first section is built. The
                            // flag may already reflect their failures too.
                            t3.join();
                            if (fetchFailed) {
                                throw new Exception("Something went wrong! t1");
                            }

                            // The second constructor argument marks heading rows, which the
                            // adapter styles differently and the click handler ignores.
                            List<FundDestination> _fundDestinations = new ArrayList<FundDestination>();
                            _fundDestinations.add(new FundDestination("New",
                                    true));
                            // An empty or null result adds a single "N/A" row. For example, 2 new
                            // and 0 favourites with no wallet fetch give New, a, b, Favourite,
                            // N/A: five rows.
                            if (newFundDestinations != null
                                    && !newFundDestinations.isEmpty()) {
                                for (int i = 0; i < newFundDestinations.size(); i++) {
                                    NewFundDestination nfd = newFundDestinations
                                            .get(i);
                                    FundDestination fd = new FundDestination(
                                            nfd.getName(), false);
                                    fd.setNewFund(nfd);
                                    _fundDestinations.add(fd);
                                }
                            } else {
                                _fundDestinations.add(new FundDestination(
                                        "N/A"));
                            }
                            // The favourites are needed only now, so their fetch overlaps with
                            // building the first section.
                            t1.join();
                            if (fetchFailed) {
                                throw new Exception("Something went wrong! t2");
                            }
                            _fundDestinations.add(new FundDestination(
                                    "Favourite", true));
                            if (favFundDestinations != null
                                    && !favFundDestinations.isEmpty()) {
                                for (int i = 0; i < favFundDestinations.size(); i++) {
                                    FavFundDestination ffd = favFundDestinations
                                            .get(i);
                                    FundDestination fd = new FundDestination(
                                            ffd.getName(), false);
                                    fd.setFavFund(ffd);
                                    _fundDestinations.add(fd);
                                }
                            } else {
                                _fundDestinations.add(new FundDestination(
                                        "N/A"));
                            }
                            if(CoreHelper.isSaltEnabled(SendMoneyListSelectActivity.this) && 
                            		"CARD".equals(dfGroupType.getId())) {
                            	t2.join();
                            }
                            // Unlike the other two sections, the wallet section is left out
                            // entirely when empty: no heading and no "N/A" row.
                            if(walletFundDestinations != null && !walletFundDestinations.isEmpty()) {
                            	_fundDestinations.add(new FundDestination(
                            			"Wallet Cards", true));
                            	for(int i=0; i < walletFundDestinations.size(); i++) {
                            		WalletFundDestination wfd = walletFundDestinations.get(i);
                            		FundDestination fd = new FundDestination(
                            				wfd.getName(), false);
                            		// Wallet entries are attached with setFavFund, the same setter
                            		// the favourite rows use.
                            		fd.setFavFund(wfd);
                            		_fundDestinations.add(fd);
                            	}
                            }
                            
                            // The finished array is what both the adapter's backing list and its
                            // getView lookup read from.
                            fundDestinations = _fundDestinations
                                    .toArray(new FundDestination[0]);

                            sub.onNext(new Boolean(true));

                        } catch (Throwable t) {
                            loge("Error: " + t);
                            sub.onError(t);
                        } finally {
                            sub.onCompleted();
                        }
                    } // call
                });

        // Cleared in both onNext and onError.
        showWait(true);
        // Results are observed on the main thread so that the list view and toasts are only
        // touched there.
        Subscription s = observable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        showWait(false);
                        UiUtils.handleError(SendMoneyListSelectActivity.this,
                                e, true);
                    }

                    @Override
                    public void onNext(Object t) {
                        showWait(false);
                        logd("In update gui: showerror " + fetchFailed);
                        logd("fdlsListAdapter: " + adapter);
                        // Gives up on the whole screen with a generic toast when a fetch failed,
                        // rather than showing a partial list.
                        if (fetchFailed) {
                            UiUtils.showLongToast(SendMoneyListSelectActivity.this,
                                    getString(com.telrovan.R.string.error_generic_try_after_st));
                            uiBusy = false;
                            finish();
                        } else {
                            // The adapter and the click listener are set up only once, and only if
                            // the list has no adapter yet.
                            if (adapter == null && fundDestinations != null) {
                                adapter = new FundDestinationAdapter(
                                        SendMoneyListSelectActivity.this,
                                        fundDestinations);
                                logd("getAdapter: " + listView.getAdapter());
                                if (listView.getAdapter() == null) {
                                    listView.setAdapter(adapter);
                                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                        @Override
                                        public void onItemClick(
                                                AdapterView<?> parent,
                                                View view, int position,
                                                long id) {
                                            FundDestination fd = (FundDestination) parent
                                                    .getItemAtPosition(position);
                                            logd("Go: " + fd.getName());
                                            logd("Got FD: " + fd.getName());
                                            logd("Got fdgroup: " + dfGroupType.getName());
                                            // Headings and "N/A" placeholders are not
                                            // destinations, so tapping them does nothing.
                                            if (!fd.isHeading() && !("N/A".equals(fd.getName()))) {
                                                Intent intent = new Intent(
                                                        SendMoneyListSelectActivity.this,
                                                        SendMoneyDetailActivity.class);
                                                intent.putExtra("com.meltelix.pc.android.sendmoney.DFGroupType", dfGroupType);
                                                intent.putExtra(
                                                        "com.meltelix.pc.android.sendmoney.FundDestination",
                                                        fd);
                                                // Request code 101 is the one onActivityResult looks
                                                // for.
                                                startActivityForResult(intent, 101);
                                            }
                                        }
                                    });
                                }
                            } // adapter
                            
                            uiBusy = false;
                        }
                    }
                });

        // Kept in the inherited compositeSubscription together with the activity's other
        // subscriptions.
        compositeSubscription.add(s);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        logd("onActivityResult requestCode: " + requestCode + "; resultCode: " + resultCode);
        // Passes the detail screen's result code up to this activity's caller and closes, so the
        // chain of screens unwinds together; the result data is not forwarded.
        if (requestCode == 101) {
            setResult(resultCode);
            finish();
        }
    }
    
    /**
     * Renders heading rows and destination rows from one row layout, telling them apart with
     * isHeading and the "N/A" name.
     */
    final class FundDestinationAdapter extends ArrayAdapter<FundDestination> {
        public FundDestinationAdapter(Context context,
                FundDestination[] fundDestinations2) {
            super(context, R.layout.activity_wallet_send_money_list_select_row, fundDestinations2);
        }

        @Override
        public final View getView(final int position, final View convertView,
                final ViewGroup parent) {
            // Reuses the recycled row when there is one, so every property set below must be reset
            // on both branches.
            View itemView = convertView;
            if (itemView == null) {
                LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                itemView = vi.inflate(R.layout.activity_wallet_send_money_list_select_row, null);
            }
            // Reads the outer array rather than getItem; both hold the same elements, because that
            // array is what the constructor was given.
            final FundDestination fundDestination = fundDestinations[position];
            if (fundDestination != null) {
                TextView tv = (TextView) itemView
                        .findViewById(R.id.smlsr_name);
                tv.setText(fundDestination.getName());
                tv.setTag(fundDestination);
                // Headings get the heading style with no indent; entries get a 60-pixel left
                // indent.
                if(fundDestination.isHeading()) {
                	tv.setTextAppearance(SendMoneyListSelectActivity.this, R.style.SendMoneyListSelectHeading);
                	tv.setPadding(0, 5, 0, 5);
                } else {
                	tv.setTextAppearance(SendMoneyListSelectActivity.this, R.style.SendMoneyListSelect);
                	tv.setPadding(60, 5, 0, 5);
                }                
                
                // The row image is hidden for headings and "N/A" rows, and made visible again
                // otherwise, because a recycled view may carry the other state.
                if(fundDestination.isHeading() || fundDestination.getName().equals("N/A")) {
                	ImageView iv = (ImageView)itemView.findViewById(R.id.smlsr_img);
                	iv.setVisibility(View.INVISIBLE);
                } else {
                	ImageView iv = (ImageView)itemView.findViewById(R.id.smlsr_img);
                	iv.setVisibility(View.VISIBLE);
                }                
            } // not null
            return itemView;
        }
    }
}
