/*
 * Shows the registration-complete screen. It reads the registration request passed in the
 * launching intent and uses it to decide whether the email notice appears and which of two welcome
 * cards is visible. It also fills the success message with the program name. The close button
 * leads to the login flow, and the action-bar home item returns to the welcome screen.
 */
package com.meltelix.wibmo.core.android.reg;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.meltelix.wibmo.core.android.UiUtils;
import com.meltelix.wibmo.core.android.base.WibmoNonLoggedinActivity;
import com.meltelix.wibmo.core.android.image.BankLogoHelper;
import com.meltelix.wibmo.core.android.util.FacebookTracker;
import com.meltelix.wibmo.core.android.welcome.WelcomeActivityV2;
import com.meltelix.wibmo.core.CoreHelper;
import com.meltelix.wibmo.core.pojo.RegistrationReqBean;
import com.meltelix.wibmo.core.pojo.WibmoProgram;
import com.meltelix.wibmo.hdfc.R;

public class RegisterDoneActivity extends WibmoNonLoggedinActivity {
    private RegistrationReqBean regRequest = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        doOnCreatePreChecks();

        // set the base layout for this activity
        setContentView(R.layout.activity_reg_done);

        doOnCreatePostChecks();

        // configure the close button
        Button closeBtn = (Button) findViewById(R.id.main_btnClose);
        UiUtils.styleButton(activity, closeBtn);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Close sends the user to login instead of just finishing, so the user does not
                // fall back into earlier registration screens.
                UiUtils.goToLogin(activity);
            }
        });


        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // regRequest stays null when the intent has no extras or no such entry, and every
            // later use of it checks for null first.
            regRequest = (RegistrationReqBean) extras.getSerializable("RegistrationReqBean");
        }

        TextView regNotifyMail = (TextView) findViewById(R.id.main_desc_2);
        // The email notice is shown only for a non-null, non-empty email; a missing request or a
        // blank email hides it with GONE, so it takes up no space.
        if (regRequest != null && regRequest.getEmailID() != null && !regRequest.getEmailID().isEmpty()) {
            regNotifyMail.setVisibility(TextView.VISIBLE);
        } else {
            regNotifyMail.setVisibility(TextView.GONE);
        }


        if (regRequest != null) {
            WibmoProgram pgm = regRequest.getWibmoProgram();

            /** This switch sets the UI variation if needed */
            int uiVar = getResources().getInteger(R.integer.reg_done_ui_var);
            LinearLayout uiOption1Layout = (LinearLayout) findViewById(R.id.welcome_card_v1a1);
            LinearLayout uiOption2Layout = (LinearLayout) findViewById(R.id.welcome_card_v1a2);

            // A resource value of 2 selects the second card; any other value, such as 0 or 1,
            // falls to default and shows the first card.
            switch (uiVar) {
                case 2:
                    uiOption1Layout.setVisibility(View.GONE);
                    uiOption2Layout.setVisibility(View.VISIBLE);
                    break;

                default:
                    uiOption1Layout.setVisibility(View.VISIBLE);
                    uiOption2Layout.setVisibility(View.GONE);
                    ImageView thumbLogo = (ImageView) findViewById(R.id.thumbup_logo);
                    // A colour of 0 is treated as no colour, leaving the thumb icon untinted.
                    int thumbColor = BankLogoHelper.getBankColor(this, pgm.getThemeId());
                    if (thumbColor != 0) {
                        thumbLogo.setColorFilter(thumbColor);
                    }
            }

            TextView regDoneMsg = (TextView) findViewById(R.id.reg_done_msg);
            // label_reg_done is used as a format string, and the program name fills its
            // placeholder.
            String msg = String.format(getString(R.string.label_reg_done), pgm.getProgramName());
            regDoneMsg.setText(msg);
        }


        final ScrollView scrollView = (ScrollView) findViewById(R.id.scrollview);

        if (scrollView != null) {
            // Posting defers the scroll until after layout, when fullScroll can reach the real
            // bottom; in onCreate the content has not been measured yet.
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                }
            });
        }

        initCustomActionBar(false, false);

        FacebookTracker.logEvent(this, "Registration");


        ImageView pciLogo = (ImageView) findViewById(R.id.pci_logo);
        BankLogoHelper.setFooterLogo(getActivity(), pciLogo, null);

        doHouseKeeping();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.only_about, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        // noinspection SimplifiableIfStatement
        int id = item.getItemId();


        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            Intent intent = new Intent(this, WelcomeActivityV2.class);
            // CLEAR_TOP with NEW_TASK drops the activities above an existing welcome screen
            // instead of stacking another copy on top.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else {
            // Items other than home go first to CoreHelper and then to the framework; home is
            // always reported as handled.
            handled = CoreHelper.handleMenuItem(item, this);
            if (!handled) {
                handled = super.onOptionsItemSelected(item);
            }
        }

        return handled;
    }
}
