/*
 * Support screen that links the user to the store listing, a community page, email, phone and
 * in-app chat, logging an analytics event for most actions. Email and phone each need a runtime
 * permission first. sendFeedbackEmail and callSupportPhone check for it and ask when it is
 * missing, and onRequestPermissionsResult calls the same method again once it is granted, so the
 * action resumes without another tap. The usePolicyEmail field carries the chosen address across
 * that round trip. Launch extras can turn the screen into a shortcut that opens the store or
 * closes at once.
 */
package com.meltelix.wibmo.core.android;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meltelix.wibmo.core.CoreHelper;
import com.meltelix.wibmo.core.ServiceApiClient;
import com.meltelix.wibmo.core.UserSession;
import com.meltelix.wibmo.core.android.base.WibmoNonLoggedinActivity;
import com.meltelix.wibmo.core.android.image.BankLogoHelper;
import com.meltelix.wibmo.core.android.util.DeviceInfo2;
import com.meltelix.wibmo.core.android.util.IntercomHelper;
import com.meltelix.wibmo.core.android.util.PermissionUtils;
import com.meltelix.wibmo.core.pojo.WibmoProgram;
import com.meltelix.wibmo.hdfc.R;
import com.google.android.gms.analytics.HitBuilders;

public class FeedbackActivity extends WibmoNonLoggedinActivity {

	/**
	 * True only when the privacy policy link started the email. sendFeedbackEmail reads it to pick
	 * policy_email over support_email and clears it after sending.
	 */
	private boolean usePolicyEmail;

	private Bundle extras = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		doOnCreatePreChecks();

		setContentView(R.layout.activity_feedback);
		initCustomActionBar(false, true);

		doOnCreatePostChecks();

		ImageView imageMarket = (ImageView) findViewById(R.id.market_logo);
		String marketLink = getString(R.string.market_link);

		// If the store logo view is missing, the screen closes before any other listener is wired
		// or any extras are read.
		if (imageMarket == null) {
			finish();
			return;
		}

