/*
 * Builds the welcome screen's country spinner and its login and register buttons. The chosen
 * country is stored in UserSession, and cached URLs are cleared whenever it changes. Login opens
 * FirstLoginActivity when no user name is stored, or otherwise the class returned by
 * UiUtils.loginActivityClass. Register reuses the last selected program, or asks a selection
 * activity for one under request code 14. loadProgram then refreshes the program list on an io
 * thread and, back on the main thread, opens one of two registration screens. The host activity
 * must implement WaitView, and every subscription is kept so onDestroy can unsubscribe it.
 */
package com.meltelix.wibmo.core.android.welcome;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.meltelix.wibmo.core.CoreHelper;
import com.meltelix.wibmo.core.UserSession;
import com.meltelix.wibmo.core.WibmoApi;
import com.meltelix.wibmo.core.android.UiUtils;
import com.meltelix.wibmo.core.android.WaitView;
import com.meltelix.wibmo.core.android.image.ThemeHelper;
import com.meltelix.wibmo.core.android.login.FirstLoginActivity;
import com.meltelix.wibmo.core.android.reg.RegOptionsActivity;
import com.meltelix.wibmo.core.android.reg.RegisterPreActivity;
import com.meltelix.wibmo.core.android.reg.SelectWibmoProgram;
import com.meltelix.wibmo.core.android.service.CacheService;
import com.meltelix.wibmo.core.android.util.AppStatusChecker;
import com.meltelix.wibmo.core.pojo.WibmoProgram;
import com.meltelix.wibmo.hdfc.R;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class WelcomeLoginRegButtonFragment extends Fragment {
	
	private View rootView = null;
	Activity activity = null;
	WaitView waitListener = null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		super.onCreateView(inflater, container, savedInstanceState);

        rootView = inflater.inflate(R.layout.fragment_welcome_login_reg_buttons, container, false);
        activity = getActivity();
        // This cast throws ClassCastException if the host activity does not implement WaitView;
        // loadProgram relies on this listener to show and hide the wait state.
        waitListener = (WaitView)activity;
        
        //country list
        Spinner countryCodeSpinner = (Spinner) rootView.findViewById(R.id.main_country_spinner);
       
        // The entries of country_instance are the exact strings later stored as the country code
        // and compared against the saved selection.
        ArrayAdapter<CharSequence> adapter = 
        		ArrayAdapter.createFromResource(activity, R.array.country_instance, 
        									android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        countryCodeSpinner.setAdapter(adapter);
        
        // With a single entry the spinner is hidden and that entry becomes the country code, but
        // only when none is stored yet, so an existing code is kept. INVISIBLE still reserves the
        // spinner's layout space.
        if(adapter.getCount() == 1){
        	if(UserSession.getCountryCode(activity) == null){
	        	String selectedItem = (String)adapter.getItem(0);
	        	UserSession.setCountryCode(activity, selectedItem);
				
	        	//clear cached urls
	        	CoreHelper.clearCachedUrls();
	        }
        	countryCodeSpinner.setVisibility(View.INVISIBLE);
        }else{
        	countryCodeSpinner.setVisibility(View.VISIBLE);
        	// The saved selection is matched by exact string equality against the array. The loop
        	// does not stop at the first hit, so with duplicate entries the last match ends up
        	// selected.
        	String countrySelected = UserSession.getCountrySelect(activity);
        	
            if(countrySelected != null){
            	String[] countryNames = getResources().getStringArray(R.array.country_instance);
        	
            	for (int i = 0; i < countryNames.length; i++) {
            		if(countryNames[i].equals(countrySelected)){
            			countryCodeSpinner.setSelection(i);
            		}
            	}	
            }
        }


        LinearLayout  noPaddingButtons = (LinearLayout)rootView.findViewById(R.id.ll_no_padding_buttons);
        LinearLayout  genericButtons = (LinearLayout)rootView.findViewById(R.id.generic_buttons);
        TextView tvLogin = (TextView) rootView.findViewById(R.id.textbutton_login);
        // The login button is styled per theme. The first two themes get a bordered background and
        // a theme text colour, the third switches to the alternate button row, and any other theme
        // gets a green background.
        if("HDFC".equals(ThemeHelper.getCurrentTheme())) {
            tvLogin.setBackgroundResource(R.drawable.button_boarder);
            tvLogin.setTextColor(getResources().getColor(R.color.hdfc_blue));
        }else if("BOB".equals(ThemeHelper.getCurrentTheme())) {
            tvLogin.setBackgroundResource(R.drawable.button_boarder);
            tvLogin.setTextColor(getResources().getColor(R.color.bob_orange_dark));
        }else if("FEDERAL".equals(ThemeHelper.getCurrentTheme())){
            noPaddingButtons.setVisibility(View.VISIBLE);
            genericButtons.setVisibility(View.GONE);
            // Rebinding to the v2 view makes the click listener below attach to the button in the
            // row that is now visible, not to the hidden generic one.
            tvLogin =  (TextView) rootView.findViewById(R.id.textbutton_login_v2);
        }else{
            tvLogin.setBackgroundColor(getResources().getColor(com.telrovan.R.color.logo_color_green));
        }

        tvLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                //Check app's access
                if(AppStatusChecker.checkAppAccess(activity)){
                    Spinner countryCodeSpinner = (Spinner) rootView.findViewById(R.id.main_country_spinner);
                    String item = (String)countryCodeSpinner.getSelectedItem();

                    new StringBuilder().append("getInstanceCountryCode: ").append(UserSession.getCountryCode(activity));
                    // The spinner value is compared with the stored code ignoring case. Only on a
                    // real change is it stored and are cached URLs cleared, so repeated taps with
                    // the same country keep the cache.
                    if(!item.equalsIgnoreCase(UserSession.getCountryCode(activity))){
                        UserSession.setCountryCode(activity, item);

                        //clear cached urls
                        CoreHelper.clearCachedUrls();
                    }

					//download salt in background
					CacheService.enqueueDownload(activity, "DownloadSalt");

                    String userName = UserSession.getUserName(activity);

                    // Both a null and an empty stored user name count as a first login.
                    if(userName == null || userName.isEmpty()){
                        Intent i = new Intent(activity, FirstLoginActivity.class);
                        startActivity(i);
                    }else{
                        Intent i = new Intent(activity, UiUtils.loginActivityClass(activity));
                        startActivity(i);
                    }
                }

			}
        });
        
        // HDFC: 	R.color.hdfc_blue
        // BOB:		R.color.bob_orange_dark
        TextView tvReg = (TextView) rootView.findViewById(R.id.textbutton_reg);
        // The register button follows the same theme branches as login, but sets only a background
        // colour; the third theme again switches to the v2 row.
        if("HDFC".equals(ThemeHelper.getCurrentTheme())) {
            tvReg.setBackgroundColor(getResources().getColor(R.color.hdfc_blue));
        }else if("BOB".equals(ThemeHelper.getCurrentTheme())) {
            tvReg.setBackgroundColor(getResources().getColor(R.color.bob_orange_dark));
        }else if("FEDERAL".equals(ThemeHelper.getCurrentTheme())){
            noPaddingButtons.setVisibility(View.VISIBLE);
            genericButtons.setVisibility(View.GONE);
            // Rebound for the same reason as tvLogin, so the register listener lands on the
            // visible button.
            tvReg = (TextView) rootView.findViewById(R.id.textbutton_reg_v2);
        }else{
            tvReg.setBackgroundColor(getResources().getColor(com.telrovan.R.color.logo_color_blue));
        }

        tvReg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                //Check app's access
                if (AppStatusChecker.checkAppAccess(activity)) {
                    Spinner countryCodeSpinner = (Spinner) rootView.findViewById(R.id.main_country_spinner);
                    String item = (String) countryCodeSpinner.getSelectedItem();

                    new StringBuilder().append("getInstanceCountryCode: ").append(UserSession.getCountryCode(activity));
                    if (!item.equalsIgnoreCase(UserSession.getCountryCode(activity))) {
                        UserSession.setCountryCode(activity, item);

                        //clear cached urls
                        CoreHelper.clearCachedUrls();
                    }

                    final String lastProgramId = UserSession.getLastSelectedProgram();
                    WibmoProgram lastProgram = UserSession.getProgramById(lastProgramId);
                    // The selection screen opens both when no program id is remembered and when
                    // the remembered id no longer resolves to a program. Its result arrives in
                    // onActivityResult under request code 14.
                    if(lastProgramId == null || lastProgram == null){
                        // Load list of programs
                        Intent i = new Intent(activity, SelectWibmoProgram.class);

                        //get response
                        startActivityForResult(i,14);
                    }else{
                        loadProgram(lastProgram);
                    }
                }

			}
        });
		return rootView;
	}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);


    	// A cancelled selection or any other request code does nothing. The result must carry a
    	// serializable WibmoProgram extra; if it is missing, null is passed to loadProgram.
    	if (requestCode == 14 && resultCode == Activity.RESULT_OK) {
    		WibmoProgram program = (WibmoProgram)data.getSerializableExtra("WibmoProgram");
    		loadProgram(program);
        }
    }
    
    /**
     * The theme is applied before any network work, so screens opened later already use the
     * program's theme. The wait indicator stays up until onNext or onError hides it.
     */
    public final void loadProgram(final WibmoProgram program) {


    	//apply theme
		ThemeHelper.applyTheme(program.getThemeId());

		final String programId = program.getProgramId();
		
		// selected, start initialization
		waitListener.showWait(true);
		
		// Captured in a final local so the anonymous OnSubscribe can use it from the io thread.
		final Activity callerActivity = this.activity;

		Subscription subscription = 
				Observable
				  .create(new Observable.OnSubscribe<Boolean>() {
					@Override
					public void call(Subscriber<? super Boolean> subscriber) {
												
							// onNext fires only if refreshProgramList returns normally; any
							// Throwable goes to onError instead. onCompleted is called in both
							// cases, and the observer below ignores it.
							try{
								
								//Refresh Wibmo Instance
								WibmoApi.refreshProgramList(callerActivity);

								// Caution: do not remove this
								subscriber.onNext(new Boolean(true));
								
							} catch (Throwable e) {
								
								
								subscriber.onError(e);

							} finally {
								
								subscriber.onCompleted();
							}
						}})
				  .subscribeOn(Schedulers.io())
				  .observeOn(AndroidSchedulers.mainThread())
	         	  .subscribe(new Observer() {
	         		  
  					@Override
  					public void onNext(final Object value) {
  						
  						waitListener.showWait(false);
  						
					    //instance updated successfully.
						//now load selected program
					    WibmoProgram selectedProgram = UserSession.getProgramById(programId);
						
						// A closed registration leads to RegOptionsActivity and an open one to
						// RegisterPreActivity; both receive the program under the "WibmoProgram"
						// extra.
						if(!selectedProgram.isRegistrationOpen()){
							
							Intent intent = new Intent(activity, RegOptionsActivity.class);
		    				intent.putExtra("WibmoProgram", selectedProgram);
		    				startActivity(intent);
						
						}else{
							Intent intent = new Intent(activity, RegisterPreActivity.class);
		    				intent.putExtra("WibmoProgram", selectedProgram);
		    				startActivity(intent);
		    			}
  					}
  					
  					@Override
  					public void onCompleted() {
  							//NA
  					}
  	
  					@Override
  					public void onError(final Throwable e) {
  						
  						// The wait state is cleared on failure as well. The error is then passed
  						// to UiUtils.handleError with false as its third argument.
  						waitListener.showWait(false);
  						
  		      		    UiUtils.handleError(activity, e, false);
  					} 					
	         	 });
		
		if (subscription != null) {
			// Each loadProgram call adds another subscription, so several taps can leave several
			// refreshes pending until onDestroy.
			subscriptions.add(subscription);
		}
		
    }
    
    /**
     * Field initializers run at construction, so this is already set before any click can reach
     * loadProgram.
     */
    private CompositeSubscription subscriptions = new CompositeSubscription();

    @Override
    public void onDestroy() {
    	
    	if (subscriptions != null) {
    		// Unsubscribing stops results from reaching a destroyed fragment. In RxJava a
    		// CompositeSubscription that has been unsubscribed immediately unsubscribes anything
    		// added to it later.
    		subscriptions.unsubscribe();
        }
    	
    	super.onDestroy();
    }
}
