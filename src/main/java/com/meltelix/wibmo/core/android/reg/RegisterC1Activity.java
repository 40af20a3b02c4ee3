/*
 * First step of user registration for the program passed in the intent extras. onCreate wires the
 * form: terms and privacy links, name and email prefill from contacts, a date-of-birth picker, a
 * secret-question spinner, an optional profile photo and a "change bank" link. On submit, the
 * click handler validates each field into a RegistrationReqBean. It then requests a mobile OTP on
 * a background thread and, on success, hands the bean to RegisterC2Activity. onActivityResult and
 * onRequestPermissionsResult continue flows started here under shared request codes: 12 contacts,
 * 16 camera, 14 bank change, 200 image chooser and 4 cropper.
 */
package com.meltelix.wibmo.core.android.reg;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.ActivityCompat;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bugsnag.android.Bugsnag;
import com.meltelix.wibmo.core.CoreHelper;
import com.meltelix.wibmo.core.UserSession;
import com.meltelix.wibmo.core.WibmoApi;
import com.meltelix.wibmo.core.android.UserDataHelper;
import com.meltelix.wibmo.core.android.DocShellActivity;
import com.meltelix.wibmo.core.android.UiUtils;
import com.meltelix.wibmo.core.android.base.WibmoNonLoggedinActivity;
import com.meltelix.wibmo.core.android.image.BankLogoHelper;
import com.meltelix.wibmo.core.android.service.WibmoEventService;
import com.meltelix.wibmo.core.android.ui.ImageCropper;
import com.meltelix.wibmo.core.android.ui.ProfilePhotoHelper;
import com.meltelix.wibmo.core.android.util.DateTextWatcher;
import com.meltelix.wibmo.core.android.util.DeviceInfo2;
import com.meltelix.wibmo.core.android.util.PermissionUtils;
import com.meltelix.wibmo.core.android.welcome.WelcomeActivityV2;
import com.meltelix.wibmo.core.pojo.RegistrationReqBean;
import com.meltelix.wibmo.core.pojo.SecretQuestion;
import com.meltelix.wibmo.core.pojo.WibmoEvent;
import com.meltelix.wibmo.core.pojo.WibmoProgram;
import com.meltelix.wibmo.hdfc.R;
import com.meltelix.wibmo.setting.SecretQuestionApi;
import com.meltelix.wibmo.util.DatePickerFragment;
import com.meltelix.wibmo.util.FragmentNotifier;
import com.meltelix.wibmo.util.TextEditor;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Non-logged-in activity holding the form state between the view bindings, the photo helper and
 * the program selection; most fields are filled in onCreate after ButterKnife.bind.
 */
public class RegisterC1Activity extends WibmoNonLoggedinActivity {
	
	@BindView(R.id.main_name_edit) TextEditor edName;
	@BindView(R.id.main_email_edit) TextEditor edEmail;
	@BindView(R.id.main_dob_edit) TextEditor dobEditText;
	@BindView(R.id.main_dob_icon) ImageView dobIconImageView;
	@BindView(R.id.main_mobile_edit) TextEditor edMobile;
	@BindView(R.id.secretQuestionSpinner) Spinner squestionSpinner;
	@BindView(R.id.main_secret_question_aedit) TextEditor sqEditText;
	@BindView(R.id.main_secret_question_qedit) TextEditor sqCustomEditText;
	@BindView(R.id.input_layout_sq_edit) TextInputLayout sqCustomInputLayout;
	@BindView(R.id.main_pwd_edit) TextEditor passwordEditText;
	@BindView(R.id.main_pwd_edit_2) TextEditor passwordEditText1;
    @BindView(R.id.main_btnReg) Button loginBtn;
    /**
     * Taken from the "code" extra; copied into the bean on submit, hides "change bank" when no
     * last program is known, and allows a closed program to be rebound after a bank change.
     */
    private String invitationCode = null;
    /**
     * Optional prefill from the "emailMobile" extra, sent to the backend as the invited address.
     */
    String emailOrMobile = null;
    private String referralCode = null;
    private String unusedText = null;
    @BindView(R.id.main_tnc_view) TextView tncText;
    @BindView(R.id.main_tnc) TextView tncView;
    @BindView(R.id.profile_img) ImageView profilePhoto;
    @BindView(R.id.main_pp_view) TextView ppText;
    @BindView(R.id.main_title) TextView headingTextView;
    private Uri cameraImageUri = null;
    /**
     * Remembers the tapped photo view so the camera permission callback can build the photo helper
     * with the same view.
     */
    private View photoView = null;
    /**
     * Created lazily on the first photo tap once camera permission is held; its bitmap is what
     * submit encodes into the bean.
     */
    private ProfilePhotoHelper photoPicker;
    /**
     * Read from a resource integer; 1 selects the original layout with a "step 1 of 2" subtitle,
     * any other value the v2 layout with its own underlined terms link.
     */
    private int registerVariant;
    @BindView(R.id.pci_logo) ImageView pciImg;
    @BindView(R.id.main_foother_bank_change) TextView changeBankText;
    @BindView(R.id.main_foother_tnc_title) TextView footerTitle;
    
