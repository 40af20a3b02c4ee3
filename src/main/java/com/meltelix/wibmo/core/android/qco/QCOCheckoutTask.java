/*
 * Does the same QR-URL checkout lookup with AsyncTask. onPreExecute locks the orientation and
 * shows the wait view, doInBackground fetches and parses on a worker thread, and onPostExecute
 * either opens the quick-checkout screen or shows a long toast. The worker records its outcome in
 * hasError, errorMessage and checkoutReq for onPostExecute to read; the String result is always
 * empty and is not used.
 */
package com.meltelix.wibmo.core.android.qco;

import android.app.Activity;
import android.os.AsyncTask;

import com.meltelix.wibmo.core.QrUrlClient;
import com.meltelix.wibmo.core.ServiceApiClient;
import com.meltelix.wibmo.core.WibmoException;
import com.meltelix.wibmo.core.android.UiUtils;
import com.meltelix.wibmo.core.android.WaitView;
import com.meltelix.wibmo.hdfc.R;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

public final class QCOCheckoutTask extends AsyncTask<String, Integer, String> {
	private Activity activity;

	private boolean hasError = false;
	private boolean finishOnDone;		
	private String errorMessage = null;
			
	private QCOCheckoutReq checkoutReq;
	private WaitView waitHost;
	

	public QCOCheckoutTask(Activity activity) {
		this.activity = activity;
		// The wait view is driven only when the activity implements WaitView; otherwise every
		// waitHost call is skipped.
		if (activity instanceof WaitView) {
			this.waitHost = (WaitView) activity;
		}		
	}

	@Override
	protected final void onPostExecute(String result) {
		if (waitHost != null) { waitHost.showWait(false); }
		try {
			if (hasError) {
				UiUtils.showLongToast(activity, errorMessage);
			} else {
				UiUtils.openQcoHome(activity, checkoutReq);				
			}
		} finally {
			if (waitHost != null) { waitHost.showWait(false); }

			UiUtils.resetOrientation(activity);
			if (finishOnDone) {
				activity.finish();
			}
		}
	}

	@Override
	protected final void onPreExecute() {
		UiUtils.lockOrientation(activity);
		if (waitHost != null) { waitHost.showWait(true); }
	}
	
	@Override
	protected final String doInBackground(String... params) {
		return loadCheckout(params);
	}
	
	private String loadCheckout(final String... params) {
		try {
			final Gson gson = ServiceApiClient.getGson();
			JsonObject resOBj = QrUrlClient.fetchQrUrlDetails(activity, params[0]);
			String action = gson.fromJson(resOBj.get("urlAction"), String.class);
			if (action.equals("checkout")) {
				checkoutReq = QCOCheckoutApi.parseCheckoutReq(resOBj);
				if (checkoutReq == null) {
					hasError = true;
					errorMessage = activity.getString(R.string.error_processing_server_reply);
				}

			} else {
				hasError = true;
				errorMessage = activity.getString(R.string.error_unkn_qr_code);
			}
		} catch (WibmoException e) {
			hasError = true;
			errorMessage = e.getMessage();
		} catch (Exception e) {
			hasError = true;
			errorMessage = activity.getString(com.telrovan.R.string.error_generic_try_after_st);
		}
		return "";
	}	
}
