/*
 * Builds the logged-in settings screen. onCreate picks a layout variant from a resource integer,
 * binds the views with ButterKnife, then wires each entry to the screen it opens and hides entries
 * whose resource or remote-config flag is off. Most data it shows comes from static UserSession
 * getters. The only non-view state is the QR payload and bitmap, which two click listeners share.
 * Two entries do network work off the main thread with RxJava: the merchant details fetch and the
 * account unlink. Each shows a wait indicator and reports back on the main thread, and onResume
 * re-derives the merchant button label.
 */
package com.meltelix.wibmo.setting;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.meltelix.wibmo.backend.ServiceProvider;
import com.meltelix.wibmo.backend.pojo.MerchantSignupDetails;
import com.meltelix.wibmo.core.CoreHelper;
import com.meltelix.wibmo.core.ServerApi;
import com.meltelix.wibmo.core.ServiceApiClient;
import com.meltelix.wibmo.core.UserSession;
import com.meltelix.wibmo.core.WibmoApi;
import com.meltelix.wibmo.core.WibmoAuthExpiredException;
import com.meltelix.wibmo.core.WibmoException;
import com.meltelix.wibmo.core.android.DocShellActivity;
import com.meltelix.wibmo.core.android.RemoteConfigFlags;
import com.meltelix.wibmo.core.android.UiUtils;
import com.meltelix.wibmo.core.android.base.WibmoLoggedinTopLevelActivity;
import com.meltelix.wibmo.core.android.util.FingerprintAuth;
import com.meltelix.wibmo.core.android.util.image.BitmapCallback;
import com.meltelix.wibmo.core.android.util.image.ImageSetterPojo;
import com.meltelix.wibmo.core.pojo.WibmoProgram;
import com.meltelix.wibmo.hdfc.R;
import com.meltelix.wibmo.main.MyApplication;
import com.meltelix.wibmo.setting.address.ListAllAddressActivity;
import com.meltelix.wibmo.setting.device.ListDeviceActivity;
import com.meltelix.wibmo.setting.email.ListEmailActivity;
import com.meltelix.wibmo.setting.masterpass.MasterpassSettingsShellActivity;
import com.meltelix.wibmo.setting.mobile.ListMobileActivity;
import com.meltelix.wibmo.setting.pref.WalletUserPrefActivity;
import com.meltelix.wibmo.wallet.UnclaimedListActivity;

import retrofit2.Call;
import retrofit2.Response;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.Subscription;

public class SettingActivity extends WibmoLoggedinTopLevelActivity {
	private Bitmap bitmapCache = null;
	/**
	 * Payment QR text: the payment_qr_prefix string followed by the account number from
	 * UserSession, built once in onCreate.
	 */
	private String qrPayload = null;
	/**
	 * Bitmap encoded from qrPayload. It stays null if generation returns null, and the same value
	 * is handed to the QR dialog.
	 */
	private Bitmap qrBitmap = null;

	@BindView(R.id.button_manage_cards)
	ImageView manageCardsButton;
	@BindView(R.id.button_manage_mobile)
	ImageView manageMobileButton;
	@BindView(R.id.button_manage_email)
	ImageView manageEmailButton;
	@BindView(R.id.button_manage_devices)
	Button manageDevicesButton;
	@BindView(R.id.button_promo_referral_code)
	Button promoReferralButton;
	@BindView(R.id.button_unclaimedfunds)
	Button ufButton;
	@BindView(R.id.button_changepassword)
	Button cpButton;
	@BindView(R.id.button_manage_fingerprint)
	Button cfpButton;
	@BindView(R.id.button_manageprofile)
	Button mpButton;
	@BindView(R.id.button_changesecretquestion)
	Button changesecretquestionButton;
	@BindView(R.id.button_masterpass_settings)
	Button masterpassSettingsButton;
	@BindView(R.id.button_verify_sim)
	Button verifySimButton;
	@BindView(R.id.button_user_preference)
	Button userPreferenceButton;
	@BindView(R.id.button_card_limits)
	Button cardLimitsButton;
	@BindView(R.id.button_itp_limits)
	Button itpLimitsButton;
	@BindView(R.id.button_merchant_signup)
	Button merchantSignup;
	@BindView(R.id.balance_account_qr)
	ImageView qrImageView;
	@BindView(R.id.button_bank_cust_id)
	Button bankCustDetailsButton;
	@BindView(R.id.button_manage_address)
	ImageView manageAddress;
	/**
	 * Profile picture. A tap opens the profile screen, and a long press runs the unlink flow
	 * further down.
	 */
	@BindView(R.id.profile_img)
	ImageView fbImageView;
	@BindView(R.id.balance_acnum_value)
	TextView txtAccNum;
	@BindView(R.id.username_value_text)
	TextView userNameTextView;
	@BindView(R.id.balance_lactivity_value)
	TextView lactivityTextView;
	@BindView(R.id.balance_llogin_value)
	TextView lloginTextView;
	@BindView(R.id.manage_text)
	Button btnManageText;
	@BindView(R.id.main_tnc_view)
	TextView tncText;
	@BindView(R.id.main_faq_view)
	TextView faqButton;
	@BindView(R.id.main_pp_view)
	TextView ppText;
	@BindView(R.id.main_grievance_view)
	TextView grievanceButton;
	@BindView(R.id.balance_lactivity_label)
	TextView lactivityLabel;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Pre-checks run before any content view exists and post-checks run after it.
		// ButterKnife.bind must follow setContentView because it looks up the @BindView ids in the
		// inflated layout; binding earlier would leave every bound field null.
		doOnCreatePreChecks();

