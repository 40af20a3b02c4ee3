/*
 * Registers the user of the current session with one more bank program, passed in the intent
 * extras along with an optional invite code and the user's email or mobile. onCreate reads those
 * extras and switches the session user. It then wires the terms and privacy links and the register
 * button, and starts a one-shot step that fills the title, footer and invite-code section on the
 * main thread. On a valid tap, a background task looks up the program by id, fetches its RSA
 * public key and calls the server registration. Back on the main thread it clears the default
 * program and opens the done screen with the program. Both subscriptions go into
 * compositeSubscription, and the program field must be set before either the button or the setup
 * step runs.
 */
package com.meltelix.wibmo.core.android.reg;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.meltelix.wibmo.core.UserSession;
import com.meltelix.wibmo.core.ServerApi;
import com.meltelix.wibmo.core.WibmoApi;
import com.meltelix.wibmo.core.CoreHelper;
import com.meltelix.wibmo.core.android.DocShellActivity;
import com.meltelix.wibmo.core.android.base.WibmoNonLoggedinActivity;
import com.meltelix.wibmo.core.android.UiUtils;
import com.meltelix.wibmo.core.android.image.BankLogoHelper;
import com.meltelix.wibmo.core.pojo.RegWithAnotherBankBean;
import com.meltelix.wibmo.core.pojo.WibmoProgram;
import com.meltelix.wibmo.core.pojo.WibmoRSAKeyInfo;
import com.meltelix.wibmo.hdfc.R;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Activity to allow a user to register with a new bank, through an intent
 */
public class RegWithAnotherBankActivity extends WibmoNonLoggedinActivity {

