/*
 * Shows the outcome of a send-money transfer from the SendMoneyRes passed in the launching intent.
 * onCreate reads that response, notes whether its group id marks a DFT transfer, and picks the
 * layout. onStart then turns the response's key-value map into FundInput rows on an io thread and
 * draws the seal, text fields, rows or a QR card on the main thread. A static refreshing flag,
 * shared by every instance, stops a second draw from starting while one is pending. A "Done" tag
 * on the extra-data table stops a drawn screen from being drawn again on a later start.
 */
package com.meltelix.wibmo.wallet.sendmoney;

import rx.schedulers.Schedulers;
import rx.android.schedulers.AndroidSchedulers;
import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.meltelix.wibmo.core.android.UiUtils;
import com.meltelix.wibmo.core.android.base.WibmoLoggedinNonTopLevelActivity;
import com.meltelix.wibmo.core.android.image.ThemeHelper;
import com.meltelix.wibmo.core.android.util.AnalyticsTracker;
import com.meltelix.wibmo.core.android.util.SoundPlayer;
import com.meltelix.wibmo.core.UserSession;
import com.meltelix.wibmo.core.pojo.FundInput;
import com.meltelix.wibmo.core.pojo.SendMoneyRes;
import com.meltelix.wibmo.core.pojo.WibmoEvent;
import com.meltelix.wibmo.hdfc.R;
import com.meltelix.wibmo.wallet.CardDetails;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.Subscription;

public class SendMoneyStatusActivity extends WibmoLoggedinNonTopLevelActivity {
    /**
     * Filled by the background step in onStart from keyValueMap; stays null when the response
     * carries no map.
     */
    FundInput[] fundInputs = null;
    SendMoneyRes sendMoneyRes = null;
    /**
     * The value 4 is handled as success everywhere in this class; any other value, including the
     * default 0 when the intent has no extras, is handled as failure.
     */
    int action = 0;
    Map<String, String> keyValueMap= null;
    /**
     * True only when the response's group id is one of the two DFT ids checked in onCreate; it
     * switches the draw from plain rows to a QR card on success.
     */
    boolean isDftFlow = false;
    LinearLayout mainDataLayout;
    LinearLayout buttonLayout;
    TableLayout moreDataTable;
    RelativeLayout mainView;
    /**
     * Static, so one instance's pending draw blocks a draw in any other instance until it is
     * cleared; volatile makes a write from one thread visible to the others.
     */
    static volatile boolean refreshing = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        doOnCreatePreChecks();

