/*
 * Shows the outcome of a money load whose response arrives as a serialized object in the launching
 * intent. onCreate reads that response, its action code and its key/value map, may post a one-time
 * notification, and picks one of two layouts. On the first draw only, onStart turns the map into
 * input rows on an IO thread. It then fills the views on the main thread, choosing the paid or
 * failed seal by the action code, setting the activity result and queueing a transaction event. A
 * tag on the details table marks the screen as drawn, so later starts skip the work.
 */
package com.meltelix.wibmo.wallet.loadmoney;

import rx.schedulers.Schedulers;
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

import com.meltelix.wibmo.core.CoreHelper;
import com.meltelix.wibmo.core.UserSession;
import com.meltelix.wibmo.core.android.UiUtils;
import com.meltelix.wibmo.core.android.base.WibmoLoggedinNonTopLevelActivity;
import com.meltelix.wibmo.core.android.image.ThemeHelper;
import com.meltelix.wibmo.core.android.image.BankLogoHelper;
import com.meltelix.wibmo.core.android.service.WibmoEventService;
import com.meltelix.wibmo.core.android.util.AnalyticsTracker;
import com.meltelix.wibmo.core.android.util.NotificationUtil;
import com.meltelix.wibmo.core.android.util.SoundPlayer;
import com.meltelix.wibmo.core.pojo.FundInput;
import com.meltelix.wibmo.core.pojo.LoadMoneyRes;
import com.meltelix.wibmo.core.pojo.WibmoEvent;
import com.meltelix.wibmo.core.pojo.WibmoProgram;
import com.meltelix.wibmo.hdfc.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

public class LoadMoneyStatusActivity extends WibmoLoggedinNonTopLevelActivity {
	LinearLayout mainDataLayout;
	LinearLayout buttonLayout;
	TableLayout moreDataTable;
	RelativeLayout mainView;

	/**
	 * Built in onStart from keyValueMap, one entry per input; stays null when the response has no
	 * map.
	 */
	FundInput[] fundInputs = null;
	LoadMoneyRes loadMoneyRes = null;
	/**
	 * Action code copied from the response; it stays 0 when no response arrives, which takes the
	 * failed branch when the screen is drawn.
	 */
	int action = 0;
	Map<String, String> keyValueMap = null;

    // set while a refresh is in progress so that a second one is not started
    volatile boolean refreshing = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        doOnCreatePreChecks();
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// Null extras or a missing response leave action and keyValueMap at their defaults.
			loadMoneyRes = (LoadMoneyRes) extras
			.getSerializable("wibmo.wallet.loadmoney.LoadMoneyRes");