	/**
	 * Set from the "WibmoProgram" extra; the link handlers, the open-registration check and the
	 * header and footer all read it, while the background task carries only its id.
	 */
	WibmoProgram program;
	TextView bankNameText = null;
	/**
	 * Optional value from the "code" extra, copied into the invite box by the setup step when it
	 * is not null.
	 */
	String inviteCode = null;
	TextView inviteCodeTitle;
	EditText inviteCodeEdit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.doOnCreatePreChecks();
		this.setContentView(R.layout.activity_reg_with_another_bank);
		this.useDialogForWait = true;
		this.doOnCreatePostChecks();

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			program = (WibmoProgram)extras.getSerializable("WibmoProgram");
			inviteCode = extras.getString("code");
			String emailMobile = extras.getString("emailMobile");
			// The session user is switched before any UserSession lookup this screen makes,
			// including the ones in the registration task.
			UserSession.switchUser(this, emailMobile);
		}

		// Final so the button's click listener can read the typed password.
		final EditText passwordEdit = (EditText) this.findViewById(R.id.main_pwd_edit);
		inviteCodeTitle = (TextView)this.findViewById(R.id.main_invitecode_title);
		inviteCodeEdit = (EditText)this.findViewById(R.id.main_invitecode_edit);
		
		TextView tncText = (TextView)findViewById(R.id.main_tnc_view);
		tncText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activity, DocShellActivity.class);
				intent.putExtra("title", getString(R.string.label_terms_of_service));
				intent.putExtra("urlToLoad", CoreHelper.getTncUrl(activity, program));
				startActivity(intent);
			}
		});
		TextView ppText = (TextView)findViewById(R.id.main_pp_view);
		// The privacy link is active only when the enable_privacy_policy flag is true; otherwise
		// the link is hidden and the footer title is swapped for the footer_tnc_register string.
		if (getResources().getBoolean(R.bool.enable_privacy_policy)) {
			ppText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(activity, DocShellActivity.class);
					intent.putExtra("title", getString(R.string.label_privacy_policy));
					intent.putExtra("urlToLoad", CoreHelper.getPrivacyPolicyUrl(activity, program));
					startActivity(intent);
				}
			});
		} else {
			ppText.setVisibility(View.GONE);
			((TextView)this.findViewById(R.id.main_foother_tnc_title)).setText(this.getString(R.string.footer_tnc_register));
		}

		Button loginButton = (Button)this.findViewById(R.id.main_btnReg);
		UiUtils.styleButton(activity, loginButton);
		loginButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				final RegWithAnotherBankBean bean = new RegWithAnotherBankBean();
				bean.setPassword(passwordEdit.getText().toString());
				// An empty password gets its own message before the length check, so the two
				// errors stay distinct.
				if (bean.getPassword().length() == 0) {
					UiUtils.showLongToast(activity, getString(R.string.error_blank_current_pin));
					return;
				}
				// Accepted lengths are 4 to 12 inclusive: 3 or 13 characters are rejected, while 4
				// and 12 pass.
				if (bean.getPassword().length() < 4 || bean.getPassword().length() > 12) {
					UiUtils.showLongToast(activity, getString(R.string.error_bad_len_current_pin));
					return;
				}
				// An invite code is needed only when registration is closed; it is trimmed first,
				// so " AB12C " becomes 5 characters and passes the 5 to 12 check.
				if (!program.isRegistrationOpen()) {
					bean.setInvitationCode(inviteCodeEdit.getText().toString().trim());
					if (bean.getInvitationCode().length() < 5 || bean.getInvitationCode().length() > 12) {
						UiUtils.showLongToast(activity, getString(R.string.error_bad_len_invite_code));
						return;
					}
				} else {
					bean.setInvitationCode(null);
				}
				// Only the id crosses into the task; the program object is looked up again from
				// UserSession inside the task and after success.
				final String programId = program.getProgramId();
				// Each startWait is matched by a stopWait in onError or onNext, because the
				// observer's onCompleted does nothing.
				startWait();
				Subscription subscription = Observable.create(new Observable.OnSubscribe<Boolean>() {
					@Override
					public void call(Subscriber<? super Boolean> subscriber) {
						Boolean done;
						try {
							WibmoProgram program = UserSession.getProgramById(programId);
							WibmoRSAKeyInfo info = WibmoApi.fetchPublicKey(RegWithAnotherBankActivity.this, program.getProgramId());
							// A missing key is turned into an exception so it reaches onError and
							// handleError instead of being sent to the server call.
							if (info == null) {
								throw new Exception("WibmoRSAKeyInfo was null!");
							}
							done = ServerApi.regWithAnotherBank(RegWithAnotherBankActivity.this, bean, info, program);
							// onNext ignores the value it receives, so any emitted result, true or
							// false, leads to the done screen.
							subscriber.onNext(new Boolean(done));
						} catch (Throwable t) {
							subscriber.onError(t);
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
						stopWait();
						UiUtils.handleError(RegWithAnotherBankActivity.this, e);
					}

					@Override
					public void onNext(Boolean aBoolean) {
						stopWait();

						// clear the default program
						UserSession.setDefaultProgram(RegWithAnotherBankActivity.this, null);
						// The program handed to the done screen is the one UserSession holds after
						// registration, not the field.
						final WibmoProgram program = UserSession.getProgramById(programId);
						// just say done and move on
						Intent intent = new Intent(RegWithAnotherBankActivity.this, RegisterAnotherBankDoneActivity.class);
						intent.putExtra("WibmoProgram", program);
						startActivity(intent);
					}
				});
				// Kept with the activity's other subscriptions in compositeSubscription.
				if (subscription != null) {
					compositeSubscription.add(subscription);
				}
			}
		});

		startWait();
		// Emits a single true on an IO thread and delivers it on the main thread, so the screen
		// setup below runs after onCreate has returned, behind the wait indicator.
		Subscription subscription = Observable.create(new Observable.OnSubscribe<Boolean>() {
			@Override
			public void call(Subscriber<? super Boolean> subscriber) {
				try {
					subscriber.onNext(new Boolean(true));
				} catch (Throwable t) {
					subscriber.onError(t);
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
				stopWait();
				UiUtils.handleError(RegWithAnotherBankActivity.this, e);
			}

			@Override
			public void onNext(Boolean aBoolean) {
				stopWait();
				// set the brand name
				bankNameText = (TextView) RegWithAnotherBankActivity.this.findViewById(R.id.main_foother_bank_name);
				bankNameText.setText(program.getProgramName());
				// set the screen title
				final WibmoProgram program = RegWithAnotherBankActivity.this.program;
				((TextView)findViewById(R.id.main_title)).setText(
						RegWithAnotherBankActivity.this.getString(R.string.label_register_for, program.getProgramName()));
				
				BankLogoHelper.setFooterLogo(RegWithAnotherBankActivity.this, (ImageView) RegWithAnotherBankActivity.this.findViewById(R.id.pci_logo), RegWithAnotherBankActivity.this.program);

				// invite code section
				if (program.isRegistrationOpen()) {
					inviteCodeEdit.setVisibility(View.GONE);
					inviteCodeTitle.setVisibility(View.GONE);
				} else {
					inviteCodeEdit.setVisibility(View.VISIBLE);
					inviteCodeTitle.setVisibility(View.VISIBLE);
				}
				if (inviteCode != null) inviteCodeEdit.setText(inviteCode);
				
			}
		});
		if (subscription != null) {
			compositeSubscription.add(subscription);
		}


		// init the action bar
		initCustomActionBar(false, true);
		doHouseKeeping();
	}


	  @Override
	  public boolean onCreateOptionsMenu(Menu menu) {
	    // Inflate the menu; this adds items to the action bar if it is present.
	    getMenuInflater().inflate(R.menu.only_about, menu);
	    return true;
	  }

	  @Override
	  public boolean onOptionsItemSelected(MenuItem menuItem) {
	    int itemId = menuItem.getItemId();
	    // Home and menu_close both finish the activity, yet the item is still passed to
	    // CoreHelper.handleMenuItem and then to the superclass if that returns false.
	    if (itemId == android.R.id.home) {
	      finish();
	    }
	    if (itemId == R.id.menu_close) {
	      finish();
	    }
	    boolean result = CoreHelper.handleMenuItem(menuItem, this);
	    if (!result) result = super.onOptionsItemSelected(menuItem);
	    return result;
	  }


}
