/*
 * Collects an operator, recharge type and amount for one subscriber number, then either hands the
 * recharge to a shell screen or validates the consumer with the server and starts the Wibmo in-app
 * payment. onCreate reads the intent extras and contact permissions, then loadOperators fetches
 * operator lists on an io thread and populateSpinners fills the spinners and wires their
 * listeners. A pay tap runs doPay, validateAndProceed, prepareRechargeRequest and then
 * validateConsumer or the shell screen. Plans, login, payment and process-screen results all
 * return through onActivityResult, keyed by request code. The static RetailOperatorClient.useCache
 * flag and a per-number saved operator preference link operator choice, plan visibility and plan
 * loading.
 */
package com.meltelix.wibmo.exmodules.billpay;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.Subscription;
import rx.schedulers.Schedulers;
import rx.android.schedulers.AndroidSchedulers;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.bugsnag.android.Bugsnag;
import com.squareup.otto.Subscribe;
import com.meltelix.wibmo.backend.pojo.retail.billpay.ValidateConsumerResponse;
import com.meltelix.wibmo.core.ServiceApiClient;
import com.meltelix.wibmo.core.UserSession;
import com.meltelix.wibmo.core.android.Base64Hasher;
import com.meltelix.wibmo.core.android.DocShellActivity;
import com.meltelix.wibmo.core.android.RemoteConfigFlags;
import com.meltelix.wibmo.core.android.UiUtils;
import com.meltelix.wibmo.core.android.base.WibmoNonLoggedinActivity;
import com.meltelix.wibmo.core.android.service.WibmoEventService;
import com.meltelix.wibmo.core.android.ui.TintImageView;
import com.meltelix.wibmo.core.android.util.MainThreadBus;
import com.meltelix.wibmo.core.android.util.PermissionUtils;
import com.meltelix.wibmo.core.android.util.DeviceInfo2;
import com.meltelix.wibmo.core.android.util.image.BitmapCallback;
import com.meltelix.wibmo.core.android.util.image.ImageSetterPojo;
import com.meltelix.wibmo.core.pojo.WibmoEvent;
import com.meltelix.wibmo.exmodules.billpay.pojo.Operator;
import com.meltelix.wibmo.exmodules.billpay.pojo.PlansResult;
import com.meltelix.wibmo.exmodules.billpay.pojo.RechargePlans;
import com.meltelix.wibmo.hdfc.R;
import com.meltelix.wibmo.main.MyApplication;
import com.meltelix.wibmo.sdk.WibmoSDK;
import com.meltelix.wibmo.sdk.inapp.pojo.CustomerInfo;
import com.meltelix.wibmo.sdk.inapp.pojo.MerchantInfo;
import com.meltelix.wibmo.sdk.inapp.pojo.TransactionInfo;
import com.meltelix.wibmo.sdk.inapp.pojo.WPayInitRequest;
import com.meltelix.wibmo.sdk.inapp.pojo.WPayResponse;
import com.meltelix.wibmo.sdk.intent.WibmoLogin;
import com.meltelix.wibmo.util.PreventDoubleClick;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;


public class RechargeAmountActivity extends WibmoNonLoggedinActivity {

	/**
	 * Set on the io thread by loadOperators from the operator list that matches serviceType. If it
	 * is still null when populateSpinners runs, the screen shows a generic error and finishes.
	 */
	private Map<String, Operator> operatorMap = null;

	// View bindings
	@BindView(R.id.operatorSpinner)
	Spinner operatorSpinner = null;
	
	/**
	 * Its positions match the indexes of selectedOperator.rechargeTypes, so the selected position
	 * picks the recharge type that is sent on.
	 */
	@BindView(R.id.rcTypeSpinner)
	Spinner rcTypeSpinner = null;
	
	/**
	 * Position 0 is prepaid and position 1 is postpaid. Changing it can switch serviceType and
	 * reload the operators.
	 */
	@BindView(R.id.phoneTypeSpinner)
	Spinner phoneTypeSpinner = null;
	
	@BindView(R.id.input_amount)
	EditText amountEditText;
	
	@BindView(R.id.rechargeAmountScreen)
	LinearLayout mainLayout;
	
	@BindView(R.id.processingScreen)
	LinearLayout processingLayout;

	@BindView(R.id.profile_img)
	ImageView imageViewProfile;
	
	@BindView(R.id.layoutContactIcon)
	FrameLayout layoutContactIcon;
	
	@BindView(R.id.value_phone_name)
	TextView phName;

	@BindView(R.id.value_phone_number)
	TextView phNumber;

	@BindView(R.id.tintImage)
	TintImageView tintImageView;
	
	@BindView(R.id.rcOperatorTypeImg)
	ImageView rcOperatorTypeImg;

	/**
	 * Shown only when the selected operator offers more than one recharge type.
	 */
	@BindView(R.id.ll_rc_type)
	View rcTypeLinearLayout;
	
	@BindView(R.id.main_btn_pay)
	Button payButton;

	@BindView(R.id.recharge_footer_tv)
	TextView rechargeFooterTextView;
	
	/**
	 * Visibility is set by updateRcTypeUi, and a tap is handled by showPlans.
	 */
	@BindView(R.id.ll_view_plan)
	View viewPlan;

	// local fields
	private Operator[] operators = null;
	private ArrayAdapter<String> phoneTypeAdapter = null;
	private ArrayAdapter<Operator> operatorAdapter = null;
	private ArrayAdapter<String> rcTypeAdapter = null;

	/**
	 * Stays "All" until loadOperators copies the fetched operator's circle prefix into it. It is
	 * passed on to every plans request.
	 */
	private String circlePrefix = "All";
	/**
	 * The code compares it with "rc-pre", "rc-post", "data-pre" and "data-post". Its "rc", "data"
	 * or "dth" prefix picks the title and icon.
	 */
	String serviceType;
	/**
	 * Index into operators returned by the plans screen. The spinner position is one higher
	 * because of the placeholder at position 0.
	 */
	private int selectedOperatorIndex = -1;

	Operator selectedOperator;
	/**
	 * Placeholder entry at spinner position 0. A selected position of 0 means no operator has been
	 * chosen.
	 */
	private Operator defaultOperator = null;
	/**
	 * A value of 1 lets updateRcTypeUi show the view-plan link. It is set by loadOperators, from
	 * the fetched operator, and by the phone-type listener.
	 */
	private int plansAvailable;
	
