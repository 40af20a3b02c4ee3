/*
 * Starts a mobile recharge in the shell activity's web view by POSTing URL-encoded form data to
 * the configured service URL. postInWebView reads service, amount, operator and recharge type from
 * the intent extras, encodes them into the shared postData buffer and posts it. If the extras
 * exist but lack a service, or building the body throws, the activity finishes without loading
 * anything.
 */
package com.meltelix.wibmo.exmodules.billpay;

import android.os.Bundle;

import com.bugsnag.android.Bugsnag;
import com.meltelix.wibmo.core.UserSession;
import com.meltelix.wibmo.exmodules.billpay.pojo.Operator;
import com.meltelix.wibmo.hdfc.R;
import com.meltelix.wibmo.sdk.shell.GenericIAPShellActivity;

import java.net.URLEncoder;

public class RechargeAmountShellActivity extends GenericIAPShellActivity {

	/**
	 * Used as-is when the intent has no extras. amount is then null, so encoding it throws and the
	 * catch below finishes the activity.
	 */
	private String service = "rc";
	private String amount;
	private Operator operator;
	private String operatorRcType;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.activity = this;
		setActionBarTitle(getString(R.string.menu_billpayment));
	}

	@Override
	public void postInWebView() {
		Bundle rechargeBundle = getIntent().getExtras();
		if (rechargeBundle != null) {
			String serviceExtra = rechargeBundle.getString("service");
			if (serviceExtra == null) {
				finish();
				return;
			}

			service = serviceExtra;
			amount = rechargeBundle.getString("amount");

			operator = (Operator) rechargeBundle.getSerializable("operator");

			operatorRcType = rechargeBundle.getString("operatorRcType");
		}

		try {

			// Each field is appended as key=value&, so the body ends with a trailing '&'.
			postData.append("method=").append(URLEncoder.encode("validateConsumer", "utf-8")).append('&');
			// The program id is sent twice, under program_id and program, and both are skipped
			// when no program is set.
			if (wibmoProgram != null) {
				postData.append("program_id=").append(URLEncoder.encode(wibmoProgram.getProgramId(), "utf-8")).append('&');
				postData.append("program=").append(URLEncoder.encode(wibmoProgram.getProgramId(), "utf-8")).append('&');
			}
			postData.append("service=").append(URLEncoder.encode(service, "utf-8")).append('&');
			postData.append("recharge_amount=").append(URLEncoder.encode(amount, "utf-8")).append('&');
			// Only "rc-pre" and "rc-post" are accepted, each sending the operator id under its own
			// key, as in operatorPre=<id>&. Any other service throws into the catch, which reports
			// it and finishes.
			if ("rc-pre".equals(service)) {
				postData.append("operatorPre=").append(URLEncoder.encode("" + operator.operatorId, "utf-8")).append('&');
			}
			else if ("rc-post".equals(service)) {
				postData.append("operatorPost=").append(URLEncoder.encode("" + operator.operatorId, "utf-8")).append('&');
			}
			else {
				throw new IllegalStateException("unknown service: " + service);
			}

			postData.append("recharge_type=").append(URLEncoder.encode(operatorRcType, "utf-8")).append('&');

			// A missing merchant account number is reported but not fatal, and the body is posted
			// without it.
			if (UserSession.getPcAccountNumber2() != null) {
				postData.append("merchantAccNum=").append(URLEncoder.encode(UserSession.getPcAccountNumber2(), "utf-8")).append('&');
			}
			else {
				Bugsnag.notify(new IllegalArgumentException("getPcAccountNumber was null"));
			}
		}
		catch (Exception e) {
			// A null extra, an encoding failure or an unknown service all end here, so no partial
			// body is posted.
			Bugsnag.notify(e);
			finish();
			return;
		}
		String url = getString(R.string.ex_module_retail_rc_service);
		// URL encoding leaves the body as plain ASCII, so the default charset in getBytes yields
		// the same bytes.
		webView.postUrl(url, postData.toString().getBytes());
	}
}