        // get data from intent if available
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            sendMoneyRes = (SendMoneyRes) bundle.getSerializable("com.meltelix.pc.android.sendmoney.SendMoneyRes");
            // The null check comes first so that equals is never called on a missing group id;
            // either of the two ids sets the DFT flag.
            if (sendMoneyRes.getDfGpId() != null &&
                    (sendMoneyRes.getDfGpId().equals("DFT_VVC") || sendMoneyRes.getDfGpId().equals("DFT_MVC"))) {
                isDftFlow = true;
            }
            action = sendMoneyRes.getAction();
            keyValueMap = sendMoneyRes.getKeyValueMap();
        }

        // SetContentView
        if (this.getResources().getInteger(R.integer.ui_var_txn_status) == 1) {
            setContentView(R.layout.activity_wallet_send_money_status);
        } else {
            setContentView(R.layout.activity_wallet_send_money_status_v1a2);
        }

        doOnCreatePostChecks();

        initCustomActionBar(false,true);

        mainDataLayout = (LinearLayout) findViewById(R.id.sm_status_main_data);
        buttonLayout =(LinearLayout) findViewById(R.id.sm_status_ll_btn);
        moreDataTable = (TableLayout) findViewById(R.id.sm_status_tablelayout_more_data);
        mainView = (RelativeLayout) findViewById(R.id.sm_status_main_view);

        doHouseKeeping();

        // A boolean resource decides whether the top and bottom paper-edge views show; they are
        // set explicitly in both cases.
        if (getResources().getBoolean(R.bool.enable_paper_edge_txn_status)) {
            findViewById(R.id.sm_status_paper_top).setVisibility(View.VISIBLE);
            findViewById(R.id.sm_status_paper_bottom).setVisibility(View.VISIBLE);
        }
        else {
            findViewById(R.id.sm_status_paper_top).setVisibility(View.GONE);
            findViewById(R.id.sm_status_paper_bottom).setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal = true;
        int id = item.getItemId();

        // Up closes the screen without touching the result code, so the caller gets whatever the
        // draw last set.
        switch (id) {
            case android.R.id.home:
                finish();
                break;
            default:
                retVal = super.onOptionsItemSelected(item);
        }

        return retVal;
    }

    @Override
    protected void onStart() {
        // Captured here so the observer can pass this screen to the error handler.
        final Activity activity = this;
        super.onStart();

        // draw the screen unless it has already been drawn
        if (moreDataTable == null || moreDataTable.getTag() == null) {
            // If any instance has a draw pending, this start does nothing and the screen stays
            // blank until a later start finds the flag cleared.
            if (!refreshing) {
                refreshing = true;
                // The body runs once per subscription, on the io thread chosen below, and emits a
                // single value.
                Observable<Boolean> data = Observable.create(new Observable.OnSubscribe<Boolean>() {
                    @Override
                    public void call(Subscriber<? super Boolean> subscriber) {
                        // build fund input rows from the key value map, or send the error to the subscriber
                        try {
                            if (keyValueMap != null) {
                                List<FundInput> arrayList = new ArrayList<>();
                                // Rows follow the map's own iteration order; each key becomes a
                                // plain label and its value the row value.
                                for (String key: keyValueMap.keySet()) {
                                    String val = keyValueMap.get(key);
                                    FundInput fi = new FundInput();
                                    fi.setLabel(key);
                                    fi.setType(FundInput.KVP_PLAIN);
                                    fi.setValue(val);
                                    arrayList.add(fi);
                                }

                                // An empty map yields an empty array, which the draw treats the
                                // same as no rows.
                                fundInputs = arrayList.toArray(new FundInput[0]);
                            }

                            subscriber.onNext(new Boolean(true)); // the value only signals completion
                        }
                        catch (Throwable t) {
                            subscriber.onError(t);
                        }
                        finally {
                            subscriber.onCompleted();
                        }
                    }
                });

                // The wait indicator stays up until onNext or onError hides it.
                showWait(true);
                // Work runs on an io thread and results are delivered on the main thread, where
                // the views can be touched.
                Subscription subscription = data
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Observer<Boolean>() {
                            @Override
                            public void onCompleted() {
                                // empty
                            }

                            @Override
                            public void onError(Throwable t) {
                                showWait(false);
                                refreshing = false;
                                UiUtils.handleError(activity, t, true);
                            }

                            @Override
                            public void onNext(Boolean r) {
                                showWait(false);
                                if (moreDataTable != null) {

                                    // Checked again on the main thread, since only the tag marks
                                    // the table as already drawn.
                                    if (moreDataTable.getTag() == null) {
                                        // The event is built for both outcomes; only its status
                                        // differs, and it is queued under "SendMoney" after the
                                        // branch.
                                        WibmoEvent event = new WibmoEvent();
                                        event.setDateTime(new Date());
                                        event.setTxnId(sendMoneyRes.getRef());
                                        event.setFormattedAmount(sendMoneyRes.getAmount());
                                        event.setEventType(WibmoEvent.TYPE_TXN);

                                        // Draw data
                                        ImageView imageView = (ImageView) mainDataLayout.findViewById(R.id.sm_status_image);
                                        // Any action other than 4 shows the failed seal and
                                        // returns RESULT_CANCELED to the caller.
                                        if (action != 4) {
                                            imageView.setImageBitmap(UiUtils.decodeSampledBitmap(
                                                    SendMoneyStatusActivity.this, getResources(),
                                                    R.drawable.failed_seal));
                                            event.setStatus("Failed");
                                            setResult(android.app.Activity.RESULT_CANCELED);
                                        } else {
                                            imageView.setImageBitmap(UiUtils.decodeSampledBitmap(
                                                    SendMoneyStatusActivity.this, getResources(),
                                                    R.drawable.paid_seal));
                                            // Under that one theme the paid seal is tinted with an
                                            // opaque green.
                                            if ("FEDERAL".equals(ThemeHelper.getCurrentTheme())) {
                                                imageView.setColorFilter(Color.argb(255, 122, 175, 141));
                                            }
                                            event.setStatus("Pass");
                                            setResult(android.app.Activity.RESULT_OK);
                                            // play sound if action is 4
                                            SoundPlayer.playSound(getApplicationContext(), SoundPlayer.txnCompleteSound);

                                            AnalyticsTracker.setUserDateProperty("last_send_money_time", new Date());
                                        }

                                        // enqueue wibmo event
                                        com.meltelix.wibmo.core.android.service.WibmoEventService.enqueueEvent(getApplicationContext(), "SendMoney", event);

                                        // header
                                        TextView textView = (TextView) mainDataLayout.findViewById(R.id.sm_status_title);
                                        textView.setText(sendMoneyRes.getHeaderMessage());

                                        textView = (TextView) mainDataLayout.findViewById(R.id.sm_status_to);
                                        textView.setText(sendMoneyRes.getAliasName());

                                        TextView sentToTV = (TextView) mainDataLayout.findViewById(R.id.sm_status_uas);
                                        // A non-empty recipient is wrapped in spaced parentheses,
                                        // so "abc" shows as "( abc )"; null or empty clears the
                                        // text.
                                        if (sendMoneyRes.getSentTo() != null && !sendMoneyRes.getSentTo().isEmpty())
                                            sentToTV.setText("( " + sendMoneyRes.getSentTo() + " )");
                                        else
                                            sentToTV.setText("");

                                        // more data
                                        textView = (TextView) mainDataLayout.findViewById(R.id.sm_status_td_value);
                                        textView.setText(sendMoneyRes.getTransferDesc());

                                        textView = (TextView) mainDataLayout.findViewById(R.id.sm_status_amt_value);
                                        textView.setText(sendMoneyRes.getAmount());

                                        textView = (TextView) mainDataLayout.findViewById(R.id.sm_status_on_value);
                                        textView.setText(sendMoneyRes.getDate());

                                        textView = (TextView) mainDataLayout.findViewById(R.id.sm_status_ref_value);
                                        textView.setText(sendMoneyRes.getRef());

                                        // button
                                        Button button = (Button) buttonLayout.findViewById(R.id.sm_status_btnOkay);
                                        UiUtils.styleButton(SendMoneyStatusActivity.this.activity, button);
                                        button.setOnClickListener(new View.OnClickListener() {
                                            public void onClick(View v) {
                                                finish();
                                            }
                                        });

                                        // show extra fund input rows
                                        if ((action != 4 || !isDftFlow) && fundInputs != null && fundInputs.length != 0) {
                                            for (int i=0; i<fundInputs.length; i++){
                                                FundInput fi = fundInputs[i];
                                                // Each row gets id 1000 plus its index, so the third
                                                // row gets 1002.
                                                UiUtils.addFundInputRow(SendMoneyStatusActivity.this, moreDataTable, fi, SendMoneyStatusActivity.this, 1000+i);
                                            }
                                        }

                                        // show QR for DFT transactions
                                        if (isDftFlow && action == 4) {
                                            CardDetails card = new CardDetails();

                                            // The card fields are read from the same map that
                                            // feeds the plain rows, using its fixed label keys.
                                            card.pan = keyValueMap.get("Card Number");
                                            // The expiry is the month text followed by the last
                                            // two characters of the year text, so month "07" with
                                            // a four-digit year ending in "31" gives "0731".
                                            card.expiry = keyValueMap.get("Expiry Month[MM]") + keyValueMap.get("Expiry Year[YYYY]").substring(2);
                                            card.cvv2 = keyValueMap.get("CVV2");
                                            // The holder name comes from the signed-in session,
                                            // not from the response.
                                            card.holderName = UserSession.getFullName(getActivity());
                                            card.note = keyValueMap.get("Note");
                                            // The card balance shown is the transferred amount.
                                            card.balance = sendMoneyRes.getAmount();
                                            card.showQr = true;

                                            UiUtils.addCardRow(SendMoneyStatusActivity.this, moreDataTable, card, SendMoneyStatusActivity.this);
                                        }

                                        // Set last, so an exception earlier in the draw leaves the
                                        // table untagged.
                                        moreDataTable.setTag("Done");

                                        // mark history cache as fresh
                                        UserSession.setHistoryCacheFresh(true);
                                        UserSession.setRefreshHistory(true);
                                    }
                                }
                                // Cleared at the end of onNext, after the table has been drawn,
                                // and in onError and onDestroy.
                                refreshing = false;
                            }
                        });

                // Added to the inherited subscription set so it is tied to this screen's lifetime.
                compositeSubscription.add(subscription);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back returns the same result code the draw sets, using the same test on action, so the
        // caller gets it even before the draw has finished.
        if (action != 4)
            setResult(android.app.Activity.RESULT_CANCELED);
        else
            setResult(android.app.Activity.RESULT_OK);
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // The draw is dropped with this screen's subscriptions, so its flag is cleared here for
        // the next status screen to draw.
        refreshing = false;
        super.onDestroy();
    }
}