	// fields for storing view-plan related values
	private LinkedHashMap<String, LinkedHashMap<String, RechargePlans>> plansByCategory;
	private String planAmount;

	// Wibmo (IAP)
	boolean nativeRechargeEnabled;
	/**
	 * Built by processValidateResponse from the validate payload and passed to
	 * WibmoSDK.startForInApp.
	 */
	WPayInitRequest initRequest = null;
	ValidateConsumerResponse validateResponse;

	// activity container, hidden while paused
	private View rootView = null;
	
	/**
	 * Each event code is appended to "Recharge_" to name the queued event: attempt events use 1
	 * and result events use 2.
	 */
	private int attemptEventCode = 1;
	private int resultEventCode = 2;
	/**
	 * Filled on the io thread by prepareRechargeRequest and read by validateConsumer, so it must
	 * be built before validateConsumer runs.
	 */
	Map<String, String> validateParams;
	/**
	 * One map is shared by the attempt event and the result event, so keys written for the attempt
	 * are still present when the result is logged.
	 */
	private Map<String, Object> eventExtraData = new HashMap<>(7);
	
	/**
	 * Set when validation starts and again just before the in-app payment launches. The payment
	 * result handler subtracts it from responseTime.
	 */
	long requestStartTime;
	long responseTime;
	String subscriberNumber;
	/**
	 * Read from the amount field on each pay tap. It is saved and restored with the instance
	 * state.
	 */
	String amount;
	private String initialAmount;
	
	static JsonParser jsonParser;
	Gson gson;
	
	/**
	 * Keeps the server ping in populateSpinners to one run per activity instance, even though
	 * populateSpinners runs again on reloads. onDestroy clears it.
	 */
	private boolean subscribed;
	/**
	 * True when the subscriber number equals the trusted phone. populateSpinners then preselects
	 * the operator whose name matches the device's network operator.
	 */
	private boolean prefillOperator;

	/**
	 * Base64 hash of the subscriber number. It forms the per-number key of the saved operator
	 * preference.
	 */
	private String circleCode;
	/**
	 * Operator id that fetchOperator returned for this number. It is compared with later choices
	 * to set useCache and the view-plan visibility.
	 */
	private int originalOperatorId;

	/**
	 * A saved operator id is stored in this preference file under the key operatorKeyPrefix +
	 * circleCode.
	 */
	private static String operatorPrefsName = "operatorIDPref";
	private static String operatorKeyPrefix = "operatorID|";
	/**
	 * Operator id restored from the instance state. The payment result handlers use it as the
	 * operatorId extra when selectedOperator is null.
	 */
	private String savedOperatorId;

	/**
	 * Stops repeat validate requests: check lets one request through, and reset reopens the guard
	 * when the request ends.
	 */
	final PreventDoubleClick clickGuard = new PreventDoubleClick();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Pre-checks run before the layout is set, and post-checks run after it.
		doOnCreatePreChecks();
		
		// A value of 4 selects the v2 layout and also skips the icon tint applied further down.
		int billpayUiVar = activity.getResources().getInteger(R.integer.ui_var_billpay);
		if (billpayUiVar == 4) {
			setContentView(R.layout.activity_recharge_amount_v2);
		} else {
			setContentView(R.layout.activity_recharge_amount);
		}
		
		doOnCreatePostChecks();
		initCustomActionBar(false, true);
		
		// The container is shown in onResume and hidden in onPause.
		rootView = activityContainer;
		
		// Binding must follow setContentView so that the fields bind to the views of whichever
		// layout was chosen.
		ButterKnife.bind(this);
		
		rechargeFooterTextView.setText(RemoteConfigFlags.getRechargeFooterMessage());
		
		gson = ServiceApiClient.getGson();
		
		nativeRechargeEnabled = getResources().getBoolean(R.bool.enable_native_recharge);
		
