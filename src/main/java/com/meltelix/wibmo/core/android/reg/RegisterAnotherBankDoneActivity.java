/*
 * Shows the success screen for the program received in the "WibmoProgram" extra. It puts the
 * program name in the welcome and thank-you texts and tints the thumbs-up image with the bank
 * colour when one exists. It scrolls to the bottom, sets the footer logo and logs a "Registration"
 * event. Its close button sends the user to login, and no options menu is shown.
 */
package com.meltelix.wibmo.core.android.reg;

import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.meltelix.wibmo.core.android.base.WibmoNonLoggedinActivity;
import com.meltelix.wibmo.core.android.UiUtils;
import com.meltelix.wibmo.core.android.image.BankLogoHelper;
import com.meltelix.wibmo.core.android.util.FacebookTracker;
import com.meltelix.wibmo.core.pojo.WibmoProgram;
import com.meltelix.wibmo.hdfc.R;

/**
 * Activity to show registration completion
 */
public class RegisterAnotherBankDoneActivity extends WibmoNonLoggedinActivity {

  private WibmoProgram program;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.doOnCreatePreChecks();
    this.setContentView(R.layout.activity_reg_another_bank_done);

    this.doOnCreatePostChecks();

    // init the action bar
    initCustomActionBar(false, false);

    Bundle extras = getIntent().getExtras();
    if (extras != null) {
      // The program is read only from extras, and the texts below dereference it straight away.
      program = (WibmoProgram)extras.getSerializable("WibmoProgram");
    }
    ((TextView)this.findViewById(R.id.main_helo)).setText(
        String.format(getString(R.string.label_welcome_to), program.getProgramName()));
		TextView thank_u_text = (TextView)this.findViewById(R.id.reg_done_msg);
		ImageView thumbUpLogo = (ImageView)this.findViewById(R.id.thumbup_logo);
		int colorId = 0;
		// getBankColor returning 0 means no colour for the theme, so the image is tinted only for
		// a non-zero result, which is passed to setColorFilter as a colour value.
		if ((colorId = BankLogoHelper.getBankColor(this, program.getThemeId())) != 0) {
			thumbUpLogo.setColorFilter(colorId);
	    }
		thank_u_text.setText(String.format(getString(R.string.label_successfully_registered),
		    program.getProgramName()));

    Button closeButton = (Button)this.findViewById(R.id.main_btnClose);
    UiUtils.styleButton(activity, closeButton);
    closeButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        UiUtils.goToLogin(activity);
      }
    });

    final ScrollView scrollView = (ScrollView)this.findViewById(R.id.scrollview);
    if (scrollView != null) {
	    // Posted so the scroll to the bottom runs after the layout has been measured.
	    scrollView.post(new Runnable() {
	      public void run() {
	        scrollView.fullScroll(ScrollView.FOCUS_DOWN);
	      }
	    });
    }

    // set the footer logo
    final ImageView pciImg = (ImageView)this.findViewById(R.id.pci_logo);
    // Null is passed here for the program, unlike the registration screen, which passes its
    // program.
    BankLogoHelper.setFooterLogo(this.getActivity(), pciImg, null);

    FacebookTracker.logEvent(this, "Registration");

    doHouseKeeping();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Returning false means no options menu is displayed on this screen.
    return false;
  }

}
