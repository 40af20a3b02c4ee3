/*
 * Runs an in-app payment handed over in the launching intent. It reads a W2fa or WPay init request
 * and response from the extras, refreshes the program list on a background thread, then forwards
 * the same extras to a login or confirm screen, depending on whether the user session is logged
 * in. The child's result returns through onActivityResult, which adds session and breadcrumb data
 * to it, reports it via sendResDataToGA, and hands it on to this activity's caller. The abort
 * button, the close and home menu items, the back-press confirmation and missing extras all cancel
 * through sendAbort. extraDataForGA and startTime are shared state, filled early and read when a
 * result is reported.
 */
package com.meltelix.wibmo.sdk.inapp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;

import com.meltelix.wibmo.core.WibmoApi;
import com.meltelix.wibmo.core.CoreHelper;
import com.meltelix.wibmo.core.QrUrlClient;
import com.meltelix.wibmo.core.UserSession;
import com.meltelix.wibmo.core.android.UiUtils;
import com.meltelix.wibmo.core.android.WaitView;
import com.meltelix.wibmo.core.android.handler.UrlTask;
import com.meltelix.wibmo.core.android.image.BankLogoHelper;
import com.meltelix.wibmo.core.android.qco.QCOCheckoutTask;
import com.meltelix.wibmo.core.android.service.WibmoEventService;
import com.meltelix.wibmo.core.android.util.IntercomHelper;
import com.meltelix.wibmo.core.android.util.MixpanelTracker;
import com.meltelix.wibmo.core.android.util.NotificationUtil;
import com.meltelix.wibmo.core.pojo.WibmoEvent;
import com.meltelix.wibmo.core.pojo.WibmoProgram;
import com.meltelix.wibmo.hdfc.R;
import com.meltelix.wibmo.setting.pref.AppPreferenceUtils;
import com.meltelix.wibmo.sdk.inapp.pojo.W2faInitRequest;
import com.meltelix.wibmo.sdk.inapp.pojo.W2faInitResponse;
import com.meltelix.wibmo.sdk.inapp.pojo.WPayInitRequest;
import com.meltelix.wibmo.sdk.inapp.pojo.WPayInitResponse;
import com.meltelix.wibmo.util.AnalyticalUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.Subscription;
import rx.subscriptions.CompositeSubscription;

public class InAppActivity extends AppCompatActivity implements WaitView {
	private static final String TAG = InAppActivity.class.getSimpleName();
	private View view = null;
	private Context context = null;
	/**
	 * Text placed in the layout's text view in onCreate.
	 */
	private String qrMsg = "InApp payment";
	private W2faInitRequest w2faInitRequest;
	private W2faInitResponse w2faInitResponse;
	private WPayInitRequest wPayInitRequest;
	private WPayInitResponse wPayInitResponse;
	/**
	 * Read from the extras. When true, final results are logged via AnalyticalUtil.logTxn, and a
	 * 204 result first asks the user for an abort reason.
	 */
	private boolean notifiedInitRequest;
	private Bundle extras = null;	
	/**
	 * Set just before the program refresh starts; sendResDataToGA subtracts it from endTime to get
	 * the elapsed milliseconds.
	 */
	private long startTime;
	private long endTime;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this.getApplicationContext();
		// Adds step "2" to the breadcrumb; onActivityResult copies the accumulated breadcrumb into
		// the result and then clears it.
		InAppUtil.addBreadCrumb("2");
		IntercomHelper.setMessageVisibility(false);
				