			if (loadMoneyRes != null) {
				action = loadMoneyRes.getAction();
				keyValueMap = loadMoneyRes.getKeyValueMap();
			}
			// getBoolean returns false when the extra is missing, so an absent flag counts as no
			// more input needed.
			boolean isMoreData = extras.getBoolean("wibmo.wallet.loadmoney.isMoreInputReq");
			// Runs only for action 4 with no further input and while the session flag is unset;
			// setting the flag right after the notification keeps it to one showing.
			if ((!isMoreData) && (action == 4)
					&& (!(UserSession.isLmiItpKnowMoreShown(getApplicationContext())))) {
				// Show Knowmore to rate iTP
				WibmoProgram program  = UserSession.getProgramById(BankLogoHelper.resolveProgramId(getApplicationContext()));
				NotificationUtil.showKnowMoreNotification(getApplicationContext()
						, this.getString(R.string.lm_sucess_rating_req_ticker)
						, this.getString(R.string.label_sucess_rating_req)
						, this.getString(R.string.lm_sucess_rating_req_text1)
						, this.getString(R.string.lm_sucess_rating_req_text2)
						, this.getString(R.string.lm_sucess_rating_req_text3)
						, CoreHelper.getLmKnowMoreUrl(getApplicationContext(), program)
						, false);
				UserSession.setLmiItpKnowMoreShown(getApplicationContext());
			}
		}
        // An integer resource value of 1 picks the first layout and any other value picks the
        // second; the views looked up below come from whichever layout is set.
        if (getResources().getInteger(R.integer.ui_var_txn_status) == 1) {
            setContentView(R.layout.activity_wallet_load_money_status);
        } else {
            setContentView(R.layout.activity_wallet_load_money_status_v1a2);
        }
		initCustomActionBar(false, true);
        doOnCreatePostChecks();
        mainDataLayout = (LinearLayout) findViewById(R.id.lm_status_main_data);
        buttonLayout = (LinearLayout) findViewById(R.id.lm_status_ll_btn);
        moreDataTable = (TableLayout) findViewById(R.id.lm_status_tablelayout_more_data);
        mainView = (RelativeLayout) findViewById(R.id.lm_status_main_view);
        View tornPaperTop = findViewById(R.id.lm_status_paper_top);
        View tornPaperBottom = findViewById(R.id.lm_status_paper_bottom);

        // A boolean resource shows or removes the torn-paper edges; GONE also frees their space in
        // the layout.
        if (getResources().getBoolean(R.bool.enable_paper_edge_txn_status)) {
            tornPaperTop.setVisibility(View.VISIBLE);
            tornPaperBottom.setVisibility(View.VISIBLE);
        } else {
            tornPaperTop.setVisibility(View.GONE);
            tornPaperBottom.setVisibility(View.GONE);
        }
		doHouseKeeping();
	}

	@Override
	public boolean onOptionsItemSelected (MenuItem menuItem) {
        // The home arrow in the action bar just finishes this screen; other items go to the base
        // class.
        if(menuItem.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onStart() {
        super.onStart();

		// this means the screen has not been drawn up until now
		if ((moreDataTable == null) || (moreDataTable.getTag() == null)) {
            // The flag belongs to this screen: a start while its drawing is under way skips
            // drawing again. It is cleared at the end of onNext and in onError.
            if (refreshing) {
                return;
            }
            refreshing = true;

            // Runs on an IO thread and makes one FundInput per map entry, in the map's own key
            // order, typed KVP for action 6 and KVP_PLAIN otherwise; two entries with action 6
            // give two KVP inputs.
            Observable<Boolean> obs = Observable.create(new Observable.OnSubscribe<Boolean>() {
                @Override public void call(Subscriber<? super Boolean> subscriber) {
                    try {
                        if (keyValueMap != null) {
                            List<FundInput> fiArr = new ArrayList<FundInput>();
                            for (String label : keyValueMap.keySet()) {
                                String value = keyValueMap.get(label);
                                FundInput fi = new FundInput();
                                fi.setLabel(label);
                                if (action == 6) {
                                    fi.setType(FundInput.KVP);
                                } else {
                                    fi.setType(FundInput.KVP_PLAIN);
                                }
                                fi.setValue(value);
                                fiArr.add(fi);
                            }
                            // A zero-length array argument lets toArray allocate one of the right
                            // size.
                            fundInputs = fiArr.toArray(new FundInput[0]);
                        }
                        // Emits a single value that the observer ignores; only the signal that the
                        // array is ready matters.
                        subscriber.onNext(true);
                    } catch (Throwable t) {
                        subscriber.onError(t);
                        return;
                    }
                    finally {
                        subscriber.onCompleted();
                    }
                }
            });
            // The wait indicator goes up here and is taken down in both onNext and onError.
            showWait(true);
            // Work subscribes on the IO scheduler and results are observed on the Android main
            // thread, since the views may only be touched there.
            Subscription sub = obs.subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<Object>() {
                @Override public void onNext(Object b) {
                    showWait(false);

                    if (moreDataTable != null) {
                        // Re-checks the tag so the views are filled at most once, even if a result
                        // arrives after the screen was drawn.
                        if (moreDataTable.getTag() == null) {
                            // The event is filled with amount, reference and the current time
                            // before its status is known, then queued below for either outcome.
                            WibmoEvent event = new WibmoEvent();
                            event.setEventType(WibmoEvent.TYPE_TXN);
                            event.setFormattedAmount(loadMoneyRes.getAmount());
                            event.setDateTime(new Date());
                            event.setTxnId(loadMoneyRes.getRef());
                            ImageView image = (ImageView) mainDataLayout
                                    .findViewById(R.id.lm_status_image);
                            // Any action other than 4 takes the failed branch: failed seal, status
                            // "Failed" and RESULT_CANCELED. Action 4 records the analytics time,
                            // shows the paid seal, tints it under one theme, sets "Pass" and
                            // RESULT_OK, and plays the completion sound.
                            if (action != 4) {
                                image.setImageBitmap(UiUtils.decodeSampledBitmap(LoadMoneyStatusActivity.this, getResources(), R.drawable.failed_seal));
                                event.setStatus("Failed");
                                getActivity().setResult(Activity.RESULT_CANCELED);
                            } else {
                                AnalyticsTracker.setUserDateProperty("last_load_money_time", new Date());
                                image.setImageBitmap(
                                        UiUtils.decodeSampledBitmap(LoadMoneyStatusActivity.this, getResources(), R.drawable.paid_seal));
                                if ("FEDERAL".equals(ThemeHelper.getCurrentTheme())) {
                                    image.setColorFilter(Color.argb(255, 122, 175, 141));
                                }
                                event.setStatus("Pass");
                                getActivity().setResult(Activity.RESULT_OK);
                                SoundPlayer.playSound(getApplicationContext(), SoundPlayer.txnCompleteSound);
                            }
                            // record the event
                            WibmoEventService.enqueueEvent(getApplicationContext(), "LoadMoney", event);

                            TextView title = (TextView) mainDataLayout
                                    .findViewById(R.id.lm_status_title);
                            title.setText(loadMoneyRes.getHeaderMessage());

                            TextView toText = (TextView) mainDataLayout
                                    .findViewById(R.id.lm_status_to);
                            toText.setText(loadMoneyRes.getAliasName());

                            TextView amountValue = (TextView) mainDataLayout
                                    .findViewById(R.id.lm_status_amt_value);
                            amountValue.setText(loadMoneyRes.getAmount());

                            TextView typeValue = (TextView) moreDataTable
                                    .findViewById(R.id.lm_status_type_value);
                            typeValue.setText(loadMoneyRes.getFundType());

                            TextView onValue = (TextView) moreDataTable
                                    .findViewById(R.id.lm_status_on_value);
                            onValue.setText(loadMoneyRes.getDate());

                            TextView refValue = (TextView) moreDataTable
                                    .findViewById(R.id.lm_status_ref_value);
                            refValue.setText(loadMoneyRes.getRef());

                            Button okayBtn = (Button) buttonLayout
                                    .findViewById(R.id.lm_status_btnOkay);
                            // activity is inherited from the base class; the okay button only
                            // finishes, returning the result set above.
                            UiUtils.styleButton(activity, okayBtn);
                            okayBtn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    finish();
                                }
                            });

                            // Extra rows go after the fixed rows in array order, each passed 1000
                            // plus its index, so the third gets 1002; a null or empty array adds
                            // none.
                            if(fundInputs != null){
                                if (fundInputs.length != 0) {
                                    for (int i = 0; i < fundInputs.length; i++) {
                                        FundInput fundInput = fundInputs[i];
                                        UiUtils.addFundInputRow(LoadMoneyStatusActivity.this, moreDataTable, fundInput, LoadMoneyStatusActivity.this,
                                                1000+i);
                                    }
                                }
                            }
                            // set the tag so that we don't redraw next time
                            moreDataTable.setTag("Done");
                            // Both history flags are set on the first draw of the screen, for
                            // either outcome.
                            UserSession.setHistoryCacheFresh(true);
                            UserSession.setRefreshHistory(true);
                        }
                    }

                    refreshing = false;
                }
                @Override
                public void onCompleted() {
                }

                @Override
                public void onError(Throwable e) {
                    // Clearing the flag while the tag is still unset lets the next onStart retry
                    // the whole load from the map.
                    showWait(false);
                    refreshing = false;
                    UiUtils.handleError(LoadMoneyStatusActivity.this, e, true);
                }});
            // Held in the base class's composite so the subscription can be dropped along with the
            // screen.
            compositeSubscription.add(sub);
		}
    }
}
