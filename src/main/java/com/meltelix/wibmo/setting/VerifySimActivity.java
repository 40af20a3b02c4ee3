/*
 * Lets a logged-in user prove that the SIM in this phone belongs to them: an SMS carrying a SIM
 * proof is sent, and the server is polled until it reports the message arrived. onCreate wires the
 * checkboxes, the number spinner and the SIM spinner; the verify and trust buttons lead to
 * startSmsVerification, which first secures the SEND_SMS permission and then runs the
 * send-and-poll work on an io thread. The outcome returns on the main thread, sets the activity
 * result and finishes. The abort button cancels a running attempt, and the static
 * promptSimVerification offers this screen through a snackbar.
 */
package com.meltelix.wibmo.setting;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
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

import com.meltelix.wibmo.core.WibmoAuthExpiredException;
import com.meltelix.wibmo.core.WibmoException;
import com.meltelix.wibmo.core.CoreHelper;
import com.meltelix.wibmo.core.DeviceProof;
import com.meltelix.wibmo.core.SimProofStore;
import com.meltelix.wibmo.core.UserSession;
import com.meltelix.wibmo.core.android.UiUtils;
import com.meltelix.wibmo.core.android.base.WibmoLoggedinNonTopLevelActivity;
import com.meltelix.wibmo.core.android.service.BackgroundService;
import com.meltelix.wibmo.core.android.service.WibmoEventService;
import com.meltelix.wibmo.core.android.util.DeviceInfo2;
import com.meltelix.wibmo.core.android.util.PermissionUtils;
import com.meltelix.wibmo.core.android.util.SmsUtil;
import com.meltelix.wibmo.core.pojo.VerifyNewPhoneReq;
import com.meltelix.wibmo.core.pojo.VerifyNewPhoneRes;
import com.meltelix.wibmo.core.pojo.WibmoEvent;
import com.meltelix.wibmo.hdfc.R;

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

/**
 * Trigger sim verification
 */
public class VerifySimActivity extends WibmoLoggedinNonTopLevelActivity {
	/**
	 * Taken from the session, or built in onCreate with the current auth token. It carries the
	 * keys, start time and second-SMS state through the polling loop.
	 */
	private VerifyNewPhoneReq verifyReq = null;
	private RelativeLayout waitScreen = null;
	private ScrollView mainScreen = null;
	private View containerView = null;
	private ViewGroup mergeView = null;  //phoneVerificationView merged layout
	private ViewGroup phoneVerificationView = null;  //phoneVerificationView merged layout
	private Button abortButton = null;
	private CheckBox dontAskAgainV1Check = null;  //used only for V1
	private CheckBox dontAskAgainCheck = null; //used only for V2
	private boolean checkPvcStatus = false;
	/**
	 * Both counters are written from the io thread inside the polling loop.
	 */
	long startTime = 0;
	int elapsedSeconds = 0;
	/**
	 * The current verification run. Abort removes and unsubscribes it, and the loop stops at its
	 * next poll when it sees isUnsubscribed.
	 */
	private Subscription subscription = null;
	private Spinner numberSpinner = null;
	Spinner simSpinner = null;
	private ArrayAdapter<String> simAdapter = null;
	/**
	 * These placeholder entries are matched with equals against the selected spinner item to tell
	 * prompts and the skip choice apart from real numbers or SIMs. buildSimLabels writes its own
	 * literal, which must stay equal to selectSimLabel.
	 */
	final String selectNumberLabel = "Select number";
	final String selectSimLabel = "Select SIM";
	final String otherNumberLabel = "Other number,\nskip verification";