		extras = this.getIntent().getExtras();
		if(extras != null) {
			w2faInitRequest = (W2faInitRequest)extras.
					getSerializable("W2faInitRequest");
			w2faInitResponse = (W2faInitResponse)extras.
					getSerializable("W2faInitResponse");
			wPayInitRequest = (WPayInitRequest)extras.
					getSerializable("WPayInitRequest");
			wPayInitResponse = (WPayInitResponse)extras.
					getSerializable("WPayInitResponse");
			
			notifiedInitRequest = extras.getBoolean("NotifiedInitRequest");
			
			// The request check runs before the response check. Both abort with 205 and return
			// before any layout is set, so the activity finishes without showing a view.
			if(w2faInitRequest == null && wPayInitRequest == null) {
				sendAbort("205", TAG + " - "
						+ "InitReq was null");
				return;
			} else if(w2faInitResponse == null &&
					wPayInitResponse == null) {
				sendAbort("205", TAG + " - "
						+ "InitRes was null");
				return;
			}
			
			// Defaults apply only when the caller gave no transaction type: the request is marked
			// as W2fa, with a known amount and not charged later. Caller-set values are left
			// untouched.
			if(w2faInitRequest != null) {
				if(w2faInitRequest.getTxnType() == null) {
					w2faInitRequest.setTxnType("W2fa");
					w2faInitRequest.getTransactionInfo().setTxnAmtKnown(true);
					w2faInitRequest.getTransactionInfo().setChargeLater(false);
				}
			}
			if(wPayInitRequest != null) {
				if(wPayInitRequest.getTxnType() == null) {
					wPayInitRequest.setTxnType("WPay");
					wPayInitRequest.getTransactionInfo().setTxnAmtKnown(true);
					wPayInitRequest.getTransactionInfo().setChargeLater(false);
				}
			}
		} else {
			sendAbort("205", TAG + " - "
					+ "Extra was null");
			return;
		}

		view = getLayoutInflater().inflate(
			    com.meltelix.wibmo.hdfc.R.layout.activity_init_inapp, null, false);
		final Animation anim = AnimationUtils.loadAnimation(this, android.R.anim.slide_in_left);
		view.startAnimation(anim);
		
		this.setContentView(view);
		
