/*
 * Shows the key-value details from a send-money response passed in the intent extras, followed by
 * Cancel and Confirm buttons. Both buttons send the same request on an io thread and differ only
 * in the last boolean argument: false for Cancel, true for Confirm. The request goes to
 * sendFundToPc when a SendMoneyReq extra was given; otherwise sendFund is called with the
 * favourite id, group id and values map. Either response opens SendMoneyStatusActivity, whose
 * result code is handed back to this activity's caller before it closes.
 */
package com.meltelix.wibmo.wallet.sendmoney;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.meltelix.wibmo.core.android.UiUtils;
import com.meltelix.wibmo.core.android.base.WibmoLoggedinNonTopLevelActivity;
import com.meltelix.wibmo.core.pojo.FundInput;
import com.meltelix.wibmo.core.pojo.SendMoneyReq;
import com.meltelix.wibmo.core.pojo.SendMoneyRes;
import com.meltelix.wibmo.hdfc.R;
import com.meltelix.wibmo.wallet.WalletFundApi;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class SendMoneyShowInstActivity extends
        WibmoLoggedinNonTopLevelActivity {
    /**
     * Holds the detail rows and the button row; its tag marks that they have already been built.
     */
    TableLayout detailTable;
    View rootView = null;
    FundInput[] inputs = null;
    /**
     * The favourite id, group id and values map are used only for the sendFund path, taken when no
     * SendMoneyReq was passed.
     */
    String favId = null;
    String dfGroupId = null;
    Map values = null;
    /**
     * populateDetails reads its key-value map without a null check, so this extra must be present.
     */
    private SendMoneyRes sendMoneyRes = null;
    /**
     * Whether this is null decides which WalletFundApi call both buttons make.
     */
    SendMoneyReq sendMoneyReq = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        doOnCreatePreChecks();

        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();

        // Each field is read by its own key; a missing key leaves that field null.
        if (bundle != null) {
            favId = (String) bundle
                    .getSerializable("com.meltelix.pc.android.sendmoney.favId");
            dfGroupId = (String) bundle
                    .getSerializable("com.meltelix.pc.android.sendmoney.dfGpId");
            values = (Map) bundle
                    .getSerializable("com.meltelix.pc.android.sendmoney.values");
            sendMoneyReq = (SendMoneyReq) bundle
                    .getSerializable("com.meltelix.pc.android.sendmoney.SendMoneyReq");
            sendMoneyRes = (SendMoneyRes) bundle
                    .getSerializable("com.meltelix.pc.android.sendmoney.SendMoneyRes");
            logd("sendMoneyReq: " + sendMoneyReq);
            logd("sendMoneyRes: " + sendMoneyRes);
        }
        setContentView(R.layout.activity_wallet_send_money_showinst);

        doOnCreatePostChecks();

        initCustomActionBar(false, true);

        detailTable = (TableLayout) findViewById(R.id.sendMoneyDetailTableLayout);

        doHouseKeeping();

        // Needs `detailTable` to be bound first, which is why it runs after findViewById.
        populateDetails();

        setActionBarTitle(getString(R.string.label_send_money));
    }

    private void populateDetails() {
        // Builds the rows only once; the tag set at the end stops a second call from adding
        // duplicate rows.
        if (detailTable.getTag() == null) {
            detailTable.removeAllViews();
            detailTable.setStretchAllColumns(true);

            List<TableRow> rows = new ArrayList<TableRow>();

            // Rows appear in whatever order the map's key set iterates.
            Map<String, String> map = sendMoneyRes.getKeyValueMap();
            Set<String> keys = map.keySet();
            Iterator<String> it = keys.iterator();
            while (it.hasNext()) {
                String key = it.next();
                String value = map.get(key);
                // Each entry becomes a plain key-value input, which UiUtils adds as a row to the
                // table.
                FundInput ai = new FundInput();
                ai.setType(FundInput.KVP_PLAIN);
                ai.setLabel(key);
                ai.setValue(value);
                UiUtils.addFundInputRow(SendMoneyShowInstActivity.this,
                        detailTable, ai,
                        SendMoneyShowInstActivity.this, 1000);
            }

            // add row for confirm button
            TableRow confirmRow = new TableRow(SendMoneyShowInstActivity.this);
            // Padding in pixels: 20 on the left, top and right, and 5 at the bottom.
            confirmRow.setPadding(20,
                    20, 20,
                    5);

            Button cancelButton = new Button(SendMoneyShowInstActivity.this);
            UiUtils.styleButtonByType(SendMoneyShowInstActivity.this,
                    cancelButton,
                    'N');
            cancelButton.setText(com.telrovan.R.string.label_cancel);
            cancelButton
                    .setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // Builds a fresh Observable on each tap; the request runs on an io
                            // thread and the response is handled on the main thread.
                            Observable observable = Observable
                                    .create(new Observable.OnSubscribe() {

                                        @Override
                                        final public void call(final Object arg) {
                                            final Subscriber<? super SendMoneyRes> sub = (Subscriber<? super SendMoneyRes>) arg;
                                            try {
                                                SendMoneyRes ret = null;
                                                // The same choice as in the Confirm handler, but
                                                // with false as the last argument.
                                                if(sendMoneyReq != null) {
                                                	ret = WalletFundApi.sendFundToPc
                                                            (SendMoneyShowInstActivity.this,
                                                                    sendMoneyReq, true, false);
                                                } else {
                                                	ret = WalletFundApi.sendFund
                                                    (SendMoneyShowInstActivity.this,
                                                            favId, dfGroupId, values, true, false);
                                                }
                                                // Emits the response, after which the finally block
                                                // completes the stream; an exception goes to onError
                                                // instead.
                                                sub.onNext(ret);
                                            } catch (Throwable t) {
                                                loge("Error: " + t);
                                                sub.onError(t);
                                            } finally {
                                                sub.onCompleted();
                                            }
                                        } // call
                                    });
                            showWait(true);

                            Subscription s = observable
                                    .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                                    .subscribe(new Observer() {
                                        @Override
                                        public void onCompleted() {
                                        }

                                        @Override
                                        public void onError(Throwable e) {
                                            showWait(false);
                                            UiUtils
                                                    .handleError(
                                                            SendMoneyShowInstActivity.this,
                                                            e, true);
                                        }

                                        @Override
                                        public void onNext(Object t) {
                                            // Both buttons lead to the status screen with the
                                            // response, using request code 101.
                                            SendMoneyRes v = (SendMoneyRes) t;
                                            showWait(false);
                                            Intent intent = new Intent(
                                                    SendMoneyShowInstActivity.this,
                                                    SendMoneyStatusActivity.class);
                                            intent
                                                    .putExtra(
                                                            "com.meltelix.pc.android.sendmoney.SendMoneyRes",
                                                            v);
                                            startActivityForResult(intent,
                                                    101);

                                        }
                                    });
                            // Each tap adds another subscription to the inherited
                            // compositeSubscription.
                            compositeSubscription.add(s);

                        } // onclick
                    }); // cancel on click
            // 20 dp of horizontal padding, converted to pixels for the current screen density.
            cancelButton.setPadding(UiUtils.dpToPx(SendMoneyShowInstActivity.this,
                    20), 0, UiUtils.dpToPx(SendMoneyShowInstActivity.this,
                    20), 0);

            Button registerButton = new Button(SendMoneyShowInstActivity.this);
            UiUtils.styleButtonByType(SendMoneyShowInstActivity.this,
                    registerButton,
                    'P');
            registerButton
                    .setText(R.string.label_confirm);
            registerButton
                    .setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            Observable observable = Observable.create(new Observable.OnSubscribe() {

                                @Override
                                final public void call(final Object arg) {
                                    final Subscriber<? super SendMoneyRes> sub = (Subscriber<? super SendMoneyRes>) arg;
                                    try {
                                        SendMoneyRes ret = null;
                                        if(sendMoneyReq != null) {
                                        	// Same request as Cancel, but with true as the last
                                        	// argument.
                                        	ret = WalletFundApi.sendFundToPc
                                                    (SendMoneyShowInstActivity.this,
                                                            sendMoneyReq, true, true);
                                        } else {
                                        	ret = WalletFundApi.sendFund
                                        (SendMoneyShowInstActivity.this,
                                                favId, dfGroupId, values, true, true);
                                        }
                                        sub.onNext(ret);
                                    } catch (Throwable t) {
                                        loge("Error: " + t);
                                        sub.onError(t);
                                    } finally {
                                        sub.onCompleted();
                                    }
                                } // call
                            });

                            showWait(true);

                            Subscription s = observable
                                    .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                                    .subscribe(new Observer() {
                                        @Override
                                        public void onCompleted() {
                                        }

                                        @Override
                                        public void onError(Throwable e) {
                                            showWait(false);
                                            UiUtils
                                                    .handleError(
                                                            SendMoneyShowInstActivity.this,
                                                            e, true);
                                        }

                                        @Override
                                        public void onNext(Object t) {
                                            SendMoneyRes v = (SendMoneyRes) t;
                                            showWait(false);
                                            Intent intent = new Intent(
                                                    SendMoneyShowInstActivity.this,
                                                    SendMoneyStatusActivity.class);
                                            intent
                                                    .putExtra(
                                                            "com.meltelix.pc.android.sendmoney.SendMoneyRes",
                                                            v);
                                            startActivityForResult(intent,
                                                    101);

                                        }
                                    });
                            compositeSubscription.add(s);
                        } // on click
                    });
            // A blank text view used as a fixed gap between the two buttons.
            TextView spaceHolder = new TextView(
                    SendMoneyShowInstActivity.this);
            spaceHolder.setText("      ");

            confirmRow.addView(cancelButton);
            confirmRow.addView(spaceHolder);
            // Only the Confirm button gets weight 1, so any spare width in the row goes to it.
            TableRow.LayoutParams buttonParams = new TableRow.LayoutParams(
                    TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
            buttonParams.weight = 1;
            confirmRow.addView(registerButton, buttonParams);
            confirmRow.setGravity(Gravity.CENTER_HORIZONTAL);
            // The button row sits in its own nested table, so it is not laid out in the detail
            // table's stretched columns.
            TableLayout tlConfirm = new TableLayout(
                    SendMoneyShowInstActivity.this);
            tlConfirm.addView(confirmRow);
            detailTable.addView(tlConfirm);
            detailTable.setTag("Done");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        logd("onActivityResult:requestCode: " + requestCode + "; resultCode: " + resultCode);
        super.onActivityResult(requestCode, resultCode, data);

        // Passes the status screen's result code up to this activity's caller and finishes,
        // unwinding the send-money screens.
        if (requestCode == 101) {
            setResult(resultCode);
            finish();
        }
    }
}