	/**
	 * Returns true only when the snackbar is shown. That needs the feature flag, no user opt-out,
	 * a trusted device, a readable SIM id and a "true" validation setting, plus either no
	 * SimProofStore instance or a status string of exactly "false". A null status with a stored
	 * proof returns false.
	 */
	public static boolean promptSimVerification(final Activity activity) {
		if (activity.getResources().getBoolean(R.bool.enable_soft_push_sim_verification)
				&& !UserSession.isDontVerifyPhone(activity) && UserSession.isDeviceTrusted()
				&& DeviceInfo2.getDeviceInfo(activity).getSimId(activity, false) != null
				&& "true".equals(UserSession.isSimValidationEnabled())) {
			SimProofStore spStore = SimProofStore.getInstance(activity);
			if (spStore == null
					|| (UserSession.getSimProofValidationStatus() != null && "false".equals(UserSession
							.getSimProofValidationStatus()))) {
				Snackbar snackbar = Snackbar
						.make(activity.findViewById(android.R.id.content),
								activity.getString(R.string.label_hint_sim_verification), Snackbar.LENGTH_LONG)
						.setAction(activity.getString(R.string.label_verify_now), new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								Intent intent = new Intent(activity, VerifySimActivity.class);
								// Request code 0; this screen reports RESULT_OK or RESULT_CANCELED
								// when it finishes.
								activity.startActivityForResult(intent, 0);
							}
						});
				snackbar.setActionTextColor(activity.getResources().getColor(R.color.snackbar_action_color));
				TextView tv = (TextView) snackbar.getView().findViewById(com.telrovan.R.id.snackbar_text);
				tv.setTextColor(activity.getResources().getColor(R.color.snackbar_text_color));
				snackbar.show();
				return true;
			}
		}
		return false;
	}

	@Override
	public void showWait(boolean show) {
		// Orientation stays locked while the wait screen is up and is released only when it hides
		// again.
		if (show) {
			UiUtils.lockOrientation(this);
			mainScreen.setVisibility(View.INVISIBLE);
			waitScreen.setVisibility(View.VISIBLE);
		} else {
			mainScreen.setVisibility(View.VISIBLE);
			waitScreen.setVisibility(View.INVISIBLE);
			UiUtils.resetOrientation(this);
		}
	}

	@Override
	protected void onDestroy() {
		// Receivers are unregistered before the base class tears down the activity.
		SmsUtil.unregisterSmsReceivers(this);
		super.onDestroy();
	}

	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		doOnCreatePreChecks();

		setContentView(R.layout.activity_verify_sim);
		doOnCreatePostChecks();
		initCustomActionBar(false, true);
		containerView = activityContainer;

		waitScreen = (RelativeLayout) findViewById(R.id.rl_wait_screen);
		mainScreen = (ScrollView) findViewById(R.id.sv_main_screen);

		mergeView = (ViewGroup) findViewById(R.id.merge_phone_verification_v4);
		mergeView.setVisibility(View.VISIBLE);

		phoneVerificationView = mergeView;
		final TextView verifyButton = (TextView) phoneVerificationView.findViewById(R.id.main_btnContinue);
		final View phoneNoSelLayout = phoneVerificationView.findViewById(R.id.ph_no_sel_ll);
		UiUtils.styleButton(activity, verifyButton);
		numberSpinner = (Spinner) phoneVerificationView.findViewById(R.id.myNumberSpinner);
		dontAskAgainCheck = (CheckBox) phoneVerificationView.findViewById(R.id.check_dont_ask_again_v2);
		final CheckBox personalDeviceCheck = (CheckBox) phoneVerificationView
				.findViewById(R.id.check_personal_device);

		List<String> phoneNumbers = UserSession.getUsersMobile();
		// With no registered mobile numbers the screen closes at once and opens the indicator
		// screen instead. It returns before any listener is wired.
		if (phoneNumbers == null || phoneNumbers.isEmpty()) {
			finish();
			Intent intent = new Intent(activity, SimVerificationIndicatorActivity.class);
			activity.startActivityForResult(intent, 0);
			return;
		}
		//add dummy selection at start and stop
		phoneNumbers = new ArrayList<String>(phoneNumbers);
		phoneNumbers.add(0, selectNumberLabel);
		phoneNumbers.add(otherNumberLabel);
		ArrayAdapter<String> phoneArrayAdapter = new ArrayAdapter<String>(VerifySimActivity.this,
				R.layout.multiline_spinner_dropdown_item, phoneNumbers);
		phoneArrayAdapter.setDropDownViewResource(R.layout.multiline_spinner_dropdown_item);
		numberSpinner.setAdapter(phoneArrayAdapter);

		{
			//SIM and device details, built for logging only
			StringBuilder debugSb = new StringBuilder();
			debugSb.append("SIM : ").append(DeviceInfo2.getDeviceInfo(activity).simSerialNumber);

			debugSb.setLength(0);
			debugSb.append("Device Name : ").append(DeviceInfo2.getDeviceInfo(activity).describe());
		}

		dontAskAgainV1Check = (CheckBox) findViewById(R.id.check_dont_ask_again_v1);
		final CheckBox regNumCheck = (CheckBox) findViewById(R.id.check_reg_num);
		final View notMyDeviceButton = findViewById(R.id.main_btnNotMyDevice);
		if (notMyDeviceButton != null) {
			notMyDeviceButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					abortButton.setVisibility(View.INVISIBLE);
					// The V2 opt-out box takes precedence when present, falling back to the V1
					// box. A checked box stores the opt-out that promptSimVerification reads
					// later. The same choice repeats in the skip and abort paths.
					boolean dontAskAgain = false;
					if (dontAskAgainCheck != null) {
						dontAskAgain = dontAskAgainCheck.isChecked();
					} else if (dontAskAgainV1Check != null) {
						dontAskAgain = dontAskAgainV1Check.isChecked();
					}
					if (dontAskAgain) {
						UserSession.setDontVerifyPhone(activity, true);
					}
					finish();
				}
			});
		}
		final View trustButton = findViewById(R.id.main_btTrust);
		if (trustButton != null) {
			trustButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					abortButton.setVisibility(View.VISIBLE);
					startSmsVerification();
				}
			});
		}
		// Without the personal-device box checked, the button only skips. When it is checked: a
		// checked registered-number box verifies at once; otherwise the SIM prompt, then the
		// number prompt, are rejected with a toast, "Other number" skips, and any real number
		// verifies.
		if (verifyButton != null) {
			verifyButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					abortButton.setVisibility(View.VISIBLE);

					boolean personalDevice = personalDeviceCheck.isChecked();
					if (personalDevice) {
						boolean registeredNumber = regNumCheck != null && regNumCheck.isChecked();
						if (registeredNumber) {
							startSmsVerification();
						} else if (phoneNoSelLayout.getVisibility() == View.VISIBLE
								&& selectSimLabel.equals(simSpinner.getSelectedItem())) {
							UiUtils.showErrorToast(activity, getString(R.string.label_pls_select_sim));
						} else {
							String phoneNumber = (String) numberSpinner.getSelectedItem();
							if (selectNumberLabel.equals(phoneNumber)) {
								UiUtils.showErrorToast(activity, getString(R.string.label_pls_select_num));
							} else if (otherNumberLabel.equals(phoneNumber)) {
								//skip this phone number
								boolean dontAskAgain = false;
								if (dontAskAgainCheck != null) {
									dontAskAgain = dontAskAgainCheck.isChecked();
								} else if (dontAskAgainV1Check != null) {
									dontAskAgain = dontAskAgainV1Check.isChecked();
								}
								if (dontAskAgain) {
									UserSession.setDontVerifyPhone(activity, true);
								}
								finish();
							} else {
								startSmsVerification();
							}
						}
					} else {
						//skip this phone number
						boolean dontAskAgain = false;
						if (dontAskAgainCheck != null) {
							dontAskAgain = dontAskAgainCheck.isChecked();
						} else if (dontAskAgainV1Check != null) {
							dontAskAgain = dontAskAgainV1Check.isChecked();
						}
						if (dontAskAgain) {
							UserSession.setDontVerifyPhone(activity, true);
						}
						finish();
					}
				}
			});
		}
		if (regNumCheck != null) {
			// Checking both boxes hides and clears the opt-out box, so verifying this number
			// cannot also store an opt-out. Unchecking shows it again.
			regNumCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {
					if (isChecked) {
						if (personalDeviceCheck.isChecked()) {
							//both checkboxes checked
							dontAskAgainCheck.setChecked(false);
							dontAskAgainCheck.setVisibility(View.INVISIBLE);
						}
					} else {
						dontAskAgainCheck.setVisibility(View.VISIBLE);
					}
				}
			});
		}
		//for setting initial label and dontask check state
		if (personalDeviceCheck != null) {
			// Also drives the button label. Checking shows the number picker and reads "Continue"
			// unless "Other number" is selected; unchecking hides the picker and reads "Skip".
			personalDeviceCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {
					if (isChecked) {
						phoneNoSelLayout.setVisibility(View.VISIBLE);
						//personal device
						String phoneNumber = (String) numberSpinner.getSelectedItem();
						if (otherNumberLabel.equals(phoneNumber)) {
							dontAskAgainCheck.setChecked(false);
							verifyButton.setText(getString(R.string.label_skip));
						} else {
							//not other num
							dontAskAgainCheck.setChecked(false);
							dontAskAgainCheck.setVisibility(View.INVISIBLE);
							verifyButton.setText(getString(com.telrovan.R.string.label_continue));
						}
					} else {
						dontAskAgainCheck.setVisibility(View.VISIBLE);
						verifyButton.setText(getString(R.string.label_skip));
						phoneNoSelLayout.setVisibility(View.GONE);
					}
				}
			});
		}

		if (numberSpinner != null) {
			// Each selection clears the opt-out box. Only "Other number" shows it and turns the
			// button into "Skip".
			numberSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
					String phoneNumber = (String) numberSpinner.getSelectedItem();
					if (otherNumberLabel.equals(phoneNumber)) {
						dontAskAgainCheck.setChecked(false);
						dontAskAgainCheck.setVisibility(View.VISIBLE);
						verifyButton.setText(getString(R.string.label_skip));
					} else {
						verifyButton.setText(getString(com.telrovan.R.string.label_continue));
						dontAskAgainCheck.setChecked(false);
						dontAskAgainCheck.setVisibility(View.INVISIBLE);
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parentView) {
				}

			});
		}
		if (dontAskAgainV1Check != null) {
			// With the V1 opt-out checked the trust button is removed, leaving only the
			// not-my-device way out.
			dontAskAgainV1Check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {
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

		// An expired token sends the user to login and returns before the abort button and SIM
		// spinner are set up.
		verifyReq = UserSession.getVerifyNewPhoneReq();
		if (verifyReq == null) {
			verifyReq = new VerifyNewPhoneReq();
			try {
				verifyReq.setTempLoginToken(UserSession.getAuthToken());
			} catch (WibmoAuthExpiredException authEx) {
				UiUtils.goToLogin(activity);
				return;
			}
		}
		abortButton = (Button) findViewById(com.telrovan.R.id.abort_button);
		UiUtils.styleButton(activity, abortButton);
		abortButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Removing before unsubscribing keeps the composite from holding a finished run.
				if (subscription != null) {
					compositeSubscription.remove(subscription);
					subscription.unsubscribe();
				}
				abortButton.setVisibility(View.INVISIBLE);
				if (checkPvcStatus) {
					//enqueue VerifyNewPhoneReq
					BackgroundService.enqueueWork(activity, "CheckPVCStatus", verifyReq);
				}
				boolean dontAskAgain = false;
				if (dontAskAgainCheck != null) {
					dontAskAgain = dontAskAgainCheck.isChecked();
				} else if (dontAskAgainV1Check != null) {
					dontAskAgain = dontAskAgainV1Check.isChecked();
				}
				if (dontAskAgain) {
					UserSession.setDontVerifyPhone(activity, true);
				}
				finish();
			}
		});

		// The SIM picker appears only when multi-SIM is supported, more than one SIM is present
		// and a subscription list exists. Otherwise the static text shows, and
		// startSmsVerification skips its SIM check because the spinner is not visible.
		TextView simText = (TextView) phoneVerificationView.findViewById(R.id.mySimText);
		simSpinner = (Spinner) phoneVerificationView.findViewById(R.id.mySimSpinner);

		if (SmsUtil.supportsMultiSim()) {
			SmsUtil.logSubscriptions(this);
			if (SmsUtil.hasMultipleSims(this) && SmsUtil.getActiveSubscriptions(this) != null) {
				simText.setVisibility(View.GONE);
				simSpinner.setVisibility(View.VISIBLE);

				simAdapter = new ArrayAdapter<String>(VerifySimActivity.this,
						R.layout.multiline_spinner_dropdown_item,
						buildSimLabels(SmsUtil.getActiveSubscriptions(VerifySimActivity.this)));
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

		final ImageView oneStepIcon = (ImageView) findViewById(R.id.one_step_icon);
		if (oneStepIcon != null) {
			if (getResources().getBoolean(R.bool.enable_icon_in_sim_verification)) {
				oneStepIcon.setVisibility(View.VISIBLE);
			} else {
				oneStepIcon.setVisibility(View.GONE);
			}
		}

		doHouseKeeping();
	}

	@SuppressLint("NewApi")
	private static List<String> buildSimLabels(List<SubscriptionInfo> list) {
		List<String> simArrayList = new ArrayList<String>(list.size() + 1);
		simArrayList.add("Select SIM");
		for (int i = 0; i < list.size(); i++) {
			simArrayList.add("SIM " + (list.get(i).getSimSlotIndex() + 1) + " : " + list.get(i).getDisplayName());
		}
		return simArrayList;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.only_about, menu);
		return true;
	}

	/**
	 * @see android.app.Activity#onOptionsItemSelected(MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The home arrow just finishes, so no result is set.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		} else if (CoreHelper.handleMenuItem(item, this)) {
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// 14 is the SEND_SMS permission request
		if (requestCode == 14) {
			// Exactly one result is expected because only SEND_SMS is requested. A grant reruns
			// the whole verification, and a denial points the user to settings.
			if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startSmsVerification();
			} else {
				PermissionUtils.showSettingsSnackbar(activity, getString(R.string.sms_send_permission_missing_msg));
			}
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	private void startSmsVerification() {
		if (PermissionUtils.checkPermission(this, Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED) {
			// Only a visible SIM spinner is checked, so on single-SIM devices this step never
			// blocks.
			if (simSpinner != null && simSpinner.getVisibility() == View.VISIBLE
					&& selectSimLabel.equals(simSpinner.getSelectedItem())) {
				UiUtils.showErrorToast(activity, getString(R.string.label_pls_select_sim));
				return;
			}
			final VerifyNewPhoneReq req = this.verifyReq;
			final VerifySimActivity host = VerifySimActivity.this;
			startWait();

			// The work runs on an io thread and blocks it with sleeps for up to about 150 seconds.
			// Its result map reaches the main thread through onNext, and any exception reaches it
			// through onError.
			subscription = Observable.create(new Observable.OnSubscribe<Map<String, Object>>() {
				@Override
				@SuppressLint("NewApi")
				public void call(Subscriber<? super Map<String, Object>> singleSubscriber) {
					try {
						WibmoEvent wibmoEvent = new WibmoEvent();
						wibmoEvent.setEventType(WibmoEvent.TYPE_ATTEMPT);
						wibmoEvent.setStatus(WibmoEvent.STATUS_ATTEMPT);
						WibmoEventService.enqueueEvent(host.getApplicationContext(), "PVC", wibmoEvent);

						// The public key request fills the RSA and AES keys on req that the proof
						// store is built from.
						SimProofStore.requestPublicKeyForPvc(host, req);
						SimProofStore spStore = new SimProofStore(req.getRsaPubKey(), req.getAesKeyForRsa());
						// Type 1 when a device RSA key already exists, else type 2. Type 2 also
						// stores a device proof after success.
						int verificationType = 2;
						if (DeviceProof.getRsaKey() != null) {
							verificationType = 1;
						}
						req.setVerificationType(verificationType);

						// Spinner position minus one skips the prompt entry. Position 2, for
						// instance, selects the second active subscription, whose slot is saved
						// for sending.
						if (SmsUtil.hasMultipleSims(host)) {
							SubscriptionInfo selectedSim = SmsUtil.getActiveSubscriptions(host).get(
									simSpinner.getSelectedItemPosition() - 1);
							new StringBuilder("Selected SimSlotIndex: ").append(selectedSim.getSimSlotIndex());
							UserSession.setSimSlotIndex(host, selectedSim.getSimSlotIndex());
						}

						String simProofData = spStore.createSimProof(host, req, verificationType);
						// send it via sms

						String keyword = getString(R.string.sms_keyword_phone_verification);
						// The setting must hold at least two comma-separated numbers: the first
						// SMS goes to index 0, and index 1 is kept for the second SMS.
						String[] phoneNumbers = UserSession.getSimValidationPhoneNumbers().split(",");
						SmsUtil.sendSms(host, phoneNumbers[0], keyword + " " + simProofData, true);
						startTime = System.currentTimeMillis();
						req.setStartTime(startTime);
						req.setPhoneNubmerToSendFor2SMS(phoneNumbers[1]);
						req.setSecondSmsSent(false);
						req.setSmsBodyFor2SMS(simProofData);
						boolean verificationFlag = false;
						elapsedSeconds = 0;
						// Thirty polls at five seconds each bound the wait near 150 seconds. The
						// timeout fires on the last poll or once more than 150 seconds have
						// passed. Server time per poll adds to this, so the elapsed check can trip
						// first.
						for (int i = 0; i < 30; i++) {
							Thread.currentThread().sleep(5000);
							VerifyNewPhoneRes verifyNewPhoneRes = SimProofStore.checkPvcStatus(host, req);
							new StringBuilder("isSmsReached: ").append(verifyNewPhoneRes.isSmsReached());
							new StringBuilder("isStatus: ").append(verifyNewPhoneRes.isStatus());
							// A reached SMS ends the loop with the server's status. An abort ends
							// it with the flag still false.
							if (verifyNewPhoneRes.isSmsReached()) {
								verificationFlag = verifyNewPhoneRes.isStatus();
								break;
							} else if (singleSubscriber.isUnsubscribed()) {
								// aborted by the user
								break;
							} else {
								elapsedSeconds = (int) ((System.currentTimeMillis() - startTime) / 1000);
								if (i == 29 || elapsedSeconds > 150) {
									throw new WibmoException(host.getString(R.string.error_phone_verification_timedout));
								}
								// The second number is tried once, on the first poll after 30
								// seconds without arrival, about the seventh poll at roughly 35
								// seconds.
								if (!req.isSecondSmsSent() && elapsedSeconds > 30 && !verifyNewPhoneRes.isSmsReached()) {
									req.setSecondSmsSent(true);
									SmsUtil.sendSms(host, phoneNumbers[1], keyword + " " + simProofData, true);
								}
							}
						}

						// On success the new proof is saved, the cache cleared and the store
						// reloaded from prefs, so later reads see the new keys. Both outcomes log
						// a non-transaction PVC event.
						if (verificationFlag) {
							// device verified successfully - store it
							SimProofStore.saveSimProof(host, req.getRsaPubKey(), req.getAesKeyForRsa());
							SimProofStore.clearCache();
							SimProofStore.restoreFromPrefs(host);
							if (verificationType == 2) {
								DeviceProof.storeDeviceProof(host, req.getRsaPubKey(), req.getAesKeyForRsa());
								DeviceProof.clearCachedKeys();
								DeviceProof.loadDeviceProof(host);
							}
							wibmoEvent.setEventType(WibmoEvent.TYPE_NON_TXN);
							wibmoEvent.setStatus(WibmoEvent.STATUS_PASS);
						} else {
							wibmoEvent.setEventType(WibmoEvent.TYPE_NON_TXN);
							wibmoEvent.setStatus(WibmoEvent.STATUS_FAILED);
						}
						WibmoEventService.enqueueEvent(host.getApplicationContext(), "PVC", wibmoEvent);

						Map<String, Object> results = new HashMap<>();
						results.put("verificationFlag", verificationFlag);
						singleSubscriber.onNext(results);
					} catch (Exception e) {
						singleSubscriber.onError(e);
					} finally {
						// onCompleted also follows onNext or onError here. The observer's
						// onCompleted does nothing, so all UI work sits in onNext and onError.
						singleSubscriber.onCompleted();
					}
				}
			}).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<Map<String, Object>>() {
				@Override
				public void onCompleted() {
				}

				@Override
				public void onError(Throwable e) {
					stopWait();
					UiUtils.handleError(host, e);
				}

				@Override
				public void onNext(Map<String, Object> response) {
					stopWait();
					// The flag is always put in the map above, so unboxing it here does not meet
					// null.
					boolean status = (Boolean) response.get("verificationFlag");

					abortButton.setText(getString(com.telrovan.R.string.label_cancel));
					if (status) {
						// The result code is what a caller using startActivityForResult, such as
						// the snackbar action, receives.
						setResult(Activity.RESULT_OK);
						UiUtils.showLongToast(host, getString(R.string.label_ph_verification_successful));
					} else {
						setResult(Activity.RESULT_CANCELED);
						UiUtils.showErrorToast(host, getString(R.string.label_ph_verification_failed));
					}
					finish();
				}
			});
			// Tracking the run in the composite lets the abort handler remove it again.
			if (subscription != null) {
				compositeSubscription.add(subscription);
			}
		} else {
			// Request code 14 routes the answer back to onRequestPermissionsResult. The rationale
			// dialog appears first only when the system says one should be shown.
			if (PermissionUtils.checkPermission(activity, Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
				if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.SEND_SMS)) {
					PermissionUtils.showDialogThen(activity, getString(R.string.sms_send_permission_rationale),
							new Runnable() {
								@Override
								public void run() {
									ActivityCompat.requestPermissions(activity,
											new String[] { Manifest.permission.SEND_SMS }, 14);
								}
							});
				} else {
					ActivityCompat.requestPermissions(activity, new String[] { Manifest.permission.SEND_SMS }, 14);
				}
			}
		}
	}

}