		TextView tv = (TextView)findViewById(R.id.text);
		tv.setText(qrMsg);
		mainView = findViewById(com.telrovan.R.id.main_view);
		Button btn = (Button)findViewById(com.telrovan.R.id.abort_button);
		btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				sendAbort();
			}
		});
		
		// Only on a fresh start, not a restore of the state flagged in onSaveInstanceState, is the
		// attempt event enqueued and the refresh begun. After recreation neither repeats, and the
		// running child reports back to the new instance.
		if(savedInstanceState == null || !savedInstanceState.getBoolean("wasSaved", false)) {
			WibmoEvent event = new WibmoEvent();
			event.setEventType(WibmoEvent.TYPE_ATTEMPT);
			// WPay takes precedence when both requests are present. The amount must be a plain
			// integer string such as "10000", because parseLong throws on "100.50".
			if(wPayInitRequest != null) {
				long amount = Long.parseLong(wPayInitRequest.
						getTransactionInfo().getTxnAmount());
				event.setFormattedAmount(wPayInitRequest.
						getTransactionInfo().getTxnFormattedAmount());
				event.setAmount(amount);
				// In this branch the merchant name is read from the WPay response, while the W2fa
				// branch reads it from the request.
				event.setMerchantName(wPayInitResponse
						.getMerchantInfo().getMerName());
				event.setStatus(wPayInitResponse
						.getMerchantInfo().getMerName());
				WibmoEventService.enqueueEvent(
						getApplicationContext(), "IAP-Pay", event);
			} else if(w2faInitRequest != null){
				long amount = Long.parseLong(w2faInitRequest.
						getTransactionInfo().getTxnAmount());
				event.setFormattedAmount(w2faInitRequest.
						getTransactionInfo().getTxnFormattedAmount());
				event.setAmount(amount);
				event.setMerchantName(w2faInitRequest
						.getMerchantInfo().getMerName());
				event.setStatus(w2faInitRequest
						.getMerchantInfo().getMerName());
				WibmoEventService.enqueueEvent(
						getApplicationContext(), "IAP-2FA", event);
			}
			startTime = System.currentTimeMillis();
			getPrograms();
		}
		
	}

	/**
	 * Hidden once a child screen is launched and toggled by onPause and onResume; null if onCreate
	 * returned before inflating the layout.
	 */
	private View mainView;

	/**
	 * Launches InAppLogin when there is no session and InAppConfirm otherwise, passing the
	 * original extras on. Request code 24672 is used when a WPay request exists and 24671
	 * otherwise. onActivityResult and sendResDataToGA use the same codes to pick which
	 * request/response pair to report.
	 */
	private void process() {
		if(!UserSession.isLoggedIn()) {
			Intent intent = new Intent(this, InAppLogin.class);
			intent.putExtras(extras);
			if(wPayInitRequest == null) {
				startActivityForResult(intent,
						24671);
			} else {
				startActivityForResult(intent,
						24672);
			}
		} else {
			Intent intent = new Intent(this, InAppConfirm.class);
			intent.putExtras(extras);
			if(wPayInitRequest == null) {
				startActivityForResult(intent,
						24671);
			} else {
				startActivityForResult(intent,
						24672);
			}
		}
		mainView.setVisibility(View.INVISIBLE);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
	}

	/**
	 * Sets a default country code if needed and calls WibmoApi.refreshProgramList on the io
	 * scheduler. onNext runs on the main thread and calls process. If the refresh throws, onError
	 * shows the error through UiUtils, and no child screen is launched.
	 */
	private void getPrograms() {
		final InAppActivity activity = this;
		Observable<Boolean> observable =
				Observable.create(new Observable.OnSubscribe<Boolean>() {
			@Override
			public void call(Subscriber<? super Boolean> subscriber) {
				try {
					// The resource default is stored only when no country code is set yet.
					if(UserSession.getCountryCode(context)
							== null) {
						String defaultCode = activity.
								getString(R.string.default_country_instance);
						UserSession.setCountryCode(activity, defaultCode);
					}
					final Context context = InAppActivity.this.context;
					WibmoApi.refreshProgramList(context);
					subscriber.onNext(new Boolean(true));
				} catch(Throwable e) {
					Log.d(TAG, "Error: " + e);
					subscriber.onError(e);
				} finally {
					// The finally block also calls onCompleted after onError. The observer's
					// onCompleted is empty, so this has no effect either way.
					subscriber.onCompleted();
				}
			}
		});
		showWait(true);
		// work runs on a background scheduler, results are delivered on the main thread
		Subscription subscription = observable.
				subscribeOn(rx.schedulers.Schedulers.io()).
				observeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).
				subscribe(new Observer<Boolean>() {

					@Override
					public void onCompleted() {

					}

					@Override
					public void onError(Throwable e) {
						showWait(false);
						UiUtils.handleError(activity, e, false);
					}

					@Override
					public void onNext(Boolean t) {
						process();
						showWait(false);
					}
				});
		// Registered so that onDestroy unsubscribes it, which stops onNext from calling process on
		// a destroyed activity.
		compositeSubscription.add(subscription);
	}

	/**
	 * Code 204 is the user-abort code; the back-press path sends the same code with a different
	 * description.
	 */
	private void sendAbort() {
		sendAbort("204", TAG + " - "
				+ "User Abort");
	}

	/**
	 * Builds the cancel result. Transaction ids come from the W2fa response when present, else
	 * from the WPay response, and a status report with cancel code 1 is sent for the matching
	 * request code. With neither response, as when extras are missing, only ResCode and ResDesc
	 * are returned.
	 */
	private void sendAbort(String rescode, String resDesc) {
		Intent intent = new Intent();
		intent.putExtra("ResCode", rescode);		
		intent.putExtra("ResDesc", resDesc);
		if(w2faInitResponse != null) {
			intent.putExtra("WibmoTxnId", w2faInitResponse.getWibmoTxnId());
			intent.putExtra("MerTxnId", w2faInitResponse.getTransactionInfo().getMerTxnId());
			intent.putExtra("MerAppData", w2faInitResponse.getTransactionInfo().getMerAppData());
			sendResDataToGA(rescode, resDesc, 24671, Activity.RESULT_CANCELED, 1);
		} else if(wPayInitResponse != null) {
			intent.putExtra("WibmoTxnId", wPayInitResponse.getWibmoTxnId());
			intent.putExtra("MerTxnId", wPayInitResponse.getTransactionInfo().getMerTxnId());
			intent.putExtra("MerAppData", wPayInitResponse.getTransactionInfo().getMerAppData());
			sendResDataToGA(rescode, resDesc, 24672, Activity.RESULT_CANCELED, 1);
		}
		setResult(RESULT_CANCELED, intent);		
		finish();
	}	

	@Override
	public void showWait(boolean show) {
		if(show) {
			startWait();	
		} else {
			stopWait();
		}
	}

	@Override
	public void startWait() {
	}

	@Override
	public void stopWait() {
	}
	
	@Override
	public Activity getActivity() {
		return InAppActivity.this;
	}
	
	@Override
	public void onDestroy() {
		// Cancels a program refresh that is still running.
		compositeSubscription.unsubscribe();	
		super.onDestroy();
	}
	
	private CompositeSubscription compositeSubscription =
			new CompositeSubscription();
	/**
	 * Collects breadcrumb, BIN, account number, username, ITP flag, ResCode and ResDesc. It is
	 * attached as extra data to every event built in sendResDataToGA.
	 */
	private Map<String, Object> extraDataForGA = new HashMap<String, Object>(6);
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "requestCode: " + requestCode + "; resultCode: " + resultCode);
		super.onActivityResult(requestCode, resultCode, data);
		
		// Decides whether the method closes the activity at its end. The 204 path with
		// notifiedInitRequest leaves it false and finishes from the abort-reason callback instead.
		boolean finish = false;

		if(requestCode == 24671 ||
				requestCode == 24672) {
			Log.d(TAG, "BreadCrumb: " + InAppUtil.getBreadCrumb());
			Log.d(TAG, "BinUsed: " + InAppUtil.getLastBinUsed());
			// Adds breadcrumb, BIN, program id, account number and username to the child's result,
			// so the caller receives them with it.
			if(data != null) {
				data.putExtra("BreadCrumb", InAppUtil.
						getBreadCrumb().toString());
				data.putExtra("BinUsed", InAppUtil.getLastBinUsed());
				data.putExtra("ProgramId",
						BankLogoHelper.resolveProgramId(context));
				data.putExtra("PcAccountNumber",
						UserSession.getPcAccountNumber2());
				data.putExtra("Username",
						UserSession.getUserName(context));
				
				extraDataForGA.put("BreadCrumb", InAppUtil.
						getBreadCrumb().toString());
				extraDataForGA.put("BinUsed", InAppUtil.getLastBinUsed());
				extraDataForGA.put("PcAccountNumber",
						UserSession.getPcAccountNumber2());
				extraDataForGA.put("Username",
						UserSession.getUserName(context));
				
				String itpPassed = data == null ? null :
						data.getStringExtra("ITPPassed");
				// Normalises the flag: a missing value or "false" becomes "false", and any other
				// string such as "true" is kept.
				itpPassed = (itpPassed == null || "false".equals(itpPassed)) ?
						"false" : itpPassed;
						
				extraDataForGA.put("ITPPassed", itpPassed);
				
				// Cleared after copying so that a later payment starts with an empty breadcrumb
				// and no BIN.
				InAppUtil.clearBreadCrumb();
				InAppUtil.setLastBinUsed(null);
			}
			// The result is set before reporting, so every later finish() hands the child's code
			// and the added data back to the caller.
			this.setResult(resultCode, data);
			if(data != null) {	
				// ResCode picks the cancel code passed on: 204 gives 1, 203 gives 2, 051 gives 4,
				// 205 gives 5, and any other value gives 0. A null intent gives 3.
				if("204".equals(data.getStringExtra("ResCode"))) {
					sendResDataToGA(data.getStringExtra("ResCode"), data.getStringExtra("ResDesc"),
							requestCode, resultCode, 1);
					// The callback logs with the rescode and description the user chose and then
					// finishes. finish stays false, so the block at the end neither logs nor
					// finishes a second time.
					if(notifiedInitRequest) {
						InAppUtil.askReasonForAbort(getActivity(), requestCode,
								resultCode, data, new AbortReasonCallback() {
							
							@Override
							public void onSelection(Context context,
									int requestCode, int resultCode,
									Intent intentData, String rescode, String resDesc) {
								HashMap payload = (HashMap) MixpanelTracker.
										collectIntentData(getActivity(),
												intentData, rescode, resDesc);
								if(wPayInitRequest != null) {
									AnalyticalUtil.logTxn(getActivity().
											getApplicationContext(), payload,
											wPayInitRequest, wPayInitResponse,
											requestCode, resultCode, intentData);
								} else {
									AnalyticalUtil.logTxn(getActivity().
										getApplicationContext(), payload,
										w2faInitRequest, w2faInitResponse,
										requestCode, resultCode, intentData);
								}
								finish();
							}
						});
					} else {
						finish = true;
					}
				} else if("203".equals(data.getStringExtra("ResCode"))) {
					sendResDataToGA(data.getStringExtra("ResCode"),
							data.getStringExtra("ResDesc"), requestCode, resultCode, 2);
					finish = true;
				} else if("051".equals(data.getStringExtra("ResCode"))) {
					sendResDataToGA(data.getStringExtra("ResCode"),
							data.getStringExtra("ResDesc"), requestCode, resultCode, 4);
					finish = true;
				} else if("205".equals(data.getStringExtra("ResCode"))) {
					sendResDataToGA(data.getStringExtra("ResCode"),
							data.getStringExtra("ResDesc"), requestCode, resultCode, 5);
					finish = true;
				} else {
					sendResDataToGA(data.getStringExtra("ResCode"),
							data.getStringExtra("ResDesc"), requestCode, resultCode, 0);
					finish = true;
				}
			} else {
				// A null intent with RESULT_OK is downgraded to RESULT_CANCELED, so the caller
				// never sees success without data. The lowered code also skips the success
				// handling below.
				sendResDataToGA("051", "Data was null!", requestCode, resultCode, 3);
				if(resultCode == RESULT_OK) {
					resultCode = RESULT_CANCELED;
					this.setResult(resultCode, data);
				}
				finish = true;
			}
			
			// On success, history is marked for refresh. When ITPPassed is "true", a know-more
			// notification is shown at most once per variant.
			if(resultCode == RESULT_OK) {
				UserSession.setHistoryCacheFresh(true);
				UserSession.setRefreshHistory(true);
				String itpPassed = data == null ? null :
						data.getStringExtra("ITPPassed");
				itpPassed = (itpPassed == null || "false".equals(itpPassed)) ?
						"false" : itpPassed;
				if("true".equals(itpPassed)) {
					boolean isBillPaySeller=false;
					// A merchant name containing "Bill Pay" or "SMARTBUY" selects the internal
					// variant; the match is case-sensitive. For example, "XYZ Bill Pay" gives
					// true. The WPay check runs second and overrides the W2fa result when a WPay
					// response is present.
					if(w2faInitResponse != null) {
						isBillPaySeller=(w2faInitResponse.
						getMerchantInfo().getMerName().indexOf("Bill Pay")==-1) ?
						false : true;
						if(!isBillPaySeller){
							isBillPaySeller=(w2faInitResponse.
							getMerchantInfo().getMerName().indexOf("SMARTBUY")==-1)
							?false : true;						
						}
					}
					if(wPayInitResponse != null) {
						isBillPaySeller=(wPayInitResponse.
						getMerchantInfo().getMerName().indexOf("Bill Pay")==-1) ?
						false : true;
						if(!isBillPaySeller){
							isBillPaySeller=(wPayInitResponse.
							getMerchantInfo().getMerName().indexOf("SMARTBUY")==-1)
							?false : true;
						}
					}
					if(isBillPaySeller) {
						// Each variant has its own shown flag, set right after showing, so each
						// notification appears once. The two calls differ only in the last
						// argument: false here, true below.
						if(!UserSession.isIapItpKnowMoreInternalShown(context)) {
							WibmoProgram program = UserSession.getProgramById(BankLogoHelper.resolveProgramId(context));
							NotificationUtil.showKnowMoreNotification(context, getString(R.string.iap_sucess_rating_req_ticker),
									getString(R.string.label_iap_sucess_rating_req),
									getString(R.string.iap_sucess_rating_req_text1),
									getString(R.string.iap_sucess_rating_req_text2),
									getString(R.string.iap_sucess_rating_req_text3),
									CoreHelper.getIapKnowMoreUrl(context, program), false);
							UserSession.setIapItpKnowMoreInternalShown(context);
						}
					} else {
						if(!UserSession.isIapItpKnowMoreShown(context)) {
							WibmoProgram program = UserSession.getProgramById(BankLogoHelper.resolveProgramId(context));
							NotificationUtil.showKnowMoreNotification(context, getString(R.string.iap_sucess_rating_req_ticker),
									getString(R.string.label_iap_sucess_rating_req),
									getString(R.string.iap_sucess_rating_req_text1),
									getString(R.string.iap_sucess_rating_req_text2),
									getString(R.string.iap_sucess_rating_req_text3),
									CoreHelper.getIapKnowMoreUrl(context, program), true);
							UserSession.setIapItpKnowMoreShown(context);
						}
					}
				}
			}
			
			// Message visibility, turned off in onCreate, is turned back on only if the in-app
			// offer notification preference is enabled.
			if(AppPreferenceUtils.isInappOfferNotificationEnabled(context)) {
				IntercomHelper.setMessageVisibility(true);
			}			

			if(finish) {
				// Passes null rescode and description, so the payload is built from the result
				// intent alone.
				if(notifiedInitRequest) {
					HashMap payload = (HashMap) MixpanelTracker.
							collectIntentData(this, data, null, null);
					if(wPayInitRequest != null) {
						AnalyticalUtil.logTxn(getActivity().
								getApplicationContext(), payload,
								wPayInitRequest, wPayInitResponse,
								requestCode, resultCode, data);
					} else {
						AnalyticalUtil.logTxn(getActivity().
							getApplicationContext(), payload,
							w2faInitRequest, w2faInitResponse,
							requestCode, resultCode, data);
					}
				}
				finish();
			}
		}
		
	}
	
	/**
	 * Builds a transaction event for the flow chosen by requestCode and calls doUpdateIAPStatus.
	 * That call gets the cancel code, the elapsed milliseconds, the step and the breadcrumb. Step
	 * is "rescode|resDesc", for example "204|InAppActivity - User Abort". Any exception, such as a
	 * null response or a non-numeric amount, is only logged, so reporting never stops the result
	 * from being delivered.
	 */
	private void sendResDataToGA(String rescode, String resDesc,
			int requestCode, int resultCode, int cancelCode) {
		endTime = System.currentTimeMillis();
		long timeTaken = endTime - startTime;
		String step = rescode + "|" + resDesc;
		try {
			extraDataForGA.put("ResCode", rescode);
			extraDataForGA.put("ResDesc", resDesc);
			WibmoEvent event = null;
			if(requestCode == 24672) {
				long amount = Long.parseLong(wPayInitResponse.
						getTransactionInfo().getTxnAmount());
				event = new WibmoEvent();
				event.setEventType(WibmoEvent.TYPE_TXN);
				event.setAmount(amount);
				event.setTxnId(wPayInitResponse
						.getWibmoTxnId());
				event.setCurrency(wPayInitResponse
						.getTransactionInfo().getTxnCurrency());
				event.setMerchantName(wPayInitResponse
						.getMerchantInfo().getMerName());
				event.setFormattedAmount(wPayInitResponse.
						getTransactionInfo().getTxnFormattedAmount());
				event.setExtraData(extraDataForGA);
				event.setDateTime(new Date());
				// Status is "Pass" for RESULT_OK; otherwise the result description is used as the
				// status.
				if(resultCode == RESULT_OK) {
					event.setStatus("Pass");
				} else {
					event.setStatus(resDesc);
				}
				
				IAPAppHandlerV2.doUpdateIAPStatus(this.getApplicationContext(), 
						cancelCode, wPayInitRequest, 
						wPayInitResponse, timeTaken, step, (String)extraDataForGA.get("BreadCrumb"));
				
				WibmoEventService.enqueueEvent(
						getApplicationContext(), "IAP-Pay", event);
			} else if(requestCode == 24671) {
				long amount = Long.parseLong(w2faInitResponse.
						getTransactionInfo().getTxnAmount());
				event = new WibmoEvent();
				event.setEventType(WibmoEvent.TYPE_TXN);
				event.setAmount(amount);
				event.setTxnId(w2faInitResponse
						.getWibmoTxnId());
				event.setCurrency(w2faInitResponse
						.getTransactionInfo().getTxnCurrency());
				event.setMerchantName(w2faInitResponse
						.getMerchantInfo().getMerName());
				event.setFormattedAmount(w2faInitResponse.
						getTransactionInfo().getTxnFormattedAmount());
				event.setExtraData(extraDataForGA);
				event.setDateTime(new Date());
				if(resultCode == RESULT_OK) {
					event.setStatus("Pass");
				} else {
					event.setStatus(resDesc);
				}
				
				IAPAppHandlerV2.doUpdateIAPStatus(this.getApplicationContext(), 
						cancelCode, w2faInitRequest, 
						w2faInitResponse, timeTaken, step, (String)extraDataForGA.get("BreadCrumb"));
				WibmoEventService.enqueueEvent(
						getApplicationContext(), "IAP-2FA", event);
			}
		} catch(Throwable e) {
			Log.d(TAG, "Error: " + e);
		}
	}

	@Override
	public void onBackPressed() {
		// The dialog cannot be cancelled by touching outside it, so the user must choose: yes
		// aborts with 204, no dismisses it.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(false);
		builder.setMessage(getString(com.telrovan.R.string.confirm_cancel))
			.setPositiveButton(getString(com.telrovan.R.string.label_yes), 
					new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					sendAbort("204", TAG + " - "
							+ "User back press");
				}
			}).setNegativeButton(getString(com.telrovan.R.string.label_no),
					new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if(dialog != null) {
						try {
							// A dismiss that throws IllegalArgumentException is logged and
							// ignored.
							dialog.dismiss();
						} catch(IllegalArgumentException e) {
							Log.d(TAG, "Error: " + e);
						}
					}
				}
			});
		
		Dialog dialog = builder.create();
		// If the dialog cannot be shown, the activity aborts at once, so a back press still
		// cancels the payment.
		try {
			dialog.show();
		} catch(Throwable e) {
			Log.d(TAG, "Error: " + e);
			sendAbort("204", TAG + " - "
					+ "User back press");
		}
	}

	
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.close_menu, menu);
		final ActionBar actionBar = getSupportActionBar();
		if(actionBar != null) {
			actionBar.setTitle(getString(R.string.title_qco_requester));
		}
		
		return true;
	}

	/**
	 * The home and close items both abort with 204. Other items return false, so the default menu
	 * handling applies.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {		
		boolean ret = true;
		if(item.getItemId() == android.R.id.home) {
			sendAbort();
		} else if (item.getItemId() == R.id.menu_close) {
			sendAbort();
		} else {
			ret = false;
		}
		
		return ret;	
	}
	
	/**
	 * URLs starting with the configured prefix are checked with QrUrlClient and, if valid, run as
	 * a QCOCheckoutTask; invalid ones are dropped. All other URLs are loaded through UrlTask.
	 */
	private void processUrlData(String url) {
		if(url.startsWith(getString(R.string.qco_startswith_url))) {
			boolean valid = QrUrlClient.isValidQrUrl(this, url);
			if(valid) {
				final QCOCheckoutTask task = new QCOCheckoutTask(this);		
				task.execute(new String[] {url});
			}
		} else {
			UrlTask urlTask = new UrlTask(InAppActivity.this);
			urlTask.loadUrl(url);
		}
	}

	@Override
	@SuppressLint("NewApi")
	protected void onPause() {
		super.onPause();
		// The null check covers an onCreate that returned early, before the layout was inflated.
		if(mainView != null) {
			mainView.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Makes the view visible again on return, even after process hid it.
		if(mainView != null) {
			mainView.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// onCreate reads this flag to skip repeating the attempt event and the program refresh
		// after recreation.
		outState.putBoolean("wasSaved", true);
	}
	
}
