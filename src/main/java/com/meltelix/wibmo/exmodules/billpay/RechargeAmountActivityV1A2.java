/*
 * Hosts the recharge amount fragment and routes results from child screens back into it. onCreate
 * inflates the layout, finds the fragment by id and prefills it from the intent extras. It picks
 * input mode 1 for services starting with "rc" and mode 2 for any other service. onActivityResult
 * handles a contact pick (request 1), another screen's extras (201), the Wibmo SDK in-app payment
 * result, and the processing screen (202). Each payment result, successful or not, is packed into
 * a string map, logged through the fragment and passed with the operator id to
 * RechargeProcessActivity, whose own result is returned to this activity's caller.
 */
package com.meltelix.wibmo.exmodules.billpay;

import android.content.Intent;
import android.os.Bundle;

import com.meltelix.wibmo.core.android.base.WibmoNonLoggedinActivity;
import com.meltelix.wibmo.hdfc.R;
import com.meltelix.wibmo.sdk.WibmoSDK;
import com.meltelix.wibmo.sdk.inapp.pojo.WPayResponse;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class RechargeAmountActivityV1A2 extends WibmoNonLoggedinActivity {

	/**
	 * Operator id as text, recomputed from the fragment's selected operator each time a payment
	 * result arrives.
	 */
	private String operatorId;
	/**
	 * Set in onCreate. Every result handler dereferences it, so the layout must contain
	 * rechargeAmountFragment before any child result arrives.
	 */
	RechargeAmountFragment rechargeAmountFragment;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		doOnCreatePreChecks();

		setContentView(R.layout.activity_recharge_amount_v1a2);
		doOnCreatePostChecks();

		initCustomActionBar(true, false);
		rechargeAmountFragment= (RechargeAmountFragment) getSupportFragmentManager().findFragmentById(R.id.rechargeAmountFragment);
		Bundle rechargeBundle = getIntent().getExtras();
		if (rechargeBundle != null) {

			String service = rechargeBundle.getString("service");
			String amount = rechargeBundle.getString("amount");
			String mobileNumb=rechargeBundle.getString("action_data");
			// Prefill runs before the mode is set and even when service is absent. Amount or
			// number is null when the extras lack that key.
			rechargeAmountFragment.prefillFields(amount,mobileNumb);
			if(service != null){

				// Example: "rc-pre" or "rc-post" gives the recharge title and mode 1, and any
				// other non-null value gives the data card title and mode 2. A null service leaves
				// both unchanged.
				if(service.startsWith("rc")){
					setActionBarTitle(getString(R.string.label_recharge));
					rechargeAmountFragment.setInputMode(1);
				}else{
					setActionBarTitle(getString(R.string.label_data_card));
					rechargeAmountFragment.setInputMode(2);
				}

			}


		}

		doHouseKeeping();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK){
			// Request 1 is a contact pick: the contact is applied first, then prefill is called
			// with an empty amount and a null number.
			if(requestCode == 1) {
				rechargeAmountFragment.handleContactResult(data);
				rechargeAmountFragment.prefillFields("",null);
			}else if(requestCode == 201){
				rechargeAmountFragment.applyIntentExtras(data);
			}

			// This check is separate from the 1/201 branch, so an OK payment result also reaches
			// the request-code checks at the end of the method.
			if(requestCode == WibmoSDK.REQUEST_CODE_IAP_PAY) {

				StringBuilder resultStr = new StringBuilder();
				WPayResponse wPayResponse = WibmoSDK.processInAppResponseWPay(data);

				resultStr.append("resCode: " + wPayResponse.getResCode()).append("\n").
						append("resDesc: " + wPayResponse.getResDesc()).append("\n").
						append("wPayTxnId: " + wPayResponse.getWibmoTxnId()).append("\n").
						append("merAppData: " + wPayResponse.getMerAppData()).append("\n").
						append("merTxnId: " + wPayResponse.getMerTxnId()).append("\n").
						append("msgHash: " + wPayResponse.getMsgHash()).append("\n").
						append("dataPickUpCode: " + wPayResponse.getDataPickUpCode()).append("\n");


				// Seven keys, matching the initial capacity. Values come straight from the SDK
				// response and may be null here, and isAsyncRecharge is "1" in both the success
				// and failure paths.
				Map<String, String> rechargedata = new HashMap<>(7);
				rechargedata.put("resCode", wPayResponse.getResCode());
				rechargedata.put("resDesc", wPayResponse.getResDesc());
				rechargedata.put("msgHash", wPayResponse.getMsgHash());
				rechargedata.put("dataPickUpCode", wPayResponse.getDataPickUpCode());
				rechargedata.put("wibmoTxnId", wPayResponse.getWibmoTxnId());
				rechargedata.put("transactionReferenceNumber", wPayResponse.getMerTxnId());
				rechargedata.put("isAsyncRecharge", "1");
				// The boolean tells the fragment whether the payment came back with RESULT_OK; the
				// failure path below passes false.
				rechargeAmountFragment.logTransactionEvent(rechargedata,true);


				// show transaction processing screen
				Intent rechargeProcessIntent = new Intent(getActivity(), RechargeProcessActivity.class);
				// selectedOperator must be set by the time a payment result returns, or this
				// dereference throws.
				operatorId = String.valueOf(rechargeAmountFragment.selectedOperator.operatorId);
				if(operatorId != null) {
					rechargeProcessIntent.putExtra("operatorId", operatorId);
				}

				// HashMap is Serializable, so the cast holds and the map travels as a single
				// extra.
				rechargeProcessIntent.putExtra("rechargedata", (Serializable)rechargedata);
				// Request 202 marks the processing screen; its result is handled at the end of
				// this method.
				startActivityForResult(rechargeProcessIntent, 202);

			}

		}// if result ok
		else if (requestCode == WibmoSDK.REQUEST_CODE_IAP_PAY) {

			// Any non-OK result for the SDK request, including cancellation, still opens the
			// processing screen. rechargedata stays null if no data intent came back.
			Map<String, String> rechargedata = null;

			StringBuilder resultStr = new StringBuilder();
			if (data != null) {
				String retCode = data.getStringExtra("ResCode"); // There can be more keys like "wibmoPayInfo", etc.
				String retDesc = data.getStringExtra("ResDesc");

				WPayResponse wPayResponse = WibmoSDK.processInAppResponseWPay(data);

				resultStr.append("resCode: " + wPayResponse.getResCode()).append("\n").append("resDesc: " + wPayResponse.getResDesc()).append("\n");

				String wPayTxnId = wPayResponse.getWibmoTxnId();

				rechargedata = new HashMap<>(7);
				rechargedata.put("resCode", wPayResponse.getResCode());
				rechargedata.put("resDesc", wPayResponse.getResDesc());

				// Hash and pick-up code are added only when present, whereas the success path
				// stores them even when null.
				if(wPayResponse.getMsgHash()!=null) {
					rechargedata.put("msgHash", wPayResponse.getMsgHash());
				}
				if(wPayResponse.getDataPickUpCode()!=null) {
					rechargedata.put("dataPickUpCode", wPayResponse.getDataPickUpCode());
				}

				rechargedata.put("wibmoTxnId",wPayResponse.getWibmoTxnId());
				rechargedata.put("transactionReferenceNumber", wPayResponse.getMerTxnId());
				rechargedata.put("isAsyncRecharge", "1");

				resultStr.append("wPayTxnId: " + wPayTxnId).append("\n").append("merAppData: " + wPayResponse.getMerAppData()).append("\n").append("merTxnId: " + wPayResponse.getMerTxnId()).append("\n").append("msgHash: " + wPayResponse.getMsgHash()).append("\n").append("dataPickUpCode: " + wPayResponse.getDataPickUpCode()).append("\n");

				rechargeAmountFragment.logTransactionEvent(rechargedata,false);

			}
			// show transaction processing screen
			Intent rechargeProcessIntent = new Intent(activity, RechargeProcessActivity.class);
			operatorId = String.valueOf(rechargeAmountFragment.selectedOperator.operatorId);
			if (operatorId != null) {
				rechargeProcessIntent.putExtra("operatorId", operatorId);
			}
			rechargeProcessIntent.putExtra("rechargedata", (Serializable)rechargedata);
			startActivityForResult(rechargeProcessIntent, 202);

		}

		// Request 24673 with RESULT_OK starts the fragment's pay flow.
		if (requestCode == 24673 && resultCode == RESULT_OK) {
			rechargeAmountFragment.doPay();
		} else if (requestCode == 202) {
			// When the processing screen returns, its result code and data are forwarded unchanged
			// to whoever started this activity, and this screen closes.
			setResult(resultCode, data);
			finish();
		}
	}

}