		// Only 3 selects the v3 layout. Every other value, 4 included, inflates the v2 layout.
		int variationNumber = activity.getResources().getInteger(R.integer.ui_var_setting);

		switch (variationNumber)
		{
			case 3:
				setContentView(R.layout.activity_setting_v3);
				break;

			default:setContentView(R.layout.activity_setting_v2);
		}

		doOnCreatePostChecks();
		ButterKnife.bind(this);

		// The address entry's visibility comes from remote config, while its click listener is
		// attached later whatever the flag says.
		if (RemoteConfigFlags.isBillingShippingAddressEnabled())
		{
			manageAddress.setVisibility(View.VISIBLE);
		}
		else
		{
			manageAddress.setVisibility(View.GONE);
		}

		// For variant 4 the header bitmap is fetched asynchronously, and the callback turns the
		// bitmap it receives into the user_hello background. View.setBackground only exists from
		// Jelly Bean, so older devices get the static drawable instead.
		if(variationNumber == 4) { // header background for layout variation 4
			final View userHelloView = findViewById(R.id.user_hello);
			if(userHelloView != null) {
				BitmapCallback backgroundSetter = new BitmapCallback() {
					@Override
					public void run() {
						BitmapDrawable background = new BitmapDrawable(activity.getResources(), bitmap);
						if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
							userHelloView.setBackground(background);
						else
							userHelloView.setBackgroundResource(R.drawable.nav_drawer_header_view);
					}
				};
				ImageSetterPojo imageSetterPojo = new ImageSetterPojo();
				imageSetterPojo.callback = backgroundSetter;
				MyApplication.imageLoader.fetchHeaderBitmap(imageSetterPojo);
			}
		}

initCustomActionBar(true, false);

