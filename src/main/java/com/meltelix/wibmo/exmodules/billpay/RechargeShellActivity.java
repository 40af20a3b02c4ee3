/*
 * Opens a web page in the shell's web view for one recharge or bill-pay service and posts form
 * fields to it. postInWebView takes service and language from the intent extras when they are
 * present and appends URL-encoded program, service and language fields to postData. It then picks
 * a page under a base URL by service prefix. The utilityPay service instead uses a separate API
 * URL, with a fresh set of customer fields and the device's network IP. onCreate sets the
 * action-bar title from the same prefixes.
 */
package com.meltelix.wibmo.exmodules.billpay;

import android.os.Bundle;

import com.bugsnag.android.Bugsnag;
import com.meltelix.wibmo.core.UserSession;
import com.meltelix.wibmo.hdfc.R;
import com.meltelix.wibmo.sdk.shell.GenericIAPShellActivity;
import com.meltelix.wibmo.util.NetworkIPFetcher;

import java.net.URLEncoder;

public class RechargeShellActivity extends GenericIAPShellActivity {

	/**
	 * Defaults used when the intent carries no service or language extra.
	 */
	protected String service = "rc";
	protected String language = "en";


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		activity = this;

		// The title is chosen from service as it stands at this point; the default "rc" has no
		// trailing dash, so it matches none of these branches.
		if (service.startsWith("rc-")) {
			setActionBarTitle(getString(R.string.menu_billpayment));
		} else if (service.startsWith("data-")) {
			setActionBarTitle(getString(R.string.label_data_card));
		} else if (service.startsWith("dth")){
			setActionBarTitle(getString(R.string.label_dth_recharge));
		} else if (service.startsWith("fav")){
			setActionBarTitle(getString(R.string.label_recently_used));
		} else if (service.startsWith("utilityPay")){
			setActionBarTitle(getString(R.string.label_utility_bill_pay));
		}

	}

	@Override
	public void postInWebView() {
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			String inServiceSelected = extras.getString("service");
			String inLanguageSelected = extras.getString("language");
			if (inServiceSelected != null) {
				service = inServiceSelected;
			}
			if (inLanguageSelected != null) {
				language = inLanguageSelected;
			}
		}
		try {
			// The program field is sent only when a program is set, and each field ends with '&'
			// as a separator.
			if (wibmoProgram != null)
				postData.append("program_id=").append(
						URLEncoder.encode(wibmoProgram.getProgramId(),"utf-8")).append('&');
			postData.append("service=").append(
					URLEncoder.encode(service,"utf-8")).append('&');
			postData.append("language=").append(
					URLEncoder.encode(language,"utf-8")).append('&');
		} catch (Exception e) {
			// An encoding failure, such as a null value passed to URLEncoder, is reported and
			// stops the remaining fields from being appended.
			Bugsnag.notify(e);
		}
		String url = getString(R.string.ex_module_recharge);

		// For example, "data-x" maps to dataRecharge.jsp, while any prefix not listed, including
		// "utilityPay", falls back to recharge.jsp.
		if (service.startsWith("rc-")) {
			url = url + "recharge.jsp";
		} else if (service.startsWith("data-")) {
			url = url + "dataRecharge.jsp";
		} else if (service.startsWith("dth")){
			url = url + "dthRecharge.jsp";
		} else if (service.startsWith("fav")){
			url = url + "favWithPlans.jsp";
		} else {
			url = url + "recharge.jsp";
		}

		// utilityPay discards the URL and the fields built above and replaces both.
		if (service.startsWith("utilityPay")){
			String ip = NetworkIPFetcher.detectNetworkIP(getActivity());
			url = getString(R.string.api_for_bill_pay);
			postData = new StringBuilder();
			try {
				if (wibmoProgram != null)
					postData.append("program_id=").append(
							URLEncoder.encode(wibmoProgram.getProgramId(),"utf-8")).append('&');
				/****login Id**/
				postData.append("cust_mobile_number=").append(
						URLEncoder.encode(UserSession.getUserName(getActivity()),"utf-8")).append('&');
				/*****Customer Name****/
				postData.append("cust_name=").append(
						URLEncoder.encode(UserSession.getFullName(getActivity()),"utf-8")).append('&');

				if(UserSession.getDefaultEmail(getActivity()) != null){
					/*****Customer e-mail****/
					postData.append("cust_email_id=").append(
							URLEncoder.encode(UserSession.getDefaultEmail(getActivity()),"utf-8")).append('&');
				}else{
					// A missing email still sends the field, empty, so the set of fields stays the
					// same.
					postData.append("cust_email_id=").append('&');
				}

				/*****Account number****/
				postData.append("wibmo_account_num=").append(
						URLEncoder.encode(UserSession.getPcAccountNumber2(),"utf-8")).append('&');

				/****
				 ***The OS is always sent as android
				 **/
				postData.append("os=").append("android").append('&');
				// The IP is the last field, so it has no trailing '&'.
				postData.append("ip=").append(URLEncoder.encode(ip,"utf-8"));
			} catch (Exception e) {
				Bugsnag.notify(e);
			}
		}


		new StringBuilder("web posting to ").append(url).append("postData:").append(postData.toString());
		// The form string is sent as the request body, and postUrl posts it as form data.
		webView.postUrl(url, postData.toString().getBytes());
	}

}