    private static final SimpleDateFormat displayDateFormat = new SimpleDateFormat("dd MMM yyyy");
    /**
     * Backend date-of-birth format, for example 5 March 1990 becomes "19900305".
     */
    private static SimpleDateFormat apiDateFormat = new SimpleDateFormat("yyyyMMdd");

    
    // program to register with, passed in via the intent extras
	WibmoProgram wibmoProgram;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // The program extra is required; without it the error is reported to Bugsnag and the
        // activity closes before any layout is set.
        final Bundle extras = getIntent().getExtras();
        if ( extras != null ) {
        	wibmoProgram = (WibmoProgram) extras.getSerializable("WibmoProgram");
        	invitationCode = extras.getString("code");
        }
        if ( wibmoProgram == null ) {
        	Bugsnag.notify(new NullPointerException("programSelected came as null!"));
        	finish();
        	return;
        }
        
		useDialogForWait = true;
		// The variant must be known before setContentView because it picks which layout is
		// inflated.
		registerVariant = getResources().getInteger(R.integer.user_register_var);
		doOnCreatePreChecks();
		if(registerVariant == 1)
			setContentView(R.layout.activity_register_c1);
		else
			setContentView(R.layout.activity_register_c1v2);
		doOnCreatePostChecks();
		initCustomActionBar(false, true);
        // Binding has to follow setContentView, since the annotated views are looked up in the
        // layout just inflated.
        ButterKnife.bind(this);
        