		// setTransitionName exists only from API 21 onwards.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			rcOperatorTypeImg.setTransitionName("transition");
		}
		
		if (billpayUiVar != 4) {
			rcOperatorTypeImg.setColorFilter(getResources().getColor(R.color.recharge_icon_tint));
		}
		
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			String service = extras.getString("service");
			String actionData = extras.getString("action_data");
			String amountExtra = extras.getString("amount");

			if (amountExtra != null) {
				initialAmount = amountExtra;
				amountEditText.setText(initialAmount);
			}
			
			if (service != null) {
				serviceType = service;
				
				// Any service not starting with "rc" gets the data card title and colour.
				if (serviceType.startsWith("rc")) {
					setActionBarTitle(getString(R.string.label_recharge));
					if (tintImageView != null) {
						tintImageView.setColorFilter(getResources().getColor(R.color.mobile_circle_bg_color));
					}
				} else {
					setActionBarTitle(getString(R.string.label_data_card));
					if (tintImageView != null) {
						tintImageView.setColorFilter(getResources().getColor(R.color.data_circle_bg_color));
					}
				}
				
				// The subscriber number is taken from action_data only when a service extra is
				// present.
				subscriberNumber = actionData;
			}

			// A case-insensitive match with the trusted phone turns on operator prefill by network
			// name.
			if (UserSession.getCurrentTrustedPhone() != null && actionData.equalsIgnoreCase(UserSession.getCurrentTrustedPhone())) {
				prefillOperator = true;
			}
		}
		
		defaultOperator = new Operator();
		defaultOperator.operatorName = getResources().getString(R.string.label_squestion_default);
		phNumber.setText(subscriberNumber);
		
		// Both contact requests use request code 12, which onRequestPermissionsResult handles.
		// Write access is asked for first. Without read access the number is shown alone in the
		// larger style, and read access is requested only when the system would not show its own
		// rationale.
		if (PermissionUtils.checkPermission(activity, android.Manifest.permission.WRITE_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
			PermissionUtils.showDialogThen(activity, getString(R.string.contacts_info_write_permission_rationale), new Runnable() {
				@Override public void run() {
					ActivityCompat.requestPermissions(activity, new String[] {android.Manifest.permission.WRITE_CONTACTS}, 12);
				}
			});
		} else if (PermissionUtils.checkPermission(activity, android.Manifest.permission.READ_CONTACTS) !=  PackageManager.PERMISSION_GRANTED) {
			phName.setVisibility(View.GONE);
			phNumber.setTextAppearance(activity, R.style.WibmoFontLabelBig);
			if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, android.Manifest.permission.READ_CONTACTS)) {
				PermissionUtils.showDialogThen(activity, getString(R.string.contacts_disp_contact_permission_rationale), new Runnable() {
					@Override public void run() {
						ActivityCompat.requestPermissions(activity, new String[] {android.Manifest.permission.READ_CONTACTS}, 12);
					}
				});
			}
		} else {
			loadContactName();
		}
		
		UiUtils.styleButton(activity, payButton, true);
		
		doHouseKeeping();
		
		// Starts the asynchronous operator load. populateSpinners runs when the load completes.
		loadOperators();
	}

	/**
	 * When a contact name exists, it is shown above the number and the number uses the smaller
	 * label style. Otherwise the name is hidden and the number is enlarged.
	 */
	private void loadContactName() {
		String contactName = UiUtils.findContactName(activity, subscriberNumber);
		if (contactName != null && !contactName.isEmpty()) {
			phName.setText(contactName);
			phName.setVisibility(View.VISIBLE);
			phNumber.setTextAppearance(activity, com.telrovan.R.style.WibmoFontLabel);
		} else {
			phName.setVisibility(View.GONE);
			phNumber.setTextAppearance(activity, R.style.WibmoFontLabelBig);
		}
	}

	@Override public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Either contact request comes back here. With a single granted result, the name is
		// reloaded and the spinners are rebuilt from operatorMap as it currently stands.
		if (requestCode == 12) {
			// Received permission result for contacts permission.
			if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				loadContactName();
				populateSpinners();
			}
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@OnClick(R.id.ll_view_plan)
	void showPlans() {
		int planUiVar = getActivity().getResources().getInteger(R.integer.plan_ui_var);
		// Position 0 is the placeholder, so a plan request without an operator shows an error
		// toast.
		if (operatorSpinner.getSelectedItemPosition() != 0) {
			// A plan UI value of 1 opens the plans web page in DocShellActivity. Any other value
			// uses the native plans screen.
			if (planUiVar == 1) {
				Intent planIntent = new Intent(activity, DocShellActivity.class);
				planIntent.putExtra("title", getString(R.string.label_view_plans));
				planIntent.putExtra("enableJavaScript", true);
				planIntent.putExtra("urlToLoad", getString(R.string.ex_module_retail_rc_plans));
				startActivity(planIntent);
				UiUtils.showLongToast(activity, getString(R.string.label_ignore_all_error_msg));
			} else if (getActivity() != null) {
				try {
					// Plans already loaded are reused only when useCache is false. Otherwise they
					// are loaded again, and the result arrives on the bus in busSubscriber.
					if (RechargePlans.plansByCategory != null && !RetailOperatorClient.useCache) {
						Intent intent = new Intent(activity, RechargePlansActivity.class);
						intent.putExtra("service_type", serviceType);
						intent.putExtra("operatorID", String.valueOf(selectedOperator.operatorId));
						intent.putExtra("circlePrefix", circlePrefix);
						startActivityForResult(intent, 201);
					} else {
						setProcessing(true);
						// Records which operator the plan request was made for before the load
						// starts.
						ViewPlansHandler.lastOperatorId = String.valueOf(selectedOperator.operatorId);
						ViewPlansHandler.loadPlans(activity,
							compositeSubscription,
							RetailOperatorClient.serviceType,
							String.valueOf(selectedOperator.operatorId),
							circlePrefix,
							RetailOperatorClient.serviceMode);
					}
				} catch (Throwable e) {
					Bugsnag.notify(e);
				}
			}
		} else {
			UiUtils.showErrorToast(this, getString(R.string.error_operator_valid));
		}
	}

	/**
	 * The orientation stays locked while the processing layout is visible, and is reset when the
	 * main layout returns.
	 */
	public final void setProcessing(boolean processing) {
		if (processing) {
			UiUtils.lockOrientation(this);
			mainLayout.setVisibility(View.GONE);
			processingLayout.setVisibility(View.VISIBLE);
		} else {
			mainLayout.setVisibility(View.VISIBLE);
			processingLayout.setVisibility(View.GONE);
			UiUtils.resetOrientation(this);
		}
	}

	/**
	 * Registered in onResume and unregistered in onPause. A PlansResult with plans opens
	 * RechargePlansActivity under request code 201; a result without plans shows its error.
	 */
	private Object busSubscriber = new Object() {
			@Subscribe
			public final void onViewPlansReceived(PlansResult result) {
				setProcessing(false);
				plansByCategory = result.plans;
				if (plansByCategory != null) {
					Intent intent = new Intent(activity, RechargePlansActivity.class);
					intent.putExtra("operatorID", String.valueOf(selectedOperator.operatorId));
					intent.putExtra("circlePrefix", circlePrefix);
					intent.putExtra("service_type", serviceType);
					startActivityForResult(intent, 201);
				} else {
					UiUtils.handleError(getActivity(), result.error, true);
				}
			}
		};

	@SuppressLint("NewApi")
	@Override
	public void onResume() {
		// The root is made visible before super.onResume so the screen is shown as it resumes.
		rootView.setVisibility(View.VISIBLE);
		super.onResume();
		MainThreadBus.getInstance().register(busSubscriber);
	}

	@Override
	public void onPause() {
		rootView.setVisibility(View.INVISIBLE);
		super.onPause();
		// Clears the shared flag, so later plan requests and visibility checks act as if no other
		// operator had been picked until an operator change sets it again.
		RetailOperatorClient.useCache = false;
		MainThreadBus.getInstance().unregister(busSubscriber);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
			
		// Request 201 is the plans screen. It returns "Amount" and "OperatorSel"; for example
		// OperatorSel 2 selects spinner position 3.
		if (requestCode == 201) {
			if (resultCode == RESULT_OK) {
				planAmount = data.getExtras().getString("Amount");
				selectedOperatorIndex = data.getExtras().getInt("OperatorSel");
				if (selectedOperatorIndex != -1) {
					operatorSpinner.setSelection(selectedOperatorIndex + 1);
				}
					
				amountEditText.setText(planAmount.trim());
				// Posted so that the cursor is moved to the end after the new text has been
				// applied, for example to position 3 for "199".
				amountEditText.post(new Runnable() { public final void run() {
					amountEditText.setSelection(planAmount.trim().length());
				}
				});	
			}
		} else if (requestCode == 24673) {
			if (resultCode == RESULT_OK) {
				doPay();
			}
		} else if (requestCode == WibmoSDK.REQUEST_CODE_IAP_PAY) {
			if (resultCode == RESULT_OK) {
				responseTime = System.currentTimeMillis();
				long time = responseTime - requestStartTime;
				StringBuilder result = new StringBuilder();
				if (resultCode == RESULT_OK) {
						
					WPayResponse response = WibmoSDK.processInAppResponseWPay(data);
						
					result.append("resCode: " + response.getResCode()).append("\n");
					result.append("resDesc: " + response.getResDesc()).append("\n");
					result.append("wPayTxnId: " + response.getWibmoTxnId()).append("\n");
					result.append("merAppData: " + response.getMerAppData()).append("\n");
					String merTxnId = response.getMerTxnId();
					result.append("merTxnId: "+ merTxnId).append("\n");
					result.append("msgHash: " + response.getMsgHash()).append("\n");
					result.append("dataPickUpCode: " + response.getDataPickUpCode()).append("\n");
						
					Map<String, String> rechargeData = new HashMap<>(7);
						
					rechargeData.put("resCode", response.getResCode());
					rechargeData.put("resDesc", response.getResDesc());
					rechargeData.put("msgHash", response.getMsgHash());
					rechargeData.put("dataPickUpCode", response.getDataPickUpCode());
					rechargeData.put("wibmoTxnId", response.getWibmoTxnId());
					rechargeData.put("transactionReferenceNumber", merTxnId);
					rechargeData.put("isAsyncRecharge", "1");
						
					logRechargeResult(rechargeData, true);
					
					Intent intent = new Intent(activity, RechargeProcessActivity.class);
					if (selectedOperator != null) {
						intent.putExtra("operatorId", String.valueOf(selectedOperator.operatorId));
					} else {
						intent.putExtra("operatorId", savedOperatorId);
					}
					intent.putExtra("rechargedata", (Serializable) rechargeData);
					startActivityForResult(intent, 202);
				}

				result.append("\nTime: " + time / 1000).append(" sec\n");
					
			} else {
				StringBuilder result = new StringBuilder();				
				Map<String, String> rechargeData = null;
				if (data != null) {
					String resCode = data.getStringExtra("ResCode");
					String resDesc = data.getStringExtra("ResDesc");
					
					WPayResponse response = WibmoSDK.processInAppResponseWPay(data);
						
					result.append("resCode: " + response.getResCode()).append("\n");
					result.append("resDesc: " + response.getResDesc()).append("\n");
						
					String wibmoTxnId = response.getWibmoTxnId();
						
					rechargeData= new HashMap<>(7);
					rechargeData.put("resCode", response.getResCode());
					rechargeData.put("resDesc", response.getResDesc());
					if(response.getMsgHash()!=null){
						rechargeData.put("msgHash", response.getMsgHash());
					}
					if(response.getDataPickUpCode()!=null){
						rechargeData.put("dataPickUpCode", response.getDataPickUpCode());
					}
					rechargeData.put("wibmoTxnId", response.getWibmoTxnId());
					rechargeData.put("transactionReferenceNumber", response.getMerTxnId());
					rechargeData.put("isAsyncRecharge", "1");
						
					result.append("wPayTxnId: " + wibmoTxnId).append("\n");
					result.append("merAppData: " + response.getMerAppData()).append("\n");
					result.append("merTxnId: " + response.getMerTxnId()).append("\n");
					result.append("msgHash: " + response.getMsgHash()).append("\n");
					result.append("dataPickUpCode: " + response.getDataPickUpCode()).append("\n");
						
					logRechargeResult(rechargeData, false);
				}
					
				Intent intent = new Intent(activity, RechargeProcessActivity.class);
				if (selectedOperator != null) {
					intent.putExtra("operatorId", String.valueOf(selectedOperator.operatorId));
				} else {
					intent.putExtra("operatorId", savedOperatorId);
				}
				intent.putExtra("rechargedata", (Serializable) rechargeData);
				startActivityForResult(intent, 202);
			}
		} else if (requestCode == 202) {
			setResult(resultCode, data);
			finish();
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// When this is the only screen left, home is opened before this screen finishes.
		if (item.getItemId() == android.R.id.home) {
			if (UiUtils.isTopActivity(activity)) {
				UiUtils.goToHome(activity, null);
			}
			finish();
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}
	
	/**
	 * The checks run in order: a blank amount, then the placeholder operator, then login. Only a
	 * logged-in user with both filled reaches validateAndProceed.
	 */
	@OnClick(R.id.main_btn_pay)
	void doPay() {
		amount = amountEditText.getText().toString();
		if (amount.trim().isEmpty()) {
			UiUtils.showErrorToast(this, getString(R.string.error_amount_valid));
		} else if (operatorSpinner.getSelectedItemPosition() == 0) {
			UiUtils.showErrorToast(this, getString(R.string.error_operator_valid));
		} else if (!UserSession.isLoggedIn()) {
			Intent intent = new Intent(this.getActivity(), WibmoLogin.class);
			activity.startActivityForResult(intent, 24673);
		} else {
			validateAndProceed();
		}
	}

	/**
	 * Hides the contact photo and shows the generic icon with a drawable chosen by service prefix.
	 * A prefix other than "rc", "data" or "dth" keeps the current drawable.
	 */
	private void updateTypeIcon(String service) {
		imageViewProfile.setVisibility(View.GONE);
		if (layoutContactIcon != null) layoutContactIcon.setVisibility(View.VISIBLE);
		if (rcOperatorTypeImg != null) {
			if (service.startsWith("rc")) {
				rcOperatorTypeImg.setImageResource(R.drawable.icon_mobile_rc);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					findViewById(R.id.rcOperatorTypeImg).setTransitionName("transition");
				}
			} else if (service.startsWith("data")) {
				rcOperatorTypeImg.setImageResource(R.drawable.icon_datacard_rc);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					findViewById(R.id.rcOperatorTypeImg).setTransitionName("transition");
				}
			} else if (service.startsWith("dth")) {
				rcOperatorTypeImg.setImageResource(R.drawable.icon_dth_rc);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					findViewById(R.id.rcOperatorTypeImg).setTransitionName("transition");
				}
			}
		}
	}

	private void populateSpinners() {
		// With a contact URI, the photo is loaded from cache only, and the fetch is given a
		// callback that calls updateTypeIcon.
		final Uri contactUri = UiUtils.contactUri(getActivity(), subscriberNumber);
		if (contactUri != null) {
			imageViewProfile.setVisibility(View.VISIBLE);
			if (layoutContactIcon != null) layoutContactIcon.setVisibility(View.GONE);
			try {
				BitmapCallback callback = new BitmapCallback() { @Override public void run() {
						updateTypeIcon(serviceType);
					}
				};
				ImageSetterPojo pojo = new ImageSetterPojo();
				pojo.view = imageViewProfile;
				pojo.loadFromCacheOnly = true;
				pojo.callback = callback;
				MyApplication.imageLoader.fetchImage(contactUri, pojo);
			} catch (Throwable e) {
				Bugsnag.notify(e);
			}
		} else {
			updateTypeIcon(serviceType);
		}
		
		if (operatorMap == null) {
			UiUtils.showErrorToast(activity, getString(com.telrovan.R.string.error_generic_try_after_st));
			finish();
		} else {
			phoneTypeAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item,
				new String[] {
					getString(R.string.label_prepaid),
					getString(R.string.label_postpaid)
				});
			
			phoneTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			phoneTypeSpinner.setAdapter(phoneTypeAdapter);
			
			// The phone-type spinner starts on the type encoded in serviceType.
			final boolean isPrepaid = "rc-pre".equals(serviceType) || "data-pre".equals(serviceType);
			final boolean isPostpaid = "rc-post".equals(serviceType) || "data-post".equals(serviceType);
			if (isPrepaid) {
				phoneTypeSpinner.setSelection(0);
			} else if (isPostpaid) {
				phoneTypeSpinner.setSelection(1);
			}
			
			// The listener keeps the rc or data family of serviceType and reloads operators only
			// when the prepaid/postpaid type actually changes, so selecting the current type again
			// does nothing.
			phoneTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
					if (pos == 0) {
						if (serviceType.startsWith("rc")) {
							plansAvailable = 1;
							if (!"rc-pre".equals(serviceType)) {
								serviceType = "rc-pre";
								loadOperators();
							}
						} else {
							if (!"data-pre".equals(serviceType)) {
								serviceType = "data-pre";
								loadOperators();
							}
						}
					} else {
						if (serviceType.startsWith("rc")) {
							if (!"rc-post".equals(serviceType)) {
								serviceType = "rc-post";
								loadOperators();
							}
						} else {
							if (!"data-post".equals(serviceType)) {
								serviceType = "data-post";
								loadOperators();
							}
						}
					}
				}
				
				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
				}
			});

			// The array follows the map's iteration order, so spinner position i+1 stands for
			// operators[i].
			operators = operatorMap.values().toArray(new Operator[0]);
			operatorAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item);
			operatorAdapter.add(defaultOperator);
			operatorAdapter.addAll(operators);
			operatorAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			operatorSpinner.setAdapter(operatorAdapter);
			// Any failure while hashing the number or reading the preference leaves -1, meaning no
			// saved operator.
			int savedOperatorIdPref = -1;
			try {
				circleCode = Base64Hasher.hashBase64(subscriberNumber);
				SharedPreferences pref = activity.getSharedPreferences(operatorPrefsName, MODE_PRIVATE);
				savedOperatorIdPref = pref.getInt(operatorKeyPrefix + circleCode, -1);
			} catch (Exception e) {
				// no saved operator to fall back on
				savedOperatorIdPref = -1;
			}

			// The last operator whose name matches the network operator name wins. With no match,
			// match stays 0 and position 1 (operators[0]) is selected.
			if (prefillOperator) {
				String networkOperatorName = DeviceInfo2.getDeviceInfo(getActivity()).getNetworkOperatorName();
				int match = 0;
				for (int i = 0; i < operators.length; i++) {
					if (networkOperatorName.equalsIgnoreCase(operators[i].operatorName)) {
						match = i;
						selectedOperator = operators[i];
					}
				}
				operatorSpinner.setSelection(match + 1);
			} else {
				// Without a saved preference, the fetched operator is found by id. A saved
				// preference instead replaces selectedOperator, and useCache is set when that
				// saved id differs from originalOperatorId. For example, saved 7 against original
				// 5 sets useCache.
				int match = 0;
				if (selectedOperator != null) {
					// select this operator on the list, if present
					for (int i = 0; i < operators.length; i++) {
						// compare by id and not object equality!
						if (savedOperatorIdPref == -1) {
							if (selectedOperator.operatorId == operators[i].operatorId) {
								match = i;
								break;
							}
						} else {
							if (savedOperatorIdPref == operators[i].operatorId) {
								if (savedOperatorIdPref != originalOperatorId) {
									RetailOperatorClient.useCache = true;
								}
								match = i;
								selectedOperator = operators[i];
								break;
							}
						}
					}
				}
				// prefill the operator, unless the UI itself defaulted to the first position
				if (selectedOperator != null) {
					operatorSpinner.setSelection(match + 1);
				} else {
					operatorSpinner.setSelection(match);
				}
			}
			
			updateRcTypeUi();
			// Position 0 is ignored. Otherwise the position minus one indexes operators, and
			// useCache records whether the new choice differs from the previous operator id. For
			// example, moving from id 5 to id 7 sets it true.
			operatorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
					if (operatorSpinner.getSelectedItemPosition() != 0) {
						pos = pos - 1;
						if (selectedOperator != null) {
							if (selectedOperator.operatorId == operators[pos].operatorId) {
								RetailOperatorClient.useCache = false;
							} else {
								RetailOperatorClient.useCache = true;
							}
						}
						selectedOperator = operators[pos];
						updateRcTypeUi();
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
				}
			});
			
			// Pings the server once per instance. The result and any error are ignored.
			if (!subscribed) {
				subscribed = true;

				Subscription subscription = Observable.create(new Observable.OnSubscribe<Boolean>() { public final void call(Subscriber<? super Boolean> subscriber) {
						try {
							BillPayRequests.pingServer(RechargeAmountActivity.this);
							subscriber.onNext(true);
						} catch (Throwable ex) {
							subscriber.onError(ex);
						} finally {
							subscriber.onCompleted();
						}
					}
				}).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<Boolean>() {
						@Override public void onNext(Boolean result) {
						}

						@Override public void onCompleted() {
						}

						@Override public void onError(Throwable e) {
						}
					});

				compositeSubscription.add(subscription);
			}
		}
	}

	/**
	 * The view-plan link appears only for rc-pre with an operator selected. When useCache is set,
	 * the link is always shown for an operator other than the original, and otherwise follows
	 * plansAvailable.
	 */
	private void updateRcTypeUi() {
		if ("rc-pre".equals(serviceType)) {
			if (selectedOperator != null) {
				if (!RetailOperatorClient.useCache) {
					if (plansAvailable == 1) {
						viewPlan.setVisibility(View.VISIBLE);
					} else {
						viewPlan.setVisibility(View.GONE);
					}
				} else {
					if (selectedOperator.operatorId == originalOperatorId) {
						if (plansAvailable == 1) {
							viewPlan.setVisibility(View.VISIBLE);
						} else {
							viewPlan.setVisibility(View.GONE);
						}
					} else {
						viewPlan.setVisibility(View.VISIBLE);
					}
				}
			} else {
				viewPlan.setVisibility(View.GONE);
			}
		} else {
			viewPlan.setVisibility(View.GONE);
		}

		if (selectedOperator != null && selectedOperator.rechargeTypes.size() > 1) {
			rcTypeLinearLayout.setVisibility(View.VISIBLE);
			if (selectedOperator != null) {
				final String[] rechargeTypes = (String[]) selectedOperator.rechargeTypes.toArray(new String[0]);
				for (int i = 0; i < rechargeTypes.length; i++) {
					// Keeps the first character and lowercases the rest, so "TOPUP" becomes
					// "Topup". The adapter order stays the same as rechargeTypes.
					rechargeTypes[i] = rechargeTypes[i].substring(0, 1) + rechargeTypes[i].substring(1).toLowerCase();
				}

				rcTypeAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, rechargeTypes);
				rcTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				rcTypeSpinner.setAdapter(rcTypeAdapter);
			}
		} else {
			rcTypeLinearLayout.setVisibility(View.GONE);
		}
	}
	
	/**
	 * prepareRechargeRequest runs on an io thread, and the outcome is handled on the main thread,
	 * where the request is either validated natively or handed to the shell screen.
	 */
	final void validateAndProceed() {
		Observable<Boolean> observable = Observable.create(new Observable.OnSubscribe<Boolean>() { public final void call(Subscriber<? super Boolean> subscriber) {
				try {
					prepareRechargeRequest();
					subscriber.onNext(true);
				} catch (Throwable e) {
					subscriber.onError(e);
				} finally {
					subscriber.onCompleted();
				}
			}
		});
		
		setProcessing(true);
		
		final Activity activity = this;
		
		Subscription subscription = observable
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Observer<Boolean>() {
					@Override public void onNext(Boolean result) {
						if (nativeRechargeEnabled) {
							validateConsumer(activity);
						} else {
							Intent intent = new Intent(activity, RechargeAmountShellActivity.class);
							intent.putExtra("action_data", subscriberNumber);
							intent.putExtra("service", serviceType);
							intent.putExtra("amount", amount);
							intent.putExtra("operator", selectedOperator);
							// With one recharge type that type is sent. Otherwise the type at the
							// recharge-type spinner's position is sent.
							if (selectedOperator.rechargeTypes.size() == 1) {
								intent.putExtra("operatorRcType", (String) selectedOperator.rechargeTypes.get(0));
							} else if (rcTypeSpinner != null && rcTypeSpinner.getSelectedItem() != null) {
								intent.putExtra("operatorRcType",
										(String) selectedOperator.rechargeTypes.get(rcTypeSpinner.getSelectedItemPosition()));
							}
							activity.startActivity(intent);
							// The Handler is created on the main thread, so this screen finishes
							// there ten seconds after the shell opens, and the click guard is
							// reset at the same time.
							activity.runOnUiThread(new Runnable() { public final void run() {
									// close this screen a while after handing over to the shell
									new Handler().postDelayed(new Runnable() { public final void run() {
											clickGuard.reset();
											try {
												activity.finish();
											} catch (Exception e) {
												// activity may already be gone
											}
										}
									}, 10000L);
								}
							});
						}
					}

					@Override
					public void onCompleted() {
					}

					@Override public void onError(Throwable e) {
						// A failure in preparing the request is reported through the common error
						// handler.
						UiUtils.handleError(activity, e, true);
					}
				});

		compositeSubscription.add(subscription);
	}

	/**
	 * Runs on the io thread. When no operator can be found even by number lookup, it shows a toast
	 * and returns before building the parameters or logging the attempt.
	 */
	private void prepareRechargeRequest() {
		if (selectedOperator == null) {
			try {
				selectedOperator = RetailOperatorClient.fetchOperator(activity, serviceType, subscriberNumber);
			} catch (Exception ex) {
				UiUtils.showLongToast(getApplicationContext(), getString(R.string.label_select_operator));
			}
		
			if (selectedOperator == null) {
				UiUtils.showLongToast(getApplicationContext(), getString(R.string.label_select_operator));
				return;
			}
		}

		// When another operator was picked, its id is saved under this number's hashed key, so the
		// next populateSpinners preselects it.
		if (RetailOperatorClient.useCache == true) {
			SharedPreferences pref = activity.getSharedPreferences(operatorPrefsName, MODE_PRIVATE);
			SharedPreferences.Editor editor = pref.edit();
			editor.putInt(operatorKeyPrefix + circleCode, selectedOperator.operatorId);
			editor.commit();
		}
		
		if (nativeRechargeEnabled) {
			validateParams = new HashMap<>(9);
		
			// Access strings are set up only when the default mobile or email is missing. After
			// that, each customer value is added only when it is non-null.
			if ((UserSession.getDefaultMobile(activity) == null) || (UserSession.getDefaultEmail(activity) == null)) {
				com.meltelix.wibmo.setting.email.AccessStringService2.initAccessStrings(getApplicationContext());
				com.meltelix.wibmo.setting.mobile.AccessStringService2.ensureAccessStrings(getApplicationContext());
			}
			
			if (UserSession.getDefaultEmail(activity)!= null) {
				validateParams.put("customerEmailId", UserSession.getDefaultEmail(activity));
			}
			
			if (UserSession.getFirstName(activity)!= null) {
				validateParams.put("customerName", UserSession.getFirstName(activity));
			}
			
			if (UserSession.getPcAccountNumber2()!= null) {
				validateParams.put("wibmoAccountNumber", UserSession.getPcAccountNumber2());
			}
			
			if (UserSession.getDefaultMobile(activity)!= null) {
				validateParams.put("customerMobileNumber", UserSession.getDefaultMobile(activity));
			}
			
			if (UserSession.getProgramIdValue()!= null) {
				validateParams.put("programId", UserSession.getProgramIdValue());
			}
			
			validateParams.put("subscriberId", subscriberNumber);
			validateParams.put("rechargeAmount", amount);

			validateParams.put("operatorId", ""+selectedOperator.operatorId);
			validateParams.put("service", serviceType);

			// The recharge type is chosen the same way as in the shell path, by the single type or
			// by the spinner position.
			if (selectedOperator.rechargeTypes.size() == 1) {
				((Map) validateParams).put("rechargeType",  selectedOperator.rechargeTypes.get(0));
			} else if (rcTypeSpinner != null && rcTypeSpinner.getSelectedItem() != null) {
				((Map) validateParams).put("rechargeType", selectedOperator.rechargeTypes.get(rcTypeSpinner.getSelectedItemPosition()));
			}
			
			// Logs a "Validate Consumer Attempt" transaction event under "Recharge_1" before the
			// request is sent.
			WibmoEvent event = new WibmoEvent();
		
			event.setEventType(WibmoEvent.TYPE_TXN);
			event.setStatus("Attempt");

			event.setFormattedAmount(UserSession.getCurrencyAlfCode() + " " + amount);
			event.setDateTime(new Date());
			eventExtraData.put("subscriberId", subscriberNumber);
			eventExtraData.put("service", serviceType);
			eventExtraData.put("operatorName", ""+selectedOperator.operatorName);
			
			eventExtraData.put("EventDesc", "Validate Consumer Attempt");
			event.setExtraData(eventExtraData);
			
			WibmoEventService.enqueueEvent(getApplicationContext(), "Recharge_"+attemptEventCode, event);
		}
	}

	private void validateConsumer(final Context context) {
		// A second tap while a request is pending is blocked. The guard is reopened in both onNext
		// and onError.
		if (clickGuard.check(this)) {
			requestStartTime = System.currentTimeMillis();
			Observable<Boolean> observable = Observable.create(new Observable.OnSubscribe<Boolean>() { public final void call(Subscriber<? super Boolean> subscriber) {
					try {
						// The response is stored in a field for processValidateResponse, which
						// then reads it on the main thread.
						validateResponse = BillPayRequests.validateConsumer2(context, validateParams);
						subscriber.onNext(true);
					} catch (Throwable e) {
						subscriber.onError(e);
					} finally {
						subscriber.onCompleted();
					}
				}
			});
			
			setProcessing(true);
			
			Subscription subscription = observable
					.subscribeOn(Schedulers.io())
					.observeOn(AndroidSchedulers.mainThread())
					.subscribe(new Observer<Boolean>() {
						@Override public void onNext(Boolean result) {
							try {
								setProcessing(false);
								responseTime = System.currentTimeMillis();
								processValidateResponse();
							} finally {
								clickGuard.reset();
							}
						}

						@Override
						public void onCompleted() {
						}

						// A failed request hides the processing view and offers a retry.
						@Override public void onError(Throwable e) {
							try {
								setProcessing(false);
								showServerErrorDialog(e.toString());
							} finally {
								clickGuard.reset();
							}
						}
					});

			compositeSubscription.add(subscription);
		}
	}

	/**
	 * The retry button runs validateAndProceed again, so the request is rebuilt and another
	 * attempt event is logged. The cancel button, or a failure to show the dialog, shows a generic
	 * error and finishes with ResCode "051".
	 */
	private void showServerErrorDialog(final String _error) {
		String msg = getString(com.telrovan.R.string.msg_servers_issue);
		
		// ask whether to retry the validation or give up
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(msg).setCancelable(false)
			.setPositiveButton(activity.getString(com.telrovan.R.string.label_try_again), new DialogInterface.OnClickListener() { public final void onClick(DialogInterface dialog, int id) {
					validateAndProceed();
				}
			})
			.setNegativeButton(activity.getString(com.telrovan.R.string.label_cancel), new DialogInterface.OnClickListener() { public final void onClick(DialogInterface dialog, int id) {
					if (dialog != null) {
						try {
							dialog.dismiss();
						} catch (IllegalArgumentException ex) {
							// dialog no longer attached
						}
					}
					
					showGenericError();
					
					finishWithResult("051", "validate consumer failed with server error.. " + _error);
				}
			});
	
		Dialog dialog = builder.create();

		try {
			dialog.show();
		} catch (Throwable ex) {
			showGenericError();
			finishWithResult("051", "validate consumer failed with server error.. " + _error);
		}
	}

	/**
	 * Loads operators and circles, then takes the operator map for the current serviceType. The
	 * number's operator is fetched only when none is selected yet, so a phone-type switch keeps
	 * the current operator.
	 */
	private void loadOperators() {
		this.useDialogForWait = false;
		Observable<Boolean> observable = Observable.create(new Observable.OnSubscribe<Boolean>() { public final void call(Subscriber<? super Boolean> subscriber) {
				try {
					RetailOperatorClient.loadOperators(activity);
					RetailOperatorClient.loadCircles(activity);
					if ("rc-pre".equals(serviceType)) {
							operatorMap = RetailOperatorClient.getRcPreOperators();
							plansAvailable = 1;
					} else if ("data-pre".equals(serviceType)) {
							operatorMap = RetailOperatorClient.getDataPreOperators();
					} else if ("rc-post".equals(serviceType)) {
							operatorMap = RetailOperatorClient.getRcPostOperators();
							plansAvailable = 1;
					} else if ("data-post".equals(serviceType)) {
							operatorMap = RetailOperatorClient.getDataPostOperators();
					}
				
					if (selectedOperator == null) {
						try {
							selectedOperator = RetailOperatorClient.fetchOperator(activity, serviceType, subscriberNumber);
							// Any exception here, including a null result from fetchOperator, is
							// caught and leaves originalOperatorId, plansAvailable and
							// circlePrefix unchanged.
							originalOperatorId = selectedOperator.operatorId;
							
							// Overwrites the plansAvailable value of 1 that was set above for
							// recharge types.
							plansAvailable = selectedOperator.plansAvailable;
							
							circlePrefix = selectedOperator.circlePrefix;
						} catch (Exception ex) {
							UiUtils.showLongToast(getApplicationContext(), getString(R.string.label_select_operator));
						}
					}

					subscriber.onNext(true);
				} catch (Throwable e) {
					subscriber.onError(e);
				} finally {
					subscriber.onCompleted();
				}
			}
		});
		
		final RechargeAmountActivity activity = this;
		
		showWait(true);
		
		Subscription subscription = observable
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Observer<Boolean>() {
					// populateSpinners needs operatorMap and runs only after a successful load, on
					// the main thread.
					@Override public void onNext(Boolean result) {
						showWait(false);
						populateSpinners();
					}

					@Override
					public void onCompleted() {
					}

					@Override public void onError(Throwable e) {
						showWait(false);
						UiUtils.handleError(activity, e, true);
					}
				});

		compositeSubscription.add(subscription);
	}
	
	/**
	 * Adds the transaction reference to the shared extra map, which still holds the attempt's
	 * subscriber, service and operator entries, then logs the event under "Recharge_2" with status
	 * Pass or Failed.
	 */
	private void logRechargeResult(Map<String, String> rechargeData, boolean resultValue) {
		eventExtraData.put("txnRefNumber", rechargeData.get("transactionReferenceNumber"));
		
		WibmoEvent event = new WibmoEvent();
		
		event.setDateTime(new Date());
		event.setTxnId(rechargeData.get("wibmoTxnId"));
		if (resultValue == true) {
			eventExtraData.put("EventDesc", "IAP SUCCESS");
			event.setStatus("Pass");
		} else {
			eventExtraData.put("EventDesc", "IAP FAIL");
			event.setStatus("Failed");
		}
		event.setFormattedAmount(UserSession.getCurrencyAlfCode() + " " + amount);
		event.setEventType(WibmoEvent.TYPE_TXN);
		event.setExtraData(eventExtraData);
						
		WibmoEventService.enqueueEvent(getApplicationContext(), "Recharge_"+resultEventCode, event);
	}

	/**
	 * Clears the saved operator for every subscriber number, not just one.
	 */
	public static void clearOperatorPrefs(Context context) {
		SharedPreferences pref = context.getSharedPreferences(operatorPrefsName, MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.clear();
		editor.commit();
	}
	
	final void showGenericError() {
		Toast.makeText(activity, getString(com.telrovan.R.string.error_generic_try_after_st), Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Returns a cancelled result whose ResDesc starts with "Recharge validate consumer - ".
	 */
	private void finishWithResult (String resCode, String resDesc) {
		Intent intent = new Intent();
		intent.putExtra("ResCode", resCode);
		intent.putExtra("ResDesc", "Recharge validate consumer - " + resDesc);
		
		setResult(Activity.RESULT_CANCELED, intent);
		finish();
	}

	private void processValidateResponse() {
		String resCode = validateResponse.getResponseCode();

		// On "00", the JSON payload supplies msgHash and the transaction, customer and merchant
		// info for the payment request. The payment result returns under
		// WibmoSDK.REQUEST_CODE_IAP_PAY.
		if ("00".equals(resCode)) {
			String jsonPayload = validateResponse.getPayload().getJsonReq();
			
			jsonParser = ServiceApiClient.getJsonParser();
			
			JsonObject asJsonObject = jsonParser.parse(jsonPayload).getAsJsonObject();
			
			String msgHash = gson.fromJson(asJsonObject.get("msgHash"), String.class);
			TransactionInfo transactionInfo = gson.fromJson(asJsonObject.get("transactionInfo"), TransactionInfo.class);
			CustomerInfo customerInfo = gson.fromJson(asJsonObject.get("customerInfo"), CustomerInfo.class);
			MerchantInfo merchantInfo = gson.fromJson(asJsonObject.get("merchantInfo"), MerchantInfo.class);
		
			initRequest = new WPayInitRequest();
			initRequest.setMsgHash(msgHash);
			initRequest.setTransactionInfo(transactionInfo);
			initRequest.setCustomerInfo(customerInfo);
			initRequest.setMerchantInfo(merchantInfo);
		
			requestStartTime = System.currentTimeMillis();
			WibmoSDK.startForInApp(activity, initRequest);
		} else if (resCode.equals("1110") || resCode.equals("1151") || resCode.equals("1152") || resCode.equals("1153")) {
			String msg = validateResponse.getResponseMessage();
			int index1 = msg.indexOf("["), index2 = msg.indexOf("]");
			String operatorMsg = (index1 >= 0 && index2 > index1) ? msg.substring(index1 + 1, index2) : msg;

			UiUtils.showErrorToast(activity, operatorMsg);
		} else {
			UiUtils.showErrorToast(activity, validateResponse.getResponseMessage());
		}
	}
		
	@Override
	protected void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		// The marker tells onRestoreInstanceState that the state came from here. Operator id and
		// amount are saved only when an operator is selected.
		state.putBoolean("wasSaved", true);
		if (selectedOperator != null) {
			state.putString("operatorId", String.valueOf(selectedOperator.operatorId));
			state.putString("amount", amount);
		}
	}

	@Override
	protected void onRestoreInstanceState (Bundle savedInstanceState) {
		// The restored operator id is used later as the operatorId extra when selectedOperator is
		// null.
		if (savedInstanceState != null && savedInstanceState.getBoolean("wasSaved", false)) {
			savedOperatorId = savedInstanceState.getString("operatorId");
			amount = savedInstanceState.getString("amount");
			amountEditText.setText(amount);
		}
	}

	@Override
	public void onDestroy() {
		// Cleared so that a new instance pings the server again.
		subscribed = false;
		super.onDestroy();
	}
}