		// An optional "msg" extra from the launching intent is kept here and shown as a long toast
		// near the end of onCreate.
		String msg = null;
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			msg = bundle.getString("msg");
		}

		qrPayload = activity.getString(R.string.payment_qr_prefix) + UserSession.getPcAccountNumber2();
		qrBitmap = UiUtils.generateQrCode(this, qrPayload);
		if (qrBitmap != null)
			qrImageView.setImageBitmap(qrBitmap);

		// When enable_send_money_through_qr is on, a tap opens AccountQRActivity. Otherwise it
		// shows a dialog with the cached qrBitmap, a title label, and a message made of the app
		// name, a label and the grouped account number. Any exception while building the dialog is
		// logged and replaced by a generic error toast.
		txtAccNum.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				if (activity.getResources().getBoolean(R.bool.enable_send_money_through_qr)){
					Intent i = new Intent(activity, AccountQRActivity.class);
					activity.startActivity(i);
				}else {

					try {
						UiUtils.showQrDialog(SettingActivity.this, qrBitmap,
								getString(R.string.label_acc_no_1),
								getString(com.telrovan.R.string.app_name) + getString(R.string.label_acc_no_2)
										+ ServiceApiClient.formatGroupedNumber(UserSession.getPcAccountNumber2()));
					} catch (Exception e) {
						log.e("Error: " + e);
						UiUtils.showLongToast(SettingActivity.this, getString(R.string.we_had_an_error));
					}
				}
			}
		});

		// The QR image behaves exactly like the account number above; both branches must be kept
		// in step.
		qrImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (activity.getResources().getBoolean(R.bool.enable_send_money_through_qr)){
					Intent i = new Intent(activity, AccountQRActivity.class);
					activity.startActivity(i);
				}else {
					try {
						UiUtils.showQrDialog(SettingActivity.this, qrBitmap,
								getString(R.string.label_acc_no_1),
								getString(com.telrovan.R.string.app_name) + getString(R.string.label_acc_no_2)
										+ ServiceApiClient.formatGroupedNumber(UserSession.getPcAccountNumber2()));
					} catch (Exception e) {
						log.e("Error: " + e);
						UiUtils.showLongToast(SettingActivity.this, getString(R.string.we_had_an_error));
					}
				}
			}
		});

		btnManageText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UiUtils.showLongToast(getApplicationContext(), getResources().getString(R.string.manage_button_message));
			}
		});

		// Account rows are filled only when an account number exists, and the number is shown
		// masked. The last-activity label and value are shown together only when a history time
		// exists. Otherwise they become INVISIBLE, which keeps their space in the layout, unlike
		// GONE.
		if (UserSession.getPcAccountNumber2() != null) {
			txtAccNum.setText(ServiceApiClient.maskPhoneNumber(UserSession.getPcAccountNumber2()));
			if (lactivityTextView != null && UserSession.getHistoryActivityTime() != null) {
				lactivityTextView.setText(UserSession.getHistoryActivityTime());
				lactivityLabel.setVisibility(View.VISIBLE);
				lactivityTextView.setVisibility(View.VISIBLE);
			} else {
				lactivityLabel.setVisibility(View.INVISIBLE);
				lactivityTextView.setVisibility(View.INVISIBLE);
			}
			if (lloginTextView != null) {
				lloginTextView.setText(UserSession.getLastLoginTime());
			}
		}
		ufButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(activity, UnclaimedListActivity.class);
				activity.startActivity(intent);
			}
		});
		cpButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(activity, ChangePasswordActivity.class);
				activity.startActivity(intent);
			}
		});

		//Hide it completely if not available
		if (getResources().getBoolean(R.bool.enable_fingerprint_auth)) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				final boolean fpAvailable = FingerprintAuth.isFingerprintAvailable(getApplicationContext());
				if (fpAvailable) {
					cfpButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							Intent intent = new Intent(activity, ManageFingerprintActivity.class);
							activity.startActivity(intent);
						}
					});
				} else {
					cfpButton.setVisibility(View.GONE);
				}
			} else {
				cfpButton.setVisibility(View.GONE);
			}
		}else{
			cfpButton.setVisibility(View.GONE);
		}


		mpButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(activity, ManageProfileActivity.class);
				activity.startActivity(intent);
			}
		});
		changesecretquestionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(activity, ChangeSecurityQActivity.class);
				activity.startActivity(intent);
			}
		});

		manageCardsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				UiUtils.openManageCards(activity);
			}
		});
		manageMobileButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(activity, ListMobileActivity.class);
				activity.startActivity(intent);
			}
		});
		manageEmailButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(activity, ListEmailActivity.class);
				activity.startActivity(intent);
			}
		});
		manageDevicesButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(activity, ListDeviceActivity.class);
				activity.startActivity(intent);
			}
		});

		//Hide it completely if not available
		if (!getResources().getBoolean(R.bool.enable_setting_button_masterpass)) {
			masterpassSettingsButton.setVisibility(View.GONE);
		}else{
			masterpassSettingsButton.setVisibility(View.VISIBLE);
		}

		if (masterpassSettingsButton != null && masterpassSettingsButton.getVisibility() == View.VISIBLE) {
			masterpassSettingsButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent intent = new Intent(activity, MasterpassSettingsShellActivity.class);
					activity.startActivity(intent);
				}
			});
		}

		//Hide it completely if not available
		if (!getResources().getBoolean(R.bool.enable_setting_button_verifysim)) {
			verifySimButton.setVisibility(View.GONE);
		}

		if (verifySimButton != null && verifySimButton.getVisibility() == View.VISIBLE) {
			verifySimButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent intent = new Intent(activity, SimVerificationIndicatorActivity.class);
					activity.startActivity(intent);
				}
			});
		}

		userPreferenceButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(getActivity(), WalletUserPrefActivity.class);
				startActivity(intent);
			}
		});

		// Card limits and ITP limits both call openManageCardLimits and differ only in the second
		// argument: false here, true for ITP.
		cardLimitsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				UiUtils.openManageCardLimits(activity, false);
			}
		});

		itpLimitsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				UiUtils.openManageCardLimits(activity, true);
			}
		});

		//Hide it completely if not available
		if (!getResources().getBoolean(R.bool.enable_card_limit_settings)) {
			cardLimitsButton.setVisibility(View.GONE);
		}

		//Hide it completely if not available
		if (!getResources().getBoolean(R.bool.enable_itp_limit_settings)) {
			itpLimitsButton.setVisibility(View.GONE);
		}

		promoReferralButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				UiUtils.openReferralCode(activity);
			}
		});
		if (!getResources().getBoolean(R.bool.enable_referral_code)) {
			promoReferralButton.setVisibility(View.GONE);
		}

		// merchant signup button visibility based on remote config
		if (RemoteConfigFlags.remoteConfig.getBoolean("enable_merchant_signup", "configns:firebase")) {
			if(UserSession.p2MerchantStatus == 4 || UserSession.p2MerchantStatus == 0)
				merchantSignup.setText(getString(R.string.title_merchant_signup));
			else
				merchantSignup.setText(getString(R.string.label_merchant_details));
			merchantSignup.setVisibility(View.VISIBLE);
		}else {
			merchantSignup.setVisibility(View.GONE);
		}

		// opening signup activity based on user's status for merchant signup
		merchantSignup.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				// Statuses 4 and 0 open signup with no existing details (null). Any other status
				// first fetches the stored merchant details.
				if(UserSession.p2MerchantStatus == 4 || UserSession.p2MerchantStatus == 0)
				{
					UiUtils.openMerchantSignup(getActivity(), null);
				}
				else
				{
					// The Observable performs a blocking Retrofit execute on whichever thread
					// subscribes. It sends the lower-cased country code, the program id, the
					// account number, the user id and the auth token.
					Observable<MerchantSignupDetails> observable = Observable.create(new Observable.OnSubscribe<MerchantSignupDetails>() {
						@Override
						public void call(Subscriber<? super MerchantSignupDetails> subscriber) {
							try {
								Call<MerchantSignupDetails> call = ServiceProvider.userProfileService().fetchMerchantDetails(
										UserSession.getCountryCode(getActivity()).toLowerCase(), UserSession.getProgramIdValue(),
										UserSession.getPcAccountNumber2(), UserSession.getUserId(), UserSession.getAuthToken()
								);

								Response<MerchantSignupDetails> response;
								try {
									response = call.execute();
									log.d("isSuccessful: " + response.isSuccessful());

									// An unsuccessful response is passed to
									// WibmoApi.throwResponseError. A successful body is emitted
									// through onNext.
									if (!response.isSuccessful()) {
										WibmoApi.throwResponseError(response);
									} else {
										MerchantSignupDetails entry = response.body();

										subscriber.onNext(entry);
									}
								} catch (WibmoAuthExpiredException e) {
									throw e;
								} catch (WibmoException e) {
									throw e;
								} catch (Exception e) {
									log.e("Error: " + e);
									throw new WibmoException(getActivity().getString(com.telrovan.R.string.error_generic_try_after_st));
								}
							} catch (Throwable t) {
								log.e("Error: " + t);
								subscriber.onError(t);
							} finally {
								subscriber.onCompleted();
							}
						}
					});

					// The wait indicator is shown before subscribing and hidden in onError or
					// onNext. onCompleted does nothing, so it does not clear the indicator.
					showWait(true);
					// subscribeOn(io) keeps the network call off the main thread.
					// observeOn(mainThread) lets the callbacks touch views and start activities.
					Subscription subscription = observable.subscribeOn(rx.schedulers.Schedulers.io())
							.observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
							.subscribe(new Observer<MerchantSignupDetails>() {
								@Override
								public void onCompleted() {
								}

								@Override
								public void onError(Throwable e) {
									showWait(false);
									// The third argument is false here, whereas the unlink handler
									// below passes true.
									UiUtils.handleError(getActivity(), e, false);
								}

								@Override
								public void onNext(MerchantSignupDetails response) {
									log.d("getName: " + response.getMerchantName());
									UiUtils.openMerchantDetail(getActivity(),response);

									showWait(false);
								}
							});
					// The subscription is kept in the inherited compositeSubscription together
					// with the unlink request's subscription.
					compositeSubscription.add(subscription);
				}
			}
		});

		// When enabled, the shared button style is applied to these thirteen buttons, including
		// any hidden earlier; the fingerprint button is not in the list.
		if (getResources().getBoolean(R.bool.enable_setting_button_bg_color)) {
			UiUtils.styleButton(getApplicationContext(), ufButton);
			UiUtils.styleButton(getApplicationContext(), cpButton);
			UiUtils.styleButton(getApplicationContext(), changesecretquestionButton);
			UiUtils.styleButton(getApplicationContext(), mpButton);
			UiUtils.styleButton(getApplicationContext(), manageDevicesButton);
			UiUtils.styleButton(getApplicationContext(), masterpassSettingsButton);
			UiUtils.styleButton(getApplicationContext(), verifySimButton);
			UiUtils.styleButton(getApplicationContext(), userPreferenceButton);
			UiUtils.styleButton(getApplicationContext(), cardLimitsButton);
			UiUtils.styleButton(getApplicationContext(), promoReferralButton);
			UiUtils.styleButton(getApplicationContext(), merchantSignup);
			UiUtils.styleButton(getApplicationContext(), bankCustDetailsButton);
			UiUtils.styleButton(getApplicationContext(), itpLimitsButton);
		}

		if (msg != null) {
			UiUtils.showLongToast(this, msg);
		}

		userNameTextView.setText(UserSession.getFirstName(activity));

			fbImageView.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v){
					Intent intent = new Intent(activity, ManageProfileActivity.class);
					activity.startActivity(intent);
				}
			});

			// The long press acts only when enable_fb is true. It returns true in every case,
			// which consumes the press so the click listener does not also open the profile.
			fbImageView.setOnLongClickListener(new View.OnLongClickListener(){
				@Override
				public boolean onLongClick(View v){
					if (getResources().getBoolean(R.bool.enable_fb)) {
						// Unlinking requires a non-empty value from getLastSelectedProgram. In the
						// background, deleteUserAccess runs first and the value is cleared to ""
						// only if that call returns, so a later long press shows the not-linked
						// toast. If deleteUserAccess throws, the value is kept and the error goes
						// to onError.
						if ((UserSession.getLastSelectedProgram() != null) && (UserSession.getLastSelectedProgram().length() != 0)) {
							// unlink the account in the background
							Observable<Boolean> observable = Observable.create(new Observable.OnSubscribe<Boolean>() {
								@Override
								public void call(Subscriber<? super Boolean> subscriber) {
									try {
										ServerApi.deleteUserAccess(SettingActivity.this);
										UserSession.setLastSelectedProgram("");
										subscriber.onNext(new Boolean(true));

									} catch (Throwable t) {
										log.e("Error: " + t);
										subscriber.onError(t);
									} finally {
										subscriber.onCompleted();
									}
								}
							});
							showWait(true);
							Subscription subscription = observable.subscribeOn(rx.schedulers.Schedulers.io())
									.observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
									.subscribe(new Observer<Boolean>() {
										@Override
										public void onCompleted() {
										}

										@Override
										public void onError(Throwable e) {
											showWait(false);
											UiUtils.handleError(SettingActivity.this, e, true);
										}

										@Override
										public void onNext(Boolean response) {
											showWait(false);
											UiUtils.showLongToast(SettingActivity.this, getString(R.string.account_will_be_unlinked));
										}
									});
							compositeSubscription.add(subscription);
						} else {
							UiUtils.showLongToast(SettingActivity.this, activity.getString(R.string.fb_not_linked_yet));
						}
					}

					return true;
				}
			});

		if ((UserSession.getLastSelectedProgram() != null) && UserSession.getLastSelectedProgram().length() > 0) {
			log.d("FB UID: "+ UserSession.getLastSelectedProgram());
		}