        if(registerVariant == 1)
        	setActionBarSubTitle(getString(R.string.label_step_1_of_2));
		else{
			// Only the v2 layout gets this second terms link; it opens the same program-specific
			// terms page as tncText.
			tncView.setPaintFlags(tncText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
			tncView.setOnClickListener(new OnClickListener()
					  {
					    @Override
					    public void onClick(final View v)
					    {
					      // show TnC page. 
			                final Intent intent = new Intent(activity, DocShellActivity.class);
			                intent.putExtra("title", getString(R.string.label_terms_of_service));
			                intent.putExtra("urlToLoad", CoreHelper.getTncUrl(activity, wibmoProgram));
			                startActivity(intent);
					    }
					  });
		}
        // The photo view is shown or hidden by a resource flag; each use of profilePhoto is
        // guarded against null.
        if(getResources().getBoolean(R.bool.enable_registration_photo))
        {
        	if(profilePhoto != null)
        		profilePhoto.setVisibility(View.VISIBLE);
        }else{
        	if(profilePhoto != null)
        		profilePhoto.setVisibility(View.GONE);
        }
        
        tncText.setOnClickListener(new OnClickListener()
		  {
		    @Override
		    public void onClick(final View v)
		    {
		      // show TnC page. 
                final Intent intent = new Intent(activity, DocShellActivity.class);
                intent.putExtra("title", getString(R.string.label_terms_of_service));
                intent.putExtra("urlToLoad", CoreHelper.getTncUrl(activity, wibmoProgram));
                startActivity(intent);
		    }
		  });
    	// With privacy policy disabled, its link is hidden and the footer switches to a terms-only
    	// text.
    	if(getResources().getBoolean(R.bool.enable_privacy_policy))
    	{
	        ppText.setOnClickListener(new OnClickListener()
			  {
			    @Override
			    public void onClick(final View v)
			    {
			      // show PP page. 
	                final Intent intent = new Intent(activity, DocShellActivity.class);
	                intent.putExtra("title", getString(R.string.label_privacy_policy));
	                intent.putExtra("urlToLoad", CoreHelper.getPrivacyPolicyUrl(activity, wibmoProgram));
	                startActivity(intent);
			    }
			  });
    	}else{
    		ppText.setVisibility(View.GONE);
    		footerTitle.setText(getString(R.string.footer_tnc_register));
    	}
        
        boolean gotName = false;
        boolean gotEmail = false;
        // Prefill only runs when contacts permission is already held; gotName and gotEmail are
        // true only when the helpers returned non-empty text.
        if (PermissionUtils.checkPermission(activity, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            edName.setText(UserDataHelper.getProfileDisplayName(RegisterC1Activity.this));
            gotName = (edName.getText().toString().length() != 0);
            edEmail.setText(UserDataHelper.getGoogleAccountName(RegisterC1Activity.this));
            gotEmail = (edEmail.getText().toString().length() != 0);
        }
        
        // give preference to the mobile field, if both Email and Name are available
        if(gotName && gotEmail)
        	edMobile.requestFocus();
        else if (gotName){
        	// otherwise, give preference to Email, if only name was available
            edEmail.requestFocus();        	
        }
        
        // A null name list from the session means programs are unavailable, so the user gets a
        // generic error and the activity closes before bindProgramHeader reads the list.
        if (UserSession.getProgramNames(UserSession.getProgramList()) == null) {
        	UiUtils.showLongToast(this, getString(com.telrovan.R.string.error_generic_try_after_st));
        	finish();
        	return;
        }
        
        // bind up all the header material.
        bindProgramHeader();
        if(changeBankText != null)
        {
	        // The click only acts while the link is visible; the chosen program comes back under
	        // request code 14.
	        changeBankText.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(changeBankText.getVisibility() == View.VISIBLE)
					{
						final Intent intent = new Intent(activity, SelectWibmoProgram.class);
						// 14: change bank request
						startActivityForResult(intent, 14);
					}
				}
			});
        }

        // new Date() is current date
        final Date currentDate = new Date();
        final Calendar c = new GregorianCalendar();
        c.setTime(currentDate);
        c.add(Calendar.YEAR, -10);
        // c.getTime() is 10 years before current date
        
        final DateTextWatcher dateWatcher = new DateTextWatcher(dobEditText);
        // The watcher formats what the user types into the date field.
        dobEditText.addTextChangedListener(dateWatcher);
        
        // The picker opens on the Date kept in the field's tag, and on completion writes the
        // chosen Date back to the tag and its formatted text to the field; submit reads the Date
        // from the tag, not from the text.
        final OnClickListener dobOnClickListener = new OnClickListener() {
			
			@Override
			public void onClick(View v) {
        		final DatePickerFragment startDialog = new DatePickerFragment();
        		startDialog.setDate((Date)dobEditText.getTag());
                final FragmentNotifier listener = new FragmentNotifier() {
					
					@Override
					public void iamdone() {
				        dobEditText.setTag(startDialog.getDate());
				        dobEditText.setText(dateWatcher.format(startDialog.getDate()));
					}
				};
				
				startDialog.setDate((Date)dobEditText.getTag());
				startDialog.setFragmentNotifier(listener);
				startDialog.show(RegisterC1Activity.this.getSupportFragmentManager(), "datePicker");
			}
		};
        
        dobIconImageView.setOnClickListener(dobOnClickListener);
      
        try {
			// A null list or an exception closes the activity; the list is fetched again for the
			// adapter and on every spinner selection.
			if ( SecretQuestionApi.fetchSecretQuestions( RegisterC1Activity.this) == null)
			{
				// something went wrong already, 
				// close this activity
				finish();
				return;
			}
		} catch (Exception e1) {
			UiUtils.handleError(getActivity(), e1);
			finish();
			return;
		}
        
        ArrayAdapter spinnerArrayAdapter;
        try {
            // The spinner uses the multiline item layout for both the closed view and the
            // dropdown.
            spinnerArrayAdapter = new ArrayAdapter<>(this, R.layout.multiline_spinner_dropdown_item, SecretQuestionApi.fetchSecretQuestions( RegisterC1Activity.this));
        }catch (Exception e) {
        	UiUtils.handleError(getActivity(), e);
			spinnerArrayAdapter = null;
        }
        spinnerArrayAdapter.setDropDownViewResource(R.layout.multiline_spinner_dropdown_item);
        squestionSpinner.setAdapter(spinnerArrayAdapter);
        
        // Position 0 acts as the "nothing chosen" entry and empties the question text. An entry
        // without an id reveals an empty custom question field. Any other entry copies its
        // question text into the hidden custom field, so submit always reads the question from
        // sqCustomEditText.
        squestionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int selectedItemPosition, long arg3) {
				try {
					// a question without an id lets the user type a custom question
					final SecretQuestion item = (selectedItemPosition == 0 ? null : SecretQuestionApi.fetchSecretQuestions(activity).get(selectedItemPosition));
					if (selectedItemPosition != 0 && item.getId() == null)
					{
						sqCustomEditText.setVisibility(View.VISIBLE);
						sqCustomInputLayout.setVisibility(View.VISIBLE);
						sqCustomEditText.setText("");
						sqCustomEditText.requestFocus();
					}else{
						if (selectedItemPosition != 0)
						{
						sqCustomEditText.setText(SecretQuestionApi.fetchSecretQuestions(activity).get(selectedItemPosition).getQuestion());
						}else{
						sqCustomEditText.setText("");
						}
						sqCustomEditText.setVisibility(View.GONE);
						sqCustomInputLayout.setVisibility(View.GONE);
					}
				} catch (Exception e) {
					UiUtils.handleError(getActivity(), e);
				}
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				// nothing
			}
		});

        UiUtils.styleButton(activity, loginBtn);
        
        // Validation runs in a fixed order, and the first failing check shows its toast and
        // returns without a network call.
        loginBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
		        String msg = null;
				
				final RegistrationReqBean bean = new RegistrationReqBean();
				// First Name - min 2 characters
				// Last Name - min 1 character
				bean.setName(edName.getText().toString().trim());

		        // The name checks use the bean's first and last name getters after setName
		        // receives the trimmed full name: first name at least 2 characters, last name
		        // non-empty.
		        if ( (bean.getFirstName() == null) || (bean.getFirstName().length() < 2) ) {
		                msg = getString(R.string.label_enter_first_name);
		                UiUtils.showLongToast(RegisterC1Activity.this.activity, msg);
		                return;    
		        }
		        
		        if ( (bean.getLastName() == null) || (bean.getLastName().length() == 0) ) {
		                msg = getString(R.string.label_enter_last_name);
		                UiUtils.showLongToast(RegisterC1Activity.this.activity, msg);
		                return;    
		        }
			
		        bean.setEmailID(edEmail.getText().toString());
		
		        // Email must be 1 to 50 characters and contain both '@' and '.'; for example "a@b"
		        // passes the length check but fails the second one.
		        if ( (bean.getEmailID().length() <= 0) || (bean.getEmailID().length() > 50)) {
		                msg = getString(R.string.label_enter_valid_email);
		                UiUtils.showLongToast(RegisterC1Activity.this.activity, msg);
		                return;    
		        }
		
		        if ( (bean.getEmailID().indexOf("@") == -1) || (bean.getEmailID().indexOf(".") == -1)) {
		                msg = getString(R.string.label_enter_valid_email);
		                UiUtils.showLongToast(RegisterC1Activity.this.activity, msg);
		                return;    
		        }
		
		        bean.setMobile(edMobile.getText().toString());
		        final String mobile = bean.getMobile();
		        
		        // Mobile must be non-empty and at least 10 characters; no upper limit or digit
		        // check is applied here.
		        if (mobile.length() == 0) {
		                msg = getString(R.string.label_mobile_cant_be_blank);
			            UiUtils.showLongToast(RegisterC1Activity.this.activity, msg);
			            return;                
                }
		        
		        if (mobile.length() < 10) {
		                msg = getString(R.string.label_enter_valid_mobile_number);
		                UiUtils.showLongToast(RegisterC1Activity.this.activity, msg);
		                return;    
		            }
		        
				        // The birth date comes from the tag the picker sets; it is rejected when
				        // absent or exactly equal to the instant captured in onCreate.
				        final Date dobDate = (Date)dobEditText.getTag(); 
				        if(dobDate == null || dobDate.getTime() == currentDate.getTime())
				        {
				            msg = RegisterC1Activity.this.getString(R.string.label_enter_valid_dob);
				            UiUtils.showLongToast(RegisterC1Activity.this.activity, msg);
				            return;    
				        }

				        bean.setDobYYYYMMDD( apiDateFormat.format(dobDate) );
				        
				        if ( bean.getDobYYYYMMDD() == null) {
				            msg = RegisterC1Activity.this.getString(R.string.label_enter_dob);
				            UiUtils.showLongToast(RegisterC1Activity.this.activity, msg);
				            return;
				        }
				        
				        // Because the spinner copies its question into this field, an empty value
				        // means position 0 is still selected.
				        bean.setSecretQuestion(sqCustomEditText.getText().toString());
				        if  ( bean.getSecretQuestion().length() == 0 ) {
				            msg = RegisterC1Activity.this.getString(R.string.label_security_q_not_selected);
				            UiUtils.showLongToast(RegisterC1Activity.this.activity, msg);
				            return;
				        }
				        
				        // Secret question length must be between 4 and 100 characters inclusive.
				        if  ( bean.getSecretQuestion().length() < 4 ) {
				            msg = RegisterC1Activity.this.getString(R.string.label_security_q_too_small);
				            UiUtils.showLongToast(RegisterC1Activity.this.activity, msg);
				            return;
				        }
				        
				        if  ( bean.getSecretQuestion().length() > 100 ) {
				            msg = RegisterC1Activity.this.getString(R.string.label_security_q_too_long);
				            UiUtils.showLongToast(RegisterC1Activity.this.activity, msg);
				            return;
				        }
				                
				        // Secret answer must be between 2 and 50 characters inclusive.
				        bean.setSecretAnswer(sqEditText.getText().toString());
				        if  ( bean.getSecretAnswer().length() == 0 ) {
				            msg = RegisterC1Activity.this.getString(R.string.label_security_answer_blank);
				            UiUtils.showLongToast(RegisterC1Activity.this.activity, msg);
				            return;
				        }
				        if  ( bean.getSecretAnswer().length() < 2 ) {
				            msg = RegisterC1Activity.this.getString(R.string.label_security_answer_too_small);
				            UiUtils.showLongToast(RegisterC1Activity.this.activity, msg);
				            return;
				        }
				        if  ( bean.getSecretAnswer().length() > 50 ) {
				            msg = RegisterC1Activity.this.getString(R.string.label_security_answer_too_large);
				            UiUtils.showLongToast(RegisterC1Activity.this.activity, msg);
				            return;
				        }
				        
				        bean.setPassword(passwordEditText.getText().toString());
				        if ( bean.getPassword().length() == 0 ) {
				            msg = RegisterC1Activity.this.getString(R.string.label_secure_pin_blank);
				            UiUtils.showLongToast(RegisterC1Activity.this.activity, msg);
				            return;
				        }
				        // PIN length must fall within the resource minimum and maximum inclusive,
				        // and the confirmation must match exactly.
				        if ( bean.getPassword().length() < RegisterC1Activity.this.activity.getResources().getInteger(R.integer.min_pin_length) 
				        		|| bean.getPassword().length() > RegisterC1Activity.this.activity.getResources().getInteger(R.integer.max_pin_length)) {
				            msg = RegisterC1Activity.this.getString(R.string.label_bad_secure_pin);
				            UiUtils.showLongToast(RegisterC1Activity.this.activity, msg);
				            return;
				        }
				            
				        String confirmPassword = passwordEditText1.getText().toString();
				        if ( !bean.getPassword().equals(confirmPassword) ) {
				            msg = RegisterC1Activity.this.getString(R.string.label_secure_pin_do_not_match);
				            UiUtils.showLongToast(RegisterC1Activity.this.activity, msg);
				            return;
				        }
		        
				        // These values come from the intent extras, read again near the end of
				        // onCreate.
				        bean.setInvitationCode(invitationCode);
				        bean.setInvitedAddress(emailOrMobile);
				        bean.setReferralCode(referralCode);
				        bean.setWibmoProgram(wibmoProgram);
				        
				        // A photo is attached only when the photo view exists and the helper was
				        // created by a photo tap.
				        if(profilePhoto != null && photoPicker != null)
				        	bean.setUserPhoto(ProfilePhotoHelper.encodeBitmap(photoPicker.bitmap));

				        // call the backend API to trigger the OTP. 
						startWait();
				        // The OTP request and the "Registration" attempt event run on an IO thread
				        // and the outcome is delivered on the main thread; each delivery path
				        // calls stopWait to end the wait started just above.
				        final Subscription subscription = Observable.create(new Observable.OnSubscribe<Boolean>() {
							@Override
							public void call(Subscriber<? super Boolean> subscriber) {
								try {
								    // The attempt event is queued after the OTP call returns and
								    // before its result is emitted; if the call throws, no event
								    // is queued and onError receives the exception.
								    final boolean requestMobileOtp = WibmoApi.requestMobileOtp(getApplicationContext(), bean.getMobile(), wibmoProgram);
								    final WibmoEvent event = new WibmoEvent();
								    // 4: registration attempt
								    event.setEventType(WibmoEvent.TYPE_ATTEMPT);
								    event.setStatus("Attempt");
		                            WibmoEventService.enqueueEvent(getApplicationContext(), "Registration", event);
								    subscriber.onNext(new Boolean(requestMobileOtp));
								} catch (Exception e) {
							    	subscriber.onError(e);
							    } finally {
									subscriber.onCompleted();
								}
							}
						}).subscribeOn(Schedulers.io())
						  .observeOn(AndroidSchedulers.mainThread())
						  .subscribe(new Observer<Boolean>() {

						@Override
						public void onCompleted() {
							// Do nothing
						}

						@Override
						public void onError(Throwable e) {
						    stopWait();
						    UiUtils.handleError(RegisterC1Activity.this, e);
						}

						@Override
						public void onNext(Boolean t) {
							stopWait();

							// A true result logs "Registration_S2" with the mobile number, device
							// id and program, then opens step two with the filled bean. A false
							// result shows a generic alert and leaves the form as it was.
							if (t) {
								// log the "Registration_S2" event to the wibmo event system
								final WibmoEvent event = new WibmoEvent();
							    // 2: registration step 2
							    event.setEventType(WibmoEvent.TYPE_NON_TXN);
							    event.setStatus("Pass");
							    final Map extraDataMap = new HashMap<>(4);
							    extraDataMap.put("RegMobileNumber", bean.getMobile());
							    extraDataMap.put("DeviceID", DeviceInfo2.getDeviceInfo(RegisterC1Activity.this).deviceId);
							    extraDataMap.put("ProgramSelected", wibmoProgram);
							    event.setExtraData(extraDataMap);
                            WibmoEventService.enqueueEvent(getApplicationContext(), "Registration_S2", event);
								
								final Intent intent = new Intent(RegisterC1Activity.this, RegisterC2Activity.class);
								intent.putExtra("RegistrationReqBean", bean);
								startActivity(intent);
							} else {
								UiUtils.showAlert(RegisterC1Activity.this, getString(com.telrovan.R.string.error_generic_try_after_st));
							}
						}
					});
	            	// The subscription goes into the inherited compositeSubscription collection.
	            	if ( subscription != null ) {
	               		compositeSubscription.add(subscription);
	            	}
			}
		});
        
        if ( extras != null ) {
            invitationCode = extras.getString("code");
            emailOrMobile = extras.getString("emailMobile");
            referralCode = extras.getString("referralCode");
            if ( emailOrMobile != null )
            {
                    String email = emailOrMobile;
                    
                    if ( email.indexOf("@") != -1 )
                            edEmail.setText(emailOrMobile);
                    else
                            edMobile.setText(emailOrMobile);
            }
        }
        
        doHouseKeeping();
        // Without contacts permission, a rationale dialog runs first and then the request under
        // code 12; the grant is handled in onRequestPermissionsResult.
        if (PermissionUtils.checkPermission(activity, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
        	PermissionUtils.showDialogThen(activity, getString(R.string.contacts_info_read_permission_rationale), new Runnable() {
				
				@Override
				public void run() {
		            // 12: contacts read permission request
		            ActivityCompat.requestPermissions(activity, new String[] {Manifest.permission.READ_CONTACTS}, 12);					
				}
			});
        }
        
        // click listener on the profile photo
        if(profilePhoto != null)
        {
        	// A tap stores the view, then either asks for camera permission under code 16, with a
        	// rationale first when Android says one is needed, or creates the helper if absent and
        	// opens the image chooser under code 200.
        	profilePhoto.setOnClickListener(new OnClickListener() {
	        	
	        	@Override
	        	public void onClick(View arg0) {
	        		photoView = arg0;
            	    if (PermissionUtils.checkPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
	        			if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CAMERA)) {
	        		        PermissionUtils.showDialogThen(activity, getString(R.string.camera_take_pic_permission_rationale), new Runnable() {
	        					
	        					@Override
	        					public void run() {
	        			            // 16: camera permission request
	        			            ActivityCompat.requestPermissions(activity, new String[] {Manifest.permission.CAMERA}, 16);					
	        					}
	        				});
	        			} else {
	        			    ActivityCompat.requestPermissions(activity, new String[] {Manifest.permission.CAMERA}, 16);
	        			}

	        		} else {
	        			if(photoPicker == null)
	        			photoPicker = new ProfilePhotoHelper(getActivity(), photoView);
	        			// 200: image chooser request
	        			startActivityForResult(photoPicker.createChooserIntent(), 200);
	        		}

	        	}
	        });
        }
	}

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
        // Each case acts only when exactly one result came back and it is a grant. Code 12 refills
        // name and email, overwriting typed text. Code 16 repeats the photo-tap path using the
        // view saved in photoView. Other codes go to the superclass.
        if ( requestCode == 12 )
        {
	        if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	        	// populate the data
	            edName.setText(UserDataHelper.getProfileDisplayName(RegisterC1Activity.this));
	            edEmail.setText(UserDataHelper.getGoogleAccountName(RegisterC1Activity.this));
	        }
        }else if ( requestCode == 16 )
        {
	        if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	        	if(photoPicker == null)
	        		photoPicker = new ProfilePhotoHelper(getActivity(), photoView);
	                
	                startActivityForResult(photoPicker.createChooserIntent(), 200);

	        }
        }else{
        	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
	
	
	private void bindProgramHeader()
	{
		UserSession.getProgramNames(UserSession.getProgramList());
		
		// if program selected came as null, get the default program
		if ( wibmoProgram == null ) {
			wibmoProgram = UserSession.getProgramList().get(0);
		}
		
		BankLogoHelper.setFooterLogo(this, pciImg, wibmoProgram);

		// "Change bank" is hidden when the last selected program matches the current one and shown
		// when it differs. With no known last program it is hidden only when an invitation code
		// exists; otherwise it keeps its layout visibility.
		final String lastProgramId = UserSession.getLastSelectedProgram();
        final WibmoProgram lastTxProgram = UserSession.getProgramById(lastProgramId);
		if(lastProgramId != null && lastTxProgram != null)
		{
			if(lastTxProgram.getProgramId().equals(wibmoProgram.getProgramId()))
				changeBankText.setVisibility(View.GONE);
			else
				changeBankText.setVisibility( View.VISIBLE);
		} else {
			// if registration came w/ invitation code --> no "change bank"
			if (invitationCode != null)
			{
				changeBankText.setVisibility( View.GONE);
			}
		}
		
        // With "change bank" visible, the "account created with" title goes in the side view
        // beside it; otherwise it goes in the centred view and the side view is hidden.
        final String bankTitle = String.format(getString(R.string.label_account_created_with), wibmoProgram.getProgramName());
        if(changeBankText.getVisibility() == View.VISIBLE)
        {
			TextView txtBankTitle = ((TextView)findViewById(R.id.main_foother_bank_title));
			txtBankTitle.setText(bankTitle);
			((TextView)findViewById(R.id.main_foother_bank_title_center)).setVisibility(View.GONE);
		}else{
			((TextView)findViewById(R.id.main_foother_bank_title)).setVisibility(View.GONE);
			TextView txtBankTitle = ((TextView)findViewById(R.id.main_foother_bank_title_center));
			txtBankTitle.setVisibility(View.VISIBLE);
			txtBankTitle.setText(bankTitle);
		}
        // Variant 1 names the program in the heading; other variants use a fixed subtitle.
        if(registerVariant != 1)
			headingTextView.setText(getResources().getString(R.string.subtitle_activity_register_c1));
		else
			headingTextView.setText(String.format(getString(R.string.label_register_for), wibmoProgram.getProgramName()));

	}
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

            super.onActivityResult(requestCode, resultCode, data);
            // Any result other than RESULT_OK is ignored, so cancelling the picker, chooser or
            // cropper changes nothing.
            if ( resultCode != RESULT_OK )
                    return;
            if(requestCode == 14)
            {
    			// if the bank has changed
            	wibmoProgram = (WibmoProgram)data.getSerializableExtra("WibmoProgram");
    			// check if the program supports direct registration.
            	if(wibmoProgram.isRegistrationOpen() || invitationCode != null)
            	{
                	bindProgramHeader();
            	} else {
        			Intent targetIntent = new Intent(this, RegOptionsActivity.class);
        			targetIntent.putExtra("WibmoProgram", wibmoProgram);
        		    startActivity(targetIntent);
            	}
    		} else {
                    try {

                            // 4: result of the image cropper
                            if (requestCode == 4) {
                            	// Code 4 means the cropper finished; its result is read from
                            	// ImageCropper's static field, scaled, kept on the helper for
                            	// submit, and shown in the photo view.
                            	final Bitmap bitmap = photoPicker.scaleBitmap(ImageCropper.croppedBitmap);
                                if(bitmap != null) {
                                	photoPicker.bitmap = bitmap;
                                	profilePhoto.setImageBitmap(bitmap);
                                }
                            }else if (requestCode == 200){
                            	// Code 200 returns the chosen image; its URI goes to the cropper,
                            	// whose result arrives here again under code 4.
                            	final Uri imageUri = photoPicker.getResultUri(data); 
                            	// show cropper
                            	final Intent cropIntent = new Intent(RegisterC1Activity.this, ImageCropper.class);
                            	cropIntent.putExtra("imageUri", imageUri);
                            	startActivityForResult(cropIntent, 4);
                            }
                    } catch (Throwable th) {
                    	// Any failure while handling a photo result shows a generic toast and is
                    	// reported to Bugsnag.
                    	UiUtils.showLongToast(this, getString(com.telrovan.R.string.error_generic_try_after_st));
                    	Bugsnag.notify(th);
                    }
    		}
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		final MenuInflater menuInflater = this.getMenuInflater();
		// The menu has only the about entry; its selection goes through CoreHelper.handleMenuItem.
		menuInflater.inflate(R.menu.only_about, menu);
		return true;
	}
	
    // Menu default option to allow home to work. 
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

            boolean retval;

            // Home goes back to the welcome screen, clearing the activities above it; other items
            // try CoreHelper first, then the superclass.
            if (item.getItemId() == android.R.id.home) {

                    final Intent intent = new Intent(this, WelcomeActivityV2.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);
                    RegisterC1Activity.this.startActivity(intent);

                    retval = true;
            } else {
                    retval = CoreHelper.handleMenuItem(item, RegisterC1Activity.this);
                    if ( !retval ) {
                            retval = super.onOptionsItemSelected(item);
                    }
            }

            return retval;

    }
    
    @Override
    public void onBackPressed() {
            // Back opens a non-cancellable confirmation: "yes" performs the normal back action and
            // "no" just closes the dialog.
            final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder
                    .setMessage(activity.getString(com.telrovan.R.string.confirm_cancel))
                    .setCancelable(false)
                    .setPositiveButton(activity.getString(com.telrovan.R.string.label_yes),new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                                RegisterC1Activity.super.onBackPressed();
                        }
                    })
                    .setNegativeButton(activity.getString(com.telrovan.R.string.label_no),new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        	// Dismissal errors are ignored, since the dialog may already be
                        	// detached from the window.
                        	if (dialog != null) {
                                try {
                                    dialog.dismiss();
                                } catch (final IllegalArgumentException e) {
                                	// dialog already detached
                                }
                            }
                        }
                    });
            final Dialog alert = builder.create();

            try {
        		// If the dialog cannot be shown, the error is reported to Bugsnag and back
        		// proceeds without confirmation.
        		alert.show();
            } catch (final Throwable th) {
            	Bugsnag.notify(th);
            	super.onBackPressed();

            }
    }
}
