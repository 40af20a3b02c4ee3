package com.meltelix.wibmo.core.android;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.telephony.SubscriptionInfo;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.meltelix.wibmo.core.CoreHelper;
import com.meltelix.wibmo.core.DeviceProof;
import com.meltelix.wibmo.core.SimProofStore;
import com.meltelix.wibmo.core.UserSession;
import com.meltelix.wibmo.core.WibmoApi;
import com.meltelix.wibmo.core.WibmoException;
import com.meltelix.wibmo.core.android.base.WibmoNonLoggedinActivity;
import com.meltelix.wibmo.core.android.handler.TimeoutTimer;
import com.meltelix.wibmo.core.android.image.BankLogoHelper;
import com.meltelix.wibmo.core.android.qco.QCOMobileData;
import com.meltelix.wibmo.core.android.service.BackgroundService;
import com.meltelix.wibmo.core.android.service.WibmoEventService;
import com.meltelix.wibmo.core.android.util.DeviceInfo2;
import com.meltelix.wibmo.core.android.util.PermissionUtils;
import com.meltelix.wibmo.core.android.util.SmsUtil;
import com.meltelix.wibmo.core.pojo.VerifyNewPhoneReq;
import com.meltelix.wibmo.core.pojo.VerifyNewPhoneRes;
import com.meltelix.wibmo.core.pojo.WibmoEvent;
import com.meltelix.wibmo.hdfc.R;
import com.meltelix.wibmo.sdk.inapp.InAppUtil;
import com.meltelix.wibmo.setting.SelectWibmoBankActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class ActivityVerifyNewPhone extends WibmoNonLoggedinActivity {
	
	private static final int MAX_WAIT_COUNT = 30;
	
	private VerifyNewPhoneReq phoneReq = null;
	Class callbackClass = null;
	Bundle extras = null;
	Uri data = null;
	int requestCode = 0;

	private RelativeLayout waitScreen = null;
	private ScrollView mainScreen = null;
	private View container = null;

	private ViewGroup phoneVerificationView = null;
	private ViewGroup phoneVerificationGroup = null;
	Button abortButton = null;
	private CheckBox dontAskAgainV1Check = null;
	private CheckBox dontAskAgainCheck = null;
	boolean verificationSent = false;
	long verificationStartTime = 0;
	int elapsedSeconds = 0;
	
	private Spinner spinner = null;
	private QCOMobileData[] mobileDataOptions = null;
	private ArrayAdapter<QCOMobileData> mobileDataAdapter = null;

	private Subscription verifySubscription = null;
	private Spinner numberSpinner = null;
	Spinner simSpinner = null;
	private ArrayAdapter<String> simAdapter = null;

	private String selectNumberLabel = null;
	private String selectSimLabel = null;
	private String skipLabel = null;
	
	private Subscription waitSubscription = null;
	private TimeoutTimer timeoutTimer; 

	/**
	 * The orientation stays locked while the wait screen is shown and is released when it is
	 * hidden, so calls with true and false must be paired.
	 */
	@Override
	public void showWait(boolean b) {
		if (b) {
			UiUtils.lockOrientation(ActivityVerifyNewPhone.this);
			mainScreen.setVisibility(View.INVISIBLE);
			waitScreen.setVisibility(View.VISIBLE);
		} else {
			mainScreen.setVisibility(View.VISIBLE);
			waitScreen.setVisibility(View.INVISIBLE);
			UiUtils.resetOrientation(ActivityVerifyNewPhone.this);
		}
	}

	@Override
	protected void onDestroy() {
		SmsUtil.unregisterSmsReceivers(this);

		super.onDestroy();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		InAppUtil.addBreadCrumb("4");

		Intent intent = getIntent();
		extras = intent.getExtras();
		if (extras != null) {
			if(null != extras.keySet()){
				new StringBuilder("Intent extras: ").append(extras.keySet().iterator());
			}
			callbackClass = (Class) extras.getSerializable("callback");
			data = getIntent().getData();

			requestCode = extras.getInt("requestCode", 0);
		}

		
		doOnCreatePreChecks();

		new StringBuilder("SIM : ").append(DeviceInfo2.getDeviceInfo(activity).simSerialNumber);
		new StringBuilder("Device Name : ").append(DeviceInfo2.getDeviceInfo(activity).describe());

		this.setContentView(R.layout.activity_verify_phone);
		doOnCreatePostChecks();

		initCustomActionBar(false, true);

		selectNumberLabel = activity.getResources().getString(R.string.label_select_num);
		selectSimLabel = activity.getResources().getString(R.string.label_select_sim);
		skipLabel = activity.getResources().getString(R.string.label_other_num_skip_ver);
		container = activityContainer;
		waitScreen = (RelativeLayout) findViewById(R.id.rl_wait_screen);
		mainScreen = (ScrollView) findViewById(R.id.sv_main_screen);

		// phone number selection.
		phoneVerificationView = (ViewGroup) findViewById(R.id.merge_phone_verification_v4);
		phoneVerificationView.setVisibility(View.VISIBLE);
		phoneVerificationGroup = phoneVerificationView;
		final TextView continueButton = (TextView) phoneVerificationGroup.findViewById(R.id.main_btnContinue);
		final View simRow = phoneVerificationGroup.findViewById(R.id.ph_no_sel_ll);
		UiUtils.styleButton(activity, continueButton);
		numberSpinner = (Spinner) phoneVerificationGroup.findViewById(R.id.myNumberSpinner);
		dontAskAgainCheck = (CheckBox) phoneVerificationGroup.findViewById(R.id.check_dont_ask_again_v2);
		final CheckBox personalDeviceCheck = (CheckBox) phoneVerificationGroup.findViewById(R.id.check_personal_device);

		List<String> usersMobile = UserSession.getUsersMobile();

		// With no registered mobile numbers the activity finishes at once. All listeners and
		// abortButton are set up only in this branch.
		if (usersMobile != null && !usersMobile.isEmpty()) {
			List<String> numberOptions = new ArrayList<String>(usersMobile);
			numberOptions.add(0, selectNumberLabel);
			numberOptions.add(skipLabel);
			ArrayAdapter<String> numberAdapter = new ArrayAdapter<String>(this, R.layout.multiline_spinner_dropdown_item, numberOptions);
			numberAdapter.setDropDownViewResource(R.layout.multiline_spinner_dropdown_item);
			numberSpinner.setAdapter(numberAdapter);
			dontAskAgainV1Check = (CheckBox) findViewById(R.id.check_dont_ask_again_v1);
			final CheckBox regNumCheck = (CheckBox)findViewById(R.id.check_reg_num);
			final View notMyDeviceButton = findViewById(R.id.main_btnNotMyDevice);
			if (notMyDeviceButton != null) {
				notMyDeviceButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// abortButton is assigned further down in onCreate. These click handlers
						// can only run after onCreate returns, so it is set by then.
						abortButton.setVisibility(View.INVISIBLE);
						skipVerification();
					}
				});
			}
			final View trustButton = findViewById(R.id.main_btTrust);
			if (trustButton != null) {
				trustButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						abortButton.setVisibility(View.VISIBLE);
						startPhoneVerification();
					}
				});
			}
			if (continueButton != null) {
				continueButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						abortButton.setVisibility(View.VISIBLE);
						if (personalDeviceCheck.isChecked()) {
							// With the registered-number box checked, verification starts without
							// checking the SIM or number selection.
							if(regNumCheck == null || !(regNumCheck.isChecked())){
								// A SIM must be chosen only when the SIM row is shown. It is shown
								// only while the personal-device box is checked.
								if(simRow.getVisibility() == View.VISIBLE){
									String selectedSim = (String) simSpinner.getSelectedItem();
									if (selectSimLabel.equals(selectedSim)) {
										UiUtils.showErrorToast(activity, getString(R.string.label_pls_select_sim));
										return;
									}

								}
								String selectedNumber = (String) numberSpinner.getSelectedItem();
								if (selectNumberLabel.equals(selectedNumber)) {
									UiUtils.showErrorToast(activity, getString(R.string.label_pls_select_num));
								} else if (skipLabel.equals(selectedNumber)) {
									skipVerification();
								} else {
									startPhoneVerification();
								}
							} else {
								startPhoneVerification();	
							}
						} else {
							skipVerification();
						}
					}
				});
			}
			if (regNumCheck != null) {
				regNumCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
						// The "don't ask again" box is cleared and hidden only if the device is
						// also marked personal. Unchecking always shows it again.
						if (isChecked) {
							// only hide the "don't ask again" option when the device is marked personal
							if(personalDeviceCheck.isChecked()){
								dontAskAgainCheck.setChecked(false);
								dontAskAgainCheck.setVisibility(View.INVISIBLE);
							}
							
						} else {
							dontAskAgainCheck.setVisibility(View.VISIBLE);
						}
					}
				});
			}
			if (personalDeviceCheck != null) {
				personalDeviceCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
						// Checking personal device shows the SIM row. The button reads skip or
						// continue depending on whether the skip option is selected, and "don't
						// ask again" is cleared.
						if (isChecked) { 
							simRow.setVisibility(View.VISIBLE);
							
							String selectedNumber = (String) numberSpinner.getSelectedItem();
							if (skipLabel.equals(selectedNumber)) {
								dontAskAgainCheck.setChecked(false);
								dontAskAgainCheck.setVisibility(View.VISIBLE);
								continueButton.setText(getString(R.string.label_skip));
							} else {
								dontAskAgainCheck.setChecked(false);
								dontAskAgainCheck.setVisibility(View.INVISIBLE);
								continueButton.setText(getString(com.telrovan.R.string.label_continue));
							}
						} else {
							dontAskAgainCheck.setVisibility(View.VISIBLE);
							continueButton.setText(getString(R.string.label_skip));
							simRow.setVisibility(View.GONE);
						}
					}
				});
			}
			if (numberSpinner != null) {
				numberSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
						String selectedNumber = (String) numberSpinner.getSelectedItem();
						if (skipLabel.equals(selectedNumber)) {
							dontAskAgainCheck.setChecked(false);
							dontAskAgainCheck.setVisibility(View.VISIBLE);
							continueButton.setText(getString(R.string.label_skip));
						} else {
							continueButton.setText(getString(com.telrovan.R.string.label_continue));
							dontAskAgainCheck.setChecked(false);
							dontAskAgainCheck.setVisibility(View.INVISIBLE);
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> adapterView) {
						// do nothing.
					}
				});
			}
			if (dontAskAgainV1Check != null) {
				dontAskAgainV1Check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
						if (isChecked) {
							if (trustButton != null) {
								trustButton.setVisibility(View.GONE);
							}
						} else {
							if (trustButton != null) {
								trustButton.setVisibility(View.VISIBLE);
							}
						}
					}
				});
			}

			phoneReq = UserSession.getVerifyNewPhoneReq();

			abortButton = (Button) findViewById(com.telrovan.R.id.abort_button);
			UiUtils.styleButton(activity, abortButton);
			abortButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (verifySubscription != null) {
						compositeSubscription.remove(verifySubscription);
						verifySubscription.unsubscribe();
					}
					abortButton.setVisibility(View.INVISIBLE);

					// verificationSent is set only after the first SMS went out. In that case the
					// status check is handed to BackgroundService with phoneReq, so an SMS already
					// sent can still be checked after the user aborts.
					if (verificationSent) {
						BackgroundService.enqueueWork(activity, "CheckPVCStatus", phoneReq);
					}
					skipVerification();
				}
			});
			
			BankLogoHelper.setFooterLogo(this, (ImageView) ((RelativeLayout) findViewById(R.id.nl_footer_inc_wait))
					.findViewById(R.id.pci_logo),null);

			final TextView simText = (TextView) phoneVerificationGroup.findViewById(R.id.mySimText);
			simSpinner = (Spinner) phoneVerificationGroup.findViewById(R.id.mySimSpinner);
			if (SmsUtil.supportsMultiSim()) {
				SmsUtil.logSubscriptions(this);
				if (SmsUtil.hasMultipleSims(this) && SmsUtil.getActiveSubscriptions(this) != null) {
					simText.setVisibility(View.GONE);
					simSpinner.setVisibility(View.VISIBLE);
					simAdapter = new ArrayAdapter<String>(this, R.layout.multiline_spinner_dropdown_item, buildSimOptions(SmsUtil.getActiveSubscriptions(this)));
					simAdapter.setDropDownViewResource(R.layout.multiline_spinner_dropdown_item);
					simSpinner.setAdapter(simAdapter);
				} else {
					simText.setVisibility(View.VISIBLE);
					simSpinner.setVisibility(View.GONE);
				}
			} else {
				simText.setVisibility(View.VISIBLE);
				simSpinner.setVisibility(View.GONE);
			}
			
			ImageView oneStepIcon = (ImageView) findViewById(R.id.one_step_icon);
			if(oneStepIcon != null){
				if(getResources().getBoolean(R.bool.enable_icon_in_sim_verification)){
					oneStepIcon.setVisibility(View.VISIBLE);
				} else{
					oneStepIcon.setVisibility(View.GONE);
				}
			}
			
			doHouseKeeping();

			// The timeout is armed only when the activity was started for a result. On expiry the
			// caller gets RESULT_CANCELED with ResCode 203.
			if (requestCode != 0 && timeoutTimer == null) {
				timeoutTimer = new TimeoutTimer(this); 
				timeoutTimer.onTimeout = new Runnable() {
					@Override public void run() {
						Intent i = new Intent();
						i.putExtra("ResCode","203");
						i.putExtra("ResDesc","InAppPVC - User Timeout");
						activity.setResult(Activity.RESULT_CANCELED,i);
						finish();
					}
				};
				waitSubscription = timeoutTimer.start();
				if(null != waitSubscription) {
					compositeSubscription.add(waitSubscription);
				}
			}
		} else {
			finish();
		}
	}

	@SuppressLint("NewApi")
	@Override
	protected void onPause() {
		// The container is hidden while the activity is paused and shown again in onResume.
		super.onPause();
		container.setVisibility(View.INVISIBLE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		container.setVisibility(View.VISIBLE);
	}

	@SuppressLint("NewApi")
	private List<String> buildSimOptions(List<SubscriptionInfo> subsList) {
		List<String> options = new ArrayList<String>(subsList.size()+1);
		options.add(selectSimLabel);
		for (int i = 0; i < subsList.size(); i++) {
			options.add("SIM "+(subsList.get(i).getSimSlotIndex()+1)+" : "+subsList.get(i).getDisplayName());
		}
		return options;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.only_about, menu);        
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result=false;
		switch (item.getItemId()) {
		case android.R.id.home:{
			// requestCode 0 means the activity was not started for a result, so up and back go to
			// login. Otherwise back acts as skip.
			if(requestCode == 0){
				UiUtils.goToLogin(activity);
			} else {
				onBackPressed();
			}
			result = true;
			break;
		}
		default:{
			result = CoreHelper.handleMenuItem(item, ActivityVerifyNewPhone.this);
			if (!result) {
				result = super.onOptionsItemSelected(item);
			}
		}
		}    
		return result;
	}

	@Override
	public void onBackPressed() {
		if(requestCode == 0){
			UiUtils.goToLogin(activity);
		} else {
			abortButton.setVisibility(View.INVISIBLE);
			skipVerification();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		// Results for these request codes are passed back to this activity's caller unchanged, and
		// the activity then finishes.
		case 24671:
		case 24672:
		case 24673:{
			setResult(resultCode, data);
			finish();
			break;
		}
		}

	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// 14 is the request code used for the SEND_SMS request in startPhoneVerification, and the
		// two must match.
		if (requestCode == 14) {
			if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// We have SEND_SMS permission. Go ahead and perform the action.
				startPhoneVerification();
			} else {
				// Permission request was denied.
				PermissionUtils.showSettingsSnackbar(activity, getString(R.string.sms_send_permission_missing_msg));
			}
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	private void startPhoneVerification() {
		if(PermissionUtils.checkPermission(this, Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED){
			if (PermissionUtils.checkPermission(activity, Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED) {
			} else {
				// Permission is missing and must be requested.
				// Should we show an explanation?
				if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.SEND_SMS)) {
	
					// Show an explanation to the user *asynchronously* -- don't block
					// this thread waiting for the user's response! After the user
					// sees the explanation, try again to request the permission.
				    PermissionUtils.showDialogThen(activity, getString(R.string.sms_send_permission_rationale),
				    		new Runnable() {
								@Override public void run() {
									// Request the permission.
									ActivityCompat.requestPermissions(activity,
									    new String[]{Manifest.permission.SEND_SMS},
									    14);
								}
							});
	
				} else {
					// Request the permission. The result will be received in onRequestPermissionResult().
					ActivityCompat.requestPermissions(activity,
					    new String[]{Manifest.permission.SEND_SMS},
					    14);
				}
			}
		} else {

			// The request travels to the verification block through this local.
			final VerifyNewPhoneReq req = phoneReq; 
			startWait();
			final ActivityVerifyNewPhone self = this;
			verifySubscription = Observable.create(new Observable.OnSubscribe<Map<String,Boolean>>() {
				@Override public void call(Subscriber<? super Map<String,Boolean>> subscriber) {
						try {
							WibmoEvent event = new WibmoEvent();
							event.setEventType(WibmoEvent.TYPE_ATTEMPT);
							event.setStatus("Attempt");
							WibmoEventService.enqueueEvent(getApplicationContext(),"PVC",event);
							SimProofStore.requestPublicKeyForPvc(self,req);
							final SimProofStore proofStore = new SimProofStore(req.getRsaPubKey(),req.getAesKeyForRsa());
							boolean loginFlag = false;
							boolean selectbankFlag = false;
							new StringBuilder("getForceAction: ").append(UserSession.getForceAction());
							// Type 1 when a device RSA key already exists and the force action is
							// not 21, otherwise type 2. Type 2 also stores a new device proof on
							// success.
							int verificationType = (DeviceProof.getRsaKey() != null) && UserSession.getForceAction() != 21L ?
									1 : 2;
							req.setVerificationType(verificationType);
							
							if(SmsUtil.hasMultipleSims(self) && simSpinner.getSelectedItemPosition() > 0){
								List<SubscriptionInfo> subList = SmsUtil.getActiveSubscriptions(self); 
								// Position 0 of the SIM spinner is the label from buildSimOptions,
								// so spinner position n maps to subscription n-1. If the label is
								// still selected, no SIM slot is stored here.
								SubscriptionInfo acSubInfo = subList.get(simSpinner.getSelectedItemPosition()-1);	//minus 1 coz 0th position is for label
								
								new StringBuilder("Selected SimSlotIndex: ").append(acSubInfo.getSimSlotIndex());
								
								// remember the selected SIM slot
								UserSession.setSimSlotIndex(self, acSubInfo.getSimSlotIndex());
							}
							
							String smsBody = proofStore.createSimProof(self,req,verificationType);
							
							final String smsPrefix = self.getString(R.string.sms_keyword_phone_verification);
							// This setting must hold at least two comma-separated numbers. Index 0
							// gets the first SMS, index 1 the possible second one. With fewer than
							// two, index 1 throws after the first SMS has already been sent.
							String[] simverificationPhoneNumbers = UserSession.getSimValidationPhoneNumbers().split(",");
							SmsUtil.sendSms(self,simverificationPhoneNumbers[0],smsPrefix + " "+smsBody,true);
							// The start time, second number, second-SMS flag and SMS body are kept
							// on req, which is the same object as phoneReq that abort enqueues.
							verificationStartTime = System.currentTimeMillis();
							req.setStartTime(verificationStartTime);
							req.setPhoneNubmerToSendFor2SMS(simverificationPhoneNumbers[1]);
							req.setSecondSmsSent(false);
							req.setSmsBodyFor2SMS(smsBody);
							verificationSent = true;
							self.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// The label change is posted to the UI thread with
									// runOnUiThread.
									abortButton.setText(R.string.label_lets_login_check_bg);
								}
							});
							elapsedSeconds = 0;
							// At most MAX_WAIT_COUNT polls, each after a 5 s sleep, so 30 × 5000
							// ms gives about 150 s. The wall-clock check below also stops the loop
							// once elapsed time passes 150 s, since each status call adds its own
							// time.
							for (int i = 0; i < MAX_WAIT_COUNT; i++) {
								Thread.currentThread().sleep(5000);
								final VerifyNewPhoneRes res = SimProofStore.checkPvcStatus(self,req);
								new StringBuilder("isSmsReached: ").append(res.isSmsReached());
								new StringBuilder("isStatus: ").append(res.isStatus());
								// Once the server reports the SMS as reached, polling stops
								// whatever the status is. Only a true status sets loginFlag.
								if (res.isSmsReached()) {
									if (res.isStatus()) {
										loginFlag = true;
										break;
									}
									break;
								} else {
									// An abort is noticed only here, between polls, so the loop
									// can run up to one more 5 s sleep after the user aborts.
									if(subscriber.isUnsubscribed()){
										break;
									}
									elapsedSeconds = (int)((System.currentTimeMillis() - verificationStartTime) / 1000L);
									if ((i >= (MAX_WAIT_COUNT-1)) || elapsedSeconds > 150.0) {
										throw new WibmoException(getString(R.string.error_phone_verification_timedout));
									} else {
										// The second SMS, to the second configured number, goes
										// out at most once. It is sent on the first poll where
										// more than 30 s have passed without the SMS arriving,
										// about the seventh poll at roughly 35 s.
										if(!req.isSecondSmsSent() && (elapsedSeconds > 30) && (!res.isSmsReached())){
											req.setSecondSmsSent(true);
											SmsUtil.sendSms(self,simverificationPhoneNumbers[1],smsPrefix + " "+smsBody,true);	
										}
									}
								}
							}

							if (loginFlag) {
								// Order matters: store the new proof, drop the cached copy, then
								// reload from prefs, so later reads use the new keys. The same
								// order is used for the device proof.
								SimProofStore.saveSimProof(self,req.getRsaPubKey(),req.getAesKeyForRsa());
								SimProofStore.clearCache();
								SimProofStore.restoreFromPrefs(self);
								if(verificationType == 2){
									DeviceProof.storeDeviceProof(self,req.getRsaPubKey(),req.getAesKeyForRsa());
									DeviceProof.clearCachedKeys();
									DeviceProof.loadDeviceProof(self);
								}
								selectbankFlag = UserSession.resolveBankAccount(self);
								event.setEventType(WibmoEvent.TYPE_NON_TXN);
								event.setStatus("Pass");
							} else {
								event.setEventType(WibmoEvent.TYPE_NON_TXN);
								event.setStatus("Failed");
							}
							WibmoEventService.enqueueEvent(getApplicationContext(),"PVC",event);
							// The balance is fetched only after a successful verification in a
							// wallet app, and not when the force action is 22.
							if(loginFlag && UserSession.getForceAction() != 22L && UserSession.isWalletApp(self)){
								WibmoApi.fetchAccountBalance(self);
							}
							
							// The keys here must match those read in onNext, which unboxes both
							// values.
							final Map<String,Boolean> map = new HashMap<String, Boolean>();
							map.put("loginFlag", loginFlag);
							map.put("selectBank", selectbankFlag);
							subscriber.onNext(map);
						} catch (Exception e) {
							subscriber.onError(e);
						} finally {
							// onCompleted runs in finally, even after onError or onNext. The
							// observer's onCompleted does nothing, so the UI is driven only by
							// onNext and onError.
							subscriber.onCompleted();
						}
				}
			}).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<Object>() {
				@Override
				public void onCompleted() {
				}

				@SuppressWarnings("unchecked")
				@Override
				public void onNext(Object t) {
					final Map<String,Boolean> map = (Map<String,Boolean>) t;

					try {
						boolean selectBankFlag = map.get("selectBank"); 
						boolean loginFlag = map.get("loginFlag");
						
						abortButton.setText(getString(com.telrovan.R.string.label_cancel));
						// A required bank selection takes precedence over continuing the login.
						// Its result comes back through onActivityResult with the same
						// requestCode.
						if (selectBankFlag) {
							Intent intent = new Intent(self, SelectWibmoBankActivity.class);
							intent.putExtra("caller", "LoginActivity");
							if (extras != null) {
								new StringBuilder("Extras O KeySet: ").append(extras.keySet());
								intent.putExtras(extras);
							}
							if (data != null) {
								intent.setData(data);
							}
							self.startActivityForResult(intent, requestCode);	
						} else if (loginFlag) {
							if (extras == null) {
								extras = new Bundle();
							}
							extras.putBoolean("SKIP_VERIFY_PHONE", true);
							LoginRouter.navigateAfterLogin(self, extras, data, callbackClass, requestCode);
						} else {
							UiUtils.showAlert(self, getString(R.string.error_phone_verification_failed));
							// The last option is skipLabel, added at the end of the number list,
							// so after a failure the spinner moves to skip.
							numberSpinner.setSelection(numberSpinner.getAdapter().getCount() - 1);
							UiUtils.showErrorToast(self, getString(R.string.error_phone_verification_failed_other));
						}
					} finally {
						stopWait();
					}
				}
				
				@Override
				public void onError(Throwable e) {
					// Unchecking the personal-device box runs its listener, which hides the SIM
					// row and turns the continue button into skip.
					stopWait();
					UiUtils.handleError(self, e);
					CheckBox personalDeviceCheck = (CheckBox) findViewById(R.id.check_personal_device);
					if (personalDeviceCheck != null) {
						personalDeviceCheck.setChecked(false);
						UiUtils.showErrorToast(self, (getString(R.string.error_phone_verification_timedout_uncheck)));
					}
				}
			});
			if(null != verifySubscription) {
				compositeSubscription.add(verifySubscription);
			}
		}
	}

	private void skipVerification() {
		startWait();

		final boolean skipChecked;
		// The v2 "don't ask again" box takes precedence over the v1 box. With neither present, the
		// preference is not stored.
		if (dontAskAgainCheck != null) {
			skipChecked = dontAskAgainCheck.isChecked();
		} else if (dontAskAgainV1Check != null) {
			skipChecked = dontAskAgainV1Check.isChecked();
		} else {
			// neither "don't ask again" control is present.
			skipChecked = false;
		}
		Subscription skipSubscription = Observable.create(new Observable.OnSubscribe<Boolean>() {
			@Override public void call(Subscriber<? super Boolean> subscriber) {
				try {
					if (skipChecked) {
						UserSession.setDontVerifyPhone(ActivityVerifyNewPhone.this,true);
					}
					// A failed wallet check is ignored so that skipping always moves on to
					// navigation.
					try {
						UserSession.checkWalletAccount((WaitView) ActivityVerifyNewPhone.this);
					} catch (Exception e) {
					}
					subscriber.onNext(new Boolean(true));
				} catch (Exception e) {
					subscriber.onError(e);
				} finally {
					subscriber.onCompleted();
				}
			}
		}).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<Boolean>() {
			@Override
			public void onCompleted() {
			}

			@Override
			public void onError(Throwable e) {
				UiUtils.handleError(ActivityVerifyNewPhone.this, e);
				stopWait();
			}

			@Override
			public void onNext(Boolean t) {
				//INFO: we are setting it to true here..
				if (extras == null) {
					extras = new Bundle();
				}
				extras.putBoolean("SKIP_VERIFY_PHONE", true);
				LoginRouter.navigateAfterLogin(ActivityVerifyNewPhone.this,extras,data,callbackClass,requestCode);
				// With requestCode 0 the wait screen stays up, and the activity finishes after a
				// one-second delay on a separate thread. Otherwise only the wait screen is
				// removed.
				if (requestCode == 0) {
					Thread skipThread = new Thread() {
						@Override
						public void run() {
							try {
								Thread.currentThread().sleep(1000);
							} catch (InterruptedException e1) {
							}
							ActivityVerifyNewPhone.this.runOnUiThread(new Runnable() {
								@Override public void run() {
									stopWait();
									finish();
								}
							});
						}
					};
					skipThread.setName("Do Skip Thread");
					skipThread.start();
				} else {
					stopWait();
				}
			}
		});
		if (skipSubscription != null) {
			compositeSubscription.add(skipSubscription);			
		}
	}
}