// The program is looked up once from the current program id and captured by the document-link
// listeners below. Each link opens DocShellActivity with a "title" extra and a "urlToLoad" extra
// built by CoreHelper from the activity and this program.
WibmoProgram program = UserSession.getProgramById(UserSession.getProgramIdValue());

//check if grievance policy is available
		if(getResources().getBoolean(R.bool.enable_grievance_policy)) {
			grievanceButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent intent = new Intent(activity, DocShellActivity.class);
					intent.putExtra("title", getString(R.string.label_grievance_policy));
					intent.putExtra("urlToLoad", CoreHelper.getGrievanceUrl(activity, program));
					startActivity(intent);
				}
			});
		}else{
			grievanceButton.setVisibility(View.GONE);
		}

		faqButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(activity, DocShellActivity.class);
				intent.putExtra("title", getString(R.string.label_faq));
				intent.putExtra("urlToLoad", CoreHelper.getFaqUrl(activity, program));
				startActivity(intent);
			}
		});

		tncText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(activity, DocShellActivity.class);
				intent.putExtra("title", getString(R.string.label_terms_of_service));
				intent.putExtra("urlToLoad", CoreHelper.getTncUrl(activity, program));
				startActivity(intent);
			}
		});

		// The privacy policy link follows the same flag pattern as grievance.
		if(getResources().getBoolean(R.bool.enable_privacy_policy)){
			ppText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent intent = new Intent(activity, DocShellActivity.class);
					intent.putExtra("title", getString(R.string.label_privacy_policy));
					intent.putExtra("urlToLoad", CoreHelper.getPrivacyPolicyUrl(activity, program));
					startActivity(intent);
				}
			});
		} else {
			ppText.setVisibility(View.GONE);
		}
		manageAddress.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(activity, ListAllAddressActivity.class);
				startActivity(intent);
			}
		});

		// The bank customer id entry is shown or hidden by its flag, and its click listener is
		// attached either way.
		if (getActivity().getResources().getBoolean(R.bool.enable_capture_bank_customer_id)) {
			bankCustDetailsButton.setVisibility(View.VISIBLE);
		} else {
			bankCustDetailsButton.setVisibility(View.GONE);
		}

		bankCustDetailsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UiUtils.openCustomerBankDetails(getActivity());
			}
		});

		// Inherited housekeeping runs after every view has been wired.
		doHouseKeeping();

		// The profile image is chosen in this order. A stored picture URI goes through the image
		// loader with circle crop and the person drawable as placeholder and error image.
		// Otherwise the contact photo for the default mobile is used, and with no default mobile
		// the static person drawable. Loader exceptions are only logged.
		if (fbImageView != null) {
			if (UserSession.getUserPicUri(activity) != null) {
				try {
					ImageSetterPojo isp = new ImageSetterPojo();
					isp.view = fbImageView;
					isp.placeholder = R.drawable.social_person;
					isp.errorResId = R.drawable.social_person;
					isp.circleCrop = true;
					MyApplication.imageLoader.fetchImage(UserSession.getUserPicUri(getActivity()), isp);
				} catch (Exception e) {
					log.e("Error: " + e);
				}
			} else {
				String defaultMobile = UserSession.getDefaultMobile(this);
				if (defaultMobile == null) {
					fbImageView.setImageResource(R.drawable.social_person);
				} else {
					UiUtils.loadContactImage(this, fbImageView, defaultMobile);
				}
			}
		}
	}

	@Override
	protected void onResume() {
		// The merchant label rule is reapplied on every resume, so the text follows the current
		// UserSession.p2MerchantStatus and not only its value at creation.
		super.onResume();

		if(UserSession.p2MerchantStatus == 4 || UserSession.p2MerchantStatus == 0)
			merchantSignup.setText(getString(R.string.title_merchant_signup));
		else
			merchantSignup.setText(getString(R.string.label_merchant_details));
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results are only logged; no request code is acted on here.
		log.d("onActivityResult: " + requestCode + "|" + resultCode);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// handled starts true. Close finishes the activity and delete opens DeleteAccountActivity.
		// User preferences opens WalletUserPrefActivity only for the wallet app, but is also
		// passed to super, whose result is returned. Any other item goes to super.
		boolean handled = true;

		if (item.getItemId() == R.id.menu_close) {
			finish();
		} else if (item.getItemId() == R.id.menu_user_pref) {
			if(UserSession.isWalletApp(this)) {
				final Intent userPrefIntent = new Intent(SettingActivity.this, WalletUserPrefActivity.class);
				SettingActivity.this.startActivity(userPrefIntent);
			}
			handled = super.onOptionsItemSelected(item);
		} else if (item.getItemId() == R.id.menu_delete) {
			final Intent deleteAccountIntent = new Intent(SettingActivity.this, DeleteAccountActivity.class);
			SettingActivity.this.startActivity(deleteAccountIntent);
		} else {
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.

		getMenuInflater().inflate(R.menu.ok_menu_for_settings, menu);

		// Returning true makes the inflated settings menu visible.
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// This runs before each display of the menu. The delete item is removed when product_mode
		// equals "Prod" exactly (a case-sensitive match), so account deletion appears only in
		// other modes.
		super.onPrepareOptionsMenu(menu);
		if (getString(R.string.product_mode).equals("Prod")) {
			menu.removeItem(R.id.menu_delete);
		}
		return true;
	}
}
