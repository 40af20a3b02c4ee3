/*
 * Takes a mobile recharge from submission to a final status screen. onCreate reads the recharge
 * map from the intent, then does one of three things: submits the recharge, resumes status polling
 * after a restore, or shows a failed state when no transaction reference is known. submitRecharge
 * runs the charge call off the main thread and, on success, starts fetchRechargeStatus. Each
 * status result goes to populateRechargeData, which fills in the details, sets indicators and
 * colours through updateStatusView, and then polls again, resubmits, stops or finishes. The fields
 * statusCheckInProgress, pollingDone, finishRequested and requestStartTime are shared across these
 * callbacks; they keep at most one status request in flight and bound polling to a one-minute
 * window. Analytics events are queued through logRechargeEvent at the charge, first-status,
 * final-status and abort points.
 */
package com.meltelix.wibmo.exmodules.billpay;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.meltelix.wibmo.backend.pojo.retail.billpay.RechargeResponse;
import com.meltelix.wibmo.backend.pojo.retail.billpay.RechargeStatusResponse;
import com.meltelix.wibmo.core.UserSession;
import com.meltelix.wibmo.core.android.UiUtils;
import com.meltelix.wibmo.core.android.base.WibmoLoggedinNonTopLevelActivity;
import com.meltelix.wibmo.core.android.service.WibmoEventService;
import com.meltelix.wibmo.core.android.util.image.ImageSetterPojo;
import com.meltelix.wibmo.core.pojo.WibmoEvent;
import com.meltelix.wibmo.hdfc.R;
import com.meltelix.wibmo.main.MyApplication;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class RechargeProcessActivity extends WibmoLoggedinNonTopLevelActivity
{
	/**
	 * Request map from the "rechargedata" extra. It is sent as-is to the recharge call and is also
	 * read for the transaction reference and payment id keys. Every logged event reads it.
	 */
	private HashMap<String, String> rechargeData;
	private String operatorId;
	private RechargeResponse rechargeResponse;
	private RechargeStatusResponse rechargeStatusResponse;
	private String operatorIconName;
	/**
	 * Taken from the intent map, then replaced by the server's reference after a successful
	 * charge, and kept across recreation by onSaveInstanceState. While it is null, onCreate shows
	 * the failed state and the retry buttons do not query status.
	 */
	String transactionRefNumber;
	@BindView(R.id.rc_status_btnOkay)
	Button btnOk;
	@BindView(R.id.mainLayout)
	LinearLayout mainLayout;
	@BindView(R.id.paymentIndicator)
	ImageView paymentIndicator;
	@BindView(R.id.authIndicator)
	ImageView authIndicator;
	@BindView(R.id.vrtclLnPayment)
	View viewVerticalLinePayment;
	@BindView(R.id.vrtclLnAuth)
	View viewVerticalLineAuth;
	@BindView(R.id.rechargeIndicator)
	ImageView rechargeIndicator;

	@BindView(R.id.rechargeStatusMessage)
	TextView rcRechargeStatusMessage;
	@BindView(R.id.processingLayout)
	FrameLayout processingLayout;
	/**
	 * Resolved once in onCreate and reused by every status paint below.
	 */
	private int successColor;
	private int failureColor;
	private int pendingColor;
	/**
	 * Stays true until the first status response has been logged, so the statusEventCode event is
	 * queued once per activity instance.
	 */
	private boolean firstStatusPending;
	@BindView(R.id.rc_txn_merchant_amount)
	TextView rcAmount;
	@BindView(R.id.rcStatusDate)
	TextView rcDate;
	@BindView(R.id.rcSubscriberID)
	TextView subscriberId;
	@BindView(R.id.operatorImg)
	ImageView rcOperatorImg;
	@BindView(R.id.rechargeStatusSwipeRefreshLayout)
	SwipeRefreshLayout swipeRefreshLayout;
	@BindView(R.id.swipeRefreshTxt)
	TextView swipeRefreshTxt;
	@BindView(R.id.rechargeStatusTxt)
	TextView rcStatus;
	@BindView(R.id.rechargeStatusTxnID)
	TextView rcOrderId;
	@BindView(R.id.rcOperatorDesc)
	TextView rcOperatorDesc;
	@BindView(R.id.rechargeStatusWibmoID)
	TextView rcTransactionId;
	@BindView(R.id.image_recharge_symbol)
	ImageView rcImageStatus;
	@BindView(R.id.image_payment_symbol)
	ImageView rcImagePayment;
	@BindView(R.id.image_auth_symbol)
	ImageView rcImageAuth;
	/**
	 * Set at each submitRecharge call. populateRechargeData compares the time elapsed since it
	 * with pollTimeoutMillis to decide how to keep polling. On restore it defaults to the current
	 * time when missing, which restarts the window.
	 */
	private long requestStartTime;
	private long lastPollTime;
	/**
	 * Built with the no-argument constructor, so it posts to the looper of the thread that creates
	 * the activity. onDestroy clears it so that no delayed poll runs after the activity is gone.
	 */
	private final Handler pollHandler = new Handler();
	/**
	 * 60 * 1000 = 60000 ms, so polling past one minute after submission takes the out-of-window
	 * branches in populateRechargeData.
	 */
	private final long pollTimeoutMillis=60*1000;
	/**
	 * Set in fetchRechargeStatus and cleared in both its onNext and onError. The refresh gesture,
	 * the retry buttons and the delayed poll check it, so they do not start a second status
	 * request while one is running.
	 */
	volatile boolean statusCheckInProgress =false;
	/**
	 * Once true, the refresh gesture, the retry buttons and delayed polls all stop fetching. It is
	 * set when the server's poll time is "0", on pendingCode, or after the second unresolved check
	 * past the timeout.
	 */
	boolean pollingDone=false;
	/**
	 * Appended to "Recharge_" to name queued events: charge result, first status, and final or
	 * timed-out status.
	 */
	private int chargeEventCode=3;
	private int statusEventCode=4;
	private int timeoutEventCode=5;
	/**
	 * Used in the event name in place of the numeric code whenever logRechargeEvent lands in its
	 * abort category (3).
	 */
	private String userAbortEventName="RECHARGE_USER_ABORT";
	/**
	 * Past the timeout, the first unresolved code triggers one extra immediate fetch and sets this
	 * flag. The next unresolved code is then shown as pending and polling stops.
	 */
	private boolean finishRequested;

	/**
	 * Response codes are compared as strings, using equals against the server's response code, in
	 * updateStatusView, populateRechargeData and logRechargeEvent.
	 */
	private String rejectedCode = "1005";
	private String successCode = "1003";
	private String pendingCode = "1004";
	private String insufficientFundsCode = "3002";
	private String operatorBusyCode = "3015";
	private String pendingRetryCode = "3016";
	private String userAbortCode = "0001";
	private String processingCode = "1001";
	private String completedCode = "1000";
	private String declinedCode = "1006";
	private String failedCode = "1002";
	private String refundedCode = "1007";
	private String reversedCode = "1008";
	private String retryCode = "1009";
	private String cancelledCode = "1010";
	private String invalidCode = "1011";
	private String expiredCode = "1012";
	private String blockedCode = "1013";
	private String lockedCode = "1014";
	private String limitCode = "1015";
	private String suspendedCode = "1016";
	private String unavailableCode = "1017";
	private String unsupportedCode = "1018";
	private String closedCode = "1019";
	private String processedCode = "1020";
	private String queuedCode = "1021";
	private String hostFailureCode = "1022";
	private String settledCode = "1023";
	private String timeoutCode = "1024";
	private String duplicateCode = "1025";
	private String reversalCode = "1026";
	private String awaitingCode = "1027";
	private String unknownCode = "1028";
	private String invalidTxnCode = "1100";
	private String ineligibleCode = "1101";

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		doOnCreatePreChecks();

		setContentView(R.layout.activity_recharge_process);

		// read all parameters
		if(this.getIntent().getExtras() != null) {
			// The extra must be a HashMap; the cast does not check its key and value types. A
			// missing extra leaves rechargeData null.
			rechargeData = (HashMap<String, String>)this.getIntent()
					.getSerializableExtra("rechargedata");
			operatorId = this.getIntent().getStringExtra("operatorId");
			if (rechargeData!=null)
			{
				transactionRefNumber=rechargeData.get("transactionReferenceNumber");
			}
			// Appended to the operator icon URL below to fetch the logo into rcOperatorImg.
			operatorIconName = operatorId + ".png";
		}

		// Reset on every creation; a restored instance starts with no request in flight and logs
		// its first status again.
		statusCheckInProgress =false;
		firstStatusPending=true;
		doOnCreatePostChecks();

		initCustomActionBar(false, true);
		// Binding must happen before any bound view is touched; every view field used below is
		// null until this call.
		ButterKnife.bind(this);
		successColor=ContextCompat.getColor(getApplicationContext(), R.color.rc_success);
		failureColor=ContextCompat.getColor(getApplicationContext(), R.color.rc_failure);
		pendingColor=ContextCompat.getColor(getApplicationContext(), R.color.rc_pending);
		/* ACTIONS on load/init */
		showAuthIndicator();
		final ImageSetterPojo imageSetterPojo = new ImageSetterPojo();
		imageSetterPojo.view = rcOperatorImg;
		imageSetterPojo.setModifyImageSize(true);
		MyApplication.imageLoader.fetchImage(getActivity().getString(R.string.operator_icon_url)
				+ operatorIconName, imageSetterPojo);
		UiUtils.styleButton(activity,btnOk);
		// Hides the details and the OK button behind the processing frame until the first charge
		// or status response arrives.
		showProcessingLayout(true);

		swipeRefreshLayout.setColorSchemeResources(com.telrovan.R.color.logo_color_blue, com.telrovan.R.color.logo_color_green, com.telrovan.R.color.logo_color_orange);

		// Pulling fetches status only when nothing is in flight and polling is not finished.
		// Otherwise the gesture is disabled and its spinner stopped, so once polling is done the
		// pull no longer works.
		swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				if (!statusCheckInProgress && !pollingDone)
				{
					fetchRechargeStatus(activity);
				}
				else
				{
					swipeRefreshLayout.setEnabled(false);
					swipeRefreshLayout.setRefreshing(false);
				}

			}
		});
		doHouseKeeping();

		// A saved reference takes precedence over the one from the intent map. The saved start
		// time keeps the original one-minute window.
		if (savedInstanceState != null)
		{
			transactionRefNumber = savedInstanceState.getString("transactionRefNumber", transactionRefNumber);
			requestStartTime = savedInstanceState.getLong("requestStartTime", System.currentTimeMillis());
		}

		// No reference means nothing can be queried, so the failed state is shown. After
		// recreation only the status is polled, which keeps a rotation from charging a second
		// time. A fresh start submits the charge.
		if (transactionRefNumber==null)
		{
			showProcessingLayout(false);
			showFailedState();

		}
		else if (savedInstanceState != null)
		{
			fetchRechargeStatus(getActivity());
		}
		else
		{
			submitRecharge(getActivity(), rechargeData);
		}

	}

	/**
	 * Switches between the processing frame and the details plus OK button, so exactly one of the
	 * two is visible.
	 */
	private void showProcessingLayout(boolean enable)
	{
		if (enable)
		{
			mainLayout.setVisibility(View.GONE);
			btnOk.setVisibility(View.GONE);
			processingLayout.setVisibility(View.VISIBLE);

		}
		else
		{
			mainLayout.setVisibility(View.VISIBLE);
			btnOk.setVisibility(View.VISIBLE);
			processingLayout.setVisibility(View.GONE);
		}
	}
	/**
	 * Prefers smoothProgressBar and falls back to smoothprogressbarParent, hiding whichever is not
	 * used. When both are null it only sets useDialogForWait, because neither branch has a bar to
	 * show.
	 */
	@Override
	public void showWait(boolean enable){
		if(smoothprogressbarParent == null && smoothProgressBar == null)
			useDialogForWait = true;
		if(enable){
			// show:
			if (smoothProgressBar!=null)
			{
				smoothProgressBar.setVisibility(View.VISIBLE);
				smoothProgressBar.progressiveStart();
				if (smoothprogressbarParent!=null)
				{
					smoothprogressbarParent.setVisibility(View.GONE);
				}
			}
			else if(smoothprogressbarParent != null) {
				smoothprogressbarParent.setVisibility(View.VISIBLE);
				smoothprogressbarParent.progressiveStart();
				if (smoothProgressBar!=null)
				{
					smoothProgressBar.setVisibility(View.INVISIBLE);
				}
			}
		}else{
			// hide:
			if (smoothProgressBar!=null)
			{
				smoothProgressBar.progressiveStop();
				smoothProgressBar.setVisibility(View.INVISIBLE);
				if (smoothprogressbarParent!=null)
				{
					smoothprogressbarParent.setVisibility(View.GONE);
				}

			}
			else if(smoothprogressbarParent != null) {
				smoothprogressbarParent.progressiveStop();
				smoothprogressbarParent.setVisibility(View.GONE);
				if (smoothProgressBar!=null)
				{
					smoothProgressBar.setVisibility(View.INVISIBLE);
				}

			}
		}
	}
	@OnClick(R.id.rc_status_btnOkay)
	public void submit(View v){
		activity.setResult(Activity.RESULT_OK);
		activity.finish();
	}
	/**
	 * Runs BillPayRequests.recharge on an IO thread and stores the result in rechargeResponse. The
	 * emitted Boolean only signals the main-thread observer. Resetting requestStartTime here means
	 * a resubmit on completedCode opens a fresh one-minute polling window.
	 */
	private void submitRecharge(final Context activity, final Map<String, String> data){
		requestStartTime=System.currentTimeMillis();
		Observable<Object> obs = Observable.create(new Observable.OnSubscribe<Object>() {
			@Override
			public void call(Subscriber<? super Object> subscriber) {
				// onCompleted runs in finally after either onNext or onError. The observer's
				// onCompleted is empty, so only those two callbacks matter.
				try{
					rechargeResponse = BillPayRequests.recharge(activity, data);
					subscriber.onNext(new Boolean(true));
				}catch(Throwable e){
					subscriber.onError(e);
				}finally{
					subscriber.onCompleted();
				}
			}});
		showWait(true);
		Subscription subscription = obs.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Observer<Object>() {
					@Override
					public void onCompleted() {

					}

					// Shows a non-cancellable dialog. "Try again" queries status for an existing
					// reference rather than charging again. "Cancel" finishes with result code
					// "051".
					@Override
					public void onError(final Throwable e) {
						showWait(false);
						UiUtils.handleError(RechargeProcessActivity.this, e, true);
						String message = getString(com.telrovan.R.string.msg_internet_issue);
						AlertDialog.Builder builder = new AlertDialog.Builder(RechargeProcessActivity.this.activity);
						builder.setMessage(message).setCancelable(false).setPositiveButton(RechargeProcessActivity.this.activity.getString(com.telrovan.R.string.label_try_again), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// With a null reference, or a request already running, the button
								// press only closes the dialog.
								if(!statusCheckInProgress && !pollingDone  && transactionRefNumber!= null )
									fetchRechargeStatus(RechargeProcessActivity.this.activity);
							}
						}).setNegativeButton(RechargeProcessActivity.this.activity.getString(com.telrovan.R.string.label_cancel), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if(dialog != null){
									try{
										dialog.dismiss();
									}
									catch (IllegalArgumentException ex)
									{
										// dialog is no longer attached; nothing to dismiss
									}
								}
								finishWithResult("051","rc retry failed with error.. "+e.toString());

							}

						});
						Dialog dialog = builder.create();

						// If the dialog cannot be shown, the activity finishes with the same
						// result the cancel button would give.
						try{
							dialog.show();
						}catch(Throwable t){
							finishWithResult("051","rc retry failed with error.. "+e.toString());

						}

					}

					@Override
					public void onNext(Object s) {

						showProcessingLayout(false);
						// Updated before polling starts so that fetchRechargeStatus and
						// onSaveInstanceState use the server's reference.
						transactionRefNumber = rechargeResponse.getTransactionReferenceNumber();
						if (Integer.parseInt(rechargeResponse.getTimeToPollRechargeStatusAPIInSeconds()) <= 0)
						{
							showWait(false);
							showFailedState();
						}
						else
						{
							showTransactionDetails();
							rcImageAuth.setColorFilter(successColor);
							rcImagePayment.setColorFilter(successColor);
							rcRechargeStatusMessage.setTextColor(pendingColor);
							rcStatus.setText(getString(R.string.label_pending));
							rcStatus.setTextColor(pendingColor);
							viewVerticalLineAuth.setBackgroundColor(successColor);
							showPaymentIndicator();
							fetchRechargeStatus(activity);
						}

					}
				});
		compositeSubscription.add(subscription);
	}
	@Override
	protected void onResume() {
		// The orientation stays locked while the screen is in the foreground and is released on
		// pause.
		UiUtils.lockOrientation(activity);
		super.onResume();
	}
	@Override
	protected void onPause() {
		UiUtils.resetOrientation(activity);
		super.onPause();
	}
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("transactionRefNumber", transactionRefNumber);
		outState.putLong("requestStartTime", requestStartTime);
	}
	@Override
	protected void onDestroy() {
		pollHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
	/**
	 * Queries rechargeStatus2 for the current reference on an IO thread. The in-progress flag is
	 * set before subscribing so that overlapping triggers skip, and it is cleared in both onNext
	 * and onError.
	 */
	private void fetchRechargeStatus(final Context activity){
		Observable<Object> obs = Observable.create(new Observable.OnSubscribe<Object>() {
			@Override
			public void call(Subscriber<? super Object> subscriber) {
				try{
					rechargeStatusResponse = BillPayRequests.rechargeStatus2(activity,transactionRefNumber);
					subscriber.onNext(new Boolean(true));
				}catch(Throwable e){
					subscriber.onError(e);
				}finally{
					subscriber.onCompleted();
				}
			}});
		showWait(true);
		statusCheckInProgress =true;
		swipeRefreshLayout.setRefreshing(true);
		// Locks the orientation for the request as well; onPause resets it.
		UiUtils.lockOrientation(this);

		Subscription subscription = obs.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Observer<Object>() {
					@Override
					public void onCompleted() {

					}

					@Override
					public void onError(final Throwable e) {
						showWait(false);
						swipeRefreshLayout.setRefreshing(false);
						statusCheckInProgress =false;
						UiUtils.handleError(RechargeProcessActivity.this, e, true);
						String message = getString(com.telrovan.R.string.msg_internet_issue);
						AlertDialog.Builder builder = new AlertDialog.Builder(RechargeProcessActivity.this.activity);
						builder.setMessage(message).setCancelable(false).setPositiveButton(RechargeProcessActivity.this.activity.getString(com.telrovan.R.string.label_try_again), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if(!statusCheckInProgress && !pollingDone  && transactionRefNumber!= null )
									fetchRechargeStatus(RechargeProcessActivity.this.activity);
							}
						}).setNegativeButton(RechargeProcessActivity.this.activity.getString(com.telrovan.R.string.label_cancel), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if(dialog != null){
									try{
										dialog.dismiss();
									}
									catch (IllegalArgumentException ex)
									{
										// dialog is no longer attached; nothing to dismiss
									}
								}
								finishWithResult("051","rc retry failed with error.. "+e.toString());

							}

						});
						Dialog dialog = builder.create();

						try{
							dialog.show();
						}catch(Throwable t){
							finishWithResult("051","rc retry failed with error.. "+e.toString());

						}

					}

					@Override
					public void onNext(Object s) {
						// The progress bar is hidden only when the server says to stop polling
						// (poll time "0"); otherwise it stays on between polls.
						if (Integer.parseInt(rechargeStatusResponse.getTimeToPollRechargeStatusAPIInSeconds()) == 0)
						{
							showWait(false);
						}
						showProcessingLayout(false);
						swipeRefreshLayout.setRefreshing(false);
						// Cleared before populateRechargeData because that method may start
						// another fetch right away.
						statusCheckInProgress =false;
						populateRechargeData(RechargeProcessActivity.this);


					}
				});
		compositeSubscription.add(subscription);
	}
	/**
	 * Paints every step line and icon in the failure colour and disables the refresh gesture.
	 * Transaction details are filled in only when a reference exists.
	 */
	private void showFailedState()
	{
		if (transactionRefNumber!=null)
		{
			showTransactionDetails();
		}
		rcRechargeStatusMessage.setTextColor(failureColor);
		rcStatus.setText(getString(R.string.label_failed));
		rcStatus.setTextColor(failureColor);
		viewVerticalLinePayment.setBackgroundColor(failureColor);
		viewVerticalLineAuth.setBackgroundColor(failureColor);
		rcImageStatus.setColorFilter(failureColor);
		rcImagePayment.setColorFilter(failureColor);
		rcImageAuth.setColorFilter(failureColor);
		swipeRefreshTxt.setVisibility(View.GONE);
		swipeRefreshLayout.setEnabled(false);
		showAuthIndicator();




	}
	/**
	 * Fills the details from rechargeResponse and logs the charge event. Any exception, such as a
	 * null response or map, is swallowed; the fields stay as they were and the event is skipped.
	 */
	private void showTransactionDetails()
	{
		try
		{

			rcTransactionId.setText(String.format(getString(R.string.rc_txn_id), getString(R.string.label_transaction_id)
					, rechargeResponse.getTransactionReferenceNumber()));
			rcOrderId.setText(String.format(getString(R.string.rc_order_id), getString(R.string.label_payment_id)
					, rechargeData.get("wibmoTxnId")));
			subscriberId.setText(
					rechargeResponse.getSubscriberId());
			// The date shown is the device time at display, not a value from the response.
			rcDate.setText(UiUtils.formatDate(new Date()));
			rcOperatorDesc.setText(
					rechargeResponse.getOperatorName());
			rcAmount.setText(String.format(getString(R.string.rc_rcAmount), getString(R.string.currency_rs_symbol)
					, rechargeResponse.getRechargeAmount()));
			rcRechargeStatusMessage.setText(rechargeResponse.getResponseMessage());
			logRechargeEvent(rechargeResponse.getResponseCode(),false,chargeEventCode,false);
		}
		catch (Exception e)
		{
			// missing details are left blank
		}
	}
	/**
	 * Renders a status response and then decides the next step. The details block tolerates
	 * failures, but the status evaluation below it does not, so rechargeStatusResponse must be
	 * non-null.
	 */
	private void populateRechargeData(final Context context)
	{
		try
		{
			rcTransactionId.setText(String.format(getString(R.string.rc_txn_id), getString(R.string.label_transaction_id)
					, rechargeStatusResponse.getTransactionReferenceNumber()));
			rcOrderId.setText(String.format(getString(R.string.rc_order_id), getString(R.string.label_payment_id)
					, rechargeData.get("wibmoTxnId")));
			subscriberId.setText(
					rechargeStatusResponse.getSubscriberId());
			rcDate.setText(UiUtils.formatDate(new Date()));
			rcOperatorDesc.setText(
					rechargeStatusResponse.getOperatorName());
			rcAmount.setText(String.format(getString(R.string.rc_rcAmount), getString(R.string.currency_rs_symbol)
					, rechargeStatusResponse.getRechargeAmount()));
			rcRechargeStatusMessage.setText(
					rechargeStatusResponse.getResponseMessage());
		}
		catch (Exception e)
		{
			// missing details are left blank
		}

		// Runs even if filling in the details failed, so the indicators always reflect the latest
		// code.
		final String rechargeStatus =rechargeStatusResponse.getResponseCode();
		updateStatusView(rechargeStatus);

		if (firstStatusPending)
		{
			logRechargeEvent(rechargeStatus,true,statusEventCode,false);
			firstStatusPending=false;
		}

		//evaluate the recharge status
		String responseCode= rechargeStatusResponse.getResponseCode();
		String pollTiming=rechargeStatusResponse.getTimeToPollRechargeStatusAPIInSeconds();

		lastPollTime=System.currentTimeMillis();
		long pollElapsedMillis=lastPollTime-requestStartTime;
		// Worked through: poll time "0" ends polling. Inside the window, completedCode resubmits,
		// pendingCode stops with an alert, and any other code schedules a fetch. Past the window,
		// completedCode resubmits, pendingCode stops, invalidTxnCode finishes with "051", and any
		// other code gets one extra immediate fetch before being shown as pending.
		if (pollTiming.equals("0"))
		{
			pollingDone=true;
		}
		else if (pollElapsedMillis<pollTimeoutMillis)
		{
			if (responseCode.equals(completedCode))
			{
				submitRecharge(context,rechargeData);
			}
			else if (responseCode.equals(pendingCode))
			{
				updateStatusView(responseCode);
				pollingDone=true;
				UiUtils.showAlert(activity, getString(R.string.rc_awaiting_status_message));
			} else
			{
				pollingDone=false;
				// Seconds converted to milliseconds: a poll time of "5" schedules the next fetch
				// after 5000 ms.
				final int pollDelayMs= Integer.parseInt(rechargeStatusResponse.getTimeToPollRechargeStatusAPIInSeconds())*1000;
				if(pollDelayMs == 0){
					//do nothing
				}else{
					// post delayed on handler:
					pollHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							// The flags are checked again when the poll runs, because a pull or a
							// retry may have started a fetch, or polling may have ended, during
							// the delay.
							if(!statusCheckInProgress && !pollingDone)
								fetchRechargeStatus(context);
						}
					}, pollDelayMs);

				}

			}
		}

		else if (responseCode.equals(completedCode))
		{
			submitRecharge(context,rechargeData);

		}
		else if (responseCode.equals(pendingCode))
		{
			UiUtils.showAlert(activity,
					getString(R.string.rc_awaiting_status_message));
			updateStatusView(responseCode);
			pollingDone=true;
		}
		else if(responseCode.equals(invalidTxnCode))
		{
			UiUtils.showAlert(activity, getString(R.string.rc_error_message));
			finishWithResult("051","rc retry failed with invalid transaction ref number... ");
		} else
		{
			// The immediate fetch here needs statusCheckInProgress to be false, which onNext
			// guarantees before calling this method.
			if (!finishRequested)
			{
				fetchRechargeStatus(activity);
				finishRequested=true;
			}
			else
			{
				updateStatusView(pendingCode);
				pollingDone=true;
				showWait(false);
				UiUtils.showAlert(activity, getString(R.string.rc_awaiting_status_message));

			}


		}
		// The pull-to-refresh hint stays visible only while further polling is possible.
		if (pollingDone)
		{
			swipeRefreshTxt.setVisibility(View.GONE);
		}
		else
		{
			swipeRefreshTxt.setVisibility(View.VISIBLE);
		}

	}
	/**
	 * Works in two stages. First it picks the visible indicator by code group; codes outside every
	 * listed group leave it unchanged. Then it paints the auth and payment steps as successful.
	 * With a poll time of 0 it sets the final label and colours for the success, failure and
	 * pending groups and logs the final event; while polling continues, only pendingCode repaints.
	 */
	private void updateStatusView(String responseCode)
	{
		// The custom message is used for success and pending texts; failures show
		// getResponseMessage instead.
		final String rechargeStatusMessage = rechargeStatusResponse.getCustomResponseMessage();
		if (responseCode.equals(successCode) || responseCode.equals(processingCode) || responseCode.equals(settledCode))
		{
			if(!responseCode.equals(successCode))
			{
				if(responseCode.equals(processingCode))
					showPaymentIndicator();
				else
					showAuthIndicator();
			}
			else
			{
				showRechargeIndicator();
			}
		}
		else if ((!(responseCode.equals(pendingCode) || responseCode.equals(retryCode) || responseCode.equals(hostFailureCode) || responseCode.equals(cancelledCode) || responseCode.equals(completedCode) || responseCode.equals(reversalCode))))
		{
			if(responseCode.equals(rejectedCode) || responseCode.equals(insufficientFundsCode) || responseCode.equals(operatorBusyCode) || responseCode.equals(failedCode)
					|| responseCode.equals(refundedCode) || responseCode.equals(declinedCode) || responseCode.equals(refundedCode) || responseCode.equals(invalidCode)
					|| responseCode.equals(expiredCode) || responseCode.equals(blockedCode) || responseCode.equals(lockedCode) || responseCode.equals(limitCode) || responseCode.equals(suspendedCode)
					|| responseCode.equals(unavailableCode)|| responseCode.equals(unsupportedCode)|| responseCode.equals(closedCode)|| responseCode.equals(processedCode) || responseCode.equals(duplicateCode)  || responseCode.equals(reversedCode) || responseCode.equals(timeoutCode))
			{
				if(responseCode.equals(timeoutCode))
				{
					showAuthIndicator();
				}
				else if(responseCode.equals(duplicateCode) || responseCode.equals(reversedCode))
				{
					showPaymentIndicator();
				}
				else
				{
					showRechargeIndicator();
				}
			}

		}
		else
		{
			if(responseCode.equals(completedCode) || responseCode.equals(reversalCode))
			{
				showAuthIndicator();
			}
			else if(responseCode.equals(cancelledCode))
			{
				showPaymentIndicator();
			}
			else
				showRechargeIndicator();

		}
		// Applied on every call regardless of the code, after the indicator has been chosen.
		rcImageAuth.setColorFilter(successColor);
		rcImagePayment.setColorFilter(successColor);
		viewVerticalLineAuth.setBackgroundColor(successColor);
		if (Integer.parseInt(rechargeStatusResponse.getTimeToPollRechargeStatusAPIInSeconds()) == 0)
		{

			if (responseCode.equals(successCode))
			{
				rcStatus.setText(getString(R.string.label_success));
				rcStatus.setTextColor(successColor);
				rcImageStatus.setColorFilter(successColor);
				viewVerticalLinePayment.setBackgroundColor(successColor);
				rcRechargeStatusMessage.setText(rechargeStatusMessage);
				rcRechargeStatusMessage.setTextColor(successColor);
				showRechargeIndicator();
			}
			else if (responseCode.equals(rejectedCode)|| responseCode.equals(insufficientFundsCode) || responseCode.equals(failedCode))
			{
				rcStatus.setText(getString(R.string.label_failed));
				rcStatus.setTextColor(failureColor);
				viewVerticalLinePayment.setBackgroundColor(failureColor);
				rcImageStatus.setColorFilter(failureColor);
				rcRechargeStatusMessage.setText(rechargeStatusResponse.getResponseMessage());
				rcRechargeStatusMessage.setTextColor(failureColor);
				showRechargeIndicator();

			}
			else if (responseCode.equals(pendingCode) || responseCode.equals(pendingRetryCode))
			{
				rcStatus.setText(getString(R.string.label_pending));
				viewVerticalLinePayment.setBackgroundColor(pendingColor);
				rcImageStatus.setColorFilter(pendingColor);
				rcStatus.setTextColor(pendingColor);
				rcRechargeStatusMessage.setText(rechargeStatusMessage);
				rcRechargeStatusMessage.setTextColor(pendingColor);
				showPaymentIndicator();
			}
			// Logged for any code once the poll time is 0, including codes that none of the colour
			// branches above paint.
			logRechargeEvent(responseCode,true,timeoutEventCode,false);

		}
		else
		{
			if (responseCode.equals(pendingCode))
			{
				rcStatus.setText(getString(R.string.label_pending));
				viewVerticalLinePayment.setBackgroundColor(pendingColor);
				rcImageStatus.setColorFilter(pendingColor);
				rcStatus.setTextColor(pendingColor);
				rcRechargeStatusMessage.setText(rechargeStatusMessage);
				rcRechargeStatusMessage.setTextColor(pendingColor);
				showPaymentIndicator();
				logRechargeEvent(pendingCode,true,timeoutEventCode,false);

			}
		}

	}
	/**
	 * Maps the code to a category: 0 success, 1 failure, 2 pending, 3 abort. isChargeStatus
	 * chooses whether amount and details come from the status response or the charge response. For
	 * example, successCode with isChargeStatus true and statusEventCode gives "Pass" queued as
	 * "Recharge_4".
	 */
	private void logRechargeEvent(String responseCode, boolean isChargeStatus, int eventCode, boolean finishRequested)
	{
		// 0 = success, 1 = failure, 2 = pending, 3 = user abort
		int responseCodeLog;
		final WibmoEvent wibmoEvent = new WibmoEvent();
		final Map<String, Object> additionalData = new HashMap<>(5);

		// The abort path reads neither response object, so finishWithResult can use it when both
		// are null.
		if(responseCode.equals(userAbortCode))
		{
			wibmoEvent.setEventType(WibmoEvent.TYPE_TXN);
			additionalData.put("EventDesc", "User Abort-Recharge");
			wibmoEvent.setStatus("Abort");
			responseCodeLog = 3;
			additionalData.put("operatorId", operatorId);
			if (rechargeData!=null)
			{
				additionalData.put("txnRefNumber", rechargeData.get("transactionReferenceNumber"));
			}

		}

		else
		{
			wibmoEvent.setEventType(WibmoEvent.TYPE_TXN);
			// This parameter shadows the field of the same name. Only finishWithResult passes
			// true, which forces category 3 for any code.
			if (finishRequested)
			{
				responseCodeLog = 3;
			}
			else
			{
				// pendingRetryCode counts as success here, although updateStatusView paints it as
				// pending.
				if (responseCode.equals(successCode) || responseCode.equals(pendingRetryCode))
				{
					responseCodeLog = 0;
				}
				else if (responseCode.equals(insufficientFundsCode) || responseCode.equals(rejectedCode) || responseCode.equals(failedCode))
				{
					responseCodeLog = 1;
				}
				else
				{
					responseCodeLog = 2;
				}
			}
			if (isChargeStatus)
			{
				// The status branch needs rechargeStatusResponse to be non-null.
				wibmoEvent.setFormattedAmount(UserSession.getCurrencyAlfCode()+" "+rechargeStatusResponse.getRechargeAmount());
				if (responseCodeLog == 0)
				{
					additionalData.put("EventDesc", "Recharge Status Success");
					wibmoEvent.setStatus("Pass");
				}
				else if (responseCodeLog == 1)
				{
					wibmoEvent.setStatus("Failed");
					additionalData.put("EventDesc", "Recharge Status Failure");
				}
				else if (responseCodeLog == 3)
				{
					wibmoEvent.setStatus("Failed");
					additionalData.put("EventDesc", "User-Abort Recharge Status");
				}
				else
				{
					wibmoEvent.setStatus("Attempt");
					additionalData.put("EventDesc", "Recharge Status Pending");
				}

				additionalData.put("subscriberId", rechargeStatusResponse.getSubscriberId());
				additionalData.put("operatorName", rechargeStatusResponse.getOperatorName());
				additionalData.put("txnRefNumber", rechargeStatusResponse.getTransactionReferenceNumber());
				additionalData.put("responseMessage", rechargeStatusResponse.getResponseMessage());

			}
			else
			{
				if (responseCodeLog == 0)
				{
					wibmoEvent.setStatus("Pass");
					additionalData.put("EventDesc", "Charge Success");
				}
				else if (responseCodeLog == 3)
				{
					wibmoEvent.setStatus("Failed");
					additionalData.put("EventDesc", "User-Abort Charge");
				}
				else
				{
					wibmoEvent.setStatus("Failed");
					additionalData.put("EventDesc", "Charge Failure");
				}
				// The charge branch needs rechargeResponse to be non-null.
				wibmoEvent.setFormattedAmount(UserSession.getCurrencyAlfCode()+" "+rechargeResponse.getRechargeAmount());
				additionalData.put("subscriberId", rechargeResponse.getSubscriberId());
				additionalData.put("operatorName", rechargeResponse.getOperatorName());
				additionalData.put("txnRefNumber", rechargeResponse.getTransactionReferenceNumber());
				additionalData.put("responseMessage", rechargeResponse.getResponseMessage());
			}

		}

		wibmoEvent.setDateTime(new Date());
		wibmoEvent.setTxnId(rechargeData.get("wibmoTxnId"));
		wibmoEvent.setExtraData(additionalData);
		// Category 3 events are named with the abort suffix; all others use the numeric event code
		// passed in.
		if (responseCodeLog == 3)
		{
			WibmoEventService.enqueueEvent(getApplicationContext(),
					"Recharge_" + userAbortEventName, wibmoEvent);
		}
		else
		{
			WibmoEventService.enqueueEvent(getApplicationContext(),
					"Recharge_" + eventCode, wibmoEvent);
		}

	}
	/**
	 * Exactly one of the three step indicators is visible after each of these helpers runs.
	 */
	private void showRechargeIndicator()
	{
		authIndicator.setVisibility(View.GONE);
		paymentIndicator.setVisibility(View.GONE);
		rechargeIndicator.setVisibility(View.VISIBLE);
	}
	private void showPaymentIndicator()
	{
		authIndicator.setVisibility(View.GONE);
		paymentIndicator.setVisibility(View.VISIBLE);
		rechargeIndicator.setVisibility(View.GONE);
	}
	private void showAuthIndicator()
	{
		authIndicator.setVisibility(View.VISIBLE);
		paymentIndicator.setVisibility(View.GONE);
		rechargeIndicator.setVisibility(View.GONE);
	}
	/**
	 * Logs an abort-category event from the newest response available, preferring status over
	 * charge. It then returns RESULT_CANCELED with ResCode and a description prefixed with "Rc
	 * failed - ".
	 */
	private void finishWithResult(String resCode,String resDesc)
	{
		if (rechargeStatusResponse != null)
		{
			logRechargeEvent(rechargeStatusResponse.getResponseCode(),true,statusEventCode,true);
		}
		else if (rechargeResponse != null)
		{
			logRechargeEvent(rechargeResponse.getResponseCode(),false,chargeEventCode,true);
		}
		else
		{
			// With neither response available, userAbortCode sends logging down its response-free
			// path.
			logRechargeEvent(userAbortCode,true,chargeEventCode,true);
		}
		Intent intent = new Intent();
		intent.putExtra("ResCode", resCode);
		intent.putExtra("ResDesc","Rc failed - "+resDesc);
		setResult(Activity.RESULT_CANCELED, intent);
		finish();
		return ;
	}
}