		imageMarket.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Build and send an Event.
				tracker.send(new HitBuilders.EventBuilder().setCategory("ui_action").setAction("feedback")
						.setLabel("feedback_market").setValue(1).build());
				UiUtils.openPlayStore(activity.getApplicationContext());
			}
		});

		findViewById(R.id.feedback_contactus_email).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both contact links use the support address, so the flag is cleared in case a
				// denied policy request left it set.
				usePolicyEmail = false;
				sendFeedbackEmail();
			}
		});

		TextView feedbackTextView = (TextView) findViewById(R.id.feedback_desc_contactus);
		feedbackTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				usePolicyEmail = false;
				sendFeedbackEmail();
			}
		});

		TextView privacyPolicyView = (TextView) findViewById(R.id.privacy_policy_query);
		privacyPolicyView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Set before the call so that, if the permission prompt interrupts, the retry from
				// onRequestPermissionsResult still mails the policy address.
				usePolicyEmail = true;
				sendFeedbackEmail();
			}
		});

		findViewById(R.id.feedback_contactus_phone).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				callSupportPhone();
			}
		});

		ImageView gPlusLogo = (ImageView) findViewById(R.id.gplus_logo);
		gPlusLogo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Build and send an Event.
				tracker.send(new HitBuilders.EventBuilder().setCategory("ui_action").setAction("feedback")
						.setLabel("feedback_gplus").setValue(1).build());
				Intent browserIntent = new Intent(Intent.ACTION_VIEW,
						Uri.parse(getString(R.string.support_communitie)));
				startActivity(browserIntent);
			}
		});

		TextView gplusText = (TextView) findViewById(R.id.gplus_text);
		gplusText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Build and send an Event.
				tracker.send(new HitBuilders.EventBuilder().setCategory("ui_action").setAction("feedback")
						.setLabel("feedback_gplus").setValue(1).build());
				Intent browserIntent = new Intent(Intent.ACTION_VIEW,
						Uri.parse(getString(R.string.support_communitie)));
				startActivity(browserIntent);
			}
		});

		View chatOption = findViewById(R.id.feedback_contactus_chat);
		boolean enableChat = getResources().getBoolean(R.bool.enable_intercom_chat);
		LinearLayout privacyPolicyll = (LinearLayout) findViewById(R.id.privacyPolicyll);
		boolean isPrivacyPolicy = getResources().getBoolean(R.bool.enable_privacy_policy);
		String privacyPolicyLabel = getResources().getString(R.string.label_policy_help);
		// The policy row is made visible only when the feature flag is on and the label is
		// non-empty; otherwise it keeps whatever visibility the layout gives it.
		if (isPrivacyPolicy && (!privacyPolicyLabel.isEmpty()))
			privacyPolicyll.setVisibility(View.VISIBLE);

		// Chat needs both the resource flag and an initialised chat helper. Otherwise the whole
		// chat option is hidden and its two buttons get no listeners.
		if (IntercomHelper.isInitialized() && enableChat) {

			findViewById(R.id.feedback_contactus_chat_new).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Build and send an Event.
					tracker.send(new HitBuilders.EventBuilder().setCategory("ui_action").setAction("feedback")
							.setLabel("feedback_chat_new").setValue(1).build());
					IntercomHelper.showMessageComposer();
				}
			});

			findViewById(R.id.feedback_contactus_chat_inbox).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Build and send an Event.
					tracker.send(new HitBuilders.EventBuilder().setCategory("ui_action").setAction("feedback")
							.setLabel("feedback_chat_list").setValue(1).build());
					IntercomHelper.showConversationsList();
				}
			});
		} else {
			chatOption.setVisibility(View.GONE);
		}

		// Is this a rate us request?
		extras = getIntent().getExtras();
		// gotomarket opens the store and close finishes the screen. Both return early and skip
		// doHouseKeeping, and the gotomarket path does not finish this screen.
		if (extras != null) {
			if (extras.getBoolean("gotomarket", false)) {
				UiUtils.openPlayStore(activity.getApplicationContext());
				return;
			} else if (extras.getBoolean("close", false)) {
				finish();
				return;
			}
		}

		doHouseKeeping();
	}

	/**
	 * Places a direct call to support_phone once CALL_PHONE is granted. Otherwise it requests the
	 * permission under code 15, first showing the rationale dialog when the system says one is
	 * due.
	 */
	private void callSupportPhone() {
		boolean canProceed = true;

		String phoneCall = Manifest.permission.CALL_PHONE;
		if (PermissionUtils.checkPermission(activity, phoneCall) != PackageManager.PERMISSION_GRANTED)
			canProceed = false;

		if (!canProceed) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(activity, phoneCall)) {
				// Explain why the permission is needed before asking again
				final String rationale = getString(R.string.phone_call_permission_rationale);
				PermissionUtils.showDialogThen(activity, rationale, new Runnable() {
					@Override
					public void run() {
						ActivityCompat.requestPermissions(activity, new String[] { Manifest.permission.CALL_PHONE }, 15);
					}
				});
			} else {
				// No rationale is due, so the system prompt is requested at once; its answer
				// arrives in onRequestPermissionsResult.
				ActivityCompat.requestPermissions(activity, new String[] { Manifest.permission.CALL_PHONE }, 15);
			}
		} else {
			// Build and send an Event.
			tracker.send(new HitBuilders.EventBuilder().setCategory("ui_action").setAction("feedback")
					.setLabel("feedback_call").setValue(1).build());
			Intent callIntent = new Intent(Intent.ACTION_CALL);
			// ACTION_CALL dials at once without the dialer's confirmation, which is why CALL_PHONE
			// is checked first.
			callIntent.setData(Uri.parse("tel:" + getString(R.string.support_phone)));
			startActivity(callIntent);
			return;
		}
	}

	/**
	 * Codes 15 and 10 match the requests in callSupportPhone and sendFeedbackEmail. A grant reruns
	 * that method, which then passes its check. A denial, or a cancelled prompt with empty
	 * grantResults, shows a snackbar pointing to settings.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// requestCode is used to identify this response....
		if (requestCode == 15) {
			if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				callSupportPhone();
			} else {
				// at least one permission got denied...display a snack bar ask
				// to go the settings.
				PermissionUtils.showSettingsSnackbar(activity, getString(R.string.phone_call_permission_missing_msg));
			}
		} else if (requestCode == 10) {

			if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				sendFeedbackEmail();
			} else {
				// at least one permission got denied...display a snack bar ask
				// to go the settings.
				PermissionUtils.showSettingsSnackbar(activity, getString(R.string.phone_state_permission_missing_msg));
			}

		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	/**
	 * Opens a chooser for an email, to the support or policy address, with a prefilled device
	 * summary. It needs READ_PHONE_STATE and, like callSupportPhone, requests it under code 10
	 * when it is missing.
	 */
	private void sendFeedbackEmail() {
		boolean canProceed = true;
		String phoneState = Manifest.permission.READ_PHONE_STATE;

		if (PermissionUtils.checkPermission(activity, phoneState) != PackageManager.PERMISSION_GRANTED)
			canProceed = false;

		if (!canProceed) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(activity, phoneState)) {
				// Explain why the permission is needed before asking again
				final String rationale = getString(R.string.phone_state_permission_rationale);
				PermissionUtils.showDialogThen(activity, rationale, new Runnable() {
					@Override
					public void run() {
						ActivityCompat.requestPermissions(activity, new String[] { Manifest.permission.READ_PHONE_STATE }, 10);
					}
				});
			} else {
				ActivityCompat.requestPermissions(activity, new String[] { Manifest.permission.READ_PHONE_STATE }, 10);

			}
		} else {

			String appVersion = ServiceApiClient.getAppVersionName(getApplicationContext());
			// Concatenated with an empty string so the numeric version code becomes text.
			String appVersionCode = "" + ServiceApiClient.getAppVersionCode(getApplicationContext());
			String emailAddr = usePolicyEmail ? getString(R.string.policy_email) : getString(R.string.support_email);

			// Build and send an Event.
			tracker.send(new HitBuilders.EventBuilder().setCategory("ui_action").setAction("feedback")
					.setLabel("feedback_email").setValue(1).build());
			Intent emailIntent = new Intent(Intent.ACTION_SEND);
			emailIntent.setType("text/plain");
			emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { emailAddr });

			String programId = BankLogoHelper.resolveProgramId(this);
			WibmoProgram wibmoProgram = UserSession.getProgramById(programId);
			// Falls back to a fixed name when no program matches the resolved id.
			String programName = wibmoProgram != null ? wibmoProgram.getProgramName() : "Wibmo";

			// The subject reads as the feedback_email_subject text, the program name, "for" and
			// the version name.
			emailIntent.putExtra(Intent.EXTRA_SUBJECT,
					getString(R.string.feedback_email_subject) + " " + programName + " for " + appVersion);

			// This let add info about device..
			DeviceInfo2 deviceInfo = DeviceInfo2.getDeviceInfo(this);

			// The session's account number, or NA when there is none, heads the summary block.
			String accountNumber = UserSession.getPcAccountNumber2() != null ? UserSession.getPcAccountNumber2()
					: "NA";

			// The body leaves blank lines for the user's message, then a dashed block with the
			// account, the version name with its code in brackets, the phone maker and model, and
			// the Android release.
			String defaultMsg = "Hi,\n\n" + "...\n\n\n\n------------------------------\n" + "Account: "
					+ (accountNumber) + "\n" + "App Version: " + appVersion + " [" + appVersionCode + "]\n"
					+ "Phone Make/Model: " + deviceInfo.phoneMaker + " " + deviceInfo.phoneModel + "\n"
					+ "Android Version: " + deviceInfo.androidRelease + "\n"
					+ "------------------------------\n\n";

			emailIntent.putExtra(Intent.EXTRA_TEXT, defaultMsg);

			// Cleared before leaving so that a later tap on a contact link cannot inherit the
			// policy address.
			usePolicyEmail = false;
			startActivity(Intent.createChooser(emailIntent, getString(R.string.feedback_email_via)));
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.ok_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;

		// Both the up arrow and the close item only finish the screen. Other items go to
		// CoreHelper first and then to the base class.
		if (item.getItemId() == android.R.id.home) {
			// go back... nothing to do
			finish();
		} else if (item.getItemId() == R.id.menu_close) {
			finish();
		} else {
			handled = CoreHelper.handleMenuItem(item, this);
			if (!handled) {
				handled = super.onOptionsItemSelected(item);
			}
		}

		return handled;
	}
}
